/*
 * Opens a database through SQLiteOpenHelper and builds or upgrades its schema by running numbered
 * SQL scripts from assets, one script per version. onCreate and onUpgrade both hand off to
 * runMigrations, which executes sql/<prefix>_<n>.sql for each n from the starting version up to
 * the configured one, in ascending order. The second constructor wraps the context in
 * AssetDatabaseContext, so a prefilled database is copied from assets before the helper opens it.
 * The unwrapped context is kept for reading the scripts.
 */
package app.db2;

import R.AppLog;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Extended {@link SQLiteOpenHelper} to examine 'assets' directly.
 * Depending on the version, will execute sql files in order.
 */
class DatabaseOpenHelper extends SQLiteOpenHelper {

	private final String assetPrefix;

	private final int version;

	private final boolean loadSqlAssets;

	private Context context;


	DatabaseOpenHelper(Context context, String fileName, String assetPrefix,
			int version, boolean loadSqlAssets) {

		super(context, fileName, null, version);

		this.assetPrefix = assetPrefix;
		this.version = version;
		this.context = context;
		this.loadSqlAssets = loadSqlAssets;
	}


	DatabaseOpenHelper(Context context, String fileName, String assetPrefix,
			int version, boolean loadSqlAssets, String assetName, int assetVersion) {

		super(new AssetDatabaseContext(context, assetName, assetVersion),
				fileName, null, version);

		this.assetPrefix = assetPrefix;
		this.version = version;
		this.context = context;
		this.loadSqlAssets = loadSqlAssets;
	}


	private void executeSqlFile(Context pContext, SQLiteDatabase pDatabase, String pFilePath) {

		AppLog.debug("RbDbSQLiteOpenHelper", "Executing SQL file: " + pFilePath);

		BufferedReader in;

		try {
			InputStream inputStream = pContext.getAssets().open(pFilePath);
			in = new BufferedReader(new InputStreamReader(inputStream));

			String line;
			String sql;

			lines:
			while ((line = in.readLine()) != null) {

				try {
					// construct line piece by piece until it ends with a semi colon
					while (!line.endsWith(";")) {

						// statements containing a comment marker are skipped
						if (line.contains("--")) {
							continue lines;
						}

						sql = in.readLine();
						if (sql == null) break;

						line += sql;
					}

					AppLog.debug("RbDbSQLiteOpenHelper", "Executing SQL: " + line);
					pDatabase.execSQL(line);

				} catch (SQLException e) {
					e.printStackTrace();
					AppLog.error("RbDbSQLiteOpenHelper", "SQLException", e);
					// SQLiteOpenHelper runs onCreate and onUpgrade inside a transaction, so
					// rethrowing rolls the step back and the new version is not recorded.
					throw e;
				}
			}

		} catch (IOException e) {
			AppLog.error("RbDbSQLiteOpenHelper", "IOException", e);
			e.printStackTrace();
		}
	}


	private void runMigrations(SQLiteDatabase db, int targetVersion) {

		if (loadSqlAssets) {
			// With version 3, onCreate runs prefix_1, prefix_2 and prefix_3, while onUpgrade from
			// version 1 runs prefix_2 and then prefix_3.
			String p = "sql/" + assetPrefix + "_" + Integer.toString(targetVersion) + ".sql";
			executeSqlFile(context, db, p);
		}

		if (targetVersion < version) {
			runMigrations(db, targetVersion + 1);
		}
	}


	@Override
	public void onCreate(SQLiteDatabase db) {

		runMigrations(db, 1);
	}


	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		runMigrations(db, oldVersion + 1);
	}

}
