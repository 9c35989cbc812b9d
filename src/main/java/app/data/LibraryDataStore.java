/*
 * Serves as the data-access layer of a library reader app. Most methods run queries or writes
 * against the app's content provider, through per-table URIs or a raw-SQL URI, and return
 * ContentValues rows, lists or single strings. Sync methods upsert books, volumes, pages and
 * categories from server JSON. File methods keep page content AES-encrypted under the storage
 * directory, with a per-file key in the files table, and download missing or stale files through
 * WebApi. Navigation, history, search and table-of-contents queries feed the reader, and Hebrew
 * localization swaps title fields on the way out.
 */
package app.data;

import R.AppLog;
import R.AppUtils;
import R.BundleJsonUtils;
import R.DateFormats;
import R.EventTracker;
import R.IoUtils;

import app.model2.BookRecord;
import app.model2.UserInfo;
import app.style.ProgressListener;
import app.style.WebApi;
import app.ui.PriorityAsyncTask;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.dormedex.digitallibrary.AppConstants;
import com.dormedex.digitallibrary.AppDirectory;
import com.dormedex.digitallibrary.AppUtil;
import com.dormedex.digitallibrary.MainActivity;
import com.dormedex.digitallibrary.PreferenceUtils;
import com.dormedex.digitallibrary.R;
import com.dormedex.digitallibrary.ReaderFragment;
import com.dormedex.digitallibrary.db.DB_Main;
import com.dormedex.digitallibrary.service.DownloadService;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.Key;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

public abstract class LibraryDataStore {
    private static final String DEBUG_TAG = "RBDataService";
    /**
     * Id of the volume whose language is held in cachedLanguage. getVolumeLanguage sets both
     * together, and only when it finds a row with a non-null language. A failed lookup therefore
     * leaves the previous pair in place.
     */
    private static String cachedVolumeId;
    /**
     * Full language name as stored in volumes.volume_language for cachedVolumeId. It is shortened
     * to its first three letters only when returned.
     */
    private static String cachedLanguage;
    /**
     * Fields that applyHebrewTitles replaces with their "_heb" twin, for example title from
     * title_heb. A field the row does not carry reads as null and is skipped, so one list serves
     * every query shape.
     */
    private static final String[] localizedFieldNames = {
            "title", "web_title", "subtitle", "web_description", "tractate_name",
            "tractate_volume", "tractate_sponsor_long", "alphasort", "tractate"
    };

    /**
     * The column name is concatenated into the SQL, so it must be a real column of volumes;
     * getColumnIndexOrThrow then reads it by that same name. Returns null when no volume has this
     * id.
     */
    public static String getVolumeField(Context context, String sku, String field) {
        String query = "SELECT " + field + " FROM volumes WHERE id = ? LIMIT 1";
        Cursor cursor = context.getContentResolver().query(DB_Main.RAW_QUERY_URI, null, query, new String[]{sku}, null);
        String value = null;
        if (cursor == null || cursor.getCount() <= 0) {
            value = null;
        } else {
            cursor.moveToFirst();
            value = cursor.getString(cursor.getColumnIndexOrThrow(field));
        }
        closeCursor(cursor);
        return value;
    }

    /**
     * Resolves a filename that several volumes may share. With two or more matching pages it picks
     * the first whose volume's commentary equivalence contains "ALL" in any letter case.
     * Otherwise, or with a single match, it takes the first row returned. Returns null when no
     * page has the filename.
     */
    public static String findPageIdPreferringAll(Context context, String filename) {
        String pageId = null;
        Cursor cursor = context.getContentResolver().query(DB_Main.DormedexTable.pages.getUri(), new String[]{"id", "sku"}, "filename = ?", new String[]{filename}, null);
        ArrayList<ContentValues> rows = new ArrayList<>();
        while (cursor != null && cursor.moveToNext()) {
            rows.add(AppUtils.cursorToContentValues(cursor));
        }
        closeCursor(cursor);
        // One match needs no equivalence lookup. With several matches, each candidate costs one
        // extra volumes query until one qualifies.
        if (rows.size() > 1) {
            for (ContentValues row : rows) {
                String equivalence = getCommentaryEquivalence(context, row.getAsString("sku"));
                if (equivalence != null && equivalence.toUpperCase().contains("ALL")) {
                    pageId = row.getAsString("id");
                    break;
                }
            }
        }
        // Also covers the case where no candidate's equivalence contained ALL, so a multi-match
        // always yields some id.
        if (rows.size() > 0 && pageId == null) {
            pageId = rows.get(0).getAsString("id");
        }
        return pageId;
    }

    /**
     * Returns the date_modified of the stored file row for a filename, or null when no file is
     * stored. ensureFileUpToDate compares this value with the page's expected date. The sort
     * argument carries the LIMIT 1, so with duplicate rows the lowest-sorting date is returned.
     */
    public static String getFileDateModified(Context context, String filename) {
        String dateModified = null;
        Cursor cursor = context.getContentResolver().query(DB_Main.DormedexTable.files.getUri(), new String[]{"date_modified"}, "filename = ?", new String[]{filename}, "date_modified LIMIT 1");
        if (cursor == null || cursor.getCount() <= 0) {
            dateModified = null;
        } else {
            cursor.moveToFirst();
            dateModified = cursor.getString(0);
        }
        closeCursor(cursor);
        return dateModified;
    }

    /**
     * Exact filename-and-sku lookup through the raw-query URI, used as the first attempt in
     * resolvePageIdWithFallback. Null inputs are turned into empty strings so that neither bound
     * argument is null.
     */
    private static String findPageIdByFilenameAndSkuQuoted(Context context, String filename, String sku) {
        if (sku == null) {
            sku = "";
        }
        if (filename == null) {
            filename = "";
        }
        String pageId = null;
        filename = filename.replace("'", "''");
        String[] args = {filename, sku};
        Cursor cursor = context.getContentResolver().query(DB_Main.RAW_QUERY_URI, null, "SELECT id FROM `pages` WHERE filename=? AND sku=?", args, null);
        if (cursor != null && cursor.moveToFirst()) {
            pageId = cursor.getString(cursor.getColumnIndexOrThrow("id"));
        }
        IoUtils.closeCursor(cursor);
        return pageId;
    }

    /**
     * Builds the library shelf: one row per owned book joined to its volume, in the sort mode
     * chosen in AppState, then localized. Computed columns: image falls back to book.png for an
     * empty graphic, alphasort joins tractate name and volume, and downloaded counts the sku's
     * pages that have a stored file. file_updates counts pages whose file is missing or whose
     * stored date differs from the page's file date.
     */
    public static ArrayList getBookList(Context context, String search, String tag) {
        // The counts subquery groups stale pages per sku. The outer LEFT JOIN plus IFNULL turns a
        // book with no stale pages into file_updates 0 instead of NULL. The final JOIN on volumes
        // drops books with no volumes row.
        String sql = "SELECT books.sku, books.type,books.sort_order,books.is_subscription, volumes.subtitle as subtitle, volumes.subtitle_heb as subtitle_heb, volumes.title_heb, case when length(volumes.graphic) = 0 then 'book.png' else volumes.graphic end as image, books.last_page, books.title, volumes.tractate_name || ' ' || volumes.tractate_volume as alphasort, volumes.tractate_name_heb || ' ' || volumes.tractate_volume_heb as alphasort_heb, 1 as progress, volumes.talmud_volume, (SELECT count(files.filename) FROM pages LEFT JOIN files ON files.filename = pages.filename WHERE pages.sku = books.sku) AS downloaded,IFNULL((counts.file_updates),0) as file_updates FROM books LEFT JOIN (SELECT pages.sku, count(pages.sku) as file_updates FROM pages LEFT JOIN files on pages.filename = files.filename WHERE (pages.file_date_modified <> files.date_modified OR files.date_modified IS NULL) GROUP BY pages.sku) as counts on counts.sku = books.sku JOIN volumes on volumes.id = books.sku ";
        String where = "WHERE 1 ";
        String[] queryArgs = null;
        // A tag keeps only volumes mapped to that category in volume_cat. It is the only bound
        // argument, so queryArgs stays null when there is no tag.
        if (tag != null) {
            sql = sql + " JOIN volume_cat on volumes.id = volume_cat.sku ";
            where = "WHERE 1 AND volume_cat.cat = ? ";
            queryArgs = new String[]{tag};
        }
        // The search text is escaped as a SQL literal with % on both sides, so "gem" matches any
        // title containing it. It is appended, not bound, which keeps the tag's ? as the only
        // placeholder.
        if (search != null && search.length() > 0) {
            where = where + "AND books.title  like " + DatabaseUtils.sqlEscapeString("%" + search + "%") + " ";
        }
        sql = sql + where;
        // Sort modes: 1 orders by book title, 2 by the tractate sort key, and 0 by stored
        // sort_order. Any other value leaves the query without ORDER BY.
        int savedSort = AppState.getLibrarySort();
        switch (savedSort) {
            case 1:
                sql = sql + "ORDER BY books.title";
                break;
            case 2:
                // Only a MainActivity can report Hebrew. For any other context, mode 2 sorts by
                // the English key alone.
                if ((context instanceof MainActivity) && ((MainActivity) context).isHebrew()) {
                    sql = sql + "ORDER BY alphasort_heb, alphasort";
                } else {
                    sql = sql + "ORDER BY alphasort";
                }
                break;
            case 0:
                sql = sql + "ORDER BY sort_order";
                break;
        }
        Cursor cursor = context.getContentResolver().query(DB_Main.RAW_QUERY_URI, null, sql, queryArgs, null);
        ArrayList currentList = new ArrayList();
        while (cursor != null && cursor.moveToNext()) {
            currentList.add(AppUtils.cursorToContentValues(cursor));
        }
        IoUtils.closeCursor(cursor);
        // Swaps Hebrew titles in place when the app language is Hebrew; the alphasort column is
        // one of the localized fields.
        localizeList(context, currentList);
        return currentList;
    }

    /**
     * Finds the page before pageId in reading order. With no current page it returns the first
     * page by sku and seq. Otherwise it takes the nearest lower seq in the same sku that passes
     * the TOC-mode, format, dependency and rule filters. If there is none, it returns the last
     * page of the volume with the next lower series_tractate. getNextPageId mirrors this with
     * ascending order, so a change to one usually belongs in both.
     */
    public static String getPrevPageId(MainActivity activity, ReaderFragment fragment, String pageId) {
        EventTracker.recordFlag("prevPageFromPage", false);
        String prevPageId = null;
        Cursor cursor = null;
        // "-1" is used as the no-page sentinel alongside null, as the other page resolvers here
        // also do.
        if (pageId == null || AppUtils.nullSafeEquals(pageId, "-1")) {
            cursor = activity.getContentResolver().query(
                    DB_Main.DormedexTable.pages.getUri(),
                    new String[]{"id", "sku", "seq"},
                    null,
                    null,
                    "sku,seq limit 1"
            );
            if (cursor != null && cursor.moveToFirst()) {
                prevPageId = cursor.getString(cursor.getColumnIndexOrThrow("id"));
            }
            IoUtils.closeCursor(cursor);
            return prevPageId;
        }
        // Loads the current page's sku, seq, filename, fragment and page_type. These drive every
        // filter of the search below.
        cursor = activity.getContentResolver().query(
                DB_Main.DormedexTable.pages.getUri(),
                new String[]{"id", "sku", "seq", "filename", "fragment", "page_type"},
                "id = ?",
                new String[]{pageId},
                "sku,seq"
        );
        if (cursor != null && cursor.moveToFirst()) {
            ContentValues pageInfo = AppUtils.cursorToContentValues(cursor);
            String filename = pageInfo.getAsString("filename");
            String pageFragment = pageInfo.getAsString("fragment");
            // ruleSql is spliced in just before "seq <", so every variant must end with AND, and
            // an empty string adds no condition.
            String ruleSql = "";
            // For tanach pages, the TOC sort preference decides which fragments count as steps.
            // Mode 0 keeps unfragmented and chapter pages. Any other mode keeps unfragmented pages
            // and every fragment except chapter.
            if (AppUtils.nullSafeEquals(pageInfo.getAsString("page_type"), "tanach")) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
                int sortMode = preferences.getInt("PREF_KEY_TANACH_TOC_SORT", 0);
                if (sortMode == 0) {
                    ruleSql = " (fragment = '' OR fragment = 'chapter') AND ";
                } else {
                    ruleSql = " (fragment = '' OR fragment <> 'chapter') AND ";
                }
            }
            // When the reader is force-reloading, the interlinear dramebex filter replaces the
            // tanach one. Pages in a series are kept only if they match the chosen format, .pdf
            // for mode 1 and .xml otherwise.
            if ((fragment != null) && fragment.forceReload) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
                int snidurType = preferences.getInt("PREF_KEY_INTERLINEAR_DRAMEBEX_TOC_SORT", 0);
                String filetype = ".xml";
                if (snidurType == 1) {
                    filetype = ".pdf";
                }
                // In the format string, %% yields a literal %, so the LIKE becomes a suffix match
                // such as '%.pdf'.
                ruleSql = String.format(" ((series IS NULL OR length(series) == 0) OR (series IS NOT NULL AND length(series) > 0 AND filename LIKE '%%%s')) AND ", filetype);
            }
            // seq is formatted in from the current row rather than bound. The filename/fragment
            // test skips rows for the same file and fragment as the current page. The dependency
            // test hides pages that depend on a sku not owned as a volume. seq DESC with LIMIT 1
            // picks the nearest earlier page.
            String sql = String.format(Locale.US, "SELECT id,sku,seq,page_type,fragment FROM `pages` WHERE %s seq < %s AND SKU = ? AND (filename <> ? OR fragment <> ?) AND (dependency = '' OR dependency IN (SELECT sku FROM `books` WHERE type = 'volume')) order by sku,seq DESC limit 1", ruleSql, pageInfo.getAsString("seq"));
            // String.valueOf turns a null fragment into the text "null", so the third bound
            // argument is never null.
            String[] pageArgs = {pageInfo.getAsString("sku"), filename, String.valueOf(pageFragment)};
            // The page-info cursor is closed before the variable is reused; every later branch
            // closes whatever cursor it holds last.
            IoUtils.closeCursor(cursor);
            cursor = activity.getContentResolver().query(DB_Main.RAW_QUERY_URI, null, sql, pageArgs, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                prevPageId = cursor.getString(cursor.getColumnIndexOrThrow("id"));
                // In dramebex or tehillim mode, a candidate whose fragment lists rules is checked
                // rule by rule. If it fails, the search recurses from that candidate, stepping
                // past pages that should not be shown.
                if (AppState.isDramebexOrTehillim(activity) && cursor.getString(cursor.getColumnIndexOrThrow("page_type")).equals("dramebex") && cursor.getString(cursor.getColumnIndexOrThrow("fragment")).length() > 0) {
                    // The fragment is a comma-separated list of rules, for example "a,b+" gives
                    // two entries checked in order.
                    String[] frags = cursor.getString(cursor.getColumnIndexOrThrow("fragment")).split(",");
                    if (frags.length > 0) {
                        for (String frag : frags) {
                            // A rule ending in + is flagged isModel2. With the sfard_disabled
                            // preference on, the + is stripped and the rule must be in the current
                            // rule set, or the candidate is rejected. With the preference off, any
                            // flagged rule rejects the candidate.
                            boolean isModel2 = frag != null && frag.length() > 0 && frag.endsWith("+");
                            boolean isSfardDisabled = PreferenceUtils.getPrefBoolean(activity, R.string.sfard_disabled);
                            if (isSfardDisabled) {
                                Set<String> currentRules = ContentHelper.getCurrentRules(activity, false);
                                if (isModel2) {
                                    frag = frag.substring(0, frag.length() - 1);
                                }
                                if (!currentRules.contains(frag)) {
                                    IoUtils.closeCursor(cursor);
                                    // Restarting from the rejected candidate continues the walk
                                    // backward. Each call starts from a strictly earlier page, so
                                    // the call depth grows with the number of consecutive rejected
                                    // pages.
                                    return getPrevPageId(activity, fragment, prevPageId);
                                }
                            } else if (isModel2) {
                                IoUtils.closeCursor(cursor);
                                return getPrevPageId(activity, fragment, prevPageId);
                            }
                        }
                    }
                }
            } else {
                // No earlier page passed the filters in this sku, so the walk moves to the
                // previous volume in series order.
                ContentValues book = getVolumeById(activity, pageInfo.getAsString("sku"));
                if (book != null) {
                    // Any page of a volume with a lower series_tractate qualifies. Ordering
                    // series_tractate, sku and seq all descending yields the last page of the
                    // nearest earlier volume. That page is returned without the rule checks above.
                    sql = "SELECT pages.id,pages.sku,pages.seq FROM `pages` LEFT JOIN volumes ON volumes.id = pages.sku WHERE volumes.series_tractate < ? ORDER BY volumes.series_tractate DESC,pages.sku DESC,pages.seq DESC LIMIT 1";
                    IoUtils.closeCursor(cursor);
                    cursor = activity.getContentResolver().query(
                            DB_Main.RAW_QUERY_URI,
                            null,
                            sql,
                            new String[]{String.valueOf(book.getAsString("series_tractate"))},
                            null
                    );
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        prevPageId = cursor.getString(cursor.getColumnIndexOrThrow("id"));
                    }
                }
            }
        }
        // Closes whichever cursor is still held, including the one from the early branches that
        // found nothing.
        IoUtils.closeCursor(cursor);
        EventTracker.recordEvent("prevPageFromPage");
        return prevPageId;
    }

    /**
     * Returns an open cursor for one book, with the same downloaded and file_updates columns as
     * getBookList plus books._id. The caller owns the cursor and must close it.
     */
    public static Cursor getBookCursor(Context context, String sku) {
        String query = "SELECT books._id, books.sku, books.type,books.is_subscription, books.image, books.last_page, books.title,books.sort_order, 1 as progress, (SELECT count(files.filename) FROM pages LEFT JOIN files ON files.filename = pages.filename WHERE pages.sku = books.sku) AS downloaded,IFNULL((counts.file_updates),0) as file_updates FROM books LEFT JOIN (SELECT pages.sku, count(pages.sku) as file_updates FROM pages LEFT JOIN files on pages.filename = files.filename WHERE (pages.file_date_modified <> files.date_modified OR files.date_modified IS NULL) GROUP BY pages.sku) as counts on counts.sku = books.sku WHERE books.sku = ? ORDER BY sort_order";
        return context.getContentResolver().query(DB_Main.RAW_QUERY_URI, null, query, new String[]{sku}, null);
    }

    /**
     * Inserts or updates the books row for bookModel.sku. A new row starts at last_page -1, is
     * stamped with purchaseDate, and goes after every existing book in sort order. An existing row
     * keeps its sort_order, purchase date and last page. type 3 marks a subscription, and on
     * update -1 leaves is_subscription as stored.
     */
    public static void saveBookRecord(Context context, BookRecord bookModel, Date purchaseDate, int type) {
        Cursor cursor = null;
        ContentValues bookRecord = null;
        String[] whereArgs = {bookModel.sku};
        cursor = context.getContentResolver().query(DB_Main.DormedexTable.books.getUri(), null, "sku = ?", whereArgs, null);
        if (cursor == null || cursor.getCount() <= 0) {
            AppLog.verbose("insert");
            // The model is changed too, so the caller sees the new book's -1 position.
            bookModel.lastPage = -1;
            bookRecord = new ContentValues();
            bookRecord.put("sku", bookModel.sku);
            bookRecord.put("title", bookModel.title);
            bookRecord.put("image", bookModel.image);
            bookRecord.put("purchase_date", DateFormats.dateTimeFormat.format(purchaseDate));
            bookRecord.put("last_page", bookModel.lastPage);
            bookRecord.put("type", bookModel.type);
            // Stored as the boolean type == 3; any other type, including -1, stores false on
            // insert.
            bookRecord.put("is_subscription", type == 3);
            closeCursor(cursor);
            // MAX over an empty table returns one row holding NULL, which getInt reads as 0, so
            // the first book gets sort_order 1. With existing orders 0..4 the new book gets 5.
            cursor = context.getContentResolver().query(DB_Main.RAW_QUERY_URI, null, "SELECT MAX(sort_order) from books", null, null);
            int sort = 0;
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                sort = cursor.getInt(0) + 1;
            }
            bookRecord.put("sort_order", sort);
            context.getContentResolver().insert(DB_Main.DormedexTable.books.getUri(), bookRecord);
        } else {
            AppLog.verbose("update");
            cursor.moveToFirst();
            String type2 = cursor.getString(cursor.getColumnIndexOrThrow("type"));
            // A stored type of volume is never downgraded by an incoming model; the model is
            // updated so the written type agrees.
            if (type2 != null && type2.equals("volume")) {
                bookModel.type = "volume";
            }
            bookRecord = new ContentValues();
            bookRecord.put("title", bookModel.title);
            bookRecord.put("type", bookModel.type);
            bookRecord.put("sku", bookModel.sku);
            bookRecord.put("image", bookModel.image);
            // -1 means the caller does not know the purchase kind, so the stored flag is kept.
            if (type != -1) {
                bookRecord.put("is_subscription", type != 3 ? false : true);
            }
            String[] args = {bookModel.sku};
            context.getContentResolver().update(DB_Main.DormedexTable.books.getUri(), bookRecord, "sku = ?", args);
        }
        closeCursor(cursor);
    }

    /**
     * Result of loadFileRecord. fileRow is the files-table row. At most one of fileBytes or
     * fileText holds decrypted content, chosen by asText, and both stay null when contents were
     * not requested.
     */
    public static class FileRecord {
        public ContentValues fileRow;
        public byte[] fileBytes;
        public String fileText;
    }

    /**
     * Loads a file's row and, when includeContents is set, its decrypted content from
     * storageDir/<files.id> using the AES key in the row. If that fails and allowDownload is set,
     * it downloads the file synchronously and retries once with downloads off, so at most one
     * download happens per call. Returns null when nothing could be loaded. Without
     * includeContents, only the row is returned.
     */
    public static FileRecord loadFileRecord(Context context, String filename, boolean allowDownload, boolean includeContents, boolean asText, boolean quiet) {
        EventTracker.recordFlagEvent("getFile");
        byte[] encryptKey = null;
        Cursor cursor = null;
        if (filename == null) {
            return null;
        }
        if (filename.contains(".css")) {
            AppLog.debug(filename);
        }
        FileRecord out = new FileRecord();
        String fileId = null;
        // The key column holds the raw AES key bytes written by saveEncryptedFile.
        cursor = context.getContentResolver().query(DB_Main.DormedexTable.files.getUri(), new String[]{"_id", "id", "filename", "path", "filetype", "date_added", "date_modified", "date_checked", "key"}, "filename=?", new String[]{filename}, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            fileId = cursor.getString(cursor.getColumnIndexOrThrow("id"));
            encryptKey = cursor.getBlob(cursor.getColumnIndexOrThrow("key"));
            out.fileRow = AppUtils.cursorToContentValues(cursor);
            closeCursor(cursor);
            if (includeContents) {
                // A row without a key cannot be decrypted, so it is deleted. The retry then finds
                // no row and, if allowed, downloads a fresh copy. If the delete removed nothing,
                // the method returns null without downloading.
                if (encryptKey == null) {
                    int rowsDeleted = context.getContentResolver().delete(DB_Main.DormedexTable.files.getUri(), "id = ?", new String[]{fileId});
                    if (rowsDeleted > 0) {
                        return loadFileRecord(context, filename, allowDownload, true, asText, quiet);
                    }
                    return null;
                }
                try {
                    File dataFile = new File(AppDirectory.getStorageDir() + File.separator + fileId);
                    FileInputStream fileInputStream = new FileInputStream(dataFile);
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    // Both this and saveEncryptedFile use the bare "AES" transformation, so they
                    // share the provider's default mode and padding. Changing one side alone makes
                    // stored files unreadable.
                    SecretKeySpec secretKeySpec = new SecretKeySpec(encryptKey, "AES");
                    Cipher cipher = Cipher.getInstance("AES");
                    // 2 is Cipher.DECRYPT_MODE.
                    cipher.init(2, secretKeySpec);
                    CipherInputStream cipherInputStream = new CipherInputStream(fileInputStream, cipher);
                    // The 8-byte buffer only sets the read chunk size. The whole plaintext is
                    // collected in memory before it is returned.
                    byte[] buffer = new byte[8];
                    for (int bytesRead; (bytesRead = cipherInputStream.read(buffer)) != -1; ) {
                        byteArrayOutputStream.write(buffer, 0, bytesRead);
                    }
                    cipherInputStream.close();
                    // asText decodes as UTF-8 into fileText; otherwise the raw bytes go to
                    // fileBytes.
                    if (asText) {
                        out.fileText = byteArrayOutputStream.toString("UTF-8");
                    } else {
                        out.fileBytes = byteArrayOutputStream.toByteArray();
                    }
                } catch (Exception ex) {
                    // Any read or decrypt error, such as a missing data file or a wrong key,
                    // clears out. That leads to the download path below when it is allowed.
                    ex.printStackTrace();
                    out = null;
                }
            }
        } else {
            out = null;
        }
        // Reaches cursors the branch above did not close, such as one that matched no row.
        closeCursor(cursor);
        if (out != null && out.fileRow == null) {
            out = null;
        }
        // The retry passes allowDownload false, which bounds the recursion at one extra level.
        if (out == null && allowDownload) {
            WebApi.downloadFileSync(context, filename, true, quiet);
            return loadFileRecord(context, filename, false, includeContents, asText, quiet);
        } else {
            EventTracker.recordEvent("getFile");
            return out;
        }
    }

    /**
     * Deletes every history row on a background task, then calls back with code 0 and
     * Boolean.TRUE. executeUrgent starts the task, and it is returned to the caller.
     */
    public static PriorityAsyncTask clearHistoryAsync(final Context context, final WebApi.Callback callback) {
        return new PriorityAsyncTask() {
            @Override
            protected Object doInBackground(Object... params) {
                context.getContentResolver().delete(DB_Main.DormedexTable.history.getUri(), null, null);
                return Boolean.TRUE;
            }

            @Override
            protected void onResult(Object result) {
                callback.onComplete(0, result);
            }
        }.executeUrgent((Void) null);
    }

    /**
     * Writes a decrypted copy of a stored file to the app's private files directory under the same
     * name and returns it. An existing non-empty copy is returned as is. An empty one is deleted
     * and rewritten. Returns null only when no file exists afterward.
     */
    public static File exportFileToDisk(Context context, String filename, boolean allowDownload, boolean quiet) {
        File file = new File(context.getFilesDir() + File.separator + filename);
        if (!file.exists() || (file.exists() && file.length() == 0)) {
            if (file.exists()) {
                file.delete();
            }
            // includeContents true and asText false, so the data arrives in fileBytes.
            FileRecord record = loadFileRecord(context, filename, allowDownload, true, false, quiet);
            if (record != null) {
                byte[] fileContents = record.fileBytes;
                FileOutputStream fos = null;
                BufferedOutputStream bos = null;
                try {
                    fos = new FileOutputStream(file);
                    bos = new BufferedOutputStream(fos);
                    bos.write(fileContents);
                } catch (Exception ex) {
                    AppLog.logException(ex);
                } finally {
                    try {
                        // The buffered stream must be flushed before the underlying stream is closed
                        if (bos != null) {
                            bos.close();
                        }
                        if (fos != null) {
                            fos.close();
                        }
                    } catch (Exception ex) {
                        AppLog.error(DEBUG_TAG, ex);
                    }
                }
            }
        }
        return file.exists() ? file : null;
    }

    /**
     * Clears search_date_modified on every page and deletes all search phrases, so
     * countUnsearchedPages counts every app_xml page again and indexing starts from scratch.
     */
    public static PriorityAsyncTask resetSearchIndexAsync(final Context context, final WebApi.Callback callback) {
        return new PriorityAsyncTask() {
            @Override
            protected Object doInBackground(Object... params) {
                ContentValues values = new ContentValues();
                values.put("search_date_modified", (String) null);
                context.getContentResolver().update(DB_Main.DormedexTable.pages.getUri(), values, null, null);
                context.getContentResolver().delete(DB_Main.DormedexTable.search_phrases.getUri(), null, null);
                return Boolean.TRUE;
            }

            @Override
            protected void onResult(Object result) {
                callback.onComplete(0, result);
            }
        }.executeUrgent((Void) null);
    }

    /**
     * Returns the filename of the first page of a sku whose first TOC name is exactly that English
     * title, or null. The two dedication lookups below work the same way with their own titles.
     */
    public static String getInvitationFilename(Context context, String sku) {
        String sql = "SELECT filename FROM pages WHERE toc_name1 = 'An Invitation to Join Us' and sku = ? LIMIT 1";
        String[] args = {sku};
        Cursor cursor = context.getContentResolver().query(DB_Main.RAW_QUERY_URI, null, sql, args, null);
        String value = null;
        if (cursor != null && cursor.moveToFirst()) {
            value = cursor.getString(cursor.getColumnIndexOrThrow("filename"));
        }
        IoUtils.closeCursor(cursor);
        return value;
    }

    /**
     * Full-text search over search_phrases joined to pages and volumes. It returns an open cursor
     * that the caller must close, or null when query is null. Preferences are tested in order:
     * all-words or partial-words gives the terms joined by spaces, any-words joins them with OR,
     * and with none set no MATCH clause is added. A pageId limits the search to one page and lifts
     * the 200-row cap.
     */
    public static Cursor searchPhrases(Context context, String query, String[] excludeTypes, String pageId, String sku,
                                       String excludePageId, String excludeSku) {
        if (query == null) {
            return null;
        }
        boolean matchAll = PreferenceUtils.getPrefBoolean(context, R.string.search_all_words);
        boolean matchAny = PreferenceUtils.getPrefBoolean(context, R.string.search_any_words);
        boolean usePartial = PreferenceUtils.getPrefBoolean(context, R.string.search_partial_words);
        // Splits on single spaces: "a  b" yields an empty middle term, and "" yields one empty
        // term. So searchTerms is never empty for non-null input, and the final null return is not
        // reached from here.
        String[] searchTerms = query.split(" ");
        // The first list filters search_phrases.section and the second search_phrases.contenttype.
        // Both are built from preferences on each call.
        ArrayList sections = getSearchFilterLists(context, excludeTypes);
        ArrayList types = (ArrayList) sections.get(0);
        ArrayList contentTypes = (ArrayList) sections.get(1);
        if (searchTerms.length > 0) {
            ArrayList<String> queryArgs = new ArrayList<>();
            String query2 = "SELECT search_phrases._id,snippet(search_phrases,'<b>','</b>','...',-1,32) as snippet, search_phrases.page_id, search_phrases.phrase_id,  search_phrases.section,  search_phrases.type,search_phrases.contenttype, pages.sku,pages.toc_name1,pages.toc_name2,pages.filename,volumes.tractate_name, volumes.talmud_volume, pages.seq, pages.page_type FROM search_phrases,pages,volumes WHERE (search_phrases.page_id = pages.id AND volumes.id = pages.sku) ";
            // With a sku, the same base query gains a bound sku filter. Its ? comes first, so the
            // sku must also be the first argument.
            if (sku != null) {
                query2 = "SELECT search_phrases._id,snippet(search_phrases,'<b>','</b>','...',-1,32) as snippet, search_phrases.page_id, search_phrases.phrase_id,  search_phrases.section,  search_phrases.type,search_phrases.contenttype, pages.sku,pages.toc_name1,pages.toc_name2,pages.filename,volumes.tractate_name, volumes.talmud_volume, pages.seq, pages.page_type FROM search_phrases,pages,volumes WHERE (search_phrases.page_id = pages.id AND volumes.id = pages.sku)  AND pages.sku= ?";
                queryArgs.add(sku);
            }
            if (pageId != null) {
                query2 = query2 + " AND pages.id= ?";
                queryArgs.add(pageId);
            }
            // Only phrases whose type is one of the excludeTypes entries are kept, with one bound
            // placeholder per entry.
            if (excludeTypes != null) {
                query2 = query2 + " AND search_phrases.type IN (" + sqlPlaceholders(excludeTypes.length) + ")";
                for (String excludeType : excludeTypes) {
                    queryArgs.add(excludeType);
                }
            }
            // getSearchFilterLists always returns lists, so these clauses are always added, with
            // values quoted inline rather than bound. An empty list gives IN (''), which matches
            // only empty values.
            if (types != null) {
                query2 = query2 + " AND search_phrases.section IN ('" + AppUtils.joinIterable(types, "','") + "')";
            }
            if (contentTypes != null) {
                query2 = query2 + " AND search_phrases.contenttype IN ('" + AppUtils.joinIterable(contentTypes, "','") + "')";
            }
            // The joined terms are escaped into a single quoted literal for MATCH, for example
            // terms holy and day give 'holy day'.
            String escapedAll = DatabaseUtils.sqlEscapeString(AppUtils.joinArray(searchTerms, " "));
            if (matchAll) {
                query2 = query2 + " AND search_phrases.phrase_text MATCH " + escapedAll;
            } else if (usePartial) {
                query2 = query2 + " AND search_phrases.phrase_text MATCH " + escapedAll;
            } else if (matchAny) {
                // With any-words the terms are joined with OR before escaping, for example 'holy
                // OR day'.
                query2 = query2 + " AND search_phrases.phrase_text MATCH " + DatabaseUtils.sqlEscapeString(AppUtils.joinArray(searchTerms, " OR "));
            }
            // Exclusions come after the MATCH clause. Arguments are added in the same order as
            // their placeholders, which the binding relies on.
            if (excludePageId != null) {
                query2 = query2 + " AND search_phrases.page_id <> ?";
                queryArgs.add(excludePageId);
            }
            if (excludeSku != null) {
                query2 = query2 + " AND search_phrases.sku <> ?";
                queryArgs.add(excludeSku);
            }
            // Results are grouped by volume and then TOC names. Only whole-library searches are
            // capped at 200 rows.
            String query3 = query2 + " ORDER BY talmud_volume, toc_name1, toc_name2";
            if (pageId == null) {
                query3 = query3 + " LIMIT 200";
            }
            return context.getContentResolver().query(DB_Main.RAW_QUERY_URI, null, query3, queryArgs.toArray(new String[0]), null);
        }
        return null;
    }

    /**
     * Builds count comma-separated question marks, for example 3 gives "?,?,?" and 0 gives an
     * empty string.
     */
    private static String sqlPlaceholders(int count) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                builder.append(',');
            }
            builder.append('?');
        }
        return builder.toString();
    }

    /**
     * Same lookup as getInvitationFilename with the digital-dedication title.
     */
    public static String getDigitalDedicationFilename(Context context, String sku) {
        String sql = "SELECT filename FROM pages WHERE toc_name1 = 'Digital Edition Dedication' and sku = ? LIMIT 1";
        String[] args = {sku};
        Cursor cursor = context.getContentResolver().query(DB_Main.RAW_QUERY_URI, null, sql, args, null);
        String value = null;
        if (cursor != null && cursor.moveToFirst()) {
            value = cursor.getString(cursor.getColumnIndexOrThrow("filename"));
        }
        IoUtils.closeCursor(cursor);
        return value;
    }

    /**
     * Returns a two-element list: the enabled SearchCategories.types, then the matching sections,
     * with entry i of each describing the same category. A category counts as enabled when its
     * resId is -1 or its boolean preference is on.
     */
    public static ArrayList getSearchFilterLists(Context context, String[] excludeTypes) {
        int start = 0;
        int end = 1;
        ArrayList resultTypes = new ArrayList();
        ArrayList resultSections = new ArrayList();
        // Reads excludeTypes[0] without a length check, so callers must pass null or a non-empty
        // array. "O" selects indices 2 through length-1. Otherwise only indices 0 and 1 are
        // scanned.
        if (excludeTypes != null && excludeTypes[0].equals("O")) {
            start = 2;
            // end is inclusive, so with six sections this scans indices 2 to 5.
            end = SearchCategories.sections.length - 1;
        }
        for (int i = start; i <= end; i++) {
            int resId = SearchCategories.resIds[i];
            if (resId == -1 || PreferenceUtils.getPrefBoolean(context, resId)) {
                resultTypes.add(SearchCategories.types[i]);
                resultSections.add(SearchCategories.sections[i]);
            }
        }
        ArrayList output = new ArrayList();
        output.add(resultTypes);
        output.add(resultSections);
        return output;
    }

    /**
     * Same lookup as getInvitationFilename with the volume-dedication title.
     */
    public static String getVolumeDedicationFilename(Context context, String sku) {
        String sql = "SELECT filename FROM pages WHERE toc_name1 = 'Volume Dedication' and sku = ? LIMIT 1";
        String[] args = {sku};
        Cursor cursor = context.getContentResolver().query(DB_Main.RAW_QUERY_URI, null, sql, args, null);
        String value = null;
        if (cursor != null && cursor.moveToFirst()) {
            value = cursor.getString(cursor.getColumnIndexOrThrow("filename"));
        }
        IoUtils.closeCursor(cursor);
        return value;
    }

    /**
     * Stores the last page for a sku on a background task and returns at once. No callback reports
     * completion, and a sku without a books row updates nothing, which shows as 0 in the log.
     */
    public static void updateBookLastPageAsync(final Context context, final String sku, final String lastPage) {
        new PriorityAsyncTask() {

            @Override
            protected Object doInBackground(Object... params) {
                ContentValues values = new ContentValues();
                values.put("last_page", lastPage);
                String[] whereArgs = {sku};
                int updateCount = context.getContentResolver().update(DB_Main.DormedexTable.books.getUri(), values, "sku = ?", whereArgs);
                AppLog.verbose("updates: " + updateCount);
                return null;
            }
        }.executeUrgent((Void) null);
    }

    /**
     * Brings every page whose filename contains pattern up to date, one synchronous
     * ensureFileUpToDate call at a time. Only the surrounding % are added, so % or _ inside the
     * pattern still act as LIKE wildcards. Progress is reported before each page as done of total,
     * then once as 1 of 1.
     */
    public static void reindexFilesMatching(Context context, String pattern, ProgressListener listener) {
        String filter = "%" + pattern + "%";
        String query = "SELECT * FROM pages WHERE filename like " + DatabaseUtils.sqlEscapeString(filter);
        Cursor cursor = context.getContentResolver().query(DB_Main.RAW_QUERY_URI, null, query, null, null);
        int total = cursor == null ? 0 : cursor.getCount();
        int progress = 0;
        while (cursor != null && cursor.moveToNext()) {
            if (listener != null) {
                listener.onProgress((float) progress, (float) total, null);
            }
            String filename = cursor.getString(cursor.getColumnIndexOrThrow("filename"));
            String fileDate = cursor.getString(cursor.getColumnIndexOrThrow("file_date_modified"));
            ensureFileUpToDate(context, filename, fileDate);
            progress++;
        }
        closeCursor(cursor);
        if (listener != null) {
            listener.onProgress(1.0F, 1.0F, null);
        }
    }

    /**
     * getBookList sort mode 0 and getAllBooks order by this value.
     */
    public static void setBookSortOrder(Context context, String sku, int sortOrder) {
        String[] whereArgs = {sku};
        ContentValues values = new ContentValues();
        values.put("sort_order", sortOrder);
        context.getContentResolver().update(DB_Main.DormedexTable.books.getUri(), values, "sku = ?", whereArgs);
    }

    /**
     * Downloads every file of a book whose stored copy is missing, dated differently from its
     * page, or whose page date is null. Rows are processed in cursor order. Before each file,
     * remaining = total - index is reported; for 3 files that is 3, 2, 1, then a final 0.
     */
    public static void refreshStaleFiles(Context context, BookRecord bookModel, ProgressListener listener) {
        String sql = "SELECT pages.filename as page_filename, pages.file_date_modified FROM pages LEFT JOIN files on pages.filename = files.filename WHERE pages.sku = ?  AND (pages.file_date_modified <> files.date_modified OR files.date_modified IS NULL OR pages.file_date_modified IS NULL)";
        Cursor cursor = context.getContentResolver().query(DB_Main.RAW_QUERY_URI, null, sql, new String[]{bookModel.sku}, null);
        int total = cursor == null ? 0 : cursor.getCount();
        // total is 0 for a null cursor, so moveToPosition is never called on null.
        for (int repeat = 0; repeat < total; repeat++) {
            cursor.moveToPosition(repeat);
            if (listener != null) {
                ProgressListener.ProgressDetail detail = new ProgressListener.ProgressDetail();
                detail.remaining = Math.max(0, total - repeat);
                listener.onProgress((float) repeat, (float) total, detail);
            }
            String filename = cursor.getString(cursor.getColumnIndexOrThrow("page_filename"));
            String fileDate = cursor.getString(cursor.getColumnIndexOrThrow("file_date_modified"));
            ensureFileUpToDate(context, filename, fileDate);
            // Thread.interrupted both reads and clears the flag. An interrupted refresh stops
            // after the current file, and the final callback still reports total of total.
            if (Thread.interrupted()) {
                break;
            }
        }
        closeCursor(cursor);
        if (listener != null) {
            ProgressListener.ProgressDetail detail = new ProgressListener.ProgressDetail();
            detail.remaining = 0;
            listener.onProgress((float) total, (float) total, detail);
        }
    }

    /**
     * Returns volumes.dramebex_type for a sku, or null when the sku is null or no volume has that
     * id.
     */
    public static String getDramebexType(Context context, String sku) {
        String type = null;
        if (sku == null) {
            return null;
        }
        String query = "SELECT dramebex_type FROM volumes WHERE id = ? LIMIT 1";
        String[] args = {sku};
        Cursor cursor = context.getContentResolver().query(DB_Main.RAW_QUERY_URI, null, query, args, null);
        ArrayList matches = new ArrayList();
        while (cursor != null && cursor.moveToNext()) {
            matches.add(AppUtils.cursorToContentValues(cursor));
        }
        IoUtils.closeCursor(cursor);
        if (matches.size() > 0) {
            type = ((ContentValues) matches.get(0)).getAsString("dramebex_type");
        }
        return type;
    }

    /**
     * Returns the newest history entry for a volume, joined with page and volume details and
     * localized. The subquery picks the highest history._id among the sku's entries rather than
     * the latest date_added. An entry that addHistoryEntry updates in place keeps its _id.
     */
    public static ContentValues getLatestHistoryForVolume(Context context, String sku) {
        // The outer query selects title, tractate and tractate_volume with their _heb twins, so
        // localization can swap all three.
        String sql = "SELECT history.*,pages.sku,pages.toc_name1,pages.toc_name2, volumes.title,volumes.title_heb, volumes.tractate_name  as tractate,volumes.tractate_name_heb  as tractate_heb, tractate_volume,tractate_volume_heb, pages.filename, volumes.volume_language FROM history JOIN pages ON history.page_id = pages.id JOIN volumes ON pages.sku = volumes.id WHERE history._id IN (SELECT MAX(history._id) FROM history JOIN pages ON history.page_id = pages.id WHERE sku = ? GROUP BY sku) GROUP BY pages.sku ORDER BY history.date_added DESC  LIMIT 1 ";
        ContentValues value = null;
        Cursor cursor = context.getContentResolver().query(DB_Main.RAW_QUERY_URI, null, sql, new String[]{sku}, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            value = AppUtils.cursorToContentValues(cursor);
        }
        IoUtils.closeCursor(cursor);
        localizeValuesIfNeeded(context, value);
        return value;
    }

    /**
     * Skus of books whose type is volume, in provider order.
     */
    public static ArrayList getVolumeSkus(Context context) {
        ArrayList skus = new ArrayList();
        String[] args = {"volume"};
        Cursor cursor = context.getContentResolver().query(DB_Main.DormedexTable.books.getUri(), new String[]{"sku"}, "type = ?", args, null);
        while (cursor != null && cursor.moveToNext()) {
            skus.add(cursor.getString(cursor.getColumnIndexOrThrow("sku")));
        }
        closeCursor(cursor);
        return skus;
    }

    /**
     * Returns the numeric id of the lowest-seq page of a sku whose stored file is app_xml. Failing
     * that, it returns the lowest-seq page of any kind, or -1 when the sku has no pages. The first
     * query's inner join skips pages with no stored file.
     */
    public static int getFirstPageIdForVolume(Context context, String sku) {
        int pageId = -1;
        String sql = "SELECT pages.id,sku,seq FROM `pages` JOIN files ON pages.filename = files.filename WHERE sku = ? AND files.filetype = 'app_xml' ORDER BY seq LIMIT 1";
        Cursor cursor = context.getContentResolver().query(DB_Main.RAW_QUERY_URI, null, sql, new String[]{sku}, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            pageId = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
        } else {
            pageId = -1;
        }
        IoUtils.closeCursor(cursor);
        // Reached both when no app_xml page exists and when the sku has no stored files yet.
        if (pageId == -1) {
            sql = "SELECT id,sku,seq FROM `pages` WHERE sku = ? ORDER BY seq LIMIT 1";
            cursor = context.getContentResolver().query(DB_Main.RAW_QUERY_URI, null, sql, new String[]{sku}, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                pageId = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
            }
            IoUtils.closeCursor(cursor);
        }
        return pageId;
    }

    /**
     * Returns volumes.talmud_type for a sku, or null when the sku is null or no volume matches.
     */
    public static String getTalmudType(Context context, String sku) {
        String type = null;
        if (sku == null) {
            return null;
        }
        String query = "SELECT talmud_type FROM volumes WHERE id = ? LIMIT 1";
        String[] args = {sku};
        Cursor cursor = context.getContentResolver().query(DB_Main.RAW_QUERY_URI, null, query, args, null);
        ArrayList matches = new ArrayList();
        while (cursor != null && cursor.moveToNext()) {
            matches.add(AppUtils.cursorToContentValues(cursor));
        }
        IoUtils.closeCursor(cursor);
        if (matches.size() > 0) {
            type = ((ContentValues) matches.get(0)).getAsString("talmud_type");
        }
        return type;
    }

    /**
     * Latest history entry for one page, chosen by highest _id and joined with page and volume
     * details; null when the page has no history.
     */
    public static ContentValues getHistoryForPage(Context context, String pageId) {
        String sql = "SELECT history.*,pages.sku,pages.toc_name1,pages.toc_name2,pages.toc_name1_orig,pages.toc_name2_orig, volumes.title, volumes.tractate_name  as tractate, tractate_volume, pages.filename FROM history JOIN pages ON history.page_id = pages.id JOIN volumes ON pages.sku = volumes.id WHERE history._id IN (SELECT MAX(history._id) FROM history JOIN pages ON history.page_id = pages.id WHERE history.page_id = ? ) ORDER BY history.date_added DESC  LIMIT 1 ";
        ContentValues value = null;
        Cursor cursor = context.getContentResolver().query(DB_Main.RAW_QUERY_URI, null, sql, new String[]{pageId}, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            value = AppUtils.cursorToContentValues(cursor);
        }
        IoUtils.closeCursor(cursor);
        localizeValuesIfNeeded(context, value);
        return value;
    }

    /**
     * Mutates the row in place. A field changes only when both its English and _heb values are
     * non-empty, so a title with an empty title_heb stays English.
     */
    private static void applyHebrewTitles(ContentValues value) {
        for (String fieldName : localizedFieldNames) {
            String englishValue = value.getAsString(fieldName);
            String hebrewValue = value.getAsString(fieldName + "_heb");
            if (!TextUtils.isEmpty(englishValue) && !TextUtils.isEmpty(hebrewValue)) {
                value.put(fieldName, hebrewValue);
            }
        }
    }

    /**
     * Returns each page's most recent history row, newest first, capped at limit when one is
     * given. The subquery finds each page's latest date_added, and the join keeps history rows
     * with exactly that date. Two entries for one page with the same timestamp therefore both
     * appear.
     */
    public static ArrayList getHistoryList(Context context, Integer limit) {
        EventTracker.recordFlagEvent("getHistoryForSKUS");
        String limitClause = "";
        if (limit != null) {
            // Locale.US keeps the limit in ASCII digits whatever the device locale.
            limitClause = String.format(Locale.US, "LIMIT %d", limit);
        }
        // The subquery's own ORDER BY does not set the result order; the outer ORDER BY does.
        String sql = String.format(
                Locale.US,
                "SELECT history.*,pages.sku,pages.toc_name1,pages.toc_name2,pages.toc_name1_orig,pages.toc_name2_orig, volumes.title, volumes.title_heb, volumes.tractate_name  as tractate,volumes.tractate_name_heb  as tractate_heb, tractate_volume,tractate_volume_heb, pages.filename, pages.page_type, volumes.volume_language, volume_type, volumes.chumash_commentary, volumes.chumash_version, volumes.volume_type, volumes.talmud_type FROM history JOIN ( SELECT page_id, max(date_added) as date_added FROM history GROUP BY page_id ORDER BY date_added DESC) as history_max_date ON history_max_date.page_id = history.page_id AND history_max_date.date_added = history.date_added JOIN pages ON history.page_id = pages.id JOIN volumes ON pages.sku = volumes.id ORDER BY history.date_added DESC  %s ",
                limitClause);
        Cursor cursor = context.getContentResolver().query(DB_Main.RAW_QUERY_URI, null, sql, null, null);
        ArrayList value = new ArrayList();
        while (cursor != null && cursor.moveToNext()) {
            value.add(AppUtils.cursorToContentValues(cursor));
        }
        IoUtils.closeCursor(cursor);
        EventTracker.recordEvent("getHistoryForSKUS");
        localizeList(context, value);
        return value;
    }

    /**
     * Hebrew titles are applied in place only when the app language is Hebrew; a null row is
     * ignored.
     */
    public static void localizeValuesIfNeeded(Context context, ContentValues value) {
        if (value == null) {
            return;
        }
        boolean isHebrew = AppState.isHebrewLanguage(context);
        if (isHebrew) {
            applyHebrewTitles(value);
        }
    }

    /**
     * Lists owned dramebex volumes with their tractate volume labels in both languages, ordered by
     * volume id, as ContentValues rows.
     */
    public static ArrayList getDramebexVolumes(Context context) {
        ArrayList skus = new ArrayList();
        String query = "SELECT books.sku, volumes.tractate_volume, volumes.tractate_volume_heb FROM volumes,books WHERE volumes.volume_type = 'dramebex' AND volumes.id NOT LIKE '%s' AND volumes.id = books.sku ORDER BY volumes.id";
        String[] args = new String[0];
        Cursor cursor = context.getContentResolver().query(DB_Main.RAW_QUERY_URI, null, query, args, null);
        while (cursor != null && cursor.moveToNext()) {
            skus.add(AppUtils.cursorToContentValues(cursor));
        }
        IoUtils.closeCursor(cursor);
        return skus;
    }

    /**
     * Applies Hebrew titles to every ContentValues in the list, checking the language once per
     * call and skipping null entries. Every element must be a ContentValues or the cast throws.
     */
    public static void localizeList(Context context, ArrayList list) {
        if (list == null || list.size() == 0) {
            return;
        }
        boolean isHebrew = AppState.isHebrewLanguage(context);
        if (!isHebrew) {
            return;
        }
        for (Object entry : list) {
            ContentValues value = (ContentValues) entry;
            if (value == null) {
                continue;
            }
            applyHebrewTitles(value);
        }
    }

    /**
     * Like the history list, but it skips dramebex volumes both when choosing each page's latest
     * time and in the result. Returns only the newest row.
     */
    public static ContentValues getLastNonDramebexHistory(Context context) {
        String sql = "SELECT history.*,pages.sku,pages.toc_name1,pages.toc_name2,pages.toc_name1_orig,pages.toc_name2_orig, volumes.title,volumes.title_heb,  volumes.tractate_name  as tractate, volumes.tractate_name_heb  as tractate_heb,tractate_volume,tractate_volume_heb, pages.filename, pages.page_type, volumes.volume_language, volume_type, volumes.talmud_type FROM history JOIN ( SELECT page_id, max(history.date_added) as date_added FROM history JOIN pages ON history.page_id = pages.id JOIN volumes ON pages.sku = volumes.id WHERE volumes.volume_type <> 'dramebex' GROUP BY page_id ORDER BY date_added DESC) as history_max_date ON history_max_date.page_id = history.page_id AND history_max_date.date_added = history.date_added JOIN pages ON history.page_id = pages.id JOIN volumes ON pages.sku = volumes.id WHERE volumes.volume_type <> 'dramebex' ORDER BY history.date_added DESC LIMIT 1";
        ContentValues value = null;
        Cursor cursor = context.getContentResolver().query(DB_Main.RAW_QUERY_URI, null, sql, null, null);
        // Null when history is empty or every entry belongs to a dramebex volume.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            value = AppUtils.cursorToContentValues(cursor);
        }
        IoUtils.closeCursor(cursor);
        localizeValuesIfNeeded(context, value);
        return value;
    }

    /**
     * Records a prefix once, so an existing prefix keeps its original date_added. A missing prefix
     * or date_added key throws JSONException before anything is written.
     */
    public static void insertAvailablePrefix(Context context, JSONObject json) throws JSONException {
        String prefix = json.getString("prefix");
        String[] args = {prefix};
        Cursor cursor = context.getContentResolver().query(DB_Main.DormedexTable.available_prefixes.getUri(), new String[]{"prefix"}, "prefix = ?", args, null);
        if (cursor == null || cursor.getCount() <= 0) {
            ContentValues values = new ContentValues();
            values.put("prefix", prefix);
            values.put("date_added", json.getString("date_added"));
            context.getContentResolver().insert(DB_Main.DormedexTable.available_prefixes.getUri(), values);
        }
        closeCursor(cursor);
    }

    /**
     * Returns one page joined with its volume, localized. Localization swaps tractate and
     * tractate_volume. The volume titles are aliased as volumes_title and volumes_title_heb, names
     * not in localizedFieldNames, so both keep their stored values.
     */
    public static ContentValues getPageDetailsById(Context context, String pageId) {
        String sql = "SELECT pages.sku,pages.toc_name1,pages.toc_name2,pages.toc_name1_orig,pages.toc_name2_orig, volumes.title as volumes_title,volumes.title_heb as volumes_title_heb, volumes.tractate_name  as tractate, volumes.tractate_name_heb  as tractate_heb, tractate_volume,tractate_volume_heb, pages.filename, pages.fragment, pages.page_type,volumes.volume_language,volumes.chumash_equivalence FROM pages JOIN volumes ON pages.sku = volumes.id WHERE pages.id = ?";
        ContentValues value = null;
        Cursor cursor = context.getContentResolver().query(DB_Main.RAW_QUERY_URI, null, sql, new String[]{pageId}, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            value = AppUtils.cursorToContentValues(cursor);
        }
        IoUtils.closeCursor(cursor);
        localizeValuesIfNeeded(context, value);
        return value;
    }

    /**
     * Upserts each category object by id. When an object names a small icon, a task is posted that
     * asks Glide to load it so it is cached. Each element has its own try, so a missing key logs
     * and skips that object while the rest continue. Every listed field must be present for a row
     * to be saved.
     */
    public static void syncCategories(final Context context, Handler handler, JSONArray array) {
        Cursor cursor = null;
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject cat = array.getJSONObject(i);
                String sql = "SELECT id from cat where id = ?;";
                cursor = context.getContentResolver().query(DB_Main.RAW_QUERY_URI, null, sql, new String[]{cat.getString("id")}, null);
                if (!TextUtils.isEmpty(cat.optString("small_icon"))) {
                    // The icon path from the JSON is appended to a fixed base URL.
                    final String iconUrl = String.format(Locale.US, "https://www.library.example/%s", cat.optString("small_icon"));
                    Runnable cacheImage = new Runnable() {
                        public void run() {
                            try {
                                // The target only logs when the image is ready; the drawable
                                // itself is not used.
                                Glide.with(context).load(iconUrl).into(new SimpleTarget<Drawable>() {
                                    public void logImageCached(Drawable resource, Transition<? super Drawable> transition) {
                                        AppLog.debug("Image cached");
                                    }

                                    @Override
                                    public void onResourceReady(Drawable resource, Transition transition) {
                                        logImageCached(resource, (Transition<? super Drawable>) transition);
                                    }
                                });
                            } catch (Exception e) {
                                AppLog.error(DEBUG_TAG, e);
                            }
                        }
                    };
                    // Glide requires into() to be called on the main thread, so the load is posted
                    // through the caller's handler, which is expected to run there.
                    handler.post(cacheImage);
                }
                ContentValues values = new ContentValues();
                values.put("banner", cat.getString("banner"));
                values.put("description", cat.getString("description"));
                values.put("h1", cat.getString("h1"));
                values.put("image_text", cat.getString("image_text"));
                values.put("is_web", cat.getString("is_web"));
                values.put("large_icon", cat.getString("large_icon"));
                values.put("meta_description", cat.getString("meta_description"));
                values.put("meta_keywords", cat.getString("meta_keywords"));
                values.put("page_title", cat.getString("page_title"));
                values.put("pid", cat.getString("pid"));
                values.put("seq", cat.getString("seq"));
                values.put("small_icon", cat.getString("small_icon"));
                values.put("subtitle", cat.getString("subtitle"));
                values.put("template", cat.getString("template"));
                values.put("top_text", cat.getString("top_text"));
                values.put("web_description", cat.getString("web_description"));
                values.put("id", cat.getString("id"));
                values.put("web_description_heb", cat.getString("web_description_heb"));
                // The existence check ran before the values were built; its cursor decides between
                // insert and update by id.
                if (cursor == null || cursor.getCount() <= 0) {
                    context.getContentResolver().insert(DB_Main.DormedexTable.cat.getUri(), values);
                } else {
                    String[] whereArgs = {cat.getString("id")};
                    context.getContentResolver().update(DB_Main.DormedexTable.cat.getUri(), values, "id = ?", whereArgs);
                }
                closeCursor(cursor);
            } catch (JSONException e) {
                AppLog.logException(e);
            }
        }
    }

    /**
     * Counts pages with a stored app_xml file that are not yet indexed, meaning
     * search_date_modified is NULL. insertSearchPhrases sets the date after indexing, and
     * resetSearchIndexAsync clears it.
     */
    public static int countUnsearchedPages(Context context) {
        int count = 0;
        String query = "SELECT count(files.id) as modified_count FROM pages JOIN files ON pages.filename = files.filename WHERE pages.search_date_modified IS NULL AND files.filetype = 'app_xml'";
        Cursor cursor = context.getContentResolver().query(DB_Main.RAW_QUERY_URI, null, query, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            count = cursor.getInt(cursor.getColumnIndexOrThrow("modified_count"));
        }
        closeCursor(cursor);
        return count;
    }

    /**
     * Stores one downloaded file. It decodes the base64 field and gunzips it, then encrypts it
     * under a fresh random AES-128 key into storageDir/<id>. It then inserts or updates the files
     * row with that key so loadFileRecord can read it back. The row is written only after the
     * encrypted write succeeded. Any existing data file with the same id is deleted first.
     */
    public static void saveEncryptedFile(Context context, JSONObject response) throws IOException, JSONException {
        String id = response.getString("id");
        String filename = response.getString("filename");
        String path = response.getString("path");
        String filetype = response.getString("filetype");
        String dateAdded = response.getString("date_added");
        String dateModified = response.getString("date_modified");
        // All JSON fields are read before disk is touched, so a missing key throws JSONException
        // with nothing changed.
        byte[] fileBytes = AppUtil.gunzipBase64(response.getString("base64"));
        File outputFile = new File(AppDirectory.getStorageDir() + File.separator + id);
        if (outputFile.exists()) {
            outputFile.delete();
        }
        boolean success = false;
        Key secretKey = null;
        Cipher cipher = null;
        CipherOutputStream cos = null;
        try {
            outputFile.createNewFile();
            FileOutputStream fos = new FileOutputStream(outputFile);
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            // Every call creates a new key, so a re-downloaded file is readable only with the key
            // written in this call.
            generator.init(128);
            secretKey = generator.generateKey();
            cipher = Cipher.getInstance("AES");
            // 1 is Cipher.ENCRYPT_MODE.
            cipher.init(1, secretKey);
            cos = new CipherOutputStream(fos, cipher);
            cos.write(fileBytes);
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        } finally {
            // Closing the CipherOutputStream writes the final padded block and closes the file
            // stream beneath it. Without the close, the last block would be missing and decryption
            // would fail.
            if (cos != null) {
                try {
                    cos.flush();
                    cos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // secretKey is set before any write, so success alone decides whether the row is stored.
        if (success && secretKey != null) {
            ContentValues values = new ContentValues();
            values.put("filename", filename);
            values.put("path", path);
            values.put("filetype", filetype);
            values.put("date_added", dateAdded);
            values.put("date_modified", dateModified);
            values.put("id", id);
            values.put("key", secretKey.getEncoded());
            String[] args = {id};
            // Upsert by file id. The key is written in the same row as filename and dates, which
            // loadFileRecord reads together.
            Cursor cursor = context.getContentResolver().query(DB_Main.DormedexTable.files.getUri(), new String[]{"id"}, "id = ?", args, null);
            if (cursor == null || cursor.getCount() <= 0) {
                context.getContentResolver().insert(DB_Main.DormedexTable.files.getUri(), values);
            } else {
                context.getContentResolver().update(DB_Main.DormedexTable.files.getUri(), values, "id=?", args);
            }
            closeCursor(cursor);
        }
    }

    /**
     * Returns every column of one page, or null for a null id or no match.
     */
    public static ContentValues getPageById(Context context, String pageId) {
        EventTracker.recordFlagEvent("getPageByID");
        ContentValues value = null;
        if (pageId == null) {
            return null;
        }
        Cursor cursor = context.getContentResolver().query(DB_Main.DormedexTable.pages.getUri(), null, "id = ? ", new String[]{pageId}, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            value = AppUtils.cursorToContentValues(cursor);
        }
        IoUtils.closeCursor(cursor);
        EventTracker.recordEvent("getPageByID");
        return value;
    }

    /**
     * Applies a page list from the server. Objects with is_deleted "Y" are deleted by id; all
     * others are inserted or updated with every listed field. Access flags accumulate:
     * downloadType 1 sets issample, 0 ispurchase and 2 isrental, and an existing 1 is never
     * lowered. A missing required key throws JSONException and stops the batch, leaving earlier
     * pages applied.
     */
    public static void syncPages(Context context, JSONArray pages, int downloadType) throws JSONException {
        Cursor cursor = null;
        for (int i = 0; i < pages.length(); i++) {
            JSONObject page = pages.getJSONObject(i);
            // optString gives "" for a missing key, so an absent is_deleted counts as not deleted.
            if (page.optString("is_deleted") == null || !page.optString("is_deleted").equals("Y")) {
                String pageId = page.getString("id");
                String[] args = {pageId};
                String[] fields = {"id,issample,isrental,ispurchase"};
                cursor = context.getContentResolver().query(DB_Main.DormedexTable.pages.getUri(), fields, "id = ?", args, null);
                ContentValues pageRecord = new ContentValues();
                pageRecord.put("volume_id", page.getInt("volume_id"));
                pageRecord.put("file_id", page.getInt("file_id"));
                pageRecord.put("toc_name1", page.getString("toc_name1"));
                pageRecord.put("toc_name2", page.getString("toc_name2"));
                pageRecord.put("date_added", page.getString("date_added"));
                pageRecord.put("date_modified", page.getString("date_modified"));
                pageRecord.put("file_date_modified", page.getString("file_date_modified"));
                pageRecord.put("sku", page.getString("sku"));
                pageRecord.put("seq", page.getInt("seq"));
                pageRecord.put("filename", page.getString("filename"));
                pageRecord.put("page_type", page.getString("page_type"));
                pageRecord.put("fragment", page.getString("fragment"));
                // The server's "Y" is stored as "1"; any other value, including "", is stored as
                // "0".
                boolean locationBased = AppUtils.nullSafeEquals(page.getString("is_location_based"), "Y");
                pageRecord.put("is_location_based", locationBased ? "1" : "0");
                pageRecord.put("dependency", page.getString("dependency"));
                pageRecord.put("start_page", page.getString("start_page"));
                pageRecord.put("end_page", page.getString("end_page"));
                pageRecord.put("id", pageId);
                pageRecord.put("toc_name1_orig", page.getString("toc_name1_orig"));
                pageRecord.put("toc_name2_orig", page.getString("toc_name2_orig"));
                pageRecord.put("series", page.getString("series"));
                pageRecord.put("orig_series", page.getString("orig_series"));
                pageRecord.put("chapter_parsha", BundleJsonUtils.optString(page, "chapter_parsha"));
                // optInt gives 0 when start_verse or total_verses is missing, so those fields
                // never abort the batch.
                pageRecord.put("start_verse", page.optInt("start_verse"));
                pageRecord.put("total_verses", page.optInt("total_verses"));
                pageRecord.put("parsha", BundleJsonUtils.optString(page, "parsha"));
                pageRecord.put("orig_parsha", BundleJsonUtils.optString(page, "orig_parsha"));
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    int existingFree = cursor.getInt(cursor.getColumnIndexOrThrow("issample"));
                    int existingPurchase = cursor.getInt(cursor.getColumnIndexOrThrow("ispurchase"));
                    int existingRent = cursor.getInt(cursor.getColumnIndexOrThrow("isrental"));
                    // Math.max keeps earlier grants. A row with ispurchase 1 that gets a sample
                    // download (type 1) ends with issample 1 and ispurchase still 1.
                    pageRecord.put("issample", Math.max(existingFree, downloadType == 1 ? 1 : 0));
                    pageRecord.put("ispurchase", Math.max(existingPurchase, downloadType == 0 ? 1 : 0));
                    pageRecord.put("isrental", Math.max(existingRent, downloadType == 2 ? 1 : 0));
                    context.getContentResolver().update(DB_Main.DormedexTable.pages.getUri(), pageRecord, "id = ?", args);
                } else {
                    pageRecord.put("issample", downloadType == 1 ? 1 : 0);
                    pageRecord.put("ispurchase", downloadType == 0 ? 1 : 0);
                    pageRecord.put("isrental", downloadType == 2 ? 1 : 0);
                    context.getContentResolver().insert(DB_Main.DormedexTable.pages.getUri(), pageRecord);
                }
                if (cursor != null) {
                    closeCursor(cursor);
                }
            } else {
                // The id comes from optString, so an object without an id deletes rows whose id
                // equals "".
                context.getContentResolver().delete(DB_Main.DormedexTable.pages.getUri(), "id = ?", new String[]{page.optString("id")});
            }
        }
    }

    /**
     * Returns the id of a page with exactly this filename, or null. With several matches the
     * provider's first row wins; findPageIdPreferringAll chooses among them by equivalence
     * instead.
     */
    public static String getPageIdByFilename(Context context, String filename) {
        String[] args = {filename};
        Cursor cursor = context.getContentResolver().query(DB_Main.DormedexTable.pages.getUri(), new String[]{"id"}, "filename = ?", args, null);
        String pageId = null;
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            pageId = cursor.getString(cursor.getColumnIndexOrThrow("id"));
        }
        closeCursor(cursor);
        return pageId;
    }

    /**
     * Stores the phrases extracted from pages and marks those pages indexed. Each map in
     * paramsList becomes one search_phrases row. Every distinct page_id seen then gets
     * search_date_modified = file_date_modified, which removes it from countUnsearchedPages. An
     * empty or null list stamps pageId directly so an empty page is not counted again.
     */
    public static void insertSearchPhrases(ContentResolver contentResolver, String pageId, ArrayList paramsList) {
        if (paramsList == null || paramsList.size() == 0) {
            // Unquoted, 0000-00-00 is read by SQLite as the expression 0-0-0, so the stored value
            // is 0. Any non-null value keeps the page out of the unsearched count.
            String sql = "UPDATE pages SET search_date_modified = 0000-00-00 WHERE id = " + DatabaseUtils.sqlEscapeString(pageId);
            contentResolver.call(DB_Main.CONTENT_URI, "METHOD_RAW_SQL", sql, null);
            return;
        }
        // A HashSet so each page is stamped once however many phrases it contributed.
        HashSet pageIdList = new HashSet();
        for (Object paramObj : paramsList) {
            HashMap params = (HashMap) paramObj;
            String newPageId = (String) params.get("page_id");
            String phraseId = (String) params.get("phrase_id");
            String phraseText = (String) params.get("phrase_text");
            String sku = (String) params.get("sku");
            String type = (String) params.get("type");
            String section = (String) params.get("section");
            String contentType = (String) params.get("contenttype");
            pageIdList.add(newPageId);
            ContentValues values = new ContentValues();
            values.put("page_id", newPageId);
            values.put("phrase_id", phraseId);
            values.put("phrase_text", phraseText);
            values.put("sku", sku);
            values.put("type", type);
            values.put("section", section);
            values.put("contenttype", contentType);
            contentResolver.insert(DB_Main.DormedexTable.search_phrases.getUri(), values);
        }
        if (pageIdList.size() > 0) {
            // Builds an escaped IN list, for example ids 7 and 9 give '7','9'.
            String ids = "";
            Iterator iterator = pageIdList.iterator();
            while (iterator.hasNext()) {
                String id = (String) iterator.next();
                if (ids.length() > 0) {
                    ids = ids + ",";
                }
                ids = ids + DatabaseUtils.sqlEscapeString(id);
            }
            // Copying another column's value needs SQL, since ContentValues can hold only literal
            // values, so the update goes through the provider's raw SQL method.
            String sql = "UPDATE pages SET search_date_modified = file_date_modified WHERE id IN (" + ids + ")";
            contentResolver.call(DB_Main.CONTENT_URI, "METHOD_RAW_SQL", sql, null);
        }
    }

    /**
     * Exact filename and sku lookup through the pages URI; null when no page matches.
     */
    public static String getPageIdByFilenameAndSku(Context context, String filename, String sku) {
        String[] args = {filename, sku};
        Cursor cursor = context.getContentResolver().query(DB_Main.DormedexTable.pages.getUri(), new String[]{"id"}, "filename = ? AND sku = ?", args, null);
        String pageId = null;
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            pageId = cursor.getString(cursor.getColumnIndexOrThrow("id"));
        }
        closeCursor(cursor);
        return pageId;
    }

    /**
     * Replaces the volume-to-category mapping with the given array. Bad entries are logged and
     * skipped, so the table can hold fewer rows than the array.
     */
    public static void updateVolumeCats(Context context, JSONArray volumeCats) {
        // The table is emptied only when the array has entries, so an empty server list keeps the
        // old mapping.
        if (volumeCats.length() > 0) {
            context.getContentResolver().delete(DB_Main.DormedexTable.volume_cat.getUri(), null, null);
        }
        for (int i = 0; i < volumeCats.length(); i++) {
            JSONObject json;
            try {
                json = volumeCats.getJSONObject(i);
                ContentValues values = new ContentValues();
                values.put("cat", json.getString("cat"));
                values.put("sku", json.getString("sku"));
                context.getContentResolver().insert(DB_Main.DormedexTable.volume_cat.getUri(), values);
            } catch (JSONException e) {
                AppLog.error(DEBUG_TAG, "updateVolumeCatsFromArray json error", e);
            }
        }
    }

    /**
     * Returns the first page of a sku whose filename contains the given text. Only the surrounding
     * % are added, so % and _ inside filename still act as wildcards.
     */
    public static String findPageIdLike(Context context, String filename, String sku) {
        String sql = "SELECT id FROM pages WHERE filename LIKE ? AND sku = ?";
        String[] args = {"%" + filename + "%", sku};
        Cursor cursor = context.getContentResolver().query(DB_Main.RAW_QUERY_URI, null, sql, args, null);
        String value = null;
        if (cursor != null && cursor.moveToFirst()) {
            value = cursor.getString(cursor.getColumnIndexOrThrow("id"));
        }
        IoUtils.closeCursor(cursor);
        return value;
    }

    /**
     * Upserts each volume object by id with every listed field stored as a string. getString
     * throws on any missing key, and the JSONException leaves the loop, so the remaining volumes
     * are not applied.
     */
    public static void syncVolumes(Context context, JSONArray volumes) throws JSONException {
        Cursor cursor = null;
        for (int i = 0; i < volumes.length(); i++) {
            JSONObject volume = volumes.getJSONObject(i);
            String id = volume.getString("id");
            String[] args = {id};
            cursor = context.getContentResolver().query(DB_Main.DormedexTable.volumes.getUri(), new String[]{"id"}, "id = ?", args, null);
            ContentValues volumeRecord = new ContentValues();
            volumeRecord.put("title", volume.getString("title"));
            volumeRecord.put("subtitle", volume.getString("subtitle"));
            volumeRecord.put("status", volume.getString("status"));
            volumeRecord.put("date_printed", volume.getString("date_printed"));
            volumeRecord.put("date_modified", volume.getString("date_modified"));
            volumeRecord.put("series_tractate", volume.getString("series_tractate"));
            volumeRecord.put("tractate_name", volume.getString("tractate_name"));
            volumeRecord.put("tractate_volume", volume.getString("tractate_volume"));
            volumeRecord.put("tractate_sponsor", volume.getString("tractate_sponsor"));
            volumeRecord.put("tractate_sponsor_long", volume.getString("tractate_sponsor_long"));
            volumeRecord.put("talmud_volume", volume.getString("talmud_volume"));
            volumeRecord.put("show_footnote_links", volume.getString("show_footnote_links"));
            volumeRecord.put("show_vilna_links", volume.getString("show_vilna_links"));
            volumeRecord.put("id", volume.getString("id"));
            volumeRecord.put("show_color_coding", volume.getString("show_color_coding"));
            volumeRecord.put("cat1", volume.getString("cat1"));
            volumeRecord.put("cat2", volume.getString("cat2"));
            volumeRecord.put("volume_type", volume.getString("volume_type"));
            volumeRecord.put("volume_language", volume.getString("volume_language"));
            volumeRecord.put("title_heb", volume.getString("title_heb"));
            volumeRecord.put("web_title_heb", volume.getString("web_title_heb"));
            volumeRecord.put("subtitle_heb", volume.getString("subtitle_heb"));
            volumeRecord.put("web_description_heb", volume.getString("web_description_heb"));
            volumeRecord.put("tractate_name_heb", volume.getString("tractate_name_heb"));
            volumeRecord.put("tractate_volume_heb", volume.getString("tractate_volume_heb"));
            volumeRecord.put("tractate_sponsor_long_heb", volume.getString("tractate_sponsor_long_heb"));
            volumeRecord.put("chumash_equivalence", volume.getString("chumash_equivalence"));
            volumeRecord.put("chumash_commentary", volume.getString("chumash_commentary"));
            volumeRecord.put("chumash_version", volume.getString("chumash_version"));
            volumeRecord.put("chumash_version_name", volume.getString("chumash_version_name"));
            volumeRecord.put("chumash_version_initials", volume.getString("chumash_version_initials"));
            volumeRecord.put("commentary_equivalence", volume.getString("commentary_equivalence"));
            volumeRecord.put("talmud_type", volume.getString("talmud_type"));
            volumeRecord.put("pdfexport", volume.getString("pdfexport"));
            volumeRecord.put("dramebex_type", volume.getString("dramebex_type"));
            volumeRecord.put("dramebex_version_name", volume.getString("dramebex_version_name"));
            volumeRecord.put("dramebex_version_name_heb", volume.getString("dramebex_version_name_heb"));
            volumeRecord.put("graphic", volume.getString("graphic"));
            volumeRecord.put("cover_date_modified", volume.getString("cover_date_modified"));
            volumeRecord.put("cover_epub_date_modified", volume.getString("cover_epub_date_modified"));
            volumeRecord.put("cover_landscape_date_modified", volume.getString("cover_landscape_date_modified"));
            volumeRecord.put("cover_portrait_date_modified", volume.getString("cover_portrait_date_modified"));
            if (cursor == null || cursor.getCount() <= 0) {
                context.getContentResolver().insert(DB_Main.DormedexTable.volumes.getUri(), volumeRecord);
            } else {
                context.getContentResolver().update(DB_Main.DormedexTable.volumes.getUri(), volumeRecord, "id = ?", args);
            }
            closeCursor(cursor);
        }
    }

    /**
     * Maps a filename to a page id by swapping its language tag. With code eng, "x-eng-1.xml" in a
     * Hebrew volume is tried as "x-heb-1.xml", then with -heb- replaced by -eng-. Vilna volumes
     * try -vil- first. Other volumes try the language code first and Hebrew second. The Hebrew
     * check wins when both apply, and "-1" counts as not found.
     */
    public static String resolvePageIdForLanguage(MainActivity activity, String filename) {
        boolean isHebrew = AppState.isHebrewVolume(activity);
        String pageId = null;
        boolean isVilna = AppState.isVilnaVolume(AppState.getCurrentSku());
        // The code is wrapped in hyphens so it only matches a tag segment such as "-eng-", not the
        // same letters elsewhere in the name.
        String lang = "-" + AppState.getLanguageCode(activity) + "-";
        if (isHebrew) {
            pageId = getPageIdByFilename(activity, filename.replace(lang, "-heb-"));
            if (pageId != null && !AppUtils.nullSafeEquals(pageId, "-1")) {
                return pageId;
            }
            return getPageIdByFilename(activity, filename.replace("-heb-", lang));
        }
        if (isVilna) {
            pageId = getPageIdByFilename(activity, filename.replace(lang, "-vil-"));
            if (pageId != null && !AppUtils.nullSafeEquals(pageId, "-1")) {
                return pageId;
            }
            return getPageIdByFilename(activity, filename.replace("-vil-", lang));
        }
        pageId = getPageIdByFilename(activity, filename.replace("-heb-", lang));
        if (pageId != null && !AppUtils.nullSafeEquals(pageId, "-1")) {
            return pageId;
        }
        return getPageIdByFilename(activity, filename.replace(lang, "-heb-"));
    }

    /**
     * Names of search filters whose preference is on, in toggle order. In full-search mode the
     * filter_ni_text toggle is left out even when it is on.
     */
    public static ArrayList getEnabledFilterNames(Context context) {
        ArrayList names = new ArrayList();
        for (int i = 0; i < SearchCategories.toggleResIds.length; i++) {
            if ((!SearchCategories.isFullSearch() || SearchCategories.toggleResIds[i] != R.string.filter_ni_text) && PreferenceUtils.getPrefBoolean(context, SearchCategories.toggleResIds[i])) {
                names.add(SearchCategories.toggleNames[i]);
            }
        }
        return names;
    }

    /**
     * One printed page within a stored page. Several refs can share pageId and filename with
     * consecutive pageNumber values, as getDramebexPageRefs produces.
     */
    public static class PageRef {
        public String pageId;
        public String filename;
        public int pageNumber;

        public PageRef(String pageId, String filename, int pageNumber) {
            this.pageId = pageId;
            this.filename = filename;
            this.pageNumber = pageNumber;
        }
    }

    /**
     * Skus of owned books whose volume has the given type; the list is pre-sized to the row count.
     */
    public static ArrayList getSkusByVolumeType(Context context, String type) {
        String sql = "SELECT books.sku FROM volumes,books WHERE volumes.volume_type = ? AND volumes.id = books.sku";
        Cursor cursor = context.getContentResolver().query(DB_Main.RAW_QUERY_URI, null, sql, new String[]{type}, null);
        ArrayList<String> result = new ArrayList<>(cursor != null ? cursor.getCount() : 0);
        while (cursor != null && cursor.moveToNext()) {
            result.add(cursor.getString(cursor.getColumnIndexOrThrow("sku")));
        }
        closeCursor(cursor);
        return result;
    }

    /**
     * Expands dramebex and chumash pages of the current sku into one entry per printed page. For
     * example, start 10 and end 12 give three refs. Rows with a start or end of 0 or less are
     * excluded.
     */
    public static ArrayList getDramebexPageRefs(Context context) {
        String[] fields = {"id", "filename", "start_page", "end_page"};
        String[] args = {AppState.getCurrentSku()};
        Cursor cursor = context.getContentResolver().query(
                DB_Main.DormedexTable.pages.getUri(),
                fields,
                "(page_type = 'dramebex' OR page_type = 'chumash') AND start_page > 0 AND end_page > 0 AND sku = ?",
                args,
                "start_page"
        );
        // Refs come out ordered by start_page and then page number.
        ArrayList<PageRef> result = new ArrayList<>();
        while (cursor != null && cursor.moveToNext()) {
            int start = cursor.getInt(cursor.getColumnIndexOrThrow("start_page"));
            int end = cursor.getInt(cursor.getColumnIndexOrThrow("end_page"));
            String pageId = cursor.getString(cursor.getColumnIndexOrThrow("id"));
            String filename = cursor.getString(cursor.getColumnIndexOrThrow("filename"));
            // A row whose end is below its start adds nothing, because the loop does not run.
            for (int page = start; page <= end; page++) {
                result.add(new PageRef(pageId, filename, page));
            }
        }
        closeCursor(cursor);
        return result;
    }

    /**
     * Records the page the user is on. With async true it reruns itself with async false on a
     * background task and returns true at once. Otherwise it builds a history row with phrase ids,
     * verse, timestamp and texts from ContentHelper.loadPhraseText. It updates the newest history
     * row when that row is for the same page, otherwise it inserts one, then reloads the sidebar.
     * Returns false only for a null pageId or activity.
     */
    public static boolean addHistoryEntry(final MainActivity activity, final ReaderFragment fragment, final String pageId, final String paragraphId, final String englishId,
                                          final String vilnaId, final String verseText, final boolean async) {
        if (pageId == null || activity == null) {
            return false;
        }
        // The null checks run before the task is started, so a background call never sees a null
        // page or activity.
        if (async) {
            new PriorityAsyncTask() {
                @Override
                protected Object doInBackground(Object... params) {
                    addHistoryEntry(activity, fragment, pageId, paragraphId, englishId, vilnaId, verseText, false);
                    return null;
                }
            }.executeBackground((Void) null);
            return true;
        }
        EventTracker.recordFlagEvent("addHistoryWithPageId");
        ContentValues value = new ContentValues();
        value.put("page_id", pageId);
        value.put("translation_current_phrase_id", paragraphId);
        value.put("translation_selected_phrase_id", englishId);
        value.put("vilna_selected_phrase_id", vilnaId);
        value.put("current_verse", verseText);
        value.put("date_added", DateFormats.dateTimeFormat.format(new Date()));
        // The texts are looked up by englishId, so the stored snippet is the selected English
        // phrase of this page.
        ContentHelper.PageRef pageText = ContentHelper.loadPhraseText(activity, englishId, pageId);
        value.put("eng_text", pageText.heading);
        value.put("heb_text", pageText.body);
        value.put("pgnmbr", pageText.language);
        value.put("nbrEng", pageText.heading2);
        value.put("nbrHeb", pageText.header);
        // fragment is read without a null check, so callers must pass one. In footnote mode with a
        // vilna phrase, heb_text comes from that phrase instead.
        if (fragment.footnoteMode && vilnaId != null) {
            ContentHelper.PageRef vilnaRef = ContentHelper.loadPhraseText(activity, vilnaId, pageId);
            value.put("heb_text", vilnaRef.body);
        }
        JSONObject metadata = pageText.metadata;
        if (pageText.metadata == null) {
            metadata = null;
        }
        if (metadata != null) {
            value.put("json_extras", metadata.toString());
        }
        // The sort argument carries LIMIT 1, fetching only the newest entry by date_added.
        Cursor lastRow = activity.getContentResolver().query(DB_Main.DormedexTable.history.getUri(), null, null, null, "date_added DESC LIMIT 1");
        if (lastRow != null && lastRow.getCount() > 0 && lastRow.moveToFirst() && AppUtils.nullSafeEquals(lastRow.getString(lastRow.getColumnIndexOrThrow("page_id")), pageId)) {
            value.put("translation_current_phrase_id", paragraphId);
            value.put("translation_selected_phrase_id", englishId);
            value.put("vilna_selected_phrase_id", vilnaId);
            // The update also writes the new date_added, so staying on one page moves its single
            // entry to now instead of adding rows.
            activity.getContentResolver().update(DB_Main.DormedexTable.history.getUri(), value, "_id = ? ", new String[]{lastRow.getString(lastRow.getColumnIndexOrThrow("_id"))});
        } else {
            activity.getContentResolver().insert(DB_Main.DormedexTable.history.getUri(), value);
        }
        closeCursor(lastRow);
        EventTracker.recordProperty("addHistoryWithPageId", "startRefreshSidebarAdapter");
        activity.reloadSidebar();
        EventTracker.recordEvent("addHistoryWithPageId");
        return true;
    }

    /**
     * Active dramebex volume ids with status IP or U.
     */
    public static ArrayList getActiveDramebexIds(Context context) {
        String query = "SELECT id FROM 'volumes' WHERE volume_type = 'dramebex' AND id NOT LIKE '%S' AND volumes.status IN ('IP','U')";
        Cursor cursor = context.getContentResolver().query(DB_Main.RAW_QUERY_URI, null, query, null, null);
        // No ORDER BY, so ids come in the order the provider returns them.
        ArrayList<String> ids = new ArrayList();
        while (cursor != null && cursor.moveToNext()) {
            ids.add(cursor.getString(cursor.getColumnIndexOrThrow("id")));
        }
        IoUtils.closeCursor(cursor);
        return ids;
    }

    /**
     * The constant flag decides whether dramebex versions are limited to status IP or U. In both
     * cases, only versions with a name are listed, sorted by name.
     */
    public static ArrayList getDramebexVersions(Context context) {
        String query = null;
        if (AppConstants.DEFAULT_FLAG_OFF.booleanValue()) {
            query = "SELECT * FROM volumes WHERE volume_type = 'dramebex' AND length(dramebex_version_name)>0 ORDER BY dramebex_version_name";
        } else {
            query = "SELECT * FROM volumes WHERE (status = 'IP' OR status = 'U') AND volume_type = 'dramebex' AND length(dramebex_version_name)>0 ORDER BY dramebex_version_name";
        }
        Cursor cursor = context.getContentResolver().query(DB_Main.RAW_QUERY_URI, null, query, null, null);
        // SELECT *, so each entry carries the whole volume row.
        ArrayList matches = new ArrayList();
        while (cursor != null && cursor.moveToNext()) {
            matches.add(AppUtils.cursorToContentValues(cursor));
        }
        IoUtils.closeCursor(cursor);
        return matches;
    }

    /**
     * Returns each owned volume-type book that has pages, with its newest page date_modified as
     * max_date, ordered by sort_order. Books of any type with no pages at all are then appended,
     * carrying only sku. A non-empty sku filters only the first part; page-less books are always
     * appended.
     */
    public static ArrayList getVolumeMaxDates(Context context, String sku) {
        String query = "select books.sku,MAX(date_modified) AS max_date from books join pages on books.sku = pages.sku where type = 'volume'";
        String[] queryArgs = null;
        if (!TextUtils.isEmpty(sku)) {
            query = query + " AND books.sku = ?";
            queryArgs = new String[]{sku};
        }
        String query2 = query + " GROUP BY books.sku ORDER BY books.sort_order ASC";
        Cursor cursor = context.getContentResolver().query(DB_Main.RAW_QUERY_URI, null, query2, queryArgs, null);
        ArrayList matches = new ArrayList();
        while (cursor != null && cursor.moveToNext()) {
            matches.add(AppUtils.cursorToContentValues(cursor));
        }
        closeCursor(cursor);
        // The first query's inner join drops books without pages, which this second query adds
        // back.
        Cursor cursor2 = context.getContentResolver().query(DB_Main.RAW_QUERY_URI, null, "select books.sku from books WHERE NOT EXISTS (SELECT pages.sku from pages where books.sku = pages.sku) ORDER BY books.sort_order ASC", null, null);
        while (cursor2 != null && cursor2.moveToNext()) {
            matches.add(AppUtils.cursorToContentValues(cursor2));
        }
        closeCursor(cursor2);
        return matches;
    }

    /**
     * Finds other books whose sku ends with the same text after its first character, for example
     * "A123" matches "B123" but not itself. Returns ContentValues rows; an empty or null sku gives
     * an empty list.
     */
    public static ArrayList getRelatedSkus(Context context, String sku) {
        ArrayList skus = new ArrayList();
        if (!TextUtils.isEmpty(sku)) {
            String suffix = sku.substring(1);
            String sql = "SELECT books.sku FROM books WHERE sku like ? AND sku <> ?";
            String[] args = {"%" + suffix, sku};
            Cursor cursor = context.getContentResolver().query(DB_Main.RAW_QUERY_URI, null, sql, args, null);
            while (cursor != null && cursor.moveToNext()) {
                skus.add(AppUtils.cursorToContentValues(cursor));
            }
            IoUtils.closeCursor(cursor);
        }
        return skus;
    }

    /**
     * Skus that have pages but no books row, each listed once.
     */
    public static ArrayList getOrphanSkus(Context context) {
        String sql = "SELECT pages.sku FROM pages WHERE sku NOT IN (SELECT sku FROM books) GROUP BY pages.sku";
        Cursor cursor = context.getContentResolver().query(DB_Main.RAW_QUERY_URI, null, sql, null, null);
        ArrayList items = new ArrayList();
        while (cursor != null && cursor.moveToNext()) {
            items.add(cursor.getString(cursor.getColumnIndexOrThrow("sku")));
        }
        closeCursor(cursor);
        return items;
    }

    /**
     * Non-subscription books, and skus with no books row, are always accessible. A subscription
     * book needs a server check within the last 30 days. If the sku has a rentals row, its expiry
     * must also not have passed; with no rentals row, access stays granted.
     */
    public static boolean hasAccessToBook(Context context, String sku) {
        boolean result = true;
        Cursor cursor = context.getContentResolver().query(DB_Main.DormedexTable.books.getUri(), null, "sku = ?", new String[]{sku}, null);
        boolean isSubscription = cursor != null && cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndexOrThrow("is_subscription")) == 1;
        IoUtils.closeCursor(cursor);
        if (isSubscription) {
            boolean serverCheckRecent = isServerCheckRecent(context);
            if (!serverCheckRecent) {
                return false;
            }
            cursor = context.getContentResolver().query(DB_Main.DormedexTable.rentals.getUri(), null, "sku = ?", new String[]{sku}, null);
            if (cursor != null && cursor.moveToFirst()) {
                Date endDate = DateFormats.parseDateUtc(cursor.getString(cursor.getColumnIndexOrThrow("expires")));
                if (new Date().after(endDate)) {
                    result = false;
                }
            }
            IoUtils.closeCursor(cursor);
        }
        return result;
    }

    /**
     * Returns a volume's display title: the Hebrew title when the app language is Hebrew and both
     * titles are non-empty, else the English one. With no volume row the sku itself is returned.
     * It only reads; nothing is stored.
     */
    public static String refreshVolumeTitles(Context context, String sku) {
        String engTitle = sku;
        String hebTitle = null;
        Cursor cursor = context.getContentResolver().query(DB_Main.DormedexTable.volumes.getUri(), new String[]{"title,title_heb"}, "id = ?", new String[]{sku}, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            engTitle = cursor.getString(cursor.getColumnIndexOrThrow("title"));
            hebTitle = cursor.getString(cursor.getColumnIndexOrThrow("title_heb"));
        }
        IoUtils.closeCursor(cursor);
        ContentValues values = new ContentValues();
        values.put("title", engTitle);
        values.put("title_heb", hebTitle);
        localizeValuesIfNeeded(context, values);
        return values.getAsString("title");
    }

    /**
     * Delegates to IoUtils.closeCursor; methods here use either form with the same effect.
     */
    public static void closeCursor(Cursor cursor) {
        IoUtils.closeCursor(cursor);
    }

    /**
     * Returns the APP category first, then every category with at least one owned book, ordered by
     * seq and localized through web_description_heb. DISTINCT applies only within the second
     * query, so APP appears twice when it also has owned books.
     */
    public static ArrayList getAppAndCatalogCategories(Context context) {
        Cursor cursor = null;
        ArrayList matches = new ArrayList();
        cursor = context.getContentResolver().query(DB_Main.RAW_QUERY_URI, null, "SELECT cat.id,cat.web_description,cat.web_description_heb, cat.small_icon FROM cat WHERE cat.id = 'APP'", null, null);
        while (cursor != null && cursor.moveToNext()) {
            matches.add(AppUtils.cursorToContentValues(cursor));
        }
        IoUtils.closeCursor(cursor);
        cursor = context.getContentResolver().query(DB_Main.RAW_QUERY_URI, null, "SELECT DISTINCT cat.id,cat.web_description,cat.web_description_heb, cat.small_icon FROM books,volume_cat,cat WHERE books.sku = volume_cat.sku AND volume_cat.cat=cat.id ORDER BY cat.seq", null, null);
        while (cursor != null && cursor.moveToNext()) {
            matches.add(AppUtils.cursorToContentValues(cursor));
        }
        IoUtils.closeCursor(cursor);
        localizeList(context, matches);
        return matches;
    }

    /**
     * Runs SQLite VACUUM through the provider's raw SQL method on a background task, then calls
     * back with code 0 and Boolean.TRUE.
     */
    public static PriorityAsyncTask vacuumAsync(final Context context, final WebApi.Callback callback) {
        return new PriorityAsyncTask() {

            @Override
            protected Object doInBackground(Object... arg0) {
                Uri contentUri = DB_Main.CONTENT_URI;
                String method = "METHOD_RAW_SQL";
                String arg = "VACUUM";
                context.getContentResolver().call(contentUri, method, arg, null);
                return Boolean.TRUE;
            }

            @Override
            protected void onResult(Object result) {
                callback.onComplete(0, result);
            }
        }.executeUrgent((Void) null);
    }

    /**
     * Reads one key/value pair from user_information; null when the key is absent.
     */
    public static String getUserInfoValue(Context context, String key) {
        UserInfo info = (UserInfo) DB_Main.tableSource(DB_Main.DormedexTable.user_information).getFirstBy(UserInfo.class, context, "key", key);
        return info == null ? null : info.value;
    }

    /**
     * Wipes all local data. It stops DownloadService, closes the provider's database and the
     * helper, and deletes the database file. It then deletes the encrypted storage directory and
     * recreates it empty. It always returns true; the delete result is only logged.
     */
    public static boolean resetDatabase(Context context) {
        boolean deleteSuccess = false;
        Intent serviceIntent = new Intent(context, DownloadService.class);
        context.stopService(serviceIntent);
        // Blocks the calling thread in 10 ms steps until the service's running flag clears, so the
        // service has stopped before the database under it is closed and deleted.
        while (DownloadService.running) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                AppLog.logException(e);
            }
        }
        try {
            context.getContentResolver().call(DB_Main.CONTENT_URI, "METHOD_CLOSE", null, null);
        } catch (Exception e) {
            AppLog.logException(e);
        }
        try {
            DB_Main.closeHelper(context);
        } catch (Exception e) {
            AppLog.logException(e);
        }
        // Each close step logs its own failure, so the delete is still attempted if one of them
        // throws.
        deleteSuccess = context.getApplicationContext().deleteDatabase(DB_Main.getDatabaseFile(context).getPath());
        AppLog.debug(DEBUG_TAG, "deleteSuccess: " + deleteSuccess);
        IoUtils.deleteRecursively(AppDirectory.getStorageDir());
        AppDirectory.getStorageDir().mkdirs();
        return true;
    }

    /**
     * First volume with this language and chumash equivalence, in provider order; null when none
     * matches.
     */
    public static ContentValues getVolumeByLanguageAndEquivalence(Context context, String language, String equivalence) {
        String sql = "SELECT * FROM volumes WHERE volume_language=? AND chumash_equivalence = ?";
        String[] args = {language, equivalence};
        Cursor cursor = context.getContentResolver().query(DB_Main.RAW_QUERY_URI, null, sql, args, null);
        ArrayList matches = new ArrayList();
        while (cursor != null && cursor.moveToNext()) {
            matches.add(AppUtils.cursorToContentValues(cursor));
        }
        IoUtils.closeCursor(cursor);
        return matches.size() > 0 ? (ContentValues) matches.get(0) : null;
    }

    /**
     * Deletes every files row for a filename together with its encrypted data file; a null
     * filename, as from absent metadata, does nothing.
     */
    private static void deleteFilesForFilename(Context context, String filename) {
        if (filename == null) {
            return;
        }
        Cursor cursor = context.getContentResolver().query(DB_Main.DormedexTable.files.getUri(), new String[]{"id"}, "filename = ?", new String[]{filename}, null);
        while (cursor != null && cursor.moveToNext()) {
            String fileId = cursor.getString(cursor.getColumnIndexOrThrow("id"));
            File file = new File(AppDirectory.getStorageDir() + File.separator + fileId);
            if (file.exists()) {
                file.delete();
            }
            context.getContentResolver().delete(DB_Main.DormedexTable.files.getUri(), "id = ?", new String[]{fileId});
        }
        closeCursor(cursor);
    }

    /**
     * First volume with this chumash version and equivalence, in provider order; null when none
     * matches.
     */
    public static ContentValues getVolumeByChumashVersionAndEquivalence(Context context, String version, String equivalence) {
        String sql = "SELECT * FROM volumes WHERE chumash_version=? AND chumash_equivalence = ?";
        String[] args = {version, equivalence};
        Cursor cursor = context.getContentResolver().query(DB_Main.RAW_QUERY_URI, null, sql, args, null);
        ArrayList matches = new ArrayList();
        while (cursor != null && cursor.moveToNext()) {
            matches.add(AppUtils.cursorToContentValues(cursor));
        }
        IoUtils.closeCursor(cursor);
        return matches.size() > 0 ? (ContentValues) matches.get(0) : null;
    }

    /**
     * Removes a volume's pages and their files, then its search phrases and its books row; the
     * volumes row is kept. Progress is reported as count of max+1, so with 4 pages it goes 1/5 to
     * 4/5, and only the final 1/1 marks completion.
     */
    public static void deleteVolumeData(Context context, String sku, ProgressListener listener) {
        String volumeSql = "SELECT pages.id AS page_id, pages.filename, files.id, files.filetype FROM pages LEFT JOIN files ON pages.filename = files.filename WHERE sku=? ";
        Cursor cursor = context.getContentResolver().query(DB_Main.RAW_QUERY_URI, null, volumeSql, new String[]{sku}, null);
        int max = cursor == null ? 0 : cursor.getCount();
        int count = 0;
        while (cursor != null && cursor.moveToNext()) {
            String pageId = cursor.getString(cursor.getColumnIndexOrThrow("page_id"));
            String filename = cursor.getString(cursor.getColumnIndexOrThrow("filename"));
            // The LEFT JOIN returns pages without a stored file too; their file deletes simply
            // find no rows.
            if (pageId != null && filename != null) {
                // Files shared with another volume are kept
                String sql2 = "SELECT 1 FROM pages WHERE sku<>" + DatabaseUtils.sqlEscapeString(sku) + " AND filename=" + DatabaseUtils.sqlEscapeString(filename);
                Cursor cursor2 = context.getContentResolver().query(DB_Main.RAW_QUERY_URI, null, sql2, null, null);
                int sharedCount = cursor2 == null ? 0 : cursor2.getCount();
                closeCursor(cursor2);
                if (sharedCount == 0) {
                    // Read as text to parse the page metadata, with downloads off so a missing
                    // file is skipped, not fetched.
                    FileRecord record = loadFileRecord(context, filename, false, true, true, false);
                    String fileType = record != null ? record.fileRow.getAsString("filetype") : null;
                    // app_xml pages other than ".in." files also own an original XML, an original
                    // PDF and images named inside them, which are deleted too.
                    if ((fileType != null) && fileType.equals("app_xml") && !filename.contains(".in.")) {
                        try {
                            HashMap meta = PageXmlParser.parseMetaData(record.fileText);
                            deleteFilesForFilename(context, (String) meta.get("originalxml"));
                            deleteFilesForFilename(context, (String) meta.get("originalpdf"));
                        } catch (Exception e) {
                            // A metadata error is only printed, so the image references are still
                            // parsed and deleted.
                            e.printStackTrace();
                        }
                        ArrayList imageList = PageXmlParser.parseImageRefs(record.fileText);
                        if (imageList != null) {
                            Iterator iterator = imageList.iterator();
                            while (iterator.hasNext()) {
                                deleteFilesForFilename(context, (String) iterator.next());
                            }
                        }
                    }
                    deleteFilesForFilename(context, filename);
                }
                // The page row is deleted even when its file is kept for another sku.
                context.getContentResolver().delete(DB_Main.DormedexTable.pages.getUri(), "id = ?", new String[]{pageId});
            }
            count++;
            if (listener != null) {
                listener.onProgress((float) count, (float) (max + 1), null);
            }
        }
        // Runs after the loop, so phrases go even for pages skipped by the null checks.
        context.getContentResolver().delete(DB_Main.DormedexTable.search_phrases.getUri(), "sku = ?", new String[]{sku});
        context.getContentResolver().delete(DB_Main.DormedexTable.books.getUri(), "sku = ?", new String[]{sku});
        if (listener != null) {
            listener.onProgress(1.0F, 1.0F, null);
        }
        closeCursor(cursor);
    }

    /**
     * Full volumes row by id, localized; null for a null id, a null context or no match.
     */
    public static ContentValues getVolumeById(Context context, String skuId) {
        ContentValues value = null;
        if (skuId == null || context == null) {
            return null;
        }
        Cursor cursor = context.getContentResolver().query(DB_Main.DormedexTable.volumes.getUri(), null, "id = ?", new String[]{skuId}, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            value = AppUtils.cursorToContentValues(cursor);
        }
        IoUtils.closeCursor(cursor);
        localizeValuesIfNeeded(context, value);
        return value;
    }

    /**
     * Recursive total of file lengths under a directory. A missing directory, or a listing that
     * listFiles returns as null, counts as 0.
     */
    private static long directorySize(File directory) {
        long total = 0;
        if (!directory.exists()) {
            return total;
        }
        File[] children = directory.listFiles();
        if (children == null) {
            return total;
        }
        for (File child : children) {
            total += child.isDirectory() ? directorySize(child) : child.length();
        }
        return total;
    }

    /**
     * Returns the first three letters of a volume's language, for example "hebrew" gives "heb"; a
     * null sku gives "eng". The one-entry cache skips the query when the sku repeats. A sku with
     * no row or a null language leaves the cache as it was, so the result is the last cached
     * language, or "eng" if none.
     */
    public static String getVolumeLanguage(Context context, String sku) {
        if (sku == null) {
            return "english";
        }
        // Only a cache miss queries; isHebrewVolume relies on this when called repeatedly.
        if (!AppUtils.nullSafeEquals(cachedVolumeId, sku)) {
            Cursor cursor = context.getContentResolver().query(DB_Main.DormedexTable.volumes.getUri(), new String[]{"volume_language"}, "id = ?", new String[]{sku}, null);
            if (cursor != null) {
                if (cursor.moveToFirst() && !cursor.isNull(cursor.getColumnIndexOrThrow("volume_language"))) {
                    cachedVolumeId = sku;
                    cachedLanguage = cursor.getString(cursor.getColumnIndexOrThrow("volume_language"));
                }
                cursor.close();
            }
        }
        String effectiveLang = cachedLanguage != null ? cachedLanguage : "english";
        return effectiveLang.substring(0, 3);
    }

    /**
     * Makes a file's stored date match remoteDate, downloading the file when it does not. Returns
     * true when the file was already current. After a download it returns true only for an app_xml
     * file, not ".in.", that reads back. Its original PDF and XML are requested too when named in
     * its metadata. Other downloaded file types and failed downloads return false.
     */
    public static boolean ensureFileUpToDate(Context context, String filename, String remoteDate) {
        String localDate = getFileDateModified(context, filename);
        if (!AppUtils.nullSafeEqualsOrDefault(localDate, remoteDate, false)) {
            if (WebApi.downloadFileSync(context, filename, false, false)) {
                // Download is allowed here too, so a row that still cannot be read triggers one
                // more fetch inside loadFileRecord.
                FileRecord record = loadFileRecord(context, filename, true, true, true, false);
                if (record != null) {
                    AppLog.verbose("filetype: " + record.fileRow.getAsString("filetype") + "    filename: " + filename);
                    // loadFileRecord returns null rather than a record without a row, so fileRow
                    // is set here.
                    if (record.fileRow.getAsString("filetype").equals("app_xml") && !filename.contains(".in.")) {
                        try {
                            HashMap meta = PageXmlParser.parseMetaData(record.fileText);
                            // The results of these extra downloads are not checked; the main
                            // file's success decides the return value.
                            if (meta.get("originalpdf") != null) {
                                WebApi.downloadFileSync(context, (String) meta.get("originalpdf"), false, false);
                            }
                            if (meta.get("originalxml") != null) {
                                WebApi.downloadFileSync(context, (String) meta.get("originalxml"), false, false);
                            }
                            return true;
                        } catch (XmlPullParserException e) {
                            AppLog.error(e.getMessage());
                            e.printStackTrace();
                            // A metadata parse error counts as success because the main file
                            // itself was stored; only an I/O error returns false.
                            return true;
                        } catch (IOException e) {
                            AppLog.error(e.getMessage());
                            e.printStackTrace();
                            return false;
                        }
                    }
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Returns volumes.volume_type for a sku, or null when none matches.
     */
    public static String getVolumeType(Context context, String sku) {
        String type = null;
        String[] fields = {"volume_type"};
        String[] args = {sku};
        Cursor cursor = context.getContentResolver().query(DB_Main.DormedexTable.volumes.getUri(), fields, "id = ?", args, null);
        if (cursor != null && cursor.moveToFirst()) {
            type = cursor.getString(cursor.getColumnIndexOrThrow("volume_type"));
        }
        closeCursor(cursor);
        return type;
    }

    /**
     * True when any files row has this filename, whether or not its content is readable.
     */
    public static boolean hasFileRecord(Context context, String filename) {
        String sql = "SELECT filename FROM files WHERE filename = ? LIMIT 1";
        String escaped = filename.replace("'", "''");
        String[] args = {escaped};
        Cursor cursor = context.getContentResolver().query(DB_Main.RAW_QUERY_URI, null, sql, args, null);
        boolean found = cursor != null && cursor.moveToFirst();
        IoUtils.closeCursor(cursor);
        return found;
    }

    /**
     * Ids of volumes with footnote or vilna links on, stored as 1 or "Y", limited to status IP or
     * U unless the volume is dramebex. Returns null, not an empty list, when nothing matches.
     */
    public static ArrayList getVolumeIdsWithLinks(Context context) {
        Cursor cursor = context.getContentResolver().query(
                DB_Main.DormedexTable.volumes.getUri(),
                new String[]{"id"},
                "(status = 'IP' OR status = 'U' OR volume_type = 'dramebex') AND (show_footnote_links = 1 OR show_vilna_links = 1 OR show_footnote_links = 'Y' OR show_vilna_links = 'Y')",
                null,
                null
        );
        ArrayList<String> ids = null;
        if (cursor != null && cursor.getCount() > 0) {
            ids = new ArrayList<>();
            while (cursor.moveToNext()) {
                ids.add(cursor.getString(cursor.getColumnIndexOrThrow("id")));
            }
        }
        closeCursor(cursor);
        return ids;
    }

    /**
     * Total size in bytes of the encrypted storage directory as a float; 0 when the directory is
     * missing.
     */
    public static float getDataDirSize() {
        float sizeBytes = 0.0F;
        File dataDir = AppDirectory.getStorageDir();
        if (dataDir.exists()) {
            sizeBytes = directorySize(dataDir);
        }
        return sizeBytes;
    }

    /**
     * True when a books row exists for the sku, whatever its type.
     */
    public static boolean hasBookForSku(Context context, String sku) {
        String[] fields = {"_id"};
        String[] args = {sku};
        Cursor cursor = context.getContentResolver().query(DB_Main.DormedexTable.books.getUri(), fields, "sku = ?", args, null);
        boolean hasBook = cursor != null && cursor.getCount() > 0;
        closeCursor(cursor);
        return hasBook;
    }

    /**
     * Returns the page's filename after LanguageSettings.toPlaceholderTags, or null when the page
     * is unknown.
     */
    public static String getPageFilePath(Context context, String pageId) {
        String sql = "SELECT filename FROM pages WHERE id = ? LIMIT 1";
        String[] args = {pageId};
        Cursor cursor = context.getContentResolver().query(DB_Main.RAW_QUERY_URI, null, sql, args, null);
        String path = null;
        if (cursor != null && cursor.moveToFirst()) {
            path = LanguageSettings.toPlaceholderTags(context, cursor.getString(cursor.getColumnIndexOrThrow("filename")));
        }
        IoUtils.closeCursor(cursor);
        return path;
    }

    /**
     * True when no book is a subscription. With one or more, it is true only if the last server
     * check is at most 30 days old. Rental expiry is not consulted here, unlike hasAccessToBook.
     */
    public static boolean hasActiveSubscription(Context context) {
        Cursor cursor = context.getContentResolver().query(DB_Main.DormedexTable.books.getUri(), null, "is_subscription = ?", new String[]{"1"}, null);
        boolean result = true;
        boolean hasSubscription = AppUtils.countRows(cursor) > 0;
        if (hasSubscription) {
            boolean serverCheckRecent = isServerCheckRecent(context);
            result = serverCheckRecent;
        }
        IoUtils.closeCursor(cursor);
        return result;
    }

    /**
     * All books rows by sort_order; returns null rather than an empty list when there are none.
     */
    public static ArrayList getAllBooks(Context context) {
        Cursor cursor = context.getContentResolver().query(DB_Main.DormedexTable.books.getUri(), null, null, null, "sort_order");
        ArrayList<ContentValues> books = null;
        if (cursor != null && cursor.getCount() > 0) {
            books = new ArrayList<>();
            while (cursor.moveToNext()) {
                books.add(AppUtils.cursorToContentValues(cursor));
            }
        }
        closeCursor(cursor);
        return books;
    }

    /**
     * True when the stored serverCheckDate parses and is no older than 30 days. A missing or
     * unparseable value counts as not recent. A check 29 days ago leaves the cutoff 30 days ago
     * not after it, so it returns true.
     */
    private static boolean isServerCheckRecent(Context context) {
        String dateString = getUserInfoValue(context, "serverCheckDate");
        if (TextUtils.isEmpty(dateString)) {
            return false;
        }
        Date serverCheckDate = DateFormats.parseDate(dateString);
        if (serverCheckDate == null) {
            return false;
        }
        Calendar sub30 = Calendar.getInstance();
        // Field 5 is Calendar.DAY_OF_MONTH, so this moves the current time back 30 days.
        sub30.add(5, -30);
        Date sub30Date = sub30.getTime();
        return !sub30Date.after(serverCheckDate) ? true : false;
    }

    /**
     * Owned volumes with their chumash and commentary equivalence and chumash version; always a
     * list, empty when none.
     */
    public static ArrayList getVolumesWithEquivalence(Context context) {
        String query = "SELECT books.sku,volumes.chumash_equivalence,volumes.commentary_equivalence,volumes.chumash_version FROM books,volumes WHERE books.sku=volumes.id";
        Cursor cursor = context.getContentResolver().query(DB_Main.RAW_QUERY_URI, null, query, null, null);
        ArrayList matches = new ArrayList();
        if (cursor != null && cursor.getCount() > 0) {
            matches = new ArrayList();
            while (cursor.moveToNext()) {
                matches.add(AppUtils.cursorToContentValues(cursor));
            }
        }
        closeCursor(cursor);
        return matches;
    }

    /**
     * Replaces the active_subscriptions table with the given identifiers inside one transaction.
     * The clear happens even for a null or empty array, which leaves the table empty. Any
     * exception skips setTransactionSuccessful2, and the finally block still ends the transaction.
     */
    public static void replaceActiveSubscriptions(Context context, JSONArray identifiers) {
        try {
            DB_Main.beginTransaction2(context);
            DB_Main.tableSource(DB_Main.DormedexTable.active_subscriptions).delete2(context);
            if (identifiers != null && identifiers.length() > 0) {
                for (int i = 0; i < identifiers.length(); i++) {
                    String[] args = {identifiers.getString(i)};
                    // The INSERT runs through the query URI; the returned cursor is closed at
                    // once, as the write is the only effect.
                    Cursor cursor = context.getContentResolver().query(DB_Main.RAW_QUERY_URI, null, "INSERT INTO active_subscriptions (identifier) VALUES (?)", args, null);
                    IoUtils.closeCursor(cursor);
                }
            }
            // Reached only when every insert went through.
            DB_Main.setTransactionSuccessful2(context);
        } catch (Exception e) {
            AppLog.error(DEBUG_TAG, e);
        } finally {
            DB_Main.endTransaction2(context);
        }
    }

    /**
     * Every history row, newest first, joined with page and volume columns and localized; unlike
     * getHistoryList it keeps every entry for a page.
     */
    public static ArrayList getAllHistory(Context context) {
        String sql = "SELECT history.*,pages.sku,pages.toc_name1,pages.toc_name2,pages.toc_name1_orig,pages.toc_name2_orig, volumes.title, volumes.title_heb, volumes.tractate_name  as tractate,volumes.tractate_name_heb  as tractate_heb, tractate_volume,tractate_volume_heb, pages.filename, pages.page_type, volumes.volume_language, volumes.chumash_commentary, volumes.chumash_version, volumes.volume_type, volumes.talmud_type  FROM history JOIN pages ON history.page_id = pages.id JOIN volumes ON pages.sku = volumes.id ORDER BY history.date_added DESC";
        Cursor cursor = context.getContentResolver().query(DB_Main.RAW_QUERY_URI, null, sql, null, null);
        ArrayList result = new ArrayList();
        while (cursor != null && cursor.moveToNext()) {
            result.add(AppUtils.cursorToContentValues(cursor));
        }
        IoUtils.closeCursor(cursor);
        localizeList(context, result);
        return result;
    }

    /**
     * Replaces the rentals table with the given expiry and sku pairs inside one transaction,
     * following the same pattern as replaceActiveSubscriptions. hasAccessToBook reads these expiry
     * values.
     */
    public static void replaceRentals(Context context, JSONArray rentals) {
        try {
            DB_Main.beginTransaction2(context);
            DB_Main.tableSource(DB_Main.DormedexTable.rentals).delete2(context);
            if (rentals != null && rentals.length() > 0) {
                for (int i = 0; i < rentals.length(); i++) {
                    JSONObject json = rentals.optJSONObject(i);
                    // Values are bound, not inlined, so any text in expires or sku is stored as
                    // given.
                    String[] args = {BundleJsonUtils.optString(json, "expires"), BundleJsonUtils.optString(json, "sku")};
                    Cursor cursor = context.getContentResolver().query(DB_Main.RAW_QUERY_URI, null, "INSERT INTO rentals (expires,sku) VALUES (?,?)", args, null);
                    IoUtils.closeCursor(cursor);
                }
            }
            DB_Main.setTransactionSuccessful2(context);
        } catch (Exception e) {
            AppLog.error(DEBUG_TAG, e);
        } finally {
            DB_Main.endTransaction2(context);
        }
    }

    /**
     * One entry per distinct toc_name1 of a sku, ordered by each name's first seq. When the
     * sfard_disabled preference is off, pages whose fragment ends in + are left out.
     */
    public static ContentValues[] getTocEntriesRaw(Context context, String sku) {
        String tanachFilter = "";
        boolean showFootnotePages = PreferenceUtils.getPrefBoolean(context, R.string.sfard_disabled);
        if (!showFootnotePages) {
            tanachFilter = " AND fragment NOT LIKE '%+' ";
        }
        // With a single min() aggregate, SQLite takes bare columns from the row holding the
        // minimum. toc_name1_orig and has_series therefore come from the group's first page.
        String sql = String.format(Locale.US,"SELECT toc_name1,toc_name1_orig,min(seq) as min_seq,length(series) > 0 as has_series FROM pages WHERE sku = ? %s GROUP BY toc_name1 ORDER BY sku,min_seq ASC", tanachFilter);
        Cursor cursor = context.getContentResolver().query(DB_Main.RAW_QUERY_URI, null, sql, new String[]{sku}, null);
        ContentValues[] entries = new ContentValues[cursor == null ? 0 : cursor.getCount()];
        if (cursor != null) {
            for (int i = 0; i < entries.length; i++) {
                cursor.moveToPosition(i);
                entries[i] = AppUtils.cursorToContentValues(cursor);
            }
            closeCursor(cursor);
        }
        return entries;
    }

    /**
     * Upserts a key/value pair in user_information, matching on the key column.
     */
    public static void saveUserInfo(Context context, String key, String value) {
        UserInfo info = new UserInfo(key, value);
        DB_Main.tableSource(DB_Main.DormedexTable.user_information).saveWithIdColumn(context, info, "key");
    }

    /**
     * One entry per distinct toc_name1, toc_name2 and fragment group of a sku, taken from the
     * group's lowest-seq page and ordered by seq. Fragments are lowercased with a trailing +
     * removed. Pages whose fragment ends in + are left out unless sfard_disabled is on.
     */
    public static ArrayList getTocEntries(Context context, String sku) {
        String tanachFilter = "";
        boolean showFootnotePages = PreferenceUtils.getPrefBoolean(context, R.string.sfard_disabled);
        if (!showFootnotePages) {
            tanachFilter = " AND p.fragment NOT LIKE '%+' ";
        }
        // The inner query finds each group's first seq. The outer query joins on seq alone and
        // filters by sku, which picks that page.
        String sql = String.format(Locale.US,
                "SELECT p.id,p.sku, p.seq, p.toc_name1,p.toc_name2,p.toc_name1_orig,p.toc_name2_orig,p.series,p.orig_series,p.filename,lower(p.fragment) AS fragment, p.dependency, p.chapter_parsha, p.start_verse, p.total_verses, p.parsha, p.orig_parsha  from pages as p  INNER JOIN  ( SELECT min(seq) as seq, toc_name1,toc_name2 FROM pages WHERE sku = ?  group by toc_name1, toc_name2, fragment order by seq) as x on x.seq = p.seq WHERE p.sku = ? %s ORDER BY p.seq ", tanachFilter) ;
        // The sku is bound twice, once for the inner query's ? and once for the outer one.
        Cursor cursor = context.getContentResolver().query(DB_Main.RAW_QUERY_URI, null, sql, new String[]{sku, sku}, null);
        ArrayList entryList = new ArrayList();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                ContentValues data = AppUtils.cursorToContentValues(cursor);
                String frag = data.getAsString("fragment");
                if (frag != null && frag.length() > 0) {
                    String last = frag.substring(frag.length() - 1);
                    // For example "Chapter+" is lowercased to "chapter+" and stored as "chapter".
                    if (last.equals("+")) {
                        data.put("fragment", frag.substring(0, frag.length() - 1));
                    }
                }
                entryList.add(data);
            }
            cursor.close();
        }
        return entryList;
    }

    /**
     * Goes through the getVolumeLanguage cache, so it reports "heb" for the last cached volume
     * when this sku has no language.
     */
    public static boolean isHebrewVolume(Context context, String sku) {
        return AppUtils.nullSafeEquals(getVolumeLanguage(context, sku), "heb");
    }

    /**
     * Same link test as getVolumeIdsWithLinks but without the status filter; null when none match.
     */
    public static ArrayList getVolumeIdsWithFootnotes(Context context) {
        Cursor cursor = context.getContentResolver().query(
                DB_Main.DormedexTable.volumes.getUri(),
                new String[]{"id"},
                "(show_footnote_links = 1 OR show_footnote_links = 'Y' OR show_vilna_links = 1 OR show_vilna_links = 'Y')",
                null,
                null
        );
        ArrayList<String> ids = null;
        if (cursor != null && cursor.getCount() > 0) {
            ids = new ArrayList<>();
            while (cursor.moveToNext()) {
                ids.add(cursor.getString(cursor.getColumnIndexOrThrow("id")));
            }
        }
        closeCursor(cursor);
        return ids;
    }

    /**
     * True when the text ends in s in any case; context is not read, and a null suffix throws.
     */
    public static boolean isPluralSuffix(Context context, String suffix) {
        return suffix.toLowerCase().endsWith("s");
    }

    /**
     * Returns the volume's graphic, or book.png when it is stored empty. A NULL graphic gives NULL
     * from the CASE, since length(NULL) is NULL; that and a missing volume return null.
     */
    public static String getVolumeGraphic(Context context, String sku) {
        String sql = "SELECT case when length(graphic) = 0 then 'book.png' else graphic end as graphic FROM volumes WHERE id = ?";
        Cursor cursor = context.getContentResolver().query(DB_Main.RAW_QUERY_URI, null, sql, new String[]{sku}, null);
        String graphic = null;
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            graphic = cursor.getString(cursor.getColumnIndexOrThrow("graphic"));
            if (graphic == null || graphic.length() <= 0) {
                graphic = null;
            }
        }
        closeCursor(cursor);
        return graphic;
    }

    /**
     * Case-insensitive match on dramebex_type. Empty or missing types count as not interlinear.
     */
    public static boolean isInterlinearVolume(Context context, String sku) {
        String type = getDramebexType(context, sku);
        if (TextUtils.isEmpty(type)) {
            return false;
        }
        return type.toLowerCase().equals("interlinear");
    }

    /**
     * Distinct non-empty graphics of owned volumes.
     */
    public static ArrayList getGraphics(Context context) {
        Cursor cursor = context.getContentResolver().query(
                DB_Main.RAW_QUERY_URI,
                null,
                "SELECT graphic FROM volumes JOIN books ON books.sku = volumes.id WHERE length(graphic)>0 GROUP BY graphic ",
                null,
                null
        );
        ArrayList<String> graphics = new ArrayList<>();
        while (cursor != null && cursor.moveToNext()) {
            graphics.add(cursor.getString(cursor.getColumnIndexOrThrow("graphic")));
        }
        closeCursor(cursor);
        return graphics;
    }

    /**
     * Case-insensitive check of talmud_type; null or a missing volume gives false.
     */
    public static boolean isYerushalmiVolume(Context context, String sku) {
        String type = getTalmudType(context, sku);
        if (type == null) {
            return false;
        }
        return type.toLowerCase(Locale.US).equals("yerushalmi");
    }

    /**
     * Returns commentary_equivalence for a sku, or null. Any exception is logged and yields null,
     * so callers such as findPageIdPreferringAll simply see no equivalence.
     */
    public static String getCommentaryEquivalence(Context context, String sku) {
        String output = null;
        Cursor cursor = null;
        try {
            String query = "SELECT commentary_equivalence FROM volumes WHERE id = ?";
            String[] args = {sku};
            cursor = context.getContentResolver().query(DB_Main.RAW_QUERY_URI, null, query, args, null);
            if (cursor != null && cursor.moveToFirst()) {
                output = cursor.getString(cursor.getColumnIndexOrThrow("commentary_equivalence"));
            }
            closeCursor(cursor);
        } catch (Exception e) {
            AppLog.error(DEBUG_TAG, e);
        }
        return output;
    }

    /**
     * Three-letter codes of the enabled language preferences in the fixed order eng, fre, heb,
     * org. lang_Original, the only other entry, maps to org.
     */
    public static ArrayList getLanguageCodes(Context context) {
        ArrayList languageIds = new ArrayList();
        int[] languageResIds = {R.string.lang_english, R.string.lang_French, R.string.lang_Hebrew, R.string.lang_Original};
        for (int i = 0; i < languageResIds.length; i++) {
            int resId = languageResIds[i];
            if (PreferenceUtils.getPrefBoolean(context, resId)) {
                String code = "org";
                if (resId == R.string.lang_english) {
                    code = "eng";
                } else if (resId == R.string.lang_French) {
                    code = "fre";
                } else if (resId == R.string.lang_Hebrew) {
                    code =  "heb";
                }
                languageIds.add(code);
            }
        }
        return languageIds;
    }

    /**
     * Volumes of a chumash version whose commentary_equivalence is exactly ALL, as rows with an
     * sku column.
     */
    public static ArrayList getVolumesForChumashVersion(Context context, String version) {
        String query = "SELECT id AS sku FROM volumes WHERE chumash_version=? AND commentary_equivalence = 'ALL'";
        String[] args = {version};
        Cursor cursor = context.getContentResolver().query(DB_Main.RAW_QUERY_URI, null, query, args, null);
        ArrayList entries = new ArrayList();
        while (cursor != null && cursor.moveToNext()) {
            entries.add(AppUtils.cursorToContentValues(cursor));
        }
        IoUtils.closeCursor(cursor);
        return entries;
    }

    /**
     * Stored last page for a book, with -1 when the book has no row.
     */
    public static int getLastPage(Context context, String sku) {
        String[] fields = {"last_page"};
        String[] args = {sku};
        Cursor cursor = context.getContentResolver().query(DB_Main.DormedexTable.books.getUri(), fields, "sku = ?", args, null);
        int lastPage = -1;
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            lastPage = cursor.getInt(cursor.getColumnIndexOrThrow("last_page"));
        }
        IoUtils.closeCursor(cursor);
        // 0 is treated like no position, so callers only need to test for -1, which saveBookRecord
        // also uses for new books.
        if (lastPage == 0) {
            lastPage = -1;
        }
        return lastPage;
    }

    /**
     * Volumes of a chumash version other than skuToExclude, as rows with an sku column.
     */
    public static ArrayList getVolumesByVersionExcluding(Context context, String skuToExclude, String version) {
        String query = "SELECT id AS sku FROM volumes WHERE chumash_version=? AND id <> ?";
        String[] args = {version, skuToExclude};
        Cursor cursor = context.getContentResolver().query(DB_Main.RAW_QUERY_URI, null, query, args, null);
        ArrayList entries = new ArrayList();
        while (cursor != null && cursor.moveToNext()) {
            entries.add(AppUtils.cursorToContentValues(cursor));
        }
        IoUtils.closeCursor(cursor);
        return entries;
    }

    /**
     * Forward counterpart of getPrevPageId, with the same start case, TOC-mode and forceReload
     * filters, dependency test and rule check. It searches seq above the current one in ascending
     * order. At a volume's end it returns the first page of the volume with the next higher
     * series_tractate.
     */
    public static String getNextPageId(MainActivity activity, ReaderFragment fragment, String currentPageId) {
        EventTracker.recordFlag("nextPageFromPage", false);
        String nextPageId = null;
        Cursor cursor = null;
        if (currentPageId == null || AppUtils.nullSafeEquals(currentPageId, "-1")) {
            cursor = activity.getContentResolver().query(DB_Main.DormedexTable.pages.getUri(), new String[]{"id", "sku", "seq"}, (String) null, (String[]) null, "sku,seq limit 1");
            if (cursor != null && cursor.moveToFirst()) {
                nextPageId = cursor.getString(cursor.getColumnIndexOrThrow("id"));
            }
            IoUtils.closeCursor(cursor);
            return nextPageId;
        }
        cursor = activity.getContentResolver().query(DB_Main.DormedexTable.pages.getUri(), new String[]{"id", "sku", "seq", "filename", "fragment", "page_type"}, "id = ?", new String[]{currentPageId}, "sku,seq");
        if (cursor != null && cursor.moveToFirst()) {
            ContentValues values = AppUtils.cursorToContentValues(cursor);
            String filename = values.getAsString("filename");
            String pageFragment = values.getAsString("fragment");
            String tanachFilter = "";
            if (AppUtils.nullSafeEquals(values.getAsString("page_type"), "tanach")) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                int tanachToc = prefs.getInt("PREF_KEY_TANACH_TOC_SORT", 0);
                if (tanachToc == 0) {
                    tanachFilter = " (fragment = '' OR fragment = 'chapter') AND ";
                } else {
                    tanachFilter = " (fragment = '' OR fragment <> 'chapter') AND ";
                }
            }
            boolean fragExists = (fragment != null) && fragment.forceReload;
            if (fragExists) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                int interlinearDramebexMode = prefs.getInt("PREF_KEY_INTERLINEAR_DRAMEBEX_TOC_SORT", 0);
                String fileMarker = ".xml";
                if (interlinearDramebexMode == 1) {
                    fileMarker =  ".pdf";
                }
                tanachFilter = String.format(" ((series IS NULL OR length(series) == 0) OR (series IS NOT NULL AND length(series) > 0 AND filename LIKE '%%%s')) AND ", new Object[]{fileMarker});
            }
            // Without DESC, the lowest seq above the current one wins.
            String sql = String.format(Locale.US,"SELECT id,sku,seq,page_type,fragment FROM `pages` WHERE  %s  seq > %s AND SKU = ? AND (filename <> ? OR fragment <> ?) AND (dependency = '' OR dependency IN (SELECT sku FROM `books` WHERE type = 'volume')) order by sku,seq limit 1", new Object[]{tanachFilter, values.getAsString("seq")});
            String[] pageArgs = {values.getAsString("sku"), filename, String.valueOf(pageFragment)};
            IoUtils.closeCursor(cursor);
            cursor = activity.getContentResolver().query(DB_Main.RAW_QUERY_URI, null, sql, pageArgs, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                nextPageId = cursor.getString(cursor.getColumnIndexOrThrow("id"));
                // A rejected candidate restarts the search from itself, so each call moves
                // strictly forward.
                if (AppState.isDramebexOrTehillim(activity) && cursor.getString(cursor.getColumnIndexOrThrow("page_type")).equals("dramebex") && cursor.getString(cursor.getColumnIndexOrThrow("fragment")).length() > 0) {
                    String[] frags = cursor.getString(cursor.getColumnIndexOrThrow("fragment")).split(",");
                    if (frags.length > 0) {
                        int fLength = frags.length;
                        for (int i = 0; i < fLength; i++) {
                            String f = frags[i];
                            boolean isModel2 = false;
                            if (f != null && f.length() > 0 && f.endsWith("+")) {
                                isModel2 = true;
                            }
                            // Holds the sfard_disabled preference, the same value getPrevPageId
                            // tests.
                            boolean sfardEnabled = PreferenceUtils.getPrefBoolean(activity, R.string.sfard_disabled);
                            if (sfardEnabled) {
                                Set<String> rules = ContentHelper.getCurrentRules(activity, false);
                                if (isModel2) {
                                    f = f.substring(0, f.length() - 1);
                                }
                                if (!rules.contains(f)) {
                                    IoUtils.closeCursor(cursor);
                                    return getNextPageId(activity, fragment, nextPageId);
                                }
                            } else if (isModel2) {
                                IoUtils.closeCursor(cursor);
                                return getNextPageId(activity, fragment, nextPageId);
                            }
                        }
                    }
                }
            } else {
                // No later page passed the filters in this sku, so the walk moves to the next
                // volume in series order.
                ContentValues tractate = getVolumeById(activity, values.getAsString("sku"));
                if (tractate != null) {
                    // Ascending series_tractate, sku and seq with LIMIT 1 picks the first page of
                    // the nearest later volume, returned without rule checks.
                    sql = "SELECT pages.id,pages.sku,pages.seq FROM `pages` LEFT JOIN volumes ON volumes.id = pages.sku WHERE volumes.series_tractate > ? ORDER BY volumes.series_tractate,pages.sku,pages.seq LIMIT 1";
                    IoUtils.closeCursor(cursor);
                    cursor = activity.getContentResolver().query(DB_Main.RAW_QUERY_URI, null, sql, new String[]{String.valueOf(tractate.getAsString("series_tractate"))}, null);
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        nextPageId = cursor.getString(cursor.getColumnIndexOrThrow("id"));
                    }
                }
            }
        }
        IoUtils.closeCursor(cursor);
        EventTracker.recordEvent("nextPageFromPage");
        return nextPageId;
    }

    /**
     * cover_date_modified of the first volume that uses this graphic. When several volumes share
     * it, LIMIT 1 takes whichever row the query returns first.
     */
    public static String getCoverDateModified(Context context, String graphic) {
        String query = "SELECT cover_date_modified FROM volumes WHERE graphic = ? LIMIT 1";
        Cursor cursor = context.getContentResolver().query(DB_Main.RAW_QUERY_URI, null, query, new String[]{graphic}, null);
        String dateModified = null;
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            dateModified = cursor.getString(cursor.getColumnIndexOrThrow("cover_date_modified"));
        }
        closeCursor(cursor);
        return dateModified;
    }

    /**
     * Resolves a filename to a page in the current volume, first by exact filename and sku.
     * Failing that, it rewrites the language tag to five variants in an order set by the volume
     * and language. Each variant goes through resolvePageIdForLanguage, and if all fail each is
     * retried by exact filename. "-1" counts as not found; null means nothing matched.
     */
    public static String resolvePageIdWithFallback(MainActivity activity, String filename, String sku) {
        String pageId = null;
        ArrayList<String> filenamePerferenceList = new ArrayList();
        pageId = findPageIdByFilenameAndSkuQuoted(activity, filename, sku);
        if (pageId != null && !AppUtils.nullSafeEquals(pageId, "-1")) {
            return pageId;
        }
        // Replace the language tag with a placeholder, then try each language variant in preference order
        String baseFilename = filename.replace("-vil-", "-REP-").replace("-org-", "-REP-").replace("-eng-", "-REP-").replace("-heb-", "-REP-").replace("-fre-", "-REP-");

        // For example "a-eng-1.xml" becomes "a-REP-1.xml". Vilna and isVmVolume volumes then try
        // org, vil, heb, eng and fre in that order. Hebrew volumes start with heb, a French UI
        // with fre, and others with eng.
        if (AppState.isVilnaVolume(AppState.getCurrentSku())
                || AppState.isVmVolume(AppState.getCurrentSku())) {
            filenamePerferenceList.add(baseFilename.replace("-REP-", "-org-"));
            filenamePerferenceList.add(baseFilename.replace("-REP-", "-vil-"));
            filenamePerferenceList.add(baseFilename.replace("-REP-", "-heb-"));
            filenamePerferenceList.add(baseFilename.replace("-REP-", "-eng-"));
            filenamePerferenceList.add(baseFilename.replace("-REP-", "-fre-"));
        } else if (AppState.isHebrewVolume(activity)) {
            filenamePerferenceList.add(baseFilename.replace("-REP-", "-heb-"));
            filenamePerferenceList.add(baseFilename.replace("-REP-", "-eng-"));
            filenamePerferenceList.add(baseFilename.replace("-REP-", "-fre-"));
            filenamePerferenceList.add(baseFilename.replace("-REP-", "-org-"));
            filenamePerferenceList.add(baseFilename.replace("-REP-", "-vil-"));
        } else {
            if (AppState.getLanguageCode(activity).equals("fre")) {
                filenamePerferenceList.add(baseFilename.replace("-REP-", "-fre-"));
                filenamePerferenceList.add(baseFilename.replace("-REP-", "-eng-"));
                filenamePerferenceList.add(baseFilename.replace("-REP-", "-heb-"));
                filenamePerferenceList.add(baseFilename.replace("-REP-", "-org-"));
                filenamePerferenceList.add(baseFilename.replace("-REP-", "-vil-"));
            } else {
                filenamePerferenceList.add(baseFilename.replace("-REP-", "-eng-"));
                filenamePerferenceList.add(baseFilename.replace("-REP-", "-heb-"));
                filenamePerferenceList.add(baseFilename.replace("-REP-", "-fre-"));
                filenamePerferenceList.add(baseFilename.replace("-REP-", "-org-"));
                filenamePerferenceList.add(baseFilename.replace("-REP-", "-vil-"));
            }
        }

        Iterator fileIterator = filenamePerferenceList.iterator();
        while (fileIterator.hasNext()) {
            String filenamePreference = (String) fileIterator.next();
            // resolvePageIdForLanguage may swap the tag again for the current volume and language
            // code, so a listed variant can resolve to another variant's page.
            pageId = resolvePageIdForLanguage(activity, filenamePreference);
            if (pageId != null && !AppUtils.nullSafeEquals(pageId, "-1")) {
                break;
            }
        }

        boolean needsFallback = false;
        if ((pageId == null) || AppUtils.nullSafeEquals(pageId, "-1")) {
            needsFallback = true;
        }
        // Stops at the first variant whose exact filename resolves. If none does, pageId keeps the
        // last lookup's null.
        if (needsFallback) {
            Iterator fallbackIterator = filenamePerferenceList.iterator();
            do {
                if (!fallbackIterator.hasNext()) {
                    break;
                }
                pageId = getPageIdByFilename(activity, (String) fallbackIterator.next());
            } while ((pageId == null) || AppUtils.nullSafeEquals(pageId, "-1"));
        }
        return pageId;
    }

}
