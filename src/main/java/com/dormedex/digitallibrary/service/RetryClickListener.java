package com.dormedex.digitallibrary.service;

import android.content.DialogInterface;

/**
 * Confirming sets retryConfirmed, so later completions download without asking again, queues
 * this volume now, then counts the prompt's task finished.
 */
class RetryClickListener implements DialogInterface.OnClickListener {
    final RetryPromptRunnable action;

    RetryClickListener(RetryPromptRunnable a) {
        action = a;
    }

    @Override public void onClick(DialogInterface dialog, int which) {
        DownloadService.dialogShowing.set(false);
        action.listener.service.retryConfirmed = true;
        action.listener.service.queueVolumeDownload(action.listener.record.sku,
                action.listener.record.title, action.listener.record.force);
        action.listener.service.updateTaskProgress(action.listener.record, 1, 1, null);
    }
}
