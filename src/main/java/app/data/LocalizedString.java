/*
 * Holds one string's text in English, Hebrew and French, any of which may be null. It picks one by
 * the activity's language, using a caller default when that text is missing. StringTable keys
 * these entries and uses matches to find one by its text in any language.
 */
package app.data;

import R.AppUtils;

import com.dormedex.digitallibrary.MainActivity;

public class LocalizedString {
  private String englishText;
  private String hebrewText;
  private String frenchText;

  /**
   * Turns each backslash-escaped quote kept from the .strings parse back into a plain quote; only
   * getHebrew applies it.
   */
  private String unescapeQuotes(String text) {
    if (text != null && text.contains("\\\"")) {
      return text.replace("\\\"", "\"");
    }
    return text;
  }

  public boolean matches(String current) {
    if (AppUtils.nullSafeEquals(current, englishText)) {
      return true;
    }

    if (AppUtils.nullSafeEquals(current, hebrewText)) {
      return true;
    }
    if (AppUtils.nullSafeEquals(current, frenchText)) {
      return true;
    }
    return false;
  }

  public String getEnglish(String defval) {
    if (englishText != null) {
      return englishText;
    }

    return defval;
  }

  public String getFrench(String defval) {
    if (frenchText != null) {
      return frenchText;
    }

    return defval;
  }

  public String getHebrew(String defval) {
    String text = unescapeQuotes(hebrewText);

    if (text != null) {
      return text;
    }

    return defval;
  }

  /**
   * French is checked before Hebrew, so an activity that reports both gets French.
   */
  public String resolve(MainActivity activity, String defval) {
    if (activity.isFrench()) {
      return this.getFrench(defval);

    }
    if (activity.isHebrew()) {
      return this.getHebrew(defval);
    } else {
      return this.getEnglish(defval);
    }

  }

  /**
   * Copies the three texts for key data from IosLocalizer's shared table, each falling back to
   * data, so none is null when data isn't.
   */
  public LocalizedString initFrom(String data) {
    englishText = IosLocalizer.translateEnglish(data, data);
    hebrewText = IosLocalizer.translateHebrewWithFallback(data, data);
    frenchText = IosLocalizer.translateFrenchWithFallback(data, data);
    return this;
  }

  public LocalizedString setEnglish(String eng) {
    this.englishText = eng;
    return this;
  }

  public LocalizedString setFrench(String fra) {
    this.frenchText = fra;
    return this;
  }

  public LocalizedString setHebrew(String heb) {
    this.hebrewText = heb;
    return this;
  }

}
