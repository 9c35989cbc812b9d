/*
 * Static helpers for tidying strings, numbers and JSON, reading delimited asset files, resolving
 * strings in a chosen locale, probing disk and network, and building a diagnostics email. Most
 * helpers stand alone. sendDiagnosticsReport ties several together: it reads app state, falls back
 * to the data store when the activity has no current page, calls the private disk-space and
 * network-type helpers, then adds package, display, preference and system-package details.
 * Optional sections that throw are caught and written into the report as a failure line, so the
 * email is still sent.
 */
package com.dormedex.digitallibrary;

import R.AppLog;
import R.AppUtils;
import R.CursorJsonUtils;
import R.DateFormats;
import R.IntentUtils;
import R.IoUtils;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.lifecycle.MutableLiveData;

import app.data.AppState;
import app.data.LibraryDataStore;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

public abstract class AppUtil {

    /**
     * Returns "" rather than null for null or empty input; upper-casing uses the default locale.
     */
    public static String toUpperOrEmpty(String value) {
        return TextUtils.isEmpty(value) ? "" : value.toUpperCase();
    }

    public static String decodeUrl(String url) {
        if (!TextUtils.isEmpty(url) && (url.startsWith("https%3A") || url.startsWith("http%3A"))) {
            try {
                url = URLDecoder.decode(url, "UTF-8");
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }
        return url;
    }


    /**
     * Base64-decodes the text, then gunzips those bytes. Data without a gzip header makes the
     * GZIPInputStream constructor throw an IOException, which reaches the caller.
     */
    public static byte[] gunzipBase64(String value) throws IOException {
        byte[] data = Base64.decode(value, Base64.DEFAULT);
        ByteArrayInputStream in = new ByteArrayInputStream(data, 0, data.length);

        GZIPInputStream gzipIn = new GZIPInputStream(in);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        IoUtils.copyStream(gzipIn, out, null);
        gzipIn.close();

        return out.toByteArray();
    }

    /**
     * Setting the same object again makes observers fire without the value changing. A null value
     * is left alone, so observers are never sent null by this call.
     */
    public static void refreshLiveData(MutableLiveData liveData) {
        Object obj = liveData.getValue();
        if (obj != null) liveData.setValue(obj);
    }

    /**
     * Empty input gives "". Trimming happens only on API 24 and later when trim is true; older
     * devices, or trim false, use the legacy call, and any trailing newlines are kept.
     */
    public static CharSequence fromHtmlText(String text, boolean trim) {
        if (TextUtils.isEmpty(text)) {
            return "";
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && trim) {
            int flags = Html.FROM_HTML_MODE_COMPACT;
            CharSequence html = Html.fromHtml(text, flags);
            while (html.length() > 0 && html.charAt(html.length() - 1) == '\n') html = html.subSequence(0, html.length() - 1);
            return html;
        } else {
            return Html.fromHtml(text);
        }
    }

    public static int getDefaultCode() {
        return 172;
    }

    /**
     * The product of available blocks and block size is computed in long, which avoids int
     * overflow on large volumes. Integer division drops any partial megabyte, so 1,572,864 bytes
     * gives 1.
     */
    public static long getAvailableDiskSpaceMb() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
        long bytesAvailable = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
        return bytesAvailable / (1024 * 1024);
    }

    /**
     * A null map or key returns def, and so does a key whose stored value is null. A stored value
     * that is not a String throws ClassCastException.
     */
    public static String getMapValueOr(HashMap map, String key, String def) {
        String value = map != null && key != null ? (String) map.get(key) : null;
        return value != null ? value : def;
    }

    /**
     * Returns the connected active network's type name, or "none" when there is no active network
     * or it is not connected; used only in the diagnostics report.
     */
    private static String getNetworkTypeName(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            return networkInfo.getTypeName();
        }
        return "none";
    }

    public static String getLocalizedString(Activity activity, int resourceId, String languageCode) {
        return getStringForLocale(activity, resourceId, languageCode);
    }

    /**
     * Works on a copy of the activity's configuration, so the activity's own locale is unchanged;
     * only the derived context resolves the string in the given language.
     */
    private static String getStringForLocale(Activity activity, int resourceId, String languageCode) {
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        config.setLocale(new Locale(languageCode));
        return activity.createConfigurationContext(config).getResources().getString(resourceId);
    }

    public static String getStringRes(Context context, int resId) {
        return context.getString(resId);
    }

    public static String getFormattedString(Context context, int resId, Object... args) {
        return context.getString(resId, args);
    }

    public static long getTotalDiskSpaceMb() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
        long bytesTotal = stat.getBlockCountLong() * stat.getBlockSizeLong();
        return bytesTotal / (1024 * 1024);
    }

    public static String toHexColor(int color) {
        return String.format("#%06X", (0xFFFFFF & color));
    }

    /**
     * Any failure, including null or "12a", gives -1, so the input "-1" cannot be told apart from
     * a failed parse.
     */
    public static int parseIntOrDefault(String value) {
        int result = -1;
        try {
            result = Integer.parseInt(value);
        } catch (Exception ignore) {

        }
        return result;
    }

    /**
     * A null or non-numeric value makes Integer.valueOf throw; the exception is swallowed and def
     * is returned.
     */
    public static Integer parseIntegerOr(String value, Integer def) {
        Integer result = def;
        try {
            result = Integer.valueOf(value);
        } catch (Exception ignore) {

        }
        return result;
    }

    /**
     * Matching is exact and case-sensitive, so "French" falls through to "en". The same default
     * covers null and any unlisted value.
     */
    public static String normalizeLanguageCode(String language) {
        String code = "en";
        if (language != null) {
            switch (language) {
                case "french":
                case "fre":
                case "fr":
                    code = "fr";
                    break;
                // Every Hebrew alias here, including "vil" and "org", maps to "iw", the code
                // Java's Locale has long used for Hebrew.
                case "hebrew":
                case "heb":
                case "he":
                case "iw":
                case "vil":
                case "org":
                    code = "iw";
                    break;
            }
        }
        return code;
    }

    public static ArrayList readCsvAsset(Context context, String fileName) {
        return readDelimitedAsset(context, fileName, ",");
    }

    /**
     * The first line is the header, and its fields become the keys. Each later line becomes one
     * HashMap. split is a regular expression, so a delimiter such as "|" must be escaped.
     * String.split drops trailing empty fields, so with header "id,name,year" the line "7,Foo,"
     * gives {id=7, name=Foo, year=null}. Values beyond the header's column count are ignored. Only
     * IOException is caught here; an empty asset makes readLine return null, and the split then
     * throws.
     */
    public static ArrayList readDelimitedAsset(Context context, String fileName, String split) {
        InputStream is;
        ArrayList items = new ArrayList<>();
        try {
            is = context.getAssets().open(fileName);
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);
            String line;
            String[] columns = br.readLine().split(split);
            int columnCount = AppUtils.lengthOf(columns);
            while ((line = br.readLine()) != null) {
                String[] values = line.split(split);
                int sz = AppUtils.lengthOf(values);
                // A line made only of delimiters, such as ",,", splits to zero values and is
                // skipped rather than added as a row.
                if (sz <= 0) {
                    AppLog.debug("AppUtil", "Here");
                } else {
                    HashMap<String, String> map = new HashMap<>();
                    for (int i = 0; i < columnCount; i++) {
                        String value = i < sz ? values[i] : null;
                        map.put(columns[i], value);
                    }
                    items.add(map);
                }
            }
        } catch (IOException e) {
            AppLog.error("AppUtil", e);
        }
        return items;
    }

    /**
     * Replaces the literal text, not a regular expression. Null source returns null; no match
     * returns source unchanged. Trace for ("a-b-c", "-", "+"): the first match at 1 gives "a+"
     * with startFrom 2. The next match at 3 appends "b+" with startFrom 4. No further match is
     * found, so the tail "c" is appended, giving "a+b+c".
     */
    public static String replaceAllOccurrences(String source, String pattern, String replacement) {
        if (source == null) {
            return null;
        }

        int index = source.indexOf(pattern, 0);
        if (index >= 0) {
            char[] sourceArray = source.toCharArray();
            char[] replacementArray = replacement.toCharArray();
            int patternLength = pattern.length();

            StringBuilder result = new StringBuilder(sourceArray.length);
            result.append(sourceArray, 0, index).append(replacementArray);
            int startFrom = index + patternLength;

            // A match at 0 is impossible here, because startFrom is already past the first match;
            // with an empty pattern the loop stops after one insertion.
            while ((index = source.indexOf(pattern, startFrom)) > 0) {
                result.append(sourceArray, startFrom, index - startFrom).append(
                        replacementArray);
                startFrom = index + patternLength;
            }
            result.append(sourceArray, startFrom, sourceArray.length - startFrom);

            source = result.toString();
            result.setLength(0);
            return source;
        }

        return source;
    }

    public static void removeEmptyStrings(JsonObject json) {
        // Keys are gathered first and removed after the loop, because removing while iterating
        // keySet throws ConcurrentModificationException.
        ArrayList<String> bads = new ArrayList<>();
        for(String key: json.keySet()) {
            JsonElement val = json.get(key);
            // Only primitive values equal to "" are removed; JsonNull, nested objects and arrays
            // are kept.
            if(val.isJsonPrimitive()){
                String value = CursorJsonUtils.getStringOrNull(json, key);
                if ("".equals(value)) {
                    bads.add(key);
                }
            }
        }
        if (bads.size() > 0) {
            for (String badKey : bads) {
                json.remove(badKey);
            }
        }
    }

    /**
     * Turns JSON nulls into "" for each listed key. A key absent from the object makes get return
     * null, so the isJsonNull call throws.
     */
    public static void ensureStringProperties(JsonObject val, String... keys) {
        for (String key : keys) {
            if (val.get(key).isJsonNull()) {
                val.addProperty(key, "");
            }
        }
    }


    /**
     * Uses the localized greeting resource as the report's closing text.
     */
    public static void sendDiagnostics(MainActivity activity, String emailAddress, String subject) {
        sendDiagnosticsReport(activity, emailAddress, subject, activity.getString(R.string.diagnostics_contact_greeting));
    }

    public static void sendDiagnosticsReport(MainActivity activity, String emailAddress, String subject, String closingText) {

        StringBuilder content = new StringBuilder();

        // Uses the platform line separator, so the email body has native line breaks.
        String newline = System.getProperty("line.separator");

        content.append("DIAGNOSTICS INFORMATION").append(newline);

        String googleUserId = AppState.getGoogleId();
        String currentPageId = AppState.getCurrentPageId();
        String currentSku = AppState.getCurrentSku();

        content.append("Current SKU:   ").append(currentSku).append(newline);
        content.append("Current Page ID:   ").append(currentPageId).append(newline);

        // Prefers the page the activity holds; the data store is queried only when that is null
        // and a page id is known.
        ContentValues currentPage = activity.getCurrentPage();
        if (currentPage == null && currentPageId != null) {
            currentPage = LibraryDataStore.getPageById(activity, currentPageId);
        }
        if (currentPage != null) {
            String currentPageTitle = currentPage.getAsString("filename");
            content.append("Current Page:   ").append(currentPageTitle).append(newline);
        }

        String packageName = activity.getPackageName();
        String version = "";

        // The version reads as "code (name)", e.g. "45 (2.1)". If the app's own package is not
        // found, it stays "".
        try {
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            String versionCode = Integer.toString(packageInfo.versionCode);
            String versionName = packageInfo.versionName;
            version = versionCode + " (" + versionName + ")";

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String osName = "Android";
        String deviceManufacturer = android.os.Build.MANUFACTURER;
        String deviceModel = android.os.Build.MODEL;
        String currentTime = DateFormats.dateTimeFormat.format(new Date());
        String osVersion = Integer.toString(android.os.Build.VERSION.SDK_INT);
        String totalDiskSpace = Long.toString(getTotalDiskSpaceMb()) + " MB";
        String freeDiskSpace = Long.toString(getAvailableDiskSpaceMb()) + " MB";
        String currentLocale = Locale.getDefault().getDisplayName();
        String currentTimeZone = TimeZone.getDefault().getDisplayName();
        String serverConnection = getNetworkTypeName(activity);

        content.append("Google Play User Id:   ").append(googleUserId).append(newline);

        content.append("Package:   ").append(packageName).append(newline);
        content.append("Version:   ").append(version).append(newline);
        content.append("OS:   ").append(osName).append(newline);
        content.append("Device Manufacturer:   ").append(deviceManufacturer).append(newline);
        content.append("Device Model:   ").append(deviceModel).append(newline);
        content.append("Device Clock:   ").append(currentTime).append(newline);
        content.append("OS Version:   ").append(osVersion).append(newline);
        content.append("Total Disk Space:   ").append(totalDiskSpace).append(newline);
        content.append("Free Disk Space:   ").append(freeDiskSpace).append(newline);
        content.append("Current Locale:   ").append(currentLocale).append(newline);
        content.append("Time Zone:   ").append(currentTimeZone).append(newline);
        content.append("Server Connection:   ").append(serverConnection).append(newline);

        // Display metrics sit in their own try, so a failure there adds a failure line and the
        // report continues.
        try {

            DisplayMetrics dm = activity.getResources().getDisplayMetrics();
            content.append(newline).append(newline);

            if (dm != null) {
                content.append("DisplayMetrics density:   ").append(dm.density).append(newline);
                content.append("DisplayMetrics densityDpi:   ").append(dm.densityDpi).append(newline);
                content.append("DisplayMetrics scaledDensity:   ").append(dm.scaledDensity).append(newline);
                content.append("DisplayMetrics widthPixels:   ").append(dm.widthPixels).append(newline);
                content.append("DisplayMetrics heightPixels:   ").append(dm.heightPixels).append(newline);
                content.append("DisplayMetrics xdpi:   ").append(dm.xdpi).append(newline);
                content.append("DisplayMetrics ydpi:   ").append(dm.ydpi).append(newline);
            } else {
                content.append("DisplayMetrics Null").append(newline);
            }
        } catch (Exception e) {
            content.append(newline);
            content.append("DISPLAY METRICS REPORT FAILED").append(newline);
            Log.d("AppUtil", "DISPLAY METRICS REPORT FAILED");
            e.printStackTrace();
        }

        // Google Play Services details; if the package is absent, getPackageInfo throws
        // NameNotFoundException, which is caught and written as a failure line.
        try {
            PackageManager pm = activity.getPackageManager();
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            String gpsVersionCode = Integer.toString(packageInfo.versionCode);
            String gpsVersionName = packageInfo.versionName;
            CharSequence packageAppLabel2 = packageInfo.applicationInfo.loadLabel(pm);

            content.append(newline).append(newline);
            content.append("Google Play Services Package:   ").append("com.google.android.gms").append(newline);
            content.append("Google Play Services Version Code:   ").append(gpsVersionCode).append(newline);
            content.append("Google Play Services Version Name:   ").append(gpsVersionName).append(newline);
            // No line break follows the label; the next section begins with its own newlines.
            content.append("Google Play Services App Label:   ").append(packageAppLabel2);
        } catch (Exception e) {
            content.append(newline);
            content.append("GOOGLE PLAY SERVICES REPORT FAILED").append(newline);
            Log.d("AppUtil", "GOOGLE PLAY SERVICES REPORT FAILED");
            e.printStackTrace();
        }

        // Same pattern for the system WebView package, with its own failure line if it is missing.
        try {
            PackageManager pm = activity.getPackageManager();
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo("com.google.android.webview", 0);
            String swvVersionCode = Integer.toString(packageInfo.versionCode);
            String swvVersionName = packageInfo.versionName;
            CharSequence packageAppLabel2 = packageInfo.applicationInfo.loadLabel(pm);

            content.append(newline).append(newline);
            content.append("System WebView Package:   ").append("com.google.android.webview").append(newline);
            content.append("System WebView Version Code:   ").append(swvVersionCode).append(newline);
            content.append("System WebView Version Name:   ").append(swvVersionName).append(newline);
            content.append("System WebView App Label:   ").append(packageAppLabel2);
        } catch (Exception e) {
            content.append(newline);
            content.append("SYSTEM WEB VIEW REPORT FAILED").append(newline);
            Log.d("AppUtil", "SYSTEM WEB VIEW REPORT FAILED");
            e.printStackTrace();
        }

        //we log our settings
        content.append(newline).append(newline).append("Settings:").append(newline);

        // Every key in the default shared preferences is written as "key:value", using each
        // value's toString.
        Map<String, ?> settings = PreferenceManager.getDefaultSharedPreferences(activity).getAll();

        for (Map.Entry<String, ?> setting : settings.entrySet()) {
            content.append(setting.getKey()).append(":").append(setting.getValue()).append(newline);
        }

        content.append(newline).append(newline).append(closingText).append(newline).append(newline);

        // Hands the finished text to an email intent addressed to the single recipient.
        IntentUtils.sendEmail(activity, new String[]{emailAddress}, subject, content.toString());
    }

    @SuppressWarnings("UnusedParameters")
    public static void ignore(String first, String second) {

    }

    /**
     * Null gives "". Shorter text is returned as is; otherwise the first length characters, so
     * ("library", 3) gives "lib". A negative length makes substring throw.
     */
    public static String truncate(String value, int length) {
        if (value == null) {
            return "";
        }
        return (value.length() < length) ? value : value.substring(0, length);
    }
}
