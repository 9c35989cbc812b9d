/*
 * Checks the DB_Bnh content provider end to end through a ContentResolver. A highlight colour, two
 * tags and a bookmark are inserted, then read back with a joined raw SQL query and counted by
 * sync_status, and finally the bookmark's tag links are replaced. setUp registers the provider
 * under its authority before each test, and insert turns alternating column/value strings into
 * ContentValues. Rows are tied together only by their string ids (hc-yellow, tag-review, bm-1),
 * never by row ids.
 */
package com.dormedex.digitallibrary.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Bookmarks with tags and a highlight colour in DB_Bnh, with the schema from sql/dormedex_bnh_*.sql. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BookmarkDatabaseTest {

    private ContentResolver resolver;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        // Registers DB_Bnh under this authority so that resolver calls on its table URIs reach it.
        Robolectric.setupContentProvider(DB_Bnh.class, "com.dormedex.digitallibrary_dormedex_bnh");
        resolver = context.getContentResolver();
    }

    /**
     * pairs alternates a column name and its value, so an odd count throws
     * ArrayIndexOutOfBoundsException on the last name; every value is stored as a string. Returns
     * the row id parsed from the URI the provider answers with.
     */
    private long insert(DB_Bnh.BnhTable table, String... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put(pairs[i], pairs[i + 1]);
        }
        Uri uri = resolver.insert(table.getUri(), values);
        return ContentUris.parseId(uri);
    }

    @Test
    public void bookmarkWithTagsAndHighlightColourIsReadBack() {
        insert(DB_Bnh.BnhTable.HIGHLIGHTCOLOR, "highlight_color_id", "hc-yellow", "title", "Yellow",
                "color", "#FFFF00", "is_default", "1", "sync_status", "1");
        insert(DB_Bnh.BnhTable.TAG, "tag_id", "tag-review", "title", "Review", "sync_status", "1");
        insert(DB_Bnh.BnhTable.TAG, "tag_id", "tag-shiur", "title", "Shiur", "sync_status", "1");
        // The bookmark points to the colour through its highlight_color_id; its tags are linked
        // afterwards, through BOOKMARK_TAGS rows.
        long rowId = insert(DB_Bnh.BnhTable.BOOKMARK, "bookmark_id", "bm-1", "record_type", "H",
                "page_id", "12", "sku", "TB01", "title", "Mishnah", "location", "p-3:p-5",
                "citation", "Berachos 2a", "highlightcolor", "hc-yellow", "selected", "1", "sync_status", "1");
        assertTrue(rowId > 0);
        insert(DB_Bnh.BnhTable.BOOKMARK_TAGS, "bookmark_id", "bm-1", "tag_id", "tag-review");
        insert(DB_Bnh.BnhTable.BOOKMARK_TAGS, "bookmark_id", "bm-1", "tag_id", "tag-shiur");

        // The whole SQL goes in as the selection of the raw query URI. group_concat folds the
        // bookmark's two tag rows into one comma-separated string. The filter is_active = '1'
        // means the bookmark row must get '1' by default, because the insert never sets it.
        Cursor c = resolver.query(DB_Bnh.RAW_QUERY_URI, null,
                "SELECT BOOKMARK.citation, HIGHLIGHTCOLOR.color, group_concat(TAG.title, ',') AS tags"
                        + " FROM BOOKMARK JOIN HIGHLIGHTCOLOR ON HIGHLIGHTCOLOR.highlight_color_id = BOOKMARK.highlightcolor"
                        + " JOIN BOOKMARK_TAGS ON BOOKMARK_TAGS.bookmark_id = BOOKMARK.bookmark_id"
                        + " JOIN TAG ON TAG.tag_id = BOOKMARK_TAGS.tag_id"
                        + " WHERE BOOKMARK.bookmark_id = ? AND BOOKMARK.is_active = '1' GROUP BY BOOKMARK.bookmark_id",
                new String[]{"bm-1"}, null);
        assertTrue(c.moveToFirst());
        assertEquals("Berachos 2a", c.getString(0));
        assertEquals("#FFFF00", c.getString(1));
        String tags = c.getString(2);
        // Only containment is checked because group_concat fixes no order: 'Review,Shiur' and
        // 'Shiur,Review' both pass.
        assertTrue(tags, tags.contains("Review") && tags.contains("Shiur"));
        c.close();

        // unsynced rows are what the sync pass uploads
        Cursor unsynced = resolver.query(DB_Bnh.BnhTable.BOOKMARK.getUri(), null, "sync_status = 1", null, null);
        // Only one bookmark was inserted, so exactly one BOOKMARK row with sync_status 1 is
        // expected.
        assertEquals(1, unsynced.getCount());
        unsynced.close();

        // replacing the tag set: delete the links, insert the new one
        resolver.delete(DB_Bnh.BnhTable.BOOKMARK_TAGS.getUri(), "bookmark_id = ?", new String[]{"bm-1"});
        insert(DB_Bnh.BnhTable.BOOKMARK_TAGS, "bookmark_id", "bm-1", "tag_id", "tag-shiur");
        Cursor links = resolver.query(DB_Bnh.BnhTable.BOOKMARK_TAGS.getUri(), new String[]{"tag_id"},
                "bookmark_id = ?", new String[]{"bm-1"}, null);
        // The delete by bookmark_id removed both old links, so after the single insert only the
        // tag-shiur link remains.
        assertEquals(1, links.getCount());
        links.close();
    }
}
