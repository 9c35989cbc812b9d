package com.dormedex.digitallibrary;
import R.AppLog;

import app.ui.ViewClickListener;
import app.ui.PriorityAsyncTask;

import android.animation.Animator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import com.dormedex.digitallibrary.leaf.VilnaPagingWebView;
import com.dormedex.digitallibrary.leaf.VilnaWebView;
import com.zenrirex.widget.AutoImageButton;
import com.zenrirex.widget.CenteredAutoResizeTextView;
import com.zenrirex.widget.DraggableLinearLayout;
import com.zenrirex.widget.PagingWebView;
import com.zenrirex.widget.PullPdfView;
import com.zenrirex.widget.RBSplitView;

import app.data.AppState;
import app.data.ContentHelper;
import app.data.LibraryDataStore;
import app.data.PageXmlParser;
import app.data.TalmudParser;
import app.highlight.PopUpHtmlView;
import app.highlight.PopUpView;
import app.model2.BookmarkRecord;
import app.model2.Phrase;
import java.util.ArrayList;

public class ReaderFragment extends AppFragment2 {

    public Phrase currentPhrase;
    public boolean footnotesShown;
    public String language2;
    boolean destroyed;
    public TalmudParser.PageMeta pageInfo;
    public ArrayList allPhrases;
    public boolean hideTitle = false;
    public boolean autoOpen = false; //mishna
    private boolean canToggleNightMode;
    private ArrayList englishWords;
    private String language;
    private boolean hasAuxPanel;
    private String contentId;
    private String bookId;
    private String bookId2;
    private String bookName;
    private ArrayList bookmarks2;
    private AutoImageButton dragToggleButton;
    private String appFilePath;
    private ArrayList pendingList;
    private ArrayList pageList;
    private View bannerView;
    private String currentPageId;
    private SidebarMenuBuilder rightSection;
    private ImageView coverImage;
    private boolean bookmarkLoaded;
    private int currentPage;
    private RBSplitView primarySplitView;
    private RBSplitView splitView;
    private Button closeButton;
    private SidebarMenuBuilder bannerHolder;
    private BookmarkRecord activeEntry;
    ViewGroup contentContainer;
    private ViewGroup contentContainer2;
    public ViewGroup headerView;
    public PopUpView contentView2;
    public PopUpHtmlView translationWebView;
    public PopUpHtmlView footnoteWebView;
    String appXml;
    private boolean isLoading;
    public boolean inPreview;
    public boolean compactZoom;
    public boolean autoAdvance;
    public boolean footnoteMode;
    public boolean isBackEnabled;
    public boolean isChumashSettings;
    public boolean is3Part;
    public boolean isCollapsed;
    private boolean isRightToLeft;
    public boolean hasNotesOrLaw;
    public boolean showTranslation;
    private DraggableLinearLayout draggablePanel;
    private ClickHandler clickListener;

    private void setupPrimarySplitView() {
        isCollapsed = true;

        primarySplitView = (RBSplitView) findViewByIdSafe(R.id.primarySplitView);

        // On first use, with no stored value, the primary pane gets a default of 33 percent. That
        // default is saved so the next session restores the same split.
        Integer percent = AppState.getPart3Height();
        if (percent == null){
            percent = 33;
            AppState.setPart3Height(percent);
        }
        primarySplitView.setPrimaryPercent(percent);
        // The stored open flag wins over the percent. A closed state maximizes the primary content
        // regardless of the saved height.
        if (!AppState.isPart3Open()){
            primarySplitView.setPrimaryContentMaximized(true);
        }

        View collapse = primarySplitView.findViewById(R.id.handle_collapse);
        collapse.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                primarySplitView.togglePrimaryMaximized();
                AppState.setPart3Open(!primarySplitView.isPrimaryMaximized());
            }
        });

        primarySplitView.setListener(new RBSplitView.SplitListener() {

            @Override
            public void onDragStarted() {
            }

            @Override
            public void onPositionChanged() {

                // The arrow is updated in a posted Runnable so it reads the maximized state after
                // the split view finishes applying the new position. Failures are swallowed
                // because the handle may be gone.
                primarySplitView.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (primarySplitView.isPrimaryMaximized()) {
                                primarySplitView.findViewById(R.id.handle_collapse).setBackgroundResource(R.drawable.arrow_down);
                            } else {
                                primarySplitView.findViewById(R.id.handle_collapse).setBackgroundResource(R.drawable.arrow_up);
                            }
                        } catch (Exception e) {

                        }
                    }
                });

                // The render listeners below are attached only when canToggleNightMode is set.
                if (!canToggleNightMode)
                    return;

                if (translationWebView != null)
                    translationWebView.setOnRenderListener(new ViewClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The callback may arrive after the fragment is torn down, so it is
                            // ignored once the fragment is destroyed or its view is gone.
                            if (!destroyed && getView() != null)
                                translationWebView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (translationWebView == null)
                                            return;
                                        translationWebView.getJSInterface().callDeterminePagesForPhrases();
                                    }
                                });
                        }
                    });

            }

            @Override
            public void onDragEnded() {

                if (primarySplitView == null || primarySplitView.findViewById(R.id.handle_collapse) == null)
                    return;
                // A drag that leaves the primary pane at or below 95 percent is saved as open with
                // that height. Anything higher is treated as closed and snaps fully maximized, so
                // the stored height is never above 95.
                if (!primarySplitView.isPrimaryMaximized() && primarySplitView.getPrimaryPercent() <= 95) {
                    AppState.setPart3Open(true);
                    AppState.setPart3Height(primarySplitView.getPrimaryPercent());
                } else {
                    AppState.setPart3Open(false);
                    primarySplitView.setPrimaryContentMaximized(true);
                }

            }
        });
    }

    private void setupOverScrollIndicators(PullPdfView pdf, final ViewGroup container, final boolean hasExtraHeader) {
        boolean shouldAllowFlipPrev;
        boolean shouldAllowFlipNext;
        // Page indexes are zero-based, so a later page exists only while the current index is
        // below the last index, totalPageCount - 1.
        boolean moreFwd = pdf.getCurrentPage() < (pdf.getTotalPageCount() - 1);
        boolean morePrev = pdf.getCurrentPage() > 0;
        // The neighbouring page ids are looked up only once and then cached in these fields. Later
        // calls reuse them until the fields are reset to null.
        if(currentPageId == null){
            currentPageId = LibraryDataStore.getNextPageId(mainActivity, this, AppState.getCurrentPageId());
        }

        if(language == null){
            // The previous page id is stored in the field named language. Flipping back is allowed
            // when this id is non-null.
            language = LibraryDataStore.getPrevPageId(mainActivity, this, AppState.getCurrentPageId());
        }

        // A flip past the document edge is allowed when there are more pages in this document or
        // when a neighbouring page id exists.
        shouldAllowFlipPrev = morePrev || language != null;
        shouldAllowFlipNext = moreFwd || currentPageId != null;

        // When isBackEnabled is off, overscroll runs vertically and uses the top and bottom
        // indicators. When it is on, overscroll runs horizontally and uses the left and right
        // indicators.
        if (!isBackEnabled) {

            pdf.setScrollableDirections(false, false, shouldAllowFlipPrev, shouldAllowFlipNext);

            final View topOverscrollView = container.findViewById(R.id.texture_pull_prev);
            final View bottomOverscrollView = container.findViewById(R.id.texture_pull_next);

            final View topView;
            final View bottomView;

            // The alternate indicators are used only when both of them exist in the container.
            // Otherwise the code falls back to the standard pair, so the two indicators always
            // come from the same set.
            if (hasExtraHeader
                    && container.findViewById(R.id.texture_pull_prev_alt) != null
                    && container.findViewById(R.id.texture_pull_next_alt) != null) {
                topView = container.findViewById(R.id.texture_pull_prev_alt);
                bottomView = container.findViewById(R.id.texture_pull_next_alt);
            } else {
                topView = topOverscrollView;
                bottomView = bottomOverscrollView;
            }

            pdf.setOverScrollListener(new PullPdfView.PullPdfOverScrollListener() {
                @Override
                public void onOverScroll(int scrollX, int scrollY, int maxScrollX, int minScrollX, int maxScrollY, int minScrollY, boolean clampedY) {

                    // A scroll of zero means the pull has been released or reset, so both
                    // indicators are hidden.
                    if (scrollY == 0) {
                        topView.setVisibility(View.GONE);
                        bottomView.setVisibility(View.GONE);
                        return;
                    }

                    View targetView = null;
                    float alpha = 0;
                    if (scrollY > 0) {
                        targetView = topView;
                        // A positive scrollY means a pull past the top edge, so the top indicator
                        // is shown. Alpha grows linearly and reaches 1 at 80% of maxScrollY; for
                        // example, with maxScrollY 500 a scrollY of 200 gives 200 / 400 = 0.5.
                        alpha = Math.abs(scrollY / (maxScrollY * 0.8f));
                    } else {
                        targetView = bottomView;
                        // minScrollY is negative for a pull past the bottom, and Math.abs keeps
                        // the alpha positive. If minScrollY is 0, the float division gives
                        // Infinity rather than throwing.
                        alpha = Math.abs(scrollY / (minScrollY * 0.8f));
                    }

                    targetView.setVisibility(View.VISIBLE);
                    targetView.setAlpha(alpha);

                    boolean swipedFully;
                    // Above 0.8 alpha, the pull counts as a full swipe and the indicator turns
                    // blue to signal that releasing will turn the page.
                    if (alpha > .8f) {
                        swipedFully = true;
                        targetView.setBackgroundColor(ContextCompat.getColor(mainActivity, R.color.blue_overlay));
                    } else {
                        swipedFully = false;
                        targetView.setBackgroundColor(ContextCompat.getColor(mainActivity, R.color.white_overlay));
                    }

                    // The page turn fires only when the scroll is clamped at the edge and the
                    // swipe passed the threshold. A partial pull just fades the indicator out.
                    if (clampedY) {
                        if (swipedFully) {
                            // A pull down from the top goes to the next page and a pull up from
                            // the bottom goes to the previous one. This is the reverse of what the
                            // view names suggest, so keep it consistent with the horizontal
                            // branch.
                            if (scrollY > 0) {
                                mainActivity.prepareForPageTurn();
                                goToNextPage(false, hasExtraHeader, false, true);
                            } else {
                                mainActivity.prepareForPageTurn();
                                loadPreviousPhrase(false, true, hasExtraHeader, false,true);
                            }
                        }

                        final View targetFinal = targetView;
                        targetView.animate().alpha(0f).setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                targetFinal.setVisibility(View.GONE);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        });
                    }
                }
            });
        } else {
            pdf.setScrollableDirections(shouldAllowFlipPrev, shouldAllowFlipNext, false, false);

            final View leftOverscrollView = container.findViewById(R.id.texture_pull_prev_horizontal);
            final View rightOverscrollView = container.findViewById(R.id.texture_pull_next_horizontal);

            final View leftView;
            final View rightView;

            if (hasExtraHeader
                    && container.findViewById(R.id.texture_pull_prev_horizontal_alt) != null
                    && container.findViewById(R.id.texture_pull_next_horizontal_alt) != null) {
                leftView = container.findViewById(R.id.texture_pull_prev_horizontal_alt);
                rightView = container.findViewById(R.id.texture_pull_next_horizontal_alt);
            } else {
                leftView = leftOverscrollView;
                rightView = rightOverscrollView;
            }

            pdf.setOverScrollListener(new PullPdfView.PullPdfOverScrollListener() {
                @Override
                public void onOverScroll(int scrollX, int scrollY, int maxScrollX, int minScrollX, int maxScrollY, int minScrollY, boolean clampedX) {
                    if (scrollX == 0) {
                        leftView.setVisibility(View.GONE);
                        rightView.setVisibility(View.GONE);
                        return;
                    }

                    View targetView = null;
                    float alpha = 0;

                    if (scrollX < 0) {
                        targetView = rightView;
                        // This mirrors the vertical case: alpha reaches 1 at 80% of the edge
                        // limit. For example, scrollX -120 with minScrollX -300 gives 120 / 240 =
                        // 0.5.
                        alpha = Math.abs(scrollX / (minScrollX * 0.8f));
                    } else {
                        targetView = leftView;
                        alpha = Math.abs(scrollX / (maxScrollX * 0.8f));
                    }

                    targetView.setVisibility(View.VISIBLE);
                    targetView.setAlpha(alpha);

                    boolean swipedFully;
                    if (alpha > .8f) {
                        swipedFully = true;
                        targetView.setBackgroundColor(ContextCompat.getColor(mainActivity, R.color.blue_overlay));
                    } else {
                        swipedFully = false;
                        targetView.setBackgroundColor(ContextCompat.getColor(mainActivity, R.color.white_overlay));
                    }

                    if (clampedX) {
                        if (swipedFully) {
                            // A negative scrollX, a pull past the right edge, turns forward. A
                            // positive scrollX turns back, matching the right and left indicators
                            // chosen above.
                            if (scrollX < 0) {
                                mainActivity.prepareForPageTurn();
                                goToNextPage(false, hasExtraHeader, false, true);
                            } else {
                                mainActivity.prepareForPageTurn();
                                loadPreviousPhrase(false, true, hasExtraHeader, false,true);
                            }
                        }

                        final View targetFinal = targetView;
                        targetView.animate().alpha(0f).setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                targetFinal.setVisibility(View.GONE);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        });
                    }
                }
            });
        }
    }

    private void loadXmlAndImages() {

        // Load the XML app description file and cache the images it references
        new PriorityAsyncTask<Void, Void, Boolean>() {

            String errorMessage = null;

            @Override
            protected Boolean doInBackground(Void... params) {
                // A fresh PageMeta is set here on the background thread, before any early return,
                // so pageInfo is replaced even when loading fails.
                pageInfo = new TalmudParser.PageMeta();
                pageInfo.type = "xhtml";
                LibraryDataStore.FileRecord appRecord = LibraryDataStore.loadFileRecord(mainActivity, appFilePath, true, true, true, false);
                if (appRecord == null) {
                    errorMessage = "App XML file null";
                    return false;
                }

                try {
                    appXml = appRecord.fileText;

                    ArrayList<String> imageIds = null;
                    try {
                        // If parsing the image references fails, imageIds stays null and only the
                        // image caching is skipped. The XML itself still loads.
                        imageIds = PageXmlParser.parseImageRefs(appXml);
                    } catch (Exception e) {
                        // Ignore and just don't load images...
                    }
                    if (imageIds != null && imageIds.size() > 0) {
                        for (String imageId : imageIds) {
                            LibraryDataStore.FileRecord imageRecord = LibraryDataStore.loadFileRecord(mainActivity, imageId, true, true, false, false);
                            // Missing images are logged and skipped, so one absent image does not
                            // fail the whole load.
                            if (imageRecord != null)
                                ContentHelper.writeBytesToCache(imageId, imageRecord.fileBytes);
                            else
                                AppLog.warn("NULL IMAGE", imageId);
                        }
                    }
                } catch (Exception e) {
                    AppLog.error("MainFragment", e);
                    errorMessage = e.getMessage();
                    return false;
                }

                return true;
            }

            @Override
            protected void showResult(Boolean result) {
                // showResult runs with the outcome. On failure it shows the stored message, which
                // may be null, and the Vilna view is built only on success.
                if (!result) {
                    showError (null, errorMessage);
                } else {
                    instantiateVilnaView();
                }
            }

        }.execute((Void) null);
    }

    private void setupDraggablePanel() {

        // The panel starts out invisible.
        draggablePanel.setVisibility(View.INVISIBLE);

        draggablePanel.setSnappingEnabled(true, true);
        draggablePanel.setSnapPosition(AppState.getQuickScrollPos(), false, false);

        draggablePanel.setOnSnapChangedListener(new DraggableLinearLayout.OnSnapChangedListener() {
            @Override
            public void onSnapChanged(int snapPos) {
                AppState.setQuickScrollPos(snapPos);
                // keep the settings panel from sharing the new snap position
                if (bannerHolder != null && bannerHolder.getPanel() != null && bannerHolder.getPanel().getSnapSide(AppState.getQuickSettingsPos()) == snapPos) {
                    bannerHolder.getPanel().moveToSnap(DraggableLinearLayout.getOppositeSnap(snapPos), true);
                }
            }
        });

        draggablePanel.setOnDragListener(new DraggableLinearLayout.OnDragListener() {
            @Override
            public void onDragStarted(View v) {
                dragToggleButton.setImageResource(R.drawable.gold_ind_up);
            }

            @Override
            public void onDragEnded(View v) {
                dragToggleButton.setImageResource(R.drawable.gold_ind_dn);
            }

            @Override
            public void onDragCancelled(View v) {

            }
        });
    }

    private void loadImageList(ArrayList imageIds, String title) {
        new FootnoteRenderTask(this, imageIds, title, false).execute((Void) null);
    }

    private void setupSecondaryPanel() {

        if (!footnoteMode)
            return;

        // This if has no braces, so it governs only the next if. The panel toolbar is inflated
        // only when bannerHolder is null and a draggable panel exists.
        if (bannerHolder == null)

            if (draggablePanel != null)
            {
                ViewGroup draggeableContainer = (ViewGroup) draggablePanel.getParent();
                LayoutInflater.from(draggeableContainer.getContext()).inflate(R.layout.view_toolbar, draggeableContainer, true);

                bannerHolder = new SidebarMenuBuilder(mainActivity, (LinearLayout) draggeableContainer.findViewById(R.id.right_settings_panes));
            }

        // bannerHolder can still be null when there was no draggable panel to host it, so setup
        // stops here.
        if (bannerHolder == null)
            return;

        bannerHolder.getPanel().setSnappingEnabled(true, true);
        bannerHolder.getPanel().setSnapPosition(AppState.getQuickSettingsPos(), false, true);

        bannerHolder.attachFloating(this);

        LinearLayout rightSectionContainer = (LinearLayout) findViewByIdSafe(R.id.right_settings_section);
        if (rightSectionContainer != null) {
            rightSection = new SidebarMenuBuilder(mainActivity, rightSectionContainer);
            rightSection.attachDocked(this);
        }

        bannerHolder.getPanel().setOnSnapChangedListener(new DraggableLinearLayout.OnSnapChangedListener() {
            @Override
            public void onSnapChanged(int snapPos) {
                AppState.setQuickSettingsPos(snapPos);
                // keep the quick scroll panel from sharing the new snap position
                if (draggablePanel != null && draggablePanel.getSnapSide(AppState.getQuickScrollPos()) == snapPos) {
                    draggablePanel.moveToSnap(DraggableLinearLayout.getOppositeSnap(snapPos), true);
                }
            }
        });
    }


    private void setupSplitLayout() {
        if (splitView == null || destroyed)
            return;

        splitView.setVisibility(View.INVISIBLE);

        Button btnHide = (Button) splitView.findViewById(R.id.c_hide_top);
        btnHide.setOnClickListener(clickListener);
        // btnHide is reused, so only the bottom hide button is hidden in preview.
        btnHide = (Button) splitView.findViewById(R.id.c_hide_bottom);
        btnHide.setOnClickListener(clickListener);

        if (inPreview) {
            btnHide.setVisibility(View.INVISIBLE);
        }

        int padding_start = 0;
        int padding_end = 0;

        if (AppUtils.getBooleanPref(mainActivity, R.string.showSplit)) {
            padding_start = mainActivity.getResources().getDimensionPixelSize(R.dimen.two_wide_landscape_padding);
            if (inPreview) {
                // In preview, the phrase scroll indent is taken off both sides and clamped at 0.
                // For example, padding 48 with indent 16 gives 32 on each side.
                padding_end = Math.max(0, padding_start - getResources().getDimensionPixelSize(R.dimen.phrase_scroll_indent));
                padding_start = Math.max(0, padding_start - getResources().getDimensionPixelSize(R.dimen.phrase_scroll_indent));
            } else {
                padding_start = padding_end = padding_start;
            }
        }

        if ((is3Part || autoAdvance) && mainActivity.layoutMode == 1 && compactZoom) {
            View texture = findViewByIdSafe(R.id.texture);
            if (texture != null) {
                texture.setPadding(padding_start, 0, padding_end, 0);
            }
        } else if (padding_start == 0 && padding_end == 0 && AppUtils.getBooleanPref(mainActivity, R.string.topMargin)) {
            if (isRightToLeft)
                padding_start += mainActivity.getResources().getDimensionPixelSize(R.dimen.one_wide_landscape_padding);
            else
                padding_end += mainActivity.getResources().getDimensionPixelSize(R.dimen.one_wide_landscape_padding);
        }

        if (contentContainer != null) {
            contentContainer.findViewById(R.id.l1).setPadding(padding_start, 0, padding_end, 0);
            contentContainer.invalidate();
        }

        if (contentView2 instanceof VilnaWebView || contentView2 instanceof VilnaPagingWebView) {
            View webViewContainer = headerView.findViewById(R.id.footnoterHeader);
            // Start and end are swapped for the footnote header, so its padding mirrors the main
            // content.
            webViewContainer.setPadding(padding_end, 0, padding_start, 0);
            headerView.invalidate();
        }

        if (hasAuxPanel && contentContainer2 != null) {
            contentContainer2.findViewById(R.id.l1).setPadding(padding_start, 0, padding_end, 0);
            contentContainer2.invalidate();
        }

        if (footnoteMode) {
            if (!shouldShowTooltip()) {
                splitView.setSecondaryHidden(true);
            }
        } else {

            // The notes pane is hidden when the notes-size preference for the current mode, normal
            // or preview, is set to none.
            if (!inPreview && AppUtils.getStringPref(mainActivity, R.string.prefNotesSize).equals(mainActivity.getString(R.string.pref_notes_size_none)) ||
                    inPreview && AppUtils.getStringPref(mainActivity, R.string.prefPreviewNotesSize).equals(mainActivity.getString(R.string.pref_notes_size_none))) {
                splitView.setSecondaryHidden(true);
            }
        }


        // The notes split defaults to 50 percent on first use, and that default is persisted.
        Integer percent = AppState.getNoteHeight();
        if (percent == null){
            percent = 50;
            AppState.setNoteHeight(percent);
        }
        splitView.setPrimaryPercent(percent);
        if (!AppState.isNoteOpen()){
            splitView.setPrimaryContentMaximized(true);
            splitView.findViewById(R.id.handle_expand).setVisibility(View.INVISIBLE);
            splitView.findViewById(R.id.handle_collapse).setVisibility(View.VISIBLE);
        }

        TextView tv = (TextView) splitView.findViewById(R.id.notes_lbl);

        if (tv != null) {

            String key;
            // autoOpen marks mishna content. Combined with hideTitle it selects the intro label.
            if (autoOpen && hideTitle) {
                key = "notesMishnaIntroLbl";
            } else if (autoOpen) {
                key = "notesMishnaLbl";
            } else if (footnoteMode) {
                // In source materials, the literal "Lower Window" is passed as the lookup key.
                key = AppState.isSourcematerials(mainActivity)
                        ? "Lower Window"
                        : "notesChumashLbl";
            } else {
                key = "notesLbl";
            }

            String title = ContentHelper.getLocalizedString(key, language2);

            // Preview always shows the sample label instead of the localized title.
            if (inPreview) {
                title = mainActivity.getString(R.string.sample);
            }

            // Hebrew labels get a dedicated font. The language code is normalized first so that
            // variant codes compare equal to "iw".
            if (AppUtil.normalizeLanguageCode(language2)
                    .equals("iw")) {
                tv.setTypeface(mainActivity.loadFont("SHEAHB__.ttf"));
            }

            tv.setText(title);

            if (tv instanceof CenteredAutoResizeTextView) {
                CenteredAutoResizeTextView cv = (CenteredAutoResizeTextView) tv;
                cv.setMinThreshForCenter(1000);
            }
        }

        splitView.setLiveResize(true);
        splitView.findViewById(R.id.handle_collapse).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Expanding restores the last saved notes height instead of the current drag
                // position.
                splitView.setPrimaryPercent(AppState.getNoteHeight());

                splitView.setPrimaryContentMaximized(false);
                splitView.findViewById(R.id.handle_expand).setVisibility(View.VISIBLE);
                splitView.findViewById(R.id.handle_collapse).setVisibility(View.GONE);
            }
        });

        splitView.setListener(new RBSplitView.SplitListener() {

            @Override
            public void onDragStarted() {
                if (splitView != null && splitView.findViewById(R.id.handle_collapse) != null) {
                    splitView.findViewById(R.id.handle_expand).setVisibility(View.VISIBLE);
                    splitView.findViewById(R.id.handle_collapse).setVisibility(View.GONE);
                }
            }

            @Override
            public void onPositionChanged() {

                if (splitView == null)
                    return;

                if (!canToggleNightMode)
                    return;

                if (translationWebView != null)
                    translationWebView.setOnRenderListener(new ViewClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (!destroyed && getView() != null) {
                                if (translationWebView != null) {
                                    translationWebView.getJSInterface().callDeterminePagesForPhrases();
                                    // Each listener removes itself after firing, so the
                                    // recalculation runs once per position change.
                                    translationWebView.setOnRenderListener(null);
                                }
                            }
                        }
                    });

                if (contentView2 != null && contentView2 instanceof PagingWebView)
                    contentView2.setOnRenderListener(new ViewClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (!destroyed && getView() != null) {
                                if (contentView2 != null) {
                                    contentView2.getJSInterface().callDeterminePagesForPhrases();
                                    contentView2.setOnRenderListener(null);
                                }
                            }
                        }
                    });

                if (footnoteWebView != null && bookName != null)
                    footnoteWebView.setOnRenderListener(new ViewClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (!destroyed && getView() != null) {
                                if (footnoteWebView != null) {
                                    footnoteWebView.getJSInterface().callScrollToFootnote(bookName, false);
                                    // bookName is cleared after scrolling to the footnote, so
                                    // later position changes skip attaching this listener.
                                    bookName = null;
                                    footnoteWebView.setOnRenderListener(null);
                                }
                            }
                        }
                    });
            }

            @Override
            public void onDragEnded() {

                if (splitView == null || splitView.findViewById(R.id.handle_collapse) == null)
                    return;

                // This uses the same 95 percent threshold as the primary split. The handles swap
                // so that only the matching expand or collapse control is shown.
                if (!splitView.isPrimaryMaximized()
                        && splitView.getPrimaryPercent() <= 95) {
                    AppState.setNoteOpen(true);
                    AppState.setNoteHeight(splitView.getPrimaryPercent());
                    splitView.findViewById(R.id.handle_expand).setVisibility(View.VISIBLE);
                    splitView.findViewById(R.id.handle_collapse).setVisibility(View.GONE);
                } else {
                    AppState.setNoteOpen(false);
                    splitView.setPrimaryContentMaximized(true);
                    splitView.findViewById(R.id.handle_expand).setVisibility(View.INVISIBLE);
                    splitView.findViewById(R.id.handle_collapse).setVisibility(View.VISIBLE);
                }
            }
        });
    }
}
