/*
 * Serves the main database as a content provider encrypted with SQLCipher, using a URI-to-table
 * scheme: a URI is matched to an enum ordinal, resolved to a table name, run on a cached writable
 * connection, and its observers notified. The connection is opened with a key taken from
 * SessionManager, which is initialised on demand, and METHOD_CLOSE drops it so the next call
 * reopens. Static helpers let clients drive a transaction through ContentResolver.call, where
 * begin, success and finish must come in that order. The schema comes from numbered asset scripts
 * up to version 16.
 */
package com.dormedex.digitallibrary.db;

import app.db.ModelDbHelper;

import R.AppLog;
import R.SessionManager;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Locale;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;
import net.sqlcipher.database.SQLiteQueryBuilder;

public class DB_Main extends ContentProvider
{
	public static final Uri	CONTENT_URI		= Uri.parse(
		"content://com.dormedex.digitallibrary_dormedex");
	public static final Uri	RAW_QUERY_URI	= Uri.parse(
		"content://com.dormedex.digitallibrary_dormedex/RAW_QUERY");
	public static final Uri	RAW_SQL_URI		= Uri.parse(
		"content://com.dormedex.digitallibrary_dormedex/RAW_SQL");
	private static String LOG_TAG = "DB_library";
	/**
	 * Registers each table's upper-cased name against its ordinal, e.g. "BOOKS" maps to 1, so the
	 * match code indexes DormedexTable.values(); the enum names are lower case, so the URI path
	 * and the SQL table name differ only in case.
	 */
	private static final UriMatcher URI_MATCHER;
	static
	{
		URI_MATCHER = new UriMatcher( UriMatcher.NO_MATCH );
		for( DormedexTable next: DormedexTable.values() )
		{
			URI_MATCHER.addURI( "com.dormedex.digitallibrary_dormedex", next.name()
				.toUpperCase( Locale.ENGLISH ), next.ordinal() );
		}
	}
	/**
	 * Created lazily by getDatabase and cleared by closeConnections.
	 */
	private DormedexDbHelper				dbHelper;
	/**
	 * Untyped weak reference to the open connection; once it is cleared, getDatabase reopens with
	 * the current key.
	 */
	private WeakReference databaseRef;

	/**
	 * Opens a transaction on the provider's connection that stays open across later resolver calls
	 * until endTransaction2; it commits only if setTransactionSuccessful2 was called in between.
	 */
	public static Bundle beginTransaction2( Context context )
	{
		return callProvider( context, "METHOD_TRANS_BEGIN" );
	}

	/**
	 * Sends the method name with no argument or extras to CONTENT_URI; the provider returns null
	 * for each of the transaction methods.
	 */
	public static Bundle callProvider( Context context, String method )
	{
		ContentResolver resolver = context.getContentResolver();
		return resolver.call( CONTENT_URI, method, null, null );
	}

	public static Bundle endTransaction2( Context context )
	{
		return callProvider( context, "METHOD_TRANS_FINISH" );
	}

	public static Bundle setTransactionSuccessful2( Context context )
	{
		return callProvider( context, "METHOD_TRANS_SUCCESS" );
	}

	/**
	 * Warning only, at log level 2 or above, and skipped when the string contains "LIMIT 1"; only
	 * query passes a non-null string, its sort order.
	 */
	private void checkMainThread( String s )
	{
		if ( AppLog.getLevel() >= 2 )
		{
			if ( s != null && s.contains( "LIMIT 1" ) )
			{
				return;
			}
			if ( Looper.myLooper() == Looper.getMainLooper() )
				AppLog.warn( LOG_TAG, "DB ON MAIN THREAD" );
		}
	}

	/**
	 * Closes the helper, then the cached connection, ignoring any failure in either, and clears
	 * both fields so the next getDatabase builds a new helper and connection.
	 */
	private void closeConnections()
	{
		try
		{
			if ( dbHelper != null )
			{
				dbHelper.close();
			}
		}
		catch( Exception e )
		{
		}
		try
		{
			if ( databaseRef != null && databaseRef.get() != null )
			{
				((SQLiteDatabase)databaseRef.get()).close();
			}
		}
		catch( Exception e )
		{
		}
		dbHelper = null;
		databaseRef = null;
	}

	/**
	 * Serves RAW_QUERY_URI: caller-supplied SQL with selectionArgs bound.
	 */
	private Cursor rawQuery3( String sql, String[] selectionArgs )
	{
		SQLiteDatabase db = getDatabase();
		Cursor cursor = db.rawQuery( sql, selectionArgs );
		// Counting runs the statement now (an INSERT through a raw query, too), as the platform's
		// ContentResolver does for every query; Robolectric's resolver leaves it to the caller.
		cursor.getCount();
		if ( AppLog.getLevel() >= 5 )
		{
			AppLog.verbose( LOG_TAG, "RAW QUERY: sql= " + sql + " selectionArgs="
				+ Arrays.toString( selectionArgs ) + " rows=" + cursor.getCount() );
		}
		return cursor;
	}

	private void execRawSql( String sql )
	{
		if ( AppLog.getLevel() >= 5 )
		{
			AppLog.verbose( LOG_TAG, "RAW SQL: sql= " + sql );
		}
		SQLiteDatabase db = getDatabase();
		db.execSQL( sql );
	}

	/**
	 * Reuses the cached connection; otherwise ensures a helper exists, initialises SessionManager
	 * if it is not ready, and opens the database with the id from SessionManager as its key. With
	 * no id it logs an error and returns null without caching anything, so the next call tries
	 * again.
	 */
	private SQLiteDatabase getDatabase()
	{
		SQLiteDatabase db =  databaseRef == null ? null : (SQLiteDatabase)databaseRef.get();
		if ( db == null )
		{
			AppLog.debug( LOG_TAG, "Opening connection" );
			DormedexDbHelper helper = dbHelper;
			if ( helper == null )
			{
				helper =  new DormedexDbHelper(getContext());
				dbHelper = helper;
			}
			// a provider can be used before the application has set up the secure store
			if ( !SessionManager.isReady() && getContext() != null )
			{
				SessionManager.init( getContext() );
			}
			String databaseId = SessionManager.getDatabaseId();
			if ( databaseId != null )
			{
				db = helper.getWritableDatabase( databaseId );
				databaseRef = new WeakReference( db );
			}
			else
			{
				AppLog.error( LOG_TAG, "db pass null" );
			}
		}
		return db;
	}

	/**
	 * The same file the helper opens; it is neither opened nor checked for existence here.
	 */
	public static File getDatabaseFile( Context context )
	{
		return context.getDatabasePath( "dormedex.db" );
	}

	public static ModelDbHelper tableSource( DormedexTable table )
	{
		return new ModelDbHelper( tableUri( table ) );
	}

	private void notifyUriChanged( Uri uri )
	{
		try
		{
			if ( getContext() != null && getContext().getContentResolver() != null )
			{
				getContext().getContentResolver().notifyChange( uri, null );
			}
		}
		catch( Exception e )
		{
			AppLog.logException(e);
		}
	}

	/**
	 * Maps a match code to the lower-case enum name, e.g. code 5 gives "volumes"; -1 or an
	 * out-of-range code throws IllegalArgumentException.
	 */
	private static String tableNameFor(int uriIndex)
	{
		if ( uriIndex < 0 || uriIndex >= DormedexTable.values().length )
		{
			throw new IllegalArgumentException( "Unknown URI" + uriIndex );
		}
		return DormedexTable.values()[uriIndex].name();
	}

	/**
	 * Builds a fresh helper for the context, which also loads the SQLCipher libraries, and closes
	 * it at once; any exception is logged.
	 */
	public static void closeHelper( Context context )
	{
		try
		{
			DormedexDbHelper helper = new DormedexDbHelper(context);
			helper.close();
		}
		catch( Exception e )
		{
			AppLog.logException(e);
		}
	}

	public static Uri tableUri( DormedexTable table )
	{
		return Uri.parse( CONTENT_URI + "/" + table.name().toUpperCase( Locale.ENGLISH ) );
	}

	/**
	 * Rows from "contentValues" are replaced into the table of "uri" and their ids return under
	 * "ids" in input order; a failing row gets -1 and the loop continues. A missing or empty array
	 * returns an empty Bundle with no "ids" and no notification.
	 */
	public Bundle bulkInsertOrUpdate( Bundle bundle )
	{
		Uri uri = bundle.getParcelable( "uri" );
		ContentValues values[] = (ContentValues[])bundle.getParcelableArray( "contentValues" );
		Bundle rv = new Bundle();
		if ( values == null || values.length == 0 )
		{
			return rv;
		}
		long ids[] = new long[values.length];
		checkMainThread( null );
		int uriIndex = URI_MATCHER.match( uri );
		SQLiteDatabase db = getDatabase();
		int l = values.length;
		for ( int i1 = 0; i1 < l; i1++ )
		{
			ContentValues value = values[i1];
			// Resolved per row, so an unmatched URI throws on the first row before any write.
			String tableName = tableNameFor( uriIndex );
			long id;
			try
			{
				id = db.replaceOrThrow( tableName, null, value );
			}
			catch ( net.sqlcipher.SQLException e )
			{
				e.printStackTrace();
				id = -1L;
			}
			ids[i1] = id;
			if ( AppLog.getLevel() >= 5 )
			{
				AppLog.verbose( LOG_TAG, "BULK INSERT: tbl=" + tableName + " id=" + id );
			}
		}
		rv.putLongArray( "ids", ids );
		notifyUriChanged( uri );
		return rv;
	}

	/**
	 * Dispatches by name; only the bulk method returns a Bundle. METHOD_CLOSE must not fall
	 * between a transaction's begin and finish, because afterwards getDatabase hands out a new
	 * connection.
	 */
	@Override
	public Bundle call( String method, String arg, Bundle extras )
	{
		checkMainThread( null );
		if ( TextUtils.isEmpty( method ) )
			return null;
		AppLog.verbose( LOG_TAG, "Call: " + method + " arg: "+ arg );
		switch(method)
		{
			case "METHOD_RAW_SQL":
				execRawSql( arg );
				break;
			case "METHOD_CLOSE":
				closeConnections();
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
	 * A null selection deletes every row; observers are notified whatever the count.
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
		{
			AppLog.verbose( LOG_TAG, "DELETE: tbl=" + table + " selection=" + selection
				+ " selectionArgs=" + Arrays.toString( selectionArgs ) + " rowsDeleted="
				+ rowsDeleted );
		}
		notifyUriChanged( uri );
		return rowsDeleted;
	}

	@Override
	public String getType( Uri uri )
	{
		return null;
	}

	/**
	 * A failed insert is logged and returns null without notifying; on success the row id is
	 * appended, e.g. id 12 on the NOTES URI gives that URI plus "/12".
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
		catch ( net.sqlcipher.SQLException e )
		{
			AppLog.logException( e );
			return null;
		}
		if ( AppLog.getLevel() >= 5 )
		{
			AppLog.verbose( LOG_TAG, "INSERT: tbl=" + table + " id=" + id );
		}
		notifyUriChanged( uri );
		return Uri.parse( uri.toString() + "/" + id );
	}

	@Override
	public boolean onCreate()
	{
		return true;
	}

	/**
	 * RAW_QUERY_URI runs selection as SQL with the arguments bound, RAW_SQL_URI executes selection
	 * and returns null, and other URIs query their mapped table; the raw routes reject unused
	 * arguments. mySortOrder also goes to checkMainThread, where "LIMIT 1" silences the warning.
	 */
	@Override
	public Cursor query( final Uri uri, String projection[], String selection,
		String mySelectionArgs[], String mySortOrder )
	{
		checkMainThread( mySortOrder );
		if ( uri.equals( RAW_QUERY_URI ) )
		{
			//specify sql in selection, selection mySelectionArgs.
			if ( projection != null || mySortOrder != null )
			{
				throw new IllegalArgumentException();
			}
			return rawQuery3( selection, mySelectionArgs );
		}
		else
		if ( uri.equals( RAW_SQL_URI ) )
		{
			//specify sql in selection. BE CAREFUL.
			if ( projection != null || mySelectionArgs != null || mySortOrder != null )
			{
				throw new IllegalArgumentException();
			}
			execRawSql( selection );
			return null;
		}
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		int uriIndex = URI_MATCHER.match( uri );
		String tableName = tableNameFor( uriIndex );
		builder.setTables( tableName );
		SQLiteDatabase db = getDatabase();
		Cursor cursor = builder.query( db, projection, selection,
			mySelectionArgs, null, null, mySortOrder );
		if ( AppLog.getLevel() >= 5 )
		{
			AppLog.verbose( LOG_TAG, "QUERY: tbl= " + tableName
				+ " selection=" + selection
				+ " selectionArgs=" + Arrays.toString( mySelectionArgs )
				+ " projection=" + Arrays.toString( projection )
				+ " sortOrder=" + mySortOrder + " rows=" + cursor.getCount() );
		}
		// set notification uri so this cursor detects changes on db level.
  		if ( getContext() != null && getContext().getContentResolver() != null )
		{
			cursor.setNotificationUri( getContext().getContentResolver(), uri );
		}
		return cursor;
	}

	/**
	 * An empty selection drops the arguments and updates every row; observers are notified before
	 * logging, even when no row changed.
	 */
	@Override
	public int update( final Uri uri, ContentValues values,
		String selection, String mySelectionArgs[] )
	{
		checkMainThread( null );
		final int uriIndex = URI_MATCHER.match( uri );
		final SQLiteDatabase db = getDatabase();
		String tableName = tableNameFor( uriIndex );
		int rows;
		if ( TextUtils.isEmpty( selection ) )
		{
			rows = db.update( tableName, values, selection, null );
		}
		else
		{
			rows = db.update( tableName, values, selection, mySelectionArgs );
		}
		notifyUriChanged( uri );
		if ( AppLog.getLevel() >= 5 )
		{
			AppLog.verbose( LOG_TAG, "UPDATE: tbl= " + tableName
			+ " selection=" + selection
			+ " selectionArgs=" + Arrays.toString( mySelectionArgs )
			+ " rowsUpdated=" + rows );
		}
		return rows;
	}


	/**
	 * Each constant name is the SQL table name and, upper-cased, its URI path segment.
	 */
	public enum DormedexTable
	{
		bookmarks,
		books,
		files,
		notes,
		pages,
		volumes,
		available_prefixes,
		search_phrases,
		history,
		shiurim,
		volume_cat,
		cat,
		rentals,
		active_subscriptions,
		user_information;

		/**
		 * Same result as DB_Main.tableSource(this).
		 */
		public ModelDbHelper getTableSource()
		{
			return new ModelDbHelper( getUri() );
		}

		public Uri getUri()
		{
			return Uri.parse( DB_Main.CONTENT_URI + "/" +
				name().toUpperCase( Locale.ENGLISH ) );
		}
	}

	/**
	 * Static, so it can be built from closeHelper without a provider instance.
	 */
	private static class DormedexDbHelper extends SQLiteOpenHelper
	{
		// SQLCipher's helper has no getContext(), so the helper keeps the one the scripts are read with
		private final Context context;

		public DormedexDbHelper( Context context )
		{
			// Version 16 matches the last script runScripts runs; loadLibs readies SQLCipher's
			// native libraries before any database is opened.
			super(context, "dormedex.db", null, 16);
			this.context = context;
			SQLiteDatabase.loadLibs( context );
		}

		private Context getContext()
		{
			return context;
		}

		/**
		 * Joins lines until one ends in ";" with no separator, so a statement split across lines
		 * needs its own whitespace. With saveComments false, an unfinished statement in which any
		 * line contains "--" is dropped and reading resumes at the next line; with true, that text
		 * goes to SQLite. An empty tail at end of file, such as a trailing blank line, is skipped,
		 * and a non-empty unterminated tail still runs. SQLCipher errors propagate out of onCreate
		 * or onUpgrade; I/O errors are only printed.
		 */
		public void executeScript( Context context,
			SQLiteDatabase db,
			String filename,
			boolean saveComments )
		{
			try
			{
				InputStream is = context.getAssets().open( filename );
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
							if ( !saveComments && line.contains( "--" ) )
								continue statements;
							String nextLine = reader.readLine();
							if ( nextLine == null )
								break;
							line = line + nextLine;
						}
						if ( !TextUtils.isEmpty( line ) )
						{
							db.execSQL( line );
						}
					}
					catch ( net.sqlcipher.SQLException se )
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
		 * Runs sql/dormedex_N.sql from upToVersion through 16, e.g. an upgrade from 14 runs
		 * scripts 15 and 16.
		 */
		public void runScripts( SQLiteDatabase db, int upToVersion )
		{
			String filename = "sql/dormedex_" + Integer.toString( upToVersion ) + ".sql";
			executeScript( getContext(), db, filename, false);
			if ( upToVersion < 16 )
			{
				runScripts( db, upToVersion + 1 );
			}
		}

		@Override
		public void onCreate( SQLiteDatabase db )
		{
			runScripts( db, 1 );
		}

		/**
		 * newVersion is unused; the chain always ends at script 16.
		 */
		@Override
		public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion )
		{
			runScripts( db, oldVersion + 1 );
		}
	}
}
