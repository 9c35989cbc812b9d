/*
 * Watches volume download progress. When the current value equals the maximum, it clears the
 * loading flag. On the first such completion with a network connection, it starts one download per
 * comma-separated sample SKU.
 */
package com.dormedex.digitallibrary;

import R.AppUtils;

import app.data.AppState;

import app.style.ProgressListener;

class DownloadProgressListener implements ProgressListener {
    final DownloadTask task;

    DownloadProgressListener(DownloadTask task) {
        this.task = task;
    }

    @Override
    public boolean onProgress(float curProgress, float maxProgress, ProgressDetail detail) {
        if (curProgress == maxProgress) {
            task.callback.activity.getViewModel().loading.postValue(false);
            if (!AppState.isDownloadedSampleNew() && AppUtils.isNetworkConnected(task.callback.activity)) {
                String sampleSku = AppState.getSampleSku();
                if (sampleSku != null) {
                    for (String next : sampleSku.split(",")) {
                        task.callback.activity.startDownloadService(1, next);
                    }
                    // The flag is set only after the SKUs are queued. If the SKU string is null,
                    // the flag stays false and a later completion checks again.
                    AppState.setDownloadedSampleNew(true);
                }
            }
        }
        return true;
    }
}
