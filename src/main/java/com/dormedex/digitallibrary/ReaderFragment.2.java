package com.dormedex.digitallibrary;

import R.AppLog;
import R.AppUtils;

import android.animation.Animator;
import android.content.ContentValues;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import com.zenrirex.widget.AutoImageButton;
import com.zenrirex.widget.PagingWebView;
import com.zenrirex.widget.PullWebView;
import com.zenrirex.widget.RBSplitView;
import app.data.AppState;
import app.data.LibraryDataStore;
import app.data.TalmudParser;
import app.highlight.PopUpView;

public class ReaderFragment extends AppFragment2 {

    public boolean autoAdvance, autoOpen, compactZoom, hideTitle, isCompact,
            isNightMode, showTranslation, footnoteMode, boldTitle, isBackEnabled;

    public boolean hasCommentary, is3Part, hasSidebar;

    private Button wideScreenButton, wideScreenButton2, wideScreenButton3, translationButton,
            shareButton, fontButton, copyButton, actionButton2, actionButton3, bookmarkButton2, bottomButton;

    private AutoImageButton imageNavUp, imageNavDown, imageNavLeft, imageButton;

    private TextView pageLabel, subtitleView;

    ViewGroup contentContainer;
    public ViewGroup headerView;
    private ViewGroup contentContainer2;

    private String language;

    private ViewPager pager;

    private boolean isRightToLeft, hasPagerButtons;
    private View contentView, loadingView, dividerView, bodyView, pageTopView,
            footnoteView, bannerView;

    private boolean isLoading;

    public PopUpBNHView bnhPopUp;
    private PopUpBNHView bnhPopUp2;
    PopUpBNHView bnhPopUp3;

    public boolean footnotesShown, autoSelect, inPreview, hasTranslationPane;

    private boolean hasAuxPanel;

    public boolean forceReload;

    private int defaultBackgroundRes, defaultBackgroundRes2,
            leftBackgroundRes, activeBackgroundRes;

    public ContentValues currentValues;
    public TalmudParser.PageMeta pageInfo;
    public PopUpHTMLView htmlPopUp;
    PopUpHTMLView htmlPopUp2;
    private PopUpHTMLView secondaryPopUp;

    public boolean isBookletVolume;
    private String currentPageId;
    private ClickHandler clickListener;

    private boolean finishedLoading;
    private float dragStartX;

    public PopUpView contentView2;

    RBSplitView splitView;

    /**
     * Builds the reader's header and content views from the mode flags, wires pop-ups and buttons,
     * and starts loading. The flags must be set before this runs, because almost every branch
     * reads them.
     */
    private void configureLayout()
    {
        // The first matching case decides text direction. Commentary always reads left to right,
        // and any of the multi-pane or translation modes forces right to left.
        if (hasCommentary) {
            isRightToLeft = false;
        } else if (inPreview || is3Part || autoAdvance
                || showTranslation || footnoteMode || hasTranslationPane) {
            isRightToLeft = true;
        } else {
            // Otherwise the page id decides. An id ending in "b", such as "12b", switches to right
            // to left. Any other id, and a null or empty one, leaves isRightToLeft at whatever
            // value it already held.
            String pageId = currentValues.getAsString("toc_name2");
            if (pageId != null && pageId.length() > 0
                    && pageId.substring(pageId.length() - 1,pageId.length()).equals("b") ){
                isRightToLeft = true;
            }
        }

        if ( inPreview ) imageNavLeft.setImageResource(R.drawable.arrow_blue_right);

        // Picks four button backgrounds. Later code uses leftBackgroundRes and activeBackgroundRes
        // for right-to-left pages and the two default ones for left-to-right pages.
        if ( ! autoOpen && ! footnotesShown ) {
            if ( boldTitle || isNightMode ) {
                leftBackgroundRes = R.drawable.white_button_selectable;
                defaultBackgroundRes = R.drawable.lightblue_button_selectable;
                defaultBackgroundRes2 = R.drawable.lightblue_button_selectable2;
                activeBackgroundRes = R.drawable.white_button_selectable2;

            } else {
                leftBackgroundRes = R.drawable.darkblue_button_selectable;
                defaultBackgroundRes = R.drawable.blue_button_selectable;
                defaultBackgroundRes2 = R.drawable.blue_button_selectable2;
                activeBackgroundRes = R.drawable.darkblue_button_selectable2;

            }
        } else {
            leftBackgroundRes = R.drawable.white_button_selectable;
            defaultBackgroundRes = R.drawable.lightblue_button_selectable;
            defaultBackgroundRes2 = R.drawable.blue_button_selectable2;
            activeBackgroundRes = R.drawable.darkblue_button_selectable2;
        }

        LayoutInflater layoutInflater = LayoutInflater.from(mainActivity);

        String layout = PreferenceUtils.getPrefString(mainActivity, R.string.pref_layout);
        int headerId;
        // headerId and contentId start from defaults. Each block below may override them, so a
        // later block wins over an earlier one.
        if (isBackEnabled) headerId = R.layout.fragment_page2;
        else headerId = R.layout.fragment_page2_horizontal2;
        int contentId = R.layout.fragment_page2_horizontal;
        // The free-flowing pages layout is chosen only when the stored layout preference equals
        // the pages entry. A missing preference counts as not equal.
        if (!finishedLoading && AppUtils.nullSafeEquals(layout,mainActivity.getString(R.string.layout_entry_pages))) {
            contentId = R.layout.fragment_page2_pages;
            AppLog.debug("FREE FLOWING");
        }

        if (hasCommentary) {
            pageLabel.setText(R.string.haggadah_description);
            subtitleView.setText(R.string.aboutUs);
            contentId = R.layout.fragment_page2_both;
        }

        // Multi-pane and translation modes replace any earlier choice with the pages layout when
        // back is enabled, or with the horizontal three-pane layout otherwise.
        if (!finishedLoading && (is3Part || inPreview || showTranslation || footnoteMode || hasTranslationPane) ) {
            if (isBackEnabled) {
                contentId = R.layout.fragment_page2_pages;
            } else {
                contentId = R.layout.fragment_page2_horizontal3;
            }
        }

        // The auxiliary panel also swaps the header layout. It inflates that header straight into
        // aux_panel_container, attached, and looks up its own pop-ups first.
        if ( hasAuxPanel && ! finishedLoading ) {
            if (isBackEnabled) {
                contentId = R.layout.fragment_page2_pages;
                headerId = R.layout.fragment_page2_aux;
            } else {
                contentId = R.layout.fragment_page2_horizontal3;
                headerId = R.layout.fragment_page2_aux2;
            }
            htmlPopUp2 = (PopUpHTMLView) findViewByIdSafe(R.id.auxPopUpHTML);
            bnhPopUp3 = (PopUpBNHView) findViewByIdSafe(R.id.auxDialogPopUp);
            contentContainer2 = (ViewGroup) layoutInflater.inflate(headerId, ((ViewGroup) findViewByIdSafe(R.id.aux_panel_container)), true);
        }

        // Single-column layouts always use the default header and content layouts
        if ((autoAdvance || hideTitle) && ! finishedLoading  ) {
            headerId = R.layout.fragment_page2;
            contentId = R.layout.fragment_page2_pages;
            isBackEnabled = true;
        }

        // -1 means "no content layout". It makes headerView null below, and every later use of
        // headerView has to allow for that.
        if ((autoAdvance || ! finishedLoading) && (isCompact || hideTitle)) {
            contentId = -1;
        }

        // With compactZoom the layouts are inflated attached to their containers. The inflate call
        // then returns the container itself, not the inflated layout root. Right to left swaps
        // which container holds the header and which holds the content.
        if (!finishedLoading && compactZoom ) {
            if (isRightToLeft) {
                contentContainer = (ViewGroup) layoutInflater.inflate(headerId, ((ViewGroup) findViewByIdSafe(R.id.page_container3)), true);
                if (contentId == -1) {
                    headerView = null;
                } else {
                    headerView = (ViewGroup) layoutInflater.inflate(contentId, ((ViewGroup) findViewByIdSafe(R.id.page_container2)), true);
                }
            } else {
                contentContainer = (ViewGroup) layoutInflater.inflate(headerId, ((ViewGroup) findViewByIdSafe(R.id.page_container2)), true);
                if (contentId == -1) {
                    headerView = null;
                } else {
                    headerView = (ViewGroup) layoutInflater.inflate(contentId, ((ViewGroup) findViewByIdSafe(R.id.page_container3)), true);
                }
            }
        } else {
            contentContainer = (ViewGroup) layoutInflater.inflate(headerId, null);
            if (contentId == -1) {
                headerView = null;
            } else {
                headerView = (ViewGroup) layoutInflater.inflate(contentId, null);
            }
        }
        // The split view is looked up in the header first. With an aux panel it is looked up again
        // on the whole screen, and that lookup replaces the first.
        splitView = (RBSplitView) contentContainer.findViewById(R.id.splitView);
        if (hasAuxPanel) {
            contentView = findViewByIdSafe(R.id.activity_page);
            splitView = (RBSplitView) findViewByIdSafe(R.id.splitView);
        }
        if (headerView != null) {
            contentView2 = (PopUpView) headerView.findViewById(R.id.pageView);
            loadingView = headerView.findViewById(R.id.loadingView);
        }
        dividerView = contentContainer.findViewById(R.id.dividerView);
        // Pop-ups are looked up only after inflation, so ids that exist only in the new layouts
        // can be found. The screen-level id is tried first; the copy inside the new layout is the
        // fallback.
        htmlPopUp = (PopUpHTMLView) findViewByIdSafe(R.id.popUpHTML);
        secondaryPopUp = (PopUpHTMLView) findViewByIdSafe(R.id.popUpHTML3);
        if (htmlPopUp == null && headerView != null) {
            htmlPopUp = (PopUpHTMLView) headerView.findViewById(R.id.popUpHTML2);
        }
        if (secondaryPopUp == null ) {
           secondaryPopUp = (PopUpHTMLView) contentContainer.findViewById(R.id.popUpHTML4);
        }
        bnhPopUp = (PopUpBNHView)findViewByIdSafe(R.id.dialogPopUp);
        bnhPopUp2 = (PopUpBNHView)findViewByIdSafe(R.id.dialogPopUp3);
        if ( bnhPopUp == null && headerView != null) {
            bnhPopUp = (PopUpBNHView)headerView.findViewById(R.id.dialogPopUp2);
        }
        if ( bnhPopUp2 == null) {
            bnhPopUp2 = (PopUpBNHView) contentContainer.findViewById(R.id.dialogPopUp4);
        }

        // A finished load shows the PDF named in the arguments instead of parsed text. The title
        // uses the original name when boldTitle is set.
        if (finishedLoading) {
            pageInfo = new TalmudParser.PageMeta();
            pageInfo.type = "pdf";
            pageInfo.originalPdf = getArguments().getString("pdf");

            if (currentValues != null) {
                if (boldTitle) {
                    setTitleText(currentValues.getAsString("toc_name1_orig"));
                } else {
                    setTitleText(currentValues.getAsString("toc_name1"));
                }
            }
            loadContent();
        } else if (hasCommentary) {
            if (currentValues != null) {
                setTitleText(currentValues.getAsString("toc_name1"));
            }
            loadXmlAndImages();
        } else {
            // Wide-screen buttons show on devices reported as rooted or when in landscape. Nothing
            // here hides them, so an earlier visible state is kept.
            if (mainActivity.isDeviceRooted()) {
                wideScreenButton.setVisibility(View.VISIBLE);
                wideScreenButton2.setVisibility(View.VISIBLE);
            } else if (mainActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                wideScreenButton.setVisibility(View.VISIBLE);
                wideScreenButton2.setVisibility(View.VISIBLE);
            }
            if (showTranslation || hasTranslationPane || footnoteMode) {
                translationButton.setVisibility(View.VISIBLE);
            }

            if (wideScreenButton3 != null && (mainActivity.isDeviceRooted() ||
                    mainActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ) {
                wideScreenButton3.setVisibility(View.VISIBLE);
            }
            setupSplitLayout();
            loadContent();
        }

        // Both views are passed in. headerView may be null at this point.
        updateNavigationIcons(headerView);
        updateNavigationIcons(contentContainer);

        // The button and pane setup below applies only to a plain text page: not finished loading,
        // no commentary, no translation pane, no sidebar, not night mode.
        if (! finishedLoading && ! hasCommentary && !hasTranslationPane &&
                !hasSidebar && !isNightMode) {
            if (!hideTitle && !isCompact) {
                if (compactZoom) {
                    actionButton2.setVisibility(View.GONE);
                    if (bookmarkButton2 != null) {
                        bookmarkButton2.setVisibility(View.GONE);
                    }
                    actionButton3.setVisibility(View.GONE);
                    copyButton.setVisibility(View.VISIBLE);
                    fontButton.setVisibility(View.VISIBLE);
                    if (isNavigationEnabled()) {
                        actionButton2.setVisibility(View.GONE);
                        if (bookmarkButton2 != null) {
                            bookmarkButton2.setVisibility(View.GONE);
                        }
                    }
                    // Right to left puts the copy button on the left background. The single-pane
                    // case shows only the header's page views.
                    if (isRightToLeft) {
                        copyButton.setBackgroundResource(leftBackgroundRes);
                        fontButton.setBackgroundResource(activeBackgroundRes);
                        // compactZoom is already known to be true here, so only isSinglePaneMode()
                        // decides this branch.
                        if (compactZoom && isSinglePaneMode() ) {
                            pageTopView = headerView.findViewById(R.id.pageView2);
                            pageTopView.setVisibility(View.VISIBLE);
                            pageTopView.setOnClickListener(clickListener);

                            // These views are found by id inside headerView or contentContainer.
                            // Those ids must exist in the chosen layouts, or findViewById returns
                            // null and the calls that follow throw.
                            if (isTranslationVisible("vilna")) {
                                footnoteView = headerView.findViewById(R.id.updateView);
                                footnoteView.setVisibility(View.VISIBLE);
                                footnoteView.setOnClickListener(clickListener);
                            }
                        } else {
                            bodyView = contentContainer.findViewById(R.id.pageView2);
                            bodyView.setVisibility(View.VISIBLE);
                            bodyView.setOnClickListener(clickListener);

                            pageTopView = headerView.findViewById(R.id.pageView2a);
                            pageTopView.setVisibility(View.VISIBLE);
                            pageTopView.setOnClickListener(clickListener);

                            if (isTranslationVisible("translation")) {
                                bannerView = contentContainer.findViewById(R.id.updateView);
                                bannerView.setVisibility(View.VISIBLE);
                                bannerView.setOnClickListener(clickListener);
                            }
                            if (isTranslationVisible("vilna")) {
                                footnoteView = headerView.findViewById(R.id.updateView2);
                                footnoteView.setVisibility(View.VISIBLE);
                                footnoteView.setOnClickListener(clickListener);
                            }
                        }
                    } else {
                        copyButton.setBackgroundResource(defaultBackgroundRes2);
                        fontButton.setBackgroundResource(defaultBackgroundRes);
                        if (compactZoom && isSinglePaneMode() ) {
                            pageTopView = headerView.findViewById(R.id.pageView2);
                            pageTopView.setVisibility(View.VISIBLE);
                            pageTopView.setOnClickListener(clickListener);

                            if (isTranslationVisible("vilna")) {
                                footnoteView = headerView.findViewById(R.id.updateView);
                                footnoteView.setVisibility(View.VISIBLE);
                                footnoteView.setOnClickListener(clickListener);
                            }
                        } else {
                            bodyView = contentContainer.findViewById(R.id.pageView2a);
                            bodyView.setVisibility(View.VISIBLE);
                            bodyView.setOnClickListener(clickListener);
                            pageTopView = headerView.findViewById(R.id.pageView2);
                            pageTopView.setVisibility(View.VISIBLE);
                            pageTopView.setOnClickListener(clickListener);

                            if (isTranslationVisible("translation")) {
                                bannerView = contentContainer.findViewById(R.id.updateView2);
                                bannerView.setVisibility(View.VISIBLE);
                                bannerView.setOnClickListener(clickListener);
                                footnoteView = headerView.findViewById(R.id.updateView);
                                footnoteView.setVisibility(View.VISIBLE);
                                footnoteView.setOnClickListener(clickListener);
                            }
                        }
                    }
                    // Portrait three-part or auto-advance pages get the split view. In landscape,
                    // dark mode shows the column views on the sides that match the text direction,
                    // as in the non-three-part case below.
                    if (is3Part || autoAdvance) {
                        if (mainActivity.orientation == Configuration.ORIENTATION_PORTRAIT ) {
                            setupPrimarySplitView();
                        } else if (PreferenceUtils.getPrefBoolean(mainActivity, R.string.pref_dark)) {
                            if (isRightToLeft) {
                                contentContainer.findViewById(R.id.columnView2).setVisibility(View.VISIBLE);
                                headerView.findViewById(R.id.columnView).setVisibility(View.VISIBLE);
                            } else {
                                headerView.findViewById(R.id.columnView2).setVisibility(View.VISIBLE);
                                contentContainer.findViewById(R.id.columnView).setVisibility(View.VISIBLE);
                            }
                            View rootView = getView();
                            if (rootView != null) {
                                rootView.setBackgroundColor(ContextCompat.getColor(mainActivity, R.color.windowBackgroundOverlayColor));
                            }
                        }
                    } else if (PreferenceUtils.getPrefBoolean(mainActivity, R.string.pref_dark)) {
                        if (isRightToLeft) {
                            contentContainer.findViewById(R.id.columnView2).setVisibility(View.VISIBLE);
                            headerView.findViewById(R.id.columnView).setVisibility(View.VISIBLE);
                        } else {
                            headerView.findViewById(R.id.columnView2).setVisibility(View.VISIBLE);
                            contentContainer.findViewById(R.id.columnView).setVisibility(View.VISIBLE);
                        }
                        View rootView = getView();
                        if (rootView != null) {
                            rootView.setBackgroundColor(ContextCompat.getColor(mainActivity, R.color.windowBackgroundOverlayColor));
                        }
                    }
                } else {
                    fontButton.setVisibility(View.GONE);
                    copyButton.setVisibility(View.GONE);
                    // Swipe-arrow buttons are allowed only on a plain single page with none of
                    // these modes active. The flag is read when the pager's starting item is
                    // chosen.
                    hasPagerButtons = !hasAuxPanel && !finishedLoading && !hasCommentary
                            && !forceReload && !isBookletVolume && !showTranslation
                            && !hasTranslationPane && !hideTitle
                            && !autoAdvance;
                    // autoSelect wins over the three-part check, which wins over the navigation
                    // and orientation checks.
                    if (autoSelect) {
                        actionButton2.setVisibility(View.VISIBLE);
                        actionButton3.setVisibility(View.GONE);
                    } else if (is3Part || autoAdvance) {
                        actionButton2.setVisibility(View.VISIBLE);
                        actionButton3.setVisibility(View.VISIBLE);
                    } else {
                        if (isNavigationEnabled() || isCompact) {
                            actionButton2.setVisibility(View.GONE);
                            if (bookmarkButton2 != null) {
                                bookmarkButton2.setVisibility(View.GONE);
                            }
                            actionButton3.setVisibility(View.GONE);
                        } else {
                            if (mainActivity.orientation != Configuration.ORIENTATION_LANDSCAPE) {
                                actionButton2.setVisibility(View.VISIBLE);
                                actionButton3.setVisibility(View.GONE);
                            } else {
                                if (bookmarkButton2 != null) {
                                    // The orientation check here always passes, because this
                                    // branch is reached only in landscape. So bookmarkButton2,
                                    // when present, is shown instead of actionButton2.
                                    if (mainActivity.isDeviceRooted() || mainActivity.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                        bookmarkButton2.setVisibility(View.VISIBLE);
                                    } else {
                                        actionButton2.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    actionButton2.setVisibility(View.VISIBLE);
                                }
                                actionButton3.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    imageNavDown = (AutoImageButton) findViewByIdSafe(R.id.imageNavDown);
                    imageButton = (AutoImageButton) findViewByIdSafe(R.id.imageButton);
                    if (imageNavDown != null)
                        imageNavDown.setOnClickListener(clickListener);
                    if (imageButton != null)
                        imageButton.setOnClickListener(clickListener);

                    PagerAdapter adapter = new ReaderPagerAdapter();

                    pager = (ViewPager) findViewByIdSafe(R.id.view_pager);
                    pager.setAdapter(adapter);

                    // Keeping one page off screen on each side holds both pager pages alive, since
                    // the start item is 0 or 1.
                    pager.setOffscreenPageLimit(1);
                    adapter.notifyDataSetChanged();

                    // The starting pager item depends on both the main fragment layout and text
                    // direction. Layout 0 with right to left starts on item 1, and the other
                    // layout flips this. The arrow shown, imageNavDown or imageButton, points
                    // toward the other item.
                    if (AppState.getMainFragmentLayout() == 0) {
                        if (isRightToLeft) {
                            pager.setCurrentItem(1, false);
                            if (hasPagerButtons && PreferenceUtils.getPrefBoolean(mainActivity, R.string.pref_swipeArrows))
                                imageNavDown.setVisibility(View.VISIBLE);
                            actionButton2.setBackgroundResource(leftBackgroundRes);
                            if (bookmarkButton2 != null) {
                                bookmarkButton2.setBackgroundResource(leftBackgroundRes);
                            }
                        } else {
                            pager.setCurrentItem(0, false);
                            if (hasPagerButtons && PreferenceUtils.getPrefBoolean(mainActivity, R.string.pref_swipeArrows))
                                imageButton.setVisibility(View.VISIBLE);
                            actionButton2.setBackgroundResource(defaultBackgroundRes);
                            if (bookmarkButton2 != null) {
                                bookmarkButton2.setBackgroundResource(defaultBackgroundRes);
                            }
                        }
                    } else {
                        if (isRightToLeft) {
                            pager.setCurrentItem(0, false);
                            if (hasPagerButtons && PreferenceUtils.getPrefBoolean(mainActivity, R.string.pref_swipeArrows))
                                imageButton.setVisibility(View.VISIBLE);
                            actionButton2.setBackgroundResource(activeBackgroundRes);
                            if (bookmarkButton2 != null) {
                                bookmarkButton2.setBackgroundResource(activeBackgroundRes);
                            }
                        } else {
                            pager.setCurrentItem(1, false);
                            if (hasPagerButtons && PreferenceUtils.getPrefBoolean(mainActivity, R.string.pref_swipeArrows))
                                imageNavDown.setVisibility(View.VISIBLE);
                            actionButton2.setBackgroundResource(defaultBackgroundRes2);
                            if (bookmarkButton2 != null) {
                                bookmarkButton2.setBackgroundResource(defaultBackgroundRes2);
                            }
                        }
                    }
                    View rootView = getView();
                    if (rootView != null) {
                        if (PreferenceUtils.getPrefBoolean(mainActivity, R.string.pref_dark)) {
                            rootView.setBackgroundColor(ContextCompat.getColor(mainActivity, R.color.windowBackgroundOverlayColor));
                        } else {
                            rootView.setBackgroundColor(ContextCompat.getColor(mainActivity, R.color.windowBackgroundColor));
                        }
                    }

                }
            } else {
                ((ViewGroup)findViewByIdSafe(R.id.default_container)).addView(contentContainer);
                actionButton2.setVisibility(View.GONE);
                if (bookmarkButton2 != null) {
                    bookmarkButton2.setVisibility(View.GONE);
                }
                actionButton3.setVisibility(View.GONE);
                copyButton.setVisibility(View.GONE);
                fontButton.setVisibility(View.GONE);
                shareButton.setVisibility(View.GONE);
                bodyView = contentContainer.findViewById(R.id.pageView2a);
                bodyView.setVisibility(View.VISIBLE);
                bodyView.setOnClickListener(clickListener);
                if (isTranslationVisible("translation")) {
                    bannerView = contentContainer.findViewById(R.id.updateView2);
                    bannerView.setVisibility(View.VISIBLE);
                    bannerView.setOnClickListener(clickListener);
                }
                if (PreferenceUtils.getPrefBoolean(mainActivity, R.string.pref_dark)) {
                    contentContainer.setBackgroundColor(ContextCompat.getColor(mainActivity, R.color.windowBackgroundOverlayColor));
                    contentContainer.findViewById(R.id.columnView2).setVisibility(View.VISIBLE);
                }
            }
        } else {
            // Any case excluded by the plain-page check lands here. Only the content view is
            // added, when present. Each lookup below allows for a null headerView or a missing id.
            if (headerView != null) {
                ((ViewGroup)findViewByIdSafe(R.id.default_container)).addView(headerView);
            }
            actionButton2.setVisibility(View.GONE);
            if (bookmarkButton2 != null) {
                bookmarkButton2.setVisibility(View.GONE);
            }
            actionButton3.setVisibility(View.GONE);
            copyButton.setVisibility(View.GONE);
            fontButton.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);

            if (headerView != null) {
                pageTopView = headerView.findViewById(R.id.pageView2a);
            }
            if (pageTopView != null) {
                pageTopView.setVisibility(View.VISIBLE);
                pageTopView.setOnClickListener(clickListener);
            }
            if (isTranslationVisible("vilna")) {
                if (headerView != null) {
                    footnoteView = headerView.findViewById(R.id.updateView2);
                }
                if (footnoteView != null) {
                    footnoteView.setVisibility(View.VISIBLE);
                    footnoteView.setOnClickListener(clickListener);
                }
            }
            if (PreferenceUtils.getPrefBoolean(mainActivity, R.string.pref_dark)) {
                if (headerView != null) {
                    headerView.setBackgroundColor(ContextCompat.getColor(mainActivity, R.color.windowBackgroundOverlayColor));
                    headerView.findViewById(R.id.columnView2).setVisibility(View.VISIBLE);
                }
            }
        }

        // The pin icon shows whether pop-ups are locked in place.
        if (imageNavUp != null) {
            if (AppState.isPopupLocked()) {
                imageNavUp.setImageResource(R.drawable.pin_blue_down);
            } else {
                imageNavUp.setImageResource(R.drawable.pin_blue_right);
            }
        }

        if ( hasCommentary) {
            wideScreenButton.setVisibility(View.GONE);
            translationButton.setVisibility(View.GONE);
        }

        // The bottom button is hidden for commentary, forced reloads, booklet volumes and
        // translation panes, and shown in every other case.
        boolean hideBottomBar = hasCommentary || forceReload || isBookletVolume
                || hasTranslationPane;
        bottomButton.setVisibility(hideBottomBar ? View.GONE : View.VISIBLE);

        updateActionButton();
        setupBookmarkCheckbox();
    }

    /**
     * Wires the over-scroll gesture that turns the page. Dragging past an edge shows a hint view,
     * and releasing far enough loads the neighbouring page. showNextPhrase selects the alternate
     * hint views and is passed on to the page loaders.
     */
    final void attachOverScrollListener(WebView webView, ViewGroup container, boolean showNextPhrase) {
        final boolean _returnFromEnd = showNextPhrase;
        // currentPageId is filled from getNextPageId and language from getPrevPageId. Each is
        // looked up once and cached while it is non-null, and a null result means there is no page
        // in that direction.
        if (currentPageId == null) {
            currentPageId = LibraryDataStore.getNextPageId(mainActivity, this, AppState.getCurrentPageId());
        }
        if (language == null) {
            language = LibraryDataStore.getPrevPageId(mainActivity, this, AppState.getCurrentPageId());
        }
        if (webView instanceof PagingWebView) {
            PagingWebView webView2 = (PagingWebView) webView;
            boolean isReverse = webView2.isRTL();
            final boolean forwards = !isReverse;
                // For right-to-left pages the two edge flags are passed in the opposite order, so
                // each edge still maps to the right neighbouring page.
                if (isReverse) {
                    webView2.setOverScrollEnabled(language != null,currentPageId != null);
                } else {
                    webView2.setOverScrollEnabled(currentPageId != null,language != null);
                }
            View firstO = container.findViewById(R.id.overScrollView1);
            View secondO = container.findViewById(R.id.overScrollView2);
            // The alternate hint views are used only when both exist in the container. Otherwise
            // the default pair is kept.
            if (_returnFromEnd && container.findViewById(R.id.overScrollView3) != null
                    && container.findViewById(R.id.overScrollView4) != null ) {
                firstO = container.findViewById(R.id.overScrollView3);
                secondO = container.findViewById(R.id.overScrollView4);
            }
            final View pw = firstO;
            final View pw2 = secondO;
            webView2.setOverScrollListener(new PagingWebView.OverScrollListener() {
                @Override
                public void onOverScroll(int i, int i2, int i3, boolean up) {
                    View animView = null;
                    // An offset of 0 means the drag returned to rest, so both hints are hidden.
                    if (i == 0) {
                        pw.setVisibility(View.GONE);
                        pw2.setVisibility(View.GONE);
                        return;
                    }

                    float k;
                    // A positive offset uses the first hint, a negative one the second. k is the
                    // drag measured against 80% of that side's limit. For example, i = 40 and i2 =
                    // 100 gives 40 / 80 = 0.5.
                    if (i > 0) {
                        animView = pw;
                        k = Math.abs((float)i / ( i2 * 0.8f));
                    } else {
                        animView = pw2;
                        k = Math.abs((float)i / (i3 * 0.8f));
                    }

                    animView.setVisibility(View.VISIBLE);
                    animView.setAlpha(k);

                    boolean override = false;
                    // Above 0.8, which is more than 64% of the limit (for example 64 of 100), the
                    // hint changes colour and a release turns the page.
                    if (k > 0.8f) {
                        animView.setBackgroundColor(ContextCompat.getColor(mainActivity, R.color.overScroll));
                        override = true;
                    } else {
                        animView.setBackgroundColor(ContextCompat.getColor(mainActivity, R.color.pagingButton));
                    }
                    // The page changes only on release, and only when it was past the threshold. A
                    // smaller drag just fades the hint.
                    if (up) {
                        if (override) {
                            if (i > 0) {
                                // Which loader runs depends on forwards as well as the drag side,
                                // so right-to-left pages swap next and previous.
                                if (forwards) {
                                    mainActivity.showAdsDialogIfNeeded();
                                    loadPreviousPhrase(false, true, _returnFromEnd, false, false);
                                } else {

                                    mainActivity.showAdsDialogIfNeeded();
                                    goToNextPage(false, _returnFromEnd, false, false);

                                }
                            } else {
                                if (forwards) {
                                    mainActivity.showAdsDialogIfNeeded();
                                    goToNextPage(false, _returnFromEnd, false, false);
                                } else {
                                    mainActivity.showAdsDialogIfNeeded();
                                    loadPreviousPhrase(false, true, _returnFromEnd, false, false);
                                }
                            }
                        }
                        // Every release fades the hint out, and the hint is hidden only when the
                        // fade ends. A cancelled fade leaves it visible.
                        final View animView1 = animView;
                        animView.animate()
                                .alpha(0f)
                                .setListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animator) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animator) {
                                        animView1.setVisibility(View.GONE);
                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animator) {

                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animator) {

                                    }
                                });
                    }
                }
            });
        } else if (webView instanceof PullWebView) {
            PullWebView webView2 = (PullWebView) webView;
            // PullWebView takes the edges in a fixed order with no right-to-left swap.
            webView2.setScrollableDirections(language != null,currentPageId != null);
            View firstO = container.findViewById(R.id.overScrollView5);
            View secondO = container.findViewById(R.id.overScrollView7);
            if (_returnFromEnd && container.findViewById(R.id.overScrollView6) != null
                    && container.findViewById(R.id.overScrollView8) != null ) {
                firstO = container.findViewById(R.id.overScrollView6);
                secondO = container.findViewById(R.id.overScrollView8);
            }
            final View pw =  firstO;
            final View pw2 = secondO;
            webView2.setOverScrollListener(new PullWebView.PullWebOverScrollListener() {
                @Override
                public void onOverScroll(int i, int i2, int i3, boolean up) {
                    View animView = null;
                    if (i == 0) {
                        pw.setVisibility(View.GONE);
                        pw2.setVisibility(View.GONE);
                        return;
                    }

                    float k;
                    // Unlike PagingWebView, a positive offset uses the second hint, and a release
                    // always goes to the next page with no direction check.
                    if (i > 0) {
                        animView = pw2;
                        k = Math.abs((float)i / ( i2 * 0.8f));
                    } else {
                        animView = pw;
                        k = Math.abs((float)i / (i3 * 0.8f));
                    }

                    animView.setVisibility(View.VISIBLE);
                    animView.setAlpha(k);

                    boolean override = false;
                    if (k > 0.8f) {
                        animView.setBackgroundColor(ContextCompat.getColor(mainActivity, R.color.overScroll));
                        override = true;
                    } else {
                        animView.setBackgroundColor(ContextCompat.getColor(mainActivity, R.color.pagingButton));
                    }
                    if (up) {
                        if (override) {
                            if (i > 0) {
                                    mainActivity.showAdsDialogIfNeeded();
                                    goToNextPage(false, _returnFromEnd, false, false);
                            } else {
                                    mainActivity.showAdsDialogIfNeeded();
                                    loadPreviousPhrase(false, true, _returnFromEnd, false, false);
                            }
                        }
                        final View animView1 = animView;
                        animView.animate()
                                .alpha(0f)
                                .setListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animator) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animator) {
                                        animView1.setVisibility(View.GONE);
                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animator) {

                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animator) {

                                    }
                                });
                    }
                }
            });
        }
    }


}
