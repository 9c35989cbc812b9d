/*
 * Queued through runOnUiThread by ImportProgressListener after a completed import. It opens
 * LibraryFragment with no arguments, and the null check skips navigation when the fragment's
 * mainActivity field is null.
 */
package com.dormedex.digitallibrary;

/**
 * Shows the library fragment when the database has been sync'd/reloaded.
 */
class NavigateToFragmentRunnable implements Runnable {
  final ImportProgressListener progressListener;

  NavigateToFragmentRunnable(ImportProgressListener progressListener) {
    this.progressListener = progressListener;
  }

  @Override
  public void run() {
    MainActivity activity =
        progressListener.importTask.callback.loadTask.fragment.mainActivity;
    if (activity != null) {
      activity.openFragmentDefault(
          LibraryFragment.class, null);
    }
  }
}
