/*
 * Handles the page response for a sample download started by DownloadService.downloadSample. On
 * success it syncs the returned pages, turns the shared record into a type 1 volume named after
 * the first page's sku, saves it, and reindexes the files matching its pageId, with progress going
 * through PageProgressListener. Any failed response or exception reports 1 of 1, so the service
 * still counts the task finished.
 */
package com.dormedex.digitallibrary.service;

import app.data.LibraryDataStore;
import app.model2.BookRecord;
import R.AppLog;
import app.style.ProgressListener;
import app.style.RegistrationResult;
import app.style.WebApi;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

class PageListCallback implements WebApi.Callback {
    final DownloadService service;
    final BookRecord record;

    PageListCallback(DownloadService svc, BookRecord rec) {
        service = svc;
        record = rec;
    }

    @Override public void onComplete(int responseCode, Object responseData) {
        RegistrationResult.AppApiResponse response = (RegistrationResult.AppApiResponse) responseData;
        onPagesLoaded(responseCode, response);
    }

    public void onPagesLoaded(int responseCode, RegistrationResult.AppApiResponse response) {
        if (response.isError() || !response.isSuccess()) {
            service.updateTaskProgress(record, 1, 1, null);
            return;
        }

        try {
            JSONObject root = new JSONObject(response.body);

            // sync the db using the returned data
            JSONArray pages = root.getJSONArray("pages");
            // Purchase type 0 is passed, the value fetchSubscriptions uses for ownership other
            // than rental.
            LibraryDataStore.syncPages(service, pages, 0);

            // update the task using the returned sku
            String sku = pages.getJSONObject(0).getString("sku");
            String volumeName = LibraryDataStore.refreshVolumeTitles(service, sku);
            record.setProgress(0);
            record.title = volumeName;
            record.sku = sku;
            record.setType(1);

            // save the current state of the task
            Date saveDate = new Date();
            LibraryDataStore.saveBookRecord(service, record, saveDate, -1);

            ProgressListener listener = new PageProgressListener(this);

            // pageId is unchanged above, so files are matched by the page id the sample was
            // requested with.
            LibraryDataStore.reindexFilesMatching(service, record.pageId, listener);
        } catch (Exception e) {
            // fail gracefully
            service.updateTaskProgress(record, 1, 1, null);

            AppLog.logException(e);
        }
    }
}
