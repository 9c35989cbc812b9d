/*
 * Runs a fixed series of one-off repairs on the app's local data on a background thread, then
 * hands control back to the caller. runMigrations calls the steps in this order: the
 * orphaned-database reset, the move of the database from external storage, the rebuild of the
 * files and search_phrases tables, the clearing of date_modified for mishnah files, and the
 * learning-plan repair. All steps share the activity and a single progress dialog, which the first
 * step that finds work opens and onPostExecute closes. The last two steps record in the
 * db_migrations preferences that they are done, so later runs skip them.
 */
package com.dormedex.digitallibrary.db;

import app.db2.WhereClause;

import R.AppLog;
import R.AppUtils;
import R.IoUtils;
import R.SessionManager;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Environment;

import androidx.appcompat.app.AlertDialog;

import com.dormedex.digitallibrary.MainActivity;
import com.dormedex.digitallibrary.MyApplication;
import com.dormedex.digitallibrary.R;

import app.data.AppState;
import app.data.LearningPlanHelper;
import app.data.LibraryDataStore;

import app.model2.LearningPlan;
import app.model2.LearningPlanItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class DatabaseMigrator {

	/**
	 * Runs on the UI thread, either right after the steps succeed or when the user dismisses the
	 * failure alert.
	 */
	public interface MigrationCallback {
		void onComplete();
	}

	private MainActivity activity;
	/**
	 * Set by showProgress and never reset, so each migrator opens at most one dialog however many
	 * steps call it.
	 */
	private boolean dialogShown;
	private ProgressDialog progressDialog;

	public DatabaseMigrator(MainActivity activity) {
		this.activity = activity;
		this.dialogShown = false;
	}
	
	/**
	 * If an internal database already exists, nothing is copied and copySuccess stays true, so the
	 * external file is just deleted. If the copy throws, the app is reset and the external file is
	 * kept.
	 */
	private void migrateExternalDb() {
		File externalDir = activity.getApplicationContext().getExternalFilesDir("");
	    if (externalDir == null) {
	    	// getExternalFilesDir returns null when shared storage is unavailable, so the path is
	    	// built by hand from the storage root.
	    	externalDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.dormedex.digitallibrary/files");
	    }
		final File externalDbFile = new File(externalDir, "dormedex.db");
		if (externalDbFile.exists()) {
			AppLog.debug("DB_Migrations", "Starting externalDBFix");
			showProgress();
			File newDbFile = activity.getApplicationContext().getDatabasePath("dormedex.db");
			
			boolean copySuccess = true;
			if (!newDbFile.exists()) {
				FileInputStream extStream = null;
				FileOutputStream intStream = null;
				try {
					extStream = new FileInputStream(externalDbFile);
					intStream = new FileOutputStream(newDbFile);
					IoUtils.copyStream(extStream, intStream, null);
				} catch (IOException ex) {
					AppLog.reportException(ex, true);
					copySuccess = false;
				} finally {
					IoUtils.closeQuietly(extStream);
					IoUtils.closeQuietly(intStream);
				}
			}

			if (copySuccess) {
				externalDbFile.delete();
			} else {
				AppLog.debug("DB_Migrations", "copy db failed, resetting app");
				resetApp();
			}
		}
	}

	/**
	 * Repairs non-deleted plans whose type is "2" and pace type is "mishnah" when they hold one
	 * specific item. Starting at that item's date, it rewrites each day's stored filenames to
	 * match what LearningPlanHelper builds now, and deletes every item from the first date the
	 * helper builds nothing for. The done flag is written after a repaired plan or a matching plan
	 * without the item. A null date or an exception leaves the flag unset, so the repair is tried
	 * again on the next run.
	 */
	private void runLearningPlanFix() {
		final String PREFS_LP_CALCULATION_FIX = "learning_plan_calculation_fix_migration_ran";
		SharedPreferences prefs = activity.getSharedPreferences("db_migrations", Context.MODE_PRIVATE);
		if (prefs.getBoolean(PREFS_LP_CALCULATION_FIX, false)) { return; }

		AppLog.debug("DB_Migrations", "Running learning_plan_calculation_fix Migration");

		WhereClause where = new WhereClause("is_deleted = ?", "0");
		ArrayList<LearningPlan> plans = DB_Bnh.tableSource(DB_Bnh.BnhTable.LEARNING_PLAN).query(
				LearningPlan.class, activity, where.getSelection(), where.getSelectionArgs(), null);

		LearningPlanHelper helper = new LearningPlanHelper(MyApplication.fromContext(activity));
		for (LearningPlan lp : plans) {
			if (lp.type.equals("2") && lp.paceType.equals("mishnah")) {
				//this is a mishnayot learning plan, see if we have something to fix
				where = new WhereClause("learning_plan_id = ? AND date = ? AND filename = ?",
						lp.learningPlanId, "2022-03-14", "mis-org-03-05-09");
				ArrayList<LearningPlanItem> items = DB_Bnh.tableSource(DB_Bnh.BnhTable.LEARNING_PLAN_ITEM).query(
						LearningPlanItem.class, activity, where.getSelection(), where.getSelectionArgs(), null);
				if (items.size() > 0) {
					Date dt = items.get(0).getDate(activity);
					if (dt == null) { continue; }
					LearningPlanItem li;
					try {
						// The provider gets METHOD_TRANS_SUCCESS only after the whole walk, and
						// METHOD_TRANS_FINISH from finally on every path, so a failure partway
						// through never sends the success call.
						activity.getContentResolver().call(DB_Bnh.CONTENT_URI,
								"METHOD_TRANS_BEGIN", null, null);

						Calendar c = Calendar.getInstance();
						c.setTime(dt);
						ArrayList<LearningPlanItem> adjustedPlanItems = helper.buildMishnahItemsForDate(c);
						// Advances one day per pass from the matched item's date. The only exits
						// are the break below or an exception.
						while (true) {
							WhereClause current = new WhereClause("learning_plan_id = ? AND date = ?",
									lp.learningPlanId, helper.isoDateFormat.format(c.getTime())).orderBy("sort_order");
							ArrayList<LearningPlanItem> currentPlanItems = DB_Bnh.tableSource(DB_Bnh.BnhTable.LEARNING_PLAN_ITEM).query(
									LearningPlanItem.class, activity, current.getSelection(), current.getSelectionArgs(), current.getOrderBy());
							// Only days where both lists hold exactly two items are edited, and
							// sort_order decides which stored item gets which rebuilt filename.
							// Any other day is left as is, but the walk continues.
							if (adjustedPlanItems.size() == 2 && currentPlanItems.size() == 2) {
								//only change if we're sure we found the correct plan items
								li = currentPlanItems.get(0);
								li.filename = adjustedPlanItems.get(0).filename;
								li.dirty = true;
								DB_Bnh.tableSource(DB_Bnh.BnhTable.LEARNING_PLAN_ITEM).update(activity, li, "learning_plan_item_id", li.learningPlanItemId);

								li = currentPlanItems.get(1);
								li.filename = adjustedPlanItems.get(1).filename;
								li.dirty = true;
								DB_Bnh.tableSource(DB_Bnh.BnhTable.LEARNING_PLAN_ITEM).update(activity, li, "learning_plan_item_id", li.learningPlanItemId);
							}
							//now get next date and see if we need to change/remove those plans
							c.add(Calendar.DATE, 1);
							adjustedPlanItems = helper.buildMishnahItemsForDate(c);
							// For example, if the helper builds items for day N but none for day
							// N+1, day N is the last one rewritten and every stored item dated N+1
							// or later is deleted.
							if (adjustedPlanItems.size() == 0) {
								//we have run past the end of the learning plan
								String[] args = {lp.learningPlanId, helper.isoDateFormat.format(c.getTime())};
								activity.getContentResolver().delete(DB_Bnh.BnhTable.LEARNING_PLAN_ITEM.getUri(),
										"learning_plan_id = ? AND date >= ?", args);
								break;
							}
						}
						activity.getContentResolver().call(DB_Bnh.CONTENT_URI,
								"METHOD_TRANS_SUCCESS", null, null);
						activity.getSharedPreferences("db_migrations", Context.MODE_PRIVATE)
								.edit()
								.putBoolean(PREFS_LP_CALCULATION_FIX, true)
								.apply();

					} catch (Exception ex) {
						AppLog.error("DB_Migrations", ex);
						// This break leaves the plans loop, so later plans are not checked in this
						// run.
						break;
					} finally {
						try {
							activity.getContentResolver().call(DB_Bnh.CONTENT_URI,
									"METHOD_TRANS_FINISH", null, null);
						} catch (Exception ignored) {}
					}
				} else {
					// The flag is set here, but the loop still goes on through the remaining plans
					// in this run.
					activity.getSharedPreferences("db_migrations", Context.MODE_PRIVATE)
							.edit()
							.putBoolean(PREFS_LP_CALCULATION_FIX, true)
							.apply();
				}
			}
		}
	}

	/**
	 * The dialog has to be created on the UI thread because every caller runs on the background
	 * thread.
	 */
	private void showProgress() {
		if (dialogShown) { return; }
		dialogShown = true;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				progressDialog = ProgressDialog.show(activity, null, activity.getString(R.string.please_wait));
			}
		});
	}

	private void resetApp() {
		showProgress();
		SessionManager.clearPrefs();
		LibraryDataStore.resetDatabase(activity);
		AppState.setDownloadedSampleNew(false);
		AppState.setVolumeLastCheckedDate(null);
		AppState.setDafYomiLastCheckedDate(null);
		AppState.setShiurLastCheckedDate(null);
	}
	
	private void fixSecureId() {
		if (SessionManager.hasOrphanedDb()) {
			AppLog.debug("DB_Migrations", "Starting secureIdFix");
			resetApp();
		}
	}

	/**
	 * Clears date_modified on each files row whose filename belongs to a mishnah page, one update
	 * per page. The flag is written even when the cursor is null or empty, so the step never runs
	 * again.
	 */
	private void runV102Migration() {
		//clear date_modified on all mishnah files
		final String PREFS_V102 = "v102_migration_ran";
		SharedPreferences prefs = activity.getSharedPreferences("db_migrations", Context.MODE_PRIVATE);
		if (prefs.getBoolean(PREFS_V102, false)) { return; }

		AppLog.debug("DB_Migrations", "Running v102 Migration");

		ContentValues values = new ContentValues();
		values.putNull("date_modified");

		Cursor c = activity.getContentResolver().query(DB_Main.DormedexTable.pages.getUri(),
				new String[] {"filename"},
				"page_type = ?",
				new String[]{"mishnah"}, null);
		if (c != null && AppUtils.countRows(c) > 0) {
			showProgress();
			while (c.moveToNext()) {
				activity.getContentResolver().update(DB_Main.DormedexTable.files.getUri(), values,
					"filename = ?", new String[] {c.getString(0)});
			}
		}
		IoUtils.closeCursor(c);
		activity.getSharedPreferences("db_migrations", Context.MODE_PRIVATE).edit().putBoolean(PREFS_V102, true).apply();
	}

	private void runVersion3Migration() {
		int count = 0;
		
		//check for files that have no key yet
		try {
			//this query will error if key field doesn't exist
			Cursor c = activity.getContentResolver().query(DB_Main.DormedexTable.files.getUri(),
				new String[]{"id, key"},
				"key IS NULL", null, "id LIMIT 1");
			// The LIMIT sits in the sort-order argument, so count is only ever 0 or 1; if the
			// query throws, count stays 0 and nothing is rebuilt.
			if (c != null) { count = c.getCount(); }
			IoUtils.closeCursor(c);
		} catch (Exception ex) {
			AppLog.logException(ex);
		}
						
		// A single keyless row is enough to recreate both tables and to clear search_date_modified
		// on every page.
		if (count > 0) {
			AppLog.debug("DB_Migrations", "Starting version3Migrate");
			
			showProgress();
			
			//flush table contents
			DB_Main.DormedexTable.files.getTableSource().recreate(activity);
			DB_Main.DormedexTable.search_phrases.getTableSource().recreate(activity);
	        
			//set search_date_modified to null on all pages
			ContentValues values = new ContentValues();
			values.put("search_date_modified", (String)null);
			activity.getContentResolver().update(DB_Main.DormedexTable.pages.getUri(), values, null, null);
		}
	}

	/**
	 * AsyncTask has to be started from the UI thread. The first step that throws stops the rest
	 * and shows a failure alert, and the callback runs in either case.
	 */
	public void runMigrations(final MigrationCallback callback) {
		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
			protected Boolean doInBackground(Void... voids) {
				try {
					fixSecureId();
					migrateExternalDb();
					runVersion3Migration();
					runV102Migration();
					runLearningPlanFix();
				} catch (Exception ex) {
					AppLog.logError("DB_Migrations", ex, true);
					return false;
				}
				return true;
			}
			protected void onPostExecute(Boolean result) {
				// The dialog exists only if some step called showProgress.
				if (dialogShown && progressDialog != null) {
					progressDialog.dismiss();
				}
				if (result) {
					callback.onComplete();
				} else {
					new AlertDialog.Builder(activity)
						.setTitle(R.string.title_alert_failed)
						.setMessage(R.string.alert_app_recovery)
						.setOnDismissListener(new DialogInterface.OnDismissListener() {
							public void onDismiss(DialogInterface dialog) {
								callback.onComplete();
							}
						})
						.create().show();
				}
			}
		};
		task.execute((Void) null);
	}
}
