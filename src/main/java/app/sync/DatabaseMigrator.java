/*
 * Translates setting names between local preference keys and server names by a linear scan of one
 * fixed pair table, and publishes lists that tell callers which settings need a value conversion.
 * Both lookups walk the same table in order and return the first match. Every key and every server
 * name appears in only one pair, so the two directions are one-to-one. No state is kept, so the
 * lookups can be called from any thread.
 */
package app.sync;

/**
 * Maps the app's preference keys to the siddur API's user-app-setting names and back, for
 * CloudSync.saveUserAppSetting / fetchUserAppSettings. Settings not listed are not synced.
 */
public final class DatabaseMigrator {

    /** {preference key, server name}. */
    private static final String[][] NAMES = {
            {"pref_nusach", "is_ashkenazis"},
            {"pref_posek", "zmanim_posek"},
            {"pref_zmanim_formula", "zmanim_formula"},
            {"pref_mizrach_formula", "mizrach_formula"},
            {"tallis_formula", "tallis_formula"},
            {"tallis_mins", "tallis_minutes"},
            {"pref_misheberach", "misheberach_type"},
            {"pref_pronunciation", "pronunciation"},
            {"pref_split_view", "split_view"},
            {"pref_minyan_now", "minyan_now"},
            {"show_pesukim_amidah", "show_pesukim_amidah"},
            {"my_hebrew_name", "hebrew_name"},
            {"name_verse_initials", "name_verse_initials"},
            {"ical_show_holidays", "ical_show_holidays"},
            {"ical_show_parsha", "ical_show_parsha"},
            {"ical_in_israel", "ical_in_israel"},
            {"ical_show_hebrew_dates", "ical_show_hebrew_dates"},
            {"ical_is_ashkenazis", "ical_is_ashkenazis"},
            {"ical_is_hebrew", "ical_is_hebrew"},
            {"ical_alert_when", "ical_alert_when"},
    };

    /** Server names whose value is one higher on the server than in the local list index. */
    public static final String[] offsetSettings = {"zmanim_formula", "mizrach_formula", "tallis_formula"};

    /** Server names whose booleans are sent as "Y"/"N" rather than "YES"/"NO". */
    public static final String[] yesNoSettings = {"minyan_now", "show_pesukim_amidah"};

    /** Preference keys read back as booleans whatever form the server sends. */
    public static final String[] booleanSettings = {"pref_minyan_now", "show_pesukim_amidah", "ical_show_holidays",
            "ical_show_parsha", "ical_in_israel", "ical_show_hebrew_dates", "ical_is_ashkenazis", "ical_is_hebrew"};

    /**
     * Only static members; never instantiated.
     */
    private DatabaseMigrator() {
    }

    /** The server name for a preference key, or null when the setting is not synced. */
    public static String toServerName(String prefKey) {
        // equals is called on the table entry, so a null prefKey matches nothing and gives null.
        for (String[] pair : NAMES) {
            if (pair[0].equals(prefKey)) {
                return pair[1];
            }
        }
        return null;
    }

    /** The preference key for a server name, or null when the app has no such setting. */
    public static String toPrefKey(String serverName) {
        // Example: toPrefKey("tallis_minutes") returns "tallis_mins"; an unknown or null name
        // returns null.
        for (String[] pair : NAMES) {
            if (pair[1].equals(serverName)) {
                return pair[0];
            }
        }
        return null;
    }
}
