/*
 * Checks LibraryDataStore's catalog queries against a DB_Main provider that setUp fills with two
 * volumes of one tractate, two books and three pages. TB01 is a purchase with sort order 2 and two
 * pages, and TB02 is a subscription with sort order 1 and one page. This lets the tests tell
 * manual order from title order, cross a volume boundary when paging, and see subscription access
 * open and close. Rows go in through the content resolver with every value as a string.
 */
package app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;

import com.dormedex.digitallibrary.MainActivity;
import com.dormedex.digitallibrary.db.DB_Main;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import R.DateFormats;
import R.SessionManager;

/**
 * The catalog queries the bookshelf and the reader use: the book list in the saved sort order,
 * the next and previous page across volumes, and access to a book from its purchase flags.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryCatalogTest {

    private Context context;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        SessionManager.init(context);
        // Registered under this authority so that resolver calls on the DormedexTable URIs reach
        // the provider.
        Robolectric.setupContentProvider(DB_Main.class, "com.dormedex.digitallibrary_dormedex");
        resolver = context.getContentResolver();
        // AppState preferences are initialised here, before any test saves or reads the library
        // sort.
        AppState.initPreferences(context);

        volume("TB01", "Berakhot", "1", "01");
        volume("TB02", "Berakhot", "2", "02");
        book("TB01", "Berakhot I", 2, 0);
        book("TB02", "Berakhot II", 1, 1);
        page("101", "TB01", 1, "tal-bav-eng-ber-2a.xml");
        page("102", "TB01", 2, "tal-bav-eng-ber-2b.xml");
        page("201", "TB02", 1, "tal-bav-eng-ber-30a.xml");
    }

    /**
     * pairs alternates a column name and its value, and every value is stored through
     * String.valueOf, so numbers such as sort_order go in as text. An odd-length list throws
     * ArrayIndexOutOfBoundsException on its last name.
     */
    private void insert(DB_Main.DormedexTable table, Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        resolver.insert(table.getUri(), values);
    }

    private void volume(String id, String tractate, String vol, String series) {
        insert(DB_Main.DormedexTable.volumes, "id", id, "title", tractate + " " + vol, "tractate_name", tractate,
                "tractate_volume", vol, "series_tractate", series, "volume_type", "talmud", "volume_language", "english", "graphic", "");
    }

    private void book(String sku, String title, int sortOrder, int subscription) {
        insert(DB_Main.DormedexTable.books, "sku", sku, "type", "volume", "title", title,
                "sort_order", sortOrder, "is_subscription", subscription);
    }

    /**
     * seq orders the pages within a book, and toc_name2 is "pg" followed by that sequence number.
     */
    private void page(String id, String sku, int seq, String filename) {
        insert(DB_Main.DormedexTable.pages, "id", id, "sku", sku, "seq", seq, "filename", filename,
                "fragment", "", "page_type", "talmud", "toc_name2", "pg" + seq, "dependency", "");
    }

    @Test
    public void bookListFollowsTheSavedSortAndSearch() {
        // Sort 0 orders by sort_order ascending, so TB02 with 1 comes before TB01 with 2.
        AppState.setLibrarySort(0); // manual order: sort_order
        ArrayList books = LibraryDataStore.getBookList(context, null, null);
        assertEquals(2, books.size());
        assertEquals("TB02", ((ContentValues) books.get(0)).getAsString("sku"));
        // The listed row carries the image "book.png" even though no image was inserted for it.
        assertEquals("book.png", ((ContentValues) books.get(0)).getAsString("image"));

        // By title, "Berakhot I" sorts before "Berakhot II", which puts TB01 first.
        AppState.setLibrarySort(1); // by title
        books = LibraryDataStore.getBookList(context, null, null);
        assertEquals("TB01", ((ContentValues) books.get(0)).getAsString("sku"));

        // The search text matches part of a title, and "II" appears only in "Berakhot II".
        books = LibraryDataStore.getBookList(context, "II", null);
        assertEquals(1, books.size());
        assertEquals("Berakhot II", ((ContentValues) books.get(0)).getAsString("title"));
    }

    @Test
    public void nextAndPreviousPageCrossVolumes() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        // Within a volume the next page follows seq, so 101 leads to 102.
        assertEquals("102", LibraryDataStore.getNextPageId(activity, null, "101"));
        // the last page of volume 1 leads to the first page of volume 2, and back
        assertEquals("201", LibraryDataStore.getNextPageId(activity, null, "102"));
        assertEquals("102", LibraryDataStore.getPrevPageId(activity, null, "201"));
        assertEquals("101", LibraryDataStore.getPrevPageId(activity, null, "102"));
        // no page id: the very first page
        assertEquals("101", LibraryDataStore.getPrevPageId(activity, null, null));
        // TB01 has two pages, so its table of contents has two entries.
        assertEquals(2, LibraryDataStore.getTocEntries(context, "TB01").size());
    }

    @Test
    public void subscriptionBookNeedsARecentServerCheckAndAnOpenRental() throws Exception {
        // a purchased (non-subscription) book is always open
        assertTrue(LibraryDataStore.hasAccessToBook(context, "TB01"));
        // a subscription book without any server check is closed
        assertFalse(LibraryDataStore.hasAccessToBook(context, "TB02"));

        // A server check dated now falls inside the 30-day window, and with no rental row TB02
        // opens.
        LibraryDataStore.saveUserInfo(context, "serverCheckDate", DateFormats.dateTimeFormat().format(new java.util.Date()));
        assertTrue(LibraryDataStore.hasAccessToBook(context, "TB02"));

        // a rental that has expired closes it again
        Calendar past = Calendar.getInstance();
        past.add(Calendar.DAY_OF_MONTH, -1);
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        utc.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        // as the server check stores it (DownloadService)
        LibraryDataStore.replaceRentals(context, new org.json.JSONArray().put(new org.json.JSONObject().put("sku", "TB02").put("expires", utc.format(past.getTime()))));
        assertFalse(LibraryDataStore.hasAccessToBook(context, "TB02"));

        // a server check older than 30 days closes it whatever the rental says
        resolver.delete(DB_Main.DormedexTable.rentals.getUri(), null, null);
        Calendar old = Calendar.getInstance();
        old.add(Calendar.DAY_OF_MONTH, -31);
        LibraryDataStore.saveUserInfo(context, "serverCheckDate", DateFormats.dateTimeFormat().format(old.getTime()));
        assertFalse(LibraryDataStore.hasAccessToBook(context, "TB02"));
        // An unknown user-info key gives null, not an empty string.
        assertNull(LibraryDataStore.getUserInfoValue(context, "missingKey"));
    }
}
