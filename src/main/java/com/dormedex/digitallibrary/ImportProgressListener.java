/*
 * Finishes the clean flow once WebApi.fetchVolumes reports current equal to total. It may start a
 * sample download, then queues navigation to LibraryFragment, a drawer close and the overlay hide
 * on the UI thread. Reports before completion are ignored.
 */
package com.dormedex.digitallibrary;

import R.AppUtils;

import app.data.AppState;
import app.style.ProgressListener;

/**
 * Callback for building the library after sync/reset. Hides the progress wall when complete.
 */
class ImportProgressListener implements ProgressListener {
  final ImportTask importTask;

  ImportProgressListener(ImportTask importTask) {
    this.importTask = importTask;
  }

  @Override
  public boolean onProgress(float current, float total,
      ProgressDetail detail) {
    if (current == total) {
      // The sample download starts at most once per reset, because the flag set below stays true
      // until ImportTask clears it again. With no sku the flag stays false, so a later completion
      // can still try.
      if (!AppState.isDownloadedSampleNew() && AppUtils.isNetworkConnected(
          importTask.callback.loadTask.fragment.mainActivity)) {
        String sampleSku = AppState.getSampleSku();
        if (sampleSku != null) {
          importTask.callback.loadTask.fragment.mainActivity.startDownloadService(
              8, sampleSku);
          AppState.setDownloadedSampleNew(true);
        }
      }
      importTask.callback.loadTask.fragment.mainActivity.runOnUiThread(
          new NavigateToFragmentRunnable(this));
      importTask.callback.loadTask.fragment.mainActivity.runOnUiThread(
          new RefreshDisplayRunnable(this));
      importTask.callback.loadTask.fragment
          .progressView.post(new HideProgressRunnable(this));
    }
    return true;
  }
}
