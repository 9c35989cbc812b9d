/*
 * Copies a prefilled SQLite file from the app's assets into the database directory before Android
 * opens it. Both entry points resolve the real path through the base context and then call
 * copyAssetIfMissing: getDatabasePath serves newer SQLiteOpenHelper versions and
 * openOrCreateDatabase serves older ones. The copy runs only when the file is absent, so a
 * database that already exists is left as is, even if the asset changes.
 */
package app.db2;

import R.AppLog;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * {@link ContextWrapper} designed to load SQLite3 Database,
 * from an asset source and enable {@link SQLiteOpenHelper}
 * to use
 * <p>
 * <p>
 * Upon call to {@link android.database.sqlite.SQLiteOpenHelper#getWritableDatabase()} or
 * {@link android.database.sqlite.SQLiteOpenHelper#getReadableDatabase()}, the system
 * call {@link android.content.ContextWrapper#openOrCreateDatabase(String, int, SQLiteDatabase.CursorFactory)}
 */
public class AssetDatabaseContext extends ContextWrapper {

	private final String assetName;

	private final int version;


	/**
	 * Construct the {@link AssetDatabaseContext}
	 *
	 * @param base non-null {@link Context}, used for {@link AssetManager} calls
	 * @param assetName asset filename, housed under 'assets' directory
	 * @param version version of the {@link SQLiteDatabase}
	 */
	public AssetDatabaseContext(Context base, String assetName, int version) {

		super(base);

		this.assetName = assetName;
		this.version = version;
	}


	/**
	 * Utility method to consume an {@link InputStream}
	 */
	private void copyStream(InputStream is, OutputStream os) throws IOException {

		byte[] buffer = new byte[1024];
		int read;

		// read returns -1 at end of stream, which ends the loop, and each chunk of up to 1024
		// bytes is written using only the count actually read.
		while ((read = is.read(buffer)) > 0) {
			os.write(buffer, 0, read);
		}
	}


	/**
	 * SQLiteOpenHelper on API 28+ opens the file from {@link #getDatabasePath(String)} and no
	 * longer calls openOrCreateDatabase, so the copy happens here as well.
	 */
	@Override
	public File getDatabasePath(String name) {

		File databaseFile = super.getDatabasePath(name);
		copyAssetIfMissing(databaseFile);
		return databaseFile;
	}


	@Override
	public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler) {

		copyAssetIfMissing(super.getDatabasePath(name));
		return super.openOrCreateDatabase(name, mode, factory);
	}


	private void copyAssetIfMissing(File databaseFile) {

		InputStream is;
		FileOutputStream os;

		if (!databaseFile.exists()) {

			try {
				// On a fresh install the database directory may not exist yet, and
				// FileOutputStream cannot create missing parent directories.
				if (!databaseFile.getParentFile().exists())
					databaseFile.getParentFile().mkdirs();

				// throw exception if assetName is not in /assets dir
				is = getAssets().open(assetName);
				os = new FileOutputStream(databaseFile);

				copyStream(is, os);

				os.flush();
				os.close();

				is.close();

			} catch (IOException e) {
				// Removing the partly written file makes the next open try the copy again rather
				// than open a truncated database. The IOException is rethrown unchecked because
				// the overridden methods cannot declare it.
				databaseFile.delete();
				AppLog.logException(e);
				throw new IllegalStateException("Could not copy " + assetName, e);
			}
		}
	}
}
