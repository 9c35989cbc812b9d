package com.dormedex.digitallibrary;
import R.AppUtils;

import android.database.Cursor;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;

import app.data.AppState;
import app.data.BookmarkService;
import app.highlight.PopUpHtmlView;
import app.highlight.PopUpView;
import app.model2.BookmarkRecord;
import app.model2.Phrase;
import app.model2.PopUpStyle;
import R.IoUtils;

import com.dormedex.digitallibrary.db.DB_Bnh;
import com.dormedex.digitallibrary.leaf.VilnaPdfView;
import com.zenrirex.widget.CenteredAutoResizeTextView;
import com.zenrirex.widget.CustomWebView;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;

public class ReaderFragment extends AppFragment2 {

    private ArrayList filteredPhrases;
    private ArrayList secondaryPhrases;
    private JSONArray chumashJson;
    private JSONArray metaDataJson;

    PopUpBNHView bnhPopUp3;

    public PopUpHtmlView translationWebView;
    public PopUpHtmlView footnoteWebView;
    public PopUpView contentView2;

    public boolean footnoteMode;
    public boolean showTranslation;
    public boolean hasTranslationPane;
    public boolean hasNotes;
    private boolean isLoading;
    public boolean boldTitle;
    public boolean isNightMode;
    public boolean autoOpen;

    private CenteredAutoResizeTextView titleText;

    private ImageView coverImage;
    private View loadingView;
    private ArrayList bookList;
    private ArrayList extraItems;
    private ArrayList linksList;
    private ArrayList commentsList;
    private ArrayList bookmarks;
    private ArrayList highlightList;
    private ArrayList leftItems;
    private ArrayList annotations;
    private ArrayList searchResults;
    private ArrayList pendingList;
    boolean destroyed;
    private String contentId;
    private Button actionButton2;
    public boolean isLoading2;
    private View anchorView;
    private boolean isNavigating;
    private boolean isRightToLeft;
    public boolean footnotesShown;

    /**
     * Redraws bookmark marks on up to three panes: the main content ("O"), the translation ("T")
     * and the footnotes ("F"). A null highlightSide refreshes every pane; otherwise only the named
     * pane is touched. Does nothing once the fragment is destroyed or detached from its activity.
     */
    public void applyHighlights(String highlightSide) {
        String side;
        boolean showHighlights;
        boolean showNotes;
        boolean showBookmarks;
        if (mainActivity != null && !destroyed) {
            side = highlightSide;
            // In footnote mode the side filter is ignored, so every pane is redrawn.
            if (footnoteMode) {
                side = null;
            }
            // Outside footnote mode, or when the first preference matches its default, all three
            // mark kinds are shown; only in footnote mode with that preference changed do the
            // three per-kind preferences decide.
            if ((!footnoteMode || PreferenceUtils.isPrefEqualToOrDefault(mainActivity, 2131886917, 2131887051, true))) {
                showHighlights = true;
                showNotes = true;
                showBookmarks = true;
            } else {
                showHighlights = PreferenceUtils.getPrefBoolean(mainActivity, 2131886919);
                showNotes = PreferenceUtils.getPrefBoolean(mainActivity, 2131886920);
                showBookmarks = PreferenceUtils.getPrefBoolean(mainActivity, 2131886918);
            }
            if (contentView2 != null && (side == null || side.equals("O"))) {
                String hlLabel;
                // The pane label filters bookmarks by pane; footnote mode passes null, which
                // queries without a pane filter.
                hlLabel = "O";
                if (footnoteMode) {
                    hlLabel = null;
                }
                updateRibbon("O", false, null, null);

                ArrayList note;
                ArrayList highlight;
                ArrayList annotation;

                // Each kind is fetched only when its preference is on; a null list means that kind
                // is not drawn and, on the web path, that nothing of that kind is tracked for the
                // next clearing pass.
                if (PreferenceUtils.getPrefBoolean(mainActivity, 2131887309))
                    note = BookmarkService.getAllBookmarksForPage(mainActivity, AppState.getCurrentPageId(), null, null, "N", null, hlLabel);
                else
                    note = null;

                if (PreferenceUtils.getPrefBoolean(mainActivity, 2131887308))
                    highlight = BookmarkService.getAllBookmarksForPage(mainActivity, AppState.getCurrentPageId(), null, null, "H", null, hlLabel);
                else
                    highlight = null;

                if (PreferenceUtils.getPrefBoolean(mainActivity, 2131887307))
                    annotation = BookmarkService.getAllBookmarksForPage(mainActivity, AppState.getCurrentPageId(), null, null, "B", null, hlLabel);
                else
                    annotation = null;

                // The PDF view is cleared and rebuilt from scratch each time, so it needs none of
                // the old lists kept in fields.
                if (contentView2 instanceof VilnaPdfView) {
                    contentView2.clearMarks();
                    if (highlight != null) {
                        for (BookmarkRecord next : (ArrayList<BookmarkRecord>) highlight) {
                            String start;
                            String end;
                            // A "single" range names one word id; any other range type is
                            // "startId:endId". A range without a colon throws an index error here.
                            if (AppUtils.nullSafeEquals(next.rangeType, "single")) {
                                start = next.range;
                                end = start;
                            } else {
                                String[] bits = next.range.split(":");
                                start = bits[0];
                                end = bits[1];
                            }
                            // Collect the phrases from the start word up to and including the end word
                            ArrayList wordsBetween = new ArrayList<>();
                            boolean started = false;
                            // Phrases are matched on either id or secondaryId. Collection starts
                            // at the start word and stops after the end word is added, so a range
                            // like "w5:w8" yields w5 through w8 in list order. If the end word
                            // comes before the start, or is missing, collection runs to the end of
                            // the list. This loop does not check filteredPhrases for null, unlike
                            // the note loop below.
                            for (PopUpStyle phrase : (ArrayList<PopUpStyle>) filteredPhrases) {
                                if (started || AppUtils.nullSafeEquals(phrase.id, start) || AppUtils.nullSafeEquals(phrase.secondaryId, start)) {
                                    wordsBetween.add(phrase);
                                    if (AppUtils.nullSafeEquals(phrase.id, end) || AppUtils.nullSafeEquals(phrase.secondaryId, end)) {
                                        break;
                                    }
                                    started = true;
                                }
                            }
                            contentView2.addHighlight(next, wordsBetween);
                        }
                    }
                    if (note != null) {
                        for (BookmarkRecord next : (ArrayList<BookmarkRecord>) note) {
                            String start;
                            if (AppUtils.nullSafeEquals(next.rangeType, "single")) {
                                start = next.range;
                            } else {
                                start = next.range.split(":")[0];
                            }
                            // Notes and bookmarks attach to the first phrase matching the range
                            // start; a null match is passed on when none is found.
                            PopUpStyle match = null;
                            if (filteredPhrases != null) {
                                for (PopUpStyle phrase : (ArrayList<PopUpStyle>) filteredPhrases) {
                                    if (AppUtils.nullSafeEquals(phrase.id, start) || AppUtils.nullSafeEquals(phrase.secondaryId, start)) {
                                        match = phrase;
                                        break;
                                    }
                                }
                            }
                            contentView2.addNote(next, match);
                        }
                    }
                    if (annotation != null) {
                        for (BookmarkRecord next : (ArrayList<BookmarkRecord>) annotation) {
                            String start;
                            if (AppUtils.nullSafeEquals(next.rangeType, "single")) {
                                start = next.range;
                            } else {
                                start = next.range.split(":")[0];
                            }
                            PopUpStyle match = null;
                            for (PopUpStyle phrase : (ArrayList<PopUpStyle>) filteredPhrases) {
                                if (AppUtils.nullSafeEquals(phrase.id, start) || AppUtils.nullSafeEquals(phrase.secondaryId, start)) {
                                    match = phrase;
                                    break;
                                }
                            }
                            contentView2.addBookmark(next, match);
                        }
                    }
                } else if (contentView2 instanceof WebView && contentView2.getJSInterface() != null) {
                    // Clear the marks drawn for the previous lists
                    if (linksList != null) {
                        for (BookmarkRecord next : (ArrayList<BookmarkRecord>) linksList) {
                            String start = next.range;
                            if (mainActivity != null && next.getStyle(mainActivity) != null) {
                                String anchor = next.getStyle(mainActivity).color;
                                // Colours without a leading '#' get one, so "ff0" is sent as
                                // "#ff0".
                                if (!anchor.startsWith("#")) {
                                    anchor = "#" + anchor;
                                }
                                String styleName = next.getStyle(mainActivity).styleName;
                                // An old highlight is deleted and then re-sent with flag 0, so the
                                // script side receives both calls for each stale mark.
                                contentView2.getJSInterface().callHighlightDelete(next, this);
                                contentView2.getJSInterface().callHighlightHighlight(start, anchor, 0, styleName, next.bookmarkId, this);
                            }
                        }
                    }

                    if (commentsList != null) {
                        for (BookmarkRecord next : (ArrayList<BookmarkRecord>) commentsList) {
                            String start = next.range;
                            // Note and bookmark marks are removed by a flag-0 call; the icon name
                            // passed there is a fixed value whatever icon was drawn.
                            contentView2.getJSInterface().callHighlightNote(start, 0, "icon01_blue", next.bookmarkId);
                        }
                    }

                    if (bookList != null) {
                        for (BookmarkRecord next : (ArrayList<BookmarkRecord>) bookList) {
                            String start = next.range;
                            contentView2.getJSInterface().callHighlightNote(start, 0, "icon01_blue", next.bookmarkId);
                        }
                    }

                    // The swap happens whether or not the kind is shown, so marks hidden by
                    // preference are still cleared next time.
                    bookList = annotation;
                    commentsList = note;
                    linksList = highlight;
                    if (highlight != null && showHighlights) {
                        for (BookmarkRecord next : (ArrayList<BookmarkRecord>) highlight) {
                            String start = next.range;
                            if (mainActivity != null && next.getStyle(mainActivity) != null) {
                                String anchor = next.getStyle(mainActivity).color;
                                if (!anchor.startsWith("#")) {
                                    anchor = "#" + anchor;
                                }
                                String styleName = next.getStyle(mainActivity).styleName;
                                contentView2.getJSInterface().callHighlightHighlight(start, anchor, 1, styleName, next.bookmarkId, this);
                            }
                        }
                    }

                    if (commentsList != null && showNotes) {
                        for (BookmarkRecord next : (ArrayList<BookmarkRecord>) commentsList) {
                            String start = next.range;
                            // Each note's icon file name is looked up by icon id, one query per
                            // note; a missing row gives a null icon. The cursor is closed before
                            // drawing so none is left open.
                            Cursor c = mainActivity.getContentResolver().query(DB_Bnh.BnhTable.ICON.getUri(), null, "icon_id = ?", new String[]{next.iconId}, null);
                            String icon = c != null && c.moveToFirst()
                                    ? c.getString(c.getColumnIndexOrThrow("image_filename")) : null;
                            IoUtils.closeCursor(c);
                            contentView2.getJSInterface().callHighlightNote(start, 1, icon, next.bookmarkId);
                        }
                    }

                    if (bookList != null && showBookmarks) {
                        for (BookmarkRecord next : (ArrayList<BookmarkRecord>) bookList) {
                            String start = next.range;
                            contentView2.getJSInterface().callHighlightNote(start, 1, "bookmark_clip", next.bookmarkId);
                        }
                    }
                }
            }

            // The translation pane repeats the same clear, refetch, draw cycle, using its own
            // fields: highlightList, leftItems and bookmarks.
            if (translationWebView != null) {
                String tLabel = "T";
                // Unlike the main pane, these redraws ignore the show flags from the preference
                // check above, so all kinds whose fetch preference is on are drawn.
                if ((side == null || side.equals("T")) && translationWebView.getJSInterface() != null) {
                    updateRibbon("T", false, null, null);
                    if (highlightList != null) {
                        for (BookmarkRecord next : (ArrayList<BookmarkRecord>) highlightList) {
                            String start = next.range;
                            if (mainActivity != null && next.getStyle(mainActivity) != null) {
                                String anchor = next.getStyle(mainActivity).color;
                                if (!anchor.startsWith("#")) {
                                    anchor = "#" + anchor;
                                }
                                String styleName = next.getStyle(mainActivity).styleName;
                                translationWebView.getJSInterface().callHighlightDelete(next, this);
                                translationWebView.getJSInterface().callHighlightHighlight(start, anchor, 0, styleName, next.bookmarkId, this);
                            }
                        }
                    }

                    if (leftItems != null) {
                        for (BookmarkRecord next : (ArrayList<BookmarkRecord>) leftItems) {
                            String start = next.range;
                            translationWebView.getJSInterface().callHighlightNote(start, 0, "icon01_blue", next.bookmarkId);
                        }
                    }

                    if (bookmarks != null) {
                        for (BookmarkRecord next : (ArrayList<BookmarkRecord>) bookmarks) {
                            String start = next.range;
                            translationWebView.getJSInterface().callHighlightNote(start, 0, "icon01_blue", next.bookmarkId);
                        }
                    }

                    // The label is set only after the clearing pass, because that pass does not
                    // use it.
                    if (footnoteMode) {
                        tLabel = null;
                    }

                    leftItems = null;
                    if (PreferenceUtils.getPrefBoolean(mainActivity, 2131887309)) {
                        leftItems = BookmarkService.getAllBookmarksForPage(mainActivity, AppState.getCurrentPageId(),
                                null, null, "N", null, tLabel);
                    }

                    highlightList = null;
                    if (PreferenceUtils.getPrefBoolean(mainActivity, 2131887308)) {
                        highlightList = BookmarkService.getAllBookmarksForPage(mainActivity, AppState.getCurrentPageId(),
                                null, null, "H", null, tLabel);
                    }

                    bookmarks = null;
                    if (PreferenceUtils.getPrefBoolean(mainActivity, 2131887307)) {
                        bookmarks = BookmarkService.getAllBookmarksForPage(mainActivity, AppState.getCurrentPageId(),
                                null, null, "B", null, tLabel);
                    }

                    if (translationWebView != null && highlightList != null) {
                        for (BookmarkRecord next : (ArrayList<BookmarkRecord>) highlightList) {
                            String start = next.range;
                            if (mainActivity != null && next.getStyle(mainActivity) != null) {
                                String anchor = next.getStyle(mainActivity).color;
                                if (!anchor.startsWith("#")) {
                                    anchor = "#" + anchor;
                                }
                                String styleName = next.getStyle(mainActivity).styleName;
                                translationWebView.getJSInterface().callHighlightHighlight(start, anchor, 1, styleName, next.bookmarkId, this);
                            }
                        }
                    }

                    if (translationWebView != null && leftItems != null) {
                        Iterator iterator = leftItems.iterator();
                        while (iterator.hasNext()) {
                            BookmarkRecord next = (BookmarkRecord) iterator.next();
                            String start = next.range;
                            Cursor c = mainActivity.getContentResolver().query(DB_Bnh.BnhTable.ICON.getUri(), null, "icon_id = ?", new String[]{next.iconId}, null);
                            String icon = c != null && c.moveToFirst()
                                    ? c.getString(c.getColumnIndexOrThrow("image_filename")) : null;
                            IoUtils.closeCursor(c);
                            translationWebView.getJSInterface().callHighlightNote(start, 1, icon, next.bookmarkId);
                        }
                    }

                    if (bookmarks != null) {
                        for (BookmarkRecord next : (ArrayList<BookmarkRecord>) bookmarks) {
                            String start = next.range;
                            translationWebView.getJSInterface().callHighlightNote(start, 1, "bookmark_clip", next.bookmarkId);
                        }
                    }
                }
            }

            // The footnote pane uses searchResults for highlights, pendingList for notes and
            // annotations for bookmarks, with the same ordering rule: clear the old fields before
            // refetching.
            if (footnoteWebView != null && (side == null || side.equals("F")) && footnoteWebView.getJSInterface() != null) {
                String fLabel;
                if (footnoteMode) {
                    fLabel = null;
                } else {
                    fLabel = "F";
                }

                if (searchResults != null) {
                    for (BookmarkRecord next : (ArrayList<BookmarkRecord>) searchResults) {
                        String start = next.range;
                        if (mainActivity != null && next.getStyle(mainActivity) != null) {
                            String anchor = next.getStyle(mainActivity).color;
                            if (!anchor.startsWith("#")) {
                                anchor = "#" + anchor;
                            }
                            String styleName = next.getStyle(mainActivity).styleName;
                            footnoteWebView.getJSInterface().callHighlightDelete(next, this);
                            footnoteWebView.getJSInterface().callHighlightHighlight(start, anchor, 0, styleName, next.bookmarkId, this);
                        }
                    }
                }

                if (pendingList != null) {
                    for (BookmarkRecord next : (ArrayList<BookmarkRecord>) pendingList) {
                        String start = next.range;
                        footnoteWebView.getJSInterface().callHighlightNote(start, 0, "icon01_blue", next.bookmarkId);
                    }
                }

                if (annotations != null) {
                    for (BookmarkRecord next : (ArrayList<BookmarkRecord>) annotations) {
                        String start = next.range;
                        footnoteWebView.getJSInterface().callHighlightNote(start, 0, "icon01_blue", next.bookmarkId);
                    }
                }

                pendingList = null;
                if (PreferenceUtils.getPrefBoolean(mainActivity, 2131887309)) {
                    pendingList = BookmarkService.getAllBookmarksForPage(mainActivity, AppState.getCurrentPageId(),
                            null, null, "N", null, fLabel);
                }

                searchResults = null;
                if (PreferenceUtils.getPrefBoolean(mainActivity, 2131887308)) {
                    searchResults = BookmarkService.getAllBookmarksForPage(mainActivity, AppState.getCurrentPageId(),
                            null, null, "H", null, fLabel);
                }

                annotations = null;
                if (PreferenceUtils.getPrefBoolean(mainActivity, 2131887307)) {
                    annotations = BookmarkService.getAllBookmarksForPage(mainActivity, AppState.getCurrentPageId(),
                            null, null, "B", null, fLabel);
                }

                if (searchResults != null) {
                    for (BookmarkRecord next : (ArrayList<BookmarkRecord>) searchResults) {
                        String start = next.range;
                        if (mainActivity != null && next.getStyle(mainActivity) != null) {
                            String anchor = next.getStyle(mainActivity).color;
                            if (!anchor.startsWith("#")) {
                                anchor = "#" + anchor;
                            }
                            String styleName = next.getStyle(mainActivity).styleName;
                            footnoteWebView.getJSInterface().callHighlightHighlight(start, anchor, 1, styleName, next.bookmarkId, this);
                        }
                    }
                }

                if (pendingList != null) {
                    Iterator iterator = pendingList.iterator();
                    while (iterator.hasNext()) {
                        BookmarkRecord next = (BookmarkRecord) iterator.next();
                        String start = next.range;
                        Cursor c = mainActivity.getContentResolver().query(DB_Bnh.BnhTable.ICON.getUri(), null, "icon_id = ?", new String[]{next.iconId}, null);
                        String icon = c != null && c.moveToFirst()
                                ? c.getString(c.getColumnIndexOrThrow("image_filename")) : null;
                        IoUtils.closeCursor(c);
                        footnoteWebView.getJSInterface().callHighlightNote(start, 1, icon, next.bookmarkId);
                    }
                }

                if (annotations != null) {
                    for (BookmarkRecord next : (ArrayList<BookmarkRecord>) annotations) {
                        String start = next.range;
                        footnoteWebView.getJSInterface().callHighlightNote(start, 1, "bookmark_clip", next.bookmarkId);
                    }
                }
            }
        }
    }

    /**
     * Returns the phrases spanned by a "firstId:lastId" range, taken from the primary list and
     * then from the secondary list, each scanned separately. Only phrase.id is compared here, not
     * secondaryId. The stop check runs on every phrase, even before the start is found, so if the
     * last id comes first that list adds nothing. A missing start adds nothing from that list, and
     * a missing end runs to the end of the list.
     */
    public ArrayList getItemsBetween(String hlRange) {
        ArrayList combined;
        String firId;
        String lastId;
        combined = new ArrayList();
        String[] ids = AppUtils.splitStringOrEmpty(hlRange, ":");
        firId = (String) AppUtils.getArrayItem(ids, 0);
        lastId = (String) AppUtils.getArrayItem(ids, 1);
        if (filteredPhrases != null) {
            Iterator iterator = filteredPhrases.iterator();
            boolean started = false;
            PopUpStyle phrase;
            while (iterator.hasNext()) {
                phrase = (PopUpStyle) iterator.next();
                if (started || AppUtils.nullSafeEquals(phrase.id, firId)) {
                    combined.add(phrase);
                    started = true;
                }
                if (AppUtils.nullSafeEquals(phrase.id, lastId)) {
                    break;
                }
            }
        }
        if (secondaryPhrases != null) {
            PopUpStyle phrase;
            Iterator iterator = secondaryPhrases.iterator();
            boolean started = false;
            while (iterator.hasNext()) {
                phrase = (PopUpStyle) iterator.next();
                if (started || AppUtils.nullSafeEquals(phrase.id, firId)) {
                    combined.add(phrase);
                    started = true;
                }

                if (AppUtils.nullSafeEquals(phrase.id, lastId)) {
                    break;
                }
            }
        }
        return combined;
    }

    /**
     * When a translation pane exists or autoOpen is set, the location is swapped for the location
     * of the matching phrase, if one is found; otherwise it is passed through unchanged.
     */
    public void goToPage(int pageNumber, String location) {
        Phrase phrase;
        if (this.hasTranslationPane || this.autoOpen) {
            phrase = findPhrase(location);
            if (phrase != null) {
                location = phrase.location;
            }
        }
        this.mainActivity.openOpenerPage(pageNumber, location, true);
    }

    /**
     * Only changes the title when the activity and title view exist and the activity reports the
     * device as rooted. The first typeface is used only when all six display flags are false.
     */
    public void setTitleText(String title) {
        if (mainActivity != null && titleText != null && mainActivity.isDeviceRooted()) {
            if (!boldTitle && !isNightMode && !isLoading2 && !showTranslation && !hasNotes && !footnotesShown) {
                titleText.setTypeface(this.mainActivity.getCachedTypeface("FrizQuadrataStd-Bold.otf"));

            } else {
                titleText.setTypeface(this.mainActivity.getCachedTypeface("SHEAHB__.ttf"));
            }
            // A title containing anything shaped like an HTML tag is rendered as HTML and allowed
            // two lines; the max-line count is not reset on the plain-text path.
            if (title != null && title.matches(".*\\<[^>]+>.*")) {
                titleText.setText(AppUtil.fromHtmlText(title, true));
                titleText.setMaxLines(2);
            } else {
                titleText.setText(title);
            }
        }
    }

    public void hideLoadingOverlay() {
        if (this.loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Sends JSON from a web view to the pane that produced it: translation output becomes
     * chumashJson, main content output becomes metaDataJson. Output from any other view is
     * ignored.
     */
    public void handleJsonResult(CustomWebView webView, String json) {
        try {
            if (webView.equals(translationWebView)) {
                this.chumashJson = new JSONArray(json);
                // The selection rectangle is set only for the PDF view and only when the
                // preference is on.
                if ((contentView2 instanceof VilnaPdfView)) {
                    if (PreferenceUtils.getPrefBoolean(mainActivity, 2131887343)) {
                        ((VilnaPdfView) contentView2).setTalmudSelectionRect(getEnglishSeparatedWords(), getVilnaEntries(), isRightToLeft);
                    }
                }
            } else if (webView.equals(contentView2)) {
                this.metaDataJson = new JSONArray(json);
                ArrayList entries = getWordsForCurrentPage();
                // The first word on the page becomes the current phrase, and the volume selection
                // is refreshed to match it.
                if (entries != null && entries.size() > 0) {
                    Phrase phrase = (Phrase) entries.get(0);
                    AppState.setCurrentVilnaPhraseId(phrase.id);
                    this.mainActivity.refreshVolumeSelection();
                }

            }
        } catch (JSONException jse) {

            // Bad JSON is logged only; the field it was meant for keeps its previous value.
            jse.printStackTrace();
        }
    }
}
