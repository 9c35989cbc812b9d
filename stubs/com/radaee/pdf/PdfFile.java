/*
 * Document.Open calls read once, which fills objects from every "obj" header and then from object
 * streams, and only after that walks the pages, since page lookups resolve references through
 * objects. The pages list is all that Document and Page use afterwards.
 */
package com.radaee.pdf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Inflater;

/**
 * Part of the Radaee PDF STAND-IN (see Document), not an SDK class: reads from a PDF file its
 * pages in order (through the page tree from /Root, inherited /MediaBox, /CropBox and /Rotate),
 * each page's size, and its link annotations (/Subtype /Link with a /Rect; the URI of a /URI
 * action). Objects are found by scanning for "n g obj", including those packed in Flate-compressed
 * object streams; the cross-reference table is not needed. Encrypted files give sizes but no links.
 */
final class PdfFile {

    static final class Link {
        /** [left, bottom, right, top] in PDF units from the page's lower left corner. */
        final float[] rect;
        final String uri;

        Link(float[] rect, String uri) {
            this.rect = rect;
            this.uri = uri;
        }
    }

    static final class PageInfo {
        /**
         * Does nothing in this stub, so the callback stays attached until onDestroy; the real
         * helper detaches it from the active session on pause.
         */
        float width;
        float height;
        final List<Link> links = new ArrayList<>();
    }

    /** An indirect reference "n g R". */
    private static final class Ref {
        final int num;

        Ref(int num) {
            this.num = num;
        }
    }

    /** A name such as /Type, kept apart from strings. */
    private static final class Name {
        final String value;

        Name(String value) {
            this.value = value;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Name && ((Name) o).value.equals(value);
        }

        @Override
        public int hashCode() {
            return value.hashCode();
        }
    }

    private static final class Stream {
        final Map<String, Object> dict;
        final byte[] data;

        Stream(Map<String, Object> dict, byte[] data) {
            this.dict = dict;
            this.data = data;
        }
    }

    private static final Pattern OBJ = Pattern.compile("(\\d+)\\s+(\\d+)\\s+obj\\b");
    private static final Pattern ROOT = Pattern.compile("/Root\\s+(\\d+)\\s+\\d+\\s+R");
    private static final int MAX_DEPTH = 64;

    private final Map<Integer, Object> objects = new HashMap<>();
    private final List<PageInfo> pages = new ArrayList<>();
    private boolean encrypted;

    int pageCount() {
        return pages.size();
    }

    PageInfo page(int index) {
        return pages.get(index);
    }

    static PdfFile read(File file) throws IOException {
        byte[] bytes = Files.readAllBytes(file.toPath());
        // ISO-8859-1 maps each byte to one char, so text offsets are byte offsets and substrings
        // turn back into the same bytes.
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        if (text.indexOf("%PDF-") < 0)
            throw new IOException("not a PDF");
        PdfFile pdf = new PdfFile();
        pdf.scanObjects(text);
        pdf.unpackObjectStreams();
        pdf.encrypted = text.contains("/Encrypt");
        pdf.collectPages(text);
        return pdf;
    }

    // ---- objects ----

    private void scanObjects(String text) {
        Matcher m = OBJ.matcher(text);
        int from = 0;
        while (from < text.length() && m.find(from)) {
            int num = Integer.parseInt(m.group(1));
            Parser p = new Parser(text, m.end());
            try {
                Object value = p.parseObject();
                value = p.maybeStream(value);
                objects.put(num, value);
                // Resuming past the parsed object and its stream keeps "obj" text inside stream
                // data from being read as an object; a failed parse resumes just past the header.
                // A number seen twice keeps the later object.
                from = Math.max(p.pos, m.end());
            } catch (RuntimeException e) {
                from = m.end();
            }
        }
    }

    private void unpackObjectStreams() {
        // Iterates a copy because objects gains entries inside the loop. The header holds N pairs
        // of number and offset from /First: with First 10 and header "5 0 6 12", object 5 starts
        // at 10 and object 6 at 22. An object already found directly is not replaced.
        for (Object o : new ArrayList<>(objects.values())) {
            if (!(o instanceof Stream))
                continue;
            Stream s = (Stream) o;
            if (!new Name("ObjStm").equals(s.dict.get("Type")))
                continue;
            byte[] data = decode(s);
            if (data == null)
                continue;
            String text = new String(data, StandardCharsets.ISO_8859_1);
            int n = intValue(s.dict.get("N"), 0);
            int first = intValue(s.dict.get("First"), 0);
            Parser header = new Parser(text, 0);
            try {
                for (int i = 0; i < n; i++) {
                    int num = intValue(header.parseObject(), -1);
                    int offset = intValue(header.parseObject(), -1);
                    if (num < 0 || offset < 0 || first + offset >= text.length())
                        continue;
                    if (!objects.containsKey(num))
                        objects.put(num, new Parser(text, first + offset).parseObject());
                }
            } catch (RuntimeException ignored) {
                // a damaged object stream gives what was read before the damage
            }
        }
    }

    /** The stream's data, inflated when its only filter is FlateDecode; null for other filters. */
    private byte[] decode(Stream s) {
        Object filter = resolve(s.dict.get("Filter"));
        if (filter instanceof List && ((List<?>) filter).size() == 1)
            filter = resolve(((List<?>) filter).get(0));
        if (filter == null)
            return s.data;
        if (!new Name("FlateDecode").equals(filter))
            return null;
        Inflater inflater = new Inflater();
        inflater.setInput(s.data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        try {
            while (!inflater.finished()) {
                int k = inflater.inflate(buf);
                // A zero-length inflate that needs input or a dictionary would never finish on
                // truncated data, so the loop stops with what it has.
                if (k == 0 && (inflater.needsInput() || inflater.needsDictionary()))
                    break;
                out.write(buf, 0, k);
            }
        } catch (Exception e) {
            return out.size() > 0 ? out.toByteArray() : null;
        } finally {
            inflater.end();
        }
        return out.toByteArray();
    }

    private Object resolve(Object o) {
        // At most MAX_DEPTH references are followed, so a looping chain ends on a Ref, which dict
        // and array reject; a missing object gives null.
        int guard = 0;
        while (o instanceof Ref && guard++ < MAX_DEPTH)
            o = objects.get(((Ref) o).num);
        return o;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> dict(Object o) {
        o = resolve(o);
        if (o instanceof Stream)
            return ((Stream) o).dict;
        return o instanceof Map ? (Map<String, Object>) o : null;
    }

    private List<?> array(Object o) {
        o = resolve(o);
        return o instanceof List ? (List<?>) o : null;
    }

    private static int intValue(Object o, int dflt) {
        return o instanceof Number ? ((Number) o).intValue() : dflt;
    }

    // ---- pages ----

    private void collectPages(String text) {
        Map<String, Object> catalog = null;
        // the last /Root (trailer or cross-reference stream) is the newest revision's catalog
        Matcher root = ROOT.matcher(text);
        while (root.find())
            catalog = dict(objects.get(Integer.parseInt(root.group(1))));
        if (catalog == null) {
            for (Object o : objects.values()) {
                Map<String, Object> d = dict(o);
                if (d != null && new Name("Catalog").equals(d.get("Type")) && dict(d.get("Pages")) != null) {
                    catalog = d;
                    break;
                }
            }
        }
        if (catalog != null)
            walk(dict(catalog.get("Pages")), null, null, 0, Collections.newSetFromMap(new IdentityHashMap<>()));
        if (pages.isEmpty()) {
            // no usable page tree: the page objects in object-number order
            TreeMap<Integer, Map<String, Object>> byNum = new TreeMap<>();
            for (Map.Entry<Integer, Object> e : objects.entrySet()) {
                Map<String, Object> d = dict(e.getValue());
                if (d != null && new Name("Page").equals(d.get("Type")))
                    byNum.put(e.getKey(), d);
            }
            for (Map<String, Object> d : byNum.values())
                addPage(d, null, 0);
        }
    }

    private void walk(Map<String, Object> node, List<?> box, Object rotate, int depth, Set<Map<String, Object>> seen) {
        // The identity set stops a Kids cycle from revisiting a node. A node with Kids not typed
        // Page passes its box and /Rotate down; anything else becomes a page.
        if (node == null || depth > MAX_DEPTH || !seen.add(node))
            return;
        List<?> nodeBox = array(node.get("CropBox"));
        if (nodeBox == null)
            nodeBox = array(node.get("MediaBox"));
        if (nodeBox != null)
            box = nodeBox;
        Object nodeRotate = resolve(node.get("Rotate"));
        if (nodeRotate != null)
            rotate = nodeRotate;
        List<?> kids = array(node.get("Kids"));
        if (kids != null && !new Name("Page").equals(node.get("Type"))) {
            for (Object kid : kids)
                walk(dict(kid), box, rotate, depth + 1, seen);
        } else {
            addPage(node, box, intValue(rotate, 0));
        }
    }

    private void addPage(Map<String, Object> d, List<?> inheritedBox, int rotate) {
        List<?> box = array(d.get("CropBox"));
        if (box == null)
            box = array(d.get("MediaBox"));
        if (box == null)
            box = inheritedBox;
        Object r = resolve(d.get("Rotate"));
        if (r instanceof Number)
            rotate = ((Number) r).intValue();
        float[] b = rect(box);
        if (b == null)
            b = new float[]{0, 0, 612, 792};
        PageInfo page = new PageInfo();
        float w = b[2] - b[0], h = b[3] - b[1];
        // Negative angles are normalised: -90 gives ((-90 % 360) + 360) % 180 = 90, so width and
        // height swap, as for 270; 180 does not swap.
        boolean turned = ((rotate % 360) + 360) % 180 == 90;
        page.width = turned ? h : w;
        page.height = turned ? w : h;
        if (!encrypted)
            readLinks(d, b, page);
        pages.add(page);
    }

    private void readLinks(Map<String, Object> pageDict, float[] box, PageInfo page) {
        List<?> annots = array(pageDict.get("Annots"));
        if (annots == null)
            return;
        for (Object a : annots) {
            Map<String, Object> annot = dict(a);
            if (annot == null || !new Name("Link").equals(annot.get("Subtype")))
                continue;
            float[] r = rect(array(annot.get("Rect")));
            if (r == null)
                continue;
            // Shifts the link into the box's frame: with a box starting at 36, 36, a Rect [100 200
            // 150 220] becomes [64 164 114 184].
            r[0] -= box[0];
            r[2] -= box[0];
            r[1] -= box[1];
            r[3] -= box[1];
            String uri = null;
            Map<String, Object> action = dict(annot.get("A"));
            if (action != null && new Name("URI").equals(action.get("S"))) {
                Object u = resolve(action.get("URI"));
                if (u instanceof String)
                    uri = (String) u;
            }
            page.links.add(new Link(r, uri));
        }
    }

    /** A normalised [left, bottom, right, top] from a four-number array, or null. */
    private float[] rect(List<?> a) {
        if (a == null || a.size() < 4)
            return null;
        float[] v = new float[4];
        for (int i = 0; i < 4; i++) {
            Object o = resolve(a.get(i));
            if (!(o instanceof Number))
                return null;
            v[i] = ((Number) o).floatValue();
        }
        return new float[]{Math.min(v[0], v[2]), Math.min(v[1], v[3]), Math.max(v[0], v[2]), Math.max(v[1], v[3])};
    }

    // ---- syntax ----

    /** Parses PDF objects from text (ISO-8859-1, one char per byte) starting at pos. */
    private static final class Parser {
        final String s;
        int pos;

        Parser(String s, int pos) {
            this.s = s;
            this.pos = pos;
        }

        void skipSpace() {
            while (pos < s.length()) {
                char c = s.charAt(pos);
                if (c == '%') {
                    while (pos < s.length() && s.charAt(pos) != '\n' && s.charAt(pos) != '\r')
                        pos++;
                } else if (c == ' ' || c == '\n' || c == '\r' || c == '\t' || c == '\f' || c == 0) {
                    pos++;
                } else {
                    return;
                }
            }
        }

        static boolean isDelimiter(char c) {
            return "()<>[]{}/%".indexOf(c) >= 0 || c == ' ' || c == '\n' || c == '\r' || c == '\t' || c == '\f' || c == 0;
        }

        String keyword() {
            int start = pos;
            while (pos < s.length() && !isDelimiter(s.charAt(pos)))
                pos++;
            return s.substring(start, pos);
        }

        Object parseObject() {
            skipSpace();
            if (pos >= s.length())
                throw new IllegalStateException("end of data");
            char c = s.charAt(pos);
            if (c == '/') {
                pos++;
                return new Name(unescapeName(keyword()));
            }
            if (c == '(')
                return literalString();
            if (c == '<') {
                if (pos + 1 < s.length() && s.charAt(pos + 1) == '<')
                    return dictionary();
                return hexString();
            }
            if (c == '[') {
                pos++;
                List<Object> list = new ArrayList<>();
                while (true) {
                    skipSpace();
                    if (pos >= s.length())
                        throw new IllegalStateException("unclosed array");
                    if (s.charAt(pos) == ']') {
                        pos++;
                        return list;
                    }
                    list.add(parseObject());
                }
            }
            if (c == '+' || c == '-' || c == '.' || Character.isDigit(c))
                return numberOrRef();
            String word = keyword();
            if (word.isEmpty()) {
                // An empty token is a stray delimiter such as ')' or ']'; stepping over it keeps
                // the array and dictionary loops from stalling.
                pos++;
                return null;
            }
            switch (word) {
                case "true":
                    return Boolean.TRUE;
                case "false":
                    return Boolean.FALSE;
                default:
                    return null; // null and keywords such as endobj
            }
        }

        private Map<String, Object> dictionary() {
            pos += 2;
            Map<String, Object> map = new HashMap<>();
            while (true) {
                skipSpace();
                if (pos >= s.length())
                    throw new IllegalStateException("unclosed dictionary");
                if (s.startsWith(">>", pos)) {
                    pos += 2;
                    return map;
                }
                Object key = parseObject();
                Object value = parseObject();
                if (key instanceof Name)
                    map.put(((Name) key).value, value);
            }
        }

        private Object numberOrRef() {
            String first = keyword();
            Number n = number(first);
            if (n instanceof Integer) {
                // "n g R" is a reference
                int save = pos;
                skipSpace();
                String second = keyword();
                if (number(second) instanceof Integer) {
                    skipSpace();
                    if (pos < s.length() && s.charAt(pos) == 'R'
                            && (pos + 1 >= s.length() || isDelimiter(s.charAt(pos + 1)))) {
                        pos++;
                        return new Ref(n.intValue());
                    }
                }
                // Not a reference: going back to just after the first number lets "0 0 612 792"
                // parse as four numbers.
                pos = save;
            }
            return n;
        }

        private static Number number(String t) {
            try {
                if (t.indexOf('.') < 0) {
                    long v = Long.parseLong(t.startsWith("+") ? t.substring(1) : t);
                    if (v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE)
                        return Integer.valueOf((int) v);
                    // Whole numbers beyond int range become Double, so the Integer checks for
                    // references and /Length skip them; a lone "-" gives null.
                    return Double.valueOf(v);
                }
                return Double.valueOf(t);
            } catch (NumberFormatException e) {
                return null;
            }
        }

        private String literalString() {
            pos++;
            StringBuilder b = new StringBuilder();
            int depth = 1;
            while (pos < s.length()) {
                char c = s.charAt(pos++);
                if (c == '\\' && pos < s.length()) {
                    char e = s.charAt(pos++);
                    switch (e) {
                        case 'n': b.append('\n'); break;
                        case 'r': b.append('\r'); break;
                        case 't': b.append('\t'); break;
                        case 'b': b.append('\b'); break;
                        case 'f': b.append('\f'); break;
                        case '\r':
                            if (pos < s.length() && s.charAt(pos) == '\n')
                                pos++;
                            break;
                        case '\n':
                            break;
                        default:
                            if (e >= '0' && e <= '7') {
                                int v = e - '0';
                                for (int i = 0; i < 2 && pos < s.length() && s.charAt(pos) >= '0' && s.charAt(pos) <= '7'; i++)
                                    v = v * 8 + (s.charAt(pos++) - '0');
                                b.append((char) (v & 0xff));
                            } else {
                                b.append(e);
                            }
                    }
                } else if (c == '(') {
                    depth++;
                    b.append(c);
                } else if (c == ')') {
                    if (--depth == 0)
                        return text(b.toString());
                    b.append(c);
                } else {
                    b.append(c);
                }
            }
            return text(b.toString());
        }

        private String hexString() {
            pos++;
            StringBuilder hex = new StringBuilder();
            while (pos < s.length() && s.charAt(pos) != '>') {
                char c = s.charAt(pos++);
                if (Character.digit(c, 16) >= 0)
                    hex.append(c);
            }
            pos++;
            // Non-hex characters were skipped; an odd digit count gets a trailing 0, so <ABC>
            // gives the bytes AB and C0.
            if (hex.length() % 2 == 1)
                hex.append('0');
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < hex.length(); i += 2)
                b.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
            return text(b.toString());
        }

        /** Bytes (one char each) as text: UTF-16BE with a byte-order mark, else as read. */
        private static String text(String raw) {
            if (raw.length() >= 2 && raw.charAt(0) == 0xfe && raw.charAt(1) == 0xff)
                return new String(raw.substring(2).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_16BE);
            if (raw.length() >= 3 && raw.charAt(0) == 0xef && raw.charAt(1) == 0xbb && raw.charAt(2) == 0xbf)
                return new String(raw.substring(3).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            return raw;
        }

        private static String unescapeName(String n) {
            if (n.indexOf('#') < 0)
                return n;
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < n.length(); i++) {
                char c = n.charAt(i);
                if (c == '#' && i + 2 < n.length()) {
                    try {
                        b.append((char) Integer.parseInt(n.substring(i + 1, i + 3), 16));
                        i += 2;
                        continue;
                    } catch (RuntimeException ignored) {
                        // not an escape
                    }
                }
                b.append(c);
            }
            return b.toString();
        }

        /** After a dictionary: when "stream" follows, reads its data (by /Length, else up to endstream). */
        @SuppressWarnings("unchecked")
        Object maybeStream(Object value) {
            if (!(value instanceof Map))
                return value;
            int save = pos;
            skipSpace();
            if (!s.startsWith("stream", pos)) {
                pos = save;
                return value;
            }
            pos += 6;
            if (pos < s.length() && s.charAt(pos) == '\r')
                pos++;
            if (pos < s.length() && s.charAt(pos) == '\n')
                pos++;
            int start = pos;
            Map<String, Object> dict = (Map<String, Object>) value;
            Object len = dict.get("Length");
            int end = -1;
            // Only a direct integer /Length counts, and only when endstream follows it; a
            // referenced length falls back to searching for endstream.
            if (len instanceof Integer) {
                int e = start + (Integer) len;
                if (e <= s.length()) {
                    Parser after = new Parser(s, e);
                    after.skipSpace();
                    if (s.startsWith("endstream", after.pos))
                        end = e;
                }
            }
            if (end < 0) {
                end = s.indexOf("endstream", start);
                if (end < 0)
                    end = s.length();
                // drop the end-of-line before endstream
                if (end > start && s.charAt(end - 1) == '\n')
                    end--;
                if (end > start && s.charAt(end - 1) == '\r')
                    end--;
            }
            byte[] data = s.substring(start, end).getBytes(StandardCharsets.ISO_8859_1);
            pos = Math.min(s.length(), end);
            int close = s.indexOf("endstream", pos);
            if (close >= 0)
                pos = close + 9;
            return new Stream(dict, data);
        }
    }
}
