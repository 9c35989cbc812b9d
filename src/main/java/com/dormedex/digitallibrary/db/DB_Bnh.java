/*
 * Exposes an unencrypted SQLite database as a content provider whose table URIs map, by enum
 * ordinal, to table names. Every CRUD call resolves the URI through URI_MATCHER and tableNameFor,
 * runs on a lazily opened writable database, then notifies observers of that URI so cursors
 * registered in query refresh. call() adds raw SQL, manual transaction control and a bulk replace;
 * begin, success and finish must arrive in that order against the same cached database. The schema
 * is built and upgraded by running numbered SQL asset scripts in sequence.
 */
package com.dormedex.digitallibrary.db;

import R.AppLog;

import app.db.ModelDbHelper;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Locale;

public class DB_Bnh extends ContentProvider
{

	public static final Uri	CONTENT_URI		= Uri.parse(
		"content://com.dormedex.digitallibrary_dormedex_bnh");
	public static final Uri	RAW_QUERY_URI	= Uri.parse(
		"content://com.dormedex.digitallibrary_dormedex_bnh/RAW_QUERY");
	public static final Uri	RAW_SQL_URI		= Uri.parse(
		"content://com.dormedex.digitallibrary_dormedex_bnh/RAW_SQL");
	private static String LOG_TAG = "DB_library_bnh";
	/**
	 * Maps each table path (the upper-cased enum name) to that constant's ordinal, so a match code
	 * doubles as an index into BnhTable.values(); an unknown path yields NO_MATCH (-1), which
	 * tableNameFor rejects. RAW_QUERY and RAW_SQL are not registered here; query compares them by
	 * equality first.
	 */
	private static final UriMatcher URI_MATCHER;
	static
	{
		URI_MATCHER = new UriMatcher( UriMatcher.NO_MATCH );
		for ( BnhTable t : BnhTable.values() )
		{
			URI_MATCHER.addURI( "com.dormedex.digitallibrary_dormedex_bnh",
					t.name().toUpperCase( Locale.ENGLISH ), t.ordinal() );
		}
	}
	private BnhDbHelper helper;
	/**
	 * Untyped weak reference to the open database; once it is cleared, getDatabase reopens through
	 * helper.
	 */
	private WeakReference	databaseRef;

	/**
	 * Reads the target URI under "uri" and rows under "contentValues", replaces each row into the
	 * URI's table and returns the row ids under "ids" in input order. A failing row gets -1 and
	 * the loop continues, e.g. three rows where the second breaks a constraint give something like
	 * [7, -1, 8]. A missing or empty array returns an empty Bundle with no "ids" and no
	 * notification; otherwise one notification follows all rows.
	 */
	public Bundle bulkInsertOrUpdate( Bundle b )
	{
		final Uri uri = b.getParcelable( "uri" );
		ContentValues[] values = (ContentValues[]) b.getParcelableArray( "contentValues" );
		Bundle ret = new Bundle();
		if ( values == null || values.length == 0 )
			return ret;
		long[] ids = new long[ values.length ];
		checkMainThread( null );
		final int uriIndex = URI_MATCHER.match( uri );
		final SQLiteDatabase db = getDatabase();
		for ( int i = 0; i < values.length; i++ )
		{
			ContentValues value = values[i];
			// Resolved per row, so an unmatched URI throws on the first row before anything is
			// written.
			String tableName = tableNameFor( uriIndex );
			long id;
			try
			{
				id = db.replaceOrThrow( tableName, null, value );
			}
			catch ( SQLException ex )
			{
				ex.printStackTrace();
				id = -1;
			}
			ids[i] = id;
			if ( AppLog.getLevel() >= 5 )
				AppLog.verbose( LOG_TAG,
						"BULK INSERT: tbl=" + tableName + " id=" + id );
		}
		ret.putLongArray( "ids", ids );
		notifyUriChanged( uri );
		return ret;
	}

	/**
	 * Dispatches on the method name; unknown names return null, as does every method except the
	 * bulk one. A transaction is not scoped to one call: METHOD_TRANS_BEGIN leaves it open on the
	 * cached database until METHOD_TRANS_FINISH, and it commits only if METHOD_TRANS_SUCCESS came
	 * in between.
	 */
	@Override
	public Bundle call( String method, String arg, Bundle extras )
	{
		checkMainThread( null );
		if ( TextUtils.isEmpty( method ) )
			return null;
		AppLog.verbose( LOG_TAG, "Call: " + method + " arg: " + arg );
		switch ( method )
		{
		case "METHOD_RAW_SQL":
			execRawSql( arg );
			break;
		case "METHOD_TRANS_BEGIN":
			getDatabase().beginTransaction();
			break;
		case "METHOD_TRANS_SUCCESS":
			getDatabase().setTransactionSuccessful();
			break;
		case "METHOD_TRANS_FINISH":
			getDatabase().endTransaction();
			break;
		case "METHOD_BULK_INSERT_OR_UPDATE":
			return bulkInsertOrUpdate( extras );
		default:
			break;
		}
		return null;
	}

	/**
	 * Selection goes straight to SQLite, so a null selection deletes every row of the table;
	 * observers are notified even when nothing was deleted.
	 */
	@Override
	public int delete( final Uri uri, String selection,
	                   String[] selectionArgs )
	{
		checkMainThread( null );
		final int uriIndex = URI_MATCHER.match( uri );
		final SQLiteDatabase db = getDatabase();
		String table = tableNameFor( uriIndex );
		int rowsDeleted = db.delete( table, selection, selectionArgs );
		if ( AppLog.getLevel() >= 5 )
			AppLog.verbose( LOG_TAG, "DELETE: tbl=" + table + " selection=" +
					selection + " selectionArgs=" + Arrays.toString(
					selectionArgs ) + " rowsDeleted=" + rowsDeleted );
		notifyUriChanged( uri );
		return rowsDeleted;
	}

	/**
	 * No MIME type is reported for any URI.
	 */
	@Override
	public String getType( Uri uri )
	{
		return null;
	}

	/**
	 * On a failed insert the error is printed, the id becomes 0, observers are still notified and
	 * the returned URI is the request URI with "/0" appended.
	 */
	@Override
	public Uri insert( final Uri uri, ContentValues values )
	{
		checkMainThread( null );
		final int uriIndex = URI_MATCHER.match( uri );
		final SQLiteDatabase db = getDatabase();
		String table = tableNameFor( uriIndex );
		long id;
		try
		{
			id = db.insertOrThrow( table, null, values );
		}
		catch ( SQLException ex )
		{
			ex.printStackTrace();
			id = 0;
		}
		if ( AppLog.getLevel() >= 5 )
			AppLog.verbose( LOG_TAG, "INSERT: tbl=" + table + " id=" + id );
		notifyUriChanged( uri );
		return Uri.parse( uri.toString() + "/" + id );
	}

	@Override
	public boolean onCreate()
	{
		return true;
	}

	/**
	 * Three routes: RAW_QUERY_URI runs selection as SQL with selectionArgs bound, RAW_SQL_URI
	 * executes selection as a statement and returns null, and any other URI queries its mapped
	 * table. The raw routes throw IllegalArgumentException for any argument they do not use.
	 * sortOrder is passed to checkMainThread, so a sort order containing "LIMIT 1" silences the
	 * main-thread warning.
	 */
	@Override
	public Cursor query( final Uri uri, String[] projection, String selection,
	                     String[] selectionArgs, String sortOrder )
	{
		checkMainThread( sortOrder );
		if ( uri.equals( RAW_QUERY_URI ) )
		{
			// specify sql in selection, selection args.
			if ( projection != null || sortOrder != null )
				throw new IllegalArgumentException();
			return rawQuery2( selection, selectionArgs );
		}
		else if ( uri.equals( RAW_SQL_URI ) )
		{
			// specify sql in selection. BE CAREFUL.
			if ( projection != null || selectionArgs != null ||
					sortOrder != null )
			{
				throw new IllegalArgumentException();
			}
			execRawSql( selection );
			return null;
		}
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		int uriIndex = URI_MATCHER.match( uri );
		String table = tableNameFor( uriIndex );
		builder.setTables( table );
		// No GROUP BY or HAVING is applied; sortOrder becomes the ORDER BY clause.
		Cursor cursor = builder.query( getDatabase(), projection, selection,
				selectionArgs, null, null, sortOrder );
		if ( AppLog.getLevel() >= 5 )
			AppLog.verbose( LOG_TAG, "QUERY: tbl= " + table + " selection=" +
					selection + " selectionArgs=" + Arrays.toString(
					selectionArgs ) + " projection=" + Arrays.toString(
					projection ) + " sortOrder=" + sortOrder + " rows=" +
					cursor.getCount() );
		// set notification uri so this cursor detects changes on db level.
		if ( getContext() != null && getContext().getContentResolver() != null )
			cursor.setNotificationUri( getContext().getContentResolver(), uri );
		return cursor;
	}

	@Override
	public int update( final Uri uri, ContentValues values, String selection,
	                   String[] selectionArgs )
	{
		checkMainThread( null );
		final int uriIndex = URI_MATCHER.match( uri );
		final SQLiteDatabase db = getDatabase();
		String tableName = tableNameFor( uriIndex );
		int rows;
		// An empty selection drops the arguments and updates every row; observers are notified
		// before the log line, even when no row changed.
		if ( TextUtils.isEmpty( selection ) )
		{
			rows = db.update( tableName, values, selection, null );
		}
		else
		{
			rows = db.update( tableName, values, selection, selectionArgs );
		}
		notifyUriChanged( uri );
		if ( AppLog.getLevel() >= 5 )
			AppLog.verbose( LOG_TAG, "UPDATE: tbl= " + tableName +
					" selection=" + selection +
					" selectionArgs=" + Arrays.toString(
					selectionArgs ) + " rowsUpdated=" + rows );
		return rows;
	}

	/**
	 * Only warns, never throws: at log level 2 or above it warns on the main looper unless the
	 * given string contains "LIMIT 1". All callers except query pass null, so they are always
	 * checked.
	 */
	private void checkMainThread( String selection )
	{
		if ( AppLog.getLevel() >= 2 )
		{
			if ( selection != null && selection.contains( "LIMIT 1" ) )
			{
				return;
			}
			if ( Looper.myLooper() == Looper.getMainLooper() )
				AppLog.warn( LOG_TAG, "DB ON MAIN THREAD" );
		}
	}

	private Cursor rawQuery2( String sql, String[] selectionArgs )
	{
		Cursor cursor = getDatabase().rawQuery( sql, selectionArgs );
		if ( AppLog.getLevel() >= 5 )
			AppLog.verbose( LOG_TAG,
					"RAW QUERY: sql= " + sql + " selectionArgs=" + Arrays.toString(
					selectionArgs ) + " rows=" + cursor.getCount() );
		return cursor;
	}

	private void execRawSql( String sql )
	{
		if ( AppLog.getLevel() >= 5 )
			AppLog.verbose( LOG_TAG, "RAW SQL: sql= " + sql );
		SQLiteDatabase db = getDatabase();
		db.execSQL( sql );
	}

	/**
	 * Reuses the database while the weak reference holds it; otherwise creates the helper on first
	 * use and asks it for a writable database, which runs onCreate or onUpgrade when the stored
	 * version differs.
	 */
	private SQLiteDatabase getDatabase()
	{
		SQLiteDatabase db = databaseRef == null ? null : (SQLiteDatabase) databaseRef.get();
		if ( db == null )
		{
			if ( helper == null )
				helper = new BnhDbHelper(getContext());
			db = helper.getWritableDatabase();
			databaseRef = new WeakReference<>( db );
		}
		return db;
	}

	private void notifyUriChanged(Uri uri)
	{
		try
		{
			if (getContext() != null && getContext().getContentResolver() != null)
				getContext().getContentResolver().notifyChange(uri, null);
		}
		catch (Exception e)
		{
			AppLog.logException(e);
		}
	}

	/**
	 * Turns a match code back into the enum name, e.g. code 2 gives "HIGHLIGHTCOLOR"; -1 or any
	 * index past the last constant throws IllegalArgumentException.
	 */
	private static String tableNameFor( int uriIndex )
	{
		if ( uriIndex < 0 || uriIndex >= BnhTable.values().length )
		{
			throw new IllegalArgumentException( "Unknown URI" + uriIndex );
		}
		return BnhTable.values()[uriIndex].name();
	}

	public static ModelDbHelper tableSource( BnhTable table )
	{
		return new ModelDbHelper( tableUri( table ) );
	}

	/**
	 * Same URI as BnhTable.getUri, e.g. TAG gives CONTENT_URI + "/TAG", which URI_MATCHER maps
	 * back to ordinal 4.
	 */
	public static Uri tableUri(BnhTable table)
	{
		return Uri.parse(CONTENT_URI + "/" +
				table.name().toUpperCase(Locale.ENGLISH));
	}

	/**
	 * Each constant's name is both its URI path segment and the SQL table name, so every constant
	 * must match a table created by the scripts.
	 */
	public enum BnhTable
	{
		BOOKMARK,
		CATEGORY,
		HIGHLIGHTCOLOR,
		ICON,
		TAG,
		BOOKMARK_TAGS,
		LEARNING_PLAN,
		LEARNING_PLAN_ITEM;

		public Uri getUri()
		{
			return Uri.parse(CONTENT_URI + "/" +
					name().toUpperCase(Locale.ENGLISH));
		}
	}

	/**
	 * Inner class so runScripts can read assets through the enclosing provider's context.
	 */
	private class BnhDbHelper extends SQLiteOpenHelper
	{

        public BnhDbHelper(Context context) {
            // Opens "dormedex_bnh.db" at version 5, which matches the last script runScripts runs.
            super(context, "dormedex_bnh.db", null, 5);
        }

		/**
		 * Joins lines until one ends in ";" and executes the result as one statement; lines are
		 * concatenated with no separator, so a statement split across lines needs its own
		 * whitespace. If any line of an unfinished statement contains "--", the accumulated text
		 * is dropped and reading resumes at the next line, while a line ending in ";" runs even if
		 * it holds "--". An unterminated tail at end of file still runs. SQL errors propagate out
		 * of onCreate or onUpgrade; an I/O error such as a missing asset is only printed.
		 */
		public void executeScript( Context context,
		                           SQLiteDatabase db,
		                           String file )
		{
			try
			{
				InputStream is = context.getAssets().open( file );
				BufferedReader reader = new BufferedReader( new InputStreamReader( is ) );
				String line;
				statements:
				while ( (line = reader.readLine()) != null )
				{
					try
					{
						while ( !line.endsWith( ";" ) )
						{
							// let's ignore explanations.
							if ( line.contains( "--" ) )
								continue statements;
							String nextLine = reader.readLine();
							if ( nextLine == null )
								break;
							line += nextLine;
						}
						db.execSQL( line );
					}
					catch ( SQLException se )
					{
						se.printStackTrace();
						throw se;
					}
				}
			}
			catch ( IOException e )
			{
				e.printStackTrace();
			}
		}

		/**
		 * Runs sql/dormedex_bnh_N.sql for N from upToVersion through 5 by recursion, e.g. an
		 * upgrade from 3 runs scripts 4 and 5; a start above 5 runs only that one script.
		 */
		public void runScripts( SQLiteDatabase db, int upToVersion )
		{
			String file = "sql/dormedex_bnh_" + Integer.toString( upToVersion ) + ".sql";
			executeScript( DB_Bnh.this.getContext(), db, file );
			if ( upToVersion < 5 )
				runScripts( db, upToVersion + 1 );
		}

		@Override
		public void onCreate( SQLiteDatabase db )
		{
			runScripts( db, 1 );
		}

		/**
		 * The target version is unused; the chain always ends at script 5.
		 */
		@Override
		public void onUpgrade( SQLiteDatabase db, int from,
		                       int to )
		{
			runScripts( db, from + 1 );
		}
	}
}
