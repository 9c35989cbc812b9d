/*
 * Finishes the activity when the error dialog's button is pressed. It reaches the activity through
 * the dialog runnable's callback.
 */
package com.dormedex.digitallibrary;

class ExitAppClickListener implements android.content.DialogInterface.OnClickListener {
    final DownloadErrorDialogRunnable runnable;

    ExitAppClickListener(DownloadErrorDialogRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onClick(android.content.DialogInterface dialog, int which) {
        runnable.callback.activity.finish();
    }
}
