/*
 * Represents one bookmark row and moves it between the content provider, a Cursor and a sync JSON
 * object. save inserts or updates the row keyed by bookmark_id, and toContentValues supplies the
 * written columns. getCategory and getHighlightColor load their linked rows lazily by id and cache
 * them. The reader-side fields use BookmarkService's names (categoryUuid, iconKey, needsSync).
 * saveToDatabase and toContentValues copy those names into the stored columns before writing.
 */
package app.model2;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.dormedex.digitallibrary.db.DB_Bnh;

import org.json.JSONObject;

import app.data.BookmarkService;

public class BookmarkRecord {

    public String bookmarkId;
    public String dateAdded;
    public String dateModified;
    public String deviceId;
    public String entityType;
    public String filename;
    public String isActive;
    public String pageId;
    public String recordType;
    public String section;
    public String sku;
    public String syncStatus;
    public String text;
    public String title;
    public String tocName1;
    public String tocName2;
    public String tractateVolume;
    public String type;
    public String volumeTitle;
    public String volumeTractateName;
    public String entityId;
    public String entityFormat;
    public String entityOffsetStart;
    public String entityOffsetEnd;
    /**
     * Local _id of the row. It is null after the JSON constructor until save sets it from the
     * existing or inserted row.
     */
    public Integer rowId;
    /**
     * Key written to the category column; getCategory looks up a Category row by it.
     */
    public String categoryId;
    public String highlightColorId;
    public String icon;
    public String sortIndex;
    /*
     * Reader-side fields that BookmarkService sets: the phrase location ("start:end"), where it
     * came from, its display type, the citation and note shown for it, and the page metadata it
     * is listed under. selected is "1" or "0"; categoryUuid is BookmarkService's name for
     * categoryId, and needsSync ("1") marks the row for upload through sync_status.
     */
    public String selected;
    public String needsSync;
    public String location;
    public String origin;
    public String bookmarkType;
    public String citation;
    public String tractate;
    public String chapter;
    public String subtitle;
    public String sectionCode;
    public String note;
    public String extraData;
    public String categoryUuid;
    /** The icon's key as the bookmark editor names it (stored in the icon column). */
    public String iconKey;
    /**
     * Caches filled by getCategory and getHighlightColor. toContentValues drops a cache whose id
     * no longer matches.
     */
    private Category category;
    private HighlightColor highlightColor;

    public BookmarkRecord() {
    }

    /**
     * Loads the Category on the first call that finds a row and keeps it for later calls. With a
     * null categoryId it returns the cached value or null. When no row matches, it returns null,
     * and the query runs again on the next call.
     */
    public Category getCategory(Context context) {
        if (this.category == null && this.categoryId != null) {
            String[] selectionArgs = {this.categoryId};
            Cursor categoryCursor = context.getContentResolver().query(DB_Bnh.BnhTable.CATEGORY.getUri(), null, "category_id = ?", selectionArgs, null);
            // Only the first matching row is read.
            if (categoryCursor.moveToFirst()) {
                this.category = new Category(categoryCursor);
            }

            // The cursor is closed whether or not a row was found.
            categoryCursor.close();
        }

        return this.category;
    }

    /**
     * Loads and caches the HighlightColor in the same way as getCategory, keyed by
     * highlight_color_id.
     */
    public HighlightColor getHighlightColor(Context context) {
        if (this.highlightColor == null && this.highlightColorId != null) {
            String[] selectionArgs = {this.highlightColorId};
            Cursor highlightColorCursor = context.getContentResolver().query(DB_Bnh.BnhTable.HIGHLIGHTCOLOR.getUri(), null, "highlight_color_id = ?", selectionArgs, null);
            if (highlightColorCursor.moveToFirst()) {
                this.highlightColor = new HighlightColor(highlightColorCursor);
            }

            highlightColorCursor.close();
        }

        return this.highlightColor;
    }

    /**
     * Inserts or updates the row keyed by bookmark_id. A record without an id first gets a new
     * UUID and sync_status "1". A query for that id then decides between insert and update.
     * Example: a new bookmark gets its id, the query returns 0 rows, insert runs, and rowId
     * becomes the number at the end of the returned URI.
     */
    public void save(Context ctx) {
        if (this.bookmarkId == null) {
            this.bookmarkId = BookmarkService.generateUuid();
            // Only new records are flagged here; saving an existing record keeps the syncStatus it
            // already has.
            this.syncStatus = "1";
        }

        int count;
        String[] rowId = new String[]{"_id"};
        String[] selectionArgs = new String[]{this.bookmarkId};
        Uri uri = DB_Bnh.BnhTable.BOOKMARK.getUri();
        Cursor cursor = ctx.getContentResolver().query(uri, rowId, "bookmark_id = ?", selectionArgs, null);
        if (cursor.moveToFirst()) {
            // Taking _id from the existing row means the update writes the same _id back instead
            // of a null one.
            this.rowId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
        }

        // The row count, not moveToFirst, picks insert or update, and the cursor is closed before
        // either write.
        count = cursor.getCount();
        cursor.close();
        if (count == 0) {
            // ContentUris.parseId gives the inserted row id as a long, which is narrowed to int
            // here.
            this.rowId = (int) ContentUris.parseId(ctx.getContentResolver().insert(uri, this.toContentValues()));
        } else {
            ctx.getContentResolver().update(uri, this.toContentValues(), "bookmark_id = ?", selectionArgs);
        }

    }

    /**
     * save() after carrying needsSync into sync_status and categoryUuid into categoryId.
     */
    public void saveToDatabase(Context ctx) {
        // A needsSync of null leaves syncStatus as it was.
        if (this.needsSync != null) {
            this.syncStatus = this.needsSync;
        }
        // categoryUuid replaces categoryId only while no Category is cached. With one cached, the
        // current categoryId stands.
        if (this.categoryUuid != null && this.category == null) {
            this.categoryId = this.categoryUuid;
        }
        save(ctx);
    }

    /**
     * Returns null when the cursor lacks the column, so cursors without the reader-side columns
     * still load.
     */
    private static String optColumn(Cursor cursor, String column) {
        int i = cursor.getColumnIndex(column);
        return i == -1 ? null : cursor.getString(i);
    }

    /**
     * isNull is true both for a missing key and for JSON null, so both become Java null rather
     * than the text optString would give.
     */
    public String optStringOrNull(JSONObject obj, String key) {
        return obj.isNull(key) ? null : obj.optString(key);
    }

    /**
     * Builds the full row, including _id and every reader-side column. A null field is written as
     * null, which clears that column on update. This method also changes the record: a null
     * categoryId is filled from categoryUuid, and cached Category or HighlightColor objects are
     * dropped when their id differs.
     */
    public ContentValues toContentValues() {
        ContentValues row = new ContentValues();
        row.put("_id", this.rowId);
        row.put("bookmark_id", this.bookmarkId);
        row.put("date_added", this.dateAdded);
        row.put("date_modified", this.dateModified);
        row.put("device_id", this.deviceId);
        row.put("entity_type", this.entityType);
        row.put("filename", this.filename);
        row.put("is_active", this.isActive);
        row.put("page_id", this.pageId);
        row.put("record_type", this.recordType);
        row.put("section", this.section);
        row.put("sku", this.sku);
        row.put("sync_status", this.syncStatus);
        row.put("text", this.text);
        row.put("title", this.title);
        row.put("toc_name1", this.tocName1);
        row.put("toc_name2", this.tocName2);
        row.put("tractate_volume", this.tractateVolume);
        row.put("type", this.type);
        row.put("volume_title", this.volumeTitle);
        row.put("volume_tractate_name", this.volumeTractateName);
        row.put("entity_id", this.entityId);
        row.put("entity_format", this.entityFormat);
        row.put("entity_offset_start", this.entityOffsetStart);
        row.put("entity_offset_end", this.entityOffsetEnd);
        row.put("sort_index", this.sortIndex);
        // icon takes priority; iconKey is written only when icon is null.
        row.put("icon", this.icon != null ? this.icon : this.iconKey);
        row.put("selected", this.selected);
        row.put("location", this.location);
        row.put("origin", this.origin);
        row.put("bookmark_type", this.bookmarkType);
        row.put("citation", this.citation);
        row.put("tractate", this.tractate);
        row.put("chapter", this.chapter);
        row.put("subtitle", this.subtitle);
        row.put("section_code", this.sectionCode);
        row.put("note", this.note);
        row.put("extra_data", this.extraData);
        // The category column falls back to BookmarkService's categoryUuid when categoryId was
        // never set.
        if (this.categoryId == null) {
            this.categoryId = this.categoryUuid;
        }
        // The id is what is stored: a Category loaded for an earlier id is dropped, not written back.
        if (this.category != null && !java.util.Objects.equals(this.category.categoryId, this.categoryId)) {
            this.category = null;
        }

        row.put("category", this.categoryId);
        // A HighlightColor loaded for an earlier id is likewise dropped.
        if (this.highlightColor != null && !java.util.Objects.equals(this.highlightColor.highlightColorId, this.highlightColorId)) {
            this.highlightColor = null;
        }

        row.put("highlightcolor", this.highlightColorId);
        return row;
    }

    /**
     * The cursor must be on a row and hold every column read through getColumnIndexOrThrow. The
     * reader-side columns are optional through optColumn. categoryUuid and iconKey start as
     * copies, so both names agree after loading.
     */
    public BookmarkRecord(Cursor cursor) {
        this.rowId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
        this.bookmarkId = cursor.getString(cursor.getColumnIndexOrThrow("bookmark_id"));
        this.dateAdded = cursor.getString(cursor.getColumnIndexOrThrow("date_added"));
        this.dateModified = cursor.getString(cursor.getColumnIndexOrThrow("date_modified"));
        this.deviceId = cursor.getString(cursor.getColumnIndexOrThrow("device_id"));
        this.entityType = cursor.getString(cursor.getColumnIndexOrThrow("entity_type"));
        this.filename = cursor.getString(cursor.getColumnIndexOrThrow("filename"));
        this.isActive = cursor.getString(cursor.getColumnIndexOrThrow("is_active"));
        this.pageId = cursor.getString(cursor.getColumnIndexOrThrow("page_id"));
        this.recordType = cursor.getString(cursor.getColumnIndexOrThrow("record_type"));
        this.section = cursor.getString(cursor.getColumnIndexOrThrow("section"));
        this.sku = cursor.getString(cursor.getColumnIndexOrThrow("sku"));
        this.syncStatus = cursor.getString(cursor.getColumnIndexOrThrow("sync_status"));
        this.text = cursor.getString(cursor.getColumnIndexOrThrow("text"));
        this.title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
        this.tocName1 = cursor.getString(cursor.getColumnIndexOrThrow("toc_name1"));
        this.tocName2 = cursor.getString(cursor.getColumnIndexOrThrow("toc_name2"));
        this.tractateVolume = cursor.getString(cursor.getColumnIndexOrThrow("tractate_volume"));
        this.type = cursor.getString(cursor.getColumnIndexOrThrow("type"));
        this.volumeTitle = cursor.getString(cursor.getColumnIndexOrThrow("volume_title"));
        this.volumeTractateName = cursor.getString(cursor.getColumnIndexOrThrow("volume_tractate_name"));
        this.entityId = cursor.getString(cursor.getColumnIndexOrThrow("entity_id"));
        this.entityFormat = cursor.getString(cursor.getColumnIndexOrThrow("entity_format"));
        this.entityOffsetStart = cursor.getString(cursor.getColumnIndexOrThrow("entity_offset_start"));
        this.entityOffsetEnd = cursor.getString(cursor.getColumnIndexOrThrow("entity_offset_end"));
        this.icon = cursor.getString(cursor.getColumnIndexOrThrow("icon"));
        this.sortIndex = cursor.getString(cursor.getColumnIndexOrThrow("sort_index"));
        // The bookmark table names this column category, while the category table uses
        // category_id.
        this.categoryId = cursor.getString(cursor.getColumnIndexOrThrow("category"));
        this.highlightColorId = cursor.getString(cursor.getColumnIndexOrThrow("highlightcolor"));
        this.categoryUuid = this.categoryId;
        this.iconKey = this.icon;
        this.selected = optColumn(cursor, "selected");
        this.location = optColumn(cursor, "location");
        this.origin = optColumn(cursor, "origin");
        this.bookmarkType = optColumn(cursor, "bookmark_type");
        this.citation = optColumn(cursor, "citation");
        this.tractate = optColumn(cursor, "tractate");
        this.chapter = optColumn(cursor, "chapter");
        this.subtitle = optColumn(cursor, "subtitle");
        this.sectionCode = optColumn(cursor, "section_code");
        this.note = optColumn(cursor, "note");
        this.extraData = optColumn(cursor, "extra_data");
    }

    /**
     * Reads the sync payload, whose keys are category_id and highlightcolor_id rather than the
     * bookmark table's column names. syncStatus, categoryUuid, iconKey and the reader-side fields
     * stay null. rowId is null, so save finds an existing row by bookmark_id.
     */
    public BookmarkRecord(JSONObject obj) {
        this.rowId = null;
        this.bookmarkId = this.optStringOrNull(obj, "bookmark_id");
        this.dateAdded = this.optStringOrNull(obj, "date_added");
        this.dateModified = this.optStringOrNull(obj, "date_modified");
        this.deviceId = this.optStringOrNull(obj, "device_id");
        this.entityType = this.optStringOrNull(obj, "entity_type");
        this.filename = this.optStringOrNull(obj, "filename");
        this.isActive = this.optStringOrNull(obj, "is_active");
        this.pageId = this.optStringOrNull(obj, "page_id");
        this.recordType = this.optStringOrNull(obj, "record_type");
        this.section = this.optStringOrNull(obj, "section");
        this.sku = this.optStringOrNull(obj, "sku");
        this.text = this.optStringOrNull(obj, "text");
        this.title = this.optStringOrNull(obj, "title");
        this.tocName1 = this.optStringOrNull(obj, "toc_name1");
        this.tocName2 = this.optStringOrNull(obj, "toc_name2");
        this.tractateVolume = this.optStringOrNull(obj, "tractate_volume");
        this.type = this.optStringOrNull(obj, "type");
        this.volumeTitle = this.optStringOrNull(obj, "volume_title");
        this.volumeTractateName = this.optStringOrNull(obj, "volume_tractate_name");
        this.entityId = this.optStringOrNull(obj, "entity_id");
        this.entityFormat = this.optStringOrNull(obj, "entity_format");
        this.entityOffsetStart = this.optStringOrNull(obj, "entity_offset_start");
        this.entityOffsetEnd = this.optStringOrNull(obj, "entity_offset_end");
        this.icon = this.optStringOrNull(obj, "icon");
        this.categoryId = this.optStringOrNull(obj, "category_id");
        this.highlightColorId = this.optStringOrNull(obj, "highlightcolor_id");
        this.sortIndex = this.optStringOrNull(obj, "sort_index");
    }
}
