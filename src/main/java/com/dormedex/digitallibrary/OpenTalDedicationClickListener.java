/*
 * Opens the general dedication page that the details task found, then hides the overlay. The page
 * id is read from the task when the button is clicked, not when the listener is built.
 */
package com.dormedex.digitallibrary;

class OpenTalDedicationClickListener implements android.view.View.OnClickListener {
    final LoadBookDetailsTask task;

    OpenTalDedicationClickListener(LoadBookDetailsTask task) {
        this.task = task;
    }

    @Override
    public void onClick(android.view.View v) {
        task.activity.openPageBySku(task.talDedicationPdf, false, null);
        task.activity.hideOverlay(false);
    }
}
