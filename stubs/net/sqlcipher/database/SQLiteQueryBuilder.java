package net.sqlcipher.database;

import android.database.Cursor;

/**
 * Stand-in for net.zetetic:android-database-sqlcipher's SQLiteQueryBuilder (see
 * SQLiteDatabase): builds the query with the platform's builder on the platform database.
 */
public class SQLiteQueryBuilder {

    private final android.database.sqlite.SQLiteQueryBuilder builder =
            new android.database.sqlite.SQLiteQueryBuilder();

    public void setTables(String inTables) {
        builder.setTables(inTables);
    }

    public Cursor query(SQLiteDatabase db, String[] projectionIn, String selection,
            String[] selectionArgs, String groupBy, String having, String sortOrder) {
        return builder.query(db.getPlatformDatabase(), projectionIn, selection, selectionArgs,
                groupBy, having, sortOrder);
    }
}
