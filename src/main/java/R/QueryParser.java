/*
 * Splits a URI's raw query on "&" and "=", decodes each name and value with URLDecoder, and
 * collects them as QueryParameter objects in input order.
 */
package R;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

public abstract class QueryParser {

    /**
     * Returns an empty immutable list when the URI has no query or an empty one. Otherwise it
     * returns a fresh ArrayList filled by parseParams. The raw query keeps percent-escapes, so
     * they are decoded exactly once.
     */
    public static List parseQuery(URI uri, String charset) {
        List result = Collections.emptyList();
        String query = uri.getRawQuery();
        if ((query != null) && (query.length() > 0)) {
            result = new ArrayList();
            parseParams(result, new Scanner(query), charset);
        }
        return result;
    }

    /**
     * Each "&" piece is split on "=". "a=1" gives name a and value 1. "a" or "a=" gives a null
     * value, because split drops trailing empty parts. "a=b=c" or a bare "=" throws
     * IllegalArgumentException. A null encoding defaults to ISO-8859-1, and an unsupported
     * encoding is rethrown as IllegalArgumentException.
     */
    public static void parseParams(List result, Scanner scanner, String encoding) {
        scanner.useDelimiter("&");
        String[] nameValue;

        while (scanner.hasNext()) {
            nameValue = scanner.next().split("=");
            String name;
            String value;

            if (nameValue.length == 0 || nameValue.length > 2) {
                throw new IllegalArgumentException("bad parameter");
            }

            if (encoding == null) {
                encoding = "ISO-8859-1";
            }

            try {
                name = URLDecoder.decode(nameValue[0], encoding);
            } catch (UnsupportedEncodingException e) {
                throw new IllegalArgumentException(e);
            }

            if (nameValue.length == 2) {
                if (encoding == null) {
                    encoding = "ISO-8859-1";
                }
                try {
                    value = URLDecoder.decode(nameValue[1], encoding);
                } catch (UnsupportedEncodingException e) {
                    throw new IllegalArgumentException(e);
                }
            } else {
                value = null;
            }

            result.add(new QueryParameter(name, value));

        }
    }
}
