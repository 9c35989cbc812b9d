/*
 * Handles the result of a web registration request. If the request returns a token, it runs the
 * follow-up reporting and sync calls and starts a DownloadTask. Otherwise it clears the loading
 * flag and shows an error dialog.
 */
package com.dormedex.digitallibrary;

import android.os.Handler;

import R.SessionManager;

import app.style.WebApi;

import com.dormedex.digitallibrary.ecosystem.fcm.AppFirebaseMessagingService;

import reporting.PurchaseReporter;

class DownloadCallback implements WebApi.Callback {
    final MainActivity activity;
    final Handler handler;

    DownloadCallback(MainActivity activity, Handler handler) {
        this.activity = activity;
        this.handler = handler;
    }

    @Override
    public void onComplete(int resultCode, Object body) {
        onDownloadComplete(resultCode, (WebApi.RegisterResult) body);
    }

    public void onDownloadComplete(int resultCode, WebApi.RegisterResult result) {
        // A result counts as a success only when both the result and its token are non-null.
        if (result != null && result.token != null) {
            SessionManager.getTokenFor(result.token);
            PurchaseReporter.reportUnsent(activity);
            AppFirebaseMessagingService.sendUnregisteredToken(activity);
            WebApi.syncAll(activity);
            new DownloadTask(this, result).executeUrgent(new Void[]{null});
            return;
        }
        // postValue and runOnUiThread let this failure branch run from any thread.
        activity.getViewModel().loading.postValue(false);
        activity.runOnUiThread(new DownloadErrorDialogRunnable(this, resultCode));
    }
}
