package com.dormedex.digitallibrary;

import android.animation.Animator;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.Button;
import android.widget.PopupWindow;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import app.data.AppState;
import app.data.LibraryDataStore;
import highlight.FootnoteView;
import app.highlight.PopUpView;
import app.model2.Phrase;
import com.dormedex.digitallibrary.leaf.VilnaPagingWebView;
import com.zenrirex.widget.AutoImageButton;
import com.zenrirex.widget.CustomWebView;
import com.zenrirex.widget.DraggableLinearLayout;
import java.util.ArrayList;

import org.json.JSONArray;

public class ReaderFragment extends AppFragment2
{

    private View anchorView, bodyView, pageTopView, footnoteView, bannerView;

    private AutoImageButton imageNavLeft;
    private AutoImageButton imageNavUp;

    private AutoImageButton imageNavDown;
    private AutoImageButton  imageButton, dragToggleButton;
    private CustomWebView webView;

    private Button actionButton2, bookmarkButton2, shareButton;
    private View headerView2;

    boolean isFirstLoad;

    private ViewGroup extraPane2, carouselContainer;
    ViewGroup contentContainer;
    public ViewGroup headerView;

    private String priorMode;
    PopUpBNHView bnhPopUp;

    private DraggableLinearLayout draggablePanel;
    private ArrayList bookmarkItems, linksList, leftItems, bookmarks, bookmarks3, historyItems;
    private JSONArray chumashJson;
    private Handler uiHandler;


    String currentTitle;
    boolean destroyed;

    private boolean hasTranslation, showVilnaOrTitle;
    private boolean tocEnabled;

    private boolean isRightToLeft;

    private boolean canToggleNightMode;
    public boolean hasAuxPanel;

    public boolean hasSecondary;
    public boolean boldTitle;
    public boolean showTranslation;
    public boolean hasTranslationPane;
    public boolean hasCommentary;
    public boolean hasNotes2;
    public boolean isBookletVolume;
    public boolean footnoteMode;
    public boolean autoAdvance;
    public boolean autoSelect;

    public boolean isChumashSettings;
    boolean contentReady;
    private ViewPager pager;
    public PopUpView contentView2;


    public Phrase currentPhrase;

    private boolean isLoading, isAutoScroll;
    private boolean hasPagerButtons;
    public FootnoteView footnoteWebView;

    private int leftBackgroundRes, defaultBackgroundRes, activeBackgroundRes;
    private int defaultBackgroundRes2;
    public PopUpHTMLView htmlPopUp;
    private ClickHandler clickListener;

    private class ClickHandler implements View.OnClickListener {
        private boolean pagingHandled;
        private void showColorCodingPopup() {
            LayoutInflater inflater = LayoutInflater.from(mainActivity);
            View view = inflater.inflate(R.layout.my_colors_menu_layout, headerView, false);
            PopupWindow pw = new PopupWindow(mainActivity);
            pw.setContentView(view);
            pw.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            pw.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            // The popup is focusable, so it receives touches and keys and a touch outside it
            // closes it.
            pw.setFocusable(true);
            pw.showAsDropDown(shareButton);
            View textView = view.findViewById(R.id.none_label);
            View pshatButton = view.findViewById(R.id.bnh_label);
            View rashiButton = view.findViewById(R.id.medieval_label);
            View hedibur = view.findViewById(R.id.modern);
            View me = view.findViewById(R.id.me);
            View editButton = view.findViewById(R.id.edit);

            // The highlight style follows boldTitle, the same flag that picks the help page for
            // the edit option.
            if (boldTitle) {
                pshatButton.setBackgroundResource(R.drawable.custom_corner);
            }
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // set when the web views have to be rebuilt for the new color coding mode
                        boolean recreated = false;
                        switch (v.getId()) {
                            case R.id.none_label: {
                                // Any move away from a nonzero mode into mode 0 forces a rebuild.
                                if (AppState.getColorCodeMode() != 0)
                                    recreated = true;

                                if (contentView2 != null)
                                    contentView2.setColorCodingMode(0);
                                AppState.setColorCodeMode(0);
                                setToggleBackground(0);

                                break;
                            }
                            case R.id.medieval_label: {
                                // Coming from 0 or 2 needs a rebuild. Coming from 1 or 3 does not.
                                if (AppState.getColorCodeMode() == 0
                                        || AppState.getColorCodeMode() == 2)
                                    recreated = true;

                                if (contentView2 != null)
                                    contentView2.setColorCodingMode(1);
                                AppState.setColorCodeMode(1);
                                setToggleBackground(1);

                                break;
                            }
                            case R.id.me: {

                                if (mainActivity != null) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("fragment",
                                            SidebarPreferenceFragment.MyStatementBreakdownColorsFragment.class.getName());
                                    mainActivity.openFragment(SidebarPreferenceFragment.class, bundle, true, true);
                                }
                                break;
                            }
                            case R.id.bnh_label: {
                                if (AppState.getColorCodeMode() == 0
                                        || AppState.getColorCodeMode() == 2)
                                    recreated = true;

                                if (contentView2 != null)
                                    contentView2.setColorCodingMode(3);
                                AppState.setColorCodeMode(3);
                                setToggleBackground(3);

                                break;
                            }
                            case R.id.modern: {
                                // Entering mode 2 from any other mode forces a rebuild.
                                if (AppState.getColorCodeMode() != 2)
                                    recreated = true;

                                if (contentView2 != null)
                                    contentView2.setColorCodingMode(2);
                                AppState.setColorCodeMode(2);
                                setToggleBackground(2);
                                break;
                            }
                            case R.id.edit: {
                                if (mainActivity!= null)
                                    mainActivity.openWebView(boldTitle ?
                                            "http://kb.reader.example/category/187/0/10/": "http://kb.reader.example/category/88/0/10/");

                                break;
                            }

                        }

                        // Web views are rebuilt only if content has loaded and the mode moved
                        // between groups. Modes 0 and 2 each stand alone, while 1 and 3 share one
                        // group. For example, 1 to 3 only updates contentView2, but 0 to 1
                        // rebuilds.
                        if (contentReady && recreated)
                            setupWebViews();
                        // Every option closes the popup, including the ones that only open another
                        // screen.
                        pw.dismiss();
                    }
                };
            textView.setOnClickListener(listener);
            pshatButton.setOnClickListener(listener);
            rashiButton.setOnClickListener(listener);
            hedibur.setOnClickListener(listener);
            me.setOnClickListener(listener);
            editButton.setOnClickListener(listener);
    }


        @Override
        public void onClick(final View source)
    {

            // Clicks that arrive after the view is gone, the activity is detached or the fragment
            // is destroyed are dropped.
            if (getView() == null || mainActivity == null || destroyed )
                return;

            // webView is cleared on every click, before the switch runs.
            webView = null;

            switch (source.getId())
            {
                case R.id.bookmarks_button:
                {
                    mainActivity.openBookmarks(true);
                    break;
                }
                case R.id.share_button:
                {
                    showColorCodingPopup();
                    break;
                }
                case R.id.title_button:
                {
                    openSidebarSettings();
                    break;
                }
                case R.id.change_button:
                case R.id.change_button2:
                {
                    // change_button and change_button2 serve both the header and content pages.
                    // Comparing the source with footnoteView tells them apart: the header copy
                    // opens the verse fragment, and the content copy opens settings.
                    if (footnoteView != null && source.equals(footnoteView)) {
                        openVerseFragment();
                        break;
                    }
                    openSettingsFragment();
                    break;
                }
                case R.id.button_title:
                case R.id.button_title2:
                {
                    // pageTopView is the header page's title button and maps to ribbon "O". Any
                    // other title button maps to "T".
                    if (pageTopView != null && source.equals(pageTopView))
                        updateRibbon("O", true, null, null);
                    else
                        updateRibbon("T", true, null, null);
                    break;
                }
                case R.id.button_next:
                {
                    mainActivity.showAdsDialogIfNeeded();

                    // With commentary, the next and previous buttons swap actions. Next loads the
                    // previous phrase, and previous goes to the next page.
                    if (hasCommentary) {
                        loadPreviousPhrase(false, false, false, true, true);
                    } else {
                        goToNextPage(false, false, true, true);
                    }

                    break;

                }
                case R.id.button_previous:
                {

                    mainActivity.showAdsDialogIfNeeded();

                    if (hasCommentary) {
                        goToNextPage(false, false, true, true);
                    } else {
                        loadPreviousPhrase(false, false, false, true, true);
                    }

                    break;
                }
                case R.id.button_TOC:
                {
                    if (hasAuxPanel) {
                        // Here hasAuxPanel alone gates the TOC, and the same layout preference
                        // check picks slot versus fragment.
                        if (PreferenceUtils.getPrefString(mainActivity, R.string.pref_key_sidebar_layout).equals(mainActivity.getString(R.string.params_layout_2))) {
                            mainActivity.openFragmentInSlot(SidebarTocFragment.class, null, false, true, false, false);
                        } else {
                            mainActivity.openFragment(SidebarTocFragment.class, null, true, true);
                        }

                    } else if (htmlPopUp != null && htmlPopUp.isShown()) {
                        // The icon shows the action the toggle will take next: unindent while
                        // collapsed, indent while expanded.
                        if (htmlPopUp.isExpanded()) {
                            imageNavLeft.setImageResource(R.drawable.ic_indent);

                        } else {
                            imageNavLeft.setImageResource(R.drawable.ic_unindent);
                        }

                        htmlPopUp.toggle(true);
                    }

                    break;
                }
                case R.id.button_home:
                {

                    mainActivity.setOpeningPage(true);
                    anchorView.setVisibility(View.GONE);
                    break;
                }
                case R.id.button_download:
                {
                    // Download also leaves the reader like home does, then starts the download for
                    // the current SKU.
                    mainActivity.setOpeningPage(true);
                    anchorView.setVisibility(View.GONE);
                    mainActivity.startDownloadService(5, AppState.getCurrentSku());
                    break;
                }
                case R.id.button_next2:
                {
                    advancePage();
                    break;
                }
                case 2131296639:
                {
                    mainActivity.openWebView("http://kb.reader.example/category/118/");
                    break;
                }
                case 2131296659:
                {
                    headerView2.setVisibility(View.GONE);
                    break;
                }
                case R.id.button_close:

                    showPopup(null, false);

                    // Close fades the panel and squashes it horizontally. The end listener then
                    // hides it and restores alpha and scale to 1, so the next show starts from
                    // full size.
                    ViewPropertyAnimator animator = draggablePanel.animate().setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            draggablePanel.setVisibility(View.GONE);
                            draggablePanel.setAlpha(1.0f);
                            draggablePanel.setScaleX(1.0f);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
                    animator.alpha(0.0f);
                    animator.scaleX(0.0f);

                    break;
                case R.id.sound_button2:
                {
                    // This returns instead of breaking, so showPopup is skipped when night mode
                    // cannot be toggled.
                    if (!canToggleNightMode)
                        return;

                    // This flips the popup lock and its icon: green when unlocked, white when
                    // locked. The popup is then redrawn for the current phrase under the new lock
                    // state.
                    if (AppState.isPopupLocked()) {
                        if (imageNavUp != null)
                            imageNavUp.setImageResource(R.drawable.ic_wb_sunny_green_24dp);
                        AppState.setPopupLocked(false);
                    } else {
                        imageNavUp.setImageResource(R.drawable.ic_wb_sunny_white_24dp);

                        AppState.setPopupLocked(true);
                    }

                    showPopup(currentPhrase, false);

                    break;
                }
                case R.id.imageNavRightBottom:
                {
                    goToNextPage();
                    break;
                }
                case R.id.imageNavRight:
                {
                    new QuickNavFragment().show(mainActivity);
                    break;
                }
                case 2131297216:
                {
                    mainActivity.openFragment(SidebarFavoritesFragment.class, null, true, true);
                    break;
                }
                case 2131297219:
                {
                    // Layout is set to 1 when flagged and 0 when not, and the fragment is reloaded
                    // with the same arguments so the new layout takes effect.
                    if (isFlagged())
                        AppState.setMainFragmentLayout(1);
                    else
                        AppState.setMainFragmentLayout(0);
                    reloadFragment(ReaderFragment.class, getArguments());
                    break;
                }
                case 2131297226:
                {
                    // This is the reverse of the case above: 0 when flagged and 1 when not.
                    if (isFlagged())
                        AppState.setMainFragmentLayout(0);
                    else
                        AppState.setMainFragmentLayout(1);
                    reloadFragment(ReaderFragment.class, getArguments());
                    break;
                }
                case 2131297228:
                {
                    mainActivity.openFragment(SidebarSearchFragment.class, null, true, true);
                    break;
                }
                case 2131297232:
                {
                    // Layout 3 is set unconditionally before the reload.
                    AppState.setMainFragmentLayout(3);
                    reloadFragment(ReaderFragment.class, getArguments());
                    break;
                }

                // These two ids show the ads dialog first and then fall through to the same page
                // switch as next_button.
                case 2131296894:
                case 2131296895:
                    mainActivity.showAdsDialogIfNeeded();
                    // falls through to the page switch
                case R.id.next_button:
                case R.id.next_button2:
                {
                    // This preference decides whether the page change is animated (smooth scroll)
                    // or immediate.
                    boolean autoScrollPref = PreferenceUtils.getPrefBoolean(mainActivity, R.string.pref_key_sync_page_transitions);

                    if (isBookletVolume && isAutoScroll) {
                        if (footnoteWebView != null) {
                            loadImageList(null, null);
                        }
                    }


                    // Paging is reset at most once per ClickHandler, on the first load only. The
                    // reset happens when the pager sits on the start page for the reading
                    // direction: item 0 for right to left, item 1 for left to right.
                    if (contentView2 instanceof VilnaPagingWebView && isFirstLoad && !pagingHandled) {
                        if (ReaderFragment.this.pager.getCurrentItem() == 0 && isRightToLeft || ReaderFragment.this.pager.getCurrentItem() == 1 && !isRightToLeft) {
                            ((VilnaPagingWebView) contentView2).resetPaging();
                        }

                        pagingHandled = true;

                    }

                    // The pager has at most two pages, so this toggles between items 0 and 1.
                    if (pager.getCurrentItem() == 0) {
                        pager.setCurrentItem(1, autoScrollPref);
                        // Footer buttons only show when the pager has buttons and the footer
                        // preference is on. imageNavDown shows on item 1, and imageButton shows on
                        // item 0.
                        if (hasPagerButtons && PreferenceUtils.getPrefBoolean(mainActivity, R.string.pref_key_footer_buttons)) {
                            imageNavDown.setVisibility(View.VISIBLE);
                            imageButton.setVisibility(View.GONE);
                        }

                        // The stored layout records the new page, but isFlagged inverts the
                        // mapping. Unflagged, item 1 stores layout 1 and item 0 stores 0. Flagged,
                        // it is the other way round, matching the adapter's swap of header and
                        // content.
                        if (isFlagged()) {
                            actionButton2.setBackgroundResource(leftBackgroundRes);
                            if (bookmarkButton2 != null)
                                bookmarkButton2.setBackgroundResource(leftBackgroundRes);


                            AppState.setMainFragmentLayout(0);

                        } else {
                            actionButton2.setBackgroundResource(defaultBackgroundRes2);
                            if (bookmarkButton2 != null)
                                bookmarkButton2.setBackgroundResource(defaultBackgroundRes2);

                            AppState.setMainFragmentLayout(1);
                        }


                    } else {
                        pager.setCurrentItem(0, autoScrollPref);
                        if (hasPagerButtons && PreferenceUtils.getPrefBoolean(mainActivity, R.string.pref_key_footer_buttons)) {
                            imageButton.setVisibility(View.VISIBLE);
                            imageNavDown.setVisibility(View.GONE);
                        }

                        if (isFlagged()) {
                            actionButton2.setBackgroundResource(activeBackgroundRes);
                            if (bookmarkButton2 != null)
                                bookmarkButton2.setBackgroundResource(activeBackgroundRes);
                            AppState.setMainFragmentLayout(1);

                        } else {
                            actionButton2.setBackgroundResource(defaultBackgroundRes);
                            if (bookmarkButton2 != null)
                                bookmarkButton2.setBackgroundResource(defaultBackgroundRes);

                            AppState.setMainFragmentLayout(0);
                        }
                    }

                    // updateLayout runs after the stored layout changes, so it sees the new value.
                    updateLayout();

                    if (shouldShowNavigation(null)) {
                        // The saved quick-scroll position is applied only when the panel is not
                        // already shown, so a visible panel is not moved under the user.
                        if (!draggablePanel.isShown()) {
                            draggablePanel.setPosition(AppState.getQuickScrollPos(), false, false);
                        }
                        draggablePanel.setVisibility(View.VISIBLE);
                        // The listener is cleared so that a hide listener left from an earlier
                        // fade-out cannot run when this show animation ends.
                        ViewPropertyAnimator animator1 = draggablePanel.animate().setListener(null);
                        animator1.alpha(1.0f);
                        animator1.scaleX(1.0f);
                    } else {
                        // The hide path matches the close button: fade and squash, then hide and
                        // reset alpha and scale.
                        ViewPropertyAnimator animator3 = draggablePanel.animate().setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                draggablePanel.setVisibility(View.GONE);
                                draggablePanel.setAlpha(1.0f);
                                draggablePanel.setScaleX(1.0f);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        });
                        animator3.alpha(0.0f);
                        animator3.scaleX(0.0f);
                    }

                    break;
                }
                case R.id.history_button:
                    mainActivity.openFragment(SidebarHistoryFragment.class, null, true, true);
                    break;

                case R.id.button_tools:
                {
                    Bundle bundle = new Bundle();
                    // The first matching flag chooses the settings page. If none match, the bundle
                    // has no "fragment" entry, and the preference fragment opens without a preset
                    // page.
                    if (hasSecondary)
                            bundle.putString("fragment",
                                    isBookletVolume ? SidebarPreferenceFragment.DramebexLayoutFragment.class.getName()
                                            : SidebarPreferenceFragment.MyDramebexSettingsFragment.class.getName());
                    else if (autoSelect )
                            bundle.putString("fragment", isBookletVolume ? SidebarPreferenceFragment.TehillimLayoutFragment.class.getName()
                                    : SidebarPreferenceFragment.TehillimFragment.class.getName());
                    else if (hasNotes2)
                            bundle.putString("fragment", SidebarPreferenceFragment.SettingsFragmentA.class.getName());
                    else if (footnoteMode)
                            bundle.putString("fragment", SidebarPreferenceFragment.ChumashFragmentC.class.getName());
                    else if (autoAdvance)
                            bundle.putString("fragment", SidebarPreferenceFragment.MishnahFragmentD.class.getName());
                    else if (isChumashSettings)
                            bundle.putString("fragment", SidebarPreferenceFragment.ThreePartFragmentD.class.getName());
                    else if (LibraryDataStore.isYerushalmiVolume(mainActivity, AppState.getCurrentSku()))
                            bundle.putString("fragment", SidebarPreferenceFragment.TalmudFragmentB.class.getName());

                    mainActivity.openFragment(SidebarPreferenceFragment.class, bundle, true, true);
                    break;
                }
                case R.id.toc_button: {
                    // The slot form is used only when TOC is enabled and the sidebar layout
                    // preference equals layout 2. Otherwise the TOC opens as a full fragment.
                    if (tocEnabled && PreferenceUtils.getPrefString(mainActivity, R.string.pref_key_sidebar_layout).equals(mainActivity.getString(R.string.params_layout_2))) {
                        mainActivity.openFragmentInSlot(SidebarTocFragment.class, null, false, true, false, false);
                    } else {
                        mainActivity.openFragment(SidebarTocFragment.class, null, true, true);
                    }
                    break;
                }

                case R.id.notes_button:{
                    if (hasCommentary)
                        mainActivity.openWebView("http://kb.reader.example/category/125/");
                    else  if (pager == null)
                        mainActivity.openWebView("http://kb.reader.example/category/124/");
                    else {

                        // Which page is showing depends on reading direction. Item 1 for right to
                        // left and item 0 for left to right is one side, and the opposite pairs
                        // are the other side. Each side opens its own help page.
                        if ((isRightToLeft && pager.getCurrentItem() == 1) || (!isRightToLeft && pager.getCurrentItem() == 0)) {

                            mainActivity.openWebView("http://kb.reader.example/category/116/");
                        } else if ((isRightToLeft && pager.getCurrentItem() == 0) || (!isRightToLeft && pager.getCurrentItem() == 1)) {

                            mainActivity.openWebView("http://kb.reader.example/category/117/0/10/");
                        }
                    }

                    break;
                }

                case R.id.button_grm:
                {
                    mainActivity.loadGroupSku();
                    // The carousel is hidden after the group SKU load is requested.
                    carouselContainer.setVisibility(View.GONE);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Supplies the two reader pages, header and content, from views that already exist. Nothing is
     * inflated here.
     */
    private class ReaderPagerAdapter extends PagerAdapter {


        // Returns the number of pages
        @Override
        public int getCount() {
            // Navigation mode shows a single page, position 0 with the header. Otherwise there are
            // two pages.
            return isNavigationEnabled() ? 1 : 2;
        }

        // Returns true if a particular object (page) is from a particular page
        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key object is its own view, so equality identifies it.
            return view.equals(object);
        }

        // Picks the existing header or content container for the given position and wires its buttons
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View pagerView;

            // Position 0 is normally the header with the "2" buttons. When flagged it is the
            // content container, and position 1 becomes the header, so isFlagged swaps the page
            // order.
            if (position == 0) {
                // Navigation mode always uses the header at position 0, whatever isFlagged says.
                if (isNavigationEnabled()) {
                    pagerView = ReaderFragment.this.headerView;
                    pageTopView = pagerView.findViewById(R.id.button_title2);
                    pageTopView.setVisibility(View.VISIBLE);
                    pageTopView.setOnClickListener(clickListener);

                    // The vilna change button is wired only when that translation is visible.
                    // Otherwise footnoteView keeps its earlier value, possibly null.
                    if (isTranslationVisible("vilna")) {
                        footnoteView = pagerView.findViewById(R.id.change_button2);
                        footnoteView.setVisibility(View.VISIBLE);
                        footnoteView.setOnClickListener(clickListener);
                    }
                }
                else if (isFlagged()) {
                    pagerView = ReaderFragment.this.contentContainer;
                    bodyView = pagerView.findViewById(R.id.button_title2);
                    bodyView.setVisibility(View.VISIBLE);
                    bodyView.setOnClickListener(clickListener);

                    if (isTranslationVisible("translation")) {

                        bannerView = pagerView.findViewById(R.id.change_button2);
                        bannerView.setVisibility(View.VISIBLE);
                        bannerView.setOnClickListener(clickListener);
                    }

                }
                else {
                    pagerView = ReaderFragment.this.headerView;
                    pageTopView = pagerView.findViewById(R.id.button_title2);
                    pageTopView.setVisibility(View.VISIBLE);
                    pageTopView.setOnClickListener(clickListener);

                    if (isTranslationVisible("vilna")) {
                        footnoteView = pagerView.findViewById(R.id.change_button2);
                        footnoteView.setVisibility(View.VISIBLE);
                        footnoteView.setOnClickListener(clickListener);
                    }
                }

                // With the fade-header preference, the page gets a black background and the
                // matching overlay layout is shown: linearLayout4 on page 0 and linearLayout5 on
                // page 1.
                if (PreferenceUtils.getPrefBoolean(mainActivity, R.string.pref_key_fade_header)) {
                    pagerView.setBackgroundColor(ContextCompat.getColor(mainActivity, R.color.black));
                    pagerView.findViewById(R.id.linearLayout4).setVisibility(View.VISIBLE);
                }
            } else {

                // Page 1 uses the buttons without the "2" suffix. Flagged puts the header here,
                // otherwise the content container.
                if (isFlagged()) {
                    pagerView = ReaderFragment.this.headerView;
                    pageTopView = pagerView.findViewById(R.id.button_title);
                    pageTopView.setVisibility(View.VISIBLE);
                    pageTopView.setOnClickListener(clickListener);

                    if (isTranslationVisible("vilna")) {

                        footnoteView = pagerView.findViewById(R.id.change_button);
                        footnoteView.setVisibility(View.VISIBLE);
                        footnoteView.setOnClickListener(clickListener);
                    }
                } else {
                    pagerView = ReaderFragment.this.contentContainer;
                    bodyView = pagerView.findViewById(R.id.button_title);
                    bodyView.setVisibility(View.VISIBLE);
                    bodyView.setOnClickListener(clickListener);

                    if (isTranslationVisible("translation")) {

                        bannerView = pagerView.findViewById(R.id.change_button);
                        bannerView.setVisibility(View.VISIBLE);
                        bannerView.setOnClickListener(clickListener);
                    }
                }

                if (PreferenceUtils.getPrefBoolean(mainActivity, R.string.pref_key_fade_header)) {
                    pagerView.setBackgroundColor(ContextCompat.getColor(mainActivity, R.color.black));
                    pagerView.findViewById(R.id.linearLayout5).setVisibility(View.VISIBLE);
                }
            }

            // Add the page View to the ViewPager
            pager.addView(pagerView, 0);

            // Return the View
            return pagerView;
        }
    }
}
