/*
 * Maps string keys to LocalizedString entries. The translate methods for a fixed language look up
 * by exact key only. translateFor goes through find, which also accepts text already in any
 * language, and then resolves that text for the activity.
 */
package app.data;

import com.dormedex.digitallibrary.MainActivity;

import java.util.HashMap;

public class StringTable {
  private HashMap<String, LocalizedString> entries;

  public StringTable() {
    entries = new HashMap<String, LocalizedString>();

  }

  private String resolveValue(MainActivity activity, LocalizedString ls, String defval) {
    if (ls == null) {
      return defval;
    }

    return ls.resolve(activity, defval);
  }

  public void put(String defval, LocalizedString ls) {
    entries.put(defval, ls);
  }

  /**
   * Builds the entry from IosLocalizer's shared table, which may trigger that table's
   * initialization.
   */
  public void putDefault(String data) {
    LocalizedString ls = new LocalizedString().initFrom(data);
    this.put(data, ls);
  }

  /**
   * Tries the key first, then scans every entry for one whose English, Hebrew or French text
   * equals current. HashMap order is unspecified, so when two entries share a text either may be
   * returned. Returns null when nothing matches.
   */
  public LocalizedString find(String current) {
    if (entries.get(current) != null) {
      return entries.get(current);
    } else {
      for (LocalizedString ls : entries.values()) {
        if (ls.matches(current)) {
          return ls;
        }
      }
      return null;
    }
  }

  public LocalizedString get(String current) {
    return entries.get(current);
  }

  /**
   * Used by the asset loaders so that each language's pass fills the same entry for a key.
   */
  public LocalizedString getOrCreate(String str) {
    LocalizedString ls = this.get(str);
    if (ls == null) {
      ls = new LocalizedString();
      this.put(str, ls);
    }
    return ls;
  }

  public String translateEnglish(String data, String defval) {
    LocalizedString ls = get(data);
    if (ls == null) {
      return defval;
    }
    return ls.getEnglish(defval);
  }

  public String translateFrench(String data, String defval) {
    LocalizedString ls = get(data);
    if (ls == null) {
      return defval;
    }
    return ls.getFrench(defval);
  }

  public String translateHebrew(String data, String defval) {
    LocalizedString ls = get(data);
    if (ls == null) {
      return defval;
    }
    return ls.getHebrew(defval);
  }

  public String translateFor(MainActivity activity, String current, String defval) {
    LocalizedString ls = find(current);
    return resolveValue(activity, ls, defval);
  }
}
