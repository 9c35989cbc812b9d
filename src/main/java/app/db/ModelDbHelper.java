/*
 * Runs content-provider reads and writes for one table Uri, turning rows into BaseModel subclasses
 * and Persistable models into ContentValues. Queries go through BaseModel's cursor factories and
 * close the cursor afterwards. Saves call beforeSave, build ContentValues, optionally strip null
 * entries, insert or update, write the resulting id back into the model and then call afterSave.
 * The later group of public methods are other names that forward to the earlier ones.
 */
package app.db;

import R.AppLog;
import R.AppUtils;
import R.IoUtils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ModelDbHelper {
    private final Uri uri;
    /**
     * Column whose value identifies a stored row. getById looks rows up by it, and saveWithColumn
     * reads it back from a matched row.
     */
    private String idColumn = BaseColumns._ID;
    /**
     * Defaults to false. When true, keys whose values are null are dropped from the ContentValues
     * before inserting or updating.
     */
    private boolean removeNullValues;

    public ModelDbHelper(Uri uri) {
        this.uri = uri;
    }

    /**
     * Sends all objects to the provider in one ContentResolver.call on the authority Uri, with the
     * values under contentValues and this table's Uri under uri. The response's ids array is read
     * by the same index as objects, and only positive ids are written back with setRowId.
     * afterSave runs for every object whether or not ids came back.
     */
    public void batchInsert(Uri authority, final String callMethod, final Context context, final List objects) {
        if (AppUtils.sizeOf(objects) <= 0) {
            return;
        }
        final ContentValues values[] = new ContentValues[AppUtils.sizeOf(objects)];
        final int n = objects.size();

        for (int i = 0; i < n; i++) {
            final Persistable object = (Persistable) objects.get(i);
            object.beforeSave(context);
            ContentValues contentValues = object.toContentValues(context);
            // Delete keys with null values
            if (removeNullValues) {
                // Keys are gathered first and removed after the loop, so the set being iterated is
                // not changed during iteration.
                final ArrayList<String> keysToRemove = new ArrayList<String>();
                for (Map.Entry<String, Object> set : contentValues.valueSet()) {
                    if (set.getValue() == null) {
                        keysToRemove.add(set.getKey());
                    }
                }
                for (String key : keysToRemove) {
                    contentValues.remove(key);
                }
            }
            values[i] = contentValues;
        }

        final Bundle bundle = new Bundle();
        bundle.putParcelableArray("contentValues", values);
        bundle.putParcelable("uri", uri);
        final ContentResolver resolver = context.getContentResolver();
        long ids[] = null;
        final Bundle response = resolver.call(authority, callMethod, null, bundle);
        if (null != response) {
            if (response.containsKey("ids")) {
                ids = response.getLongArray("ids");
            }
        }

        for (int i = 0, count = objects.size(); i < count; i++) {
            final Persistable object = (Persistable) objects.get(i);
            if (ids != null) {
                final long id = ids[i];
                if (id > 0) {
                    try {
                        object.setRowId(id);
                    } catch (Exception e) {
                        AppLog.error("RBModelDBHelper", e);
                    }
                }
            }
            object.afterSave(context);
        }
    }

    /**
     * Passes no selection, so every row under the Uri is deleted; the provider's row count is
     * returned.
     */
    public int delete2(final Context context) {
        return context.getContentResolver().delete(uri, null, null);
    }

    /**
     * A null cursor gives an empty list; the cursor is closed once the models are built.
     */
    public ArrayList queryList(Class cls, Context context, String where, String[] whereArgs, String orderBy) {
        Cursor c = context.getContentResolver().query(uri, null, where, whereArgs, orderBy);
        ArrayList ret = BaseModel.listFromCursorWithContext(cls, c, context);
        IoUtils.closeCursor(c);
        return ret;
    }

    public ArrayList queryOrdered(Class cls, Context context, String orderBy) {
        return queryList(cls, context, null, null, orderBy);
    }

    public ArrayList queryWhere(Class cls, Context context, final String whereName, final String whereValue) {
        return queryWhereOrdered(cls, context, whereName, whereValue, null);
    }

    public ArrayList queryWhereOrdered(Class cls, Context context, final String whereName, final String whereValue, String orderBy) {
        // The column name goes into the SQL text and the value goes as a bound argument. For
        // example, whereName city and value Paris give city = ? with args [Paris].
        final String where = String.format("%s = ?", whereName);
        final String[] args = new String[]{whereValue};
        Cursor c = context.getContentResolver().query(uri, null, where, args, orderBy);
        ArrayList ret = BaseModel.listFromCursorWithContext(cls, c, context);
        IoUtils.closeCursor(c);
        return ret;
    }

    public BaseModel getById(Class cls, Context context, Long id) {
        return getByColumn(cls, context, idColumn, id);
    }

    public BaseModel getByColumn(Class cls, Context context, String idColumn, Long id) {
        return getFirstBy(cls, context, idColumn, Long.toString(id));
    }

    public BaseModel getFirstBy(Class cls, Context context, String columnName, String value) {
        String[] args = new String[]{value};
        // LIMIT 1 rides on the sort clause. For example, column _id and value 5 give selection _id
        // = ? and sort _id LIMIT 1. Null is returned when the cursor is null or has no row.
        Cursor c = context.getContentResolver().query(uri, null, columnName + " = ?", args, columnName + " LIMIT 1");
        BaseModel model = null;
        if (c != null && c.moveToFirst()) {
            model = BaseModel.fromCursorWithContext(cls, c, context);
        }
        IoUtils.closeCursor(c);
        return model;
    }

    /**
     * Uses the model's own id as the lookup value in the default id column. A null id leaves
     * saveWithColumn to take the value from the ContentValues.
     */
    public Long save(Context context, Persistable model) {
        Integer id = model.getId();
        String objectId = id != null ? Long.toString(id) : null;
        return saveWithColumn(context, model, idColumn, objectId);
    }

    public Long saveWithIdColumn(Context context, Persistable model, String idColumn) {
        return saveWithColumn(context, model, idColumn, null);
    }

    public Long saveWithColumn(Context context, Persistable model, String idColumn, String objectId) {
        model.beforeSave(context);
        ContentValues values = model.toContentValues(context);
        // Without an explicit lookup value, the value the model wrote under idColumn is used. If
        // that is also null, the model is simply inserted.
        if (objectId == null) {
            objectId = values.getAsString(idColumn);
        }
        // Delete keys with null values
        if (removeNullValues) {
            final ArrayList<String> keysToRemove = new ArrayList<String>();
            for (Map.Entry<String, Object> set : values.valueSet()) {
                if (set.getValue() == null) {
                    keysToRemove.add(set.getKey());
                }
            }
            for (String key : keysToRemove) {
                values.remove(key);
            }
        }
        Uri newUri = null;
        Long modelId = null;
        int count;
        // Matching rows are counted first: none means insert, and one or more means update every
        // matching row. For exactly one match, its this.idColumn value becomes the model's id, and
        // that id is returned only if the update changed rows. For example, one row with id 7 and
        // one affected row give setId(7) and a return of 7, while two matches leave serverId at -1
        // and return null.
        if (objectId != null) {
            String where = idColumn + " = ?";
            String[] args = new String[]{objectId};
            Cursor c = context.getContentResolver().query(uri, new String[]{this.idColumn}, where, args, null);
            int serverId = -1;
            count = 0;
            if (c != null) {
                count = c.getCount();
                if (count == 1 && c.moveToFirst()) {
                    serverId = c.getInt(0);
                }
                IoUtils.closeCursor(c);
            }
            if (count == 0) {
                newUri = context.getContentResolver().insert(uri, values);
                if (newUri != null) {
                    // parseId reads the new row id from the last path segment of the Uri the
                    // provider returns.
                    modelId = ContentUris.parseId(newUri);
                    model.setRowId(modelId);
                }
            } else {
                int rAffected = context.getContentResolver().update(uri, values, where, args);
                if (serverId > 0) {
                    model.setId(serverId);
                    if (rAffected > 0) {
                        modelId = (long) serverId;
                    }
                }
            }
        } else {
            newUri = context.getContentResolver().insert(uri, values);
            if (newUri != null) {
                modelId = ContentUris.parseId(newUri);
                model.setRowId(modelId);
            }
        }
        model.afterSave(context);

        // Zero or negative ids come back as null, so callers only test for null.
        return modelId != null && modelId > 0 ? modelId : null;
    }

    /* Names other callers use for the methods above */

    public ArrayList query(Class cls, Context context, String where, String[] whereArgs, String orderBy) {
        return queryList(cls, context, where, whereArgs, orderBy);
    }

    public ArrayList queryAll(Class cls, Context context, String orderBy) {
        return queryOrdered(cls, context, orderBy);
    }

    public BaseModel findById(Class cls, Context context, Long id) {
        return getById(cls, context, id);
    }

    public BaseModel findById(Class cls, Context context, int id) {
        return getById(cls, context, (long) id);
    }

    public BaseModel findFirst(Class cls, Context context, String columnName, String value) {
        return getFirstBy(cls, context, columnName, value);
    }

    public Long saveOrUpdate(Context context, Persistable model, String idColumn) {
        return saveWithIdColumn(context, model, idColumn);
    }

    public Long update(Context context, Persistable model, String idColumn, String objectId) {
        return saveWithColumn(context, model, idColumn, objectId);
    }

    public int deleteAll(final Context context) {
        return delete2(context);
    }

    /** Empties the table (its schema stays as the sql assets made it). */
    public int recreate(final Context context) {
        return delete2(context);
    }

    /**
     * Contract ModelDbHelper needs from a saved model: an int id it can read and set, a setter for
     * the provider's long row id, its ContentValues, and hooks run before and after a save.
     */
    public interface Persistable {
        Integer getId();

        void setId(Integer i);

        void setRowId(Long l);

        ContentValues toContentValues(Context context);

        void beforeSave(Context context);

        void afterSave(Context context);
    }
}
