/*
 * Sends form-style requests to a web API and keeps three local content-provider tables
 * (misheberach, luach and rb_location) and the user's app settings in step with the server. Every
 * request goes through postCall, which answers through a callback, or callApiSync, which returns
 * the response. Both resolve the base URL once, append the service path, add the common app id,
 * API version and token, and run an HttpRequest on one shared, lazily built OkHttpClient. syncAll
 * runs on a thread pool once a token is stored. It syncs luach events, then locations, then
 * misheberachs, then fetches settings, and finally registers the device and keeps the short token
 * the server returns. Each table sync uploads deletions, creates rows that have no GUID and stores
 * the returned id, then downloads the server list and deletes, updates or inserts rows by GUID.
 */
package app.sync;

import app.db.BaseModel;
import app.db.ModelDbHelper;
import app.location.GeoLocation;
import app.location3.LocationScreen;
import app.model.HebrewDateRecord;
import app.model.PersonRecord;
import app.navigation.DeviceInfo;
import app.dramebex.DramebexTable;
import app.sync.HttpRequest.ApiResponse;

import R.ThreadPoolTask;
import R.DateFormats;
import R.IoUtils;
import R.AppLog;
import R.AppUtils;

import com.zenrirex.siddurlib.DramebexSettings;
import com.zenrirex.web.ApiClient;
import com.zenrirex.web.ApiClientBuilder;
import com.zenrirex.web.RequestParams;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Utility class for calling the API asynchronously. Just call postCall().
 */
public abstract class CloudSync {

    /**
     * Cached API root that every service path is appended to. resolveBaseUrl adds a trailing
     * slash, but a value passed to setBaseUrl is used as given, so it must already end in "/" or
     * paths such as "login" run into the last segment.
     */
    private static String baseUrl;

    /**
     * Built on the first getHttpClient call and reused by every request afterwards, so the context
     * and parameters used at that first call stay in effect.
     */
    private static OkHttpClient httpClient;

    /**
     * Once this is non-null, resolveBaseUrl no longer reads the preference, so this overrides
     * "siddur_api_url" until it is set back to null.
     */
    public static void setBaseUrl(String baseUrl) {
        CloudSync.baseUrl = baseUrl;
    }

    /**
     * Returns null until resolveBaseUrl or setBaseUrl has run.
     */
    public static String getBaseUrl() {
        return baseUrl;
    }

    /**
     * The base URL is one setting: the preference "siddur_api_url", defaulting to the string
     * resource of the same name. setBaseUrl overrides it for the session.
     */
    private static String resolveBaseUrl(Context context) {
        // Resolution happens only while the cache is empty, so a later change to the preference
        // takes effect only after setBaseUrl(null).
        if (baseUrl == null) {
            String url = PreferenceManager.getDefaultSharedPreferences(context).getString("siddur_api_url", null);
            if (TextUtils.isEmpty(url)) {
                url = context.getString(com.dormedex.digitallibrary.R.string.siddur_api_url);
            }
            // For example, a stored value ending in "/api" becomes ".../api/", and postCall then
            // builds ".../api/login" by plain concatenation.
            baseUrl = url.endsWith("/") ? url : url + "/";
        }
        return baseUrl;
    }

    /**
     * The builder is given the app version, OS name, SDK level and API version 1 as fixed
     * parameters. Because the client is cached, these values are read only once per process.
     */
    public static OkHttpClient getHttpClient(Context context) {
        if (httpClient == null) {
            httpClient = new ApiClientBuilder("DramebexWebService")
                    .addParam("_app_version", DeviceInfo.versionName)
                    .addParam("_os", DeviceInfo.osName)
                    .addIntParam("_os_version", Build.VERSION.SDK_INT)
                    .addIntParam("_apiversion", 1)
                    .build2(context);
        }

        return httpClient;
    }

    /**
     * Mutates the caller's params in place. postCall and callApiSync always call this, so callers
     * do not add app_id, _apiversion or _token themselves. The token is whatever getToken returns
     * and can be null before login.
     */
    public static void addCommonParams(Context c, RequestParams params) {
        // The app id depends only on the package name; any package containing "dormedex" is sent
        // as 5.
        if (DeviceInfo.packageName.contains("dormedex")) {
            params.putInt("app_id", 5);
        } else {
            params.putInt("app_id", 1);
        }
        params.putInt("_apiversion", 1);
        params.putString("_token", getToken(c));
    }

    /**
     * Asynchronous entry point. If no base URL resolves, the error is logged and responseHandler
     * is never called, so a caller waiting on the callback gets nothing.
     */
    public static void postCall(Context context, String servicePath, RequestParams params, ApiClient.ResponseCallback responseHandler) {
        if (resolveBaseUrl(context) == null) {
            AppLog.error("API CALL BEFORE INIT");
            return;
        }
        // Reads the static field that resolveBaseUrl has just filled, so the value is the same one
        // that was checked above.
        String baseUrlString = CloudSync.baseUrl + servicePath;

        addCommonParams(context, params);

        // Each call builds a new HttpRequest but shares the cached client. The response reaches
        // responseHandler through execute.
        HttpRequest request = new HttpRequest(context, getHttpClient(context), baseUrlString, params);

        request.execute(responseHandler);
    }

    /**
     * Blocking counterpart of postCall, used by the background work in syncAll. It returns null
     * when no base URL resolves, so every caller checks for null before calling isError.
     */
    public static ApiResponse callApiSync(Context context, String servicePath, RequestParams params) {
        if (resolveBaseUrl(context) == null) {
            AppLog.error("API CALL BEFORE INIT");
            return null;
        }
        String baseUrlString = CloudSync.baseUrl + servicePath;

        addCommonParams(context, params);

        HttpRequest request = new HttpRequest(context, getHttpClient(context), baseUrlString, params);

        // The result of executeSync is cast to ApiResponse. Callers read getJsonObject or
        // getJsonArray from it, depending on what each endpoint returns.
        return (ApiResponse) request.executeSync();
    }

    /////////// API METHODS & HELPERS /////////////
    public static void forgotPassword(final Activity activity,
                                      String email,
                                      ApiClient.ResponseCallback responseHandler) {

        // Sends only the email plus the common parameters. What happens next is up to
        // responseHandler.
        RequestParams params = new RequestParams();
        params.putString("email", email);

        CloudSync.postCall(activity, "forgot", params, responseHandler);
    }

    public static void getGeos(final Activity activity,
                               ApiClient.ResponseCallback responseHandler) {

        // No extra fields: the request carries only app_id, _apiversion and _token.
        RequestParams params = new RequestParams();

        CloudSync.postCall(activity, "get_geos", params, responseHandler);
    }

    public static void getPublicMisheberachs(final Activity activity,
                                             int amt,
                                             ApiClient.ResponseCallback responseHandler) {

        RequestParams params = new RequestParams();
        // amt is passed through unchecked, so the server's handling decides what zero or negative
        // values mean.
        params.putInt("amt", amt);

        CloudSync.postCall(activity, "get_public_misheberachs", params, responseHandler);
    }

    public static void login(final Activity activity,
                             String email,
                             String password,
                             ApiClient.ResponseCallback responseHandler) {

        // Stores nothing itself. Keeping the returned token is up to the caller, and setToken both
        // saves it and starts syncAll.
        RequestParams params = new RequestParams();
        params.putString("email", email);
        params.putString("password", password);

        CloudSync.postCall(activity, "login", params, responseHandler);
    }

    public static void postGeo(final Activity activity,
                               GeoLocation geoLocation,
                               boolean includeOnLocation,
                               boolean hasMinyan,
                               ApiClient.ResponseCallback responseHandler) {

        RequestParams params = new RequestParams();
        // Unlike the other endpoints, the two flags below are sent as "1"/"0" rather than "Y"/"N".
        params.putDouble("location[latitude]", geoLocation.latitude);
        params.putDouble("location[longitude]", geoLocation.longitude);
        params.putString("show_on_map", includeOnLocation ? "1" : "0");
        params.putString("minyan_now", hasMinyan ? "1" : "0");
        // The time zone sent is the device's current default ID, not a zone taken from
        // geoLocation.
        TimeZone tz = Calendar.getInstance().getTimeZone();
        params.putString("time_zone", tz.getID());

        CloudSync.postCall(activity, "post_geo", params, responseHandler);
    }

    public static void register(final Activity activity,
                                String email,
                                String password,
                                ApiClient.ResponseCallback responseHandler) {

        // Same fields as login. Only the service path "register" differs.
        RequestParams params = new RequestParams();
        params.putString("email", email);
        params.putString("password", password);

        CloudSync.postCall(activity, "register", params, responseHandler);
    }

    public static void sendPushToken(final Context context,
                                     String pushToken,
                                     ApiClient.ResponseCallback responseHandler) {

        RequestParams params = new RequestParams();

        // The package name is read from the application context, so the value is the same
        // whichever Activity or Service calls this.
        String packageName = context.getApplicationContext().getPackageName();

        // The version code stays 0 if the package lookup fails, and the request is still sent.
        int currVersion = 0;
        try {
            currVersion = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        params.putString("os", "android");
        params.putInt("os_version", Build.VERSION.SDK_INT);
        params.putString("app", packageName);
        params.putInt("app_version", currVersion);
        params.putString("device_id", androidId);
        // device_name is always empty. device_model joins manufacturer and model with a colon,
        // such as "maker:model".
        params.putString("device_name", "");
        params.putString("device_model", Build.MANUFACTURER + ":" + Build.MODEL);
        params.putString("push_token", pushToken);
        // The language is "he" only when the Hebrew override setting is on, otherwise "en". The
        // locale is the human-readable display name of the default Locale, not a language tag.
        params.putString("language", DramebexSettings.isHebrewOverride(context) ? "he" : "en");
        params.putString("locale", Locale.getDefault().getDisplayName());

        // Async form of the device registration. sendPushTokenSync builds the same fields, so any
        // field added here must also be added there.
        CloudSync.postCall(context, "push", params, responseHandler);
    }

    public static ApiResponse sendPushTokenSync(final Context context,
                                                String pushToken) {

        // Same parameter set as sendPushToken, but blocking, so syncAll can read short_token from
        // the result. syncAll calls this with a null pushToken.
        RequestParams params = new RequestParams();

        String packageName = context.getApplicationContext().getPackageName();

        int currVersion = 0;
        try {
            currVersion = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        params.putString("os", "android");
        params.putInt("os_version", Build.VERSION.SDK_INT);
        params.putString("app", packageName);
        params.putInt("app_version", currVersion);
        params.putString("device_id", androidId);
        params.putString("device_name", "");
        params.putString("device_model", Build.MANUFACTURER + ":" + Build.MODEL);
        params.putString("push_token", pushToken);
        params.putString("language", DramebexSettings.isHebrewOverride(context) ? "he" : "en");
        params.putString("locale", Locale.getDefault().getDisplayName());

        return CloudSync.callApiSync(context, "push", params);
    }

    public static String getToken(Context context) {
        // A null result means no user is signed in. syncAll returns early in that case, and every
        // request then sends a null _token.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("PREF_KEY_TOKEN", null);
    }

    public static void setToken(Context context, String token) {
        // apply writes asynchronously, but the in-memory preference is updated at once, so the
        // getToken check in syncAll already sees the new token.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("PREF_KEY_TOKEN", token).apply();
        // No activity is passed, so this sync shows no loading indicator.
        syncAll(context, null);
    }

    public static String getShortToken(Context context) {
        // Holds the short_token from the last successful push registration made by syncAll.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("PREF_KEY_SHORT_TOKEN", null);
    }

    public static void setShortToken(Context context, String token) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("PREF_KEY_SHORT_TOKEN", token).apply();
    }

    /**
     * Full sync of all user data in a fixed order. activity may be null, but when given it must be
     * a LocationScreen or the casts throw ClassCastException.
     */
    public static void syncAll(final Context context, final Activity activity) {
        if (getToken(context) == null) {
            return;
        }

        // The loading state is turned on before the task starts and cleared in onPostExecute.
        if (activity != null)
            ((LocationScreen) activity).setLoading(true);

        // Each sync step below first checks network connectivity itself and skips its work when
        // offline, but the step after still runs.
        new ThreadPoolTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Sync luach events
                syncLifecycleEvents(context);

                // Sync locations
                syncLocations(context);

                // Sync misheberachs
                syncMisheberachs(context);

                // Fetch settings
                fetchUserAppSettings(context);

                // Send push token to server
                ApiResponse response = sendPushTokenSync(context, null);
                // The short token is stored only on a successful response. optString gives "" when
                // the key is missing, so a success without short_token stores an empty string.
                if (response != null && !response.isError()) {
                    setShortToken(context, response.getJsonObject().optString("short_token"));
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void response) {
                // onPostExecute runs after doInBackground returns. fetchUserAppSettings works
                // through postCall, so its callback can still be running after the loading state
                // has been cleared.
                if (activity != null)
                    ((LocationScreen) activity).setLoading(false);
            }
        }.runOnThreadPool((Void) null);
    }

    /**
     * Pushes one changed local setting to the server and records when it changed. The request is
     * fire-and-forget (no handler), and the local date_modified is written without waiting for the
     * result.
     */
    public static void saveUserAppSetting(final Context context, final String settingName, Object pValue) {
        // A single timestamp is formatted once, so the server copy and the local date_modified
        // record carry the same string.
        final String dmStr = DateFormats.utcDateTimeFormat().format(new Date());

        RequestParams params = new RequestParams();
        // Names with no server counterpart map to null, and nothing is sent or recorded for them.
        String name = DatabaseMigrator.toServerName(settingName);

        if (name == null)
            return;

        Object value = toServerValue(name, pValue);

        params.putString("settings[0][name]", name);
        // A null converted value is sent as an empty string.
        params.putString("settings[0][value]", value == null ? "" : value.toString());
        params.putString("settings[0][date_modified]", dmStr);

        postCall(context, "post_user_app_settings", params, null);

        // The key is built from the server name, not the preference key, matching the key that
        // fetchUserAppSettings reads and writes.
        final String dmKey = name + "_date_modified";
        context.getSharedPreferences("date_modified", Context.MODE_PRIVATE).edit().putString(dmKey, dmStr).apply();
    }

    /** A local setting's value (a String, or a Boolean for a boolean setting) in the form the server stores it. */
    private static Object toServerValue(String name, Object pValue) {
        // Offset settings are stored one lower locally than on the server. pValue must be a
        // numeric String here: local "0" is sent as "1", and fetchUserAppSettings subtracts one
        // again.
        if (Arrays.asList(DatabaseMigrator.offsetSettings).contains(name)) {
            int x = Integer.parseInt((String) pValue);
            pValue = Integer.toString(x + 1); // Offset against local
        }

        // Boolean values become "Y"/"N" for names in yesNoSettings and "YES"/"NO" for every other
        // name.
        if (pValue instanceof Boolean) {
            boolean yesNo = Arrays.asList(DatabaseMigrator.yesNoSettings).contains(name);
            if ((Boolean) pValue) {
                if (yesNo)
                    pValue = "Y";
                else
                    pValue = "YES";
            } else {
                if (yesNo)
                    pValue = "N";
                else
                    pValue = "NO";
            }
        }

        Object value;
        // For is_ashkenazis, local "0" is sent as "YES" and "1" as "NO". Any other value is sent
        // unchanged. The fetch callback applies the reverse mapping.
        if (name.equals("is_ashkenazis")) {
            Object testValue = pValue;
            if (testValue.equals("0"))
                value = "YES";
            else if (testValue.equals("1"))
                value = "NO";
            else
                value = testValue;
        } else
            value = pValue;

        // split_view swaps "2" and "3" in both directions. Other values, such as "1", pass
        // through, and the fetch applies the same swap, so a round trip returns the original
        // value.
        if (name.equals("split_view")) {
            Object testValue = value;

            if (testValue.equals("2"))
                value = "3";
            else if (testValue.equals("3"))
                value = "2";
        }

        // zmanim_posek maps only local "3" to server "5". The fetch maps "5" back to "3", and all
        // other values are the same on both sides.
        if (name.equals("zmanim_posek")) {
            Object testValue = value;

            if (testValue.equals("3"))
                value = "5";
        }
        return value;
    }

    /**
     * Downloads every setting and reconciles each one by timestamp. The server value is applied
     * when it is newer, and the local value is uploaded when it is newer. The work happens in the
     * postCall callback, so this method returns before any preference changes.
     */
    public static void fetchUserAppSettings(final Context context) {
        if (!AppUtils.isNetworkConnected(context)) {
            return;
        }

        RequestParams params = new RequestParams();
        // A zero timestamp as the lower bound asks the server for every setting, not just recent
        // changes.
        params.putString("gt_datetime", "0000-00-00 00:00:00");

        CloudSync.postCall(context, "get_user_app_settings", params, new ApiClient.ResponseCallback() {
            public void handleResponse(ApiResponse response) {
                if (response != null && !response.isError()) {
                    JSONArray settings = response.getJsonArray();
                    for (int i = 0; i < settings.length(); i++) {
                        JSONObject setting = settings.optJSONObject(i);
                        if (setting == null)
                            continue;

                        String name = setting.optString("name");
                        // Server names with no local preference key are skipped.
                        String key = DatabaseMigrator.toPrefKey(name);
                        if (key == null)
                            continue;

                        String snDmStr = setting.optString("date_modified");

                        final String dmKey = name + "_date_modified";
                        // Missing local stamps default to the zero string, so any real server
                        // timestamp compares greater and the server value is adopted the first
                        // time a setting is seen.
                        String dmStr = context.getSharedPreferences("date_modified", Context.MODE_PRIVATE).getString(dmKey, "0000-00-00 00:00:00");
                        // A plain string comparison. It orders correctly only while both sides use
                        // the same fixed-width date-time layout. A result of zero means the two
                        // are in step, and nothing is done.
                        int diff = snDmStr.compareTo(dmStr);

                        if (diff > 0) { // Server is newer. Use it.
                            // Conversion checks specific names first, then generic "YES"/"NO",
                            // then keys listed in booleanSettings. So a named setting never
                            // becomes a boolean even when its value is "YES".
                            String value = setting.optString("value");
                            boolean isBoolean = false;

                            // ical_alert_when turns "NO" into the string "0". Any other value of
                            // it is stored as-is as a string.
                            if (name.equals("ical_alert_when") && value.equals("NO")) {
                                value = "0";
                            } else if (name.equals("is_ashkenazis")) {
                                // If we fetch "YES", we are Ashkenaz, so we give back 0, and vice-versa.
                                if (value.equals("YES"))
                                    value = "0";
                                else if (value.equals("NO"))
                                    value = "1";
                            } else if (name.equals("split_view")) {
                                // Same 2/3 swap as toServerValue. For example, server "3" is
                                // stored locally as "2".
                                if (value.equals("2"))
                                    value = "3";
                                else if (value.equals("3"))
                                    value = "2";
                            } else if (name.equals("zmanim_posek")) {
                                // Reverses toServerValue: server "5" becomes local "3".
                                if (value.equals("5"))
                                    value = "3";
                            } else if (value.equals("YES")) {
                                value = "true";
                                isBoolean = true;
                            } else if (value.equals("NO")) {
                                value = "false";
                                isBoolean = true;
                            } else if (Arrays.asList(DatabaseMigrator.booleanSettings).contains(key)) {
                                // For boolean keys whose value is neither "YES" nor "NO" (such as
                                // "Y"/"N"), the conversion is left to the settings class's
                                // parseBoolean.
                                value = Boolean.toString(DramebexSettings.parseBoolean(value));
                                isBoolean = true;
                            }

                            if (isBoolean) {
                                // Booleans are written with putBoolean, so a later getString on
                                // the same key would throw. Their type must stay consistent with
                                // how the app reads them.
                                PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, Boolean.valueOf(value)).apply();
                            } else {
                                // Reverses the +1 in toServerValue. For example, server "1"
                                // becomes local "0". This throws NumberFormatException if the
                                // server value is not numeric.
                                if (Arrays.asList(DatabaseMigrator.offsetSettings).contains(name)) {
                                    int x = Integer.parseInt(value);
                                    value = Integer.toString(x - 1); // Offset against local
                                }

                                PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
                            }

                            // Saving the server's stamp makes the next fetch compare equal, so the
                            // value just applied is neither re-applied nor uploaded.
                            context.getSharedPreferences("date_modified", Context.MODE_PRIVATE).edit().putString(dmKey, snDmStr).apply();
                        } else if (diff < 0) { // Local is newer. Use it.
                            // Local is newer: re-upload the current local value as a single-entry
                            // settings array.
                            RequestParams params = new RequestParams();

                            params.putString("settings[0][name]", name);

                            // Starts from the boolean reading. A missing preference reads as false
                            // and is sent as "NO".
                            String value = "YES";

                            try {
                                // getBoolean throws ClassCastException when the key holds a
                                // String, which sends control to the string path below.
                                if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, false))
                                    value = "NO";
                            } catch (Exception e) {
                                // Not a boolean preference; fall back to its string value below
                                AppLog.logException(e);
                                value = null;
                            }

                            if (value == null) {
                                // String preferences go through toServerValue, so offsets and the
                                // is_ashkenazis, split_view and zmanim_posek mappings apply. A
                                // missing string is sent as null.
                                value = PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
                                if (value != null)
                                    value = (String) toServerValue(name, value);
                            } else if (Arrays.asList(DatabaseMigrator.yesNoSettings).contains(name)) {
                                // Booleans for yesNoSettings names are shortened to "Y"/"N", as in
                                // toServerValue.
                                value = value.equals("YES") ? "Y" : "N";
                            }

                            params.putString("settings[0][value]", value);
                            // The upload carries the local timestamp, so the server records the
                            // time of the local change, not the time of the sync.
                            params.putString("settings[0][date_modified]", dmStr);

                            // No handler is passed, and the local date_modified is not touched
                            // because it already holds this stamp.
                            postCall(context, "post_user_app_settings", params, null);
                        }
                    }
                }
            }

            @Override
            public void finished(ApiClient.ResponseHandler result) {
                // The result is cast to ApiResponse and routed through handleResponse.
                // createMisheberach, createLifecycleEvent and createLocation use the same pattern.
                handleResponse((ApiResponse) result);
            }
        });
    }

    /**
     * Three phases that must run in this order: upload local deletions, create rows the server has
     * never seen, then import the server's list. Every call is blocking, so this must run off the
     * main thread, as syncAll does.
     */
    public static void syncMisheberachs(final Context context) {
        if (!AppUtils.isNetworkConnected(context)) {
            return;
        }

        // Delete deleted.
        Cursor c = context.getContentResolver().query(DramebexTable.misheberach.getUri(), null,
                "isDeleted = ?", new String[]{"1"}, null);

        // All rows flagged isDeleted=1 go up in one update_misheberachs batch. A row is removed
        // locally only when the response object maps its GUID to "success". Others stay flagged
        // and are retried on the next sync.
        if (c != null && c.getCount() > 0) {
            ArrayList<PersonRecord> entries = BaseModel.listFromCursor(PersonRecord.class, c);

            ApiResponse ret = pushMisheberachs(context, entries, null);
            if (ret != null && !ret.isError()) {
                for (PersonRecord record : entries) {
                    if (ret.getJsonObject().optString(record.guid).equals("success")) {
                        context.getContentResolver().delete(
                                DramebexTable.misheberach.getUri(),
                                "GUID = ?", new String[]{record.guid});
                    }
                }
            }
        }
        IoUtils.closeCursor(c);

        // Create all new.
        c = context.getContentResolver().query(DramebexTable.misheberach.getUri(), null,
                "GUID is null OR GUID = ? OR GUID = ?", new String[]{"", "(null)"}, null);

        if (c != null && c.getCount() > 0) {
            while (c.moveToNext()) {
                PersonRecord entry = (PersonRecord) BaseModel.fromCursor(PersonRecord.class, c);
                // Each create runs synchronously, so these ids are saved before the download below.
                ApiResponse created = callApiSync(context, "new_misheberach", misheberachParams(entry));
                // A failed create leaves the row without a GUID, so this query picks it up again
                // next time.
                if (created != null && !created.isError()) {
                    entry.guid = created.getJsonObject().optString("id");
                    // Storing the new GUID lets the import below match the server copy to this row
                    // and update it instead of inserting a duplicate.
                    new ModelDbHelper(DramebexTable.misheberach.getUri()).save(context, entry);
                }
            }
        }
        IoUtils.closeCursor(c);

        // Get & import details
        ApiResponse resp = callApiSync(context, "get_misheberachs", new RequestParams());

        if (resp != null && !resp.isError()) {
            // Each server entry is matched on GUID alone. Entries the server marks deleted are
            // removed locally, and the rest are updated if the GUID exists or inserted otherwise.
            ArrayList<PersonRecord> entries = BaseModel.listFromJson(PersonRecord.class, resp.getJsonArray());

            for (PersonRecord entry : entries) {
                String[] args = new String[]{entry.guid};

                if (entry.isDeleted)
                    context.getContentResolver().delete(
                            DramebexTable.misheberach.getUri(),
                            "GUID = ?", args);
                else {
                    c = context.getContentResolver().query(DramebexTable.misheberach.getUri(), null,
                            "GUID = ?", args, null);
                    // An existing row is overwritten in full with the server's values, so local
                    // edits not yet uploaded are replaced.
                    if (c != null && c.getCount() > 0) {
                        context.getContentResolver().update(DramebexTable.misheberach.getUri(),
                                entry.toContentValues(context),
                                "GUID = ?", args);
                    } else {
                        context.getContentResolver().insert(DramebexTable.misheberach.getUri(),
                                entry.toContentValues(context));
                    }
                }

                // The cursor from each lookup is closed inside the loop, so only one stays open at
                // a time.
                IoUtils.closeCursor(c);
            }
        }
    }

    /**
     * Payload for a single create. Unlike pushMisheberachs, it carries no id, date_modified or
     * is_deleted, because the server assigns the id.
     */
    private static RequestParams misheberachParams(PersonRecord entry) {
        RequestParams params = new RequestParams();

        params.putString("misheberach[first_name]", entry.firstName);
        params.putString("misheberach[mothers_name]", entry.motherName);
        params.putString("misheberach[gender]", entry.gender);
        params.putString("misheberach[is_public]", entry.isPublic ? "Y" : "N");
        return params;
    }

    public static void createMisheberach(final Context context, final PersonRecord entry) {
        // Async single create. On success the returned id is written into entry, and the row is
        // saved through ModelDbHelper. On failure entry keeps no GUID, so a stored row is created
        // later by syncMisheberachs.
        postCall(context, "new_misheberach", misheberachParams(entry), new ApiClient.ResponseCallback() {
            public void handleResponse(ApiResponse response) {
                if (response != null && !response.isError()) {
                    entry.guid = response.getJsonObject().optString("id");
                    ModelDbHelper helper = new ModelDbHelper(DramebexTable.misheberach.getUri());
                    helper.save(context, entry);
                }
            }

            @Override
            public void finished(ApiClient.ResponseHandler result) {
                handleResponse((ApiResponse) result);
            }
        });
    }

    /**
     * Encodes the list as an indexed form array, such as misheberachs[0][first_name] and
     * misheberachs[1][first_name]. A null GUID is sent as "" so the server can tell the entry has
     * no id.
     */
    public static ApiResponse pushMisheberachs(final Context context, ArrayList<PersonRecord> entries, ApiClient.ResponseCallback responseHandler) {
        RequestParams params = new RequestParams();

        for (int i = 0; i < entries.size(); i++) {
            PersonRecord entry = entries.get(i);
            params.putString("misheberachs[" + i + "][first_name]", entry.firstName);
            params.putString("misheberachs[" + i + "][mothers_name]", entry.motherName);
            params.putString("misheberachs[" + i + "][gender]", entry.gender);
            params.putString("misheberachs[" + i + "][date_modified]", entry.dateModified);
            params.putString("misheberachs[" + i + "][is_deleted]", entry.isDeleted ? "Y" : "N");
            params.putString("misheberachs[" + i + "][is_public]", entry.isPublic ? "Y" : "N");
            params.putString("misheberachs[" + i + "][id]", entry.guid == null ? "" : entry.guid);
        }

        // With no handler the call blocks and returns the response. With a handler it goes async
        // and returns null, so only the blocking form can be checked for "success" per GUID.
        if (responseHandler == null)
            return callApiSync(context, "update_misheberachs", params);
        else {
            postCall(context, "update_misheberachs", params, responseHandler);
            return null;
        }
    }

    /**
     * Same three phases as syncMisheberachs, applied to the luach table and the lifecycle event
     * endpoints. Deletions go first, then creates for rows without a GUID, then the import.
     */
    public static void syncLifecycleEvents(final Context context) {
        if (!AppUtils.isNetworkConnected(context)) {
            return;
        }

        // Delete deleted.
        Cursor c = context.getContentResolver().query(DramebexTable.luach.getUri(), null,
                "isDeleted = ?", new String[]{"1"}, null);

        if (c != null && c.getCount() > 0) {
            // Flagged rows are sent in one update_lifecycle_events batch. Only GUIDs answered with
            // "success" are removed from the table.
            ArrayList<HebrewDateRecord> entries = BaseModel.listFromCursor(HebrewDateRecord.class, c);

            ApiResponse ret = pushLifecycleEvents(context, entries, null);
            if (ret != null && !ret.isError()) {
                for (HebrewDateRecord record : entries) {
                    if (ret.getJsonObject().optString(record.guid).equals("success")) {
                        context.getContentResolver().delete(
                                DramebexTable.luach.getUri(),
                                "GUID = ?", new String[]{record.guid});
                    }
                }
            }
        }
        IoUtils.closeCursor(c);

        // Create all new.
        c = context.getContentResolver().query(DramebexTable.luach.getUri(), null,
                "GUID is null OR GUID = ? OR GUID = ?", new String[]{"", "(null)"}, null);

        if (c != null && c.getCount() > 0) {
            while (c.moveToNext()) {
                // Each new event is created with its own blocking call. A failure leaves the GUID
                // empty, so the row is retried on the next sync.
                HebrewDateRecord entry = (HebrewDateRecord) BaseModel.fromCursor(HebrewDateRecord.class, c);
                // Each create runs synchronously, so these ids are saved before the download below.
                ApiResponse created = callApiSync(context, "new_lifecycle_event", lifecycleEventParams(entry));
                if (created != null && !created.isError()) {
                    entry.guid = created.getJsonObject().optString("id");
                    new ModelDbHelper(DramebexTable.luach.getUri()).save(context, entry);
                }
            }
        }
        IoUtils.closeCursor(c);

        // Get & import details
        ApiResponse resp = callApiSync(context, "get_lifecycle_events", new RequestParams());

        if (resp != null && !resp.isError()) {
            ArrayList<HebrewDateRecord> entries = BaseModel.listFromJson(HebrewDateRecord.class, resp.getJsonArray());

            for (HebrewDateRecord entry : entries) {
                // Unlike the other two imports, server entries without a GUID are skipped here.
                // Otherwise the "GUID = ?" lookup and insert would run with no key to match on.
                if (entry == null || entry.guid == null || TextUtils.isEmpty(entry.guid)) {
                    continue;
                }

                String[] args = new String[]{entry.guid};

                if (entry.isDeleted)
                    context.getContentResolver().delete(
                            DramebexTable.luach.getUri(),
                            "GUID = ?", args);
                else {
                    c = context.getContentResolver().query(DramebexTable.luach.getUri(), null,
                            "GUID = ?", args, null);
                    // An existing GUID is updated in place, and anything else is inserted as a new
                    // row carrying the server's GUID.
                    if (c != null && c.getCount() > 0) {
                        context.getContentResolver().update(DramebexTable.luach.getUri(),
                                entry.toContentValues(context),
                                "GUID = ?", args);
                    } else {
                        context.getContentResolver().insert(DramebexTable.luach.getUri(),
                                entry.toContentValues(context));
                    }
                }

                IoUtils.closeCursor(c);
            }
        }
    }

    private static RequestParams lifecycleEventParams(HebrewDateRecord entry) {
        RequestParams params = new RequestParams();
        params.putString("lifecycle_event[name]", entry.name);

        // The Hebrew date is sent as month/day/year. For example, day 3 gives "<month>/3/<year>",
        // with the month text from getHebrewMonth(false).
        params.putString("lifecycle_event[date_hebrew]", entry.getHebrewMonth(false) + "/" + entry.hebrewDay + "/" + entry.hebrewYear);
        params.putString("lifecycle_event[type]", entry.type);
        return params;
    }

    public static void createLifecycleEvent(final Context context, final HebrewDateRecord entry) {
        // Async create for one event. The returned id is stored on entry and saved to the luach
        // table only when the response is not an error.
        postCall(context, "new_lifecycle_event", lifecycleEventParams(entry), new ApiClient.ResponseCallback() {
            public void handleResponse(ApiResponse response) {
                if (response != null && !response.isError()) {
                    entry.guid = response.getJsonObject().optString("id");
                    ModelDbHelper helper = new ModelDbHelper(DramebexTable.luach.getUri());
                    helper.save(context, entry);
                }
            }

            @Override
            public void finished(ApiClient.ResponseHandler result) {
                handleResponse((ApiResponse) result);
            }
        });
    }

    /**
     * Builds lifecycle_events[i][...] fields for each entry in list order. The date uses the same
     * month/day/year layout as lifecycleEventParams.
     */
    public static ApiResponse pushLifecycleEvents(final Context context, ArrayList<HebrewDateRecord> entries, ApiClient.ResponseCallback responseHandler) {
        RequestParams params = new RequestParams();

        for (int i = 0; i < entries.size(); i++) {
            HebrewDateRecord entry = entries.get(i);
            params.putString("lifecycle_events[" + i + "][name]", entry.name);
            params.putString("lifecycle_events[" + i + "][date_hebrew]", entry.getHebrewMonth(false) + "/" + entry.hebrewDay + "/" + entry.hebrewYear);
            params.putString("lifecycle_events[" + i + "][type]", entry.type);
            params.putString("lifecycle_events[" + i + "][date_modified]", entry.dateModified);
            params.putString("lifecycle_events[" + i + "][is_deleted]", entry.isDeleted ? "Y" : "N");
            params.putString("lifecycle_events[" + i + "][id]", entry.guid == null ? "" : entry.guid);
        }

        // Null handler means blocking, and the response is returned. Otherwise the call is async
        // and null is returned.
        if (responseHandler == null)
            return callApiSync(context, "update_lifecycle_events", params);
        else {
            postCall(context, "update_lifecycle_events", params, responseHandler);
            return null;
        }
    }

    /**
     * Same three phases as the other table syncs, applied to rb_location. The deleted rows are
     * read one by one with fromCursor instead of listFromCursor.
     */
    public static void syncLocations(final Context context) {
        if (!AppUtils.isNetworkConnected(context)) {
            return;
        }

        // Delete deleted.
        Cursor c = context.getContentResolver().query(DramebexTable.rb_location.getUri(), null,
                "isDeleted = ?", new String[]{"1"}, null);

        if (c != null && c.getCount() > 0) {
            ArrayList<GeoLocation> entries = new ArrayList<>();
            while (c.moveToNext()) {
                entries.add((GeoLocation) BaseModel.fromCursor(GeoLocation.class, c));
            }

            // Deleted locations are uploaded in one update_locations batch, and local rows are
            // removed only for GUIDs answered with "success".
            ApiResponse ret = pushLocations(context, entries, null);
            if (ret != null && !ret.isError()) {
                for (GeoLocation record : entries) {
                    if (ret.getJsonObject().optString(record.guid).equals("success")) {
                        context.getContentResolver().delete(
                                DramebexTable.rb_location.getUri(),
                                "GUID = ?", new String[]{record.guid});
                    }
                }
            }
        }
        IoUtils.closeCursor(c);

        // Create all new.
        c = context.getContentResolver().query(DramebexTable.rb_location.getUri(), null,
                "_id != 0 AND (GUID is null OR GUID = ? OR GUID = ?)", new String[]{"", "(null)"}, null);

        if (c != null && c.getCount() > 0) {
            while (c.moveToNext()) {
                GeoLocation entry = (GeoLocation) BaseModel.fromCursor(GeoLocation.class, c);
                // Each create runs synchronously, so these ids are saved before the download below.
                ApiResponse created = callApiSync(context, "new_location", locationParams(entry));
                if (created != null && !created.isError()) {
                    // The returned id becomes the row's GUID, so the import below updates this row
                    // instead of adding a second copy.
                    entry.guid = created.getJsonObject().optString("id");
                    new ModelDbHelper(DramebexTable.rb_location.getUri()).save(context, entry);
                }
            }
        }
        IoUtils.closeCursor(c);

        // Get & import details
        ApiResponse resp = callApiSync(context, "get_locations", new RequestParams());

        if (resp != null && !resp.isError()) {
            // Server locations are deleted, updated or inserted by GUID. No entries are skipped,
            // so an entry without a GUID goes straight to the lookup and insert.
            ArrayList<GeoLocation> entries = BaseModel.listFromJson(GeoLocation.class, resp.getJsonArray());

            for (GeoLocation entry : entries) {
                String[] args = new String[]{entry.guid};

                if (entry.isDeleted)
                    context.getContentResolver().delete(
                            DramebexTable.rb_location.getUri(),
                            "GUID = ?", args);
                else {
                    c = context.getContentResolver().query(DramebexTable.rb_location.getUri(), null,
                            "GUID = ?", args, null);
                    if (c != null && c.getCount() > 0) {
                        context.getContentResolver().update(DramebexTable.rb_location.getUri(),
                                entry.toContentValues(context),
                                "GUID = ?", args);
                    } else {
                        context.getContentResolver().insert(DramebexTable.rb_location.getUri(),
                                entry.toContentValues(context));
                    }
                }

                IoUtils.closeCursor(c);
            }
        }
    }

    /**
     * The local elevation is sent as "altitude", and in_israel as "Y"/"N". date_modified is
     * included here, unlike the other single-create payloads.
     */
    private static RequestParams locationParams(GeoLocation entry) {
        RequestParams params = new RequestParams();

        params.putDouble("location[latitude]", entry.latitude);
        params.putDouble("location[longitude]", entry.longitude);
        params.putDouble("location[altitude]", entry.elevation);
        params.putString("location[name]", entry.name);
        params.putString("location[time_zone]", entry.timeZone);
        params.putString("location[in_israel]", entry.inIsrael ? "Y" : "N");
        params.putInt("location[candle_lighting_offset]", entry.candleLightingOffset);
        params.putString("location[date_modified]", entry.dateModified);
        return params;
    }

    public static void createLocation(final Context context, final GeoLocation entry) {
        // Async single create of a location. On success the server id is written into entry and
        // the row is saved. On failure nothing changes locally.
        postCall(context, "new_location", locationParams(entry), new ApiClient.ResponseCallback() {
            public void handleResponse(ApiResponse response) {
                if (response != null && !response.isError()) {
                    entry.guid = response.getJsonObject().optString("id");
                    ModelDbHelper helper = new ModelDbHelper(DramebexTable.rb_location.getUri());
                    helper.save(context, entry);
                }
            }

            @Override
            public void finished(ApiClient.ResponseHandler result) {
                handleResponse((ApiResponse) result);
            }
        });
    }

    /**
     * Takes any List, unlike the other push methods, and sends locations[i][...] fields in list
     * order, including elevation as altitude and a "" id for rows without a GUID.
     */
    public static ApiResponse pushLocations(final Context context, List<GeoLocation> entries, ApiClient.ResponseCallback responseHandler) {
        RequestParams params = new RequestParams();

        for (int i = 0; i < entries.size(); i++) {
            GeoLocation entry = entries.get(i);
            params.putDouble("locations[" + i + "][latitude]", entry.latitude);
            params.putDouble("locations[" + i + "][longitude]", entry.longitude);
            params.putDouble("locations[" + i + "][altitude]", entry.elevation);
            params.putString("locations[" + i + "][name]", entry.name);
            params.putString("locations[" + i + "][date_modified]", entry.dateModified);
            params.putString("locations[" + i + "][id]", entry.guid == null ? "" : entry.guid);
            params.putInt("locations[" + i + "][candle_lighting_offset]", entry.candleLightingOffset);
            params.putString("locations[" + i + "][time_zone]", entry.timeZone);
            params.putString("locations[" + i + "][in_israel]", entry.inIsrael ? "Y" : "N");
            params.putString("locations[" + i + "][is_deleted]", entry.isDeleted ? "Y" : "N");
        }

        // Blocking when no handler is given, so syncLocations can read per-GUID results. The async
        // branch returns null.
        if (responseHandler == null)
            return callApiSync(context, "update_locations", params);
        else {
            postCall(context, "update_locations", params, responseHandler);
            return null;
        }
    }
}
