/*
 * Posted to the progress overlay by ImportTask when registration gives no token or the reset
 * fails. It shows the alert built from three string resources, then hides the overlay so the
 * screen can be used again.
 */
package com.dormedex.digitallibrary;

import android.view.View;

import R.AlertHelper;

/**
 * Shows an error dialog
 */
class ShowImportErrorRunnable implements Runnable {
  final ImportTask importTask;

  ShowImportErrorRunnable(ImportTask importTask) {
    this.importTask = importTask;
  }

  @Override
  public void run() {
    AlertHelper.showDialog(importTask.callback.loadTask.fragment.mainActivity,
        R.string.networkError, R.string.databaseLoadingErrorText,
        R.string.todaysLearningCaptchaError);
    importTask.callback.loadTask
        .fragment.progressView.setVisibility(View.GONE);
  }
}
