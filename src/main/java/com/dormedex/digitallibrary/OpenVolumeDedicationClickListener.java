/*
 * Opens the volume's own dedication page that the details task found, then hides the overlay. The
 * page id is read from the task when the button is clicked.
 */
package com.dormedex.digitallibrary;

class OpenVolumeDedicationClickListener implements android.view.View.OnClickListener {
    final LoadBookDetailsTask task;

    OpenVolumeDedicationClickListener(LoadBookDetailsTask task) {
        this.task = task;
    }

    @Override
    public void onClick(android.view.View v) {
        task.activity.openPageBySku(task.volumeDedicationPdf, false, null);
        task.activity.hideOverlay(false);
    }
}
