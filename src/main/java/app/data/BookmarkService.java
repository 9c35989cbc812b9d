/*
 * Stores the reader's bookmarks, highlight colors, categories, tags and icons as rows reached
 * through the app's content provider, and queues changes for the server: most writes set the row's
 * sync flag and then call WebApi.syncAll. Removal is soft, setting is_active to 0 with sync_status
 * 1, so the change can still be sent; colors, categories and tags are refused while bookmarks
 * still use them. toggleBookmark and saveBookmark both build a BookmarkRecord, fill its book
 * fields through fillBookmarkMetadata and write it, while lookups match rows by page file path or
 * page id and, for ranges, by overlap. seedDefaultData and mergeDefaultDuplicates create and then
 * fold together the starter set.
 */
package app.data;

import R.AppLog;
import R.AppUtils;
import R.IoUtils;
import R.SessionManager;
import R.ThreadPoolTask;
import R.AlertHelper;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import app.model2.BookmarkRecord;
import app.model2.Category;
import app.model2.HighlightColor;
import app.model2.IconRecord;
import app.model2.Tag;
import app.style.WebApi;

import com.dormedex.digitallibrary.AppUtil;
import com.dormedex.digitallibrary.MainActivity;
import com.dormedex.digitallibrary.R;
import com.dormedex.digitallibrary.ReaderFragment;
import com.dormedex.digitallibrary.db.DB_Bnh;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import static R.DateFormats.dateTimeFormat;

/**
 * Holds only static members and one static field; being abstract, it cannot be instantiated
 * directly.
 */
public abstract class BookmarkService {
    /**
     * Built by getDefaultTags on its first call and returned as the same object on every later
     * call.
     */
    private static StringTable defaultTags;

    /**
     * Flips the bookmark state for one page position. It looks up every record of type 'R' on the
     * page whose type column equals origin and whose location touches or overlaps locationContext.
     * If any of them is selected, all are deselected; if none is, the first is reselected and
     * refreshed; with no match at all a new record is created. locationContext is either one
     * reference or 'start:end'. In 'single' mode the whole string is stored as location, otherwise
     * only the start. Always returns true.
     */
    public static boolean toggleBookmark(MainActivity activity, ReaderFragment reader, String pageId, String origin, String tcVolContext, String locationContext,
                                         String displayMode) {
        String citation = null;
        String[] parts;
        // activeOnly is false, so soft-deleted records are matched here too; the reselect branch
        // below does not change isActive.
        ArrayList<BookmarkRecord> existing = getBookmarksForPageRange(activity, pageId, locationContext, displayMode, "R", null, origin, false);

        // split(':') gives one element for a plain reference and two for a range, e.g. '12:15'
        // gives start '12' and end '15'. parts stays null when no location is given, and then
        // citation stays null as well.
        if (locationContext != null) {
            parts = locationContext.split(":");
        } else {
            parts = null;
        }
        // For a range the citation spans start to end; a single reference is passed as both start
        // and end, so its citation covers one point.
        if (parts != null && parts.length > 1) {
            String location = parts[0];
            citation = ContentHelper.formatCitation(reader, activity, location, parts[1], pageId, null, location, displayMode,
                    tcVolContext, false);
        } else if (parts != null && parts.length > 0) {
            String location = parts[0];
            citation = ContentHelper.formatCitation(reader, activity, location, location, pageId, null, location, displayMode,
                    tcVolContext, false);
        }

        if (existing.size() > 0) {
            // if any bookmark is selected, deselect all of them
            int removeCount = 0;
            // Selection is stored as the string '1' or '0'; selected must be non-null on every
            // matched record because equals is called on it.
            for (BookmarkRecord record : existing) {
                if (record.selected.equals("1")) {
                    removeCount++;
                }
            }
            if (removeCount > 0) {
                // Every matched record is deselected and written, not only the selected ones, so
                // the whole overlapping group ends up at '0'.
                for (BookmarkRecord record : existing) {
                    record.selected = "0";
                    record.needsSync = "1";
                    record.saveToDatabase(activity);
                }
            } else {
                // none selected, so reselect the first one
                BookmarkRecord bookmark = existing.get(0);
                bookmark.selected = "1";
                bookmark.needsSync = "1";
                // Citation and location are recomputed from the current position, so a reselected
                // record takes the place the user is at now.
                bookmark.citation = citation;
                if (AppUtils.nullSafeEquals(displayMode, "single")) {
                    bookmark.location = locationContext;
                } else if (parts != null) {
                    bookmark.location = parts[0];
                }
                bookmark.saveToDatabase(activity);
            }
        } else {
            // no bookmark yet, so create a new one
            BookmarkRecord bookmark = new BookmarkRecord();
            bookmark.bookmarkId = generateUuid();
            bookmark.deviceId = SessionManager.getIdentifier();
            bookmark.recordType = "R";
            bookmark.isActive = "1";
            bookmark.selected = "1";
            bookmark.pageId = pageId;
            bookmark.origin = origin;
            bookmark.dateAdded = dateTimeFormat.format(new Date());
            // bookmarkType defaults to 'single' and becomes 'P' only when displayMode is 'P';
            // recordType 'R' is the value the lookup above filters on.
            bookmark.bookmarkType = "single";
            bookmark.citation = citation;
            if (AppUtils.nullSafeEquals(displayMode, "P")) {
                bookmark.bookmarkType = "P";
            }
            if (AppUtils.nullSafeEquals(displayMode, "single")) {
                bookmark.location = locationContext;
            } else if (parts != null) {
                bookmark.location = parts[0];
            }
            // Runs after location is set because the '3part' and chumash branches of
            // fillBookmarkMetadata read bookmark.location.
            fillBookmarkMetadata(activity, bookmark, reader);
            bookmark.needsSync = "1";
            bookmark.saveToDatabase(activity);
        }
        // One sync at the end covers whichever of the three branches wrote.
        WebApi.syncAll(activity);
        return true;
    }

    /**
     * Copies book and volume details into a bookmark from the page row found by bookmark.pageId,
     * choosing by page_type. '3part' pages take chapter and second heading from the phrase at
     * bookmark.location; 'epub' pages use table-of-contents names; chumash pages, by page type or
     * by volume type, also get a sectionCode; any other page uses the tractate fields. pageId, and
     * for the '3part' and chumash cases location, must already be set. With no page row the
     * bookmark is left unchanged and a quiet error is logged.
     */
    public static void fillBookmarkMetadata(MainActivity activity, BookmarkRecord bookmark, ReaderFragment reader) {
        ContentValues book = LibraryDataStore.getPageDetailsById(activity, bookmark.pageId);
        if (book != null) {
            bookmark.sku = book.getAsString("sku");
            bookmark.tocName1 = book.getAsString("toc_name1");
            bookmark.tocName2 = book.getAsString("toc_name2");
            ContentValues volume = LibraryDataStore.getVolumeById(activity, bookmark.sku);
            // page_type must be present on the row, since equals is called on it directly in each
            // branch test.
            if (book.getAsString("page_type").equals("3part")) {
                ContentHelper.PageRef pageRef = ContentHelper.loadPhraseText(activity, bookmark.location, bookmark.pageId);
                bookmark.tocName2 = pageRef.body;
                bookmark.volumeTitle = book.getAsString("volumes_title");
                // Without a tractate value the first word of volumes_title stands in, e.g. 'Alpha
                // Beta' gives 'Alpha'.
                bookmark.tractate = book.getAsString("tractate") != null ? book.getAsString("tractate") : book.getAsString("volumes_title").split(" ")[0];
                // With an empty heading and a non-null heading2 the chapter reads '<language>
                // <heading2>'; otherwise it is the language alone. heading must be non-null
                // whenever heading2 is, since its length is read.
                bookmark.chapter = pageRef.heading2 != null && pageRef.heading.length() <= 0 ? String.format("%s %s", pageRef.language, pageRef.heading2) : pageRef.language;
            } else if (book.getAsString("page_type").equals("epub")) {
                bookmark.volumeTitle = book.getAsString("volumes_title");
                bookmark.tractate = book.getAsString("toc_name1");
                bookmark.chapter = book.getAsString("tractate_volume");
            } else if (book.getAsString("page_type").equals("chumash") ||
                    (volume != null && "chumash".equals(volume.getAsString("volume_type")))) {
                // formatReference turns the location into colon-separated parts read as parashah,
                // aliyah and pesukim. If it yields '3:2:15', sectionCode becomes '03-002-015', the
                // parts padded to 2, 3 and 3 digits; Locale.US keeps those digits ASCII. Hebrew
                // ids get no sectionCode.
                String cleanRef = ContentHelper.formatReference(bookmark.location);
                String[] refParts = cleanRef == null ? null : cleanRef.split(":");
                String parashah = ((String) AppUtils.getArrayItem(refParts, 0));
                String aliyah = ((String) AppUtils.getArrayItem(refParts, 1));
                String pesukim = ((String) AppUtils.getArrayItem(refParts, 2));
                if (!ContentHelper.isHebrewId(bookmark.location)) {
                    bookmark.sectionCode = String.format(Locale.US, "%02d-%03d-%03d",
                            AppUtil.parseIntOrDefault(parashah),
                            AppUtil.parseIntOrDefault(aliyah),
                            AppUtil.parseIntOrDefault(pesukim));
                }
                bookmark.tractate = book.getAsString("tractate");
                bookmark.volumeTitle = book.getAsString("volumes_title");
                // The original-language table-of-contents names replace the translated ones when
                // the location carries '-org-', the volume language is 'hebrew', or the bookmark's
                // origin is 'O'.
                if (bookmark.location != null && bookmark.location.contains("-org-")
                        || book.containsKey("volume_language") && book.getAsString("volume_language") != null && book.getAsString("volume_language").equals("hebrew")
                        || "O".equals(bookmark.origin)) {
                    bookmark.tocName1 = book.getAsString("toc_name1_orig");
                    bookmark.tocName2 = book.getAsString("toc_name2_orig");
                }
                //tractate_heb
                if (!TextUtils.isEmpty(book.getAsString("tractate_heb")) && (book.containsKey("volume_language") && book.getAsString("volume_language") != null && book.getAsString("volume_language").equals("hebrew")
                        || "O".equals(bookmark.origin))) {
                    bookmark.tractate = book.getAsString("tractate_heb");
                }
            } else {
                // For Hebrew volumes shown in an open reader the tractate comes from the reader's
                // current pageInfo and the chapter is blanked; otherwise the row's tractate and
                // tractate_volume are used.
                if (reader != null && reader.pageInfo != null
                        && book.getAsString("volume_language") != null && book.getAsString("volume_language").equals("hebrew")) {
                    bookmark.volumeTitle = book.getAsString("volumes_title");
                    bookmark.tractate = reader.pageInfo.tractate;
                    bookmark.chapter = "";
                } else {
                    bookmark.volumeTitle = book.getAsString("volumes_title");
                    bookmark.tractate = book.getAsString("tractate");
                    bookmark.chapter = book.getAsString("tractate_volume");
                }
            }
            // Stored in the bookmark's filename column, which the page lookups below match with
            // 'filename LIKE ?' when the page has a file path.
            bookmark.filename = book.getAsString("filename");
            // The lists group and sort by volume_tractate_name, so a record made here gets one too.
            if (bookmark.volumeTractateName == null) {
                bookmark.volumeTractateName = book.getAsString("tractate") != null ? book.getAsString("tractate") : bookmark.volumeTitle;
            }
        }
        else {
            // The callers in this class still save the bookmark afterwards, just without book
            // fields.
            AppLog.reportErrorQuiet("RBBookmarkService", "Null metadata", true);
        }
    }

    /**
     * Writes one bookmark row inside a ThreadPoolTask's doInBackground and can then repaint the
     * reader's highlights. Passing bookmark reuses that object, and fillBookmarkMetadata runs only
     * when it is null. A null rowId inserts a new row; otherwise the row with that _id is updated
     * in place. tagUuids replaces the bookmark's whole tag set, and null leaves it with none.
     */
    public static void saveBookmark(final MainActivity activity, final Integer rowId, final String pageId, final String location, final String bookmarkType,
                                    final String recordType, final String title, final String origin,
                                    final String subtitle,
                                    final HighlightColor color, final Category category,
                                    final ArrayList<String> tagUuids, final String extraData,
                                    final String citation,
                                    final String note, final BookmarkRecord bookmark,
                                    final ReaderFragment reader, boolean applyToReader) {
        new ThreadPoolTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... args) {
                BookmarkRecord record = bookmark == null ? new BookmarkRecord() : bookmark;
                record.deviceId = SessionManager.getIdentifier();
                record.recordType = recordType;
                // Saving always marks the record selected, whatever it held before.
                record.selected = "1";
                record.pageId = pageId;
                record.bookmarkType = bookmarkType;
                record.location = location;
                record.title = title;
                record.origin = origin;
                record.type = origin; // the pane ("O", "T", "F"), which the page's bookmark queries read as type
                record.subtitle = subtitle;
                // categoryUuid and categoryId are kept equal; a null category clears both, and a
                // null color below clears highlightColorId.
                if (category != null) {
                    record.categoryUuid = record.categoryId = category.categoryUuid;
                } else {
                    record.categoryUuid = record.categoryId = null;
                }
                if (color != null) {
                    record.highlightColorId = color.highlightColorId;
                } else {
                    record.highlightColorId = null;
                }
                record.citation = citation;
                record.note = note;

                // A caller-supplied record keeps the book fields it already has; only a fresh
                // record gets them looked up.
                if (bookmark == null) {
                    fillBookmarkMetadata(activity, record, reader);
                }

                record.needsSync = record.syncStatus = "1";
                // The bookmark editor passes the chosen icon's key as extraData; it is stored in the
                // icon column, which the editor and the lists read back as iconKey. A null
                // extraData keeps whatever the record already held instead of clearing it.
                if (extraData != null) {
                    record.icon = extraData;
                    record.iconKey = extraData;
                }
                // Saving (re)activates the record, so the lists, which show is_active = 1, find it.
                record.isActive = "1";
                // A new row gets a new UUID and creation time; both stay fixed on later edits
                // because the update branch reads them back from the row.
                if (rowId == null) {
                    record.bookmarkId = generateUuid();
                    record.dateAdded = dateTimeFormat.format(new Date());
                    activity.getContentResolver().insert(DB_Bnh.BnhTable.BOOKMARK.getUri(), record.toContentValues());
                } else {
                    String[] selectionArgs = {Integer.toString(rowId)};
                    // rowId must name an existing row, since the cursor is read without checking
                    // moveToFirst. bookmark_id and date_added are copied from it, so the update
                    // writes back the row's own identity and creation time rather than whatever
                    // the passed record held.
                    Cursor cursor = activity.getContentResolver().query(DB_Bnh.BnhTable.BOOKMARK.getUri(), null, "_id = ?", selectionArgs, null);
                    cursor.moveToFirst();
                    record.bookmarkId = cursor.getString(cursor.getColumnIndexOrThrow("bookmark_id"));
                    record.dateAdded = cursor.getString(cursor.getColumnIndexOrThrow("date_added"));
                    cursor.close();
                    record.rowId = rowId;
                    activity.getContentResolver().update(DB_Bnh.BnhTable.BOOKMARK.getUri(), record.toContentValues(), "_id = ?", selectionArgs);
                }
                // Links are removed first and rebuilt from tagUuids, so a tag missing from the
                // list is dropped. This runs after the insert or update so record.bookmarkId is
                // already set.
                activity.getContentResolver().delete(DB_Bnh.BnhTable.BOOKMARK_TAGS.getUri(), "bookmark_id = ?", new String[]{record.bookmarkId});
                if (tagUuids != null) {
                    for (String uuid : tagUuids) {
                        ContentValues values = new ContentValues();
                        values.put("bookmark_id", record.bookmarkId);
                        values.put("tag_id", uuid);
                        activity.getContentResolver().insert(DB_Bnh.BnhTable.BOOKMARK_TAGS.getUri(), values);
                    }
                }
                // Sync starts only after both the bookmark row and its tag links are written.
                WebApi.syncAll(activity);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Placed in onPostExecute so the repaint follows the writes; it runs only when
                // asked for and a reader exists, and origin names the pane to refresh.
                if (applyToReader && reader != null) {
                    reader.applyHighlights(origin);
                }
            }
        }.runOnThreadPool((Void) null);
    }

    /**
     * Inserts a new active category with a fresh UUID and sync_status 1, takes rowId from the id
     * at the end of the returned content URI, then starts a sync.
     */
    public static Category createCategory(MainActivity activity, String katName) {
        Category category = new Category();
        category.dateAdded = dateTimeFormat.format(new Date());
        category.isDefault = "1";
        category.isActive = "1";
        category.deviceId = SessionManager.getIdentifier();
        category.title = katName;
        category.categoryUuid = generateUuid();
        category.syncStatus = "1";
        Uri uri = activity.getContentResolver().insert(DB_Bnh.BnhTable.CATEGORY.getUri(), category.toContentValues());
        // ContentUris.parseId reads the trailing number of the URI, so a URI ending in /42 gives
        // rowId 42.
        category.rowId = (int) ContentUris.parseId(uri);
        WebApi.syncAll(activity);
        return category;
    }

    /**
     * Adds a user-defined color after all existing ones: its sortOrder is one more than the
     * largest sort_order in the table, counting inactive rows too. isDefault '0' sets it apart
     * from the seeded colors, which carry '1'.
     */
    public static HighlightColor createHighlightColor(MainActivity activity, String title, String style, String colorCode) {
        HighlightColor highlightColor = new HighlightColor();
        highlightColor.color = colorCode;
        highlightColor.isDefault = "0";
        highlightColor.title = title;
        highlightColor.dateAdded = dateTimeFormat.format(new Date());
        highlightColor.deviceId = SessionManager.getIdentifier();
        highlightColor.isActive = "1";
        highlightColor.style = style;
        highlightColor.highlightColorId = generateUuid();
        // An aggregate query returns one row even on an empty table, with MAX as NULL, which
        // Android's cursor windows read back as 0. So the first color gets 1, and with a largest
        // value of 5 the new one gets 6.
        String[] projection = {"MAX(sort_order)"};
        Cursor c = activity.getContentResolver().query(DB_Bnh.BnhTable.HIGHLIGHTCOLOR.getUri(), projection, null, null, null);
        int sortOrder = 0;
        if (c.getCount() > 0) {
            c.moveToFirst();
            sortOrder = c.getInt(0) + 1;
        }
        c.close();
        highlightColor.sortOrder = Integer.toString(sortOrder);
        Uri uri = activity.getContentResolver().insert(DB_Bnh.BnhTable.HIGHLIGHTCOLOR.getUri(), highlightColor.toContentValues());
        highlightColor.rowId = (int) ContentUris.parseId(uri);
        WebApi.syncAll(activity);
        return highlightColor;
    }

    /**
     * Follows the same steps as createCategory: a new active tag with sync_status 1, whose tagId
     * and tagUuid share one UUID and whose rowId comes from the inserted URI.
     */
    public static Tag createTag(MainActivity activity, String tag) {
        Tag label = new Tag();
        label.dateAdded = dateTimeFormat.format(new Date());
        label.isDefault = "1";
        label.isActive = "1";
        label.deviceId = SessionManager.getIdentifier();
        label.title = tag.toString();
        label.tagId = label.tagUuid = generateUuid();
        label.syncStatus = "1";
        Uri uri = activity.getContentResolver().insert(DB_Bnh.BnhTable.TAG.getUri(), label.toContentValues());
        label.rowId = (int) ContentUris.parseId(uri);
        WebApi.syncAll(activity);
        return label;
    }

    /**
     * Returns bookmarks of one record type (the bookmarkType argument, matched against
     * record_type) on a page, optionally narrowed by section and type. When tranCompVol is given,
     * only those whose location range touches or overlaps it are kept. A null bookmarkType logs an
     * error and returns an empty list.
     */
    public static ArrayList<BookmarkRecord> getBookmarksForPageRange(Context context, String pageId, String tranCompVol, String displayMode, String bookmarkType, String section,
                                                                     String subsection, boolean activeOnly) {
        if (bookmarkType == null) {
            AppLog.error("RBBookmarkService", "null bookmarktype");
            return new ArrayList<>();
        }
        String selectionClause;
        ArrayList<String> selectionArgs = new ArrayList<>();
        String filename = LibraryDataStore.getPageFilePath(context, pageId);
        // With a file path, rows are matched by filename through LIKE with the path itself as the
        // pattern, so '%' or '_' in it act as wildcards; otherwise page_id must be equal.
        if (!TextUtils.isEmpty(filename)) {
            selectionArgs.add(filename);
            selectionArgs.add(bookmarkType);
            selectionClause = "filename LIKE ? AND record_type = ?";
        } else {
            selectionArgs.add(pageId);
            selectionArgs.add(bookmarkType);
            selectionClause = "page_id = ? AND record_type = ?";
        }
        if (activeOnly) {
            selectionClause += " AND is_active = 1";
        }
        // section filters the section column and subsection the type column; either may be null to
        // skip its filter.
        if (section != null && subsection != null) {
            selectionClause += " AND section = ?";
            selectionClause += " AND type = ?";
            selectionArgs.add(section);
            selectionArgs.add(subsection);
        } else if (section != null) {
            selectionClause += " AND section = ?";
            selectionArgs.add(section);
        } else if (subsection != null) {
            selectionClause += " AND type = ?";
            selectionArgs.add(subsection);
        }
        String[] selectionArgsArray = selectionArgs.size() > 0 ? selectionArgs.toArray(new String[selectionArgs.size()]) : null;
        AppLog.debug("RBBookmarkService", "getBookmarksForPage: selection: " + selectionClause);
        AppLog.debug("RBBookmarkService", "getBookmarksForPage: selectionArgs: " + Arrays.toString(selectionArgsArray));
        Cursor cursor = context.getContentResolver().query(DB_Bnh.BnhTable.BOOKMARK.getUri(), null, selectionClause, selectionArgsArray, null);

        // Without a range every matching row is returned, in the order the provider gives.
        if (tranCompVol == null) {
            ArrayList<BookmarkRecord> out = new ArrayList<BookmarkRecord>();
            while (cursor.moveToNext()) {
                out.add(new BookmarkRecord(cursor));
            }
            cursor.close();
            return out;
        }

        // tranCompVol is 'start:end' or a single reference used as both ends, e.g. '5:10' gives 5
        // to 10 and '7' gives 7 to 7.
        String[] parts = tranCompVol.split(":");
        String refStart;
        String refEnd;
        if (parts != null && parts.length >= 2) {
            refStart = parts[0];
            refEnd = parts[1];
        } else {
            refStart = tranCompVol;
            refEnd = tranCompVol;
        }

        ArrayList<BookmarkRecord> out = new ArrayList<BookmarkRecord>();
        while (cursor.moveToNext()) {
            BookmarkRecord bookmark = new BookmarkRecord(cursor);
            // Each record's location is split the same way; a record with no location gets null
            // ends.
            String[] recordParts = bookmark.location != null ? bookmark.location.split(":") : null;
            String bmRefStart, bmRefEnd;
            if (recordParts != null && recordParts.length >= 2) {
                bmRefStart = recordParts[0];
                bmRefEnd = recordParts[1];
            } else {
                bmRefStart = bookmark.location;
                bmRefEnd = bookmark.location;
            }

            // Records with any null end fall into this empty branch and are not added.
            if (refStart == null || refEnd == null || bmRefStart == null || bmRefEnd == null) {

            } else {
                // Ends are compared as numbers built from their digits by parseDigitsToLong, so
                // '2a' and '005' compare as 2 and 5.
                Long lRef = parseDigitsToLong(refStart);
                Long hRef = parseDigitsToLong(refEnd);
                Long lBm = parseDigitsToLong(bmRefStart);
                Long hBm = parseDigitsToLong(bmRefEnd);
                // a shared endpoint or an overlap of the two ranges selects the bookmark
                if (AppUtils.nullSafeEquals(refStart, bmRefStart) || AppUtils.nullSafeEquals(refStart, bmRefEnd)
                    || AppUtils.nullSafeEquals(refEnd, bmRefStart) || AppUtils.nullSafeEquals(refEnd, bmRefEnd)) {
                        out.add(bookmark);
                } else if ((lRef.compareTo(hRef) > 0 && lRef.compareTo(hBm) < 0)) {
                    out.add(bookmark);
                } else if (hRef.compareTo(lBm) > 0 && hRef.compareTo(hBm) < 0) {
                    out.add(bookmark);
                } else if (lBm.compareTo(lRef) > 0 && lBm.compareTo(hRef) < 0) {
                    out.add(bookmark);
                } else if (hBm.compareTo(lRef) > 0 && hBm.compareTo(hRef) < 0) {
                    out.add(bookmark);
                }
            }
        }

        cursor.close();
        return out;
    }

    /**
     * Lists the active bookmarks of one record type on a page. Unlike getBookmarksForPageRange it
     * has no location filter and always requires is_active = 1. For record type 'R' only the type
     * column is filtered, by subsection, and section is ignored. A null pageId returns an empty
     * list and logs an error.
     */
    public static ArrayList<BookmarkRecord> getAllBookmarksForPage(Context context, String pageId, String filename, String navigationId, String recordType, String section, String subsection) {
        String selectionClause;
        ArrayList<String> selectionArgs = new ArrayList<>();
        String filepath = LibraryDataStore.getPageFilePath(context, pageId);
        if (!TextUtils.isEmpty(filepath)) {
            selectionArgs.add(filepath);
            selectionArgs.add(recordType);
            selectionClause = "filename LIKE ? AND record_type = ? AND is_active = 1";
        } else {
            selectionArgs.add(pageId);
            selectionArgs.add(recordType);
            selectionClause = "page_id = ? AND record_type = ? AND is_active = 1";
        }
        if (AppUtils.nullSafeEquals(recordType, "R")) {
            selectionClause += " AND type = ?";
            selectionArgs.add(subsection);
        } else if (section != null && subsection != null) {
            selectionClause += " AND section = ?";
            selectionClause += " AND type = ?";
            selectionArgs.add(section);
            selectionArgs.add(subsection);
        } else if (section != null) {
            selectionClause += " AND section = ?";
            selectionArgs.add(section);
        } else if (subsection != null) {
            selectionClause += " AND type = ?";
            selectionArgs.add(subsection);
        }
        ArrayList<BookmarkRecord> bookmarks = new ArrayList<>();
        if (pageId != null) {
            String[] selectionArgsArray = selectionArgs.size() > 0 ? selectionArgs.toArray(new String[selectionArgs.size()]) : null;

            Cursor cursor = context.getContentResolver().query(DB_Bnh.BnhTable.BOOKMARK.getUri(), null, selectionClause, selectionArgsArray, null);
            while (cursor.moveToNext()) {
                bookmarks.add(new BookmarkRecord(cursor));
            }
            cursor.close();
        }
        else {
            AppLog.error("RBBookmarkService", "allBookmarksForPage Null page ID");
        }
        return bookmarks;
    }

    /**
     * Every tag row with sync_status 1, active or not, so deactivations are returned as well as
     * new and edited tags.
     */
    public static ArrayList<Tag> getUnsyncedTags(Context context) {
        ArrayList<Tag> unsyncedTags = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(DB_Bnh.BnhTable.TAG.getUri(), null, "sync_status = 1", null, null);
        while (cursor.moveToNext()) {
            Tag tag = new Tag(cursor);
            unsyncedTags.add(tag);
        }
        cursor.close();
        return unsyncedTags;
    }

    /**
     * Same pending-sync query for highlight colors, including deactivated ones.
     */
    public static ArrayList<HighlightColor> getUnsyncedHighlightColors(Context context) {
        ArrayList<HighlightColor> unsyncedHighlightColors = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(DB_Bnh.BnhTable.HIGHLIGHTCOLOR.getUri(), null, "sync_status = 1", null, null);
        while (cursor.moveToNext()) {
            HighlightColor hc = new HighlightColor(cursor);
            unsyncedHighlightColors.add(hc);
        }
        cursor.close();
        return unsyncedHighlightColors;
    }

    /**
     * Same pending-sync query for categories, including deactivated ones.
     */
    public static ArrayList<Category> getUnsyncedCategories(Context context) {
        ArrayList<Category> unsyncedCategories = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(DB_Bnh.BnhTable.CATEGORY.getUri(), null, "sync_status = 1", null, null);
        while (cursor.moveToNext()) {
            Category kategorie = new Category(cursor);
            unsyncedCategories.add(kategorie);
        }
        cursor.close();
        return unsyncedCategories;
    }

    /**
     * Same pending-sync query for bookmarks; soft-deleted ones are included because deletion also
     * sets sync_status 1.
     */
    public static ArrayList<BookmarkRecord> getUnsyncedBookmarks(Context context) {
        ArrayList<BookmarkRecord> unsyncedBookmarks = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(DB_Bnh.BnhTable.BOOKMARK.getUri(), null, "sync_status = 1", null, null);
        while (cursor.moveToNext()) {
            BookmarkRecord bm = new BookmarkRecord(cursor);
            unsyncedBookmarks.add(bm);
        }
        cursor.close();
        return unsyncedBookmarks;
    }

    /**
     * Builds a number from the digits of stringRef, dropping every other character and any zeros
     * before the first non-zero digit. E.g. '10:05' gives 1005 and '0:05' gives 5. A string with
     * no non-zero digit gives 0. stringRef must be non-null, since its length is read first.
     */
    public static Long parseDigitsToLong(String stringRef) {
        String outstr = "";
        boolean foundNonZero = false;
        for (int i = 0; i < stringRef.length(); i++) {
            String s = "" + stringRef.charAt(i);
            try {
                // Integer.valueOf throws on a non-digit character, and the catch below turns that
                // into a skip.
                int n = Integer.valueOf(s);
                if (foundNonZero || n != 0) {
                    outstr += n;
                    foundNonZero = true;
                }
            } catch (Exception nfe) {
                // non-digit characters are skipped
            }
        }
        if (!TextUtils.isEmpty(outstr)) {
            // Long.valueOf throws when the digits exceed Long.MAX_VALUE, and that case also
            // returns 0.
            try {
                return Long.valueOf(outstr);
            } catch (Exception e) {
                return 0L;
            }
        } else {
            return 0L;
        }
    }

    /**
     * For 'Bookmark' the answer is the newest date_modified among all bookmark rows, active or
     * not. Any other type reads the preference 'PREF_KEY_LAST_SYNCED_ENTITY_' plus the type, e.g.
     * 'PREF_KEY_LAST_SYNCED_ENTITY_Tag'. Returns null when the table is empty or the preference is
     * unset.
     */
    public static String getLastSyncTime(Context context, String type) {
        String lastSync = null;
        if (AppUtils.nullSafeEquals(type, "Bookmark")) {
            Uri uri = DB_Bnh.BnhTable.BOOKMARK.getUri();
            // The sort string also carries LIMIT 1, so at most one row is read.
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, "date_modified DESC LIMIT 1");
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                lastSync = cursor.getString(cursor.getColumnIndexOrThrow("date_modified"));
            }
            cursor.close();
        } else {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            lastSync = prefs.getString("PREF_KEY_LAST_SYNCED_ENTITY_" + type, null);
        }
        return lastSync;
    }

    /**
     * Soft-deletes one bookmark by _id: is_active 0 hides it from the active-only queries and
     * sync_status 1 queues the change. The write runs directly, with no ThreadPoolTask, and the
     * reader repaints before sync starts. rowId must be non-null because it is unboxed.
     */
    public static void deleteBookmark(MainActivity activity, Integer rowId, ReaderFragment reader, String contentType, boolean applyToReader) {
        String where = "_id = ?";
        String[] selectionArgs = {Integer.toString(rowId)};
        ContentValues values = new ContentValues();
        values.put("is_active", "0");
        values.put("sync_status", "1");
        activity.getContentResolver().update(DB_Bnh.BnhTable.BOOKMARK.getUri(), values, where, selectionArgs);
        if (applyToReader && reader != null) {
                reader.applyHighlights(contentType);
        }
        WebApi.syncAll(activity);
    }

    /**
     * Deactivates a category only when no active bookmark refers to it through its category
     * column; otherwise it shows an error dialog and changes nothing. Bookmarks that are already
     * inactive do not block the removal.
     */
    public static void deleteCategory(MainActivity activity, String categoryUuid) {
        Cursor cursor = activity.getContentResolver().query(
                DB_Bnh.BnhTable.BOOKMARK.getUri(), new String[]{"_id"}, "is_active = 1 AND category = ?", new String[]{categoryUuid}, null
        );
        boolean isActive = cursor.getCount() > 0;
        cursor.close();
        if (isActive) {
            AlertHelper.showDialog(activity, R.string.error_title, R.string.category_active, R.string.ok);
        } else {
            ContentValues values = new ContentValues();
            values.put("is_active", "0");
            values.put("sync_status", "1");
            activity.getContentResolver().update(DB_Bnh.BnhTable.CATEGORY.getUri(), values, "category_id = ?", new String[]{categoryUuid});
            WebApi.syncAll(activity);
        }
    }

    /**
     * Same rule as deleteCategory, checked against the highlightcolor column of active bookmarks.
     */
    public static void deleteHighlightColor(MainActivity activity, String highlightColorId) {
        Cursor cursor = activity.getContentResolver().query(
                DB_Bnh.BnhTable.BOOKMARK.getUri(), new String[]{"_id"}, "is_active = 1 AND highlightcolor = ?", new String[]{highlightColorId}, null
        );
        boolean isActive = cursor.getCount() > 0;
        cursor.close();
        if (isActive) {
            AlertHelper.showDialog(activity, R.string.error_title, R.string.highlight_active, R.string.ok);
        } else {
            ContentValues values = new ContentValues();
            values.put("is_active", "0");
            values.put("sync_status", "1");
            activity.getContentResolver().update(DB_Bnh.BnhTable.HIGHLIGHTCOLOR.getUri(), values, "highlight_color_id = ?", new String[]{highlightColorId});
            WebApi.syncAll(activity);
        }
    }

    /**
     * Refuses while any bookmark_tags link names the tag. The link table is not filtered by an
     * active flag, so links from soft-deleted bookmarks also block it.
     */
    public static void deleteTag(MainActivity activity, String tagId) {
        Cursor cursor = activity.getContentResolver().query(
                DB_Bnh.BnhTable.BOOKMARK_TAGS.getUri(), new String[]{"bookmark_id"}, "tag_id = ?", new String[]{tagId}, null
        );
        boolean isActive = cursor.getCount() > 0;
        cursor.close();
        if (isActive) {
            AlertHelper.showDialog(activity, R.string.error_title, R.string.tag_active, R.string.ok);
        } else {
            ContentValues values = new ContentValues();
            values.put("is_active", "0");
            values.put("sync_status", "1");
            activity.getContentResolver().update(DB_Bnh.BnhTable.TAG.getUri(), values, "tag_id = ?", new String[]{tagId});
            WebApi.syncAll(activity);
        }
    }

    /**
     * Renames a tag, reactivates it and queues it for sync, then writes the whole object to the
     * row whose _id is tag.rowId.
     */
    public static Tag updateTag(MainActivity activity, String tagName, Tag tag) {
        tag.title = tagName.toString();
        tag.isActive = "1";
        tag.syncStatus = "1";
        String where = "_id = ?";
        String[] args = {Integer.toString(tag.rowId)};
        activity.getContentResolver().update(DB_Bnh.BnhTable.TAG.getUri(), tag.toContentValues(), where, args);
        WebApi.syncAll(activity);
        return tag;
    }

    /**
     * Changes only color, title and style on the object, then writes every field of it to the row
     * whose _id is highlightColor.rowId.
     */
    public static HighlightColor updateHighlightColor(MainActivity activity, String title, String hc_style, String colorCode, HighlightColor highlightColor) {
        highlightColor.color = colorCode;
        highlightColor.title = title;
        highlightColor.style = hc_style;
        String where = "_id = ?";
        String[] args = {Integer.toString(highlightColor.rowId)};
        activity.getContentResolver().update(DB_Bnh.BnhTable.HIGHLIGHTCOLOR.getUri(), highlightColor.toContentValues(), where, args);
        WebApi.syncAll(activity);
        return highlightColor;
    }

    /**
     * Renames a category the way updateTag renames a tag, reactivating it and setting syncStatus
     * '1' before the update by _id.
     */
    public static Category updateCategory(MainActivity activity, String katName, Category category) {
        category.title = katName.toString();
        category.isActive = "1";
        category.syncStatus = "1";
        String where = "_id = ?";
        String[] args = {Integer.toString(category.rowId)};
        activity.getContentResolver().update(DB_Bnh.BnhTable.CATEGORY.getUri(), category.toContentValues(), where, args);
        WebApi.syncAll(activity);
        return category;
    }

    /**
     * When more than one active color has the given title and code, the first row the query
     * returns is kept; each other one has its bookmarks repointed to it and is then deactivated.
     * With one match or none nothing changes.
     */
    private static void mergeDuplicateHighlightColors(Context context, String title, String currentColorCode) {
        Uri uri = DB_Bnh.tableUri(DB_Bnh.BnhTable.HIGHLIGHTCOLOR);
        String selection = "title = ? AND color = ? AND is_active = 1";
        String[] selectionArgs = { title, currentColorCode };
        Cursor cursor = context.getContentResolver().query(uri, null, selection, selectionArgs, null);
        if (cursor != null && cursor.getCount() > 1) {
            cursor.moveToFirst();
            String originalHcId = cursor.getString(cursor.getColumnIndexOrThrow("highlight_color_id"));
            while (cursor.moveToNext()) {
                String hcId = cursor.getString(cursor.getColumnIndexOrThrow("highlight_color_id"));
                moveHighlightColorBookmarks(context, hcId, originalHcId);
            }
        }
        IoUtils.closeCursor(cursor);
    }

    /**
     * Same folding for active tags of one title, keeping the first row; here the links in
     * bookmark_tags move rather than bookmark rows.
     */
    private static void mergeDuplicateTags(Context context, String title) {
        Uri uri = DB_Bnh.tableUri(DB_Bnh.BnhTable.TAG);
        String selection = "title = ? AND is_active = 1";
        String[] selectionArgs = { title };
        Cursor cursor = context.getContentResolver().query(uri, null, selection, selectionArgs, null);
        if (cursor != null && cursor.getCount() > 1) {
            cursor.moveToFirst();
            String originalTagId = cursor.getString(cursor.getColumnIndexOrThrow("tag_id"));
            while (cursor.moveToNext()) {
                String tagId = cursor.getString(cursor.getColumnIndexOrThrow("tag_id"));
                moveTagBookmarks(context, tagId, originalTagId);
            }
        }
        IoUtils.closeCursor(cursor);
    }

    /**
     * Same folding for active categories of one title, keeping the first row and moving bookmarks
     * onto it.
     */
    private static void mergeDuplicateCategories(Context context, String title) {
        Uri uri = DB_Bnh.tableUri(DB_Bnh.BnhTable.CATEGORY);
        String selection = "title = ? AND is_active = 1";
        String[] selectionArgs = { title };
        Cursor cursor = context.getContentResolver().query(uri, null, selection, selectionArgs, null);
        if (cursor != null && cursor.getCount() > 1) {
            cursor.moveToFirst();
            String originalCatId = cursor.getString(cursor.getColumnIndexOrThrow("category_id"));
            while (cursor.moveToNext()) {
                String catId = cursor.getString(cursor.getColumnIndexOrThrow("category_id"));
                moveCategoryBookmarks(context, catId, originalCatId);
            }
        }
        IoUtils.closeCursor(cursor);
    }

    /**
     * Repoints every bookmark using hcId to newHcId, active or not, marking those bookmarks for
     * sync, and then deactivates the color hcId.
     */
    private static void moveHighlightColorBookmarks(Context context, String hcId, String newHcId) {
        String[] selectionArgs = { hcId };
        // move all bookmarks
        Uri uri = DB_Bnh.tableUri(DB_Bnh.BnhTable.BOOKMARK);
        ContentValues values = new ContentValues();
        values.put("highlightcolor", newHcId);
        values.put("sync_status", 1);
        context.getContentResolver().update(uri,
                values,
                "highlightcolor = ?",
                selectionArgs);
        // deactivate highlight color
        uri = DB_Bnh.tableUri(DB_Bnh.BnhTable.HIGHLIGHTCOLOR);
        values = new ContentValues();
        values.put("is_active", 0);
        values.put("sync_status", 1);
        context.getContentResolver().update(uri,
                values,
                "highlight_color_id = ?",
                selectionArgs);
    }

    /**
     * Moves every bookmark_tags link from originalTagId to tagId, then deactivates originalTagId;
     * mergeDuplicateTags passes the duplicate first and the kept tag second. The moved link rows
     * get no sync flag of their own.
     */
    private static void moveTagBookmarks(Context context, String originalTagId, String tagId) {
        String[] selectionArgs = { originalTagId };
        // move all tag associations
        Uri uri = DB_Bnh.tableUri(DB_Bnh.BnhTable.BOOKMARK_TAGS);
        ContentValues values = new ContentValues();
        values.put("tag_id", tagId);
        context.getContentResolver().update(uri,
                values,
                "tag_id = ?",
                selectionArgs);
        // deactivate original tag
        uri = DB_Bnh.tableUri(DB_Bnh.BnhTable.TAG);
        values = new ContentValues();
        values.put("is_active", 0);
        values.put("sync_status", 1);
        context.getContentResolver().update(uri,
                values,
                "tag_id = ?",
                selectionArgs);
    }

    /**
     * Moves every bookmark from category originalCatId to catId and marks them for sync, then
     * deactivates originalCatId; mergeDuplicateCategories passes the duplicate first and the kept
     * category second.
     */
    private static void moveCategoryBookmarks(Context context, String originalCatId, String catId) {
        String[] selectionArgs = { originalCatId };
        // move all bookmarks
        Uri uri = DB_Bnh.tableUri(DB_Bnh.BnhTable.BOOKMARK);
        ContentValues values = new ContentValues();
        values.put("category", catId);
        values.put("sync_status", 1);
        context.getContentResolver().update(uri,
                values,
                "category = ?",
                selectionArgs);
        // deactivate category
        uri = DB_Bnh.tableUri(DB_Bnh.BnhTable.CATEGORY);
        values = new ContentValues();
        values.put("is_active", 0);
        values.put("sync_status", 1);
        context.getContentResolver().update(uri,
                values,
                "category_id = ?",
                selectionArgs);
    }

    /**
     * Folds together copies of the starter entries. Colors must match both the localized title and
     * the code seedDefaultData writes, so a color with a default title but another code is left
     * alone; categories and tags are matched by the literal titles given here.
     */
    public static void mergeDefaultDuplicates(Context context) {
        mergeDuplicateHighlightColors(context, context.getString(R.string.colors_yellow), "f9f7a9");
        mergeDuplicateHighlightColors(context, context.getString(R.string.colors_red), "f9bac7");
        mergeDuplicateHighlightColors(context, context.getString(R.string.colors_purple), "ebb8f0");
        mergeDuplicateHighlightColors(context, context.getString(R.string.colors_green), "b5f7af");
        mergeDuplicateHighlightColors(context, context.getString(R.string.colors_blue), "b3c4f0");
        mergeDuplicateCategories(context, "Category 1");
        mergeDuplicateCategories(context, "Category 2");
        mergeDuplicateTags(context, "Tag 1");
        mergeDuplicateTags(context, "Tag 2");
    }

    /**
     * Creates the starter set for each group that has none: five default colors, two categories,
     * two tags and the icon grid. Each group is checked and seeded on its own, and the result is
     * true when at least one group was written. Colors and categories count only active rows,
     * while tags and icons count any row.
     */
    public static boolean seedDefaultData(Context context) {
        boolean didSeed = false;

        // The sort argument ends in LIMIT 1, so the query only checks whether at least one row
        // exists.
        Cursor cursor = context.getContentResolver().query(DB_Bnh.BnhTable.HIGHLIGHTCOLOR.getUri(),
                new String[]{"_id"}, "is_active = 1", null, "1 LIMIT 1");
        boolean hasHCs = cursor.getCount() > 0;
        cursor.close();
        if (!hasHCs) {
            didSeed = true;
            HighlightColor highlightColor = new HighlightColor();
            highlightColor.color = "f9f7a9";
            highlightColor.isDefault = "1";
            highlightColor.title = context.getString(R.string.colors_yellow);
            highlightColor.deviceId = SessionManager.getIdentifier();
            highlightColor.isActive = "1";
            // sortOrder runs 1 to 5 in the order written here; createHighlightColor later appends
            // after the largest value.
            highlightColor.sortOrder = "1";
            highlightColor.dateAdded = dateTimeFormat.format(new Date());
            highlightColor.highlightColorId = generateUuid();
            highlightColor.syncStatus = "1";
            highlightColor.saveToDatabase(context);
            HighlightColor highlightColor2 = new HighlightColor();
            highlightColor2.color = "f9bac7";
            highlightColor2.isDefault = "1";
            highlightColor2.title = context.getString(R.string.colors_red);
            highlightColor2.deviceId = SessionManager.getIdentifier();
            highlightColor2.isActive = "1";
            highlightColor2.sortOrder = "2";
            highlightColor2.dateAdded = dateTimeFormat.format(new Date());
            highlightColor2.highlightColorId = generateUuid();
            highlightColor2.syncStatus = "1";
            highlightColor2.saveToDatabase(context);
            HighlightColor highlightColor3 = new HighlightColor();
            highlightColor3.color = "ebb8f0";
            highlightColor3.isDefault = "1";
            highlightColor3.title = context.getString(R.string.colors_purple);
            highlightColor3.deviceId = SessionManager.getIdentifier();
            highlightColor3.isActive = "1";
            highlightColor3.sortOrder = "3";
            highlightColor3.dateAdded = dateTimeFormat.format(new Date());
            highlightColor3.highlightColorId = generateUuid();
            highlightColor3.syncStatus = "1";
            highlightColor3.saveToDatabase(context);
            HighlightColor highlightColor4 = new HighlightColor();
            highlightColor4.color = "b5f7af";
            highlightColor4.isDefault = "1";
            highlightColor4.title = context.getString(R.string.colors_green);
            highlightColor4.deviceId = SessionManager.getIdentifier();
            highlightColor4.isActive = "1";
            highlightColor4.sortOrder = "4";
            highlightColor4.dateAdded = dateTimeFormat.format(new Date());
            highlightColor4.highlightColorId = generateUuid();
            highlightColor4.syncStatus = "1";
            highlightColor4.saveToDatabase(context);
            HighlightColor highlightColor5 = new HighlightColor();
            highlightColor5.color = "b3c4f0";
            highlightColor5.isDefault = "1";
            highlightColor5.title = context.getString(R.string.colors_blue);
            highlightColor5.deviceId = SessionManager.getIdentifier();
            highlightColor5.isActive = "1";
            highlightColor5.sortOrder = "5";
            highlightColor5.dateAdded = dateTimeFormat.format(new Date());
            highlightColor5.highlightColorId = generateUuid();
            highlightColor5.syncStatus = "1";
            highlightColor5.saveToDatabase(context);
        }

        // Only active categories count, so once every category is deleted the two placeholders are
        // created again on the next run.
        cursor = context.getContentResolver().query(DB_Bnh.BnhTable.CATEGORY.getUri(),
                new String[]{"_id"}, "is_active = 1", null, "1 LIMIT 1");
        boolean hasCats = cursor.getCount() > 0;
        cursor.close();
        if (!hasCats) {
            didSeed = true;
            Category category = new Category();
            category.title = context.getString(R.string.category_placeholder_1);
            category.deviceId = SessionManager.getIdentifier();
            category.isDefault = "1";
            category.dateAdded = dateTimeFormat.format(new Date());
            category.categoryUuid = generateUuid();
            category.isActive = "1";
            category.saveToDatabase(context);
            Category category2 = new Category();
            category2.title = context.getString(R.string.category_placeholder_2);
            category2.deviceId = SessionManager.getIdentifier();
            category2.isDefault = "1";
            category2.dateAdded = dateTimeFormat.format(new Date());
            category2.categoryUuid = generateUuid();
            category2.isActive = "1";
            category2.saveToDatabase(context);
        }

        // No is_active filter here, so a tag table holding only deactivated rows is not reseeded.
        cursor = context.getContentResolver().query(DB_Bnh.BnhTable.TAG.getUri(),
                new String[]{"_id"}, null, null, "1 LIMIT 1");
        boolean hasTags = cursor.getCount() > 0;
        cursor.close();
        if (!hasTags) {
            didSeed = true;
            Tag tag = new Tag();
            tag.title = context.getString(R.string.tag_placeholder_1);
            tag.deviceId = SessionManager.getIdentifier();
            tag.isDefault = "1";
            tag.dateAdded = dateTimeFormat.format(new Date());
            tag.tagUuid = generateUuid();
            tag.isActive = "1";
            tag.saveToDatabase(context);
            Tag tag2 = new Tag();
            tag2.title = context.getString(R.string.tag_placeholder_2);
            tag2.deviceId = SessionManager.getIdentifier();
            tag2.isDefault = "1";
            tag2.dateAdded = dateTimeFormat.format(new Date());
            tag2.tagUuid = generateUuid();
            tag2.isActive = "1";
            tag2.saveToDatabase(context);
        }

        cursor = context.getContentResolver().query(DB_Bnh.BnhTable.ICON.getUri(),
                new String[]{"_id"}, null, null, "1 LIMIT 1");
        boolean hasIcons = cursor.getCount() > 0;
        cursor.close();
        if (!hasIcons) {
            // 8 icon names times 3 colors give 24 icon records, each keyed 'name_color', e.g.
            // 'icon01_red'; name, resourceName and iconKey all hold that key.
            String[] iconNames = { "icon01", "icon02", "icon03", "icon04", "asterix", "circle", "exclamation", "questionmark" };
            String[] colorNames = { "red", "blue", "black" };
            for (String icon : iconNames) {
                for (String color : colorNames) {
                    IconRecord ikon = new IconRecord();
                    ikon.name = ikon.resourceName = ikon.iconKey = String.format("%s_%s", icon, color);
                    ikon.save(context);
                }
            }
            didSeed = true;
        }

        return didSeed;
    }

    /**
     * Builds the table of default titles on its first call and returns the same instance
     * afterwards; it holds the two tag titles, the two category titles and the five color titles,
     * in English.
     */
    public static StringTable getDefaultTags() {
        if (defaultTags == null) {
            defaultTags = new StringTable();
            defaultTags.putDefault("Tag 1");
            defaultTags.putDefault("Tag 2");
            defaultTags.putDefault("Category 1");
            defaultTags.putDefault("Category 2");
            defaultTags.putDefault("Yellow");
            defaultTags.putDefault("Red");
            defaultTags.putDefault("Purple");
            defaultTags.putDefault("Green");
            defaultTags.putDefault("Blue");
        }
        return defaultTags;
    }

    /**
     * Random (version 4) UUID in its standard 36-character text form, used as the identity of new
     * bookmarks, colors, categories and tags.
     */
    public static String generateUuid() {
        return UUID.randomUUID().toString();
    }
}
