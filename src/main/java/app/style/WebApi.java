/*
 * Every server action goes through static helpers that build a form request, run it, and check,
 * decrypt and parse the reply. createRequest adds the identifier, token and OS fields and reuses
 * one lazily built OkHttpClient. call drops null-valued params, callJson turns any failed or
 * undecryptable reply into null, and callAsync and background move the blocking work onto the
 * thread pool. Paged fetches loop on start/limit until a page comes back empty or the offset
 * reaches the server's total, storing each page through LibraryDataStore and posting progress to
 * the main thread. Bookmark sync is kept to one task at a time by two flags guarded by the class
 * lock.
 */
package app.style;

import R.AppLog;
import R.SessionManager;
import R.ThreadPoolTask;

import app.data.BookmarkService;
import app.data.LibraryDataStore;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.dormedex.digitallibrary.R;
import com.dormedex.digitallibrary.db.DB_Bnh;
import com.google.gson.JsonArray;
import com.zenrirex.web.ApiClient;
import com.zenrirex.web.ApiClientBuilder;
import com.zenrirex.web.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The library web API: every call is a form POST to {base url}/{action} and every reply is a
 * RegistrationResult.AppApiResponse whose data is AES-encrypted with the device identifier.
 * The base URL is one setting: the preference "library_api_url", defaulting to the string
 * resource of the same name.
 */
public abstract class WebApi {

    public static final String PREF_BASE_URL = "library_api_url";
    private static final String TAG = "WebApi";

    /** Set once the server has reported errornum 4; the dialog is shown only once. */
    public static boolean debugMode;
    /** True while the reset after a server kill switch runs (see RegistrationResult). */
    public static volatile boolean syncInProgress;
    /**
     * True while a sync task owns the loop; it is read and written only under the WebApi.class
     * lock.
     */
    private static volatile boolean bookmarkSyncRunning;
    /**
     * Set when sync is requested while a task runs; that task reads and clears it, then makes one
     * more pass.
     */
    private static volatile boolean bookmarkSyncAgain;

    /**
     * Built once by getHttpClient and shared by every request; guarded by that method's class
     * lock.
     */
    private static OkHttpClient httpClient;

    //*****************************************************************************
    // Types
    //*****************************************************************************

    public interface Callback<T> {
        /** resultCode is 0 on success, 1 when the server or the network failed. */
        void onComplete(int resultCode, T result);
    }

    /**
     * Result of registerDevice: token when the reply carried one, otherwise message with the
     * server's error text when there was a response.
     */
    public static class RegisterResult {
        public String token;
        public String message;
    }

    /** What the licence check hands to its callback (see app.purchase.LicenseVerifier). */
    public static class LicenseResponse {
        public String signedData;
        public String signature;
        public String userId;
    }

    //*****************************************************************************
    // Setup
    //*****************************************************************************

    public static String getBaseUrl(Context context) {
        // A stored empty string counts as unset, so clearing the preference falls back to the
        // resource.
        String url = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_BASE_URL, null);
        if (TextUtils.isEmpty(url)) {
            url = context.getString(R.string.library_api_url);
        }
        // Always ends in exactly one added slash, so getBaseUrl(context) + action forms the full
        // address; a value already ending in '/' is kept as it is.
        return url.endsWith("/") ? url : url + "/";
    }

    public static synchronized OkHttpClient getHttpClient(Context context) {
        if (httpClient == null) {
            // Built from the application context, so the shared client holds no Activity; later
            // calls reuse it whatever context they pass.
            httpClient = new ApiClientBuilder("LibraryWebService").addDefaultParams(1).build2(context.getApplicationContext());
        }
        return httpClient;
    }

    /**
     * A request for one action. The device identifier (which keys the reply) and the token go
     * with every call.
     */
    public static RegistrationResult createRequest(Context context, String action, List<? extends FormField> params) {
        RequestParams requestParams = new RequestParams();
        // With null params only the common fields below are sent.
        if (params != null) {
            for (FormField field : params) {
                requestParams.putString(field.getName(), field.getValue());
            }
        }
        // The identifier is always added after the caller's fields; the token is left out until
        // the session has one.
        requestParams.putString("identifier", SessionManager.getIdentifier());
        String token = SessionManager.getToken();
        if (token != null) {
            requestParams.put("token", token, true);
        }
        requestParams.putString("os", "android");
        requestParams.putInt("os_version", Build.VERSION.SDK_INT);
        // The request is only built here; performRequest on the result sends it, so the caller
        // decides which thread blocks.
        return new RegistrationResult(context, getHttpClient(context), getBaseUrl(context) + action, requestParams);
    }

    private static RegistrationResult.AppApiResponse call(Context context, String action, FormParam... params) {
        // Params whose value is null, as param(name, null) produces, are dropped, so optional
        // filters such as date_modified are left out rather than sent empty; a null FormParam is
        // skipped too.
        ArrayList<FormParam> list = new ArrayList<>();
        for (FormParam p : params) {
            if (p != null && p.getValue() != null) {
                list.add(p);
            }
        }
        // Blocks until the reply arrives; main-thread callers go through callAsync instead.
        return createRequest(context, action, list).performRequest();
    }

    private static JSONObject callJson(Context context, String action, FormParam... params) {
        RegistrationResult.AppApiResponse response = call(context, action, params);
        // No response, a server error and a failed decryption all collapse to null, so callers
        // handle every failure the same way; only the log keeps the reason.
        if (response == null || response.hasError() || !response.decrypt()) {
            AppLog.error(TAG, action + " failed: " + (response == null ? "no response" : response.getErrorMessage(context)));
            return null;
        }
        try {
            // response.data holds the decrypted text; a reply that is not a JSON object also
            // yields null.
            return new JSONObject(response.data);
        } catch (JSONException e) {
            AppLog.error(TAG, action + ": bad reply", e);
            return null;
        }
    }

    private static FormParam param(String name, Object value) {
        // Any value becomes text through String.valueOf, e.g. the int 50 becomes "50"; null stays
        // null, so call drops the field.
        return new FormParam(name, value == null ? null : String.valueOf(value));
    }

    /** Runs work off the calling thread; the callback gets the response on the main thread. */
    private static void callAsync(Context context, String action, Callback callback, FormParam... params) {
        // The raw Callback type lets typed callbacks receive the AppApiResponse without a checked
        // cast.
        new ThreadPoolTask<Void, Void, RegistrationResult.AppApiResponse>() {
            @Override
            protected RegistrationResult.AppApiResponse doInBackground(Void... v) {
                return call(context, action, params);
            }

            @Override
            protected void onPostExecute(RegistrationResult.AppApiResponse response) {
                // A null callback, as updateOwnedItems passes, makes the call fire-and-forget.
                if (callback != null) {
                    // The code is 1 when there was no response or isError reports one, else 0; the
                    // response, possibly null, is handed on unchanged.
                    callback.onComplete(response == null || response.isError() ? 1 : 0, response);
                }
            }
        }.runOnThreadPool((Void) null);
    }

    private static void background(Runnable work) {
        new ThreadPoolTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... v) {
                // Exceptions are logged and swallowed, so a failed job leaves no trace except the
                // log and any progress it had already reported.
                try {
                    work.run();
                } catch (Exception e) {
                    AppLog.logException(TAG, e);
                }
                return null;
            }
        }.runOnThreadPool((Void) null);
    }

    private static void progress(Handler handler, ProgressListener listener, float current, float target) {
        progress(handler, listener, current, target, null);
    }

    private static void progress(Handler handler, ProgressListener listener, float current, float target,
                                 ProgressListener.ProgressDetail detail) {
        // Without a listener nothing is posted.
        if (listener == null) {
            return;
        }
        // The lambda captures the values as they are now, so a report queued during a loop keeps
        // that iteration's numbers.
        Runnable r = () -> listener.onProgress(current, target, detail);
        // Without a handler the report goes to a new main-looper Handler, so listeners run on the
        // main thread unless the caller's handler says otherwise.
        if (handler != null) {
            handler.post(r);
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }

    //*****************************************************************************
    // Device
    //*****************************************************************************

    /**
     * Registers this device; the result carries the token the server issued, or none. The code is
     * 0 with a token, else -1: the registration failed (the start's error dialog has other codes
     * for a database, 1, and a catalog download, 2, that failed).
     */
    public static void registerDevice(Context context, Object typeWindow, Callback<RegisterResult> callback) {
        // The inner callback runs on the main thread and turns the raw response into a
        // RegisterResult; the device model is sent as MANUFACTURER:MODEL.
        callAsync(context, "register_device", new Callback<RegistrationResult.AppApiResponse>() {
            @Override
            public void onComplete(int resultCode, RegistrationResult.AppApiResponse response) {
                RegisterResult result = new RegisterResult();
                if (resultCode == 0) {
                    try {
                        // The token is parsed from response.body as a JSON object; a missing key
                        // gives null through optString's fallback.
                        result.token = new JSONObject(response.body).optString("token", null);
                    } catch (JSONException e) {
                        AppLog.error(TAG, "register_device: bad reply", e);
                    }
                } else if (response != null) {
                    // On failure the server's error text is kept for the caller to show.
                    result.message = response.getErrorMessage(context);
                }
                // Success is judged by the token alone: a result code of 0 with no token or an
                // unparsable body still reports -1.
                callback.onComplete(result.token == null ? -1 : 0, result);
            }
        }, param("type_window", typeWindow), param("device_model", Build.MANUFACTURER + ":" + Build.MODEL));
    }

    public static RegistrationResult registerPush(Context context, String pushToken) {
        ArrayList<FormParam> params = new ArrayList<>();
        // A null push token is sent as an empty string, because this list goes straight to
        // createRequest and never passes call's null filter.
        params.add(new FormParam("push_token", pushToken == null ? "" : pushToken));
        // Returned unsent; the caller runs performRequest.
        return createRequest(context, "register_push", params);
    }

    /** Sends the store receipts (a JSON array) so the server can restore what the user owns. */
    public static void updateOwnedItems(Context context, String ordersJson) {
        // No callback, so the outcome is never reported back.
        callAsync(context, "update_owned_items", null, param("orders", ordersJson));
    }

    //*****************************************************************************
    // Catalog
    //*****************************************************************************

    /**
     * Pages through the volume catalog changed since date (null: all) into DB_Main: volumes,
     * and with includeCategories the categories and the volume/category map too. Runs on the
     * caller's (background) thread and returns when done; progress reports go through the handler.
     */
    public static void fetchVolumes(Context context, Handler handler, String date, int start, int limit,
                                    boolean updatesOnly, boolean includeCategories, ProgressListener listener) {
        // offset starts at start and advances by the number of volumes each page returned, not by
        // limit, so a short page still moves it correctly.
        int offset = start;
        int total = 0;
        while (true) {
            JSONObject reply = callJson(context, "get_volumes", param("date_modified", date),
                    param("start", offset), param("limit", limit),
                    param("updates_only", updatesOnly ? "Y" : "N"), param("include_categories", includeCategories ? "Y" : "N"));
            if (reply == null) {
                // A failed call still sends a final (total, total) report, 0/0 if the first page
                // failed, so a progress display can close.
                progress(handler, listener, total, total);
                return;
            }
            try {
                // total is re-read from every page, so the latest server count decides when to
                // stop.
                total = reply.optInt("total");
                JSONArray volumes = reply.optJSONArray("volumes");
                if (volumes != null) {
                    LibraryDataStore.syncVolumes(context, volumes);
                }
                // Categories and the volume/category map are taken only from the first page, while
                // offset still equals start.
                if (includeCategories && offset == start) {
                    JSONArray cats = reply.optJSONArray("cats");
                    if (cats != null) {
                        // syncCategories needs a handler; when the caller gave none it gets a
                        // main-looper Handler.
                        LibraryDataStore.syncCategories(context, handler != null ? handler : new Handler(Looper.getMainLooper()), cats);
                    }
                    JSONArray volumeCats = reply.optJSONArray("volume_cat");
                    if (volumeCats != null) {
                        LibraryDataStore.updateVolumeCats(context, volumeCats);
                    }
                }
                int count = volumes == null ? 0 : volumes.length();
                offset += count;
                // Clamped so a report never exceeds total. With start 0, limit 100 and total 250,
                // the reports are 100/250, 200/250 and 250/250, and the loop stops after the third
                // page because offset reaches 250.
                progress(handler, listener, Math.min(offset, total), total);
                // Also stops on an empty page, which ends the loop even when total is larger than
                // the rows the server actually returns.
                if (count == 0 || offset >= total) {
                    if (total == 0) {
                        // With total 0 a second 0/0 report follows the clamped one above.
                        progress(handler, listener, 0, 0);
                    }
                    return;
                }
            } catch (JSONException e) {
                AppLog.error(TAG, "get_volumes", e);
                // A malformed page ends the loop like a failed call does.
                progress(handler, listener, total, total);
                return;
            }
        }
    }

    /**
     * Pages through the page list of a sku (changed since maxDate, null: all) into DB_Main.
     * downloadType 0/1/2 marks them purchased/sample/rental; -1 leaves the marks as they are. The
     * last report hands on how many of the sku's pages have a file to fetch (detail.remaining).
     */
    public static void fetchPages(Context context, String maxDate, String sku, int start, int limit, int downloadType, ProgressListener listener) {
        // Runs fetchPagesSync on the thread pool and drops its boolean result, so the listener is
        // the only signal.
        background(() -> fetchPagesSync(context, maxDate, sku, start, limit, downloadType, listener));
    }

    /**
     * Returns true once every page is stored and false on a failed call or a malformed page;
     * either way the listener gets a final 1/1 report.
     */
    public static boolean fetchPagesSync(Context context, String maxDate, String sku, int start, int limit, int downloadType, ProgressListener listener) {
        int offset = start;
        int total = 0;
        while (true) {
            JSONObject reply = callJson(context, "get_pages", param("sku", sku), param("date_modified", maxDate),
                    param("start", offset), param("limit", limit));
            if (reply == null) {
                progress(null, listener, 1, 1);
                return false;
            }
            try {
                total = reply.optInt("total");
                JSONArray pages = reply.optJSONArray("pages");
                if (pages != null) {
                    LibraryDataStore.syncPages(context, pages, downloadType);
                }
                int count = pages == null ? 0 : pages.length();
                offset += count;
                if (count == 0 || offset >= total) {
                    // Only the final report carries the detail, computed after all pages are
                    // stored so the count includes them.
                    progress(null, listener, 1, 1, fileUpdates(context, sku));
                    return true;
                }
                // Intermediate reports are offset/total: with limit 50 and total 120 they are
                // 50/120 and 100/120, then the third page brings offset to 120 and the final 1/1
                // is sent.
                progress(null, listener, offset, total);
            } catch (JSONException e) {
                AppLog.error(TAG, "get_pages", e);
                progress(null, listener, 1, 1);
                return false;
            }
        }
    }

    /** How many of a book's pages have a new file or none yet: the count its shelf row shows. */
    private static ProgressListener.ProgressDetail fileUpdates(Context context, String sku) {
        ProgressListener.ProgressDetail detail = new ProgressListener.ProgressDetail();
        // Reads file_updates from the book's first row; getColumnIndexOrThrow throws if the column
        // is absent, and with no row remaining keeps whatever ProgressDetail starts with.
        Cursor cursor = LibraryDataStore.getBookCursor(context, sku);
        if (cursor.moveToFirst()) {
            detail.remaining = cursor.getInt(cursor.getColumnIndexOrThrow("file_updates"));
        }
        cursor.close();
        return detail;
    }

    /** One page row; the callback gets the response whose body is {"pages":[…]}. */
    public static void fetchPage(Context context, String pageId, Callback callback) {
        callAsync(context, "get_page", callback, param("page_id", pageId));
    }

    /** Body: {"rentals":[{sku,expires}], "active_subscriptions":[…], "server_time", "date_modified"}. */
    public static void fetchRentals(Context context, Callback callback) {
        callAsync(context, "get_rentals", callback);
    }

    public static void fetchDafYomi(Context context, int start, int limit, Callback callback) {
        // One window per call; the caller moves start itself to page.
        callAsync(context, "get_daf_yomi", callback, param("start", start), param("limit", limit));
    }

    /**
     * Same paging as fetchPagesSync, but only a single 1/1 report is sent, when the job ends or
     * fails.
     */
    public static void fetchAvailablePrefixes(Context context, String date, int start, int limit, ProgressListener listener) {
        background(() -> {
            int offset = start;
            while (true) {
                JSONObject reply = callJson(context, "get_available_prefixes", param("date_modified", date),
                        param("start", offset), param("limit", limit));
                if (reply == null) {
                    progress(null, listener, 1, 1);
                    return;
                }
                try {
                    int total = reply.optInt("total");
                    JSONArray prefixes = reply.optJSONArray("prefixes");
                    int count = prefixes == null ? 0 : prefixes.length();
                    for (int i = 0; i < count; i++) {
                        // Prefixes are inserted one at a time; getJSONObject throws on an entry
                        // that is not an object, which ends the job through the catch below.
                        LibraryDataStore.insertAvailablePrefix(context, prefixes.getJSONObject(i));
                    }
                    offset += count;
                    if (count == 0 || offset >= total) {
                        progress(null, listener, 1, 1);
                        return;
                    }
                } catch (JSONException e) {
                    AppLog.error(TAG, "get_available_prefixes", e);
                    progress(null, listener, 1, 1);
                    return;
                }
            }
        });
    }

    //*****************************************************************************
    // Files
    //*****************************************************************************

    /**
     * Downloads one file ({id, filename, path, filetype, date_added, date_modified, base64} with
     * gzipped base64 content) and stores it encrypted through LibraryDataStore.saveEncryptedFile.
     * Returns false when the server has no such file or the call failed; quiet keeps failures out
     * of the error log.
     */
    public static boolean downloadFileSync(Context context, String filename, boolean force, boolean quiet) {
        // An empty or null filename returns false without a network call.
        if (TextUtils.isEmpty(filename)) {
            return false;
        }
        // Blocking; downloadFile and downloadExtraFiles run it off the main thread.
        RegistrationResult.AppApiResponse response = call(context, "get_file", param("filename", filename));
        if (response == null || response.hasError() || !response.decrypt()) {
            if (!quiet) {
                AppLog.error(TAG, "download failed: " + filename);
            }
            return false;
        }
        try {
            // Any exception while parsing or storing counts as failure, not only JSON errors.
            LibraryDataStore.saveEncryptedFile(context, new JSONObject(response.data));
            return true;
        } catch (Exception e) {
            if (!quiet) {
                AppLog.error(TAG, "could not store " + filename, e);
            }
            return false;
        }
    }

    public static void downloadFile(Context context, String filename, boolean force, boolean quiet) {
        // Fire-and-forget: the boolean outcome is dropped.
        background(() -> downloadFileSync(context, filename, force, quiet));
    }

    /** The files a volume needs besides its pages (covers, styles…), one by one. */
    public static void downloadExtraFiles(Context context, String sku, ProgressListener listener) {
        background(() -> {
            // A failed listing gives total 0, so the only report is the 1/1 below.
            JSONObject reply = callJson(context, "get_extra_files", param("sku", sku));
            JSONArray files = reply == null ? null : reply.optJSONArray("files");
            int total = files == null ? 0 : files.length();
            for (int i = 0; i < total; i++) {
                // Files are fetched one after another; a failure does not stop the rest, and it is
                // logged because quiet is false.
                downloadFileSync(context, files.optString(i), true, false);
                // Progress counts attempts, not successes: with 3 files the reports are 1/3, 2/3
                // and 3/3 whatever each outcome.
                progress(null, listener, i + 1, total);
            }
            if (total == 0) {
                progress(null, listener, 1, 1);
            }
        });
    }

    //*****************************************************************************
    // Search
    //*****************************************************************************

    /** Online search; returns the hits ({snippet, title_left, title_right, type, page_id…}) or null. */
    public static JSONArray searchPages(Context context, String phrase, String refText, String version, String[] types,
                                        String volumes, String toc, String pageId, String currentPageId, String sku,
                                        String skus, String filterTypes, String languages, int start, Integer limit) {
        // Blocking. Null arguments are dropped by call, so only the filters given are sent; types
        // are joined with commas, so {"a","b"} becomes "a,b".
        JSONObject reply = callJson(context, "search", param("phrase", phrase), param("ref_text", refText),
                param("version", version), param("types", types == null ? null : TextUtils.join(",", types)),
                param("volumes", volumes), param("toc", toc), param("page_id", pageId),
                param("current_page_id", currentPageId), param("sku", sku), param("skus", skus),
                param("filter_types", filterTypes), param("languages", languages), param("start", start),
                param("limit", limit));
        // null when the call failed; a reply without results also gives null from optJSONArray.
        return reply == null ? null : reply.optJSONArray("results");
    }

    //*****************************************************************************
    // Learning plans
    //*****************************************************************************

    public static RegistrationResult.AppApiResponse fetchModifiedEntities(Context context, String sinceDate, String type) {
        // The response comes back without the hasError and decrypt checks callJson makes, so the
        // caller has to make them.
        return call(context, "get_modified_entities", param("since", sinceDate), param("type", type));
    }

    public static RegistrationResult.AppApiResponse uploadLearningPlans(Context context, JsonArray plans) {
        // plans must not be null; its JSON text is sent as one field.
        return call(context, "upload_learning_plans", param("learning_plans", plans.toString()));
    }

    public static RegistrationResult.AppApiResponse uploadLearningPlanItems(Context context, JsonArray items) {
        return call(context, "upload_learning_plan_items", param("learning_plan_items", items.toString()));
    }

    //*****************************************************************************
    // Bookmarks, categories and tags
    //*****************************************************************************

    public static void syncAll(Context context) {
        // An incremental sync from the stored bnh_last_sync time.
        sync(context, false);
    }

    /**
     * Two-way sync of bookmarks, categories and tags (DB_Bnh): rows with sync_status 1 are sent,
     * marked synced once the server has them, then the server's rows changed since the last
     * sync (all of them when force) are written back. One sync at a time.
     */
    public static void sync(Context context, boolean force) {
        // The check and the flag update share one lock, so two callers can never both start a
        // task.
        synchronized (WebApi.class) {
            // A change made while a sync runs is sent by one more pass when that sync ends.
            if (bookmarkSyncRunning || syncInProgress) {
                bookmarkSyncAgain = true;
                return;
            }
            bookmarkSyncRunning = true;
        }
        new ThreadPoolTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... v) {
                try {
                    // Every repeated pass reuses the same force value.
                    boolean again = true;
                    while (again) {
                        // A false result from syncNow, a failed call, is not retried; only a
                        // pending request causes another pass.
                        syncNow(context, force);
                        // Reading and clearing bookmarkSyncAgain and setting the running flag
                        // under the lock means a concurrent sync() either sets the flag before
                        // this read and gets one more pass, or sees running false and starts its
                        // own task.
                        synchronized (WebApi.class) {
                            again = bookmarkSyncAgain;
                            bookmarkSyncAgain = false;
                            bookmarkSyncRunning = again;
                        }
                    }
                } catch (Exception e) {
                    AppLog.logException(TAG, e);
                } finally {
                    // Cleared where the work ends, so a screen closed meanwhile can't leave it set.
                    synchronized (WebApi.class) {
                        bookmarkSyncRunning = false;
                    }
                }
                return null;
            }
        }.runOnThreadPool((Void) null);
    }

    /**
     * Each entry is {DB_Bnh.BnhTable constant name, id column, request and reply field}; the order
     * fixes the order in which tables are sent and written back.
     */
    private static final String[][] SYNC_TABLES = {
            {"BOOKMARK", "bookmark_id", "bookmarks"},
            {"CATEGORY", "category_id", "categories"},
            {"TAG", "tag_id", "tags"},
    };

    public static boolean syncNow(Context context, boolean force) throws JSONException {
        // A device's first sync seeds the default colours, categories, tags and icons.
        BookmarkService.seedDefaultData(context);
        // force sends since as null, asking for every server row; otherwise it is the server_time
        // saved by the last successful sync.
        String since = force ? null : PreferenceManager.getDefaultSharedPreferences(context).getString("bnh_last_sync", null);
        ArrayList<FormParam> params = new ArrayList<>();
        // Added directly, without call's null filter, so since is present even when null.
        params.add(new FormParam("since", since));
        // Remembers the exact JSON sent for each table and id, keyed like "BOOKMARK:42", to spot
        // rows edited while the request was out.
        Map<String, String> sent = new HashMap<>();
        for (String[] t : SYNC_TABLES) {
            JSONArray rows = new JSONArray();
            for (JSONObject row : pendingRows(context, t)) {
                rows.put(row);
                sent.put(t[0] + ":" + row.optString(t[1]), row.toString());
            }
            // Each table's field is always sent, as an empty array when it has nothing pending.
            params.add(new FormParam(t[2], rows.toString()));
        }
        RegistrationResult.AppApiResponse response = createRequest(context, "sync_bookmarks", params).performRequest();
        // On failure nothing is marked synced and bnh_last_sync stays as it was, so the pending
        // rows go out again next time.
        if (response == null || response.hasError() || !response.decrypt()) {
            return false;
        }
        JSONObject reply = new JSONObject(response.data);
        for (String[] t : SYNC_TABLES) {
            JSONArray rows = reply.optJSONArray(t[2]);
            Map<String, String> pending = new HashMap<>();
            // Pending rows are queried again after the reply, so edits made during the request are
            // seen.
            for (JSONObject row : pendingRows(context, t)) {
                pending.put(row.optString(t[1]), row.toString());
            }
            for (int i = 0; rows != null && i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                String id = row.optString(t[1]);
                if (TextUtils.isEmpty(id)) {
                    continue;
                }
                // A row edited locally after it was sent keeps its edit and goes out next pass.
                String local = pending.get(id);
                // Example: bookmark 42 is sent with title A and edited to B before the reply, so
                // pending holds B and sent holds A, and the server copy is skipped while the row
                // keeps sync_status 1; a row that became pending only after sending is skipped the
                // same way.
                if (local != null && !local.equals(sent.get(t[0] + ":" + id))) {
                    continue;
                }
                ContentValues values = new ContentValues();
                for (java.util.Iterator<String> keys = row.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    // Every reply field is stored as text, and JSON null becomes SQL NULL.
                    values.put(key, row.isNull(key) ? null : row.getString(key));
                }
                // Set after the copy, so the stored row is marked synced whatever sync_status the
                // server sent.
                values.put("sync_status", 0);
                String[] args = {id};
                android.net.Uri uri = DB_Bnh.BnhTable.valueOf(t[0]).getUri();
                // Updates by id first and inserts when no row matched, so rows new from the server
                // are created.
                if (context.getContentResolver().update(uri, values, t[1] + " = ?", args) <= 0) {
                    context.getContentResolver().insert(uri, values);
                }
            }
        }
        // Defaults seeded on other devices arrive as duplicates: fold them together.
        BookmarkService.mergeDefaultDuplicates(context);
        // The reply's server_time, not the device clock, becomes the next since.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("bnh_last_sync", reply.optString("server_time")).apply();
        return true;
    }

    /** The table's rows with sync_status 1, in the form they are sent. */
    private static List<JSONObject> pendingRows(Context context, String[] t) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        // A null cursor is treated as no pending rows.
        Cursor c = context.getContentResolver().query(DB_Bnh.BnhTable.valueOf(t[0]).getUri(), null, "sync_status = ?", new String[]{"1"}, null);
        while (c != null && c.moveToNext()) {
            JSONObject row = new JSONObject();
            for (int i = 0; i < c.getColumnCount(); i++) {
                // _id is left out and BLOB columns cannot be put into JSON text; a NULL column
                // gives getString null, which JSONObject.put treats as removing the key, so that
                // column is absent from the row.
                if (!c.getColumnName(i).equals("_id") && c.getType(i) != Cursor.FIELD_TYPE_BLOB) {
                    row.put(c.getColumnName(i), c.getString(i));
                }
            }
            rows.add(row);
        }
        if (c != null) {
            c.close();
        }
        return rows;
    }
}
