/*
 * Holds one highlight-color row as public string fields and converts it between three forms: a
 * content-provider Cursor, a JSONObject and ContentValues. saveToDatabase is the write path. It
 * makes sure a highlight_color_id exists, looks that id up through the ContentResolver, then
 * inserts or updates the row using toContentValues, keeping rowId in step with the stored _id. The
 * JSON constructor leaves rowId null, so a saved object of that kind is matched to an existing row
 * only by highlight_color_id.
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

public class HighlightColor {
    /**
     * Values are kept as the strings read from the cursor or JSON, including flag-like fields such
     * as isActive and isDefault.
     */
    public String
            isActive,
            isDefault,
            sortOrder,
            syncStatus,
            dateAdded,
            dateModified,
            color,
            highlightColorId,
            style,
            title,
            deviceId;
    /**
     * Database _id; null until it is read from a Cursor or set by saveToDatabase.
     */
    public Integer rowId;

    public HighlightColor() {
    }

    /**
     * Passes title as both arguments to translateFor on BookmarkService's default tags.
     */
    public String formatTitle(MainActivity activity) {
        return BookmarkService.getDefaultTags().translateFor(activity, title, title);
    }

    public void saveToDatabase(Context ctx) {
        // An object without an id gets a fresh one from BookmarkService.generateUuid and
        // syncStatus "1" before the lookup, so the query below finds nothing and the row is
        // inserted.
        if (highlightColorId == null) {
            highlightColorId = BookmarkService.generateUuid();
            this.syncStatus = "1";
        }
        String[] projection = {"_id"};
        String selection = "highlight_color_id = ?";
        String[] selectionArgs = {highlightColorId};
        Uri uri = DB_Bnh.BnhTable.HIGHLIGHTCOLOR.getUri();

        Cursor cursor = ctx.getContentResolver().query(uri, projection, selection, selectionArgs, null);
        // Only the first match's _id is kept; if several rows share the id, the update below
        // writes the same values to all of them.
        if (cursor.moveToFirst()) {
            rowId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
        }
        int rowsFound = cursor.getCount();
        cursor.close();

        if (rowsFound == 0) {
            // ContentUris.parseId reads the new row's id from the last path segment of the
            // returned URI, so rowId then points at the inserted row.
            rowId = (int) ContentUris.parseId(ctx.getContentResolver().insert(uri, toContentValues()));
        } else {
            ctx.getContentResolver().update(uri, toContentValues(), selection, selectionArgs);
        }
    }

    public String readJsonString(JSONObject src, String key) {
        // isNull is true both for a missing key and for JSON null, so either case yields null; any
        // other value goes through optString, which turns numbers or booleans into their text.
        return src.isNull(key) ? null : src.optString(key);
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        // _id is written even when rowId is null, so the values always carry that column.
        values.put("_id", rowId);
        values.put("is_active", isActive);
        values.put("is_default", isDefault);
        values.put("sort_order", sortOrder);
        values.put("sync_status", syncStatus);
        values.put("date_added", dateAdded);
        values.put("date_modified", dateModified);
        values.put("color", color);
        values.put("highlight_color_id", highlightColorId);
        values.put("style", style);
        values.put("title", title);
        values.put("device_id", deviceId);
        return values;
    }

    /**
     * Every listed column must exist in the cursor, or getColumnIndexOrThrow throws
     * IllegalArgumentException; the cursor must already be positioned on a row.
     */
    public HighlightColor(Cursor c) {
        rowId = c.getInt(c.getColumnIndexOrThrow("_id"));
        isActive = c.getString(c.getColumnIndexOrThrow("is_active"));
        isDefault = c.getString(c.getColumnIndexOrThrow("is_default"));
        sortOrder = c.getString(c.getColumnIndexOrThrow("sort_order"));
        syncStatus = c.getString(c.getColumnIndexOrThrow("sync_status"));
        dateAdded = c.getString(c.getColumnIndexOrThrow("date_added"));
        dateModified = c.getString(c.getColumnIndexOrThrow("date_modified"));
        color = c.getString(c.getColumnIndexOrThrow("color"));
        highlightColorId = c.getString(c.getColumnIndexOrThrow("highlight_color_id"));
        style = c.getString(c.getColumnIndexOrThrow("style"));
        title = c.getString(c.getColumnIndexOrThrow("title"));
        deviceId = c.getString(c.getColumnIndexOrThrow("device_id"));
    }

    /**
     * sync_status is not read here, so syncStatus stays null; because rowId is null,
     * saveToDatabase has to locate the row by highlight_color_id.
     */
    public HighlightColor(JSONObject src) {
        this.rowId = null;
        this.isActive = this.readJsonString(src, "is_active");
        this.isDefault = this.readJsonString(src, "is_default");
        this.sortOrder = this.readJsonString(src, "sort_order");
        this.dateAdded = this.readJsonString(src, "date_added");
        this.dateModified = this.readJsonString(src, "date_modified");
        this.color = this.readJsonString(src, "color");
        this.highlightColorId = this.readJsonString(src, "highlight_color_id");
        this.style = this.readJsonString(src, "style");
        this.title = this.readJsonString(src, "title");
        this.deviceId = this.readJsonString(src, "device_id");
    }
}
