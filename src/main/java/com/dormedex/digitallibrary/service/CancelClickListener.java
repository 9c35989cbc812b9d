package com.dormedex.digitallibrary.service;

import android.content.DialogInterface;

/**
 * Cancel only clears the dialog flag; the volume is not queued.
 */
class CancelClickListener implements DialogInterface.OnClickListener {
    final RetryPromptRunnable action;

    CancelClickListener(RetryPromptRunnable a) {
        action = a;
    }

    @Override public void onClick(DialogInterface dialog, int which) {
        DownloadService.dialogShowing.set(false);
    }
}
