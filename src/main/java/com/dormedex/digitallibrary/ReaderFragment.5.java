package com.dormedex.digitallibrary;

import android.graphics.Bitmap;
import android.os.Handler;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import com.dormedex.digitallibrary.leaf.LeafPagingWebView;
import com.dormedex.digitallibrary.leaf.VilnaPagingWebView;
import com.dormedex.digitallibrary.leaf.VilnaPdfView;
import com.dormedex.digitallibrary.leaf.VilnaWebView;
import com.dormedex.digitallibrary.service.DownloadService;
import com.zenrirex.siddurlib.DramebexSettings;
import com.zenrirex.widget.AutoImageButton;
import com.zenrirex.widget.AutoResizeTextView;
import com.zenrirex.widget.CenteredAutoResizeTextView;
import com.zenrirex.widget.CustomWebView;
import com.zenrirex.widget.DraggableLinearLayout;
import com.zenrirex.widget.PagingWebView;
import com.zenrirex.widget.ProgramaticLearningPlanCheckbox;
import com.zenrirex.widget.PullPdfView;
import com.zenrirex.widget.PullWebView;
import com.zenrirex.widget.TouchImageView;
import com.zenrirex.widget.TouchPdfView;

import app.data.AppState;
import app.data.LibraryDataStore;
import app.data.PageXmlParser;
import app.data.TalmudParser;
import events.NavigationEvent;
import f0.i_2;
import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;
import app.highlight.JsHighlightView;
import highlight.PageListener;
import app.highlight.PopUpHtmlView;
import app.highlight.PopUpView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import app.ui.DragGestureListener;
import app.ui.ViewClickListener;
import app.model2.BookmarkRecord;
import app.model2.FootnoteRef;
import app.model2.Phrase;
import app.model2.PhraseBounds;
import app.rx.RelayObserver;
import R.AppLog;
import R.AppUtils;
import R.EventTracker;
import R.IntentUtils;
import R.OptionalCompat;

public class ReaderFragment extends AppFragment2 {
    private Button closeButton;
    private Button settingsButton;
    private int carouselIndex;
    String currentTitle;
    public boolean footnotesShown;
    private Button fontButton;
    private ArrayList carouselItems;
    boolean destroyed;
    private Button searchButton;
    private Button bookmarkButton;
    private CenteredAutoResizeTextView titleText;
    private String[] dedicationLines;
    private Handler uiHandler;
    private TextView pageLabel;
    private TextView subtitleView;
    private int currentPosition;
    private Button updateButton;
    private boolean isScrolling;
    private DraggableLinearLayout draggablePanel;
    private boolean isScrolling2;
    private boolean isLoading;
    public boolean isBackEnabled;
    public ViewGroup headerView;
    public PopUpHTMLView htmlPopUp;
    private boolean colorCodingEnabled;
    private boolean pendingScroll;
    public PopUpBNHView bnhPopUp;
    private float lastTapX;
    private float lastTapY;
    private View imageOverlay;
    boolean isFirstLoad;
    private TouchImageView imageView;
    private View imageFrame;
    boolean contentReady;
    private View loadingView;
    public TalmudParser.PageMeta pageInfo;
    private AutoImageButton dragToggleButton;
    private AutoImageButton imageNavLeft;
    private ArrayList filteredPhrases;
    private AutoImageButton imageNavUp;
    private ArrayList annotations;
    public ArrayList allPhrases;
    private Button bottomButton;
    private ArrayList bookmarkItems;
    public boolean hasCommentary;
    private String bookId;
    private View bottomBar;
    public boolean inPreview;
    private String contentId;
    private ViewGroup contentContainer;
    public boolean forceReload;
    public boolean autoSelect;
    private boolean initialized;
    public boolean hasSecondaryCommentary;
    private View anchorView;
    private TextView statusText;
    private Button cancelButton;
    private boolean resumed;
    private Button confirmButton;
    public boolean skipFirstCarouselItem;
    private SmoothProgressBar progressBar;
    private ViewGroup carouselContainer;
    public boolean footnoteMode;
    private AutoResizeTextView carouselText;
    public PopUpView contentView2;
    private ImageView coverImage;
    public PopUpHtmlView translationWebView;
    private AutoImageButton menuButton;
    public PopUpHtmlView footnoteWebView;
    private Button shareButton;
    private ProgramaticLearningPlanCheckbox learningPlanCheckbox;
    private Button backButton;
    private ProgramaticLearningPlanCheckbox altLearningPlanCheckbox;
    private Button nextButton;
    public Phrase currentPhrase;
    private Button actionButton;
    private Button copyButton;

    private void instantiateVilnaView() {
        EventTracker.recordFlagEvent("instantiateVilna");
        // With no content view, the fragment only marks the first load and refreshes the loading
        // state, and none of the listeners below get attached.
        if (contentView2 == null) {
            isFirstLoad = true;
            updateLoadingState();
            return;
        }
        if (destroyed) {
            return;
        }
        boolean startOnLastPage = false;
        if (this.getArguments() != null) {
            startOnLastPage = getArguments().getBoolean("startOnLastPage");
        }
        int textColor = PreferenceUtils.getPrefBoolean(mainActivity, 2131887166)
                ? ContextCompat.getColor(mainActivity, 2131099691) : -1;
        DraggableLinearLayout panel = headerView.findViewById(2131296726);
        DraggableLinearLayout panel2 = headerView.findViewById(2131296979);
        contentView2.open(mainActivity, this, 2131230871,
                startOnLastPage, pageInfo.originalPdf, currentTitle, AppState.getCurrentSku(),
                mainActivity.getCurrentPage(), textColor, dedicationLines, panel, panel2,
                new PageListener() {
            @Override
            public void onFirstPage() {
            }

            @Override
            public void onPreviousPage() {
            }

            @Override
            public void onNextPage() {
                // Only the next-page callback reports a failure, and it shows it as a Vilna init
                // error. The first-page and previous-page callbacks do nothing.
                showError(null, "Vilna View Init Failed");
            }
        });

        if (autoSelect && contentView2 instanceof VilnaPdfView) {
            TouchPdfView vilnaPdf = (VilnaPdfView)contentView2;
            vilnaPdf.configureGestures(ImageView.ScaleType.FIT_START,
                    0.2f, ImageView.ScaleType.FIT_START, null);
        }
        setToggleBackground(AppState.getColorCodeMode());
        if (this.hasCommentary) {
            contentView2.setTextZoom(
                    PreferenceUtils.getPrefIntFromString(mainActivity, 2131887157));
        } else if (this.inPreview) {
            int zoom = PreferenceUtils.getPrefIntFromString(mainActivity, 2131887315);
            // When auto-select is on and this preference matches the given value, the preview zoom
            // is reduced: 75 becomes 65, and anything above 75 drops by 25, so 100 becomes 75.
            // Values below 75 are left unchanged.
            if (autoSelect && PreferenceUtils.isPrefEqualTo(mainActivity, 2131887321, 2131887126)) {
                if (zoom == 75) {
                    zoom = 65;
                } else if (zoom > 75) {
                    zoom -= 25;
                }
            }
            contentView2.setTextZoom(zoom);
        } else {
            contentView2.setTextZoom(
                    PreferenceUtils.getPrefIntFromString(mainActivity, 2131887155));
        }

        contentView2.setDoubleTapZoomEnabled(false);
        htmlPopUp.init(mainActivity, mainActivity.getResources().getDimensionPixelSize(2131166007), this, headerView);
        bnhPopUp.init(mainActivity, mainActivity.getResources().getDimensionPixelSize(2131166007), this, headerView);
        contentView2.setPageTitleLayout(headerView.findViewById(2131296712));
        contentView2.setOnRenderListener(new ViewClickListener() {

            @Override
            public void onClick(View v) {
                if (destroyed || getView() == null) {
                    return;
                } else if (contentView2 == null) {
                    return;
                }
                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }
                isFirstLoad = true;
                updateLoadingState();
                // Jumps to the end of the content only when the caller asked for it. Paging views
                // scroll horizontally, and the end is x 0 for right-to-left text and the real
                // content width otherwise. Plain views scroll vertically to the content height
                // minus the view height, never below 0.
                if (contentView2 != null && contentView2 instanceof WebView && (getArguments().getBoolean("highlightLast") || getArguments().getBoolean("scrolllast"))) {
                    if (contentView2 instanceof VilnaPagingWebView) {
                        if (((VilnaPagingWebView)contentView2).isRightToLeft()) {
                            ((VilnaPagingWebView)contentView2).scrollToX(0.0, false, false);
                        } else {
                            ((VilnaPagingWebView)contentView2).scrollToX(((VilnaPagingWebView)contentView2).getRealContentWidth(), false, true);
                        }
                    } else if (contentView2 instanceof VilnaWebView) {
                        ((VilnaWebView)contentView2).setScrollY(Math.max(0, ((VilnaWebView)contentView2).getRealContentHeight() - ((VilnaWebView)contentView2).getHeight()));
                    }
                }
                if (forceReload && contentView2 != null && contentView2 instanceof JsHighlightView && AppUtils.isNetworkConnected(mainActivity) && DramebexSettings.isPublicMisheberach(mainActivity)) {
                    contentView2.getJSInterface().callHandlePublicMishaberach();
                }
                // Removes the listener after the first render, so the end-of-content jump and the
                // public Misheberach call happen once per open.
                if (contentView2 != null) {
                    EventTracker.recordEvent("instantiateVilna");
                    contentView2.setOnRenderListener(null);
                }
            }

        });

        if (contentView2 instanceof VilnaWebView || contentView2 instanceof VilnaPagingWebView) {
            contentView2.setOnTapListener(new DragGestureListener() {
                @Override
                public void onDragStart(MotionEvent e, float startX, float startY) {
                    float x = e.getX();
                    lastTapX = x;
                    lastTapY = startY;
                    // The tap point is converted to dp from the content top by adding the vertical
                    // scroll. For right-to-left paging the x value is passed without adding the
                    // horizontal scroll, and the no-convert JS call is used. Other highlight views
                    // add scrollX.
                    float yRelativeToTopOfContent = AppUtils.pxToDp(startY + ((WebView)contentView2).getScrollY(), mainActivity);
                    if (contentView2 instanceof LeafPagingWebView && ((LeafPagingWebView)contentView2).isRightToLeft()) {
                        int xRelativeToContentWidth = (int)AppUtils.pxToDp(x, mainActivity);
                        contentView2.getJSInterface().callMyAppGetHTMLElementsAtPointNoConvert(xRelativeToContentWidth, (int)yRelativeToTopOfContent);
                    } else if (contentView2 instanceof JsHighlightView) {
                        int xRelativeToContentWidth = (int)AppUtils.pxToDp(x + ((WebView)contentView2).getScrollX(), mainActivity);
                        contentView2.getJSInterface().callMyAppGetHTMLElementsAtPoint(xRelativeToContentWidth, (int)yRelativeToTopOfContent);
                    }
                }

                @Override
                public void onDragMove(MotionEvent e, float dragX, float dragY) {
                    // Any drag movement brings back the toolbar.
                    toggleToolbar(true);
                }

                @Override
                public void onDragEnd(MotionEvent e, float startX, float startY) {
                }
            });
        }

        // Paging views always get the overscroll listener. Pull-to-load web views get it only when
        // going back is enabled.
        if (contentView2 instanceof PagingWebView) {
            attachOverScrollListener((WebView)contentView2, headerView, false);
        } else if (contentView2 instanceof PullWebView && isBackEnabled) {
            attachOverScrollListener((WebView)contentView2, headerView, false);
        } else if (contentView2 instanceof PullPdfView) {
            setupOverScrollIndicators((PullPdfView)contentView2, headerView, false);
        }

        if (contentView2 instanceof CustomWebView) {
            attachScrollListener2();
        }
    }

    private void attachScrollListener2() {
        ((CustomWebView)contentView2).setOnScrollListener(new CustomWebView.OnScrollListener() {
            private Handler resetHandler;

            @Override
            public void onScroll(CustomWebView v, boolean isStart, int scrollX, int scrollY, int pageWidth, int pageHeight) {
                if (contentView2 == null) {
                    return;
                } else {
                    isScrolling = isStart;
                }
                // Debounce: act only once scrolling has settled for 100 ms
                if (resetHandler == null) {
                    resetHandler = new Handler();
                }
                // Every scroll event cancels the pending run and restarts the 100 ms delay. Only
                // the last event in a burst updates the page position and ribbon.
                resetHandler.removeCallbacksAndMessages(null);
                resetHandler.postDelayed(new Runnable() {
                    public void run() {
                        if (contentView2 == null) {
                            return;
                        } else if (contentView2 instanceof PagingWebView) {
                            currentPosition = ((PagingWebView)contentView2).scrollXToPage(scrollX);
                        }
                        updateRibbon("O", false, null, null);
                        // A scroll flagged as pending or driven by the program clears its flags
                        // instead of syncing, so the sync is not echoed back into the JS side.
                        // Only user scrolling calls the scroll sync.
                        if (isScrolling2 || pendingScroll) {
                            pendingScroll = false;
                            isScrolling2 = false;
                        } else if (isScrolling) {
                            contentView2.getJSInterface().callSyncScroll();
                        }
                    }
                }, 100);
            }
        });
    }

    private void observeDownloads() {
        // The anchor is hidden before the night-mode check, so in night mode it stays hidden and
        // no download updates are observed.
        anchorView.setVisibility(View.GONE);
        if (mainActivity.isNightMode()) {
            return;
        }
        DownloadService.eventBus
                .e(e0.c_2.e())
                .b(new RelayObserver() {
                    @Override
                    public void onSubscribe(g0.c_2 d) {
                        // The subscription is registered with the fragment, so it is disposed
                        // along with the fragment's other disposables.
                        ReaderFragment.this.addDisposable(d);
                    }

                    public void onProgress(DownloadService.ProgressUpdate progressUpdate) {
                        ReaderFragment.this.refreshUpdateBadge(progressUpdate);
                    }

                    @Override
                    public void onNext(Object o) {
                        onProgress((DownloadService.ProgressUpdate) o);
                    }
                });
    }

    private void setChildVisibility(View parent, int viewId, int visibility) {
        if (parent != null) {
            View child = parent.findViewById(viewId);
            if (child != null) {
                child.setVisibility(visibility);
            }
        }
    }

    private void scheduleSearch(final String volume, final String subtitle, String title, String section, String side, boolean flag) {
        if (uiHandler == null) {
            uiHandler = new Handler();
        }
        // Each call cancels the pending history entry. Only the last call within one second is
        // recorded.
        uiHandler.removeCallbacksAndMessages(null);
        uiHandler.postDelayed( new Runnable() {
            public void run() {
                ((LibraryDataStore)null).addHistoryEntry(mainActivity, ReaderFragment.this, volume, subtitle, title, section, side, flag);
            }
        }, 1000);
    }

    private boolean isDualCommentaryMode() {
        // Dual mode applies when a forced reload has secondary commentary, or when footnote mode
        // is on and footnotes are shown.
        return forceReload && hasSecondaryCommentary || footnoteMode && footnotesShown;
    }

    private void setupCarousel() {
        if (carouselContainer != null && !mainActivity.isCarouselDisabled()) {
            carouselText.setTypeface(mainActivity.loadFont("FrizQuadrataStd-Bold.otf"));
            carouselText.setAllowGrow(false);
            carouselText.setAllowShrink(true);
            carouselText.setMaxLines(1);
            DedicationInfo dedication = new DedicationInfo().parseDedicationText();
            DedicationInfo dedicatedBy = new DedicationInfo().parseDedicatedBy();
            ArrayList list = carouselItems = new ArrayList<>();
            if (dedication != null) {
                list.add(dedication);
            }
            if (dedicatedBy != null) {
                carouselItems.add(dedicatedBy);
            }
            if (AppUtils.sizeOf(carouselItems) > 0) {
                carouselContainer.setVisibility(View.VISIBLE);
                // Starts before the first item so that the next-item call shows index 0. When
                // skipping the first item with at least two items, the next-item call shows index
                // 1 instead.
                carouselIndex = -1;
                if (skipFirstCarouselItem && carouselItems.size() > 1) {
                    carouselIndex++;
                }
                showNextCarouselItem();
            }
        }
    }

    private boolean isSinglePaneMode() {
        return mainActivity.paneCount == 1;
    }

    private void observeNavigationEvents() {
        NavigationEvent.bus.j(u0.a_2.d()).e(e0.c_2.e()).b(new RelayObserver() {
            @Override
            public void onSubscribe(g0.c_2 d) {
                ReaderFragment.this.addDisposable(d);
            }

            public void onNavigation(NavigationEvent event) {
                // Events sent by MainFragment are ignored. Any other sender refreshes the bookmark
                // checkbox.
                if (!AppUtils.nullSafeEquals(event.sender, "MainFragment")) {
                    ReaderFragment.this.setupBookmarkCheckbox();
                }
            }

            @Override
            public void onNext(Object o) {
                onNavigation((NavigationEvent) o);
            }
        });
    }

    private static boolean isSectionMatch(String phraseOrSection, Phrase item) {
        return AppUtils.nullSafeEquals(item.id, phraseOrSection);
    }

    final void shareText(String title, String subtitle, String volume, String page, String section) {
        String text = buildShareText(title, subtitle, volume, page, section, title, title);
        if (text != null) {
            IntentUtils.share(mainActivity, null, text);
        }
    }

    private void bindViews() {
        shareButton = (Button) findView(2131297234);
        bookmarkButton = (Button) findView(2131297235);
        backButton = (Button) findView(2131297226);
        nextButton = (Button) findView(2131297219);
        actionButton = (Button) findView(2131297232);
        copyButton = (Button) findView(2131297223);
        fontButton = (Button) findView(2131297216);
        closeButton = (Button) findView(2131297224);
        settingsButton = (Button) findView(2131297228);
        searchButton = (Button) findView(2131297215);
        titleText = (CenteredAutoResizeTextView) findView(2131297236);
        carouselContainer = (ViewGroup) findView(2131297202);
        carouselText = (AutoResizeTextView) findView(2131297278);
        coverImage = (ImageView) findView(2131296684);
        menuButton = (AutoImageButton) findView(2131296371);
        imageOverlay = findView(2131296660);
        imageView = (TouchImageView) findView(2131297240);
        imageFrame = findView(2131296659);
        draggablePanel = (DraggableLinearLayout) findView(2131296939);
        dragToggleButton = (AutoImageButton) findView(2131296942);
        imageNavLeft = (AutoImageButton) findView(2131296940);
        imageNavUp = (AutoImageButton) findView(2131296943);
        bottomButton = (Button) findView(2131297210);
        pageLabel = (Button) findView(2131297225);
        subtitleView = (Button) findView(2131297218);
        anchorView = findView(2131297298);
        statusText = (TextView) findView(2131297300);
        cancelButton = (Button) findView(2131296397);
        confirmButton = (Button) findView(2131296396);
        progressBar = (SmoothProgressBar) findView(2131297058);
        updateButton = (Button) findView(2131297301);
        learningPlanCheckbox = (ProgramaticLearningPlanCheckbox) findView(2131296722);
        altLearningPlanCheckbox = (ProgramaticLearningPlanCheckbox) findView(2131296723);
    }

    private static boolean isTitleMatch(String title, Phrase item) {
        return AppUtils.nullSafeEquals(item.id, title);
    }

    private void refreshHighlights() {
        if (destroyed || getView() == null) {
            return;
        }
        if (contentView2 != null && colorCodingEnabled) {
            contentView2.setColorCodingMode(AppState.getColorCodeMode());
        }
        // For PDF views, each bound of each phrase is copied into a new PhraseBounds that carries
        // the phrase's id, type and refs. A phrase with two rectangles therefore adds two entries.
        // Phrases with no bounds add nothing.
        if (contentView2 != null && contentView2 instanceof VilnaPdfView) {
            bookmarkItems = new ArrayList<>();
            if (allPhrases != null) {
                int i = 0;
                while (i < allPhrases.size()) {
                    Phrase phrase = (Phrase)allPhrases.get(i);
                    if (phrase.bounds != null) {
                        int i2 = 0;
                        while (i2 < phrase.bounds.size()) {
                            PhraseBounds bounds1 = (PhraseBounds)phrase.bounds.get(i2);
                            PhraseBounds bounds2 = new PhraseBounds();
                            bounds2.left = bounds1.left;
                            bounds2.top = bounds1.top;
                            bounds2.right = bounds1.right;
                            bounds2.bottom = bounds1.bottom;
                            bounds2.refs = phrase.refs;
                            bounds2.phraseId = bounds2.highlightId = phrase.id;
                            bounds2.phraseType = phrase.type;
                            bookmarkItems.add(bounds2);
                            i2++;
                        }
                        i++;
                    } else {
                        i++;
                    }
                }
                // The copies are taken before computeBounds runs on the phrase list, so they hold
                // the bounds as they were before that call.
                PageXmlParser.computeBounds(allPhrases);
                ((VilnaPdfView)contentView2).setSearchResults(bookmarkItems, filteredPhrases, allPhrases);
            }
        }
        if (translationWebView != null && translationWebView instanceof PagingWebView) {
            // Page mapping for phrases is delayed by one second. Each run checks again that the
            // view and its JS interface still exist.
            translationWebView.postDelayed(new Runnable() {
                public void run() {
                    if (translationWebView != null && translationWebView.getJSInterface() != null) {
                        translationWebView.getJSInterface().callDeterminePagesForPhrases();
                    }
                }
            }, 1000);
        }
        if (contentView2 != null && contentView2 instanceof PagingWebView) {
            ((CustomWebView)contentView2).postDelayed(new Runnable() {
                public void run() {
                    if (contentView2 != null && contentView2.getJSInterface() != null) {
                        contentView2.getJSInterface().callDeterminePagesForPhrases();
                    }
                }
            }, 1000);
        }
    }

    private static boolean isNameMatch(String otherName, Phrase phrase) {
        return AppUtils.nullSafeEquals(phrase.id, otherName);
    }

    private boolean shouldShowTooltip() {
        boolean shouldShow = false;
        if (getPageTypeLabel(false)) {
            shouldShow = PreferenceUtils.getPrefBoolean(mainActivity, 2131886900);
        } else {
            shouldShow = PreferenceUtils.getPrefBoolean(mainActivity, 2131886899);
        }
        // When this preference differs from its expected value, with a default of true, a tooltip
        // that would otherwise show is suppressed if the further flag is set.
        if (!PreferenceUtils.isPrefEqualToOrDefault(mainActivity, 2131886917, 2131887051, true)) {
            return shouldShow && !PreferenceUtils.getPrefBoolean(mainActivity, 2131886923);
        }
        return shouldShow;
    }

    private void scrollToBookmark(BookmarkRecord bookmark) {
        if (contentView2 instanceof WebView) {
            contentView2.getJSInterface().callScrollToPhrase(bookmark.anchor, false);
        }
        highlightPhrase(bookmark, (View) contentView2);
    }

    private void loadDedicationImage(String path) {
        i_2.c(() -> createDedicationBitmap(path)).g(u0.a_2.d()).e(e0.c_2.e()).a(new f0.j_2() {
            @Override
            public void a(g0.c_2 d) {
                ReaderFragment.this.addDisposable(d);
                // The progress bar starts when the subscription begins. Both the result and error
                // paths stop it.
                progressBar.setVisibility(View.VISIBLE);
                progressBar.progressiveStart();
            }

            public void onResult(OptionalCompat result) {
                AppLog.log("BMP");
                // An empty result only stops the progress bar, and no image is shown.
                if (result.isPresent()) {
                    showPdfImage((Bitmap) result.get(), 0);
                }
                progressBar.progressiveStop();
            }

            @Override
            public void onError(Throwable e) {
                AppLog.logError("onError", e);
                progressBar.progressiveStop();
            }

            @Override
            public void onSuccess(Object o) {
                onResult((OptionalCompat) o);
            }
        });
    }

    private void scrollFootnotesToCurrentPhrase() {
        try {
            String key = AppState.getSelectedPhraseKey();
            if (key != null) {
                Phrase phrase = findItemByKey(key);
                ArrayList samePhrases = new ArrayList<>();
                ArrayList allPhrases = this.allPhrases;
                if (phrase != null && allPhrases != null) {
                    // Collects every phrase that shares the selected phrase's phraseId, including
                    // the selected phrase itself.
                    for (Phrase other : (ArrayList<Phrase>) allPhrases) {
                        String phraseId = other.phraseId;
                        if (phraseId != null && phraseId.equals(phrase.phraseId)) {
                            samePhrases.add(other);
                        }
                    }
                }
                if (phrase != null) {
                    PopUpHtmlView footnoteView = this.footnoteWebView;
                    if (footnoteView != null && footnoteView.getJSInterface() != null) {
                        ArrayList linkedPhrases = new ArrayList<>();
                        Iterator iterator = samePhrases.iterator();
                        while (iterator.hasNext()) {
                            for (FootnoteRef ref : (ArrayList<FootnoteRef>) ((Phrase) iterator.next()).refs) {
                                // Only references with the eng-sep or com-phrase relation lead to
                                // linked phrases.
                                if (!"eng-sep".equals(ref.relation) && !"com-phrase".equals(ref.relation)) {
                                    continue;
                                }
                                Phrase target = findItemByKey(ref.targetKey);
                                if (target != null && target.phraseId != null) {
                                    linkedPhrases.add(target);
                                }
                            }
                        }
                        if (linkedPhrases.size() > 0) {
                            // When English is not separate, the code scrolls to the first footnote
                            // reference found on the parent of a linked phrase, going through the
                            // linked phrases in order. When English is separate, it scrolls to the
                            // first linked phrase's own anchor.
                            if (!AppState.isEnglishSeparate(mainActivity)) {
                                // Scroll to the first footnote found on a parent of the linked phrases
                                Iterator linkedIterator = linkedPhrases.iterator();
                                String anchor = null;
                                while (linkedIterator.hasNext()) {
                                    Phrase parent = findItemByKey(((Phrase) linkedIterator.next()).parentKey);
                                    if (parent != null) {
                                        Iterator refIterator = parent.refs.iterator();
                                        while (refIterator.hasNext()) {
                                            FootnoteRef ref = (FootnoteRef) refIterator.next();
                                            if ("footnote".equals(ref.category)) {
                                                anchor = ref.anchor;
                                                break;
                                            }
                                        }
                                    }
                                    if (anchor != null) {
                                        break;
                                    }
                                }
                                if (anchor != null) {
                                    PopUpHtmlView footnoteView1 = this.footnoteWebView;
                                    if (footnoteView1 != null && footnoteView1.getJSInterface() != null) {
                                        this.footnoteWebView.getJSInterface()
                                                .callScrollToPhrase(String.format("%s-anchor", anchor), false);
                                        return;
                                    }
                                }
                                return;
                            }
                            String anchor = String.format("%s-anchor", ((Phrase) linkedPhrases.get(0)).phraseId);
                            PopUpHtmlView footnoteView1 = this.footnoteWebView;
                            if (footnoteView1 != null && footnoteView1.getJSInterface() != null) {
                                this.footnoteWebView.getJSInterface().callScrollToPhrase(anchor, false);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            AppLog.logError("MainFragment", e);
        }
    }

    private static boolean matchesPhraseAndSection(String phraseText, String sectionId, Phrase phrase) {
        return AppUtils.nullSafeEquals(phrase.phraseId, phraseText) && AppUtils.nullSafeEquals(phrase.type, sectionId);
    }

    public static boolean matchesFile(String fileKey, Phrase phrase) {
        return matchesFileKey(fileKey, phrase);
    }

    private boolean onPopUpMenuItemClick(HashMap map, CustomWebView view, MenuItem item) {
        int itemId = item.getItemId();
        // Item 1 treats the tap as outside a phrase and passes the parameters on for routing. Item
        // 2 opens the phrase named by the isinsidephrase value. Any other item does nothing, but
        // the click is still reported as handled.
        if (itemId != 1) {
            if (itemId == 2) {
                String rid = (String) map.get("rid");
                Phrase phrase = findPhrase((String) map.get("isinsidephrase"));
                if (phrase != null) {
                    showPhrase(phrase);
                }
            }
        } else {
            map.put("isinsidephrase", "false");
            routePopUpParams(view, map);
        }
        return true;
    }

    public static void onCarouselTick(ReaderFragment fragment, Long tick) {
        fragment.onCarouselTimer(tick);
    }
}
