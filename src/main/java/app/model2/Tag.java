/*
 * Represents one bookmark tag row, loaded from a Cursor or a sync JSON object and written back
 * through save. save inserts or updates by tag_id. id/tagId and BookmarkService's rowId/tagUuid
 * name the same values; the Cursor constructor and saveToDatabase set them equal.
 * getLocalizedTitle translates the title through BookmarkService's default tag table and falls
 * back to the stored title.
 */
package app.model2;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.dormedex.digitallibrary.MainActivity;
import com.dormedex.digitallibrary.db.DB_Bnh;

import org.json.JSONObject;

import app.data.BookmarkService;
import app.data.StringTable;

public class Tag {
    public Integer id;
    public String isActive;
    public String syncStatus;
    public String dateAdded;
    public String dateModified;
    public String deviceId;
    public String tagId;
    public String title;
    /*
     * BookmarkService's names: rowId for id, tagUuid for tagId; isDefault ("1") marks the rows it
     * seeds.
     */
    public Integer rowId;
    public String tagUuid;
    public String isDefault;

    public Tag() {
    }

    /** save() with BookmarkService's names carried over, then kept in step with the row. */
    public void saveToDatabase(Context ctx) {
        // A tagId that is already set wins over tagUuid.
        if (this.tagId == null) {
            this.tagId = this.tagUuid;
        }
        save(ctx);
        // After save, id holds the row's _id, so both name pairs agree again.
        this.rowId = this.id;
        this.tagUuid = this.tagId;
    }

    public String getLocalizedTitle(MainActivity activity) {
        StringTable tagStringTable = BookmarkService.getDefaultTags();
        return tagStringTable.translateFor(activity, this.title, this.title);
    }

    /**
     * A new tag gets a UUID and sync_status "1", while an existing one keeps its status. id comes
     * from the matching row before an update, or from the inserted URI after an insert.
     */
    public void save(Context ctx) {
        if (this.tagId == null) {
            this.tagId = BookmarkService.generateUuid();
            this.syncStatus = "1";
        }

        int count;
        String[] rowId = new String[]{"_id"};
        String[] selectionArgs = new String[]{this.tagId};
        Uri uri = DB_Bnh.BnhTable.TAG.getUri();
        Cursor cursor = ctx.getContentResolver().query(uri, rowId, "tag_id = ?", selectionArgs, null);
        if (cursor.moveToFirst()) {
            // Reading _id here gives the record its row id even when the row is then only updated.
            this.id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
        }

        count = cursor.getCount();
        cursor.close();
        if (count == 0) {
            this.id = (int) ContentUris.parseId(ctx.getContentResolver().insert(uri, this.toContentValues()));
        } else {
            ctx.getContentResolver().update(uri, this.toContentValues(), "tag_id = ?", selectionArgs);
        }

    }

    public String optStringOrNull(JSONObject obj, String key) {
        return obj.isNull(key) ? null : obj.optString(key);
    }

    /**
     * Leaves out _id, so updates never rewrite it and inserts let the database assign it. tagUuid
     * fills tag_id only while tagId is null.
     */
    public ContentValues toContentValues() {
        ContentValues row = new ContentValues();
        row.put("is_active", this.isActive);
        row.put("sync_status", this.syncStatus);
        row.put("date_added", this.dateAdded);
        row.put("date_modified", this.dateModified);
        row.put("device_id", this.deviceId);
        row.put("tag_id", this.tagId != null ? this.tagId : this.tagUuid);
        row.put("title", this.title);
        row.put("is_default", this.isDefault);
        return row;
    }

    /**
     * Every column except is_default is required; a cursor without is_default leaves isDefault
     * null.
     */
    public Tag(Cursor cursor) {
        this.id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
        this.isActive = cursor.getString(cursor.getColumnIndexOrThrow("is_active"));
        this.syncStatus = cursor.getString(cursor.getColumnIndexOrThrow("sync_status"));
        this.dateAdded = cursor.getString(cursor.getColumnIndexOrThrow("date_added"));
        this.dateModified = cursor.getString(cursor.getColumnIndexOrThrow("date_modified"));
        this.deviceId = cursor.getString(cursor.getColumnIndexOrThrow("device_id"));
        this.tagId = cursor.getString(cursor.getColumnIndexOrThrow("tag_id"));
        this.title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
        this.rowId = this.id;
        this.tagUuid = this.tagId;
        int defaultIndex = cursor.getColumnIndex("is_default");
        this.isDefault = defaultIndex == -1 ? null : cursor.getString(defaultIndex);
    }

    /**
     * syncStatus, isDefault, rowId and tagUuid stay null, and id stays null until save looks up or
     * inserts the row.
     */
    public Tag(JSONObject obj) {
        this.id = null;
        this.isActive = this.optStringOrNull(obj, "is_active");
        this.dateAdded = this.optStringOrNull(obj, "date_added");
        this.dateModified = this.optStringOrNull(obj, "date_modified");
        this.deviceId = this.optStringOrNull(obj, "device_id");
        this.tagId = this.optStringOrNull(obj, "tag_id");
        this.title = this.optStringOrNull(obj, "title");
    }
}
