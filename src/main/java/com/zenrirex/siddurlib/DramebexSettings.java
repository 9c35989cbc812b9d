/*
 * Static accessors for the app's settings in the default SharedPreferences. Most reads go through
 * three helpers. resolvePref and getResolvedIntPref handle list choices stored as strings that
 * must match a resource array of allowed values. getIntPrefWithDefault handles free integer text,
 * and getBooleanPref handles flags that may also be stored as text. When a stored value is
 * malformed or not allowed, the helpers log, fall back to a default and mostly store it, so the
 * next read succeeds directly. buildCalendarOptions combines several settings into a
 * HebrewCalendarDate for the calendar screens.
 */
package com.zenrirex.siddurlib;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import R.AppLog;

import hebrew.calendar.HebrewCalendarDate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public abstract class DramebexSettings {

    public static int getTamFormula(Context context) {
        return getResolvedIntPref(context, "pref_rTamFormula", AppResources.StringIds.pref_rTamFormula_default, AppResources.ArrayIds.pref_rTamFormula_values);
    }

    public static void setMyHebrewName(Context context, String name) {
        getPrefs(context).edit().putString("my_hebrew_name", name).apply();
    }

    public static void setNameVerseInitials(Context context, ArrayList pesukim) {
        // Saved as the list's toString text, for example "[a, b]", so getNameVerseInitials returns
        // that text, not a list.
        String machzorPesukimList = pesukim == null ? null : pesukim.toString();
        getPrefs(context).edit().putString("name_verse_initials", machzorPesukimList).apply();
    }

    public static void setShowPesukimAmidah(Context context, boolean val) {
        getPrefs(context).edit().putBoolean("show_pesukim_amidah", val).apply();
    }

    public static void setUserLoggedIn(Context context, boolean val) {
        getPrefs(context).edit().putBoolean("is_user_logged_in", val).apply();
    }

    public static boolean isShowOnMap(Context context) {
        return getBooleanPref(context, "pref_showOnMap", false);
    }

    public static int getMisheberachFormula(Context context) {
        return getResolvedIntPref(context, "pref_misheberach", AppResources.StringIds.pref_misheberach_default, AppResources.ArrayIds.pref_misheberach_values);
    }

    public static int getTachanunTishrei(Context context) {
        return getResolvedIntPref(context, "pref_tachanunTishrei", AppResources.StringIds.pref_tachanunTishrei_default, AppResources.ArrayIds.pref_tachanunTishrei_values);
    }

    public static int getTzaisFormula(Context context) {
        return getResolvedIntPref(context, "pref_tzaisFormula", AppResources.StringIds.pref_tzaisFormula_default, AppResources.ArrayIds.pref_tzaisFormula_values);
    }

    public static int getZmanimFormula(Context context) {
        return getResolvedIntPref(context, "pref_zmanim_formula", AppResources.StringIds.pref_zmanim_formula_default, AppResources.ArrayIds.pref_zmanim_formula_values);
    }

    public static int getPosek(Context context) {
        return getResolvedIntPref(context, "pref_posek", AppResources.StringIds.pref_posek_default, AppResources.ArrayIds.pref_posek_values);
    }

    public static int getPublicMisheberachAmt(Context context) {
        return getIntPrefWithDefault(context, "pref_publicMisheberachAmt", AppResources.StringIds.pref_publicMisheberachAmt_default);
    }

    /**
     * Returns the stored choice if the allowed-values array lists it, else the default; returns
     * null only when the array resource cannot be loaded.
     */
    public static String resolvePref(Context context, String key, int defaultValRes, int valuesArrRes) {
        String[] vals;

        try {
            vals = context.getResources().getStringArray(valuesArrRes);
        } catch (Exception ex) {
            AppLog.logError("DramebexSettings", key + " values array not found", ex, true);
            return null;
        }

        String defaultVal = context.getString(defaultValRes);
        // A missing key reads as the default, which passes the check below if the array lists it.
        String currentVal = getPrefs(context).getString(key, defaultVal);

        // Example: with allowed values "0", "1", "2" and stored "5", "5" is not found, so the
        // default is written over it and returned.
        if (Arrays.asList(vals).indexOf(currentVal) == -1) {
            AppLog.reportErrorQuiet("DramebexSettings", key + " Current value not found", true);
            getPrefs(context).edit().putString(key, defaultVal).apply();
            return defaultVal;
        } else {
            return currentVal;
        }
    }

    /**
     * SharedPreferences throws ClassCastException when the key holds a non-boolean, which sends
     * control to the fallback.
     */
    public static boolean getBooleanPref(Context context, String key, boolean defaultVal) {
        try {
            return getPrefs(context).getBoolean(key, defaultVal);
        } catch (Exception ex) {
            AppLog.error("DramebexSettings", key + " Pref not stored as boolean", ex);

            try {
                    // Text values are read leniently through parseBoolean; if even that read
                    // fails, the caller's default stands.
                    String prefVal = getPrefs(context).getString(key, null);

                    if (prefVal != null) {
                        defaultVal = parseBoolean(prefVal);
                    }

                } catch (Exception ex2) {
                    AppLog.logError("DramebexSettings", key + " Pref not stored as parsable string, falling back", ex2, true);
            }

            // Rewritten as a real boolean so the next call takes the direct path. Example: stored
            // "yes" becomes boolean true.
            getPrefs(context).edit().putBoolean(key, defaultVal).apply();

            return defaultVal;
        }
    }

    public static int getCandleLightingOffset(Context context) {
        return getIntPrefWithDefault(context, "pref_candleLightingOffset", AppResources.StringIds.pref_candleLightingOffset_default);
    }

    public static String getMyHebrewName(Context context) {
        return getPrefs(context).getString("my_hebrew_name", null);
    }

    /**
     * Parses the resolved choice as an int; a null from resolvePref also fails the parse and lands
     * in the fallback.
     */
    public static int getResolvedIntPref(Context context, String key, int defaultValRes, int valuesArrRes) {
        String valStr = resolvePref(context, key, defaultValRes, valuesArrRes);

        try {
            return Integer.valueOf(valStr);
        } catch (Exception ex) {
            AppLog.logError("DramebexSettings", key + " Pref not stored as parsable integer", ex, true);

            // If the default resource is not an integer either, 0 is returned and nothing is
            // stored.
            int val = 0;
            String defaultValStr = context.getString(defaultValRes);

            try {
                val = Integer.valueOf(defaultValStr);
                // Stored only after the default parses, so a bad default is never written.
                getPrefs(context).edit().putString(key, defaultValStr).apply();
            } catch (Exception ex2) {
                AppLog.logError("DramebexSettings", key + " Default not found or not integer", ex2, true);
            }

            return val;
        }
    }

    /**
     * Reads integer text without an allowed-values list; a missing key also lands in the fallback,
     * since parsing null fails.
     */
    public static int getIntPrefWithDefault(Context context, String key, int defaultRes) {
        int offset = 0;

        try {
            offset = Integer.valueOf(getPrefs(context).getString(key, null));
        } catch (Exception ex) {
            try {
                offset = Integer.valueOf(context.getString(defaultRes, "0"));
            } catch (Exception ex2) {
                AppLog.logError("DramebexSettings", key + " Default not found or not integer", ex2, true);
            }

            AppLog.logError("DramebexSettings", key + " Pref not stored as parsable string, falling back", ex, true);

            // The fallback is stored as text even when it is 0 from a bad default. Example: a
            // missing key with a default resource of "18" returns 18 and stores "18".
            getPrefs(context).edit().putString(key, Integer.toString(offset)).apply();
        }

        return offset;
    }

    public static int getMizrachFormula(Context context) {
        return getResolvedIntPref(context, "pref_mizrach_formula", AppResources.StringIds.pref_mizrach_formula_default, AppResources.ArrayIds.pref_mizrach_formula_values);
    }

    public static String getNameVerseInitials(Context context) {
        return getPrefs(context).getString("name_verse_initials", null);
    }

    private static SharedPreferences getPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean isPromptForRegistration(Context context) {
        return getBooleanPref(context, "pref_promptForRegistration", true);
    }

    public static boolean isShowPesukimAmidahEnabled(Context context) {
        return getBooleanPref(context, "show_pesukim_amidah", true);
    }

    public static int getTallisFormula(Context context) {
        return getResolvedIntPref(context, "tallis_formula", AppResources.StringIds.pref_tallis_formula_default, AppResources.ArrayIds.pref_tallis_formula_values);
    }

    public static int getTallisMins(Context context) {
        return getIntPrefWithDefault(context, "tallis_mins", AppResources.StringIds.pref_tallis_mins_default);
    }

    public static int getHavdalahOffset(Context context) {
        return getIntPrefWithDefault(context, "pref_havdalahOffset", AppResources.StringIds.pref_havdalahOffset_default);
    }

    public static boolean isHighAccuracyLocation(Context context) {
        return getBooleanPref(context, "pref_highAccuracyLocation", false);
    }

    public static boolean isInIsrael(Context context) {
        return getBooleanPref(context, "pref_inIsrael", false);
    }

    public static boolean isInJerusalem(Context context) {
        return getBooleanPref(context, "pref_inJerusalem", false);
    }

    public static boolean isPublicMisheberach(Context context) {
        return getBooleanPref(context, "pref_publicMisheberach", false);
    }

    public static boolean isPronunciationSet(Context context) {
        // True only when the resolved pronunciation choice is 0.
        return getResolvedIntPref(context, "pref_pronunciation", AppResources.StringIds.pref_pronunciation_default, AppResources.ArrayIds.pref_pronunciation_values) == 0;
    }

    public static boolean isHebrewOverride(Context context) {
        int override = getResolvedIntPref(context, "pref_overrideLanguage", AppResources.StringIds.pref_overrideLanguage_default, AppResources.ArrayIds.pref_overrideLanguage_values);

        // Example: 1 forces Hebrew; 0 follows the device, giving true when its language code is
        // "iw"; any other value gives false.
        return override == 1 || (override == 0 && Locale.getDefault().getLanguage().equals("iw"));
    }

    public static boolean isUserLoggedIn(Context context) {
        return getBooleanPref(context, "is_user_logged_in", false);
    }

    public static boolean isMinyanNow(Context context) {
        return getBooleanPref(context, "pref_minyan_now", false);
    }

    /**
     * Returns a new object on each call, so callers may change its date freely; AgendaFragment
     * moves one through every day.
     */
    public static HebrewCalendarDate buildCalendarOptions(Context context) {
        HebrewCalendarDate hebrewDate = new HebrewCalendarDate();

        hebrewDate.setDiaspora(isInIsrael(context));
        hebrewDate.setAdjustedPurim(isInJerusalem(context));
        hebrewDate.setAshkenazi(isPronunciationSet(context));
        hebrewDate.setHebrewNames(isHebrewOverride(context));

        return hebrewDate;
    }

    /** The name CalendarItem calls buildCalendarOptions by. */
    public static HebrewCalendarDate getHebrewCalendarDate(Context context) {
        return buildCalendarOptions(context);
    }

    public static int getOptionalPrayers(Context context) {
        return getResolvedIntPref(context, "pref_optionalPrayers", AppResources.StringIds.pref_optionalPrayers_default, AppResources.ArrayIds.pref_optionalPrayers_values);
    }

    /**
     * Lenient boolean parse. Considers "1", "y", "yes" and "true" (all ignoring case) to be true,
     * and all other values, including null, to be false.
     */
    public static boolean parseBoolean(String val) {
        if (val == null) {
            return false;
        } else {
            // Locale.US keeps lowercasing independent of the device language, so "YES" always
            // becomes "yes".
            String lowerVal = val.toLowerCase(Locale.US);

            return lowerVal.equals("1") || lowerVal.equals("y") || lowerVal.equals("yes") || lowerVal.equals("true");
        }
    }
}
