package com.dormedex.digitallibrary;

import android.view.View;

/**
 * Hides the progress view when the database build has finished.
 */
class HideProgressRunnable implements Runnable {
  final ImportProgressListener progressListener;

  HideProgressRunnable(ImportProgressListener progressListener) {
    this.progressListener = progressListener;
  }

  @Override
  public void run() {
    // Must run on the UI thread. It reaches the fragment's overlay through the chain of task
    // references.
    progressListener.importTask.callback.loadTask
        .fragment.progressView.setVisibility(View.GONE);
  }
}
