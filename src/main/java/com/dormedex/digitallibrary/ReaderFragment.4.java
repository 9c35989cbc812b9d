package com.dormedex.digitallibrary;

import R.AppLog;
import R.AppUtils;
import R.EventTracker;

import app.ui.DragGestureListener;
import app.ui.ViewClickListener;
import android.content.ContentValues;
import android.graphics.Color;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import com.dormedex.digitallibrary.leaf.LeafPagingWebView;
import com.dormedex.digitallibrary.leaf.LeafVerticalWebView;
import com.dormedex.digitallibrary.leaf.VilnaPdfView;
import com.zenrirex.siddurlib.DramebexSettings;
import com.zenrirex.widget.CustomWebView;
import com.zenrirex.widget.PagingWebView;
import com.zenrirex.widget.RBSplitView;

import app.data.AppState;
import app.data.ContentHelper;
import app.data.LibraryDataStore;
import app.data.TalmudParser;
import app.highlight.JSWebView;
import app.highlight.JsHighlightView;
import app.highlight.PopUpView;
import app.style.FormParam;
import hebrew.calendar.DafYomiCalculator;
import hebrew.calendar.HebrewCalendarDate;
import java.util.ArrayList;

import org.json.JSONArray;

public class ReaderFragment extends AppFragment2 {
    String bookTitle;
    boolean destroyed;
    public boolean isClosing;
    private boolean isRightToLeft;
    private boolean isRightToLeft2;
    private boolean isScrolling;
    private boolean isScrolling2;
    ViewGroup contentContainer;
    private boolean autoZoomEnabled;
    public boolean verticalMode;
    public boolean isMenuOpen;
    private boolean colorCodingEnabled;
    private boolean pendingScroll;
    private PopUpHTMLView secondaryPopUp;
    private float dragStartX;
    private float lastTapY;
    private PopUpBNHView bnhPopUp2;
    private float dragStartY;
    RBSplitView splitView;
    boolean footnoteLoaded;
    private ArrayList bnhList;
    boolean contentPageLoaded;
    public TalmudParser.PageMeta pageInfo;
    private View dividerView;
    private ArrayList highlightList;
    private ArrayList linksList;
    public ArrayList allPhrases;
    public String language;
    private View topShadowView;
    private String currentTitle;
    private View footnoteView;
    public boolean inPreview;
    private String currentTitle2;
    private ViewGroup contentContainer2;
    public boolean forceReload;
    private JSONArray chumashJson;
    private boolean hasConfigured;
    public boolean hasCommentary2;
    private boolean hasNotesOrLaw;
    public boolean boldTitle;
    public boolean footnoteMode;
    public String language2;
    public PopUpView contentView2;
    public boolean isCompact;
    public JSWebView translationWebView;
    public JSWebView footnoteWebView;
    public boolean showDappim;
    private int currentPage;
    private String bookId2;
    String appXml;
    private Button closeButton;


    private void setupWebViews() {

        // The secondary pane is shown only when there are no notes or law and a secondary exists.
        // In footnote mode the tooltip check decides. Otherwise the preference for the current
        // mode (preview or normal) must equal the notes value.
        if (!hasNotesOrLaw && !hasSecondary() && splitView != null) {
            splitView.setSecondaryHidden(true);
        } else if (!hasNotesOrLaw && hasSecondary() && splitView != null) {
            if (footnoteMode) {
                if (shouldShowTooltip()) {
                    splitView.setSecondaryHidden(false);
                } else {
                    splitView.setSecondaryHidden(true);
                }
            } else {
                // Check preferences
                if ((this.inPreview == true && PreferenceUtils.getPrefString(mainActivity, 2131886960).equals(mainActivity.getString(R.string.pref_notes))) ||
                        (this.inPreview == false && PreferenceUtils.getPrefString(mainActivity, 2131887159).equals(mainActivity.getString(R.string.pref_notes)))) {
                    splitView.setSecondaryHidden(false);
                } else {
                    splitView.setSecondaryHidden(true);
                }
            }
        }

        EventTracker.recordFlagEvent("instantiateTranslation");
        // The translation view is looked up only when navigation is disabled. In navigation mode
        // it keeps whatever value it already had.
        if (splitView != null && !isNavigationEnabled()) {
            translationWebView = (JSWebView) splitView.findViewById(R.id.text_webview);
        }

        // Right-to-left layouts take the footnote view from the second container's text view.
        // Left-to-right layouts use the notes view inside the split view.
        if (isRightToLeft) {
            if (contentContainer2 != null) {
                footnoteWebView = (JSWebView) contentContainer2.findViewById(R.id.text_webview);
            }
        } else {
            if (splitView != null) {
                footnoteWebView = (JSWebView) splitView.findViewById(R.id.notes_webview);
            }
        }

        // Hidden?
        if (splitView != null && splitView.isSecondaryHidden()) {
            footnoteWebView = null;
        }

        // With no pane to render, both load flags are set directly. Otherwise the loading state
        // would wait for a render callback that never comes.
        if (translationWebView == null && footnoteWebView == null) {

            contentPageLoaded = true;
            footnoteLoaded = true;
            updateLoadingState();

        } else {

            if (translationWebView instanceof View)
                ((View) translationWebView).setTag("translation");

            if (footnoteWebView instanceof View)
                ((View) footnoteWebView).setTag("notes");

            if (translationWebView != null) {
                translationWebView.getSettings().setJavaScriptEnabled(true);
                translationWebView.initialize(mainActivity, this, null);
            }

            if (footnoteWebView != null) {
                footnoteWebView.getSettings().setJavaScriptEnabled(true);
                footnoteWebView.initialize(mainActivity, this, null);
            }

            // Establish font size
            int fontSize = PreferenceUtils.getPrefIntFromString(mainActivity, 2131887157);

            if (inPreview) {
                fontSize = PreferenceUtils.getPrefIntFromString(mainActivity, 2131887317);
            }

            // Compact layout outside footnote and preview mode renders at 200%
            int zoom;
            if (isCompact && !footnoteMode && !inPreview) {
                zoom = 200;
            } else {
                zoom = fontSize;
            }

            // Prepare content XML
            String content = appXml;
            // Every "<page" tag gets the zoom attributes. A paging view also gets "column_paging".
            // For example, zoom 120 gives zoom="120 kitkat column_paging" zoomint="120".
            content = HtmlUtils.replaceAllOccurrences(content, "<page", "<page zoom=\"" + zoom + " kitkat" + ((translationWebView instanceof PagingWebView) ? " column_paging" : "") + "\" zoomint=\"" + zoom + "\"");

            if (PreferenceUtils.getPrefBoolean(mainActivity, 2131887337)) {
                content = HtmlUtils.replaceAllOccurrences(content, "new-sugya=\"yes\"", "new-sugya=\"yes\" mark-sugya=\"yes\"");
            }
            boolean penuchotMode;
            if (PreferenceUtils.getPrefBoolean(mainActivity, 2131887338)) {
                // Later replacements also rewrite "<page". Each one adds its attributes right
                // after the tag name, so the page tag ends up with all of them.
                content = HtmlUtils.replaceAllOccurrences(content, "<page", "<page rendering=\"statements\"");
                penuchotMode = true;
            } else {
                penuchotMode = false;
            }

            // Color coding depends on statement rendering. That attribute is added here only if
            // penuchot mode has not already added it, so it never appears twice.
            if (colorCodingEnabled && AppState.getColorCodeMode() != 0) {
                // Color coding needs statement rendering
                if (!penuchotMode) {
                    content = HtmlUtils.replaceAllOccurrences(content, "<page", "<page rendering=\"statements\"");
                }

                // Apply colors
                if (PreferenceUtils.getPrefBoolean(mainActivity, 2131886936)) {
                    ArrayList<FormParam> statementLabels = ContentHelper.buildStatementLabels(mainActivity);
                    for (FormParam statement : statementLabels) {
                        String name = statement.getName();
                        // The English name is kept as the search key because name may be replaced
                        // by a Hebrew or localized label. Each type="eng" attribute becomes the
                        // display label plus its background color.
                        String engName = statement.getName();

                        // Replace label name if necessary
                        if (boldTitle) {
                            name = ContentHelper.replaceContentTypesWithHebrew(name);
                        } else if (language2 != null && !language2.equals("eng")) {
                            name = ContentHelper.localizeContentType(name, language2);
                        }

                        content = HtmlUtils.replaceAllOccurrences(content, " type=\"" + engName + "\"", " type=\"" + name + "\"" + " bgcolor=\"" + statement.getValue() + "\"");
                    }
                }
            }

            content = HtmlUtils.replaceAllOccurrences(content, "<page", "<page " + String.format(" volume-language=\"%s\" vertical = \"%s\"", AppState.getVolumeLanguage(mainActivity), verticalMode ? "vertical" : ""));

            if (footnoteMode) {
                // Build the XML for the translation tab
                content = ContentHelper.buildPageXml(mainActivity, this, "translation", content);
            }

            // Track the visible page while scrolling
            attachScrollListener();

            ViewClickListener _renderListener = new ViewClickListener() {

                @Override
                public void onClick(View v) {

                    // Render callbacks can arrive after the fragment is destroyed or its view is
                    // gone. Nothing below may touch views in that case.
                    if (destroyed || getView() == null) {
                        return;
                    }

                    // A missing footnote pane never renders, so it counts as loaded. Otherwise the
                    // check that both panes are loaded could never pass.
                    if (footnoteWebView == null)
                        footnoteLoaded = true;

                    // Panes are told apart by the tags set before loading. Each listener is
                    // detached after its first render, so a later re-render does not repeat the
                    // setup below.
                    if (AppUtils.nullSafeEquals(v.getTag(), "translation")) {
                        contentPageLoaded = true;
                        translationWebView.setOnRenderListener(null);
                    } else if (AppUtils.nullSafeEquals(v.getTag(), "notes")) {
                        footnoteLoaded = true;
                        footnoteWebView.setOnRenderListener(null);
                    }

                    if (footnoteMode && AppUtils.nullSafeEquals(v.getTag(), "notes")) {
                        scrollToFootnote();
                    }

                    // Tap listeners, the scroll-to-end step and hiding the loader run only once
                    // both panes have rendered. This makes them act on laid-out content.
                    if (footnoteLoaded == true && contentPageLoaded == true) {

                        if (forceReload) {
                            if (translationWebView != null && translationWebView instanceof JsHighlightView && AppUtils.isNetworkConnected(mainActivity) && DramebexSettings.isPublicMisheberach(mainActivity)) {
                                translationWebView.getJSInterface().callHandlePublicMishaberach();
                            }
                        }

                        updateLoadingState();
                        EventTracker.recordEvent("instantiateTranslation");

                            if (translationWebView != null) {
                                translationWebView.setOnTapListener(new DragGestureListener() {
                                    @Override
                                    public void onDragStart(MotionEvent event, float x, float y) {
                                        dragStartX = x;
                                        lastTapY = y;

                                        // Touch coordinates are relative to the view, while the
                                        // page lookup needs document coordinates in dp. The
                                        // vertical scroll offset is added before converting. For
                                        // example, y = 100 px with scrollY = 500 px at density 2
                                        // gives yDp = 300.
                                        float yDp = AppUtils.pxToDp(y + translationWebView.getScrollY(), mainActivity);
                                        // Right-to-left paging views do not add scrollX and call
                                        // the NoConvert variant, so horizontal offset handling is
                                        // left to the script side.
                                        if (translationWebView instanceof LeafPagingWebView && ((LeafPagingWebView) translationWebView).isRTL()) {
                                            float xDp = AppUtils.pxToDp(x, mainActivity);
                                            translationWebView.getJSInterface().callMyAppGetHTMLElementsAtPointNoConvert((int) xDp, (int) yDp);
                                        } else if (translationWebView instanceof JsHighlightView) {
                                            float xDp = AppUtils.pxToDp(x + translationWebView.getScrollX(), mainActivity);
                                            translationWebView.getJSInterface().callMyAppGetHTMLElementsAtPoint((int) xDp, (int) yDp);
                                        }
                                    }

                                    @Override
                                    public void onDragMove(MotionEvent event, float x, float y) {
                                        toggleToolbar(true);
                                    }

                                    @Override
                                    public void onDragEnd(MotionEvent event, float x, float y) {

                                    }
                                });
                            }

                            if (footnoteWebView != null) {
                                footnoteWebView.setOnTapListener(new DragGestureListener() {
                                    @Override
                                    public void onDragStart(MotionEvent event, float x, float y) {
                                        dragStartX = x;
                                        lastTapY = y;

                                        float yDp = AppUtils.pxToDp(y + footnoteWebView.getScrollY(), mainActivity);
                                        if (footnoteWebView instanceof LeafPagingWebView && ((LeafPagingWebView) footnoteWebView).isRTL()) {
                                            float xDp = AppUtils.pxToDp(x, mainActivity);
                                            footnoteWebView.getJSInterface().callMyAppGetHTMLElementsAtPointNoConvert((int) xDp, (int) yDp);
                                        } else if (footnoteWebView instanceof JsHighlightView) {
                                            float xDp = AppUtils.pxToDp(x + footnoteWebView.getScrollX(), mainActivity);
                                            footnoteWebView.getJSInterface().callMyAppGetHTMLElementsAtPoint((int) xDp, (int) yDp);
                                        }
                                    }

                                    @Override
                                    public void onDragMove(MotionEvent event, float x, float y) {
                                        toggleToolbar(true);
                                    }

                                    @Override
                                    public void onDragEnd(MotionEvent event, float x, float y) {

                                    }
                                });
                            }

                            if (translationWebView != null && translationWebView instanceof WebView) {
                                // Scroll to the end if requested
                                if (getArguments().getBoolean("highlightLast") || getArguments().getBoolean("scrolllast")) {
                                    // In right-to-left paging the end of the content sits at
                                    // scroll position 0. Left-to-right paging scrolls to the full
                                    // content width instead.
                                    if (translationWebView instanceof PagingWebView) {
                                        if (((PagingWebView) translationWebView).isRTL()) {
                                            ((PagingWebView) translationWebView).setScrollPosition(0.0, false, false);
                                        } else {
                                            ((PagingWebView) translationWebView).setScrollPosition(((PagingWebView) translationWebView).getRealContentWidth(),false, true);
                                        }
                                    } else if (translationWebView instanceof LeafVerticalWebView) {
                                        ((LeafVerticalWebView) translationWebView).setScrollY(Math.max(0, ((LeafVerticalWebView) translationWebView).getRealContentHeight() - translationWebView.getHeight()));
                                    }
                                }
                            }

                            if (footnoteWebView != null && footnoteWebView instanceof WebView) {
                                if (getArguments().getBoolean("highlightLast") || getArguments().getBoolean("scrolllast")) {
                                    if (footnoteWebView instanceof PagingWebView) {
                                        if (((PagingWebView) footnoteWebView).isRTL()) {
                                            ((PagingWebView) footnoteWebView).setScrollPosition(0.0,false, false);
                                        } else {
                                            ((PagingWebView) footnoteWebView).setScrollPosition(((PagingWebView) translationWebView).getRealContentWidth(),false, true);
                                        }
                                    } else if (footnoteWebView instanceof LeafVerticalWebView) {
                                        ((LeafVerticalWebView) footnoteWebView).setScrollY(Math.max(0, ((LeafVerticalWebView) footnoteWebView).getRealContentHeight() - footnoteWebView.getHeight()));
                                    }
                                }
                            }

                            // Hide loader
                            if (dividerView != null) {
                                dividerView.setVisibility(View.GONE);
                            }

                            if (contentContainer2 != null) {
                                contentContainer2.findViewById(R.id.content_progress).setVisibility(View.GONE);
                            }
                    }
                }

            };

            if (translationWebView != null) {
                translationWebView.setOnRenderListener(_renderListener);
            }

            // In navigation mode the render listener set just above is removed again and the
            // translation counts as loaded at once. The footnote listener is attached only after
            // this block, so the footnote pane still reports its own render.
            if (isNavigationEnabled()) {
                contentPageLoaded = true;
                if (translationWebView != null) {
                    translationWebView.setOnRenderListener(null);
                }
                if (dividerView != null) {
                    dividerView.setVisibility(View.GONE);
                }

                // No footnote view: treat it as loaded
                if (footnoteWebView == null) {
                    footnoteLoaded = true;
                }

                updateLoadingState();
            }

            // The footnote listener is attached after the navigation block so that block cannot
            // clear it. In navigation mode this view alone must fire the render callback that
            // hides the loader.
            if (footnoteWebView != null) {
                footnoteWebView.setOnRenderListener(_renderListener);
            }

            // Embed transformer for page content
            String xsl = "translation.xsl";

            String type = PreferenceUtils.getPrefString(mainActivity, 2131887334);
            boolean rtl = false;

            // Hebrew page content turns on auto zoom and right-to-left for the footnote pane. Auto
            // zoom also stops the translation-only sheet from being chosen.
            if (AppUtils.nullSafeEquals(pageInfo.language, "Hebrew")) {
                autoZoomEnabled = true;
                rtl = true;
            }

            // Choose the XSL sheet by page type
            if (AppUtils.nullSafeEquals(pageInfo.type, "introduction")) {
                xsl = "introduction.xsl";
            } else if (inPreview) {
                xsl = "dramebex-translation.xsl";
            } else if (AppUtils.nullSafeEquals(pageInfo.type, "tanach")) {
                xsl = "tanach-translation.xsl";
            } else if (AppUtils.nullSafeEquals(pageInfo.type, "chumash")) {
                xsl = "chumash-translation.xsl";
            } else if (type.equals(mainActivity.getString(R.string.settings_value_layout_hebrew))) {
                autoZoomEnabled = true;

                // Hebrew page numbers
                ContentValues page = mainActivity.getCurrentPage();
                String hebrewPageTitle = "";
                String hebrewPageNum = "";

                String initialTitle = page.getAsString("toc_name2");
                // For toc_name2 values longer than two characters, the page number is the text
                // from index 2 up to the last character, and the last character is the side. For
                // example, "xx12a" gives page 12 and side "a", shown with "." (any other side is
                // shown with ":").
                if (initialTitle != null && initialTitle.length() > 2) {
                    try {
                        int page_num = Integer.valueOf(initialTitle.substring(2, initialTitle.length() - 1));
                        String line = page.getAsString("toc_name2").substring(initialTitle.length() - 1);
                        String volumeNameCode = ContentHelper.getVolumeCode(page.getAsString("filename"));
                        boolean isYerushalmi = LibraryDataStore.isYerushalmiVolume(mainActivity, AppState.getCurrentSku());

                        DafYomiCalculator cal = new DafYomiCalculator();
                        cal.setYerushalmiMode(isYerushalmi);

                        hebrewPageTitle = ContentHelper.toPlainText(cal.formatDaf(volumeNameCode));
                        hebrewPageNum = HebrewCalendarDate.formatHebrewYearPlain(page_num) + (line.equals("a") ? "." : ":");
                    } catch (Exception ex) {
                        AppLog.logException(ex);
                    }
                }

                xsl = "translation-hebrew.xsl";
                content = HtmlUtils.replaceAllOccurrences(content, "<page", "<page hebrewpagetitle=\"" + hebrewPageTitle + "\" hebrewpagenum=\"" + hebrewPageNum + "\"");
            } else if (type.equals(mainActivity.getString(R.string.settings_value_layout_translation)) && !autoZoomEnabled) {
                xsl = "translation-only.xsl";
            }

            // Handle right to left language columns
            if (translationWebView instanceof LeafPagingWebView) {
                ((LeafPagingWebView) translationWebView).setRTL(autoZoomEnabled);
            }

            if (footnoteWebView instanceof LeafPagingWebView) {
                ((LeafPagingWebView) footnoteWebView).setRTL(rtl);
            }

            if (translationWebView != null) {
                attachOverScrollListener((WebView) translationWebView, contentContainer, false);
            }

            // Replace content links
            boolean disableLinks = PreferenceUtils.getPrefBoolean(mainActivity, 2131887335);
            content = ContentHelper.disableLinks(mainActivity, content, isMenuOpen, disableLinks);
            EventTracker.recordProperty("instantiateTranslation", "startingRender");
            // The stylesheet instruction is added right after the XML declaration, so this needs
            // the content to contain the exact text standalone="yes"?>. Without it the XML is
            // loaded with no transform.
            content = HtmlUtils.replaceAllOccurrences(content, "standalone=\"yes\"?>", "standalone=\"yes\"?>\r\n<?xml-stylesheet type=\"text/xsl\" href=\"" + AppDirectory.getSubDir() + xsl + "\"?>");

            if (translationWebView != null) {
                // The asset base URL lets relative stylesheet and resource paths resolve against
                // the bundled htdocs directory.
                translationWebView.loadDataWithBaseURL("file:///android_asset/htdocs/" , content, "text/xml", null, null);
            }

            HtmlUtils.ignore("test_translationWebView", content);

            if (translationWebView != null) {
                translationWebView.setBackgroundColor(Color.TRANSPARENT);
                translationWebView.setTextZoom(fontSize);
                translationWebView.setPageTitleLayout(contentContainer.findViewById(R.id.title_background));
            }

            if (secondaryPopUp != null)
                secondaryPopUp.init(mainActivity, mainActivity.getResources().getDimensionPixelSize(R.dimen.phrase_popup_width), this, contentContainer);

            if (bnhPopUp2 != null)
                bnhPopUp2.init(mainActivity, mainActivity.getResources().getDimensionPixelSize(R.dimen.phrase_popup_width), this, contentContainer);

            // Images are loaded only when a footnote pane exists.
            if (footnoteWebView != null) {
                loadImageList(null, null);
            }

            // When the fragment is closing, the translation is marked loaded and its listener is
            // removed. Only the footnote pane can still complete the load, and an empty footnote
            // pane was already marked loaded above.
            if (isClosing) {
                contentPageLoaded = true;
                if (translationWebView != null) {
                    translationWebView.setOnRenderListener(null);
                }
            }
        }
    }

    private void attachScrollListener() {

        if (translationWebView != null) {
            ((CustomWebView) translationWebView).setOnScrollListener(new CustomWebView.OnScrollListener() {
                private Handler handler;

                @Override
                public void onScroll(final CustomWebView view, boolean scrolling, final int scrollX, final int scrollY, final int oldScrollX, final int oldScrollY) {

                    if (translationWebView == null) {
                        return;
                    }

                    // The latest scrolling state is stored before the delayed run, so that run
                    // sees the most recent value and not the one from the event that scheduled it.
                    isScrolling2 = scrolling;

                    // The handler is created lazily on the first scroll event and reused after
                    // that. This lets removeCallbacksAndMessages cancel every run this listener
                    // has queued.
                    if (handler == null) {
                        handler = new Handler();
                    }

                    // Any delayed run still queued from an earlier scroll event is dropped here,
                    // so a burst of scroll events yields a single run 100 ms after the last one.
                    // That run reads the scrollX captured by the newest event.
                    handler.removeCallbacksAndMessages(null);
                    // Debounce scroll events by 100 ms
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The fragment may release the view while a run is waiting, so the
                            // null check is repeated when the run executes.
                            if (translationWebView == null) {
                                return;
                            }

                            if (translationWebView instanceof PagingWebView) {
                                PagingWebView wv = (PagingWebView) translationWebView;
                                currentPage = wv.scrollXToPage(scrollX);

                                if(chumashJson != null) {
                                    if (contentView2 instanceof VilnaPdfView) {
                                        if (PreferenceUtils.getPrefBoolean(mainActivity, 2131887343)) {
                                            ((VilnaPdfView) contentView2).setTalmudSelectionRect(getEnglishSeparatedWords(), allPhrases, isRightToLeft2);
                                        }
                                    }
                                }

                                // findPageId is called twice for the same page. bookId2 and the
                                // stored phrase id change only when a match is found, so scrolling
                                // to a page with no id keeps the last known phrase.
                                if(chumashJson != null) {
                                    if (findPageId(currentPage) != null) {
                                        bookId2 = findPageId(currentPage);
                                        AppState.setCurrentTranslationPhraseId(bookId2);
                                    }
                                }
                            }

                            updateRibbon("T", false, null,null);

                            // Reset the pending flags, otherwise sync the scroll if the user scrolled
                            if (isScrolling || pendingScroll) {
                                isScrolling = false;
                                pendingScroll = false;
                            } else {
                                if (isScrolling2) {
                                    translationWebView.getJSInterface().callSyncScroll();
                                }
                            }
                        }
                    }, 100L);
                }
            });
        }
    }
}
