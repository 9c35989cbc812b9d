/*
 * Second background step of the clean flow. Using the registration result from
 * DatabaseLoadCallback, it wipes the local database, clears the sample flag and the cached check
 * dates, then asks WebApi.fetchVolumes to refill it, with ImportProgressListener finishing up. A
 * null result, a null token or a failed reset posts ShowImportErrorRunnable instead.
 */
package com.dormedex.digitallibrary;

import R.SessionManager;

import app.data.AppState;
import app.data.LibraryDataStore;
import app.style.WebApi;
import app.ui.PriorityAsyncTask;

/**
 * Resets the database and fetches the volumes again.
 */
class ImportTask extends PriorityAsyncTask<Void, Void, Boolean> {
  final DatabaseLoadCallback callback;
  final WebApi.RegisterResult result;

  ImportTask(DatabaseLoadCallback callback, WebApi.RegisterResult result) {
    this.callback = callback;
    this.result = result;
  }

  @Override
  protected Boolean doInBackground(Void... voids) {
    if (result != null && result.token != null) {

      // The cached values are cleared only after the reset succeeds, so a failed reset leaves the
      // old dates and flag in place.
      boolean deleted = LibraryDataStore.resetDatabase(
          callback.loadTask.fragment.mainActivity);
      if (deleted) {
        SessionManager.getTokenFor(result.token);
        // clear cached values
        AppState.setDownloadedSampleNew(false);
        AppState.setVolumeLastCheckedDate(null);
        AppState.setDafYomiLastCheckedDate(null);
        AppState.setShiurLastCheckedDate(null);
        WebApi.fetchVolumes(callback.loadTask.fragment.mainActivity, callback.loadTask.handler,
            null, 0, 10, false, true, new ImportProgressListener(this));
      } else {
        // Posting to progressView runs the dialog on the UI thread, since this method runs in the
        // background.
        callback.loadTask.fragment.progressView.post(new ShowImportErrorRunnable(this));
      }
    } else {
      callback.loadTask.fragment.progressView.post(new ShowImportErrorRunnable(this));
    }
    return null;
  }
}
