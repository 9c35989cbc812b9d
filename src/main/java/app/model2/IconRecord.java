package app.model2;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.dormedex.digitallibrary.db.DB_Bnh;

import app.data.BookmarkService;

/**
 * Icon row model. save() inserts or updates the row matched by icon_id.
 */
public class IconRecord {

    public Integer id;
    public String iconId;
    public String imageFilename;
    public String title;
    /**
     * Display name, drawable resource name and lookup key the bookmark screens match icons by.
     * name and resourceName are stored in title and image_filename when those are unset; iconKey
     * has its own icon_key column.
     */
    public String name;
    public String resourceName;
    public String iconKey;

    public IconRecord() {
    }

    public void save(Context ctx) {

        // A new icon gets a fresh UUID. Unlike the other models, no sync status is set here.
        if (iconId == null) {
            iconId = BookmarkService.generateUuid();
        }

        int count;

        // check to see if there is already a db entry for this item
        String[] projection = {"_id"};
        String selection = "icon_id = ?";
        String[] selectionArgs = {iconId};
        Uri uri = DB_Bnh.BnhTable.ICON.getUri();
        Cursor result = ctx.getContentResolver().query(uri, projection, selection, selectionArgs, null);

        if (result.moveToFirst()) {
            // An existing row supplies its row id before the update.
            id = result.getInt(result.getColumnIndexOrThrow("_id"));
        }

        count = result.getCount();
        result.close();

        if (count == 0) {
            // insert
            Uri insertedUri = ctx.getContentResolver().insert(uri, toContentValues());
            // The row id is parsed from the inserted URI, and the int cast truncates ids beyond
            // the int range.
            id = (int) ContentUris.parseId(insertedUri);

        } else {
            // update
            ctx.getContentResolver().update(uri, toContentValues(), selection, selectionArgs);
        }
    }

    /**
     * id is not written, so the row id is left to the provider on insert.
     */
    public ContentValues toContentValues() {
        ContentValues vals = new ContentValues();

        vals.put("icon_id", iconId);
        vals.put("image_filename", imageFilename != null ? imageFilename : resourceName);
        vals.put("title", title != null ? title : name);
        vals.put("icon_key", iconKey);

        return vals;
    }

    /**
     * The cursor must contain the four columns _id, icon_id, image_filename and title or
     * getColumnIndexOrThrow throws; icon_key is optional and falls back to the title.
     */
    public IconRecord(Cursor result) {
        this.id = result.getInt(result.getColumnIndexOrThrow("_id"));
        this.iconId = result.getString(result.getColumnIndexOrThrow("icon_id"));
        this.imageFilename = result.getString(result.getColumnIndexOrThrow("image_filename"));
        this.title = result.getString(result.getColumnIndexOrThrow("title"));
        // The drawable is named by the file name without its extension, e.g. "circle_red.png".
        this.name = this.title;
        this.resourceName = this.imageFilename == null ? null : this.imageFilename.replaceFirst("\\.[^.]*$", "");
        int keyIndex = result.getColumnIndex("icon_key");
        this.iconKey = keyIndex == -1 || result.isNull(keyIndex) ? this.title : result.getString(keyIndex);
    }
}
