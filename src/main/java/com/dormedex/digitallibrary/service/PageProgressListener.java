/*
 * Forwards reindex progress from PageListCallback into the shared record's progress fraction and
 * the service's updateTaskProgress, where current equal to total counts the sample task finished.
 */
package com.dormedex.digitallibrary.service;

import app.style.ProgressListener;

class PageProgressListener implements ProgressListener {
    final PageListCallback listener;

    PageProgressListener(PageListCallback plc) {
        listener = plc;
    }

    @Override public boolean onProgress(float current, float total, ProgressDetail detail) {
        listener.record.setProgress(current / total);
        listener.service.updateTaskProgress(listener.record, current, total, detail);

        return true;
    }
}
