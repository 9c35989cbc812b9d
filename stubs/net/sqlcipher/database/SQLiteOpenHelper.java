package net.sqlcipher.database;

import android.content.Context;

/**
 * Stand-in for net.zetetic:android-database-sqlcipher's SQLiteOpenHelper (see SQLiteDatabase):
 * opens the file with the platform's SQLiteOpenHelper and hands onCreate/onUpgrade the
 * stand-in database. The password is required, as with SQLCipher, but not applied: the file is
 * plain SQLite.
 */
public abstract class SQLiteOpenHelper {

    private final android.database.sqlite.SQLiteOpenHelper platformHelper;

    private SQLiteDatabase database;

    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        // The factory is dropped here (null goes to the platform helper); SQLCipher's helper opens
        // with the given factory.
        platformHelper = new android.database.sqlite.SQLiteOpenHelper(context, name, null, version) {
            @Override
            public void onCreate(android.database.sqlite.SQLiteDatabase db) {
                SQLiteOpenHelper.this.onCreate(wrap(db));
            }

            @Override
            public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
                SQLiteOpenHelper.this.onUpgrade(wrap(db), oldVersion, newVersion);
            }
        };
    }

    private synchronized SQLiteDatabase wrap(android.database.sqlite.SQLiteDatabase db) {
        if (database == null || database.getPlatformDatabase() != db) {
            database = new SQLiteDatabase(db);
        }
        return database;
    }

    public synchronized SQLiteDatabase getWritableDatabase(String password) {
        if (password == null) {
            throw new IllegalArgumentException("password must not be null");
        }
        return wrap(platformHelper.getWritableDatabase());
    }

    public synchronized SQLiteDatabase getWritableDatabase(char[] password) {
        return getWritableDatabase(password == null ? null : new String(password));
    }

    public synchronized SQLiteDatabase getReadableDatabase(String password) {
        // Always the writable open here; SQLCipher's helper retries read-only when the writable
        // open fails.
        return getWritableDatabase(password);
    }

    public synchronized void close() {
        platformHelper.close();
        database = null;
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
}
