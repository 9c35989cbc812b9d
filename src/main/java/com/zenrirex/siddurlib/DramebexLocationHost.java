/*
 * Supplies the siddur screens' location host. The constructor hands the superclass a base URL
 * built by siddurBaseUrl, the high-accuracy flag from DramebexSettings, a fixed permission request
 * code and a LocationHelper bound to the activity. siddurBaseUrl is static so it can be called
 * without an instance. It prefers the stored preference, falls back to the string resource, and
 * returns either null or a URL ending in a slash.
 */
package com.zenrirex.siddurlib;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import app.location2.LocationHelper;
import app.navigation.BaseActivity;

/**
 * The host's location plugin for the siddur screens, created by the host activity (MainActivity)
 * and returned by its LocationScreen.getLocation(). It reads the device location through the Play
 * services helper (with the platform fallback) and gives CloudSync the siddur server's base URL
 * from the "siddur_api_url" setting, or the app's default when the setting is empty.
 */
public class DramebexLocationHost extends AbstractLocationFragment {

    public static final String PREF_SIDDUR_API_URL = "siddur_api_url";
    /** Request code of the location permission request. */
    public static final int REQUEST_LOCATION = 0x5d1;

    public DramebexLocationHost(BaseActivity activity, Bundle savedInstanceState) {
        // siddurBaseUrl runs before super, as Java evaluates arguments first; it passes null when
        // both the setting and the resource are empty.
        super(activity, savedInstanceState, siddurBaseUrl(activity),
                DramebexSettings.isHighAccuracyLocation(activity), false, true, REQUEST_LOCATION, null,
                new LocationHelper(activity), null);
    }

    /** The siddur server's base URL: the setting, else the app's default (R.string.siddur_api_url). */
    public static String siddurBaseUrl(Context context) {
        String url = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_SIDDUR_API_URL, null);
        if (TextUtils.isEmpty(url)) {
            url = context.getString(com.dormedex.digitallibrary.R.string.siddur_api_url);
        }
        // Both sources may be empty; callers then get null, never an empty string.
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        // Adds the slash only when it is missing, so "/v1" becomes "/v1/" and "/v1/" stays as it
        // is.
        return url.endsWith("/") ? url : url + "/";
    }

    /** The luach adds this after a daf's name (DayCell); this host has no more to say of a daf. */
    @Override
    public String buildPrefKey(String path) {
        // Null rather than an empty string, and the path argument is ignored.
        return null;
    }
}
