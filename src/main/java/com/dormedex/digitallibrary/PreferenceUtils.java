/*
 * Static helpers that read the default SharedPreferences, with keys given as string resource ids
 * resolved through context.getString. A null context yields false, 0 or null instead of a lookup.
 */
package com.dormedex.digitallibrary;

import R.AppLog;
import R.AppUtils;

import android.content.Context;
import android.preference.PreferenceManager;

public abstract class PreferenceUtils {
    public static boolean isPrefEqualTo(Context context, int keyResId, int valueResId) {
        return isPrefEqualToOrDefault(context, keyResId, valueResId, false);
    }

    /**
     * An unset key counts as a match only when matchIfUnset is true. Otherwise the stored string
     * must equal the resource string for valueResId.
     */
    public static boolean isPrefEqualToOrDefault(Context context, int keyResId, int valueResId, boolean matchIfUnset) {
        if (context == null) {
            return false;
        }
        String string = PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(keyResId), (String) null);
        if (string == null && matchIfUnset) {
            return true;
        }
        return AppUtils.nullSafeEquals(string, context.getString(valueResId));
    }

    public static int getPrefInt(Context context, int keyResId) {
        if (context == null) {
            return 0;
        }
        // A missing key returns 0, the same as a null context.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(context.getString(keyResId), 0);
    }

    public static boolean getPrefBoolean(Context context, int keyResId) {
        if (context == null) {
            return false;
        }
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(keyResId), false);
    }

    /**
     * Reads an integer stored as a string: "150" gives 150. An unset key or text like "abc" makes
     * Integer.valueOf throw; the exception is logged and 0 is returned.
     */
    public static int getPrefIntFromString(Context context, int keyResId) {
        if (context == null) {
            return 0;
        }
        try {
            return Integer.valueOf(getPrefString(context, keyResId)).intValue();
        } catch (Exception e) {
            AppLog.logException(e);
            return 0;
        }
    }

    public static String getPrefString(Context context, int keyResId) {
        if (context == null) {
            return null;
        }
        return PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(keyResId), (String) null);
    }
}
