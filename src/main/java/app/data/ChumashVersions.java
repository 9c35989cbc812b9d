/*
 * Looks up chumash volume data with raw SQL sent through the main database's content provider, and
 * answers per-SKU questions about it: which chumash version and commentary a SKU has, and whether
 * it has a commentary at all. Each per-SKU lookup loads the full list of commentary volumes and
 * filters it in memory by the "sku" column, taking the first match. The "current" variants take
 * the SKU from AppState. Only hasCommentary keeps state, remembering its last SKU and answer in
 * two static fields.
 */
package app.data;

import R.AppUtils;
import R.CollectionUtils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.dormedex.digitallibrary.db.DB_Main;

import java.util.ArrayList;

public abstract class ChumashVersions {
  /**
   * Compares the row's "sku" column, which getCommentaryVolumes aliases from volumes.id, with
   * newValue through AppUtils.nullSafeEquals.
   */
  private static boolean matchSku(String newValue, ContentValues v) {
    final String oldValue = v.getAsString("sku");
    return AppUtils.nullSafeEquals(oldValue, newValue);
  }

  private static boolean matchSkuAlt(String newValue, ContentValues v) {
    final String oldValue = v.getAsString("sku");
    return AppUtils.nullSafeEquals(oldValue, newValue);
  }

  private static boolean matchSkuOther(String newValue, ContentValues v) {
    final String oldValue = v.getAsString("sku");
    return AppUtils.nullSafeEquals(oldValue, newValue);
  }

  public static String findChumashVersion(Context ctx, String sku) {
    // Re-queries the database on every call. The query has no ORDER BY, so when several rows share
    // a SKU, whichever the database returns first decides.
    ArrayList<ContentValues> cvs = CollectionUtils.filter(getCommentaryVolumes(ctx), v -> {
      return matchSku(sku, v);
    });
    if (cvs.size() > 0) {
      return cvs.get(0).getAsString("chumash_version");
    }
    return null;
  }

  public static String getCurrentCommentary(Context ctx) {
    final String sku = AppState.getCurrentSku();
    return findCommentary(ctx, sku);
  }

  public static String getCurrentChumashVersion(Context ctx) {
    final String sku = AppState.getCurrentSku();
    return findChumashVersion(ctx, sku);
  }

  /**
   * Builds picker rows (title, value, image, button_text) in two passes: first chumash versions
   * with no commentary, excluding language 'org', then those with one, so plain versions come
   * first. value wraps the version in dashes, e.g. version abc becomes "-abc-". GROUP BY 1,2,3
   * folds rows with equal title, value and image into one.
   */
  public static ArrayList<ContentValues> getChumashVolumes(Context ctx) {
    Cursor c = ctx.getContentResolver().query(
        DB_Main.RAW_QUERY_URI,
        null,
        "SELECT chumash_version_name as title, '-' || chumash_version || '-' as value, 'blank' as image,chumash_version_initials as button_text" +
            " FROM volumes" +
            " WHERE volume_type = 'chumash'" +
            " AND length(chumash_commentary) == 0" +
            " AND volume_language != 'org' AND status == 'U' GROUP BY 1,2,3",
        null,
        null);
    ArrayList<ContentValues> result = new ArrayList<>();
    if (c != null) {
      // Rewinds to before the first row so moveToNext visits every row; a null cursor just leaves
      // this pass empty.
      c.moveToPosition(-1);
      while (c.moveToNext()) {
        result.add(AppUtils.cursorToContentValues(c));
      }
      c.close();
    }
    c = ctx.getContentResolver().query(
        DB_Main.RAW_QUERY_URI,
        null,
        "SELECT chumash_version_name as title, '-' || chumash_version || '-' as value, 'blank' as image,chumash_version_initials as button_text" +
            " FROM volumes" +
            " WHERE volume_type = 'chumash'" +
            " AND length(chumash_commentary) > 0" +
            " AND status == 'U' GROUP BY 1,2,3",
        null,
        null);
    if (c != null) {
      c.moveToPosition(-1);
      while (c.moveToNext()) {
        result.add(AppUtils.cursorToContentValues(c));
      }
      c.close();

    }
    return result;

  }
  /**
   * Only rows with a non-empty chumash_commentary and status 'U' are returned, so a SKU without
   * commentary never matches in the finders that use this list.
   */
  public static ArrayList<ContentValues> getCommentaryVolumes(Context ctx) {
    Cursor c = ctx.getContentResolver().query(
        DB_Main.RAW_QUERY_URI,
        null,
        "SELECT id AS sku, chumash_commentary, chumash_version" +
            " FROM volumes" +
            " WHERE volume_type = 'chumash'" +
            " AND length(chumash_commentary) > 0 AND status == 'U'",
        null,
        null);
    ArrayList<ContentValues> result = new ArrayList<>();
    if (c != null) {
      c.moveToPosition(-1);
      while (c.moveToNext()) {
        result.add(AppUtils.cursorToContentValues(c));
      }
      c.close();

    }
    return result;
  }
  public static String findCommentary(Context ctx, String sku) {
    ArrayList<ContentValues> cvs = CollectionUtils.filter(getCommentaryVolumes(ctx), v -> {
      return matchSkuAlt(sku, v);
    });
    if (cvs.size() > 0) {
      return cvs.get(0).getAsString("chumash_commentary");
    }
    return null;

  }
  public static String lastSku;
  public static boolean lastResult;

  /**
   * Returns the cached answer when sku equals the previous call's sku. A null sku never hits the
   * cache, because lastSku is compared only when non-null and equals(null) is false.
   */
  public static boolean hasCommentary(Context ctx, String sku) {
    boolean newResult;
    if (lastSku != null) {
      if (lastSku.equals(sku)) {
        return lastResult;
      }
    }
    ArrayList<ContentValues> cvs = CollectionUtils.filter(getCommentaryVolumes(ctx), v -> {
      return matchSkuOther(sku, v);
    });
    if (cvs.size() > 0) {
      newResult = true;
    } else {
      newResult = false;
    }
    // The cache is two public statics shared by all callers, and each fresh lookup overwrites
    // both.
    lastSku = sku;
    lastResult = newResult;
    return newResult;
  }

  public static boolean hasCurrentCommentary(Context ctx) {
    final String sku = AppState.getCurrentSku();
    return hasCommentary(ctx, sku);
  }

}
