package com.dormedex.digitallibrary;
import R.AppLog;
import R.AppUtils;
import R.CollectionUtils;

import android.preference.Preference;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.PopupMenu;
import com.dormedex.digitallibrary.leaf.LeafPagingWebViewPopUpHolder;
import com.dormedex.digitallibrary.leaf.LeafVerticalWebViewPopUpHolder;
import com.dormedex.digitallibrary.leaf.VilnaPdfView;
import com.zenrirex.widget.DraggableLinearLayout;
import com.zenrirex.widget.PullWebView;
import app.data.AppState;
import app.data.BookmarkService;
import app.data.IosLocalizer;
import app.data.LibraryDataStore;
import app.data.XPathQuery;
import app.highlight.JsHighlightView;
import app.highlight.PopUpHtmlView;
import app.highlight.PopUpView;
import java.util.ArrayList;
import java.util.HashMap;

import model.Bookmark;
import app.model2.Phrase;

/**
 * Reader screen holding the original text view (contentView2), the translation view and an
 * optional footnote view, and building the word-selection and bookmark pop-up menus for them.
 */
public class ReaderFragment extends AppFragment2
{
    public boolean is3Part;
    public boolean hasMultiplePhrases;
    public boolean boldTitle;
    public boolean showTranslation;
    public boolean footnoteMode;
    public boolean isNightMode;
    public boolean forceReload;
    public boolean autoAdvance;
    public boolean hasCommentary;
    public boolean isLoading;
    public boolean isLoading2;
    public boolean autoSelect;

    private boolean canToggleNightMode;
    private boolean awaitingLoad;
    private boolean pendingUpdate;
    String currentTitle;
    String currentSection;
    private int defaultBackgroundRes2;
    private String bookId2;
    private String chapterId;
    public ViewGroup headerView;
    public PopUpView contentView2;
    private ViewGroup contentContainer2;
    ViewGroup contentContainer;
    private View anchorView;
    private Button actionButton;
    private String commentaryId;
    private String contentId;
    private Bookmark activeEntry;
    PopUpBNHView bnhPopUp3;

    public PopUpHTMLView htmlPopUp;
    private PopUpHTMLView secondaryPopUp;
    public ArrayList footnotesList;
    public ArrayList allPhrases;
    public PopUpHtmlView translationWebView;
    public PopUpHtmlView footnoteWebView;

    private View dividerView;
    private View footnoteView;
    private boolean isDraggingBar;
    PopUpHTMLView htmlPopUp2;

    private DraggableLinearLayout draggablePanel;
    private View pageTopView;
    private float dragStartX;
    private float lastTapY;
    private float dragStartY;
    private float originalY;
    private ArrayList leftItems;

    @Override
    public void onSecondShow() {
        // When night mode cannot be toggled, or the divider is on screen, the fragment is rebuilt
        // with the same arguments instead of being reused.
        if (!canToggleNightMode || dividerView.isShown()) {
            navigateTo(ReaderFragment.class, getArguments());
        }
        else {
            super.onSecondShow();
            // On reuse, any drag panel and open pop-ups are hidden so they do not carry over from
            // the earlier show.
            if (draggablePanel != null) {
                draggablePanel.setVisibility(View.GONE);
            }
            if (htmlPopUp != null) {
                htmlPopUp.hide(true);
            }
            if (secondaryPopUp != null) {
                secondaryPopUp.hide(true);
            }
            if (htmlPopUp2 != null) {
                htmlPopUp2.hide(true);
            }
        }
    }

    /**
     * With wordType null a tapped word gets a first menu (search word, select phrase, sentence or
     * paragraph); picking an entry calls this method again with wordType set, which goes straight
     * to the bookmark menu for that span.
     */
    public void showSelectionMenu(final WebView webview, final String ref, final String noteType, String wordType) {
        if (hasCommentary) {
            return;
        }
        // A tap that arrives while the pull view is overscrolled is ignored, so no menu opens
        // during a pull gesture.
        if (webview instanceof PullWebView) {
            final PullWebView pullwebview = (PullWebView)webview;
            if (pullwebview.getOverscrollY() != 0) {
                return;
            }
        }


        // Refs that are null, start with "note", or name the commentary, annotation or layout-fix
        // containers get no menu; this check also keeps actualRef non-null for the contains()
        // calls below.
        if (ref == null || ref.startsWith("note") ||
                AppUtils.nullSafeEquals(ref,"commentaries") ||
                AppUtils.nullSafeEquals(ref, "annotations") ||
                AppUtils.nullSafeEquals(ref, "column-count-fix")) {
            return;
        }
        if (AppUtils.nullSafeEquals(noteType, "insight")) {
            return;
        }
        View anchor = null;
        String view = null;
        int noDrag = 0;
        String viewToken = "T";
        float anchorX = 0;
        float anchorY = 0;
        // Each view gets its own anchor, token and tap position. "O" marks the original text, "T"
        // the translation and "F" the footnote; the token is passed to the bookmark lookups and
        // the menu listener. Only the original view sets noDrag to 1.
        if (webview.equals(this.contentView2)) {
            anchor = headerView.findViewById(R.id.pubScrollAnchor);
            noDrag = 1;
            viewToken = "O";
            anchorX = dragStartY;
            anchorY = originalY;
        } else if (webview.equals(this.translationWebView)) {
            anchor = contentContainer.findViewById(R.id.pubScrollAnchor);
            view = "translation";
            viewToken = "T";
            anchorX = dragStartX;
            anchorY = lastTapY;
        } else if (this.footnoteWebView != null && webview.equals(this.footnoteWebView)) {
            // The footnote anchor is taken from the second container when it exists, and from the
            // main container otherwise.
            anchor = contentContainer2 != null
                    ? contentContainer2.findViewById(R.id.pubScrollAnchor)
                    : contentContainer.findViewById(R.id.pubScrollAnchor);
            view = "Footnote";
            viewToken = "F";
            anchorX = dragStartX;
            anchorY = lastTapY;
        } else {
            return;
        }

        anchor.setX(anchorX);
        anchor.setY(anchorY);

        String actualRef = ref;
        String range = actualRef;
        // A statement ref ("-st-") is mapped to the id of the first footnote phrase that matches
        // it, or failing that the first matching phrase. If nothing matches, the ref is kept as it
        // is.
        if (actualRef.contains("-st-")) {
            ArrayList items = CollectionUtils.filter(this.footnotesList,
                    (entry) -> matchesStatementFootnote(range, (Phrase)entry));
            if (items.size() == 0) {
                items = CollectionUtils.filter(this.allPhrases,
                        (entry) -> matchesStatementPhrase(range, (Phrase)entry));
            }
            if (items.size() > 0) {
                actualRef = ((Phrase)items.get(0)).id;
            }
        }


        // This runs after the statement step, so a statement that maps to a section id is mapped a
        // second time.
        if (actualRef.contains("-sec-")) {
            final String sec = actualRef;
            ArrayList items = CollectionUtils.filter(this.footnotesList,
                    (entry) -> matchesSectionFootnote(sec, (Phrase)entry));
            if (items.size() == 0) {
                items = CollectionUtils.filter(this.allPhrases,
                        (entry) -> matchesSectionPhrase(sec, (Phrase)entry));
            }
            if (items.size() > 0) {
                actualRef = ((Phrase)items.get(0)).id;
            }
        }


        // XML or lookup failures are only logged. Control then falls through to the bookmark menu
        // with whatever actualRef holds at that point.
        try {


            // A tapped word first offers to widen the selection to its phrase, sentence or paragraph.
            if (actualRef.contains("-w-")) {
                boolean showMenu = false;
                // Word ids from the original text ("-org-") are looked up in the parsed book; all
                // other words are looked up in the book index.
                boolean isOriginal = actualRef.contains("-org-");
                XPathQuery.XmlDocument xmlIn;
                String xPath = "@id";
                String selectTitle = "Select Comment";
                if (isOriginal)
                    xmlIn = this.getParsedBook();
                else
                    xmlIn = this.getBookIndex();


                // Maps each selection level to the ref it would highlight: word, phrase, sentence
                // or paragraph. A level whose span covers more than one word is stored as
                // "firstWordId:lastWordId".
                HashMap vals = new HashMap();
                vals.put("word", actualRef);
                // In the original text, a word inside a comment selects the whole comment as its
                // "paragraph", and the menu title names that comment group's content type. Only
                // that one select option is offered then.
                if (isOriginal) {
                    ArrayList items = XPathQuery.selectNodes(xmlIn, String.format("//w[@id='%s']/ancestor::comment/@id", actualRef));
                    if (items != null && items.size() > 0) {
                        String commentId = ((XPathQuery.XmlNode) items.get(0)).getAttribute("id");
                        vals.put("paragraph", commentId);

                        items = XPathQuery.selectNodes(xmlIn, String.format("//comment[@id='%s']/ancestor::comment-group/@content-type", commentId));
                        // Assumes every comment sits inside a comment-group; an empty result
                        // throws here and is caught below.
                        String contentType = ((XPathQuery.XmlNode) items.get(0)).getAttribute("content-type");
                        selectTitle = String.format("%s %s", IosLocalizer.translateText(this.mainActivity, "Select: "), IosLocalizer.translateText(this.mainActivity, contentType));
                        showMenu = true;
                    }
                }
                if (!showMenu) {
                    String wordIdStr = "";
                    // The parent element name depends on the text variant: onk, original or
                    // translation.
                    if (actualRef.contains("-onk-"))
                        wordIdStr += "parent::onk-phrase/" + xPath;
                    else if (isOriginal)
                        wordIdStr += "parent::orig-phrase/" + xPath;
                    else
                        wordIdStr += "parent::phrase/" + xPath;
                    String wordId = XPathQuery.selectString(xmlIn, String.format("//*[@id='%s']/%s", actualRef, wordIdStr));
                    if (wordId != null && wordId.length() > 0)
                        vals.put("phrase", wordId);

                    // Path without the trailing "/@id"
                    String phrasePath = wordIdStr.substring(0, wordIdStr.length() - 4);

                    String sWordId = XPathQuery.selectString(xmlIn, String.format("//*[@id='%s']/%s" + "/w[1]/@id", actualRef, phrasePath));
                    if (sWordId == null || sWordId.length() <= 0)
                        sWordId = null;


                    String fWordId = XPathQuery.selectString(xmlIn, String.format("//*[@id='%s']/%s" + "/w[last()]/@id", actualRef, phrasePath));
                    if (fWordId == null || fWordId.length() <= 0)
                        fWordId = null;

                    // Two ids are joined as a range only when the first and last words differ. A
                    // one-word phrase keeps the plain phrase id found above.
                    if (!AppUtils.nullSafeEquals(sWordId, fWordId)) {
                        vals.put("phrase", String.format("%s:%s", sWordId, fWordId));
                    }

                    wordIdStr = "";
                    if (actualRef.contains("-onk-"))
                        wordIdStr += "../parent::onk-sentence/" + xPath;
                    else if (isOriginal)
                        wordIdStr += "../parent::orig-sentence/" + xPath;
                    else
                        wordIdStr += "../parent::sentence/" + xPath;
                    wordId = XPathQuery.selectString(xmlIn, String.format("//*[@id='%s']/%s", actualRef, wordIdStr));

                    if (wordId != null && wordId.length() > 0)
                        vals.put("sentence", wordId);

                    // All words under the sentence at any depth, in document order. The first and
                    // last give the range.
                    ArrayList wwwItems = XPathQuery.selectNodes(xmlIn, String.format("//*[@id='%s']/%s" + "//w/" + xPath, actualRef, wordIdStr.substring(0, wordIdStr.length() - 4)));

                    sWordId = null;
                    fWordId = null;
                    // This depends on the sentence id being found; wwwItems is assumed to be
                    // non-empty whenever it is.
                    if (wordId != null && wordId.length() > 0) {
                        sWordId = ((XPathQuery.XmlNode) wwwItems.get(0)).getAttribute("id");
                        fWordId = ((XPathQuery.XmlNode) AppUtils.getListLast(wwwItems)).getAttribute("id");
                    }

                    if (!AppUtils.nullSafeEquals(sWordId, fWordId)) {
                        vals.put("sentence", String.format("%s:%s", sWordId, fWordId));
                    }

                    wordIdStr = "";
                    // In the onk and original variants the paragraph is two levels above the
                    // phrase; in the translation it is one.
                    if (actualRef.contains("-onk-"))
                        wordIdStr += "../../parent::onk-statement-para/" + xPath;
                    else if (isOriginal)
                        wordIdStr += "../../parent::orig-statement-para/" + xPath;
                    else
                        wordIdStr += "../parent::statement-para/" + xPath;
                    wordId = XPathQuery.selectString(xmlIn, String.format("//*[@id='%s']/%s", actualRef, wordIdStr));

                    if (wordId != null && wordId.length() > 0)
                        vals.put("paragraph", wordId);

                    wwwItems = XPathQuery.selectNodes(xmlIn, String.format("//*[@id='%s']/%s" + "//w/" + xPath, actualRef, wordIdStr.substring(0, wordIdStr.length() - 4)));

                    sWordId = null;
                    fWordId = null;
                    if (wwwItems != null && wwwItems.size() > 0) {
                        sWordId = ((XPathQuery.XmlNode) wwwItems.get(0)).getAttribute("id");
                        fWordId = ((XPathQuery.XmlNode) AppUtils.getListLast(wwwItems)).getAttribute("id");
                    }
                    if (!AppUtils.nullSafeEquals(sWordId, fWordId)) {
                        vals.put("paragraph", String.format("%s:%s", sWordId, fWordId));
                    }
                }

                // First pass: show the selection-level menu. Its item ids 2, 4, 5 and 6 map to
                // word, phrase, sentence and paragraph.
                if (wordType == null) {
                    final String webviewRefCopy = actualRef;
                    MainActivity context = mainActivity;
                    PopupMenu popupMenu = new PopupMenu(context, anchor);
                    popupMenu.getMenu().add(0, 1, 0, getString(R.string.CancelAction));
                    popupMenu.getMenu().add(0, 2, 0, getString(R.string.SearchWord));
                    if (showMenu)
                        popupMenu.getMenu().add(0, 6, 0, selectTitle);
                    else {
                        popupMenu.getMenu().add(0, 4, 0, getString(R.string.SelectPhrase));
                        popupMenu.getMenu().add(0, 5, 0, getString(R.string.SelectSentence));
                        popupMenu.getMenu().add(0, 6, 0, getString(R.string.SelectParagraph));
                    }

                    // Clears the temporary highlight of the previous selection in every view
                    // before the tapped word is highlighted.
                    if (currentSection != null) {
                        if (translationWebView != null)
                            translationWebView.getJSInterface().callTempHighlightPhrase(currentSection, 0, this);
                        if (footnoteWebView != null)
                            footnoteWebView.getJSInterface().callTempHighlightPhrase(currentSection, 0, this);

                        if (contentView2 instanceof WebView) {
                            contentView2.getJSInterface().callTempHighlightPhrase(currentSection, 0, this);
                        }
                    }

                    if (webview instanceof JsHighlightView)
                        ((JsHighlightView) webview).getJSInterface().callTempHighlightPhrase(actualRef, 1, this);

                    // currentSection holds the ref that is temporarily highlighted now, so that
                    // later code can clear it.
                    currentSection = actualRef;
                    // isDraggingBar stays false until a menu item is chosen, so the dismiss
                    // listener clears the highlight only when the menu was closed without a
                    // choice.
                    isDraggingBar = false;

                    popupMenu.setOnMenuItemClickListener((item) -> {
                        switch (item.getItemId()) {
                            case 1:
                                if (currentSection != null) {
                                    if (translationWebView != null)
                                        translationWebView.getJSInterface().callTempHighlightPhrase(currentSection, 0, this);
                                    if (footnoteWebView != null)
                                        footnoteWebView.getJSInterface().callTempHighlightPhrase(currentSection, 0, this);
                                    if (contentView2 != null) {
                                        if (contentView2 instanceof WebView) {
                                            contentView2.getJSInterface().callTempHighlightPhrase(currentSection, 0, this);
                                        }
                                    }
                                }
                                break;

                            case 2:
                                showSelectionMenu(webview, webviewRefCopy, noteType, "word");
                                break;

                            case 4:
                                showSelectionMenu(webview, webviewRefCopy, noteType, "phrase");
                                break;

                            case 5:
                                showSelectionMenu(webview, webviewRefCopy, noteType, "sentence");
                                break;

                            case 6:
                                showSelectionMenu(webview, webviewRefCopy, noteType, "paragraph");
                                break;
                        }
                        isDraggingBar = true;
                        return true;
                    });

                    popupMenu.setOnDismissListener((menu) -> {
                        if (!isDraggingBar && currentSection != null) {
                            if (translationWebView != null)
                                translationWebView.getJSInterface().callTempHighlightPhrase(currentSection, 0, this);
                            if (footnoteWebView != null)
                                footnoteWebView.getJSInterface().callTempHighlightPhrase(currentSection, 0, this);
                            if (contentView2 != null) {
                                if (contentView2 instanceof WebView) {
                                    contentView2.getJSInterface().callTempHighlightPhrase(currentSection, 0, this);
                                }
                            }
                        }
                    });
                    popupMenu.show();
                    return;
                } else {
                    // Second pass: switch to the ref for the chosen level. A level that was never
                    // resolved gives null, which leads to "single" mode below.
                    actualRef = (String) vals.get(wordType);
                }
            }
        } catch (Exception e) {
            AppLog.error("MainFragment", e);
        }

        String id = AppState.getCurrentPageId();
        String mode;
        String type;
        // A "first:last" ref is queried as a word range; any other ref is queried as a single
        // phrase.
        if (actualRef != null && actualRef.contains(":")) {
            mode = "range";
            type = "words";
        } else {
            mode = "single";
            type = "phrase";
        }
        // Highlights ("H"), bookmarks ("B") and notes ("N") are fetched separately for the current
        // page and this view token.
        ArrayList highlights = BookmarkService.getBookmarksForPageRange(this.mainActivity, id, actualRef, mode, "H", "T", viewToken, true);
        ArrayList notes = BookmarkService.getBookmarksForPageRange(this.mainActivity, id, actualRef, mode, "B", "T", viewToken, true);
        ArrayList insights = BookmarkService.getBookmarksForPageRange(this.mainActivity, id, actualRef, mode, "N", "T", viewToken, true);

        if (currentSection != null) {
            if (translationWebView != null)
                translationWebView.getJSInterface().callTempHighlightPhrase(currentSection, 0, this);
            if (footnoteWebView != null)
                footnoteWebView.getJSInterface().callTempHighlightPhrase(currentSection, 0, this);

            if (contentView2 instanceof WebView) {
                contentView2.getJSInterface().callTempHighlightPhrase(currentSection, 0, this);
            }
        }

        if (webview instanceof JsHighlightView)
            ((JsHighlightView) webview).getJSInterface().callTempHighlightPhrase(actualRef, 1, this);
        currentSection = actualRef;

        MainActivity context = mainActivity;
        PopupMenu menu = new PopupMenu(context, anchor);


        // Menu item ids are read by NoteMenuClickListener. Changing an id here needs the same
        // change there.
        if (highlights.size() >= 1) {
            menu.getMenu().add(0, 2, 0, R.string.ExistingHighlights);
        }

        int intId = 0;
        // A single note gets one item. Several notes go into a submenu in group 3, with each item
        // id equal to the note's index in insights.
        if (insights.size() == 1) {
            menu.getMenu().add(0, 3, 0, R.string.Notes);
        } else if (insights.size() > 1) {
            Menu subMenu = menu.getMenu().addSubMenu(R.string.Notes);
            for (intId = 0; intId < insights.size(); intId++) {
                subMenu.add(3, intId, 0, ((Bookmark) insights.get(intId)).text);
            }
        }

        if (notes.size() == 1) {
            menu.getMenu().add(0, 4, 0, R.string.Bookmark);
        } else if (notes.size() > 1) {
            // Several bookmarks go into a submenu in group 2, indexed the same way into notes.
            Menu subMenu = menu.getMenu().addSubMenu(R.string.Bookmark);

            for (intId = 0; intId < notes.size(); intId++) {
                subMenu.add(2, intId, 0, ((Bookmark) notes.get(intId)).text);
            }
        }

        menu.getMenu().add(0, 5, 0, R.string.NotesAddAction);
        menu.getMenu().add(0, 6, 0, R.string.HighlightPhrase);
        menu.getMenu().add(0, 7, 0, R.string.BookmarkAction);
        // Footnote views never get the tab-layout options.
        if (!AppUtils.nullSafeEquals(viewToken, "F")) {
            // The two "never show tabs" options appear only for the translation view of a
            // multi-part layout without a bold title. Other views get the auto-select option
            // instead.
            boolean is2Tab = ((this.hasMultiplePhrases || this.is3Part || this.autoAdvance) &&
                    !this.boldTitle && AppUtils.nullSafeEquals(viewToken, "T"));
            if (is2Tab) {
                menu.getMenu().add(0, 10, 0, R.string.NeverShowTwoTabs);
                menu.getMenu().add(0, 9, 0, R.string.NeverShowThreeTabs);
            } else
                menu.getMenu().add(0, 8, 0, R.string.AutoSelectTab);
        }

        menu.getMenu().add(0, 11, 0, R.string.OpenLink);
        // Footnote add and remove apply only to the original text, and only while one of these
        // reading modes is on.
        if (AppUtils.nullSafeEquals(viewToken, "O") && (this.autoAdvance || this.showTranslation ||
                this.footnoteMode || this.forceReload)) {
            menu.getMenu().add(0, 12, 0, R.string.AddFootnote);
            menu.getMenu().add(0, 13, 0, R.string.RemoveFootnote);
        }

        menu.getMenu().add(0, 99, 0, R.string.CancelAction);
        menu.setOnMenuItemClickListener(new NoteMenuClickListener(this,
                webview, id, "T",
                view, actualRef, mode, type, notes, viewToken, insights, highlights, noDrag, "T"));


        // Closing the menu clears the temporary highlight unless an entry is active.
        menu.setOnDismissListener((m) -> {
            if (activeEntry == null && currentSection != null) {
                if (translationWebView != null)
                    translationWebView.getJSInterface().callTempHighlightPhrase(currentSection, 0, this);
                if (footnoteWebView != null)
                    footnoteWebView.getJSInterface().callTempHighlightPhrase(currentSection, 0, this);
                if (contentView2 != null) {
                    if (contentView2 instanceof WebView) {
                        contentView2.getJSInterface().callTempHighlightPhrase(currentSection, 0, this);
                    }
                }
            }
        });

        menu.show();
    }

    /**
     * Opens the bookmark pop-up. The position is computed in the callback, which runs once
     * openBookmark has prepared the pop-up, so that getWidth and getHeight are known.
     */
    public void showPopUpNearView(PopUpBNHView popup, String div, boolean edit,
                                  String anchorY, String text, String sku, String type,
                                  String bookId, String bookmarkType, String highlightColor,
                                  String title, Bookmark bookmark, String sectionId,
                                  float left, float top, float anchorX, float anchorHeight,
                                  AbstractPopUpView.PopUpAnchor anchor) {

        Runnable run = new Runnable() {
            @Override
            public void run() {
                float Y = top;

                // top is in content coordinates, so a web view's scroll offset is taken off before
                // comparing against the frame.
                if (anchor instanceof WebView) {
                    int scrollY = ((WebView) anchor).getScrollY();
                    Y -= scrollY;
                }

                final float distanceToBottom = popup.getFrameHeight() - (Y + anchorHeight);
                boolean below = true;
                int w = popup.getWidth();
                // Centres the pop-up on the anchor's horizontal midpoint. For example left 100,
                // anchorX 40 and width 200 give x = 100 + 20 - 100 = 20.
                int x = (int) (left + (anchorX / 2) - (w / 2));

                // Adjust given popup controller frame origin is not at origin of screen.
                int[] location = new int[2];
                ((View) anchor).getLocationOnScreen(location);
                int x2 = location[0];
                popup.getFrame().getLocationOnScreen(location);
                int x3 = location[0];
                // Shifts x by the screen offset between the anchor and the pop-up frame, because
                // their origins differ.
                x += (x2 - x3);
                int h = popup.getHeight();
                int y;

                // PDF anchors always place the pop-up below. Other anchors place it below only
                // when the space under the anchor is at least the space above it.
                if (anchor instanceof VilnaPdfView || distanceToBottom >= Y) {
                    below = true;
                    popup.setBelow(true);
                    // y is set from the unscrolled top, not from the scroll-adjusted Y used in the
                    // choice above.
                    y = (int) (top + (anchorHeight));
                } else {
                    below = false;
                    popup.setBelow(false);
                    y = (int) (top - h);
                }

                if (anchor instanceof VilnaPdfView) {
                    VilnaPdfView vilnaAnchor = (VilnaPdfView) anchor;
                    Integer vilnaPdfY = vilnaAnchor.adjustPopUpY(y + h, (int) top);
                    if (vilnaPdfY != null) {
                        y += vilnaPdfY;
                    }
                } else if (anchor instanceof LeafVerticalWebViewPopUpHolder) {
                    LeafVerticalWebViewPopUpHolder leafAnchor = (LeafVerticalWebViewPopUpHolder) anchor;
                    y = leafAnchor.computeAdjustedTop((int) top, h, (int) anchorHeight, popup.getFrameHeight(), false, below);

                } else if (anchor instanceof LeafPagingWebViewPopUpHolder) {
                    LeafPagingWebViewPopUpHolder leafAnchor = (LeafPagingWebViewPopUpHolder) anchor;
                    // Paging views scroll the phrase into view instead of adjusting y.
                    leafAnchor.getJSInterface().callScrollToPhrase(bookmarkType, true);
                }

                popup.setX(x);
                popup.setY(y);

                popup.show2();
            }

        };

        popup.openBookmark(this.mainActivity, this, sku, anchorY,
                text, bookmarkType, highlightColor, sectionId, div, type, bookId,
                title, bookmark, edit, anchor, run);
    }

    @Override
    public String getScreenTitle() {
        return "MainFragment";
    }

    @Override
    public void onPreferenceChanged(Preference preference, Object value) {
        super.onPreferenceChanged(preference, value);

        applyPreference(preference.getKey(), value, false);
    }

    public void updateActionButton() {
        if (this.actionButton != null) {
            boolean gotAction = true;
            // The action button is hidden (GONE, 8) when related SKUs exist, and shown (VISIBLE,
            // 0) with a store-page click handler when they do not. Outside these two modes it
            // always stays hidden.
            if (this.isLoading2 || this.isNightMode) {
                gotAction = LibraryDataStore.getRelatedSkus(this.mainActivity, AppState.getCurrentSku()).size() > 0;
                if (!gotAction) {
                    this.actionButton.setOnClickListener(this::openStorePage);
                }
            }
            this.actionButton.setVisibility(gotAction ? 8 : 0);
        }
    }
}
