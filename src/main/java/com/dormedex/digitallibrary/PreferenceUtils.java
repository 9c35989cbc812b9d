package com.dormedex.digitallibrary;

import R.AppLog;
import R.AppUtils;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads default shared preferences by string resource key. A null context yields false, 0 or null
 * instead of throwing.
 */
public abstract class PreferenceUtils {
    public static boolean isPrefEqualTo(Context context, int i, int i2) {
        return isPrefEqualToOrDefault(context, i, i2, false);
    }

    public static boolean isPrefEqualToOrDefault(Context context, int i, int i2, boolean z) {
        if (context == null) {
            return false;
        }
        String string = PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(i), (String) null);
        // Returns true for an unset preference only when the caller asks to treat the default as a
        // match.
        if (string == null && z) {
            return true;
        }
        return AppUtils.nullSafeEquals(string, context.getString(i2));
    }

    public static int getPrefInt(Context context, int i) {
        if (context == null) {
            return 0;
        }
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(context.getString(i), 0);
    }

    public static boolean getPrefBoolean(Context context, int i) {
        if (context == null) {
            return false;
        }
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(i), false);
    }

    public static int getPrefIntFromString(Context context, int i) {
        if (context == null) {
            return 0;
        }
        try {
            // A missing or non-numeric value is logged and read as 0, so zoom callers can receive
            // 0.
            return Integer.valueOf(getPrefString(context, i)).intValue();
        } catch (Exception e) {
            AppLog.logException(e);
            return 0;
        }
    }

    public static String getPrefString(Context context, int i) {
        if (context == null) {
            return null;
        }
        return PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(i), (String) null);
    }
}
