package com.dormedex.digitallibrary.service;

import android.content.DialogInterface;

/**
 * Cancel clears the dialog flag and counts the prompt's task finished; the volume is not queued.
 */
class CancelClickListener implements DialogInterface.OnClickListener {
    final RetryPromptRunnable action;

    CancelClickListener(RetryPromptRunnable a) {
        action = a;
    }

    @Override public void onClick(DialogInterface dialog, int which) {
        DownloadService.dialogShowing.set(false);
        action.listener.service.updateTaskProgress(action.listener.record, 1, 1, null);
    }
}
