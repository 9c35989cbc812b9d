/*
 * Fetches volumes in the background, reporting progress through a DownloadProgressListener. When
 * the fetch finishes, it shows the default splash if a load is pending and then starts the
 * download service with argument 2.
 */
package com.dormedex.digitallibrary;

import app.style.WebApi;

import app.ui.PriorityAsyncTask;

class DownloadTask extends PriorityAsyncTask<Void, Void, Void> {

    final DownloadCallback callback;
    final WebApi.RegisterResult result;

    DownloadTask(DownloadCallback callback, WebApi.RegisterResult result) {
        this.callback = callback;
        this.result = result;
    }

    @Override
    protected Void doInBackground(Void... params) {
        return downloadInBackground(params);
    }

    @Override
    protected void onResult(Void result) {
        onDownloadFinished(result);
    }

    protected Void downloadInBackground(Void... params) {
        // The listener reaches the activity through this task's callback field, so that field must
        // be set before the fetch starts.
        WebApi.fetchVolumes(callback.activity, callback.handler, null, 0, 10, false, true, new DownloadProgressListener(this));
        return null;
    }

    protected void onDownloadFinished(Void result) {
        if (callback.activity.pendingLoad) {
            callback.activity.showDefaultSplash();
        }
        callback.activity.startDownloadService(2, null);
    }
}
