/*
 * Maps model objects to and from Android storage forms through TypedReader and TypedWriter
 * adapters. The static factories wrap a Bundle, Cursor or JSON source in an adapter, build an
 * instance by reflection and let the subclass fill itself in readFields. toContentValues and
 * toBundle run the subclass's writeFields into a fresh container. Subclasses override readFields
 * and writeFields with matching keys, and beforeSave and afterSave are hooks run around a save.
 */
package app.db;

import R.AppLog;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONArray;

public abstract class BaseModel {
    protected BaseModel() {
    }

    /**
     * Needs a no-argument constructor that Class.newInstance can reach. Any failure while
     * constructing or reading is logged and yields null rather than an exception.
     */
    public static BaseModel create(Class cls, TypedReader reader) {
        try {
            BaseModel ret = (BaseModel) cls.newInstance();
            ret.readFields(reader);
            return ret;
        } catch (Exception e) {
            AppLog.error("RBBaseModel", e);
        }

        return null;
    }

    public static BaseModel fromBundle(Class cls, Bundle src) {
        return create(cls, new BundleModelSource(src));
    }

    public static BaseModel fromCursor(Class cls, Cursor src) {
        return fromCursorWithContext(cls, src, null);
    }

    public static BaseModel fromCursorWithContext(Class cls, Cursor src, Context context) {
        return create(cls, new CursorSource(src, context));
    }

    public static ArrayList listFromCursor(Class cls, Cursor src) {
        return listFromCursorWithContext(cls, src, null);
    }

    public static ArrayList listFromCursorWithContext(Class cls, Cursor src, Context context) {
        ArrayList list = new ArrayList();
        if (src != null) {
            try {
                // Rewinds to before the first row so every row is read, even if the cursor was
                // already moved. An exception stops the loop and the rows read so far are
                // returned. A row whose create fails adds a null entry.
                src.moveToPosition(-1);
                while (src.moveToNext()) {
                    list.add(create(cls, new CursorSource(src, context)));
                }
            } catch (Exception e) {
                AppLog.error("RBBaseModel", e);
            }
        }
        return list;
    }

    public static ArrayList listFromJson(Class cls, JSONArray src) {
        ArrayList list = new ArrayList();
        if (src != null) {
            try {
                for (int i = 0; i < src.length(); i++) {
                    list.add(create(cls, new JsonSource(src.getJSONObject(i))));
                }
            } catch (Exception e) {
                AppLog.error("RBBaseModel", e);
            }
        }
        return list;
    }

    /**
     * The same from JSON text; text that is not a JSON array gives an empty list.
     */
    public static ArrayList listFromJson(Class cls, String src) {
        try {
            return listFromJson(cls, src == null ? null : new JSONArray(src));
        } catch (Exception e) {
            AppLog.error("RBBaseModel", e);
            return new ArrayList();
        }
    }

    protected void readFields(TypedReader reader) {
    }

    /**
     * This is the ContentValues form ModelDbHelper uses when saving; the context is handed on to
     * the adapter.
     */
    public ContentValues toContentValues(Context context) {
        ContentValues values = new ContentValues();
        ContentValuesSource source = new ContentValuesSource(values, context);
        writeFields(source);
        return source.getContentValues();
    }

    protected void writeFields(TypedWriter writer) {
    }

    public Bundle toBundle() {
        Bundle ret = new Bundle();
        BundleModelSource bundle = new BundleModelSource(ret);
        writeFields(bundle);
        return bundle.getBundle();
    }

    public void beforeSave(Context context) {
    }

    public void afterSave(Context context) {
    }
}
