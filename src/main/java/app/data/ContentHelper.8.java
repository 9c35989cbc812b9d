package app.data;

import R.AppLog;
import R.EventTracker;
import R.AppUtils;
import android.text.TextUtils;
import com.dormedex.digitallibrary.AppUtil;
import com.dormedex.digitallibrary.MainActivity;
import hebrew.calendar.HebrewCalendarDate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Shared helper for content rules, page labels and Hebrew text detection.
 */
public abstract class ContentHelper {
    private static Set cachedRules = null;
    private static String cachedFragment = null;
    private static LibraryDataStore.FileRecord cachedCalendar = null;
    private static String cachedPageName = null;

    public static Set getCurrentRules(MainActivity activity, boolean includeTemp) {
        EventTracker.recordFlagEvent("getCurrentRulesForXML");
        // The set is built once per process and never cleared here, so later changes to the day or
        // to includeTemp do not rebuild it.
        if (cachedRules == null) {
            Set rules = ContentHelper.buildDayTags(activity, true, includeTemp);
            // Evening rules are added with a "leil-" prefix
            for (Object tag : ContentHelper.buildDayTags(activity, false, includeTemp)) {
                rules.add(String.format("leil-%s", tag));
            }
            // "leil-tachanun" survives only when "tachanun-mincha" is present in the same combined
            // set.
            if (!rules.contains("tachanun-mincha")) {
                rules.remove("leil-tachanun");
            }
            cachedRules = rules;
        }
        // Callers get a copy, so the per-page edits below never touch the cached set.
        Set rules = new HashSet(cachedRules);
        String fragment = activity.getCurrentPage() != null ? activity.getCurrentPage().getAsString("fragment") : null;
        // Only three pairs keep their repetition tag: "repetition" on "repetition+",
        // "rosh-chodesh-repetition" on "rosh-chodesh-repetition+" and "chol-hamoed-repetition" on
        // "chol-hamoed-repetition+". Otherwise, with includeTemp, all three are dropped and
        // "repetition-no" is added.
        if (!includeTemp || !rules.contains("repetition") || !AppUtils.nullSafeEquals(fragment, "repetition+")) {
            if (!includeTemp || !rules.contains("rosh-chodesh-repetition") || !AppUtils.nullSafeEquals(fragment, "rosh-chodesh-repetition+")) {
                if (!includeTemp || !rules.contains("chol-hamoed-repetition") || !AppUtils.nullSafeEquals(fragment, "chol-hamoed-repetition+")) {
                    if (includeTemp) {
                        rules.remove("repetition");
                        rules.remove("rosh-chodesh-repetition");
                        rules.remove("chol-hamoed-repetition");
                        rules.add("repetition-no");
                    }
                } else {
                    AppLog.debug("RBUtilities", "keep repetition");
                }
            } else {
                AppLog.debug("RBUtilities", "keep repetition");
            }
        } else {
            AppLog.debug("RBUtilities", "keep repetition");
        }
        AppLog.debug("rules= " + rules.toString());
        EventTracker.recordEvent("getCurrentRulesForXML");
        return rules;
    }

    public static String toPlainText(String input) {
        return IosLocalizer.translateHebrew(input);
    }

    private static HashMap cache;

    /**
     * Patterns are keyed by source text only and compiled with DOTALL and CASE_INSENSITIVE, so
     * every caller shares those flags. The map is unsynchronized and never evicted.
     */
    public static Pattern getCachedPattern(String input) {
        if (cache == null) cache = new HashMap();
        Pattern compiledPattern = (Pattern)cache.get(input);
        if (compiledPattern == null) {
            compiledPattern = Pattern.compile(input, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
            cache.put(input, compiledPattern);
        }
        return compiledPattern;
    }

    public static String formatPageLabel(int number, String input) {
        if (TextUtils.isEmpty(input)) return "";
        try {
            // Side "a" ends the label with "." and any other side ends it with ":".
            return String.format("%s%s", HebrewCalendarDate.formatHebrewYearPlain(number), input.equals("a") ? "." : ":");
        } catch (Exception e) {
            AppLog.reportException(e, true);
            return "";
        }
    }

    public static String parsePageReference(String reference) {
        if (TextUtils.isEmpty(reference)) return "";
        try {
            String pairNum = reference;
            if (pairNum.startsWith("pg")) pairNum = pairNum.replace("pg", "");
            // The last character is the side and the rest is the number, so "pg12a" gives 12 with
            // "a", and "pg12b" gives 12 with "b".
            if (pairNum.length() > 1) {
                int n = AppUtil.parseIntOrDefault(pairNum.substring(0, pairNum.length() - 1));
                // A number that does not parse yields an empty label rather than a label for -1.
                if (n == -1) return "";
                return formatPageLabel(n, pairNum.substring(pairNum.length() - 1));
            }
            // A single character has no side and is formatted as the number alone.
            if (pairNum.length() == 1) {
                return HebrewCalendarDate.formatHebrewYearPlain(AppUtil.parseIntOrDefault(pairNum));
            }
            return "";
        } catch (Exception e) {
            AppLog.reportException(e, true);
            return "";
        }
    }

    public static boolean containsHebrew(CharSequence text) {
        // Null and empty text report no Hebrew without touching the pattern cache.
        if (!TextUtils.isEmpty(text)) {
            // regex matching the Hebrew Unicode block
            return getCachedPattern("\\p{InHebrew}").matcher(text).find();
        }
        return false;
    }

    public static class PageRef {
        public String heading;
        public String body;
        public String language;
        public String heading2;
        public String header;
        public JSONObject metadata;

        public PageRef(String heading, String body, String language, String heading2, String header, JSONObject metadata) {
            this.heading = heading;
            this.body = body;
            this.language = language;
            this.heading2 = heading2;
            this.header = header;
            this.metadata = metadata;
        }
    }

    public static class LabelInfo {
        public String display;
        public String number;
        public String title;
    }
}
