/*
 * Exposes one SQLite database as a ContentProvider whose URI paths name tables, and adds raw SQL,
 * bulk replace and explicit transactions through call. init must run before onCreate and
 * addUrisFromEnum. Each registered enum constant becomes a table, and its position in tableNames
 * is also its UriMatcher code. Query, insert, update and delete all resolve the URI to a table
 * with tableForMatch and run on the database from getDatabase; writes then notify observers of the
 * same URI. The database opens lazily on first use, and that first open is when DatabaseOpenHelper
 * copies assets or runs migrations.
 */
package app.db2;

import R.AppLog;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.Locale;

public abstract class DatabaseProvider extends ContentProvider {

	/**
	 * This value is passed to DatabaseOpenHelper as its loadSqlAssets flag, so it decides whether
	 * the sql/ migration scripts run.
	 */
	private boolean wantsTransactions = true;

	private final ArrayList tableNames;

	private final UriMatcher uriMatcher;

	private String authority;

	private Uri baseUri;

	private String dbName;

	private int dbVersion;

	private boolean debugChecks;

	private boolean useCustomOptions;

	private String customOption;

	private int customLimit;

	private DatabaseOpenHelper helper;

	/**
	 * Holds the open SQLiteDatabase only weakly; once the reference is cleared, getDatabase
	 * reopens the database through the helper.
	 */
	private WeakReference helperRef;

	private String logTag = "RbDb";

	private String overrideFileName = null;

	private String fileName;

	private boolean initialized;

	private Uri rawQueryUri;

	private Uri rawSqlUri;


	public DatabaseProvider() {

		this.tableNames = new ArrayList();
		this.uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	}


	private void checkMainThread(String query) {

		if (AppLog.getLevel() >= 2) {
			String m;

			// The check is active only at log level 2 or higher. query passes its sort order here,
			// so a sort order containing "LIMIT 1" exempts a single-row read from the check.
			if (query == null || !query.contains("LIMIT 1")) {

				if (Looper.myLooper() == Looper.getMainLooper()) {
					m = "DB ON MAIN THREAD";
					AppLog.warn(logTag, m);

					if (debugChecks) {
						throw new IllegalStateException(m);
					}
				}
			}
		}
	}


	private SQLiteDatabase getDatabase() {

		SQLiteDatabase db = (SQLiteDatabase)
				(helperRef != null ? helperRef.get() : null);

		if (db == null) {
			if (helper == null) {
				// helper is null after closeDatabase, so a new one is built here from the options
				// current at that moment.
				helper = createHelper();
			}

			db = helper.getWritableDatabase();
			helperRef = new WeakReference(db);
		}

		return db;
	}


	private DatabaseOpenHelper createHelper() {

		if (useCustomOptions) {
			// The custom option becomes the asset file name and the custom limit becomes its
			// version, which selects the constructor that copies a prefilled database from assets.
			return new DatabaseOpenHelper(getContext(),
					fileName,
					dbName,  dbVersion,
					wantsTransactions,
					customOption,
					customLimit);

		} else {
			return new DatabaseOpenHelper(getContext(),
					fileName,
					dbName,  dbVersion,
					wantsTransactions);
		}
	}


	private void notifyUri(Uri uri) {

		try {
			if (getContext() != null && getContext().getContentResolver() != null) {
				getContext().getContentResolver().notifyChange(uri, null);
			}

		} catch (Exception e) {
			AppLog.logException(e);
		}
	}


	private String tableForMatch(int match) {

		// A URI that matched nothing gives UriMatcher.NO_MATCH (-1) and reaches the exception
		// below.
		if (match >= 0 && match < tableNames.size()) {
			return (String) tableNames.get(match);
		}

		throw new IllegalArgumentException("Unknown URI" + match);
	}


	public void addUrisFromEnum(Class _enum) {

		/**
		 * Sanity check.
		 */
		if (!initialized)
			throw new IllegalStateException("Init must be called before addUrisFromEnum");

		String tName;
		Enum e;
		EnumSet enums = EnumSet.allOf(_enum);
		Iterator i = enums.iterator();

		while (i.hasNext()) {
			e = (Enum) i.next();

			// The current list size is the next free index, so the code given to addURI always
			// equals the table's position in tableNames. If enum {users, orders} is registered
			// first, USERS maps to 0 and ORDERS to 1, and a later enum continues from 2.
			int size = tableNames.size();
			tName = e.name();

			// required to make sure we index everything correctly
			tableNames.add(tName);

			uriMatcher.addURI(authority, e.name().toUpperCase(Locale.ENGLISH), size);
		}
	}


	public void closeDatabase() {

		// close SQLite conn. via Sqlite Helper
		try {
			// Each close swallows its own exception, so a failure in one still lets the other
			// close run and the fields still get reset.
			if (helper != null) helper.close();
		} catch (Exception e) {
		}

		// close SQLite conn. via WeakReference
		try {
			if (helperRef != null && helperRef.get() != null) {
				((SQLiteDatabase) helperRef.get()).close();
			}
		} catch (Exception e) {
		}

		// reset, so the next access opens the database again
		helper = null;
		helperRef = null;
	}


	public void beginTransaction() {

		SQLiteDatabase db = getDatabase();

		if (db == null) throw new IllegalStateException("No database connection");
		// Transactions span three call methods: METHOD_TRANS_BEGIN, then METHOD_TRANS_SUCCESS,
		// then METHOD_TRANS_FINISH. Finishing without marking success rolls the work back.
		db.beginTransaction();
	}


	@Override
	public Bundle call(String method, String arg, Bundle extras) {

		Bundle out = null;

		checkMainThread(null);
		if (TextUtils.isEmpty(method)) return null;

		AppLog.verbose(logTag, "Call: " + method + " arg: " + arg);

		// Unknown method names fall through and return null; only the bulk method returns a
		// Bundle.
		switch (method) {

			case "METHOD_BULK_INSERT_OR_UPDATE":
				out = bulkInsertOrUpdate(extras);
				break;

			case "METHOD_TRANS_SUCCESS":
				setTransactionSuccessful();
				break;

			case "METHOD_TRANS_BEGIN":
				beginTransaction();
				break;

			case "METHOD_TRANS_FINISH":
				endTransaction();
				break;

			case "METHOD_RAW_SQL":
				rawSql(arg);
				break;

			case "METHOD_CLOSE":
				closeDatabase();
				break;
		}

		return out;
	}


	public void endTransaction() {

		SQLiteDatabase db = getDatabase();

		if (db == null) throw new IllegalStateException("No database connection");
		db.endTransaction();
	}


	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {

		checkMainThread(null);

		int match = uriMatcher.match(uri);
		SQLiteDatabase db = getDatabase();
		String tbl = tableForMatch(match);

		int deleted = db.delete(tbl, where, whereArgs);

		if (AppLog.getLevel() >= 5) {
			AppLog.verbose(logTag, "DELETE:" +
					" tbl=" + tbl +
					" selection=" + where +
					" selectionArgs=" + Arrays.toString(whereArgs) +
					" rowsDeleted=" + deleted);
		}

		notifyUri(uri);
		return deleted;
	}


	public void setTransactionSuccessful() {

		SQLiteDatabase db = getDatabase();

		if (db == null) throw new IllegalStateException("No database connection");
		db.setTransactionSuccessful();
	}


	public Bundle bulkInsertOrUpdate(Bundle arg) {

		// Expects the table URI under "uri" and a ContentValues array under "contentValues", and
		// returns the row ids as a long array under "ids".
		Uri uri = (Uri) arg.getParcelable("uri");
		ContentValues[] values = (ContentValues[]) arg.getParcelableArray("contentValues");

		Bundle out = new Bundle();
		// An empty batch returns a Bundle without "ids" and sends no notification.
		if (values == null || values.length == 0) return out;

		long[] ids = new long[values.length];
		checkMainThread(null);

		int match = uriMatcher.match(uri);
		SQLiteDatabase db = getDatabase();
		int i = 0;
		long id;
		String table;

		for (ContentValues value : values) {
			table = tableForMatch(match);

			try {
				// replaceOrThrow issues INSERT OR REPLACE, so a row whose key already exists is
				// replaced. A failed row gets id -1 at its own index: if three rows are sent and
				// the second fails, the result is [5, -1, 7].
				id = db.replaceOrThrow(table, null, value);

			} catch (SQLException e) {
				AppLog.error(logTag, e);
				id = -1;
			}

			if (AppLog.getLevel() >= 5) {
				AppLog.verbose(logTag, "BULK INSERT: tbl=" + table + " id=" + id);
			}

			ids[i] = id;
			i++;
		}

		out.putLongArray("ids", ids);
		notifyUri(uri);

		return out;
	}


	@Override
	public String getType(Uri uri) {

		// not supported
		return null;
	}


	/**
	 * @param authority an app specific string to identify content-provider
	 * @param dbName base name of the database file and of its sql assets
	 * @param dbVersion db version
	 * @param debugChecks throw when the database is used on the main thread
	 */
	public void init(String authority, String dbName, int dbVersion, boolean debugChecks) {

		// SQLiteOpenHelper itself rejects versions below 1, and an empty authority or name would
		// give unusable URIs and file names.
		if (TextUtils.isEmpty(authority) || TextUtils.isEmpty(dbName) || dbVersion < 1) {
			throw new IllegalArgumentException();
		}

		this.logTag += "_" + dbName;

		this.authority = authority;
		this.dbName = dbName;
		this.dbVersion = dbVersion;
		this.debugChecks = debugChecks;

		this.fileName = dbName + ".db";
		if (overrideFileName != null) fileName = overrideFileName;

		this.baseUri = Uri.parse("content://" + authority);
		this.rawQueryUri = Uri.parse("content://" + authority + "/RAW_QUERY");
		this.rawSqlUri = Uri.parse("content://" + authority + "/RAW_SQL");

		/** Only want to mark initialized, once fully called */
		this.initialized = true;
	}


	@Override
	public Uri insert(Uri uri, ContentValues values) {

		checkMainThread(null);

		int match = uriMatcher.match(uri);
		SQLiteDatabase db = getDatabase();
		String table = tableForMatch(match);

		long id = 0;
		try {
			id = db.insertOrThrow(table, null, values);

		} catch (SQLException e) {
			AppLog.error(logTag, e);
			return null;
		}

		if (AppLog.getLevel() >= 5) {
			AppLog.verbose(logTag, "INSERT: tbl=" + table + " id=" + id);
		}

		notifyUri(uri);
		return Uri.parse(uri + "/" + id);
	}


	public Cursor rawQuery4(String sql, String[] selectionArgs) {

		try {
			SQLiteDatabase db = getDatabase();
			Cursor cursor = db.rawQuery(sql, selectionArgs);
			// Runs the statement now (an UPDATE sent as a raw query runs only when stepped), as
			// ContentResolver.query does on a device by asking for the count.
			cursor.getCount();

			if (AppLog.getLevel() >= 5) {
				AppLog.verbose(logTag, "RAW QUERY: sql=" + sql +
						"; selectionArgs=" + Arrays.toString(selectionArgs) +
						"; rows=" + cursor.getCount() + ";");
			}

			return cursor;

		} catch (Exception e) {

			AppLog.logError(logTag, "Exception in doRawQuery: sql=" + sql +
					"; selectionArgs=" + Arrays.toString(selectionArgs) + ";", e, true);
			throw e;
		}
	}


	public void rawSql(String sql) {

		try {
			if (AppLog.getLevel() >= 5) {
				AppLog.verbose(logTag, "RAW SQL: sql= " + sql);
			}

			SQLiteDatabase db = getDatabase();
			db.execSQL(sql);

		} catch (Exception e) {

			AppLog.logError(logTag, "Exception in doRawSql: sql=" + sql + ";", e, true);
			throw e;
		}
	}


	public Uri getRawQueryUri() {

		return rawQueryUri;
	}


	public Uri getRawSqlUri() {

		return rawSqlUri;
	}


	public void setCustomOptions(boolean useCustomOptions, String customOption, int customLimit) {

		this.useCustomOptions = useCustomOptions;
		this.customOption = customOption;
		this.customLimit = customLimit;
	}


	@Override
	public boolean onCreate() {

		// Only the helper is built here, using the current custom options; the database file opens
		// on the first getDatabase call. A later setCustomOptions takes effect only after
		// closeDatabase forces a new helper.
		if (!initialized) throw new IllegalStateException("Init must be called before onCreate");

		// create, for synchronous calls
		this.helper = createHelper();
		return true;
	}


	public Uri buildUri(String tableEnumString) {

		StringBuilder sb = new StringBuilder();
		sb.append(baseUri); // authority

		sb.append("/");
		sb.append(tableEnumString.toUpperCase(Locale.ENGLISH));

		return Uri.parse(sb.toString());
	}


	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

		checkMainThread(sortOrder);
		Cursor cursor;

		// For the raw query URI, selection carries the whole SQL statement and selectionArgs its
		// bound values.
		if (uri.equals(rawQueryUri)) {

			// sanity check, we have no placement for these params
			if (projection != null || sortOrder != null) {
				throw new IllegalArgumentException();
			}

			return rawQuery4(selection, selectionArgs);

		} else if (uri.equals(rawSqlUri)) {

			// sanity check, we have no placement for these params
			if (projection != null || selectionArgs != null || sortOrder != null) {
				throw new IllegalArgumentException();
			}

			rawSql(selection);
			return null;
		}

		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		String table = tableForMatch(uriMatcher.match(uri));

		qb.setTables(table);
		SQLiteDatabase db = getDatabase();

		cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);

		if (AppLog.getLevel() >= 5) {
			AppLog.verbose(logTag, "QUERY: tbl= " + table +
					" selection=" + selection +
					" selectionArgs=" + Arrays.toString(selectionArgs) +
					" projection=" + Arrays.toString(projection) +
					" sortOrder=" + sortOrder +
					" rows=" + cursor.getCount());
		}

		if (getContext() != null && getContext().getContentResolver() != null) {
			// Registering the URI means the cursor's observers are told whenever notifyUri fires
			// for that same URI after a write.
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
		}

		return cursor;
	}


	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {

		checkMainThread(null);

		int match = uriMatcher.match(uri);
		int rowCount;
		SQLiteDatabase db = getDatabase();
		String tbl = tableForMatch(match);

		// An empty where has no placeholders, so any arguments are dropped; Android rejects bind
		// arguments that have no matching placeholder.
		if (TextUtils.isEmpty(where)) {

			rowCount = db.update(tbl, values, where, null);

		} else {

			rowCount = db.update(tbl, values, where, whereArgs);
		}

		notifyUri(uri);

		if (AppLog.getLevel() >= 5) {
			AppLog.verbose(logTag, "UPDATE: tbl= " + tbl +
					" selection=" + where +
					" selectionArgs=" + Arrays.toString(whereArgs) +
					" rowsUpdated=" + rowCount);
		}

		return rowCount;
	}

}
