/*
 * Loads iOS-style .strings files from the app's assets into one shared StringTable, and offers
 * static lookups of a string in English, French or Hebrew, or in the activity's language. The
 * table is built lazily on first use from MyApplication's instance, or eagerly by initialize,
 * which replaces it with a fresh one. Each asset writes its values into the entry for the same
 * key, so one LocalizedString ends up holding all three languages. A key or language missing from
 * the assets falls back to the caller's default.
 */
package app.data;

import R.AppLog;
import R.AppUtils;

import android.content.Context;

import com.dormedex.digitallibrary.MainActivity;
import com.dormedex.digitallibrary.MyApplication;

import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class IosLocalizer {
  private static StringTable table;

  /**
   * True when source holds pattern as given, or pattern translated into the activity's language.
   * translateText finds the entry by key or by any language's text, so pattern may be passed in
   * any of the three languages. A null source or pattern gives false.
   */
  public static boolean containsTranslated(MainActivity activity, String source, String pattern) {
    if (source != null && pattern != null) {
      if (source.contains(pattern)) {
        return true;
      }
      String translated = translateText(activity, pattern);
      return source.contains(translated);
    }
    return false;
  }

  public static boolean equalsTranslated(MainActivity activity, String source, String pattern) {
    if (source != null && pattern != null) {
      if (source.equals(pattern)) {
        return true;
      }
      String translated = translateText(activity, pattern);
      return source.equals(translated);
    }
    return false;
  }

  public static String translate(String data) {
    return IosLocalizer.translateEnglish(data, data);
  }

  /**
   * Lookup is by exact key. data comes back unchanged when no entry has that key or the entry's
   * English text is null.
   */
  public static String translateEnglish(String data, String defval) {
    if (table == null) {
      IosLocalizer.initialize(MyApplication.getInstance());
    }
    return table.translateEnglish(data, defval);
  }

  public static String translateFrench(String data) {
    return IosLocalizer.translateFrenchWithFallback(data, data);
  }

  public static String translateFrenchWithFallback(String data, String defval) {
    if (table == null) {
      IosLocalizer.initialize(MyApplication.getInstance());
    }
    return table.translateFrench(data, defval);
  }

  public static String translateHebrew(String data) {
    return IosLocalizer.translateHebrewWithFallback(data, data);
  }

  public static String translateHebrewWithFallback(String data, String defval) {
    if (table == null) {
      IosLocalizer.initialize(MyApplication.getInstance());
    }
    return table.translateHebrew(data, defval);
  }

  public static StringTable getTable() {
    if (table == null) {
      IosLocalizer.initialize(MyApplication.getInstance());
    }

    return table;
  }

  // matches "key" = "value"; lines of an iOS .strings file
  private static Pattern i18nPattern = Pattern.compile("\"([^\"\\\\]*(?:\\\\.[^\"\\\\]*)*)\"[\\s]*=[\\s]*\"([^\"\\\\]*(?:\\\\.[^\"\\\\]*)*)\"[\\s]*;", Pattern.DOTALL);

  public static String translateResource(MainActivity activity, int res) {
    String data = activity.getString(res);
    return translateText(activity, data);
  }

  public static String translateText(MainActivity activity, String current) {
    return getTable().translateFor(activity, current, current);
  }

  /**
   * Any language other than "fr" or "he", null included, gets English.
   */
  public static String translateForLanguage(String english, String lang) {
    if ("fr".equals(lang)) {
      return translateFrench(english);
    }
    if ("he".equals(lang)) {
      return translateHebrew(english);
    }
    return translate(english);
  }

  private static void loadEnglishStrings(Context ctx) {
    String[] filenames = {
        "ios_assets/en.lproj/Localizable.strings",
        "ios_assets/en.lproj/learninglan.strings",
    };
    // Both English files write into the same entries, so a key present in both keeps the value
    // from the later file. Within a single file, too, the last duplicate key wins.
    for (int a = 0; a < filenames.length; a++) {
      String data = AppUtils.readAssetText(ctx, filenames[a]);
      // a table that is not shipped adds nothing
      if (data == null) {
        continue;
      }

      // Group 1 is the key and group 2 the value, each taken verbatim between the quotes. Escapes
      // such as a backslash before a quote stay in the text, and only LocalizedString.getHebrew
      // undoes the quote escape.
      Matcher matcher = i18nPattern.matcher(data);
      while (matcher.find()) {
        MatchResult result = matcher.toMatchResult();
        LocalizedString ls = table.getOrCreate(result.group(1));
        ls.setEnglish(result.group(2));
      }
    }
  }

  private static void loadFrenchStrings(Context ctx) {
    String data = AppUtils.readAssetText(ctx, "ios_assets/fr.lproj/Localizable.strings");
    if (data == null) {
      return;
    }

    Matcher matcher = i18nPattern.matcher(data);
    while (matcher.find()) {
      MatchResult result = matcher.toMatchResult();
      LocalizedString ls = table.getOrCreate(result.group(1));
      ls.setFrench(result.group(2));
    }
  }

  private static void loadHebrewStrings(Context ctx) {
    String data = AppUtils.readAssetText(ctx, "ios_assets/he.lproj/Localizable.strings");
    if (data == null) {
      return;
    }
    Matcher matcher = i18nPattern.matcher(data);
    while (matcher.find()) {
      MatchResult result = matcher.toMatchResult();
      LocalizedString ls = table.getOrCreate(result.group(1));
      ls.setHebrew(result.group(2));
    }

  }

  public static void initialize(Context ctx) {
    // Replacing the table drops every entry, including any added since through the table's put or
    // putDefault.
    table = new StringTable();

    // Load order doesn't change the result, since each pass writes only its own language field of
    // the shared entries.
    loadHebrewStrings(ctx);
    loadEnglishStrings(ctx);
    loadFrenchStrings(ctx);

    AppLog.debug("IosLocalizable", "IosLocalizable initialized");

  }
}
