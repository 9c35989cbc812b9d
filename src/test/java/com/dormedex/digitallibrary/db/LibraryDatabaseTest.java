/*
 * Exercises DB_Main through a ContentResolver in three ways. A volume, its book row and two pages
 * are joined by SKU and turned into a BookRecord. search_phrases is queried as a full-text table
 * with highlighted snippets. A provider call bulk-inserts rows and replaces a row when a unique
 * column repeats. insert stores every value as its String.valueOf text, which leaves typing to the
 * columns.
 */
package com.dormedex.digitallibrary.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import R.SessionManager;
import app.model2.BookRecord;

/** The library store (DB_Main over the SQLCipher stand-in) with the schema from sql/dormedex_*.sql. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LibraryDatabaseTest {

    private Context context;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        SessionManager.init(context);
        Robolectric.setupContentProvider(DB_Main.class, "com.dormedex.digitallibrary_dormedex");
        resolver = context.getContentResolver();
    }

    /**
     * Values are Objects turned into their string form, so sort_order 3 is written as "3"; the URI
     * the provider returns is discarded.
     */
    private void insert(DB_Main.DormedexTable table, Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        resolver.insert(table.getUri(), values);
    }

    @Test
    public void libraryRowWithVolumeAndPagesIsQueried() {
        insert(DB_Main.DormedexTable.volumes, "id", "TB01", "title", "Berachos Volume 1",
                "tractate_name", "Berachos", "tractate_volume", "1", "volume_type", "talmud");
        insert(DB_Main.DormedexTable.books, "sku", "TB01", "type", "volume", "title", "Berachos I",
                "sort_order", 3, "last_page", 12, "is_subscription", 1);
        // Pages link to the book by sku and carry seq for ordering; the id 12 equals the book's
        // last_page.
        insert(DB_Main.DormedexTable.pages, "id", "12", "sku", "TB01", "seq", 1, "filename", "tal-bav-eng-berachos-002a.xml", "toc_name2", "2a");
        insert(DB_Main.DormedexTable.pages, "id", "13", "sku", "TB01", "seq", 2, "filename", "tal-bav-eng-berachos-002b.xml", "toc_name2", "2b");

        // The correlated subquery counts TB01's pages, two here. Because the volume is joined on
        // volumes.id = books.sku, a book with no volume row would not be returned at all.
        Cursor c = resolver.query(DB_Main.RAW_QUERY_URI, null,
                "SELECT books.sku, books.type, books.title, books.last_page, books.sort_order, books.is_subscription,"
                        + " volumes.tractate_name, (SELECT count(pages.id) FROM pages WHERE pages.sku = books.sku) AS page_count"
                        + " FROM books JOIN volumes ON volumes.id = books.sku WHERE books.sku = ?",
                new String[]{"TB01"}, null);
        assertNotNull(c);
        assertTrue(c.moveToFirst());
        // The cursor row is copied into ContentValues because BookRecord is built from one; the
        // extra columns tractate_name and page_count come along in the same values.
        ContentValues row = new ContentValues();
        DatabaseUtils.cursorRowToContentValues(c, row);
        c.close();

        BookRecord book = new BookRecord(row);
        assertEquals("TB01", book.sku);
        assertEquals("Berachos I", book.title);
        // last_page was written as the string "12", so this checks that BookRecord reads it as the
        // Integer 12, and is_subscription "1" as true.
        assertEquals(Integer.valueOf(12), book.lastPage);
        assertEquals(3, book.sortOrder);
        assertTrue(book.isSubscription);
        assertEquals("Berachos", row.getAsString("tractate_name"));
        // page_count is 2, one for each inserted page.
        assertEquals(Integer.valueOf(2), row.getAsInteger("page_count"));

        // Ordering by seq DESC puts seq 2 first, so the first row's toc_name2 is 2b.
        Cursor pages = resolver.query(DB_Main.DormedexTable.pages.getUri(), new String[]{"id", "toc_name2"},
                "sku = ?", new String[]{"TB01"}, "seq DESC");
        assertEquals(2, pages.getCount());
        pages.moveToFirst();
        assertEquals("2b", pages.getString(1));
        pages.close();
    }

    @Test
    public void searchPhrasesIsFullTextWithSnippets() {
        insert(DB_Main.DormedexTable.search_phrases, "page_id", "12", "phrase_id", "p1", "sku", "TB01",
                "phrase_text", "From when may one recite the Shema in the evening", "type", "talmud");
        // MATCH on the table name searches all of its columns, and the lower-case term shema still
        // finds Shema. snippet wraps each hit in <b> tags and marks cut text with ...; -1 lets it
        // pick the column and 32 caps the snippet's length in tokens.
        Cursor c = resolver.query(DB_Main.RAW_QUERY_URI, null,
                "SELECT page_id, snippet(search_phrases,'<b>','</b>','...',-1,32) AS snippet FROM search_phrases WHERE search_phrases MATCH ?",
                new String[]{"shema"}, null);
        assertTrue(c.moveToFirst());
        assertEquals("12", c.getString(0));
        assertTrue(c.getString(1), c.getString(1).contains("<b>Shema</b>"));
        c.close();
    }

    @Test
    public void bulkInsertReturnsIdsAndReplacesByUniqueKey() {
        ContentValues first = new ContentValues();
        first.put("prefix", "tal-bav");
        ContentValues second = new ContentValues();
        second.put("prefix", "tal-yer");
        ContentValues again = new ContentValues();
        again.put("prefix", "tal-bav");
        Bundle extras = new Bundle();
        // The extras name the target table's URI and carry the rows; the provider answers with one
        // id per input row under "ids".
        extras.putParcelable("uri", DB_Main.DormedexTable.available_prefixes.getUri());
        extras.putParcelableArray("contentValues", new ContentValues[]{first, second, again});

        Bundle out = resolver.call(DB_Main.CONTENT_URI, "METHOD_BULK_INSERT_OR_UPDATE", null, extras);
        long[] ids = out.getLongArray("ids");
        assertEquals(3, ids.length);
        // All three ids are positive, including the id for the third row, which replaced the first
        // one.
        assertTrue(ids[0] > 0 && ids[1] > 0 && ids[2] > 0);

        Cursor c = resolver.query(DB_Main.DormedexTable.available_prefixes.getUri(), null, null, null, null);
        // the second "tal-bav" replaced the first (prefix is unique)
        assertEquals(2, c.getCount());
        c.close();
    }
}
