package app.data;

import R.AppLog;
import R.AppUtils;
import R.EventTracker;
import R.IoUtils;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;
import com.dormedex.digitallibrary.AppDirectory;
import com.dormedex.digitallibrary.ColorUtils;
import com.dormedex.digitallibrary.PreferenceUtils;

import app.style.FormParam;
import hebrew.calendar.HebrewCalendarDate;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers for Hebrew text cleanup, tag switching, version parsing and file caching; the
 * cached fields are shared process-wide, so clearing them affects every caller.
 */
public abstract class ContentHelper {
    // region Static Variables
    private static ArrayList cachedLinks;
    private static ArrayList cachedItems;
    private static ContentValues cachedPageValues;
    private static String cachedFragment;
    private static FileRegistry.FileRecord cachedCalendar;
    private static String cachedPageName;

    private static Set cachedRules;
    private static HashMap cache;
    // endregion Static Variables

    private static boolean appendNodeText(StringBuilder sbXml, XmlModel.XmlNode node, XmlModel.XmlDocument document) {
        if (node == null || document == null) {
            return false;
        }

        // Whitespace-only nodes count as empty, append nothing, and return false.
        String text = node.getText(document).trim();
        if (TextUtils.isEmpty(text)) {
            return false;
        }

        String name = node.getName();
        // Letter-style nodes get no trailing space so the enlarged or reduced letter joins the
        // rest of its word.
        if (AppUtils.nullSafeEquals(name, "drop-cap")
                || AppUtils.nullSafeEquals(name, "oversized-letter")
                || AppUtils.nullSafeEquals(name, "undersized-letter")
                || AppUtils.nullSafeEquals(name, "suspended-letter")) {
            sbXml.append(text);
        } else {
            sbXml.append(text).append(" ");
        }
        return true;
    }

    public static String toggleOrgTag(Context context, String data, boolean toOrg) {
        String prefChumashTab = ChumashVersions.getCurrentChumashVersion(context);
        if (prefChumashTab != null) {
            if (toOrg) {
                // Every "-org-" is rewritten, e.g. "x-org-1" with version "vilna" becomes
                // "x-vilna-1"; when no version is stored, data is returned unchanged.
                return data.replace("-org-", String.format("-%s-", prefChumashTab));
            }
            return data.replace(String.format("-%s-", prefChumashTab), "-org-");
        }
        return data;
    }

    public static boolean shouldShowTagWarning(Context context, String data, String prefChumashTab) {
        if (data == null) {
            return false;
        }

        // Checks run in a fixed order and the first matching tag decides the result, so data
        // holding both "-rsh-" and "-fn-" is judged by the "-rsh-" preference.
        for (String warningTag : new String[]{"-rsh-", "-bht-", "-pirush-", "-isch-"}) {
            if (data.contains(warningTag)) {
                return PreferenceUtils.getPrefBoolean(context, 2131886912);
            }
        }
        if (data.contains("-onk-")) {
            return PreferenceUtils.getPrefBoolean(context, 2131886914);
        }
        // "-eng-" only counts when no "-fn-" is also present and the current tab is not
        // "translation".
        if (data.contains("-eng-") && !data.contains("-fn-") && !AppUtils.nullSafeEquals(prefChumashTab, "translation")) {
            return PreferenceUtils.getPrefBoolean(context, 2131886916);
        }
        if (data.contains("-org-") && !AppUtils.nullSafeEquals(prefChumashTab, "vilna")) {
            return PreferenceUtils.getPrefBoolean(context, 2131886915);
        }
        if (data.contains("-fn-")) {
            return PreferenceUtils.getPrefBoolean(context, 2131886913);
        }
        // Data with none of the listed tags always warns.
        return true;
    }

    public static String cleanText(String data) {
        EventTracker.recordFlagEvent("cleanString");

        data = replaceOddChars(data);
        data = data.replace("‘‘", "\"").replace("''", "\"").replace("“", "\"").replace("„", "\"");
        data = data.replace("—", " — ");
        data = data.replaceAll("\\(\\s*\\)", " ");
        // Runs after the em-dash padding and empty-parenthesis removal, which can both leave
        // double spaces.
        data = data.replaceAll("[ ]{2,}", " ");

        // Removes bracketed numeric markers such as "[12]" or "[ 3 4 ]", including an empty "[]",
        // before the trailing colon is dropped.
        data = data.replaceAll("\\[[0-9 ]*\\]", "");
        data = data.replaceAll(":$", "");

        StringBuilder accentedChars = new StringBuilder("[");
        // Builds a character class over U+0591..U+05C3, leaving out U+05BE (maqaf) so hyphenated
        // Hebrew words stay joined while cantillation and vowel marks are removed.
        for (int i = 0x591; i <= 0x5C3; i++) {
            if (i != 0x05BE) {
                accentedChars.append((char) i);
            }
        }

        accentedChars.append("]");
        data = data.replaceAll(accentedChars.toString(), "");

        data = data.trim();

        EventTracker.recordEvent("cleanString");
        return data;
    }
    /**
     * Resets only items, links and page values; the other cached fields keep their contents.
     */
    public static void clearCaches() {
        cachedItems = null;
        cachedLinks = null;
        cachedPageValues = null;
    }

    public static void clearSeenKeys() {
        cachedRules = null;
    }

    public static String stripCantillation(String data) {
        if (TextUtils.isEmpty(data)) {
            return data;
        }
        StringBuilder regex = new StringBuilder("[");
        int start = 0x591;

        for (int i = start; i <= 0x5C3; i++) {
            if (i != 0x05BE) {
                regex.append((char) i);
            }
        }

        regex.append("]");

        data = data.replaceAll(regex.toString(), "");
        data = data.replace("|", "");

        return data;
    }

    public static String stripInvalidChars(String data) {
        if (TextUtils.isEmpty(data)) {
            return data;
        }

        StringBuilder regex = new StringBuilder("[:*\\|");
        int start = 0x591;
        for (int i = start; i <= 0x5C3; i++) {
            if (i != 0x05BE) {
                regex.append((char) i);
            }
        }

        regex.append("]");
        data = data.replaceAll(regex.toString(), "");
        // Maqaf is kept out of the removal class above so that here it becomes a space, splitting
        // the joined words instead of fusing them.
        data = data.replace("־", " ");
        return data;
    }

    public static String stripPointing(String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        StringBuilder regex = new StringBuilder("[");
        // Starts at U+05AF, above the cantillation range handled by stripVowels, so vowel points,
        // dagesh and similar marks go while any U+0591..U+05AE characters stay.
        int start = 0x05AF;

        for (int i = start; i <= 0x5C3; i++) {
            if (i != 0x05BE) {
                regex.append((char) i);
            }
        }

        regex.append("]");

        text = text.replaceAll(regex.toString(), "");
        return text;
    }

    public static String stripVowels(String data) {
        if (TextUtils.isEmpty(data)) {
            return data;
        }

        StringBuilder regex = new StringBuilder("[");
        int start = 0x591;

        // Covers U+0591..U+05AE only; the U+05BE check can never match in this range.
        for (int i = start; i <= 0x5AE; i++) {
            if (i != 0x05BE) {
                regex.append((char) i);
            }
        }

        regex.append("]");
        data = data.replaceAll(regex.toString(), "");

        return data;
    }

    public static boolean isEmptyText(CharSequence text) {
        return containsHebrew(text);
    }

    public static float parseVersionFloat(String versionString) {
        // "b" becomes ".5", so "12b.xml" parses as 12.5 and "12a.xml" as 12.0; any other letters
        // make valueOf throw NumberFormatException.
        return Float.valueOf(versionString.replace("a", "").replace("b", ".5").replace(".xml", ""));
    }

    public static int parseVersionInt(String versionString) {
        // Drops the suffix letter, so "12a" and "12b" both give 12.
        return Integer.valueOf(versionString.replace("a", "").replace("b", "").replace(".xml", ""));
    }

    public static ArrayList getNonEmptyList(XmlModel.XmlDocument template, XmlModel.XmlNode node, String childPath) {
        ArrayList list = node.selectChildrenBy(template, childPath);
        // An empty child list becomes null so callers only need a null check; a null result from
        // selectChildrenBy also passes through as null.
        if ((list != null) && (list.size() == 0))
            return null;
        return list;
    }

    public static String sanitizeText(String text) {
        // Keeps only Latin letters, digits, Hebrew letters, quote marks, colon, hyphen, brackets,
        // period and space; Hebrew points fall outside א-ת and are removed here before cleanText
        // runs.
        Pattern cleaner = getCachedPattern("^a-zA-Z0-9א-ת‘‘’“„:\"-\\(\\)\\[\\]\\. ]");
        Matcher matcher = cleaner.matcher(text);
        String ret = matcher.replaceAll("");
        return cleanText(ret);
    }

    public static String numbersToText(String data) {
        String output = data;

        if (!TextUtils.isEmpty(data)) {
            String delimeter = null;
            if (data.contains(",")) {
                delimeter = ",";
                // The joiner used in the output differs from the input delimiter: commas rejoin as
                // ", ", hyphens as "-".
                output = ", ";
            } else if (data.contains("-")) {
                delimeter = "-";
                output = "-";
            }

            if (delimeter != null) {
                StringBuilder sbData = new StringBuilder();
                boolean delim = false;
                // A part that is not an integer, such as " 5780" with its leading space, is logged
                // and skipped, so the output only holds the parts that parsed.
                for (String date : data.split(delimeter)) {
                    try {
                        if (delim) {
                            sbData.append(output);
                        }

                        sbData.append(HebrewCalendarDate.formatHebrewYearPlain(Integer.valueOf(date)));
                        delim = true;
                    } catch (Exception e) {
                        AppLog.logError("RBUtilities", e);
                    }
                }
                output = sbData.toString();
            } else {
                try {
                    // On parse failure output still holds the original data, so the input comes
                    // back unchanged.
                    output = HebrewCalendarDate.formatHebrewYearPlain(Integer.valueOf(data));
                } catch (Exception e) {
                    AppLog.logError("RBUtilities", e);
                }
            }
        }

        return (output != null ? output : data);
    }

    public static void writeBytesToCache(String fileName, byte[] data) {
        AppLog.logDebug("RBUtilities", "file2CachesDir: mkDirs: " + AppDirectory.getStorageDir().mkdirs());
        String filePath = AppDirectory.getStoragePath() + File.separator + fileName;
        File file = new File(filePath);

        // An existing file of the same name is deleted first, so the new bytes replace it rather
        // than being appended.
        if (Arrays.asList(AppDirectory.getStorageDir().list()).contains(fileName)) {
            AppLog.logDebug("RBUtilities", "file2CachesDir: delete: " + file.delete());
        }

        ByteArrayInputStream in = null;
        FileOutputStream out = null;
        try {
            AppLog.logDebug("RBUtilities", "file2CachesDir: createNewFile: " + file.createNewFile());

            in = new ByteArrayInputStream(data);
            out = new FileOutputStream(file);
            // Any IOException is logged and swallowed, so callers cannot tell whether the write
            // succeeded and the file may be partly written.
            IoUtils.copyStream(in, out, null);
        } catch (IOException e) {
            AppLog.logErrorMessage(e.getMessage());
            e.printStackTrace();
        } finally {
            IoUtils.closeSilently(in);
            IoUtils.closeSilently(out);
        }
    }

    public static ArrayList buildStatementLabels(Context ctx) {
        ArrayList labels = new ArrayList();
        // In theme 2 all five labels share one color preference; other themes give each label its
        // own.
        if (BaseFragment.getCurrentTheme() == 2) {
            labels.add(new FormParam("statement", ColorUtils.toHexColor(PreferenceUtils.getPrefInt(ctx, 2131886942))));
            labels.add(new FormParam("question", ColorUtils.toHexColor(PreferenceUtils.getPrefInt(ctx, 2131886942))));
            labels.add(new FormParam("answer", ColorUtils.toHexColor(PreferenceUtils.getPrefInt(ctx, 2131886942))));
            labels.add(new FormParam("inquiry", ColorUtils.toHexColor(PreferenceUtils.getPrefInt(ctx, 2131886942))));
            labels.add(new FormParam("proof", ColorUtils.toHexColor(PreferenceUtils.getPrefInt(ctx, 2131886942))));
        } else {
            labels.add(new FormParam("statement", ColorUtils.toHexColor(PreferenceUtils.getPrefInt(ctx, 2131886943))));
            labels.add(new FormParam("question", ColorUtils.toHexColor(PreferenceUtils.getPrefInt(ctx, 2131886940))));
            labels.add(new FormParam("answer", ColorUtils.toHexColor(PreferenceUtils.getPrefInt(ctx, 2131886933))));
            labels.add(new FormParam("inquiry", ColorUtils.toHexColor(PreferenceUtils.getPrefInt(ctx, 2131886937))));
            labels.add(new FormParam("proof", ColorUtils.toHexColor(PreferenceUtils.getPrefInt(ctx, 2131886939))));
        }

        return labels;
    }
}
