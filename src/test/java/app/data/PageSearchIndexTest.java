/*
 * Checks full-text search end to end. setUp inserts a volume and a page row through the DB_Main
 * provider and saves two page files into the encrypted store. buildIndex then runs
 * PageXmlParser.buildSearchIndex over that store, blocking until its progress callback reports
 * completion, and turns on the all-words search preference. The tests query
 * LibraryDataStore.searchPhrases by word and check which phrase ids and page ids come back, on the
 * translation side ("T") and the original side ("O"). Indexing must finish before any search is
 * made.
 */
package app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.dormedex.digitallibrary.R;
import com.dormedex.digitallibrary.db.DB_Main;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import R.SessionManager;

/**
 * A page's text indexed for search (PageXmlParser.buildSearchIndex over the encrypted file store)
 * and found again by a word (LibraryDataStore.searchPhrases), in the translation and in the
 * original text.
 */
@RunWith(RobolectricTestRunner.class)
public class PageSearchIndexTest {

    /**
     * The Robolectric application, used for the provider, the preferences and the file store.
     */
    private Context context;
    /**
     * Resolver for the application context, used to insert the catalog rows.
     */
    private ContentResolver resolver;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        SessionManager.init(context);
        Robolectric.setupContentProvider(DB_Main.class, "com.dormedex.digitallibrary_dormedex");
        resolver = context.getContentResolver();
        AppState.initPreferences(context);

        // A volume row TB01, which the page row below refers to through sku.
        ContentValues volume = new ContentValues();
        volume.put("id", "TB01");
        volume.put("tractate_name", "Berakhot");
        volume.put("talmud_volume", "1");
        resolver.insert(DB_Main.DormedexTable.volumes.getUri(), volume);
        // Links the English file name to page id 101 and volume TB01. A translation hit reports
        // page_id "101" because of this row.
        ContentValues page = new ContentValues();
        page.put("id", "101");
        page.put("sku", "TB01");
        page.put("seq", 1);
        page.put("filename", "tal-bav-eng-ber-2a.xml");
        page.put("toc_name1", "Berakhot");
        page.put("toc_name2", "2a");
        page.put("file_date_modified", "2024-01-01 00:00:00");
        resolver.insert(DB_Main.DormedexTable.pages.getUri(), page);

        // Both sides of the page are stored: the English file and the Vilna original.
        store("f101", "tal-bav-eng-ber-2a.xml");
        store("f102", "tal-bav-vil-ber-2a.xml");
    }

    /** Saves a page file the way a download does: gzip + base64 in, AES-encrypted on disk. */
    private void store(String id, String filename) throws Exception {
        // Reads the file from the test resources through TalmudParserTest.readPage, the same page
        // the parser tests use.
        store(id, filename, TalmudParserTest.readPage(filename));
    }

    /**
     * Gzips the XML, base64-encodes it into a JSON record and saves it encrypted. Saving again
     * under an existing id replaces that file's content.
     */
    private void store(String id, String filename, String xml) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(xml.getBytes(StandardCharsets.UTF_8));
        }
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("filename", filename);
        json.put("path", "");
        json.put("filetype", "app_xml");
        json.put("date_added", "2024-01-01 00:00:00");
        json.put("date_modified", "2024-01-01 00:00:00");
        json.put("base64", Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT));
        LibraryDataStore.saveEncryptedFile(context, json);
    }

    /**
     * Drains the cursor into a set of phrase ids and closes it. Duplicate ids collapse, and the
     * result is empty when nothing matched.
     */
    private Set<String> phraseIds(Cursor cursor) {
        Set<String> ids = new HashSet<>();
        while (cursor.moveToNext()) {
            ids.add(cursor.getString(cursor.getColumnIndexOrThrow("phrase_id")));
        }
        cursor.close();
        return ids;
    }

    /** Builds the search index of the stored pages, waiting for its end, and searches for all words. */
    private void buildIndex() throws InterruptedException {
        // buildSearchIndex runs asynchronously. The latch lets the test thread wait until the
        // callback reports current equal to target.
        final CountDownLatch done = new CountDownLatch(1);
        PageXmlParser.buildSearchIndex(context, false, (current, target, detail) -> {
            if (current == target) {
                done.countDown();
            }
            // The callback returns true on every progress report.
            return true;
        });
        // Fails the test if indexing has not completed within 30 seconds.
        assertTrue(done.await(30, TimeUnit.SECONDS));
        // Committed after indexing and before any search, so every search in these tests runs with
        // all-words matching on.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.search_all_words), true).commit();
    }

    @Test
    public void pageTextIsIndexedAndFoundByAWord() throws Exception {
        // the stored file decrypts back to the page
        assertTrue(LibraryDataStore.loadFileRecord(context, "tal-bav-eng-ber-2a.xml", false, true, true, true).fileText.contains("Shema"));

        buildIndex();

        // translation: the statement holding the word, with a snippet marking it
        Cursor hits = LibraryDataStore.searchPhrases(context, "Shema", new String[]{"T"}, null, null, null, null);
        assertNotNull(hits);
        assertTrue(hits.moveToFirst());
        assertEquals("tal-bav-eng-ber-2a-st-1", hits.getString(hits.getColumnIndexOrThrow("phrase_id")));
        assertEquals("101", hits.getString(hits.getColumnIndexOrThrow("page_id")));
        assertTrue(hits.getString(hits.getColumnIndexOrThrow("snippet")).contains("<b>Shema</b>"));
        // Exactly one translation phrase holds the word, so the statement matches only once.
        assertEquals(1, hits.getCount());
        hits.close();

        // original text: the Gemara section by a Hebrew word (its words, the c-char left out)
        Set<String> ids = phraseIds(LibraryDataStore.searchPhrases(context, "מאימתי", new String[]{"O"}, null, null, null, null));
        assertTrue(ids.contains("tal-bav-vil-ber-2a-sec-1"));
        // a word that is on no page finds nothing
        assertEquals(0, phraseIds(LibraryDataStore.searchPhrases(context, "teruma2", new String[]{"T"}, null, null, null, null)).size());
    }

    /** Each section of the original is indexed with its own words: a word of the second section finds only it. */
    @Test
    public void originalSectionIsFoundByItsOwnWordsOnly() throws Exception {
        // Re-stores f102 with a second Gemara section added just before the closing talmud tag, so
        // the word exists only in that section.
        store("f102", "tal-bav-vil-ber-2a.xml", TalmudParserTest.readPage("tal-bav-vil-ber-2a.xml").replace("</talmud>",
                "<section id=\"tal-bav-vil-ber-2a-sec-2\" sec-type=\"Gemara\"><w>בשחרית</w></section></talmud>"));
        buildIndex();

        // A singleton result shows that the first section is not matched by a word that only the
        // second one contains.
        assertEquals(Collections.singleton("tal-bav-vil-ber-2a-sec-2"),
                phraseIds(LibraryDataStore.searchPhrases(context, "בשחרית", new String[]{"O"}, null, null, null, null)));
    }
}
