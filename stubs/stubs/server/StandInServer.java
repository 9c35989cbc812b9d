/*
 * Serves the app's two web APIs and a category-icon site from in-memory state over the JDK's
 * HttpServer, bound to loopback on a free port when start is called, so start must come before
 * baseUrl and the other URL getters. The constructor seeds the catalog of volumes, pages, files
 * and categories, and the public putVolume, touchPages, putPage, addFormatVolumes and rent methods
 * change that state between requests for tests. Each request's form body and query string are
 * merged into one parameter map and routed by the last path segment: library calls whose action
 * starts with "store" get HTML pages with no checks; other library calls need a 32-character
 * identifier and, except for register_device, the token issued for it, and their data is
 * AES-encrypted with the identifier as key; siddur calls other than register, login, forgot and
 * the public and geo calls need a _token from register or login. An exception thrown while
 * handling a call comes back as a JSON error body with HTTP status 200.
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.imageio.ImageIO;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * STAND-IN, not the product's server: a small local HTTP server (JDK com.sun.net.httpserver)
 * standing in for the two web APIs the app calls, for tests and local runs. It keeps its data in
 * memory and answers for real from it:
 * <ul>
 * <li>/library/{action} (app.style.WebApi): device registration and token, a made-up catalog
 * (one Talmud tractate volume with three pages of page XML, one prayer book, placeholder covers),
 * files as JSON with gzip+base64 content, search, purchase verify (records a purchase only when
 * the receipt says purchaseState 0, i.e. paid), rentals, learning-plan and bookmark sync. Every
 * reply is {"data": base64(AES/CBC, zero IV, key = the device identifier sent), "error": ...}.</li>
 * <li>/siddur/{action} (app.sync.CloudSync): register/login/forgot, push, locations,
 * misheberachs, lifecycle events, public misheberachs, geos, user app settings. Replies are
 * {"success": bool, "message": text, "data": ...}.</li>
 * <li>/site/{small_icon}: the publisher's web site as the category popup reads it, each category's
 * icon a plain square of its own colour.</li>
 * </ul>
 * Start: {@code new StandInServer().start()} (free port, see {@link #baseUrl()}), or run main.
 */
public class StandInServer {

    private static final Gson GSON = new Gson();

    private HttpServer server;

    // library state
    final Map<String, String> tokens = new ConcurrentHashMap<>();            // identifier -> token
    final Map<String, String> pushTokens = new ConcurrentHashMap<>();        // identifier -> push token
    final Map<String, List<String>> purchases = new ConcurrentHashMap<>();   // identifier -> skus
    final Map<String, JsonObject> files = new LinkedHashMap<>();             // filename -> file row
    final Map<String, String> fileContents = new LinkedHashMap<>();          // filename -> text
    final List<JsonObject> volumes = new ArrayList<>();
    final List<JsonObject> pages = new ArrayList<>();
    final List<JsonObject> cats = new ArrayList<>();
    final Map<String, String> rentals = new ConcurrentHashMap<>();            // sku -> expires (UTC)
    final Map<String, Map<String, JsonObject>> synced = new ConcurrentHashMap<>(); // kind -> id -> row

    // siddur state
    final Map<String, String> accounts = new ConcurrentHashMap<>();           // email -> password
    final Map<String, String> userTokens = new ConcurrentHashMap<>();         // token -> email
    final Map<String, Map<String, Map<String, JsonObject>>> userRecords = new ConcurrentHashMap<>(); // email -> kind -> id -> record
    final List<JsonObject> geos = new ArrayList<>();

    public StandInServer() {
        buildCatalog();
    }

    public StandInServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/library/", ex -> handle(ex, true));
        server.createContext("/siddur/", ex -> handle(ex, false));
        server.createContext("/site/", this::categoryIcon);
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public String libraryUrl() {
        return baseUrl() + "library/";
    }

    public String siddurUrl() {
        return baseUrl() + "siddur/";
    }

    /** The publisher's web site, where the app fetches each category's small_icon. */
    public String siteUrl() {
        return baseUrl() + "site/";
    }

    public static void main(String[] args) throws Exception {
        StandInServer s = new StandInServer().start();
        System.out.println("Stand-in server: library_api_url=" + s.libraryUrl() + " siddur_api_url=" + s.siddurUrl());
        Thread.currentThread().join();
    }

    //*****************************************************************************
    // Catalog
    //*****************************************************************************

    private static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    private void buildCatalog() {
        String date = "2024-01-01 00:00:00";
        JsonObject cat = new JsonObject();
        for (String k : new String[]{"banner", "description", "h1", "image_text", "large_icon", "meta_description",
                "meta_keywords", "page_title", "pid", "small_icon", "subtitle", "template", "top_text"}) {
            cat.addProperty(k, "");
        }
        cat.addProperty("is_web", "N");
        cat.addProperty("seq", "1");
        cat.addProperty("id", "1");
        cat.addProperty("web_description", "Talmud");
        cat.addProperty("web_description_heb", "תלמוד");
        cat.addProperty("small_icon", "cat_1.png");
        cats.add(cat);
        // the entry the app lists first to show all books again (LibraryDataStore.getAppAndCatalogCategories)
        JsonObject app = cat.deepCopy();
        app.addProperty("id", "APP");
        app.addProperty("seq", "0");
        app.addProperty("web_description", "All books");
        app.addProperty("small_icon", "cat_APP.png");
        cats.add(app);

        volumes.add(volume("SBR1", "Berachos Volume 1", "Berachos", "1", "talmud", date));
        volumes.add(volume("SID1", "Weekday Siddur", "", "", "siddur", date));
        volumes.add(volume("CDTE", "Daf Yomi", "", "", "subscription", date));
        volumes.get(2).addProperty("graphic", "subscription.png"); // no cover of its own: the app's subscription icon

        String[][] talmud = {
                {"2a", "The Mishnah opens with the time for reading the Shema in the evening.", "מאימתי קורין את שמע בערבית"},
                {"2b", "The Gemara asks from when one may read the Shema in the evening.", "תנא היכא קאי"},
                {"3a", "Rabbi Eliezer says until the end of the first watch.", "רבי אליעזר אומר עד סוף האשמורה הראשונה"},
        };
        // a cross-reference from 2a to the statement on 3a, with the parameters the reader's pop-ups read
        String crossReference = " <extref link-type=\"app\" category=\"talmud\" book=\"SBR1\" rxmlpage=\"tal-bav-eng-berachos-003a\""
                + " rid=\"st3\" lid=\"st3\" content-type=\"st\">See 3a</extref>"
                // and to Rashi's comment on the Vilna page of 3b (past this volume's pages), which the commentary pop-up fetches and shows
                + " <extref link-type=\"app\" category=\"talmud\" book=\"SBR1\" rxmlpage=\"tal-bav-vil-berachos-003b\""
                + " rid=\"tal-bav-vil-berachos-003b-rsh-1\" lid=\"tal-bav-vil-berachos-003b-rsh-1\" content-type=\"rsh\">Rashi</extref>";
        int seq = 1;
        for (String[] p : talmud) {
            // named as the app names a Bavli amud (LearningPlanHelper, MainActivity.openDaf)
            String filename = String.format("tal-bav-eng-berachos-%03d%s.xml",
                    Integer.parseInt(p[0].substring(0, p[0].length() - 1)), p[0].substring(p[0].length() - 1));
            String original = filename.replace("-eng-", "-heb-");
            String footnote = filename.replace(".xml", "-fn-1"); // its footnote, referred to from the original
            String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n"
                    + "<page id=\"" + (100 + seq) + "\" type=\"talmud\" pgnmbr=\"" + p[0] + "\" tractate=\"Berachos\" language=\"eng\""
                    + " originalxml=\"" + original + "\">"
                    + "<chaptermeta><title>Chapter One</title></chaptermeta>"
                    + "<talmud><section id=\"s" + seq + "\" sec-type=\"mishnah\"><statement id=\"st" + seq + "\" type=\"T\">" + p[1] + (seq == 1 ? crossReference : "") + "</statement></section></talmud>"
                    + "<fn-group><footnote id=\"" + footnote + "\">A note on daf " + p[0] + ".</footnote></fn-group>"
                    + "</page>";
            addFile(filename, "app_xml", xml, date);
            // the Hebrew original (Vilna) page that the English page names, fetched when the page opens
            addFile(original, "app_xml", "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n"
                    + "<page id=\"" + (100 + seq) + "h\" type=\"original\" pgnmbr=\"" + p[0] + "\" tractate=\"Berachos\" language=\"heb\">"
                    + "<talmud><section id=\"s" + seq + "\"><statement id=\"st" + seq + "\" type=\"T\">" + p[2]
                    + "<note rid=\"" + footnote + "\">1</note></statement></section></talmud></page>", date);
            pages.add(page(String.valueOf(100 + seq), "SBR1", seq, filename, "Berachos", p[0], date));
            seq++;
        }
        addFile("tal-bav-vil-berachos-003b.xml", "app_xml", "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n"
                + "<page id=\"104v\" type=\"original\" pgnmbr=\"3b\" tractate=\"Berachos\" language=\"heb\"><commentaries>"
                + "<comment-group content-type=\"rsh\"><comment id=\"tal-bav-vil-berachos-003b-rsh-1\">"
                + "<starting-words>מאימתי</starting-words> משעה שהכהנים נכנסים לאכול בתרומתן</comment></comment-group>"
                + "</commentaries></page>", date);
        String siddurPage = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<page id=\"201\" type=\"siddur\" pgnmbr=\"1\" language=\"eng\">"
                + "<talmud><section id=\"s1\"><statement id=\"st1\" type=\"T\">Modeh ani lefanecha.</statement></section></talmud></page>";
        addFile("sid1-eng-1.xml", "app_xml", siddurPage, date);
        pages.add(page("201", "SID1", 1, "sid1-eng-1.xml", "Morning", "1", date));
        // placeholder covers: a 1x1 PNG
        String png = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8/5+hHgAHggJ/PchI7wAAAABJRU5ErkJggg==";
        addFile("SBR1.png", "cover", new String(Base64.getDecoder().decode(png), StandardCharsets.ISO_8859_1), date);
        addFile("SID1.png", "cover", new String(Base64.getDecoder().decode(png), StandardCharsets.ISO_8859_1), date);
    }

    private JsonObject volume(String id, String title, String tractate, String tractateVolume, String type, String date) {
        JsonObject v = new JsonObject();
        String[] empty = {"subtitle", "date_printed", "series_tractate", "tractate_sponsor", "tractate_sponsor_long",
                "talmud_volume", "title_heb", "web_title_heb", "subtitle_heb", "web_description_heb", "tractate_name_heb",
                "tractate_volume_heb", "tractate_sponsor_long_heb", "chumash_equivalence", "chumash_commentary",
                "chumash_version", "chumash_version_name", "chumash_version_initials", "commentary_equivalence",
                "talmud_type", "pdfexport", "dramebex_type", "dramebex_version_name", "dramebex_version_name_heb", "cat2"};
        for (String k : empty) {
            v.addProperty(k, "");
        }
        v.addProperty("id", id);
        v.addProperty("title", title);
        v.addProperty("status", "A");
        v.addProperty("date_modified", date);
        v.addProperty("tractate_name", tractate);
        v.addProperty("tractate_volume", tractateVolume);
        v.addProperty("show_footnote_links", "Y");
        v.addProperty("show_vilna_links", "N");
        v.addProperty("show_color_coding", "Y");
        v.addProperty("cat1", "1");
        v.addProperty("volume_type", type);
        v.addProperty("volume_language", "eng");
        v.addProperty("graphic", id); // the cover's file is graphic + ".png"
        for (String k : new String[]{"cover_date_modified", "cover_epub_date_modified", "cover_landscape_date_modified", "cover_portrait_date_modified"}) {
            v.addProperty(k, date);
        }
        return v;
    }

    private JsonObject page(String id, String sku, int seq, String filename, String toc1, String toc2, String date) {
        JsonObject p = new JsonObject();
        p.addProperty("id", id);
        p.addProperty("volume_id", sku.equals("SBR1") ? 1 : 2);
        p.addProperty("file_id", Integer.parseInt(id));
        p.addProperty("toc_name1", toc1);
        p.addProperty("toc_name2", toc2);
        p.addProperty("toc_name1_orig", toc1);
        p.addProperty("toc_name2_orig", toc2);
        p.addProperty("date_added", date);
        p.addProperty("date_modified", date);
        p.addProperty("file_date_modified", date);
        p.addProperty("sku", sku);
        p.addProperty("seq", seq);
        p.addProperty("filename", filename);
        p.addProperty("page_type", "app_xml");
        p.addProperty("fragment", toc2);
        p.addProperty("is_location_based", "N");
        for (String k : new String[]{"dependency", "start_page", "end_page", "series", "orig_series"}) {
            p.addProperty(k, "");
        }
        p.addProperty("is_deleted", "N");
        return p;
    }

    private void addFile(String filename, String type, String content, String date) {
        JsonObject f = new JsonObject();
        f.addProperty("id", String.valueOf(files.size() + 1));
        f.addProperty("filename", filename);
        f.addProperty("path", "files/" + filename);
        f.addProperty("filetype", type);
        f.addProperty("date_added", date);
        f.addProperty("date_modified", date);
        files.put(filename, f);
        fileContents.put(filename, content);
    }

    //*****************************************************************************
    // HTTP
    //*****************************************************************************

    private void handle(HttpExchange ex, boolean library) throws IOException {
        String path = ex.getRequestURI().getPath();
        String action = path.substring(path.lastIndexOf('/') + 1);
        Map<String, String> params = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (ex.getRequestURI().getRawQuery() != null) {
            params.putAll(parseForm(ex.getRequestURI().getRawQuery()));
        }
        String reply;
        try {
            reply = library && action.startsWith("store") ? storePage(action, params) : library ? library(action, params) : siddur(action, params);
        } catch (Exception e) {
            JsonObject err = new JsonObject();
            err.addProperty("error", "ERROR_SERVER: " + e);
            err.addProperty("success", false);
            err.addProperty("message", String.valueOf(e));
            reply = err.toString();
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", (reply.startsWith("<") ? "text/html" : "application/json") + "; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** A category's small_icon (or its Hebrew "_heb" form): a plain square, one colour per category. */
    private void categoryIcon(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/site/".length()).replace("_heb.", ".");
        int[] colours = {0x3949AB, 0xE53935, 0x43A047, 0xFB8C00, 0x8E24AA, 0x00ACC1};
        int index = -1;
        for (int i = 0; i < cats.size(); i++) {
            if (name.equals(cats.get(i).get("small_icon").getAsString())) index = i;
        }
        if (index < 0) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 48; y++) {
            for (int x = 0; x < 48; x++) image.setRGB(x, y, colours[index % colours.length]);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        ex.getResponseHeaders().add("Content-Type", "image/png");
        ex.sendResponseHeaders(200, png.size());
        try (OutputStream os = ex.getResponseBody()) {
            png.writeTo(os);
        }
    }

    static Map<String, String> parseForm(String body) {
        Map<String, String> map = new LinkedHashMap<>();
        if (body == null || body.isEmpty()) {
            return map;
        }
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            map.put(k, v);
        }
        return map;
    }

    //*****************************************************************************
    // Library API
    //*****************************************************************************

    private static String encrypt(String identifier, String text) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(identifier.getBytes(StandardCharsets.UTF_8), "AES"), new IvParameterSpec(new byte[16]));
        return Base64.getEncoder().encodeToString(c.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static String libraryError(String code) {
        JsonObject o = new JsonObject();
        o.addProperty("error", code);
        o.add("data", null);
        return o.toString();
    }

    private String library(String action, Map<String, String> p) throws Exception {
        String identifier = p.get("identifier");
        if (identifier == null || identifier.length() != 32) {
            return libraryError("ERROR_NO_IDENTIFIER");
        }
        if (!action.equals("register_device")) {
            String token = p.get("token");
            if (token == null || !token.equals(tokens.get(identifier))) {
                return libraryError("ERROR_INVALID_TOKEN");
            }
        }
        JsonElement data = libraryData(action, identifier, p);
        if (data == null) {
            return libraryError("ERROR_NOT_FOUND");
        }
        if (data.isJsonPrimitive()) {
            return libraryError(data.getAsString());
        }
        JsonObject o = new JsonObject();
        o.addProperty("data", encrypt(identifier, data.toString()));
        o.add("error", null);
        return o.toString();
    }

    private static JsonObject page(List<JsonObject> all, Map<String, String> p, String key) {
        int start = intParam(p, "start", 0);
        int limit = intParam(p, "limit", 20);
        JsonArray arr = new JsonArray();
        for (int i = start; i < all.size() && i < start + limit; i++) {
            arr.add(all.get(i));
        }
        JsonObject o = new JsonObject();
        o.addProperty("total", all.size());
        o.addProperty("start", start);
        o.addProperty("limit", limit);
        o.add(key, arr);
        return o;
    }

    private static int intParam(Map<String, String> p, String key, int def) {
        try {
            return Integer.parseInt(p.get(key));
        } catch (Exception e) {
            return def;
        }
    }

    private JsonElement libraryData(String action, String identifier, Map<String, String> p) throws Exception {
        JsonObject o = new JsonObject();
        switch (action) {
            case "register_device": {
                String token = tokens.computeIfAbsent(identifier, k -> UUID.randomUUID().toString().replace("-", ""));
                o.addProperty("token", token);
                return o;
            }
            case "register_push":
                pushTokens.put(identifier, p.getOrDefault("push_token", ""));
                o.addProperty("status", "ok");
                return o;
            case "update_owned_items_ack":
                o.addProperty("status", "ok");
                return o;
            case "get_volumes": {
                o = page(volumes, p, "volumes");
                JsonArray c = new JsonArray();
                cats.forEach(c::add);
                o.add("cats", c);
                JsonArray vc = new JsonArray();
                for (JsonObject v : volumes) {
                    JsonObject m = new JsonObject();
                    m.addProperty("sku", v.get("id").getAsString());
                    m.addProperty("cat", v.get("cat1").getAsString());
                    vc.add(m);
                }
                o.add("volume_cat", vc);
                return o;
            }
            case "get_pages": {
                List<JsonObject> list = new ArrayList<>();
                for (JsonObject pg : pages) {
                    if (p.get("sku") == null || pg.get("sku").getAsString().equals(p.get("sku"))) {
                        list.add(pg);
                    }
                }
                return page(list, p, "pages");
            }
            case "get_page": {
                JsonArray arr = new JsonArray();
                pages.stream().filter(pg -> pg.get("id").getAsString().equals(p.get("page_id"))).forEach(arr::add);
                if (arr.size() == 0) {
                    return null;
                }
                o.add("pages", arr);
                return o;
            }
            case "get_file": {
                JsonObject f = files.get(p.get("filename"));
                if (f == null) {
                    return null;
                }
                JsonObject copy = f.deepCopy();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (GZIPOutputStream gz = new GZIPOutputStream(bytes)) {
                    String content = fileContents.get(p.get("filename"));
                    gz.write(f.get("filetype").getAsString().equals("cover")
                            ? content.getBytes(StandardCharsets.ISO_8859_1) : content.getBytes(StandardCharsets.UTF_8));
                }
                copy.addProperty("base64", Base64.getEncoder().encodeToString(bytes.toByteArray()));
                return copy;
            }
            case "get_extra_files": {
                JsonArray arr = new JsonArray();
                arr.add(p.get("sku") + ".png");
                o.add("files", arr);
                return o;
            }
            case "get_rentals": {
                JsonArray rentalRows = new JsonArray();
                rentals.forEach((sku, expires) -> {
                    JsonObject r = new JsonObject();
                    r.addProperty("sku", sku);
                    r.addProperty("expires", expires);
                    rentalRows.add(r);
                });
                o.add("rentals", rentalRows);
                o.add("active_subscriptions", new JsonArray());
                o.addProperty("server_time", now());
                o.addProperty("date_modified", now());
                return o;
            }
            case "get_daf_yomi": {
                // The daily-daf subscription every device gets: the Talmud volume's pages, a slice at a time.
                List<JsonObject> talmud = new ArrayList<>();
                for (JsonObject pg : pages) {
                    if (pg.get("sku").getAsString().equals("SBR1")) talmud.add(pg);
                }
                int start = intParam(p, "start", 0);
                int limit = intParam(p, "limit", 30);
                JsonObject dafs = new JsonObject();
                for (int i = start; i < Math.min(talmud.size(), start + limit); i++) {
                    dafs.add(talmud.get(i).get("id").getAsString(), talmud.get(i));
                }
                JsonArray completed = new JsonArray();
                completed.add("SBR1");
                o.addProperty("total", talmud.size());
                o.addProperty("start", start);
                o.addProperty("limit", limit);
                o.addProperty("product_id", "CDTE");
                o.addProperty("title", "Daf Yomi");
                o.addProperty("ownership_type", "subscription");
                o.add("dafs", dafs);
                o.add("extra_files", new JsonArray());
                o.add("completed_volumes", completed);
                return o;
            }
            case "get_available_prefixes":
                o.addProperty("total", 0);
                o.add("prefixes", new JsonArray());
                return o;
            case "search": {
                JsonArray results = new JsonArray();
                String phrase = p.getOrDefault("phrase", "").toLowerCase();
                for (JsonObject pg : pages) {
                    String text = fileContents.get(pg.get("filename").getAsString()).replaceAll("<[^>]+>", " ");
                    int at = phrase.isEmpty() ? -1 : text.toLowerCase().indexOf(phrase);
                    if (at >= 0 && (p.get("sku") == null || p.get("sku").equals(pg.get("sku").getAsString()))) {
                        JsonObject hit = new JsonObject();
                        hit.addProperty("page_id", pg.get("id").getAsString());
                        hit.addProperty("sku", pg.get("sku").getAsString());
                        hit.addProperty("title_left", pg.get("toc_name1").getAsString());
                        hit.addProperty("title_right", pg.get("toc_name2").getAsString());
                        hit.addProperty("snippet", text.substring(Math.max(0, at - 20), Math.min(text.length(), at + phrase.length() + 20)).trim());
                        hit.addProperty("type", "T");
                        hit.addProperty("volume_language", "eng");
                        results.add(hit);
                    }
                }
                o.add("results", results);
                return o;
            }
            case "verify": {
                String sku = recordPurchase(identifier, p.get("receiptdata"));
                if (sku == null) {
                    return new com.google.gson.JsonPrimitive("ERROR_NOT_PAID");
                }
                // Store receipts of subscriptions carry autoRenewing.
                boolean subscription = JsonParser.parseString(p.get("receiptdata")).getAsJsonObject().has("autoRenewing");
                o.addProperty("type", subscription ? "subscription" : "volume");
                o.addProperty("product_id", sku);
                return o;
            }
            case "update_owned_items": {
                JsonArray owned = new JsonArray();
                JsonElement orders = JsonParser.parseString(p.getOrDefault("orders", "[]"));
                if (orders.isJsonArray()) {
                    for (JsonElement e : orders.getAsJsonArray()) {
                        // Each order is {receiptdata, signature, type, product_id}; the receipt is in receiptdata.
                        JsonElement receipt = e.isJsonObject() && e.getAsJsonObject().has("receiptdata")
                                ? e.getAsJsonObject().get("receiptdata") : e;
                        String sku = recordPurchase(identifier, receipt.isJsonPrimitive() ? receipt.getAsString() : receipt.toString());
                        if (sku != null) {
                            owned.add(sku);
                        }
                    }
                }
                o.add("owned", owned);
                return o;
            }
            case "upload_learning_plans":
                return store("learning_plans", "learning_plan_id", p.get("learning_plans"));
            case "upload_learning_plan_items":
                return store("learning_plan_items", "learning_plan_item_id", p.get("learning_plan_items"));
            case "get_modified_entities": {
                String kind = "LearningPlans".equals(p.get("type")) ? "learning_plans" : "learning_plan_items";
                JsonArray arr = new JsonArray();
                synced.getOrDefault(kind, new LinkedHashMap<>()).values().forEach(arr::add);
                o.add(kind, arr);
                return o;
            }
            case "sync_bookmarks": {
                String since = p.getOrDefault("since", "");
                String[][] kinds = {{"bookmarks", "bookmark_id"}, {"categories", "category_id"}, {"tags", "tag_id"}};
                for (String[] k : kinds) {
                    store(k[0], k[1], p.get(k[0]));
                    JsonArray changed = new JsonArray();
                    for (JsonObject row : synced.getOrDefault(k[0], new LinkedHashMap<>()).values()) {
                        if (row.get("server_modified").getAsString().compareTo(since) >= 0) {
                            JsonObject copy = row.deepCopy();
                            copy.remove("server_modified");
                            changed.add(copy);
                        }
                    }
                    o.add(k[0], changed);
                }
                o.addProperty("server_time", now());
                return o;
            }
            default:
                return null;
        }
    }

    /**
     * The store's pages (StoreFragment): store.php lists the catalog's volumes, store-detail.php?sku=
     * one of them; each with its buy link (buy?sku=…&type=…&purchaseType=…), which the app turns into
     * a purchase. Plain HTML, no script.
     */
    private String storePage(String action, Map<String, String> p) {
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Store</title></head><body><h1>Store</h1><ul>");
        for (JsonObject v : volumes) {
            String sku = v.get("id").getAsString();
            if (action.equals("store-detail.php") && !sku.equals(p.get("sku"))) {
                continue;
            }
            boolean subscription = v.get("volume_type").getAsString().equals("subscription");
            html.append("<li><a href=\"store-detail.php?sku=").append(sku).append("\">").append(v.get("title").getAsString())
                    .append("</a> <a class=\"buy\" href=\"buy?sku=").append(sku).append(subscription ? "&amp;type=subscription&amp;purchaseType=3" : "&amp;type=volume&amp;purchaseType=0")
                    .append("\">Buy</a></li>");
        }
        return html.append("</ul></body></html>").toString();
    }

    /** Records a paid receipt (JSON with productId and purchaseState 0) for the device; null if unpaid. */
    private String recordPurchase(String identifier, String receipt) {
        if (receipt == null) {
            return null;
        }
        JsonElement e = JsonParser.parseString(receipt);
        if (!e.isJsonObject()) {
            return null;
        }
        JsonObject r = e.getAsJsonObject();
        if (!r.has("purchaseState") || r.get("purchaseState").getAsInt() != 0 || !r.has("productId")) {
            return null;
        }
        // The store's product id is the app package plus the sku in lower case; skus without "_" are upper case.
        String sku = r.get("productId").getAsString().replace("com.dormedex.digitallibrary.", "");
        sku = sku.contains("_") ? sku.toLowerCase(java.util.Locale.US) : sku.toUpperCase(java.util.Locale.US);
        List<String> owned = purchases.computeIfAbsent(identifier, k -> new ArrayList<>());
        if (!owned.contains(sku)) {
            owned.add(sku);
        }
        return sku;
    }

    /** Upserts posted rows by their id field; replies with {id, date_modified} of each. */
    private JsonArray store(String kind, String idField, String json) {
        JsonArray reply = new JsonArray();
        if (json == null) {
            return reply;
        }
        JsonElement e = JsonParser.parseString(json);
        if (!e.isJsonArray()) {
            return reply;
        }
        Map<String, JsonObject> rows = synced.computeIfAbsent(kind, k -> new LinkedHashMap<>());
        String now = now();
        for (JsonElement el : e.getAsJsonArray()) {
            JsonObject row = el.getAsJsonObject().deepCopy();
            if (!row.has(idField) || row.get(idField).isJsonNull()) {
                continue;
            }
            row.addProperty("server_modified", now);
            rows.put(row.get(idField).getAsString(), row);
            JsonObject ack = new JsonObject();
            ack.addProperty(idField, row.get(idField).getAsString());
            ack.addProperty("date_modified", row.has("date_modified") && !row.get("date_modified").isJsonNull()
                    ? row.get("date_modified").getAsString() : now);
            reply.add(ack);
        }
        return reply;
    }

    //*****************************************************************************
    // Siddur API
    //*****************************************************************************

    private static String siddurReply(boolean success, String message, JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("success", success);
        o.addProperty("message", message);
        o.add("data", data);
        return o.toString();
    }

    /** Rows posted as prefix[field] (one) or prefix[i][field] (many). */
    private static List<JsonObject> rows(Map<String, String> p, String prefix) {
        Map<String, JsonObject> byIndex = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : p.entrySet()) {
            String k = e.getKey();
            if (!k.startsWith(prefix + "[")) {
                continue;
            }
            String rest = k.substring(prefix.length());
            String index = "0";
            String field;
            int second = rest.indexOf("][");
            if (second >= 0) {
                index = rest.substring(1, second);
                field = rest.substring(second + 2, rest.length() - 1);
            } else {
                field = rest.substring(1, rest.length() - 1);
            }
            byIndex.computeIfAbsent(index, i -> new JsonObject()).addProperty(field, e.getValue());
        }
        return new ArrayList<>(byIndex.values());
    }

    private String siddur(String action, Map<String, String> p) {
        switch (action) {
            case "register": {
                String email = p.get("email");
                if (email == null || email.isEmpty() || p.get("password") == null || p.get("password").isEmpty()) {
                    return siddurReply(false, "Email and password are required", null);
                }
                if (accounts.putIfAbsent(email, p.get("password")) != null) {
                    return siddurReply(false, "An account with this email exists", null);
                }
                return siddurReply(true, "Account created", tokenFor(email));
            }
            case "login": {
                String email = p.get("email");
                if (email == null || !p.getOrDefault("password", "").equals(accounts.get(email))) {
                    return siddurReply(false, "Wrong email or password", null);
                }
                return siddurReply(true, "Logged in", tokenFor(email));
            }
            case "forgot": {
                JsonObject o = new JsonObject();
                o.addProperty("msg", "If an account exists for " + p.get("email") + ", a reset link was sent.");
                return siddurReply(true, null, o);
            }
            case "get_public_misheberachs": {
                JsonArray arr = new JsonArray();
                for (Map<String, Map<String, JsonObject>> user : userRecords.values()) {
                    for (JsonObject m : user.getOrDefault("misheberachs", new LinkedHashMap<>()).values()) {
                        if ("Y".equals(str(m, "is_public")) && !"Y".equals(str(m, "is_deleted"))) {
                            arr.add(misheberachOut(m));
                        }
                    }
                }
                return siddurReply(true, null, arr);
            }
            case "get_geos": {
                JsonArray arr = new JsonArray();
                geos.forEach(arr::add);
                return siddurReply(true, null, arr);
            }
            case "post_geo": {
                JsonObject g = new JsonObject();
                for (Map.Entry<String, String> e : p.entrySet()) {
                    if (!e.getKey().startsWith("_") && !e.getKey().equals("app_id")) {
                        g.addProperty(e.getKey().replace("location[", "").replace("]", ""), e.getValue());
                    }
                }
                synchronized (geos) {
                    geos.add(g);
                }
                return siddurReply(true, null, new JsonObject());
            }
            case "geo_search": {
                // api.GeoSearch: q[i] search terms against a small made-up gazetteer, GeoNames-shaped.
                String[][] places = {
                        {"Jerusalem", "06", "", "IL", "31.769", "35.2163", "786", "Asia/Jerusalem"},
                        {"New York", "NY", "10001", "US", "40.7143", "-74.006", "10", "America/New_York"},
                        {"London", "ENG", "", "GB", "51.5085", "-0.1257", "25", "Europe/London"}};
                JsonArray arr = new JsonArray();
                for (String[] place : places) {
                    for (Map.Entry<String, String> e : p.entrySet()) {
                        if (e.getKey().startsWith("q[") && e.getValue() != null && !e.getValue().trim().isEmpty()
                                && place[0].toLowerCase().contains(e.getValue().trim().toLowerCase())) {
                            JsonObject o = new JsonObject();
                            o.addProperty("name", place[0]);
                            o.addProperty("adminCode1", place[1]);
                            o.addProperty("zip", place[2]);
                            o.addProperty("countryCode", place[3]);
                            o.addProperty("lat", Double.parseDouble(place[4]));
                            o.addProperty("lng", Double.parseDouble(place[5]));
                            o.addProperty("elevation", Double.parseDouble(place[6]));
                            JsonObject tz = new JsonObject();
                            tz.addProperty("timeZoneId", place[7]);
                            o.add("timezone", tz);
                            arr.add(o);
                            break;
                        }
                    }
                }
                return siddurReply(true, null, arr);
            }
            default:
                break;
        }
        String email = userTokens.get(p.getOrDefault("_token", ""));
        if (email == null) {
            return siddurReply(false, "Not logged in", null);
        }
        Map<String, Map<String, JsonObject>> mine = userRecords.computeIfAbsent(email, k -> new ConcurrentHashMap<>());
        switch (action) {
            case "push": {
                JsonObject o = new JsonObject();
                o.addProperty("short_token", Integer.toHexString(email.hashCode()));
                return siddurReply(true, null, o);
            }
            case "new_misheberach":
                return siddurReply(true, null, create(mine, "misheberachs", rows(p, "misheberach")));
            case "new_location":
                return siddurReply(true, null, create(mine, "locations", rows(p, "location")));
            case "new_lifecycle_event":
                return siddurReply(true, null, create(mine, "lifecycle_events", rows(p, "lifecycle_event")));
            case "update_misheberachs":
                return siddurReply(true, null, update(mine, "misheberachs", rows(p, "misheberachs")));
            case "update_locations":
                return siddurReply(true, null, update(mine, "locations", rows(p, "locations")));
            case "update_lifecycle_events":
                return siddurReply(true, null, update(mine, "lifecycle_events", rows(p, "lifecycle_events")));
            case "get_misheberachs": {
                JsonArray arr = new JsonArray();
                mine.getOrDefault("misheberachs", new LinkedHashMap<>()).values().forEach(m -> arr.add(misheberachOut(m)));
                return siddurReply(true, null, arr);
            }
            case "get_locations":
                return siddurReply(true, null, list(mine, "locations"));
            case "get_lifecycle_events":
                return siddurReply(true, null, list(mine, "lifecycle_events"));
            case "get_user_app_settings":
                return siddurReply(true, null, list(mine, "settings"));
            case "post_user_app_settings": {
                Map<String, JsonObject> settings = mine.computeIfAbsent("settings", k -> new ConcurrentHashMap<>());
                for (JsonObject s : rows(p, "settings")) {
                    settings.put(str(s, "name"), s);
                }
                return siddurReply(true, null, new JsonObject());
            }
            default:
                return siddurReply(false, "Unknown call " + action, null);
        }
    }

    private JsonObject tokenFor(String email) {
        String token = UUID.randomUUID().toString();
        userTokens.put(token, email);
        JsonObject o = new JsonObject();
        o.addProperty("token", token);
        return o;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    /** The misheberach as PersonRecord reads it from JSON (booleans for the flags). */
    private static JsonObject misheberachOut(JsonObject m) {
        JsonObject o = m.deepCopy();
        o.addProperty("is_deleted", "Y".equals(str(m, "is_deleted")));
        o.addProperty("isPublic", "Y".equals(str(m, "is_public")));
        return o;
    }

    private static JsonObject create(Map<String, Map<String, JsonObject>> mine, String kind, List<JsonObject> posted) {
        JsonObject reply = new JsonObject();
        Map<String, JsonObject> records = mine.computeIfAbsent(kind, k -> new ConcurrentHashMap<>());
        for (JsonObject r : posted) {
            String id = UUID.randomUUID().toString();
            r.addProperty("id", id);
            if (!r.has("date_modified")) {
                r.addProperty("date_modified", now());
            }
            r.addProperty("is_deleted", "N");
            records.put(id, r);
            reply.addProperty("id", id);
        }
        return reply;
    }

    /**
     * Adds a talmud volume to the catalog, or changes one: its title, category (a new one is added
     * to the categories) and further field/value pairs; it counts as modified now.
     */
    public synchronized void putVolume(String sku, String title, String category, String... fieldValues) {
        JsonObject v = volumes.stream().filter(x -> x.get("id").getAsString().equals(sku)).findFirst().orElse(null);
        if (v == null) {
            v = volume(sku, title, title, "", "talmud", now());
            volumes.add(v);
        }
        v.addProperty("title", title);
        v.addProperty("cat1", category);
        v.addProperty("date_modified", now());
        for (int i = 0; i + 1 < fieldValues.length; i += 2) {
            v.addProperty(fieldValues[i], fieldValues[i + 1]);
        }
        if (cats.stream().noneMatch(c -> c.get("id").getAsString().equals(category))) {
            JsonObject cat = cats.get(0).deepCopy();
            cat.addProperty("id", category);
            cat.addProperty("seq", String.valueOf(cats.size() + 1));
            cat.addProperty("web_description", "Category " + category);
            cat.addProperty("small_icon", "cat_" + category + ".png");
            cats.add(cat);
        }
    }

    /** A new edition of a volume's pages: their files count as modified now, the date returned. */
    public synchronized String touchPages(String sku) {
        String date = now();
        for (JsonObject pg : pages) {
            if (pg.get("sku").getAsString().equals(sku)) {
                pg.addProperty("date_modified", date);
                pg.addProperty("file_date_modified", date);
                files.get(pg.get("filename").getAsString()).addProperty("date_modified", date);
            }
        }
        return date;
    }

    /** A new text for a page's file, which counts as modified now. */
    public synchronized void putPage(String filename, String xml) {
        files.get(filename).addProperty("date_modified", now());
        fileContents.put(filename, xml);
    }

    /**
     * Adds the volumes of the page formats other than page XML (the catalog leaves them out, so
     * that its shelf stays as it is): EPB1, a book of a PDF page (a PDF of two blank pages) and an
     * EPUB (xhtml) page, and DRM1, an interlinear siddur (dramebex) whose morning blessing is a
     * text page and its PDF twin in one series, which the contents' Text/PDF radios switch between.
     */
    public synchronized void addFormatVolumes() {
        putVolume("EPB1", "Page Formats", "1");
        addPage("EPB1", "401", "epb1-eng-1.pdf", "", "Facsimile", blankPdf(2));
        addPage("EPB1", "402", "epb1-eng-2.xhtml", "", "Preface", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>Preface</title></head>"
                + "<body><p>This book opens with a preface.</p></body></html>");
        putVolume("DRM1", "Interlinear Siddur", "1", "volume_type", "dramebex", "dramebex_type", "interlinear");
        addPage("DRM1", "301", "drm1-eng-1.xml", "Shacharis", "Modeh Ani", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<page id=\"301\" type=\"dramebex\" pgnmbr=\"1\" language=\"eng\">"
                + "<talmud><section id=\"s1\"><statement id=\"st1\" type=\"T\">I thank You, living King.</statement></section></talmud></page>");
        addPage("DRM1", "302", "drm1-eng-1.pdf", "Shacharis", "Modeh Ani", blankPdf(1));
    }

    /**
     * Adds a page to the end of a volume's contents, under its title in the series given (empty for
     * none), with its file: a name ending .pdf is a PDF file (see blankPdf), .xhtml an EPUB page,
     * any other page XML.
     */
    private synchronized void addPage(String sku, String id, String filename, String series, String title, String content) {
        String ext = filename.substring(filename.lastIndexOf('.') + 1);
        addFile(filename, ext.equals("pdf") || ext.equals("xhtml") ? ext : "app_xml", content, now());
        int seq = (int) pages.stream().filter(pg -> pg.get("sku").getAsString().equals(sku)).count() + 1;
        JsonObject pg = page(id, sku, seq, filename, title, String.valueOf(seq), now());
        pg.addProperty("series", series);
        pg.addProperty("fragment", "");
        pages.add(pg);
    }

    /** A small PDF of blank letter-size pages: catalog, page tree, pages and cross-reference table. */
    private static String blankPdf(int pageCount) {
        List<String> objects = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pageCount; i++) {
            kids.append(i == 0 ? "" : " ").append(3 + i).append(" 0 R");
        }
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add("<< /Type /Pages /Kids [" + kids + "] /Count " + pageCount + " >>");
        for (int i = 0; i < pageCount; i++) {
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] >>");
        }
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.size(); i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int start = pdf.length();
        return pdf.append(xref).append("trailer\n<< /Size ").append(objects.size() + 1)
                .append(" /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n").toString();
    }

    /** A rental of a subscription sku ending at expires ("yyyy-MM-dd HH:mm:ss" UTC); a past date has lapsed. */
    public void rent(String sku, String expires) {
        rentals.put(sku, expires);
    }

    /** Upserts by id (an empty id makes a new record); replies {id: "success"} for each. */
    private static JsonObject update(Map<String, Map<String, JsonObject>> mine, String kind, List<JsonObject> posted) {
        JsonObject reply = new JsonObject();
        Map<String, JsonObject> records = mine.computeIfAbsent(kind, k -> new ConcurrentHashMap<>());
        for (JsonObject r : posted) {
            String id = str(r, "id");
            if (id == null || id.isEmpty()) {
                id = UUID.randomUUID().toString();
                r.addProperty("id", id);
            }
            if ("Y".equals(str(r, "is_deleted"))) {
                records.remove(id);
            } else {
                records.put(id, r);
            }
            reply.addProperty(id, "success");
        }
        return reply;
    }

    private static JsonArray list(Map<String, Map<String, JsonObject>> mine, String kind) {
        JsonArray arr = new JsonArray();
        mine.getOrDefault(kind, new LinkedHashMap<>()).values().forEach(arr::add);
        return arr;
    }

    /** For tests: the skus the server has recorded as bought by a device. */
    public List<String> purchasesOf(String identifier) {
        return purchases.getOrDefault(identifier, new ArrayList<>());
    }

    /** For tests: the push token a device registered, or null. */
    public String pushTokenOf(String identifier) {
        return pushTokens.get(identifier);
    }

    @Override
    public String toString() {
        return GSON.toJson(volumes);
    }
}
