/*
 * Queued through runOnUiThread by ImportProgressListener, right after navigation to
 * LibraryFragment is queued. The null check skips the call when the fragment's mainActivity field
 * is null.
 */
package com.dormedex.digitallibrary;

/**
 * Closes the drawer when the database build has finished.
 */
class RefreshDisplayRunnable implements Runnable {
  final ImportProgressListener progressListener;

  RefreshDisplayRunnable(ImportProgressListener progressListener) {
    this.progressListener = progressListener;
  }

  @Override
  public void run() {
    MainActivity activity =
        progressListener.importTask.callback.loadTask.fragment.mainActivity;
    if (activity != null) {
      activity.closeDrawer();
    }
  }
}
