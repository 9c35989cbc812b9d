/*
 * Shows a non-cancelable initialization error dialog. Its message is chosen by error code, and its
 * Close button finishes the activity.
 */
package com.dormedex.digitallibrary;

import android.app.AlertDialog;

class DownloadErrorDialogRunnable implements Runnable {
    final DownloadCallback callback;
    final int errorCode;

    DownloadErrorDialogRunnable(DownloadCallback callback, int errorCode) {
        this.callback = callback;
        this.errorCode = errorCode;
    }

    public void run() {
        // Code 3 finishes the activity at once and shows no dialog.
        if (errorCode == 3) {
            callback.activity.finish();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(callback.activity);
        builder.setTitle(R.string.error_initialize);
        // Codes 1 and 2 each get their own message. Any other code, 0 included, gets the token
        // message.
        switch (errorCode) {
            case 1:
                builder.setMessage(R.string.error_initialize_mysql);
                break;
            case 2:
                builder.setMessage(R.string.error_initialize_dl);
                break;
            default:
                builder.setMessage(R.string.error_initialize_token);
                break;
        }
        builder.setCancelable(false);
        builder.setPositiveButton(callback.activity.getString(R.string.btn_dialog_close), new ExitAppClickListener(this));
        builder.show();
    }
}
