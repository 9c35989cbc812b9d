package com.dormedex.digitallibrary;

import R.AppLog;
import R.AppUtils;
import R.IoUtils;

import app.data.AppState;
import app.data.LibraryDataStore;
import app.data.XPathQuery;
import exceptions.ParsingException;
import reader.js.JSInterface;
import app.model2.BookmarkRecord;
import app.model2.FootnoteRef;
import app.model2.Phrase;
import app.ui.PriorityAsyncTask;
import app.highlight.PopUpHtmlView;
import app.highlight.PopUpView;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dormedex.digitallibrary.db.DB_Bnh;
import com.zenrirex.widget.CustomWebView;
import com.zenrirex.widget.DraggableLinearLayout;
import com.zenrirex.widget.RBSplitView;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;

/**
 * Reader screen for one book page. It routes link URLs raised by its web views to phrase
 * highlighting, footnote popups, images, bookmarks and page navigation, and it tracks which
 * loading steps have finished.
 */
public class ReaderFragment extends AppFragment2 {
    public boolean inSplitScreen;
    private String bookName;
    String currentTitle;
    boolean destroyed;
    private boolean finishedLoading;
    private boolean isOffline;
    private boolean isSearchOpen;
    private boolean canToggleNightMode;
    private JSONArray metaDataJson;
    private XPathQuery.XmlDocument parsedBook;
    private String activeSection;
    private DraggableLinearLayout draggablePanel;
    private String pendingFootnoteId;
    ViewGroup contentContainer;
    public ViewGroup headerView;
    public ContentValues currentValues;
    public PopUpHTMLView htmlPopUp;
    private PopUpHTMLView secondaryPopUp;
    private boolean hasSecondary;
    private String currentPageId;
    RBSplitView splitView;
    private View overlayView;
    boolean isFirstLoad;
    private ArrayList sources;
    boolean hasNextPage;
    boolean contentReady;
    private View loadingView;
    private View dividerView;
    private boolean isMenuVisible;
    public ArrayList footnotesList;
    private ArrayList comments;
    public ArrayList allPhrases;
    private ArrayList englishWords;
    private Button shareButton;
    private ArrayList historyItems;
    public String currentCommentId;
    private ArrayList bookmarks3;
    public boolean hasCommentary;
    private String webContent;
    public boolean inPreview;
    private String appXml;
    private ViewGroup contentContainer2;
    public boolean autoSelect;
    private boolean isLoading;
    PopUpBNHView bnhPopUp;
    private boolean isNavigating;
    private View contentView;
    private boolean isAutoScroll;
    private CustomWebView webView;
    public boolean compactZoom;
    private boolean expandCommentary;
    public boolean showTranslation;
    public boolean hasTranslationPane;
    private boolean awaitingLoad;
    private SmoothProgressBar progressBar;
    public String language2;
    public PopUpView contentView2;
    private ImageView coverImage;
    public boolean hideTitle;
    public PopUpHtmlView translationWebView;
    public PopUpHtmlView footnoteWebView;
    public boolean autoAdvance;
    public boolean autoOpen;
    public boolean isLoading2;
    String pageXml;
    private Button translationButton;
    private int selectedIndex;

    public XPathQuery.XmlDocument getParsedBook() {
        if (parsedBook == null) {
            String text = currentTitle;
            if (text != null) {
                try {
                    parsedBook = XPathQuery.parseXml(text);
                } catch (Exception e) {
                    AppLog.error("MainFragment", e);
                }
            }
        }
        return parsedBook;
    }

    public void onLocationUrlChanged(String url, CustomWebView customWebView) {
        AppLog.debug("MainFragment", "locationUrlChanged: " + url);
        if (!canToggleNightMode) {
            return;
        } else if (url != null && url.equals("undefined")) {
            return;
        }
        if (AppUtils.nullSafeEquals(customWebView, translationWebView)) {
            activeSection = "translation";
        } else if (AppUtils.nullSafeEquals(customWebView, footnoteWebView)) {
            activeSection = "notes";
        } else {
            activeSection = "vilna";
        }
        webView = customWebView;
        boolean shouldHighlight = true;
        // url is dereferenced here without a null check. The "undefined" test above passes a null
        // url through, so a null url throws at this point.
        if (url.contains("vilna#")) {
            int i = url.indexOf("vilna#");
            String[] strArr = url.substring(i + 6).split("#");
            String str1 = strArr[0];
            // This assumes the part after "vilna#" holds at least two '#'-separated parts; with
            // fewer, strArr[1] throws ArrayIndexOutOfBoundsException.
            String str2 = strArr[1];
            // && binds tighter than ||, so any URL from the translation view swaps the two ids. A
            // URL from the footnote view swaps them only when the second id is null or contains
            // "-org-".
            boolean swap = (AppUtils.nullSafeEquals(customWebView, translationWebView) || AppUtils.nullSafeEquals(customWebView, footnoteWebView) && (str2 == null || str2.contains("-org-")));
            if (swap) {
                String tmp = str1;
                str1 = str2;
                str2 = tmp;
            }
            Phrase phrase = findPhrase(str1);
            // If the first id matches no phrase, the second id is tried and becomes the id shown.
            // The highlight below still uses str2, which is now the same id.
            if (phrase == null) {
                phrase = findPhrase(str2);
                str1 = str2;
            }
            if (phrase != null) {
                boolean wasHighlighted = phrase.highlighted;
                clearPhraseSelection();
                // The highlight is toggled. A second click on a highlighted phrase clears it,
                // because clearPhraseSelection runs first and wasHighlighted was captured before
                // it.
                phrase.highlighted = !wasHighlighted;
            }
            showPhrase(phrase, true, str1);
            if (autoSelect) {
                // With autoSelect on, a "norid" target falls back to the phrase's fallbackId so
                // that something is still highlighted.
                str2 = ("norid".equals(str2) && phrase != null ? phrase.fallbackId : str2);
            }
            if (str2 == null || str2.equals("norid") || str2.equals("undefined")) {
                shouldHighlight = false;
            }
            if (shouldHighlight) {
                if (!AppUtils.nullSafeEquals(customWebView, translationWebView)) {
                    highlightPhrase(str2, true, false, true);
                } else {
                    highlightPhrase(str2, false, false, true);
                }
            }
        }
        else if (url.contains("footnote#")) {
            int i = url.indexOf("footnote#");
            String[] strArr = AppUtils.splitStringOrEmpty(url.substring(i + 9), "#");
            String str1 = (String) AppUtils.getArrayItem(strArr, 0);
            String str2 = (String) AppUtils.getArrayItem(strArr, 1);
            String finalId = str1;
            Phrase phrase = null;
            // finalId comes from getArrayItem and may be null if the URL has nothing after
            // "footnote#". The contains call would then throw.
            if (finalId.contains("-sn-")) {
                // Subnote links point at an xref; resolve the id of the phrase that contains it
                String id = null;
                XPathQuery.XmlDocument xmlDocument = null;
                try {
                    xmlDocument = XPathQuery.parseXml(pageXml);
                } catch (ParsingException e) {
                    AppLog.error("MainFragment", e);
                }
                if (xmlDocument != null && str2 != null) {
                    String xpath = String.format("//phrase[.//xref[@rid='%s']]", str2);
                    ArrayList nodeList = null;
                    try {
                        nodeList = XPathQuery.selectNodes(xmlDocument, xpath, null);
                    } catch (Exception e) {
                        AppLog.error("MainFragment", e);
                    }
                    if (nodeList != null && nodeList.size() > 0) {
                        // When several phrases contain the xref, the loop keeps overwriting str2,
                        // so the id of the last match wins.
                        for (int i2 = 0; i2 < nodeList.size(); i2++) {
                            id = ((XPathQuery.XmlNode) nodeList.get(i2)).getAttribute("id");
                            str2 = id;
                        }
                    }
                }
            }
            if (str2 == null || str2.length() == 0) {
                phrase = findFootnoteById(finalId);
                if (phrase != null) {
                    // A footnote whose id is not a Vilna or Hebrew one is treated as belonging to
                    // the translation side. Its own id is highlighted, and the shown phrase is
                    // looked up through engId.
                    if (!phrase.id.contains("-vil-") && !phrase.id.contains("-heb-")) {
                        str2 = phrase.id;
                        phrase = findPhrase(phrase.engId);
                    } else {
                        str2 = phrase.engId;
                    }
                }
            } else {
                // Look for a phrase with the given id that carries an "eng-sep" footnote. Its text
                // is the English phrase id to show.
                Iterator iterator2 = footnotesList.iterator();
                String engId = null;
                while (true) {
                    if (!iterator2.hasNext()) {
                        break;
                    }
                    Phrase phrase2 = (Phrase) iterator2.next();
                    if (phrase2 != null) {
                        String namespacedId = phrase2.id;
                        if (namespacedId != null && namespacedId.equals(str2) && (phrase2.footnotes != null)) {
                            for (FootnoteRef footnoteRef : (ArrayList<FootnoteRef>) phrase2.footnotes) {
                                if (footnoteRef != null ) {
                                    String language = footnoteRef.language;
                                    if (language != null && language.equals("eng-sep")) {
                                        engId = footnoteRef.text;
                                        // This break leaves only the inner footnote loop. The
                                        // outer loop stops at the following engId check.
                                        break;
                                    }
                                }
                            }
                            if (engId != null) {
                                phrase = findPhrase(engId);
                                break;
                            }

                        }
                    }
                }
                // If no "eng-sep" mapping was found, fall back to the same footnote lookup used
                // when no second id is given.
                if (phrase == null) {
                    phrase = findFootnoteById(finalId);
                    if (phrase != null) {
                        if (!phrase.id.contains("-vil-") && !phrase.id.contains("-heb-")) {
                            str2 = phrase.id;
                            phrase = findPhrase(phrase.engId);
                        } else {
                            str2 = phrase.engId;
                        }
                    }
                }
            }
            // When autoSelect is on and no target id was resolved, the phrase's fallbackId is
            // highlighted instead.
            if (autoSelect && str2 == null && phrase != null) {
                str2 = phrase.fallbackId;
            }

            if (phrase != null || str2 != null) {
                clearPhraseSelection();
                boolean hasPhrase = false;
                if (phrase != null) {
                    hasPhrase = true;
                    phrase.highlighted = true;
                    showPhrase(phrase, true, finalId);
                }
                if (!AppUtils.nullSafeEquals(customWebView, translationWebView)) {
                    // The second argument is true for every view except the translation view. The
                    // last argument says whether a phrase was actually shown.
                    highlightPhrase(str2, true, false, hasPhrase);
                } else {
                    highlightPhrase(str2, false, false, hasPhrase);
                }
            }
        }
        else if (url.contains("com-phrase#")) {
            int i = url.indexOf("com-phrase#");
            String[] strArr = url.substring(i + 11).split("#");
            String str1 = (String) AppUtils.getArrayItem(strArr, 0);
            String str2 = (String) AppUtils.getArrayItem(strArr, 1);
            // This uses the same precedence as the vilna# branch: it always swaps for the
            // translation view, and for the footnote view only on a null or "-org-" second id.
            boolean swap = (AppUtils.nullSafeEquals(customWebView, translationWebView) || AppUtils.nullSafeEquals(customWebView, footnoteWebView) && (str2 == null || str2.contains("-org-")));
            if (swap) {
                String tmp = str1;
                str1 = str2;
                str2 = tmp;
            }
            Phrase phrase = findPhrase(str1);
            if (phrase == null) {
                phrase = findPhrase(str2);
                str1 = str2;
            }
            if (phrase != null) {
                boolean wasHighlighted = phrase.highlighted;
                clearPhraseSelection();
                phrase.highlighted = !wasHighlighted;
            }
            showPhrase(phrase, true, str1);
            if (str2 != null && !str2.equals("norid") && !str2.equals("undefined")) {
                if (!AppUtils.nullSafeEquals(customWebView, translationWebView)) {
                    highlightPhrase(str2, true, false, true);
                } else {
                    highlightPhrase(str2, false, false, true);
                }
            }
        }
        else if (url.contains("-sn-") && !url.contains("rxmlpage")) {
            AppLog.debug("subnotes=" + url);
            String[] strArr = url.split("#");
            String noteId;
            if (strArr.length > 0) {
                noteId = strArr[strArr.length - 1];
            } else {
                noteId = null;
            }
            HashMap subnoteParams = new HashMap<>();
            subnoteParams.put("content-type", "sn");
            // The page prefix is the note id without its last two parts
            ArrayList parts = new ArrayList<>(Arrays.asList(noteId.split("-")));
            if (parts.size() > 0) {
                parts.remove(parts.size() - 1);
            }
            if (parts.size() > 0) {
                parts.remove(parts.size() - 1);
            }
            String pagePrefix = AppUtils.joinIterable(parts, "-");
            subnoteParams.put("rid", noteId);
            subnoteParams.put("category", "mishnah");
            subnoteParams.put("rxmlpage", pagePrefix);
            routePopUpParams(customWebView, subnoteParams);
        }
        else if (url.contains("link#")) {
            mainActivity.showAdsDialogIfNeeded();
            int i = url.indexOf("link#");
            String linkUrl = url.substring(i + 5);
            AppLog.debug("linkUrl:" + linkUrl);
            // The link payload is a ';'-separated list of key=value pairs with URL-encoded values.
            // A key with no '=' is stored with a null value.
            String[] normalStrings = linkUrl.split(";");
            HashMap<String, String> linkParamsMap = new HashMap();
            String[] arr = normalStrings;
            int length = arr.length;
            int i2 = 0;
            while (i2 < length) {
                String str1 = arr[i2];
                String[] strings = str1.split("=");
                String str2;
                if (strings.length > 1) {
                    try {
                        str2 = URLDecoder.decode(strings[1], "UTF-8");
                        linkParamsMap.put(strings[0], str2);
                    } catch (UnsupportedEncodingException e) {
                        AppLog.logException(e);
                    }
                } else {
                    linkParamsMap.put(strings[0], null);
                }
                i2++;
            }
            // A link tapped inside a phrase opens a menu anchored at the tap point. This requires
            // "x" and "y" entries that parse as floats, or parseFloat throws.
            if (linkParamsMap.containsKey("isinsidephrase") && !linkParamsMap.get("isinsidephrase").equals("false")) {
                View menuAnchor = headerView.findViewById(R.id.container3);
                androidx.appcompat.widget.PopupMenu popupMenu = new androidx.appcompat.widget.PopupMenu(mainActivity, menuAnchor);
                int x = Math.round(Float.parseFloat(linkParamsMap.get("x")));
                int y = Math.round(Float.parseFloat(linkParamsMap.get("y")));
                menuAnchor.setX(x);
                menuAnchor.setY(y);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(0, 0);
                menuAnchor.setLayoutParams(params);
                popupMenu.getMenu().add(1, 1, 1, R.string.open_link);
                // The split-screen option is not offered when isLoading2 is set.
                if (!isLoading2) {
                    popupMenu.getMenu().add(2, 2, 2, R.string.open_in_split_screen);
                }
                popupMenu.getMenu().add(3, 3, 3, R.string.copy_link_address);
                popupMenu.setOnMenuItemClickListener(item -> {return handleWebMenuItem(linkParamsMap, customWebView, item);});

                popupMenu.show();
            } else {
                AppLog.debug(linkParamsMap.toString());
                routePopUpParams(customWebView, linkParamsMap);
            }
        }
        else if (url.contains("st#")) {
            int i = url.indexOf("st#");
            String suffix = url.substring(i + 3);
            // Only the part before the first '-' is kept. For example, "st#12-3" scrolls to the
            // element #st12.
            if (suffix.contains("-")) {
                suffix = suffix.split("-")[0];
            }
            JSInterface jsInterface = null;
            if (customWebView instanceof PopUpHtmlView) {
                jsInterface = ((PopUpHtmlView) customWebView).getJSInterface();
            } else if (customWebView instanceof PopUpView) {
                jsInterface = ((PopUpView) customWebView).getJSInterface();
            }
            if (jsInterface != null) {
                jsInterface.callScroll("$('#st" + suffix + "').offset().left", "$('#st" + suffix + "').offset().top", "", true, true);
            }

        }
        else if (url.contains("app_images")) {
            // The "app_images" placeholder in the URL is replaced with the app storage path before
            // the image is decoded.
            String fullPath = url.replace("app_images", AppDirectory.getStoragePath());
            Bitmap bitmap = BitmapFactory.decodeFile(fullPath);
            showPdfImage(bitmap, -1);
        }
        else if (url.contains(AppDirectory.getStoragePath())) {
            Bitmap bitmap = BitmapFactory.decodeFile(url);
            showPdfImage(bitmap, -1);
        }
        else if (url.contains("-fn-") || url.contains("-fnt-") || url.contains("-src")) {
            // URLs containing XMLID are ignored in this branch.
            if (url.contains("XMLID")) return;
            // The id is taken after the first '#', or from index 1 when there is no '#', since i +
            // 1 is then 1.
            int i = url.contains("#") ?
                    url.indexOf("#") :
                    0;
            String phraseId1 = url.substring(i + 1);
            String contentType = url.contains("-src") ? "src" : "fn";
            // A popup is shown when in preview, when the tap came from contentView2, when the link
            // preference is "none", or when in split screen with autoOpen. Otherwise the footnote
            // pane is used.
            if (inPreview || contentView2 != null && customWebView != null && customWebView.equals(contentView2)
                    || PrefUtils.getPrefString(mainActivity, R.string.Link).equals(mainActivity.getString(R.string.Link_none))
                    || inSplitScreen && autoOpen) {
                mainActivity.showAdsDialogIfNeeded();
                String combinedId = bookName.replace(".xml", "");
                ArrayList<String> parts = new ArrayList(Arrays.asList(combinedId.split("-")));
                // bookName without ".xml" is split on '-' and its last part is dropped to form the
                // page prefix. For example, "a-b-3.xml" gives "a-b". An empty bookName still
                // yields one part, so remove does not throw.
                parts.remove(parts.size() - 1);
                String joined = AppUtils.joinIterable(parts, "-");
                HashMap hashMap = new HashMap();
                hashMap.put("link-type", "app");
                hashMap.put("content-type", contentType); // fn or src
                hashMap.put("rid", phraseId1);
                hashMap.put("lid", phraseId1);
                hashMap.put("category", "talmud");
                hashMap.put("rxmlpage", combinedId);
                hashMap.put("rxmlpage-prefix", joined);
                hashMap.put("location", "other");
                hashMap.put("book", AppState.getCurrentSku());
                hashMap.put("idformat", "id");
                Phrase wordsPhrase = findFootnoteById(phraseId1);
                if (contentView2 != null && customWebView!=null && customWebView.equals(contentView2)) {
                    Phrase phrase = wordsPhrase;
                    if (phrase != null && (phrase.id.contains("-eng-") || phrase.id.contains("-" + language2 + "-"))) {
                        phrase = findPhrase(phrase.engId);
                    }
                    htmlPopUp.showPhrase(hashMap, phrase, phraseId1, contentView2, false);
                } else {
                    Phrase phrase = wordsPhrase;
                    // Hebrew footnote phrases are mapped to their English phrase before showing.
                    if (phrase != null && phrase.id.contains("-heb-")) {
                        phrase = findPhrase(phrase.engId);
                    }
                    if(secondaryPopUp!=null)
                        secondaryPopUp.showPhrase(hashMap, phrase, phraseId1, translationWebView, false);
                }
            } else if (!awaitingLoad) {
                if(hasSecondary) {
                    // If the primary pane is maximized, the id is parked in pendingFootnoteId and
                    // the notes pane is opened. It cannot be scrolled to until that pane is shown.
                    if (splitView.isPrimaryMaximized()) {
                        pendingFootnoteId = phraseId1;
                        splitView.setSecondaryHidden(false);
                        splitView.setPrimaryContentMaximized(false);
                        splitView.setPrimaryPercent(AppState.getNoteHeight());
                        AppState.setNoteOpen(true);
                    } else {
                        if(footnoteWebView!=null)
                            footnoteWebView.getJSInterface().callScrollToFootnote(phraseId1, true);
                    }
                }
            }
        } else if (url.contains("note#")) {
            // The fixed offset 9 assumes "note#" sits at a position that leaves a 9-character
            // prefix before the id; the code uses indexOf elsewhere but not here.
            String bookmarkId = url.substring(9);
            String selection = "bookmark_id = ?";
            String[] args = new String[]{bookmarkId};
            // Only the first matching bookmark row is read. The cursor is closed before returning,
            // on every path after the query.
            Cursor cursor = mainActivity.getContentResolver().query(DB_Bnh.BnhTable.BOOKMARK.getUri(), null, selection, args, "_id LIMIT 1");
            BookmarkRecord bookmark = null;
            if (cursor != null && cursor.moveToFirst()) {
                bookmark = new BookmarkRecord(cursor);
            }
            IoUtils.closeCursor(cursor);
            if (bookmark == null) {
                return;
            }
            showBookmarkNote(bookmark, customWebView);
        } else if (url.contains("comment#")) {
            // The fixed offset 8 assumes the URL starts with "comment#".
            String suffix = url.substring(8);
            AppLog.debug("MainFragment", "comments=" + suffix);
            String[] strArr = suffix.split("#");
            String str1 = (String) AppUtils.getArrayItem(strArr, 0);
            String str2 = (String) AppUtils.getArrayItem(strArr, 1);
            Phrase phrase = findPhrase(str1);
            if (phrase != null) {
                clearPhraseSelection();
                phrase.highlighted = true;
                if (htmlPopUp.isShown()) {
                    htmlPopUp.hide2();
                }
                updateHighlights(phrase, true, true, str1);
            }
        } else if (url.contains("http:")) {
            mainActivity.resolveSimpleUrl(url);
        } else if (url.contains("file:/")) {
            // substring(6) strips the "file:/" prefix. This assumes the URL starts with that
            // prefix.
            Bitmap bitmap = BitmapFactory.decodeFile(url.substring(6));
            if (bitmap != null) {
                showPdfImage(bitmap, -1);
            }
        }
    }

    public String getBookFile() {
        return currentTitle;
    }

    /**
     * Advances the staged page load. Each completed step sets flags, and each call starts the next
     * step exactly once by clearing its trigger flag (isNavigating, isAutoScroll or isLoading)
     * before calling it.
     */
    public void updateLoadingState() {
        if (destroyed || getView()==null) return;
        if (isLoading2) {
            contentReady = hasNextPage = true;
        }
        if (hasCommentary || finishedLoading) {
            contentReady = hasNextPage = isMenuVisible = true;
        } else if(hasTranslationPane) {
            contentReady = hasNextPage = true;
        }
        if (contentView != null && (isFirstLoad || contentReady)) {
            contentView.setVisibility(View.GONE);
        }
        if(splitView != null && (isFirstLoad || contentReady)) {
            splitView.setVisibility(View.VISIBLE);
        }
        if (!contentReady && (isMenuVisible || isFirstLoad) && isNavigating) {
            isNavigating = false;
            setupWebViews();
        } else if (!isFirstLoad && (isMenuVisible || contentReady && hasNextPage) && isAutoScroll) {
            isAutoScroll = false;
            instantiateVilnaView();
        } else if (!isMenuVisible && isLoading) {
            isLoading = false;
            loadMetaDataAsync();
        }
        // Every stage is done. The progress bar stops, URL handling is enabled, highlights are
        // applied unless loading had already finished, and the page is recorded in history.
        if (isFirstLoad && isMenuVisible && contentReady && hasNextPage) {
            if(progressBar!=null) progressBar.c();
            canToggleNightMode = true;
            if(!finishedLoading){
                refreshHighlights();
                applyHighlights(null);
                applyStartupHighlight();
            }

            LibraryDataStore.updateBookLastPageAsync(mainActivity, AppState.getCurrentSku(), AppState.getCurrentPageId());
            LibraryDataStore.addHistoryEntry(mainActivity, this, AppState.getCurrentPageId(), AppState.getCurrentTranslationPhraseId(), AppState.getSelectedTranslationPhraseId(), AppState.getSelectedVilnaPhraseId(), currentCommentId, true);
            mainActivity.updateLocationDates();
            AppState.restoreDefaultSku(getContext());
        } else if (isFirstLoad || contentReady) {
            if (progressBar!=null && !progressBar.isShown()) {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.b();
            }
        }
    }

    public void goToNextPage(final boolean stackHistory, final boolean displayTitle, final boolean mustOpenNxt, final boolean pdfButtons) {
        // isSearchOpen doubles as a guard against concurrent next-page loads. It is set before the
        // task and cleared in onResult.
        if (isLoaded() || isSearchOpen) return;
        // In commentary mode the next entry in historyItems is opened first. The page only
        // advances once the list is exhausted.
        if (!mustOpenNxt && getPageTypeLabel(displayTitle) && currentCommentId != null && historyItems != null) {
            int index = historyItems.indexOf(currentCommentId);
            index++;
            if (index < historyItems.size()) {
                this.currentCommentId = (String) historyItems.get(index);
                AppState.setChumashVerseId(this.currentCommentId);
                mainActivity.openPageFromValues(this.currentValues, false,false,false,null,null, null,null,false,null,this.currentCommentId,false,stackHistory);
                return;
            }
        }

        if (pdfButtons) {
            if (contentView2 != null && contentView2.isShowingPdf()) {
                updatePdfButtons();
                return;
            }
        }
        isSearchOpen = true;
        new PriorityAsyncTask<Void, Void, ContentValues>() {
            @Override
            protected ContentValues doInBackground(Void... params) {
                String filename = null;
                // A pending currentPageId overrides moving to the next page after the current one.
                String id = currentPageId!=null?currentPageId:LibraryDataStore.getNextPageId(mainActivity, ReaderFragment.this, AppState.getCurrentPageId());

                // Skip pages that are not regular xml pages (intro and laws pages)
                boolean skip = autoAdvance && !hideTitle && AppState.getMainFragmentLayout() == 0 && !autoOpen;
                boolean foundXml = true;
                if (skip) {
                    foundXml = false;
                    do {
                        ContentValues currentVals = LibraryDataStore.getPageById(mainActivity, id);
                        filename = currentVals == null ? null : currentVals.getAsString("filename");
                        if (filename != null) {
                            String[] filenameArr = filename.split("\\.");
                            String extension = filenameArr.length > 0 ? filenameArr[filenameArr.length - 1] : null;
                            // Only ".xml" pages whose names lack "-00" and "-laws" are accepted.
                            // Other pages are skipped by moving to the next id.
                            if (AppUtils.nullSafeEquals(extension, "xml") && !filename.contains("-00") && !filename.contains("-laws")) {
                                foundXml = true;
                            } else {
                                id = LibraryDataStore.getNextPageId(mainActivity, ReaderFragment.this, id);
                            }
                        } else {
                            // When the next page is not found, the loop stops with foundXml false,
                            // and null is returned.
                            break;
                        }
                    } while (!foundXml);
                }
                return foundXml ? LibraryDataStore.getPageById(mainActivity, id) : null;
            }

            @Override
            protected void onResult(ContentValues contentValues) {
                mainActivity.openPageFromValues(contentValues, stackHistory,false,false,null,null, null,null,false,null,null,false,stackHistory);
                isSearchOpen = false;
            }
        }.execute((Void) null);
    }

    public CustomWebView getWebView() {
        return webView;
    }

    protected void showError(String errDesc, String string2) {
        if (destroyed || mainActivity == null || getView()==null) {
            return;
        }
        // If no error text is given, the message falls back to the "book does not exist" string.
        String message = TextUtils.isEmpty(errDesc) ? mainActivity.getString(R.string.book_does_not_exist) : errDesc;
        new AlertDialog.Builder(mainActivity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();

        if (draggablePanel != null) {
            draggablePanel.setVisibility(View.GONE);
        }
        // Loading is abandoned. Render listeners are detached so that later renders cannot restart
        // it, and URL handling is enabled again.
        canToggleNightMode = true;
        if (contentView != null) {
            contentView.setVisibility(View.GONE);
        }
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
        if (contentView2 != null) {
            contentView2.setOnRenderListener(null);
        }
        if (dividerView != null) {
            dividerView.setVisibility(View.GONE);
        }
        if (translationWebView != null) {
            translationWebView.setOnRenderListener(null);
        }
    }

    /**
     * The cached list is rebuilt whenever it is empty. This collects the words of every phrase in
     * every inner list of bookmarks3.
     */
    public ArrayList getHighlights() {
        if (englishWords == null || englishWords.size() == 0) {
            englishWords = new ArrayList<>();
            if(bookmarks3!=null)
            for (Iterator it = bookmarks3.iterator(); it.hasNext(); ) {
                for (Phrase phrase : (ArrayList<Phrase>) it.next()) {
                    if (phrase.words != null && phrase.words.size() > 0)
                        englishWords.addAll(phrase.words);
                }
            }
        }
        return englishWords;
    }
}
