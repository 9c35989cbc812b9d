/*
 * Rewrites the language segment of hyphen-separated layout keys in three ways. toVilnaTags folds
 * any language tag into the default tag, toPlaceholderTags turns it into a "-%-" wildcard, and
 * resolvePlaceholder swaps the default tag for the reader's chosen one. That chosen tag comes from
 * resolveLanguageTag, which reads an RBLPLanguage or RBQuickNavLanguage preference numbered by its
 * slot. When that preference is "last", the tag is derived from the current volume through
 * AppState and ChumashVersions.
 */
package app.data;

import R.AppUtils;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.dormedex.digitallibrary.MainActivity;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Resolves and normalizes the language tags ("-heb-", "-eng-", "-vil-", ...)
 * embedded in layout keys, based on the RBLPLanguage{which} and
 * RBQuickNavLanguage{which} preferences.
 */
public abstract class LanguageSettings {

    // Replaces the language tags of a key with the default tag:
    // "-org-" for "mis-" keys, "-vil-" for all others
    public static String toVilnaTags( Context context, String input)
    {
        // String.replace changes every occurrence, e.g. "tal-bav-heb-ber-002a" becomes
        // "tal-bav-vil-ber-002a". For "mis-" keys only the Hebrew and English tags are folded.
        String lang_page = input;
        if (lang_page.startsWith( "mis-"))
        {
            lang_page = lang_page.replace( "-heb-", "-org-");
            lang_page = lang_page.replace( "-eng-", "-org-");
        } else {
            lang_page = lang_page.replace( "-heb-", "-vil-");
            lang_page = lang_page.replace( "-fre-", "-vil-");
            lang_page = lang_page.replace( "-eng-", "-vil-");
            // Each non-empty chumash_version of the commentary volumes is also folded into
            // "-vil-".
            ArrayList arrayList = (ArrayList) ChumashVersions.getCommentaryVolumes(context);
            for( Iterator it = arrayList.iterator(); it.hasNext(); ) {
                ContentValues contentValues = (ContentValues)it.next();
                String commentaryVersion = contentValues.getAsString( "chumash_version");
                if (!TextUtils.isEmpty( commentaryVersion)) {
                    lang_page = lang_page.replace( "-" + commentaryVersion + "-", "-vil-");
                }
            }
        }
        return lang_page;
    }

    // Replaces the language tags of "mis-", "tal-" and "chu-" keys with the "-%-" wildcard
    public static String toPlaceholderTags( Context context, String input)
    {
        // Null is returned as null, and keys with any other prefix come back unchanged.
        String str = input;
        if (str != null)
        {
            if (str.startsWith("mis-")) {
                str = str.replace("-org-", "-%-");
                str = str.replace("-heb-", "-%-");
                str = str.replace("-eng-", "-%-");
            }
            else if (str.startsWith("tal-")) {
                str = str.replace("-vil-", "-%-");
                str = str.replace("-heb-", "-%-");
                str = str.replace("-fre-", "-%-");
                str = str.replace("-eng-", "-%-");
            }
            else if (str.startsWith("chu-")) {
                str = str.replace("-org-", "-%-");
                str = str.replace("-vil-", "-%-");
                str = str.replace("-heb-", "-%-");
                str = str.replace("-fre-", "-%-");
                str = str.replace("-eng-", "-%-");
                ArrayList arrayList = (ArrayList) ChumashVersions.getCommentaryVolumes(context);
                for( Iterator it = arrayList.iterator(); it.hasNext(); ) {
                    ContentValues contentValues = (ContentValues)it.next();
                    String commentaryVersion = contentValues.getAsString("chumash_version");
                    if (!TextUtils.isEmpty(commentaryVersion)) {
                        str = str.replace("-" + commentaryVersion + "-", "-%-");
                    }
                }
            }
        }
        return str;
    }

    public static String resolvePlaceholder( MainActivity activity, String input, boolean forQuickNav)
    {
        // Only "mis-" keys use slot 2 and the "-org-" tag; every other key uses slot 1 and
        // "-vil-". For example, with RBLPLanguage1 set to "heb", a "-vil-" key gets "-heb-".
        int which = 1;
        if (input.startsWith("mis-"))
        {
            which = 2;
        }
        String languageTag = resolveLanguageTag( activity, which, forQuickNav);
        if (which == 2) {
            return input.replace( "-org-", languageTag);
        }
        return input.replace( "-vil-", languageTag);
    }

    public static String resolveLanguageTag(MainActivity activity, int which, boolean forQuickNav) {
        String lang;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        String key = forQuickNav ? "RBQuickNavLanguage" : "RBLPLanguage";
        String prefValue = sp.getString(key + which, null);
        // An unset preference is treated the same as "last".
        String resolved_lang = prefValue != null ? prefValue : "last";
        if (AppUtils.nullSafeEquals( resolved_lang, "last")) {
            // Slot 2 gives Hebrew for HM SKUs, the original for VM SKUs and English otherwise.
            // Slot 3 uses the current commentary when there is one. Every other case checks the
            // volume's Hebrew flag, then a "fre" language code, then Vilna versus English by SKU.
            if (which == 2) {
                if (AppState.isHmVolume(AppState.getCurrentSku()))
                    lang = "-heb-";
                else
                    lang = AppState.isVmVolume( AppState.getCurrentSku()) ? "-org-" : "-eng-";
            } else if ((which == 3) && ChumashVersions.hasCurrentCommentary(activity)) {
                lang = "-" + ChumashVersions.getCurrentChumashVersion(activity) + "-";
            } else if (AppState.isHebrewVolume(activity)) {
                lang = "-heb-";
            } else if (AppUtils.nullSafeEquals(AppState.getLanguageCode(activity), "fre")) {
                lang = "-fre-";
            } else {
                lang = AppState.isVilnaVolume(AppState.getCurrentSku()) ? "-vil-" : "-eng-";
            }
        }
        else {
            // Any other stored value is wrapped in hyphens as it is, e.g. "fre" gives "-fre-".
            lang = "-" + resolved_lang + "-";
        }
        return lang;
    }

    public static String getLanguagePreference( Context context, int which, boolean forQuickNav)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String key = forQuickNav ? "RBQuickNavLanguage" : "RBLPLanguage";
        // Returns "last" when unset, matching the default in resolveLanguageTag.
        return sp.getString( key + which, "last");
    }

    public static void setLanguagePreference( Context context, int which, boolean forQuickNav, String value)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String key = forQuickNav ? "RBQuickNavLanguage" : "RBLPLanguage";
        // The key is the prefix plus the slot number, e.g. "RBQuickNavLanguage2".
        sp.edit().putString( key + which, value).apply();
    }
}
