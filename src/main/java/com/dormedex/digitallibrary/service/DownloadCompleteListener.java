/*
 * Tracks progress of the volume-info page fetch that DownloadService.downloadVolumeInfo starts,
 * and runs the follow-up work once current equals total. On completion it may hand cached map
 * data, or a shelf matching this sku, to the main activity on the UI thread. It then either queues
 * the full volume download or posts RetryPromptRunnable to ask the user, when Wi-Fi is not
 * connected. Every other report goes to the service's updateTaskProgress. The service's
 * retryPrompted and retryConfirmed flags are shared with the dialog's click listeners and decide
 * whether the prompt is shown.
 */
package com.dormedex.digitallibrary.service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.data.AppState;
import app.data.LibraryDataStore;
import app.data.LibraryIndex;
import app.model2.BookRecord;
import R.AppLog;
import app.style.ProgressListener;

import com.dormedex.digitallibrary.MainActivity;

import java.util.HashMap;

/**
 * Holds the owning service and the task record; the retry dialog's listeners reach both through
 * RetryPromptRunnable.listener.
 */
class DownloadCompleteListener implements ProgressListener {
    final DownloadService service;
    final BookRecord record;

    DownloadCompleteListener(DownloadService svc, BookRecord rec) {
        service = svc;
        record = rec;
    }

    @Override
    public boolean onProgress(float current, float total, ProgressDetail detail) {
        // Stored as a fraction of the fetch, e.g. 5 of 20 pages gives 0.25.
        record.setProgress(current / total);

        // Exact float equality, so the completion work runs only on the report whose current
        // equals total.
        if (current == total) {
            // download complete
            AppLog.verboseIf(false, "  DONE! " + current + "/" + total);

            // From here on the record carries type 3, whatever type it had before.
            record.setType(3);

            // Wi-Fi state is read now but is used only in the download decision further down.
            ConnectivityManager cm = (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo network = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            LibraryIndex data = AppState.getLibraryData();
            HashMap cache = AppState.getCache();

            // A cached map takes precedence over library data; at most one of the two UI actions
            // runs.
            if (cache != null) {
                MainActivity activity = MainActivity.getInstance();

                if (activity != null) {
                    activity.runOnUiThread(() -> applyMapResult(activity, cache));
                }
            } else if (data != null) {
                // Two fixed substrings are removed from the stored filename before it is matched
                // against pages for this sku.
                String adjFile = data.getFilename().replace("tal-yer-vil", "").replace("tal-bav-vil", "");
                String shelf = LibraryDataStore.findPageIdLike(service, adjFile, record.sku);

                if (shelf != null) {
                    final String matchingShelf = shelf;
                    MainActivity activity = MainActivity.getInstance();

                    if (activity != null) {
                        activity.runOnUiThread(() -> applyInfoResult(activity, matchingShelf, data));
                        // The posted lambda keeps its own reference to data, so clearing the
                        // shared state here does not affect it; the state is cleared only when an
                        // activity exists to receive it.
                        AppState.setLibraryData(null, null);
                    }
                }
            }

            // Downloads straight away on Wi-Fi, or when the user has already confirmed the retry
            // dialog; otherwise the dialog is shown at most once per service instance, when there
            // is an activity to show it.
            if ((network != null && network.isConnected()) || (service.retryPrompted && service.retryConfirmed)) {
                // The record's force flag is passed as prioritized, which queueVolumeDownload also
                // copies into force and refresh.
                service.queueVolumeDownload(record.sku, record.title, record.force);
            } else {
                if (!service.retryPrompted) {
                    MainActivity activity = MainActivity.getInstance();

                    if (activity != null) {
                        // Set before the dialog is posted, so later completions on this service
                        // instance never post a second prompt, even while the first is unanswered.
                        service.retryPrompted = true;
                        activity.runOnUiThread(new RetryPromptRunnable(this, activity));
                        return true; // the answer counts this task finished, so the service waits for it
                    }
                }
            }
        }

        // Reached on every non-final report, on completion after queuing, and on completion when
        // no prompt could be shown; when current equals total this counts the task finished.
        service.updateTaskProgress(record, current, total, detail);

        return true;
    }

    /**
     * Runs on the UI thread; the shared library data is cleared only after the map has been
     * applied.
     */
    private static void applyMapResult(MainActivity mainActivity, HashMap cache) {
        mainActivity.applyMap(cache, null, null, null, null, null);
        AppState.setLibraryData(null, null);
    }

    /**
     * Opens the matched shelf, passing the volume, page, book name, section and language saved in
     * the library data.
     */
    private static void applyInfoResult(MainActivity mainActivity, String matchingShelf, LibraryIndex data) {
        mainActivity.openPageWithHistory(matchingShelf, data.getVolumeId(), data.getPageId(),
                data.getBookName(), data.getSection(), data.getLanguage());
    }
}
