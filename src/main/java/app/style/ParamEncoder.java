/*
 * Turns form fields into a URL-encoded query string in the given character encoding.
 */
package app.style;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public abstract class ParamEncoder {
    private static String encode(String str, String str2) {
        try {
            return URLEncoder.encode(str, str2);
        } catch (UnsupportedEncodingException e) {
            // An unknown encoding name becomes an unchecked IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Joins name=value pairs with & in list order. For example, fields (q, "a b") and (x, null) in
     * UTF-8 give q=a+b&x=, and an empty list gives an empty string.
     */
    public static String buildQuery(List<? extends FormField> list, String str) {
        StringBuilder sb = new StringBuilder();
        for (FormField formField : list) {
            String encode = encode(formField.getName(), str);
            String value = formField.getValue();
            if (value != null) {
                value = encode(value, str);
            } else {
                value = "";
            }
            if (sb.length() > 0) {
                sb.append("&");
            }
            sb.append(encode);
            sb.append("=");
            sb.append(value);
        }
        return sb.toString();
    }
}
