/*
 * Database management screen in the sidebar: each toolbar button opens a confirmation dialog, and
 * its positive button starts one long operation. Every operation shows the activity-wide progress
 * overlay, sets cancellable and stores its task in currentTask. Completion callbacks post to
 * progressView to hide the overlay, and isBackHandled reads the overlay's visibility to decide
 * whether back cancels the task or is swallowed. The clean operation runs through
 * DatabaseLoadTask, DatabaseLoadCallback, ImportTask and ImportProgressListener, which reach
 * progressView and currentTask through the fragment reference. The screen also shows the data
 * directory size, computed in the background.
 */
package com.dormedex.digitallibrary;

import app.ui.PriorityAsyncTask;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zenrirex.app.managed.CustomManagedFragment;
import com.zenrirex.widget.AutoFitTextView;

import app.data.LibraryDataStore;
import app.data.PageXmlParser;
import app.style.ProgressListener;
import app.style.WebApi;

import java.text.NumberFormat;

public class SidebarDatabaseFragment extends AppFragment2 {

  private Button exportButton;
  private Button restoreButton;
  private Button downloadButton;
  private Button syncButton;
  private TextView memoryUsageText;
  private Button resetButton;
  private Button reindexButton;
  private Button cleanButton;

  private ViewGroup buttonContainer;
  private Button homeButton;
  private AutoFitTextView titleText;
  private Button helpButton;

  /**
   * Package-private so the clean-flow helper classes can post to it and hide it. It is found in
   * the activity layout, not in this fragment's view.
   */
  View progressView;
  private TextView statusText;
  private TextView progressPercentText;
  /**
   * Opened in a web view when the toolbar's right button is clicked.
   */
  private String categoryUrl = "http://help.example/category/18/";

  // the task currently running; cancelled on back when cancellable.
  PriorityAsyncTask currentTask;
  // used to determine if we can cancel a currently running task.
  private boolean cancellable;

  @Override
  protected View onCreateManagedView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_sidebar_db, container, false);
  }

  /**
   * Rebinds every view and listener on each state restore, then starts a new size calculation, so
   * the memory line shows the loading text again until that finishes.
   */
  @Override
  protected void onRestoreManagedState(Bundle savedInstanceState,
      CustomManagedFragment.StateFlags changes) {
    super.onRestoreManagedState(savedInstanceState, changes);

    exportButton = (Button) findViewByIdSafe(R.id.exportButton);
    restoreButton = (Button) findViewByIdSafe(R.id.restoreButton);
    downloadButton = (Button) findViewByIdSafe(R.id.downloadButton);
    syncButton = (Button) findViewByIdSafe(R.id.syncButton);
    memoryUsageText = (TextView) findViewByIdSafe(R.id.memoryUsageText);
    resetButton = (Button) findViewByIdSafe(R.id.resetButton);
    reindexButton = (Button) findViewByIdSafe(R.id.reindexButton);
    cleanButton = (Button) findViewByIdSafe(R.id.cleanButton);

    buttonContainer = (ViewGroup) findViewByIdSafe(R.id.bottomToolbar);
    homeButton = (Button) findViewByIdSafe(R.id.homeButton);
    titleText = (AutoFitTextView) findViewByIdSafe(R.id.titleTextView);
    helpButton = (Button) findViewByIdSafe(R.id.rightButton);
    // The toolbar's right button becomes the help button, and ButtonClickListener maps its id to
    // opening categoryUrl.
    helpButton.setVisibility(View.VISIBLE);

    // These three views are looked up on the activity, so every operation and every helper class
    // shares the same overlay.
    progressView = mainActivity.findViewById(R.id.databaseProgressOverlay);
    statusText = (TextView) mainActivity.findViewById(R.id.databaseStatusText);
    progressPercentText = (TextView) mainActivity.findViewById(R.id.databaseProgressPercentText);

    // One listener serves all buttons and tells them apart by view id.
    ButtonClickListener listener = new ButtonClickListener();
    // set listeners on buttons so we can catch button clicks
    for (int i = 0; i < buttonContainer.getChildCount(); i++) {
      View view = buttonContainer.getChildAt(i);
      // Only Button and ImageButton children get the listener, and other toolbar children stay
      // unhandled.
      if (view instanceof Button || view instanceof ImageButton) {
        view.setOnClickListener(listener);
      }
    }
    // set title
    ((TextView) findViewByIdSafe(R.id.titleTextView)).setText(R.string.databaseManagementTitle);

    // set listeners
    exportButton.setOnClickListener(listener);
    // If a button is also a toolbar child, this call just replaces its listener with the same one.
    restoreButton.setOnClickListener(listener);
    downloadButton.setOnClickListener(listener);
    syncButton.setOnClickListener(listener);
    resetButton.setOnClickListener(listener);
    reindexButton.setOnClickListener(listener);
    cleanButton.setOnClickListener(listener);

    // Placeholder until the background task below delivers the size.
    memoryUsageText.setText(mainActivity.getString(R.string.directoryMemoryUsage)
        + mainActivity.getString(R.string.loading));
    PriorityAsyncTask<Void, Void, Float> task =
        new PriorityAsyncTask<Void, Void, Float>() {
          @Override
          protected Float doInBackground(Void... voids) {
            // Dividing twice by 1024 turns a byte count into megabytes, e.g. 3,670,016 → 3.5.
            float sizeInMegabytes = LibraryDataStore.getDataDirSize() / 1024.0F / 1024.0F;
            return sizeInMegabytes;
          }

          @Override
          protected void onResult(Float sizeInMegabytes) {
            // Uses the default locale's number format with at most two decimals, e.g. 1.23456 →
            // "1.23", so the separators follow the device locale.
            NumberFormat fmt = NumberFormat.getNumberInstance();
            fmt.setMaximumFractionDigits(2);
            memoryUsageText.setText(mainActivity.getString(R.string.directoryMemoryUsage)
                + fmt.format(sizeInMegabytes) + " MB");
          }
        };
    task.executeUrgent((Void)null);
  }

  /**
   * Confirms before resetDatabase, and cancel only dismisses the dialog.
   */
  private void showResetConfirmDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
    builder.setTitle(R.string.resetDatabaseConfirmDialogTitle);
    builder.setMessage(R.string.resetDatabaseConfirmDialogMessage);
    builder.setPositiveButton(
        R.string.buttonLabelSubmit,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            resetDatabase();
          }
        });
    builder.setNegativeButton(
        R.string.buttonLabelCancel,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        });
    AlertDialog dialog = builder.create();
    dialog.show();
  }

  /**
   * Confirms before syncDatabase, which resets the search index and then rebuilds it with
   * importArchive.
   */
  private void showSyncConfirmDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
    builder.setTitle(R.string.syncDatabaseConfirmDialogTitle);
    builder.setMessage(R.string.syncDatabaseConfirmDialogMessage);
    builder.setPositiveButton(
        R.string.buttonLabelSubmit,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            syncDatabase();
          }
        });
    builder.setNegativeButton(
        R.string.buttonLabelCancel,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        });
    AlertDialog dialog = builder.create();
    dialog.show();
  }

  /**
   * Reached from cleanButton. Confirming runs cleanDatabase, which starts the registration, reset
   * and re-download chain of helper classes.
   */
  private void showDownloadConfirmDialog(boolean isRestore) {
    AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
    builder.setTitle(R.string.downloadDatabaseConfirmDialogTitle);
    builder.setMessage(R.string.cleanDatabaseConfirmDialogMessage);
    builder.setPositiveButton(
        R.string.buttonLabelSubmit,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            cleanDatabase();
          }
        });
    builder.setNegativeButton(
        R.string.buttonLabelCancel,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        });
    AlertDialog dialog = builder.create();
    dialog.show();
  }

  /**
   * Reached from reindexButton. Confirming runs downloadDatabase, which clears history through
   * LibraryDataStore.clearHistoryAsync and reloads the sidebar.
   */
  private void showReindexConfirmDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
    builder.setTitle(R.string.reindexDialogTitle);
    builder.setMessage(R.string.reindexDatabaseConfirmDialogMessage);
    builder.setPositiveButton(
        R.string.buttonLabelSubmit,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            downloadDatabase();
          }
        });
    builder.setNegativeButton(
        R.string.buttonLabelCancel,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        });
    AlertDialog dialog = builder.create();
    dialog.show();
  }

  /**
   * Reached from restoreButton. Confirming runs restoreDatabase, a search index reset with no
   * rebuild afterwards.
   */
  private void showExportConfirmDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
    builder.setTitle(R.string.restoreDatabaseConfirmDialogTitle);
    builder.setMessage(R.string.exportDatabaseConfirmDialogMessage);
    builder.setPositiveButton(
        R.string.buttonLabelSubmit,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            restoreDatabase();
          }
        });
    builder.setNegativeButton(
        R.string.buttonLabelCancel,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        });
    AlertDialog dialog = builder.create();
    dialog.show();
  }

  /**
   * Reached from downloadButton. Confirming runs importArchive directly, with no preparation step.
   */
  private void showImportConfirmDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
    builder.setTitle(R.string.importDatabaseConfirmDialogTitle);
    builder.setMessage(R.string.importDatabaseConfirmDialogMessage);
    builder.setPositiveButton(
        R.string.buttonLabelSubmit,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            importArchive();
          }
        });
    builder.setNegativeButton(
        R.string.buttonLabelCancel,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        });
    AlertDialog dialog = builder.create();
    dialog.show();
  }

  /**
   * Runs LibraryDataStore.vacuumAsync behind a non-cancellable overlay with the percent text
   * hidden, so back is swallowed until the callback hides the overlay, whatever status or result
   * it gets.
   */
  private void resetDatabase() {
    cancellable = false;
    statusText.setText(R.string.resettingDatabase);
    progressPercentText.setText("");
    progressPercentText.setVisibility(View.GONE);
    progressView.setVisibility(View.VISIBLE);
    WebApi.Callback<Boolean> vacuumCallback =
        new WebApi.Callback<Boolean>() {
          @Override
          public void onComplete(int statusCode, Boolean result) {
            // Posting to progressView runs the hide on the UI thread, whichever thread delivers
            // the callback.
            progressView.post(
                new Runnable() {
                  @Override
                  public void run() {
                    progressView.setVisibility(View.GONE);
                  }
                });
          }
        };

    currentTask = LibraryDataStore.vacuumAsync(mainActivity, vacuumCallback);
  }

  /**
   * Two phases: first the non-cancellable search index reset, then importArchive from its
   * callback, regardless of statusCode or the Boolean. importArchive switches the overlay to
   * cancellable percent mode and replaces currentTask with the build task.
   */
  private void syncDatabase() {
    cancellable = false;
    statusText.setText(R.string.syncingDatabase);

    progressPercentText.setText("");
    progressPercentText.setVisibility(View.GONE);
    progressView.setVisibility(View.VISIBLE);

    WebApi.Callback<Boolean> reindexCallback =
        new WebApi.Callback<Boolean>() {
          @Override
          public void onComplete(int statusCode, Boolean shouldClean) {
            // The overlay stays visible between the phases, because this callback never hides it.
            importArchive();
          }
        };
    currentTask = LibraryDataStore.resetSearchIndexAsync(mainActivity, reindexCallback);
  }

  /**
   * Starts the clean chain, in which DatabaseLoadTask registers the device and its callback
   * replaces currentTask with ImportTask, whose listener or error runnable later hides the
   * overlay. The whole chain stays non-cancellable.
   */
  private void cleanDatabase() {
    cancellable = false;
    statusText.setText(R.string.cleaningDatabase);

    progressPercentText.setText("");
    progressPercentText.setVisibility(View.GONE);
    progressView.setVisibility(View.VISIBLE);
    // Created on the UI thread, since this runs from a dialog click, and ImportTask later hands it
    // to WebApi.fetchVolumes.
    Handler handler = new Handler();
    DatabaseLoadTask task = new DatabaseLoadTask(this, handler);
    currentTask = task.executeUrgent((Void)null);
  }

  /**
   * Clears history through LibraryDataStore.clearHistoryAsync. On completion it reloads the
   * sidebar and then hides the overlay, both regardless of status or result.
   */
  private void downloadDatabase() {
    cancellable = false;
    statusText.setText(R.string.reindexingDatabase);

    progressPercentText.setText("");
    progressPercentText.setVisibility(View.GONE);
    progressView.setVisibility(View.VISIBLE);

    WebApi.Callback<Boolean> rebuildCallback =
        new WebApi.Callback<Boolean>() {
          @Override
          public void onComplete(int statusCode, Boolean result) {
            mainActivity.reloadSidebar();
            progressView.post(
                new Runnable() {
                  @Override
                  public void run() {
                    progressView.setVisibility(View.GONE);
                  }
                });
          }
        };
    currentTask = LibraryDataStore.clearHistoryAsync(mainActivity, rebuildCallback);
  }

  /**
   * Same search index reset as the first phase of syncDatabase, with the same status text, but its
   * callback only hides the overlay, so no rebuild follows.
   */
  private void restoreDatabase() {
    cancellable = false;
    statusText.setText(R.string.syncingDatabase);

    progressPercentText.setText("");
    progressPercentText.setVisibility(View.GONE);
    progressView.setVisibility(View.VISIBLE);

    WebApi.Callback<Boolean> reindexCallback =
        new WebApi.Callback<Boolean>() {
          @Override
          public void onComplete(int statusCode, Boolean shouldClean) {
            progressView.post(
                new Runnable() {
                  @Override
                  public void run() {
                    progressView.setVisibility(View.GONE);
                  }
                });
          }
        };
    currentTask = LibraryDataStore.resetSearchIndexAsync(mainActivity, reindexCallback);
  }

  /**
   * The only cancellable operation. PageXmlParser.buildSearchIndex reports progress, each report
   * posts a percent update, and the report where current equals total also posts the overlay hide.
   * Because cancellable is set first, a back press during the build cancels it through
   * isBackHandled.
   */
  private void importArchive() {
    cancellable = true;
    statusText.setText(R.string.refreshingDatabase);

    progressView.setVisibility(View.VISIBLE);
    // Starts at 0%, so a value left from an earlier run is not shown before the first report.
    progressPercentText.setText("0%");
    progressPercentText.setVisibility(View.VISIBLE);
    currentTask =
        PageXmlParser.buildSearchIndex(
            mainActivity,
            true,
            new ProgressListener() {
              @Override
              public boolean onProgress(
                  final float current, final float total, ProgressListener.ProgressDetail detail) {
                progressPercentText.post(
                    new Runnable() {
                      @Override
                      public void run() {
                        // e.g. current 37 and total 200 give 18.5, and the cast truncates it to
                        // 18%. When current and total are both 0, the division gives NaN, which
                        // casts to 0, so 0% shows and the overlay is hidden.
                        float fraction = (current / total) * 100;
                        int percent = (int) fraction;
                        progressPercentText.setText(percent + "%");
                        progressPercentText.setVisibility(View.VISIBLE);
                      }
                    });

                // Completion is found by exact float equality, so the final report must pass total
                // as current.
                if (current == total) {
                  progressView.post(
                      new Runnable() {
                        @Override
                        public void run() {
                          progressView.setVisibility(View.GONE);
                        }
                      });
                }
                return true;
              }
            });
  }

  @Override
  public boolean isBackHandled() {
    // currentTask is never cleared when a task finishes, so the overlay's visibility tells whether
    // a task is still running.
    if (currentTask != null && progressView.getVisibility() == View.VISIBLE) {
      // only cancel backstack if we can cancel.
      if (cancellable) {
        // The overlay is hidden after cancelling, so later back presses skip this branch even
        // though currentTask stays set.
        currentTask.cancel(true);
        progressView.setVisibility(View.GONE); // remove the progress spinner
        return super.isBackHandled();
      } else {
        // if we're not cancellable, don't allow back navigation.
        return true;
      }
    } else {
      return super.isBackHandled();
    }
  }

  /**
   * A fixed identifier rather than a string resource, and getScreenName returns the same value.
   */
  @Override
  public String getScreenTitle() {
    return "SidebarDBManagementFragment";
  }

  @Override
  public String getScreenName() {
    return "SidebarDBManagementFragment";
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  /** Handles button clicks. */
  private class ButtonClickListener implements View.OnClickListener {

    @Override
    public void onClick(View view) {
      // restoreButton → restoreDatabase, downloadButton → importArchive, syncButton →
      // syncDatabase, resetButton → resetDatabase, reindexButton → downloadDatabase, cleanButton →
      // cleanDatabase, each through its dialog. Ids not listed are ignored.
      switch (view.getId()) {
        case R.id.exportButton:
          // Export skips confirmation and goes straight to the storage chooser.
          AppDirectory.showStorageChooser(mainActivity);
          break;
        case R.id.restoreButton:
          showExportConfirmDialog();
          break;
        case R.id.downloadButton:
          showImportConfirmDialog();
          break;
        case R.id.syncButton:
          showSyncConfirmDialog();
          break;
        case R.id.resetButton:
          showResetConfirmDialog();
          break;
        case R.id.reindexButton:
          showReindexConfirmDialog();
          break;
        case R.id.cleanButton:
          showDownloadConfirmDialog(false);
          break;
        case R.id.homeButton:
          goHome();
          break;
        case R.id.rightButton:
          mainActivity.openWebView(categoryUrl);
          break;
      }
    }
  }
}
