package com.dormedex.digitallibrary.service;

import android.app.AlertDialog;

import R.AppLog;

import com.dormedex.digitallibrary.MainActivity;
import com.dormedex.digitallibrary.R;

/**
 * Shows the dialog on the UI thread and sets dialogShowing until the user picks a button.
 */
class RetryPromptRunnable implements Runnable {
    final DownloadCompleteListener listener;
    final MainActivity mainActivity;

    RetryPromptRunnable(DownloadCompleteListener dci, MainActivity activity) {
        listener = dci;
        mainActivity = activity;
    }

    @Override
    public void run() {
        DownloadService.dialogShowing.set(true);

        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        builder.setTitle(listener.service.getString(R.string.download_connection_title));
        builder.setMessage(listener.service.getString(R.string.download_connection_description));
        builder.setPositiveButton(listener.service.getString(R.string.resume), new RetryClickListener(this));
        builder.setNegativeButton(listener.service.getString(R.string.cancel_action), new CancelClickListener(this));
        // Back or a tap outside counts as Cancel, so the task is still counted finished.
        builder.setOnCancelListener(dialog -> new CancelClickListener(this).onClick(dialog, AlertDialog.BUTTON_NEGATIVE));

        // Showing the dialog can throw if the activity is gone; the task is then counted finished
        // as on Cancel.
        try {
            builder.create().show();
        } catch (Exception e) {
            AppLog.error("DownloadService", e);
            DownloadService.dialogShowing.set(false);
            listener.service.updateTaskProgress(listener.record, 1, 1, null);
        }
    }
}
