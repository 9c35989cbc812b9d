/*
 * Reads typed field values by column name from the row a Cursor is currently on; it never moves
 * the cursor, so the caller must position it first. Every read looks up the column index again,
 * and an unknown column reads as null.
 */
package app.db;

import R.AppUtils;

import android.content.Context;
import android.database.Cursor;

public class CursorSource extends TypedReader {

    private final Cursor cursor;
    private final Context context;

    public CursorSource(Cursor cursor, Context context) {
        this.cursor = cursor;
        this.context = context;
    }

    @Override
    public Boolean readBoolean(String fieldName) {
        String strValue = readString(fieldName);
        // Booleans are read through the column's text: 1 gives "1" and so true, 0 gives false, and
        // a null string gives null.
        return (strValue == null) ? null : (AppUtils.nullSafeEquals(strValue, "true") || AppUtils.nullSafeEquals(strValue, "1") || AppUtils.nullSafeEquals(strValue, "Y"));
    }

    @Override
    public Double readDouble(String fieldName) {
        // getColumnIndex returns -1 for a missing column, and that is checked before isNull so no
        // invalid index reaches the cursor.
        int i = cursor.getColumnIndex(fieldName);
        // A SQL NULL reads as null, like the other numeric reads.
        return (i == -1 || cursor.isNull(i)) ? null : cursor.getDouble(i);
    }

    @Override
    public Float readFloat(String fieldName) {
        int i = cursor.getColumnIndex(fieldName);
        return (i == -1 || cursor.isNull(i)) ? null : cursor.getFloat(i);
    }

    @Override
    public Integer readInteger(String fieldName) {
        int i = cursor.getColumnIndex(fieldName);
        return (i == -1 || cursor.isNull(i)) ? null : cursor.getInt(i);
    }

    @Override
    public Long readLong(String fieldName) {
        int i = cursor.getColumnIndex(fieldName);
        return (i == -1 || cursor.isNull(i)) ? null : cursor.getLong(i);
    }

    @Override
    public String readString(String fieldName) {
        int i = cursor.getColumnIndex(fieldName);
        return (i == -1) ? null : cursor.getString(i);
    }

    public Cursor getCursor() {
        return cursor;
    }

}
