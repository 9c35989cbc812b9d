/*
 * Shows a sidebar list of bookmark records from the app's content provider, filtered by fragment
 * arguments and ordered by whichever of four radio options is checked. onRestoreManagedState reads
 * the arguments, wires the header button and radio listeners, loads the icon table and starts a
 * date-ordered load. Each load method queries on a background task, fills a BookmarkAdapter and
 * sets it on the list. The adapter builds each row's label, icon, date and click handlers. It
 * reads shared fields (icons, showDate, todayText) when each row is bound, and a delete from a
 * row's popup reruns refresh so the current ordering is kept.
 */
package com.dormedex.digitallibrary;

import R.AppUtils;
import R.DateFormats;

import support.BackgroundTask;
import app.ui.SectionedArrayAdapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import app.data.BookmarkService;
import app.data.ContentHelper;
import app.data.LibraryDataStore;
import app.ui.binding.RadioListBinding;
import app.model2.BookmarkRecord;
import app.model2.IconRecord;

import com.dormedex.digitallibrary.db.DB_Bnh;
import com.zenrirex.app.managed.CustomManagedFragment;
import com.zenrirex.widget.AutoButton;
import com.zenrirex.widget.AutoImageButton;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

/**
 * The binding field is set in onCreateManagedView and is read by onRestoreManagedState, refresh
 * and every load method, so the view must exist before any of them runs.
 */
public class SidebarBookmarkFragment extends AppFragment2 {

    /**
     * Handles the header's action button by going back; a click from a view with any other id does
     * nothing.
     */
    private class ButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (view.getId() == 2131297206) {
                navigateBack();
            }

        }
    }

    /**
     * The list adapter holds section header strings and BookmarkRecord items; item rows are built
     * by createItemView, which reads the outer fragment's icons, showDate and todayText at bind
     * time.
     */
    class BookmarkAdapter extends SectionedArrayAdapter {

        /**
         * Builds one row: a label whose format depends on file extension, volume type and record
         * type, split across two subtitle lines; an icon; the date or time added; and click, edit
         * and long-press handlers.
         */
        public View createItemView(final BookmarkRecord mRecord, LayoutInflater inflater, ViewGroup root) {
            View ret = inflater.inflate(R.layout.card_bookmark_item_layout, root, false);
            AutoButton btn = ret.findViewById(R.id.card);
            ImageView iv = ret.findViewById(R.id.icon);
            TextView tv = ret.findViewById(R.id.title);
            TextView tv2 = ret.findViewById(R.id.subtitle1);
            TextView tv3 = ret.findViewById(R.id.subtitle2);
            AutoImageButton btnEdit = ret.findViewById(R.id.btnEdit);

            // The time line and the first subtitle use one typeface and the second subtitle
            // another, each loaded through mainActivity.
            if (tv != null) {
                tv.setTypeface(mainActivity.loadTypeface("Arial.ttf"));
                tv.setIncludeFontPadding(true);
            }
            if (tv2 != null) {
                tv2.setTypeface(mainActivity.loadTypeface("Arial.ttf"));
                tv2.setIncludeFontPadding(true);
            }
            if (tv3 != null) {
                tv3.setTypeface(mainActivity.loadTypeface("SHEAHN__.ttf"));
                tv3.setIncludeFontPadding(true);
            }

            String str;

            String recType = mRecord.recordType;

            // The extension is the text after the last dot, or the whole name when there is no
            // dot. For example, "a.b.pdf" gives "pdf". A record without a file name (one synced
            // from elsewhere) has no extension.
            String[] fnts = (mRecord.filename == null ? "" : mRecord.filename).split("\\.");
            String extension = fnts[fnts.length - 1];

            // Underscores become spaces before title-casing, so "bava_kamma" is shown in the form
            // "Bava Kamma". String.valueOf turns a null name into the text "null".
            String formattedVolName = AppUtils.toTitleCase(String.valueOf(mRecord.volumeTractateName).replace("_", " "));
            // A record whose book was missing when it was made has no sku (see fillBookmarkMetadata).
            String volType = mRecord.sku == null ? null : LibraryDataStore.getVolumeType(mainActivity, mRecord.sku);

            // The branches are checked in a fixed order: pdf files first, whatever their volume
            // type, then mishnah, then chumash, then everything else. For pdf, " - tocName2" is
            // added only when tocName2 is non-empty and differs from chapter. For example, chapter
            // "5" with tocName2 "5" gives just "Name 5".
            if (AppUtils.nullSafeEquals(extension, "pdf")) {
                if (!TextUtils.isEmpty(mRecord.tocName2) && !AppUtils.nullSafeEquals(mRecord.chapter, mRecord.tocName2)) {
                    str = String.format("%s %s - %s", formattedVolName, mRecord.chapter, mRecord.tocName2);
                } else {
                    str = String.format("%s %s", formattedVolName, mRecord.chapter);
                }
            }
            else if (AppUtils.nullSafeEquals(volType, "mishnah")) {
                // The compact "Name chapter:mishnah" form is built only from a filename of exactly
                // 20 characters; any other length uses the plain name, chapter and tocName2.
                if (mRecord.filename == null || mRecord.filename.length() != 20) {
                    str = String.format("%s %s %s", mRecord.volumeTractateName, mRecord.chapter, mRecord.tocName2);
                } else {
                    // Characters at indexes 11–12 hold the chapter and 14–15 the mishnah. For
                    // example "03" and "12" give "Name 3:12". Locale.US keeps the digits ASCII.
                    String chapterNum = mRecord.filename.substring(11, 13);
                    String mishnahNum = mRecord.filename.substring(14, 16);
                    // If either parsed number is not positive, the row falls back to the plain
                    // format instead of showing a 0.
                    if (AppUtil.parseIntOrDefault(chapterNum) <= 0 || AppUtil.parseIntOrDefault(mishnahNum) <= 0) {
                        str = String.format("%s %s %s", mRecord.volumeTractateName, mRecord.chapter, mRecord.tocName2);
                    } else {
                        str = String.format(Locale.US, "%s %d:%d",
                                mRecord.volumeTractateName,
                                AppUtil.parseIntOrDefault(chapterNum),
                                AppUtil.parseIntOrDefault(mishnahNum));
                    }
                }
            }
            else if ("chumash".equals(volType)) {
                // A chumash label is chapter, tocName2 and an optional suffix taken from the third
                // dash-separated part of sectionCode. The suffix is added only for non-Hebrew
                // location ids on records that are not type "R".
                boolean isHebrewId = ContentHelper.isHebrewId(mRecord.location);
                String[] strSplitKsuffix = mRecord.sectionCode == null ? null : mRecord.sectionCode.split("-");
                String suffixText;

                if (!isHebrewId && !recType.equals("R") && AppUtils.lengthOf(strSplitKsuffix) > 2) {
                    String suffixPart = (String) AppUtils.getArrayItem(strSplitKsuffix, 2);
                    // Locations containing "-org-" or "-heb-", or records with origin "O", get the
                    // suffix written through numbersToText; all others get it as an integer. For
                    // example sectionCode "a-b-4" gives ", 4".
                    if (mRecord.location.contains("-org-") || mRecord.location.contains("-heb-") || mRecord.origin.equals("O")) {
                        suffixText = String.format(", %s", ContentHelper.numbersToText(suffixPart));
                    } else {
                        suffixText = String.format(Locale.US, ", %d", AppUtil.parseIntOrDefault(suffixPart));
                    }
                    // A suffix of zero stands for the introduction and is replaced by " " plus the
                    // localized introduction text, with no comma. For "-org-" and "-heb-"
                    // locations the text comes from the Hebrew content-type replacement instead.
                    if (", 0".equals(suffixText)) {
                        Context cntxt = getContext();
                        Object[] formatArgs = new Object[1];
                        if (!mRecord.location.contains("-org-") && !mRecord.location.contains("-heb-")) {
                            suffixPart = cntxt.getString(R.string.introduction);
                        } else {
                            suffixPart = ContentHelper.stringByReplacingContentTypesWithHebrew("introduction");
                        }
                        formatArgs[0] = suffixPart;
                        suffixText = String.format(" %s", formatArgs);
                    }
                } else {
                    suffixText = "";
                }
                str = String.format("%s %s%s", mRecord.chapter, mRecord.tocName2, suffixText);
            } else {
                // The TANACH and RAMBAM skus use the raw volume name, chapter and tocName2. Other
                // volumes use the title-cased name, section and tocName2 with "pg" removed, so
                // "pg12" gives "12". For Hebrew volumes that page is passed through
                // parsePageReference.
                if (AppUtils.nullSafeEquals(mRecord.sku, "TANACH") || AppUtils.nullSafeEquals(mRecord.sku, "RAMBAM")) {
                    str = String.format("%s %s %s", mRecord.volumeTractateName, mRecord.chapter, mRecord.tocName2);
                } else {
                    boolean isHebrewVol = mRecord.sku != null && LibraryDataStore.isHebrewVolume(mainActivity, mRecord.sku);
                    String pageRef = String.valueOf(mRecord.tocName2).replace("pg", "");
                    if (isHebrewVol) {
                        pageRef = ContentHelper.parsePageReference(pageRef);
                    }
                    str = String.format("%s %s %s", formattedVolName, mRecord.section, pageRef);
                }
            }
            // Highlights (type "R") override the label chosen above. An xhtml file becomes
            // "tocName1 - volume name". Other non-pdf files whose origin is not "O" get the page
            // format, plus the note on a second line when there is one. Pdf and origin-"O"
            // highlights keep the earlier label.
            if (mRecord.recordType.equals("R")) {
                if (extension.equals("xhtml")) {
                    str = String.format("%s - %s", mRecord.tocName1, mRecord.volumeTractateName);
                }
                else if (!extension.equals("pdf") && !mRecord.origin.equals("O")) {
                    String page = String.valueOf(mRecord.tocName2).replace("pg", "");
                    str = String.format("%s %s %s", formattedVolName, mRecord.section, page);
                    if (mRecord.note != null) {
                        str = String.format("%s\n%s", str, mRecord.note);
                    }
                }
            }

            // Types "B", "N" and "H" always carry the note as the label's second line.
            if ((recType.equals("B") || recType.equals("N")) || recType.equals("H")) {
                str = String.format("%s\n%s", str, mRecord.note);
            }


            // The first line of the label goes to subtitle1. A second line, if any, goes to
            // subtitle2, which is otherwise hidden. Any further lines are not shown.
            String[] strArr = str.split("\n");
            if (strArr.length > 0) {
                tv2.setText(strArr[0]);
                if (strArr.length > 1) {
                    tv3.setVisibility(View.VISIBLE);
                    tv3.setText(strArr[1]);
                } else {
                    tv3.setVisibility(View.GONE);
                }
            }

            // The icon is chosen in priority order: highlight colour, then a stored iconKey, then
            // a default for the record type.
            if (mRecord.getHighlightColor(mainActivity) != null) {
                iv.setVisibility(View.VISIBLE);
                String hcolor = mRecord.getHighlightColor(mainActivity).color;
                // A colour stored without "#" gets one added, so "FFFF00" becomes "#FFFF00" for
                // Color.parseColor. If parsing fails, the error is logged and the icon stays
                // visible with its previous image.
                if (!hcolor.startsWith("#")) {
                    hcolor = "#" + mRecord.getHighlightColor(mainActivity).color;
                }
                try {
                    iv.setImageDrawable(new ColorDrawable(Color.parseColor(hcolor)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // A non-empty iconKey is matched by a linear search of the icons list, and the
                // first match wins. Its drawable is looked up by resource name at run time. If no
                // icon matches, the view stays visible without a new image being set.
                if (mRecord.iconKey != null && mRecord.iconKey.length() > 0) {
                    iv.setVisibility(View.VISIBLE);
                    IconRecord icn = null;
                    Iterator it = icons.iterator();
                    while (true) {
                        if (it.hasNext()) {
                            IconRecord iconRecord = (IconRecord) it.next();
                            if (AppUtils.nullSafeEquals(iconRecord.iconKey, mRecord.iconKey)) {
                                icn = iconRecord;
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                    if (icn != null) {
                        int resId = getResources().getIdentifier(icn.resourceName, "drawable", getContext().getPackageName());
                        iv.setImageResource(resId);
                    }
                } else if (AppUtils.nullSafeEquals(mRecord.recordType, "R")) {
                    iv.setImageResource(R.drawable.highlighter);
                } else if (AppUtils.nullSafeEquals(mRecord.recordType, "B")) {
                    iv.setImageResource(R.drawable.favorite);
                } else {
                    iv.setVisibility(View.GONE);
                }
            }

            // The stored timestamp is parsed with the shared dateTimeFormat. When showDate is set,
            // the text reads "date, time", and a date equal to todayText is replaced by the
            // localized "today". If parsing fails, the error is logged and the text is left as
            // inflated.
            String dateAdded = mRecord.dateAdded;
            try {

                Date mDate = DateFormats.dateTimeFormat.parse(dateAdded);
                String ds = "";
                if (showDate) {
                    String date = DateFormats.getDateFormat(mainActivity).format(mDate);
                    if (date.equals(todayText)) {
                        date = mainActivity.getString(R.string.today);
                    }
                    ds = date + ", ";
                }
                tv.setText(ds + DateFormats.getTimeFormat(mainActivity).format(mDate));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            final BookmarkRecord finalRecord = mRecord;
            // Highlights have no edit button, and tapping the card opens the highlight in the
            // reader and closes the sidebar.
            if (AppUtils.nullSafeEquals(mRecord.recordType, "R")) {
                btnEdit.setVisibility(View.GONE);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mainActivity.openBookmark(finalRecord, true);
                        mainActivity.closeSidebar();
                    }
                });
            }
            else {
                // For other types the edit button opens the record in the reader, while tapping
                // the card pushes BookmarkEditFragment with the row id passed as a string.
                btnEdit.setVisibility(View.VISIBLE);
                btnEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mainActivity.openBookmark(finalRecord, true);
                        mainActivity.closeSidebar();
                    }
                });
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Bundle args = new Bundle();
                        args.putString("ARG_KEY_BOOKMARK_ID", Integer.toString(finalRecord.rowId));
                        pushFragmentClass(BookmarkEditFragment.class, args);
                    }
                });
            }
            // A long press on any row shows a popup with a single Delete item (id 1). Returning
            // true consumes the long press, so the normal click does not also fire.
            btn.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    PopupMenu popupMenu = new PopupMenu(mainActivity, view);
                    Menu menu = popupMenu.getMenu();
                    menu.add(Menu.NONE, 1, Menu.NONE, R.string.delete);
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            int itemId = menuItem.getItemId();
                            // Any item other than Delete is ignored but still reported as handled.
                            if (itemId != 1) {
                                return true;
                            }
                            // After the delete, refresh reloads the whole list with the currently
                            // checked ordering, so the removed row disappears.
                            BookmarkService.deleteBookmark(mainActivity, finalRecord.rowId, null, null, false);
                            refresh();
                            return true;
                        }
                    });
                    popupMenu.show();
                    return true;
                }
            });
            return ret;
        }

        public BookmarkAdapter() {
            // Passes the activity, an item layout id and the section header layout to the base
            // adapter.
            super(SidebarBookmarkFragment.this.mainActivity, 2131493011, R.layout.section_header);
        }

        /**
         * The base adapter calls this for non-header entries. The cast means only BookmarkRecord
         * objects may be added as items.
         */
        @Override
        public View getItemView(Object obj, LayoutInflater inflater, ViewGroup root) {
            BookmarkRecord mRecord = (BookmarkRecord) obj;
            return createItemView(mRecord, inflater, root);
        }
    }

    /**
     * Loads the newest records first, with a header for each day. showDate is cleared because the
     * headers already carry the date, so each row shows only the time.
     */
    private void loadByDate() {
        BackgroundTask<Void, Void, BookmarkAdapter> loaderTask = new BackgroundTask<Void, Void, BookmarkAdapter>() {
            @Override
            protected BookmarkAdapter loadInBackground(Void... voidArr) {
                Uri mUri;
                Cursor aCursor;

                showDate = false;
                // A tag id takes precedence and uses the raw join. Otherwise at most one filter
                // applies, in the priority recordType, highlightColor, category, and "1" matches
                // every row. Inactive rows are always excluded. For example, recordType "B" with a
                // category set gives "record_type = ? AND is_active = 1".
                if (SidebarBookmarkFragment.this.tagId == null) {
                    String[] sArgs = null;
                    String where = "1";
                    if (SidebarBookmarkFragment.this.recordType != null) {
                        sArgs = new String[1];
                        sArgs[0] = SidebarBookmarkFragment.this.recordType;
                        where = "record_type = ?";
                    } else if (SidebarBookmarkFragment.this.highlightColor != null) {
                        sArgs = new String[1];
                        sArgs[0] = SidebarBookmarkFragment.this.highlightColor;
                        where = "highlightcolor = ?";
                    } else if (SidebarBookmarkFragment.this.category != null) {
                        sArgs = new String[1];
                        sArgs[0] = SidebarBookmarkFragment.this.category;
                        where = "category = ?";
                    }
                    where = where + " AND is_active = 1";
                    mUri = DB_Bnh.BnhTable.BOOKMARK.getUri();
                    String sortOrder = "date_added DESC";
                    aCursor = SidebarBookmarkFragment.this.mainActivity.getContentResolver().query(mUri, null, where, sArgs, sortOrder);
                } else {
                    String[] sArgs2 = null;
                    sArgs2 = new String[]{SidebarBookmarkFragment.this.tagId};
                    // The raw-query URI takes the whole SQL statement as its selection, with the
                    // tag id as the only argument. The join keeps bookmarks linked to that tag,
                    // and the ordering lives inside the SQL, so the sort argument is null.
                    mUri = DB_Bnh.RAW_QUERY_URI;
                    String sql = "SELECT * FROM bookmark JOIN bookmark_tags WHERE tag_id = ? AND bookmark_tags.bookmark_id = bookmark.bookmark_id AND bookmark.is_active = 1 ORDER BY " + "date_added DESC";
                    aCursor = SidebarBookmarkFragment.this.mainActivity.getContentResolver().query(mUri, null, sql, sArgs2, null);;
                }

                // All rows are read into records before the cursor is closed. A null cursor yields
                // an empty adapter.
                ArrayList<BookmarkRecord> bookmarks = new ArrayList<>();
                if (aCursor != null) {
                    while (aCursor.moveToNext()) {
                        bookmarks.add(new BookmarkRecord(aCursor));
                    }
                    aCursor.close();
                }

                // A header row is added whenever the day changes
                String currentDate = null;
                BookmarkAdapter adapter = new BookmarkAdapter();
                // Because rows arrive in descending date order, each day's records are consecutive
                // and get one header. For example, two records from today and three from yesterday
                // give a "today" header, two rows, then yesterday's date and three rows. A record
                // whose date fails to parse is skipped entirely.
                for (BookmarkRecord record : bookmarks) {
                    try {
                        String dateAdded = record.dateAdded;
                        Date date = DateFormats.dateTimeFormat.parse(dateAdded);
                        String dt = DateFormats.getDateFormat(mainActivity).format(date);
                        if (dt.equals(todayText)) {
                            dt = mainActivity.getString(R.string.today);
                        }
                        if (!AppUtils.nullSafeEqualsOrDefault(dt, currentDate, false)) {
                            currentDate = dt;
                            adapter.addHeader(currentDate);
                        }
                        adapter.add(record);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                }
                return adapter;
            }

            @Override
            protected void showResults(BookmarkAdapter adapter) {
                if (adapter != null) {
                    binding.list.setAdapter(adapter);
                }
            }
        };
        // The title, sort-index and volume queries are sorted whether or not a tag is set. Tag
        // queries carry their ORDER BY in the raw SQL.
        loaderTask.executeUrgent((Void) null);
    }

    /**
     * Orders records by title, then by date added, with no headers. showDate is set before the
     * task starts so each row shows its full date.
     */
    private void loadByTitle() {
        showDate = true;
        BackgroundTask<Void, Void, BookmarkAdapter> loaderTask = new BackgroundTask<Void, Void, BookmarkAdapter>() {
            @Override
            protected BookmarkAdapter loadInBackground(Void... voidArr) {
                Cursor aCursor;

                if (SidebarBookmarkFragment.this.tagId == null) {
                    String[] sArgs = null;
                    String where = "1";
                    if (SidebarBookmarkFragment.this.recordType != null) {
                        sArgs = new String[]{SidebarBookmarkFragment.this.recordType};
                        where = "record_type = ?";
                    } else if (SidebarBookmarkFragment.this.highlightColor != null) {
                        sArgs = new String[]{SidebarBookmarkFragment.this.highlightColor};
                        where = "highlightcolor = ?";
                    } else if (SidebarBookmarkFragment.this.category != null) {
                        sArgs = new String[]{SidebarBookmarkFragment.this.category};
                        where = "category = ?";
                    }
                    where = where + " AND is_active = 1";
                    Uri mUri = DB_Bnh.BnhTable.BOOKMARK.getUri();
                    String sortOrder = "title, date_added";
                    aCursor = SidebarBookmarkFragment.this.mainActivity.getContentResolver().query(mUri, null, where, sArgs, sortOrder);
                } else {
                    String[] sArgs = new String[]{SidebarBookmarkFragment.this.tagId};
                    String sql = "SELECT * FROM bookmark JOIN bookmark_tags WHERE tag_id = ? AND bookmark_tags.bookmark_id = bookmark.bookmark_id AND bookmark.is_active = 1 ORDER BY bookmark.title, bookmark.date_added";
                    aCursor = SidebarBookmarkFragment.this.mainActivity.getContentResolver().query(DB_Bnh.RAW_QUERY_URI, null, sql, sArgs, null);
                }

                ArrayList<BookmarkRecord> bookmarks = new ArrayList<>();
                if (aCursor != null) {
                    while (aCursor.moveToNext()) {
                        bookmarks.add(new BookmarkRecord(aCursor));
                    }
                    aCursor.close();
                }

                // Records are added flat, in query order, with no section headers.
                BookmarkAdapter adapter = new BookmarkAdapter();
                for (BookmarkRecord record : bookmarks) {
                    adapter.add(record);
                }
                return adapter;
            }

            @Override
            protected void showResults(BookmarkAdapter adapter) {
                if (adapter != null) {
                    binding.list.setAdapter(adapter);
                }
            }
        };
        loaderTask.executeUrgent((Void) null);

    }

    /**
     * Orders records by sort_index ascending, with ties newest first. The list is flat and each
     * row shows its full date.
     */
    private void loadBySortIndex() {
        showDate = true;
        BackgroundTask<Void, Void, BookmarkAdapter> loaderTask = new BackgroundTask<Void, Void, BookmarkAdapter>() {
            @Override
            protected BookmarkAdapter loadInBackground(Void... voidArr) {
                Cursor aCursor;

                if (SidebarBookmarkFragment.this.tagId == null) {
                    String[] sArgs = null;
                    String where = "1";
                    if (SidebarBookmarkFragment.this.recordType != null) {
                        sArgs = new String[]{SidebarBookmarkFragment.this.recordType};
                        where = "record_type = ?";
                    } else if (SidebarBookmarkFragment.this.highlightColor != null) {
                        sArgs = new String[]{SidebarBookmarkFragment.this.highlightColor};
                        where = "highlightcolor = ?";
                    } else if (SidebarBookmarkFragment.this.category != null) {
                        sArgs = new String[]{SidebarBookmarkFragment.this.category};
                        where = "category = ?";
                    }
                    where = where + " AND is_active = 1";
                    Uri mUri = DB_Bnh.BnhTable.BOOKMARK.getUri();
                    String sortOrder = "sort_index ASC, date_added DESC";
                    aCursor = SidebarBookmarkFragment.this.mainActivity.getContentResolver().query(mUri, null, where, sArgs, sortOrder);
                } else {
                    String[] sArgs = new String[]{SidebarBookmarkFragment.this.tagId};
                    String sql = "SELECT * FROM bookmark JOIN bookmark_tags WHERE tag_id = ? AND bookmark_tags.bookmark_id = bookmark.bookmark_id AND bookmark.is_active = 1 ORDER BY bookmark.sort_index ASC, bookmark.date_added DESC";
                    aCursor = SidebarBookmarkFragment.this.mainActivity.getContentResolver().query(DB_Bnh.RAW_QUERY_URI, null, sql, sArgs, null);
                }

                ArrayList<BookmarkRecord> bookmarks = new ArrayList<>();
                if (aCursor != null) {
                    while (aCursor.moveToNext()) {
                        bookmarks.add(new BookmarkRecord(aCursor));
                    }
                    aCursor.close();
                }

                BookmarkAdapter adapter = new BookmarkAdapter();
                for (BookmarkRecord record : bookmarks) {
                    adapter.add(record);
                }
                return adapter;
            }

            @Override
            protected void showResults(BookmarkAdapter adapter) {
                if (adapter != null) {
                    binding.list.setAdapter(adapter);
                }
            }
        };
        loaderTask.executeUrgent((Void) null);
    }

    /**
     * Orders records by volume name, toc_name2 and date added, and adds a header each time the
     * volume name changes. Since the rows are sorted by that name, each volume appears under a
     * single header.
     */
    private void loadByVolume() {
        showDate = true;
        BackgroundTask<Void, Void, BookmarkAdapter> loaderTask = new BackgroundTask<Void, Void, BookmarkAdapter>() {
            @Override
            protected BookmarkAdapter loadInBackground(Void... voidArr) {
                Uri mUri;
                Cursor aCursor;

                if (SidebarBookmarkFragment.this.tagId == null) {
                    String[] sArgs = null;
                    String where = "1";
                    if (SidebarBookmarkFragment.this.recordType != null) {
                        sArgs = new String[]{SidebarBookmarkFragment.this.recordType};
                        where = "record_type = ?";
                    } else if (SidebarBookmarkFragment.this.highlightColor != null) {
                        sArgs = new String[]{SidebarBookmarkFragment.this.highlightColor};
                        where = "highlightcolor = ?";
                    } else if (SidebarBookmarkFragment.this.category != null) {
                        sArgs = new String[]{SidebarBookmarkFragment.this.category};
                        where = "category = ?";
                    }
                    where = where + " AND is_active = 1";
                    mUri = DB_Bnh.BnhTable.BOOKMARK.getUri();
                    String sortOrder = "volume_tractate_name, toc_name2, date_added";
                    aCursor = SidebarBookmarkFragment.this.mainActivity.getContentResolver().query(mUri, null, where, sArgs, sortOrder);
                } else {
                    String[] sArgs = new String[]{SidebarBookmarkFragment.this.tagId};
                    String sql = "SELECT * FROM bookmark JOIN bookmark_tags WHERE tag_id = ? AND bookmark_tags.bookmark_id = bookmark.bookmark_id AND bookmark.is_active = 1 ORDER BY bookmark.volume_tractate_name, bookmark.toc_name2, bookmark.date_added";
                    aCursor = SidebarBookmarkFragment.this.mainActivity.getContentResolver().query(DB_Bnh.RAW_QUERY_URI, null, sql, sArgs, null);
                }

                ArrayList<BookmarkRecord> bookmarks = new ArrayList<>();
                if (aCursor != null) {
                    while (aCursor.moveToNext()) {
                        bookmarks.add(new BookmarkRecord(aCursor));
                    }
                    aCursor.close();
                }

                String currentVolume = null;
                BookmarkAdapter adapter = new BookmarkAdapter();
                for (BookmarkRecord record : bookmarks) {
                    String volume = record.volumeTractateName;
                    if (!AppUtils.nullSafeEqualsOrDefault(volume, currentVolume, false)) {
                        currentVolume = volume;
                        adapter.addHeader(currentVolume);
                    }
                    adapter.add(record);
                }
                return adapter;
            }

            @Override
            protected void showResults(BookmarkAdapter adapter) {
                if (adapter != null) {
                    binding.list.setAdapter(adapter);
                }
            }
        };
        loaderTask.executeUrgent((Void) null);
    }

    /**
     * Reloads using whichever radio option is checked, testing them in the order 1, 2, 4, 3. If
     * none is checked, nothing is reloaded.
     */
    final void refresh() {
        if (binding.option1.isChecked()) {
            loadByDate();
        } else if (binding.option2.isChecked()) {
            loadByTitle();
        } else if (binding.option4.isChecked()) {
            loadByVolume();
        } else if (binding.option3.isChecked()) {
            loadBySortIndex();
        }
    }

    /**
     * Reads the whole icon table synchronously on the calling thread and replaces the icons list.
     * createItemView searches this list, so it must be filled before rows are bound.
     */
    private void loadIcons() {
        icons = new ArrayList<IconRecord>();
        Cursor aCursor = mainActivity.getContentResolver().query(DB_Bnh.BnhTable.ICON.getUri(), null, null, null, null);
        if (aCursor != null) {
            while (aCursor.moveToNext()) {
                icons.add(new IconRecord(aCursor));
            }
            aCursor.close();
        }

    }

    /**
     * Wires the header button, captures today's formatted date, reads the arguments, sets the
     * title, attaches the radio listeners, then loads icons and the first list.
     */
    @Override
    protected void onRestoreManagedState(Bundle b, CustomManagedFragment.StateFlags flags) {
        super.onRestoreManagedState(b, flags);
        binding.header.actionButton.setOnClickListener(new ButtonClickListener());

        // Computed once here; each row's and header's formatted date is compared against it to
        // show "today".
        todayText = DateFormats.getDateFormat(mainActivity).format(new Date());

        // Missing argument keys leave the matching fields null, which turns that filter off.
        if (getArguments() != null) {
            title = getArguments().getString("ARG_KEY_TITLE");
            recordType = getArguments().getString("ARG_KEY_TYPE");
            highlightColor = getArguments().getString("ARG_KEY_COLOR");
            category = getArguments().getString("ARG_KEY_CAT");
            tagId = getArguments().getString("ARG_KEY_TAG");
        }

        // An explicit title wins; otherwise the title follows the record type. Highlights also
        // disable the by-title option and grey it out.
        if (title != null) {
            binding.header.titleText.setText(title);
        } else if (AppUtils.nullSafeEquals(recordType, "R")) {
            binding.header.titleText.setText(R.string.highlights);
            binding.option2.setEnabled(false);
            binding.option2.setTextColor(Color.LTGRAY);
        } else if (AppUtils.nullSafeEquals(recordType, "B")) {
            binding.header.titleText.setText(R.string.bookmarks);
        } else if (AppUtils.nullSafeEquals(recordType, "N")) {
            binding.header.titleText.setText(R.string.notes);
        } else if (AppUtils.nullSafeEquals(recordType, "H")) {
            binding.header.titleText.setText(R.string.history);
        } else {
            binding.header.titleText.setText(R.string.app_name);
        }

        // Acts only when a button becomes checked, so switching options in the radio group
        // triggers one load, not a second one for the button being unchecked.
        CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    if (compoundButton.equals(binding.option1)) {
                        loadByDate();
                    } else if (compoundButton.equals(binding.option2)) {
                        loadByTitle();
                    } else if (compoundButton.equals(binding.option4)) {
                        loadByVolume();
                    } else if (compoundButton.equals(binding.option3)) {
                        loadBySortIndex();
                    }
                }
            }
        };

        binding.option1.setOnCheckedChangeListener(listener);
        binding.option2.setOnCheckedChangeListener(listener);
        binding.option4.setOnCheckedChangeListener(listener);
        binding.option3.setOnCheckedChangeListener(listener);

        // Icons are loaded before the first list, and the first list always loads by date.
        loadIcons();
        loadByDate();
    }

    @Override
    public String getScreenTitle() {
        return "SidebarBNHListFragment";
    }

    @Override
    public String getScreenName() {
        return "SidebarBNHListFragment";
    }

    @Override
    protected View onCreateManagedView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = RadioListBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    /**
     * The record-type filter; it also chooses the header title and which default icon and click
     * behaviour rows get.
     */
    private String recordType;
    /**
     * The highlight-colour filter, used only when no record type is given.
     */
    private String highlightColor;
    /**
     * The category filter, used only when neither record type nor colour is given.
     */
    private String category;
    private String title;
    /**
     * When set, it replaces all other filters with a tag join.
     */
    private String tagId;
    /**
     * The icon rows filled by loadIcons and searched by iconKey in createItemView.
     */
    private ArrayList icons;
    private RadioListBinding binding;
    /**
     * Today's date in the display format, captured in onRestoreManagedState.
     */
    private String todayText;
    /**
     * Whether rows show the date before the time. It is false only for the date-grouped list.
     */
    private boolean showDate;
}
