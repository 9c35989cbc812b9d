package com.dormedex.digitallibrary;

import R.AppLog;
import R.AppUtils;
import R.EventTracker;

import app.ui.PriorityAsyncTask;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.core.view.ViewCompat;
import androidx.viewpager.widget.ViewPager;
import com.dormedex.digitallibrary.leaf.VilnaPdfView;
import com.zenrirex.widget.AutoImageButton;
import com.zenrirex.widget.AutoResizeTextView;
import com.zenrirex.widget.CenteredAutoResizeTextView;
import com.zenrirex.widget.CustomWebView;
import com.zenrirex.widget.DraggableLinearLayout;
import com.zenrirex.widget.ProgramaticLearningPlanCheckbox;
import com.zenrirex.widget.RBSplitView;
import com.zenrirex.widget.TouchImageView;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import app.data.AppState;
import app.data.ChumashVersions;
import app.data.ContentHelper;
import app.data.LibraryDataStore;
import app.data.PageXmlParser;
import app.data.TalmudParser;
import app.data.XPathQuery;
import app.highlight.ContentPageView;
import app.highlight.JsHighlightView;
import app.highlight.PhraseHighlighter;
import app.highlight.WebPageView;
import app.model2.BookmarkRecord;
import app.model2.FootnoteRef;
import app.model2.Phrase;
import java.util.ArrayList;
import java.util.HashMap;

import reader.js.JSInterface;

import org.json.JSONArray;

public class ReaderFragment extends AppFragment2 {
    // Minimum time between two phrase navigations, in milliseconds
    private static final long NAVIGATION_DEBOUNCE_MS = 10L;
    private ToolbarClickListener clickListener;
    public boolean showTranslation;
    private Button translationButton;
    private int pageCount;
    private String bookId;
    public boolean showCommentary;
    private Button commentaryButton;
    private int currentPage;
    String pageXml;
    public boolean showNotes;
    private Button notesButton;
    private ArrayList searchResults;
    boolean isLoading;
    public boolean showBookmarks;
    private Button bookmarksButton;
    private boolean isBookmarked;
    private boolean isEditing;
    private BookmarkRecord pendingBnhRecord;
    private Button settingsButton;
    private ReaderPageAdapter primaryPageAdapter;
    private boolean isRestoring;
    private boolean isPopUpOpen;
    private CenteredAutoResizeTextView titleView;
    private ReaderPageAdapter secondaryPageAdapter;
    private String[] chapterTitles;
    private Handler handler;
    private TextView subtitleView;
    private XPathQuery.Result hebrewQueryResult;
    private boolean isReady;
    private JSONArray crossReferences;
    private TextView pageNumberView;
    private XPathQuery.Result englishQueryResult;
    private boolean isHebrewFirst;
    private int selectedIndex;
    private Button shareButton;
    private String pendingScrollTarget;
    private boolean isPaused;
    private boolean hasPendingScroll;
    private DraggableLinearLayout draggableToolbar;
    private boolean isAudioPlaying;
    private String sectionTitle;
    private boolean isTablet;
    ViewGroup contentContainer;
    private PhraseHighlighter phraseHighlighter;
    private boolean isZoomed;
    public boolean isSplitView;
    public ViewGroup popUpContainer;
    String currentUrl;
    public boolean isVisibleToUser;
    public ContentValues bookInfo;
    public PopUpHTMLView htmlPopUp;
    private boolean isScrolling;
    private boolean isSearchOpen;
    private PopUpHTMLView commentaryPopUp;
    private float lastTouchX;
    private boolean isFullScreen;
    public PopUpBNHView bnhPopUp;
    private float lastTouchY;
    private boolean isDarkMode;
    private PopUpBNHView secondaryBnhPopUp;
    private float startScale;
    private String searchQuery;
    RBSplitView splitView;
    private float currentScale;
    private String searchType;
    private View overlayView;
    String pageTitle;
    boolean isFirstLoad;
    private TouchImageView pageImageView;
    private ArrayList hebrewPhrases;
    boolean isLastPage;
    private View menuOverlay;
    private ArrayList englishPhrases;
    boolean isFirstPage;
    private View loadingView;
    private ArrayList commentaryPhrases;
    public TalmudParser.PageInfo pageInfo;
    private View emptyView;
    private ArrayList footnotes;
    private boolean isMetaDataParsed;
    private AutoImageButton previousButton;
    private ArrayList sections;
    public ArrayList basePhrases;
    private AutoImageButton nextButton;
    private ArrayList titlePhrases;
    private ArrayList parsedLinks;
    private AutoImageButton zoomInButton;
    private ArrayList bookmarks;
    private ArrayList highlights;
    private AutoImageButton zoomOutButton;
    private ArrayList notes;
    public ArrayList phrases;
    private AutoImageButton audioButton;
    private ArrayList searchHits;
    private ArrayList parsedSections;
    private Button doneButton;
    private ArrayList verseIds;
    private ArrayList tableOfContents;
    private View topBar;
    public String currentVerse;
    private ArrayList statementGroups;
    private View bottomBar;
    public boolean isDafYomi;
    private String languageCode;
    private View progressContainer;
    public boolean isMishnah;
    private String fontName;
    private View dividerView;
    public boolean isYerushalmi;
    private String layoutName;
    private ViewGroup headerContainer;
    public boolean isDramebex;
    private JSONArray learningPlan;
    PopUpHTMLView footnotePopUp;
    public boolean isToolbarLocked;
    private boolean isInitialized;
    PopUpBNHView footnoteBnhPopUp;
    public boolean showLineNumbers;
    private boolean hasScrolled;
    private View audioBar;
    public boolean isMachzor;
    private boolean isRotating;
    private CustomWebView mainWebView;
    public boolean isNach;
    private boolean isNavigating;
    private View headerView;
    public boolean isRambam;
    private Long lastNavigationTime;
    private TextView statusView;
    public boolean isTehillim;
    private BroadcastReceiver downloadReceiver;
    private Button retryButton;
    public boolean isHaggadah;
    private boolean isRegistered;
    private Button cancelButton;
    public boolean isSampleBook;
    private ArrayList imagePaths;
    private SmoothProgressBar progressBar;
    public boolean useAlternateIcons;
    private boolean isDownloading;
    private ViewGroup audioContainer;
    public boolean isChumash;
    private ViewPager viewPager;
    private AutoResizeTextView headerTitle;
    public String bookTitle;
    public ContentPageView primaryView;
    private ImageView bookCover;
    public boolean showAudio;
    public WebPageView secondaryView;
    private AutoImageButton menuButton;
    public boolean isPopUpLayout;
    public WebPageView commentaryView;
    private RBSplitView secondarySplitView;
    public boolean isMidrash;
    private Button hebrewButton;
    private ProgramaticLearningPlanCheckbox learningPlanCheckbox;
    private int bookIndex;
    public boolean showLearningPlan;
    private Button englishButton;
    private ProgramaticLearningPlanCheckbox secondaryLearningPlanCheckbox;
    private String bookName;
    private String chapterName;
    private Button bothButton;
    private int scrollX;
    public Phrase currentPhrase;
    public boolean isLandscape;
    private Button prevChapterButton;
    private int scrollY;
    String pagePath;
    public boolean isChapterMode;
    private Button nextChapterButton;
    private int pageWidth;

    /**
     * Hands a pop-up request from a web view to whichever surface owns that view. Pop-ups that
     * already show the view come first, then the commentary, secondary and primary panes. The
     * first match wins and returns, so a view shown inside a pop-up is never treated as its pane
     * as well. A null view does nothing.
     */
    private void forwardPopUpRequest(CustomWebView view, HashMap map) {
        if (view != null) {
            PopUpHTMLView popUp = htmlPopUp;
            if (popUp != null && popUp.isShowingWebView(view)) {
                // The final true goes only to a pop-up that is already showing this view.
                // Pane-level requests below pass false together with the source pane.
                htmlPopUp.showPopUp(map, null, null, null, true);
                return;
            }
        }
        if (view != null) {
            PopUpHTMLView popUp = commentaryPopUp;
            if (popUp != null && popUp.isShowingWebView(view)) {
                commentaryPopUp.showPopUp(map, null, null, null, true);
                return;
            }
        }
        if (view != null) {
            PopUpHTMLView popUp = footnotePopUp;
            if (popUp != null && popUp.isShowingWebView(view)) {
                footnotePopUp.showPopUp(map, null, null, null, true);
                return;
            }
        }
        if (view != null) {
            WebPageView commentary = commentaryView;
            if (commentary != null && commentary.equals(view)) {
                // The "y" value arrives in dp as a string. It is moved into the commentary pane's
                // screen space and written back in dp, so the pop-up is placed relative to its own
                // host.
                if (map.get("y") != null) {
                    float y = AppUtils.dpToPx(Float.valueOf((String) map.get("y")), mainActivity);
                    int[] location = new int[2];
                    commentaryView.getLocationOnScreen(location);
                    // Adding the commentary pane's screen top turns the page-relative y into a
                    // screen y. For example, 100 px inside a pane whose top is at 300 px gives 400
                    // px.
                    float offsetY = y + location[1];
                    // Outside the pop-up layout, the offset is measured from the content
                    // container's top.
                    if (!isPopUpLayout) {
                        contentContainer.getLocationOnScreen(location);
                        offsetY -= (float) location[1];
                    }
                    // Inside the pop-up layout, the commentary pane sits within pop-up frames.
                    // Each frame's window top is subtracted so the y is relative to the frame that
                    // will draw the pop-up.
                    if (isPopUpLayout) {
                        AbstractPopUpView popUp = footnotePopUp;
                        if (popUp != null && popUp.getFrame() != null) {
                            footnotePopUp.getFrame().getLocationInWindow(location);
                            offsetY -= (float) location[1];
                        }
                    }
                    if (isPopUpLayout) {
                        AbstractPopUpView popUp = commentaryPopUp;
                        if (popUp != null && popUp.getFrame() != null) {
                            commentaryPopUp.getFrame().getLocationInWindow(location);
                            offsetY -= (float) location[1];
                        }
                    }
                    // This is converted back to dp because the receiving map keeps "y" in dp, as
                    // it was read above.
                    map.put("y", Float.toString(AppUtils.pxToDp(offsetY, mainActivity)));
                }
                // A footnote pop-up takes priority over the commentary pop-up for requests coming
                // from the commentary pane. This line assumes commentaryPopUp is non-null when no
                // footnote pop-up exists.
                PopUpHTMLView popUp = footnotePopUp;
                if (popUp != null) {
                    popUp.showPopUp(map, null, null, commentaryView, false);
                    return;
                }
                commentaryPopUp.showPopUp(map, null, null, commentaryView, false);
                return;
            }
        }
        if (view != null) {
            WebPageView secondary = secondaryView;
            if (secondary != null && view.equals(secondary)) {
                // Only the pop-up layout needs an extra offset. It is sent in raw pixels under its
                // own key instead of rewriting "y".
                if (isPopUpLayout) {
                    int[] location = new int[2];
                    secondaryView.getLocationOnScreen(location);
                    // Adding 0.0F only widens the int screen top to float before the frame offset
                    // is subtracted.
                    float offsetY = location[1] + 0.0F;
                    AbstractPopUpView popUp = commentaryPopUp;
                    if (popUp != null && popUp.getFrame() != null) {
                        commentaryPopUp.getFrame().getLocationInWindow(location);
                        offsetY -= (float) location[1];
                    }
                    map.put("android_app_offset", Float.toString(offsetY));
                }
                commentaryPopUp.showPopUp(map, null, null, secondaryView, false);
                return;
            }
        }
        if (view != null) {
            ContentPageView primary = primaryView;
            // This line assumes htmlPopUp is non-null whenever a primary view raises a request.
            if (primary != null && view.equals(primary)) {
                htmlPopUp.showPopUp(map, null, null, primaryView, false);
            }
        }
    }

    /**
     * Parses the page XML off the main thread and builds the statement groups. On the main thread
     * it then refreshes pane visibility and images and signals that the metadata is ready. The
     * EventTracker begin here is matched by the end in onPostExecute.
     */
    private void parseMetaData() {
        EventTracker.begin("parseMetaData");
        new PriorityAsyncTask<Void, Void, Void>() {
            public boolean imagesCached;

            @Override
            protected Void doInBackground(Void... params) {
                EventTracker.log("parseMetaData", "doInBackgroundStart");
                // Pre-caches every page image so the web views can load them when callReloadImages
                // runs after parsing. Images that fail to load are logged and skipped, so one
                // failure does not stop the rest.
                if (ReaderFragment.this.imagePaths != null && ReaderFragment.this.imagePaths.size() > 0) {
                    for (String path : (ArrayList<String>) ReaderFragment.this.imagePaths) {
                        LibraryDataStore.ImageResult image = LibraryDataStore.loadImage(ReaderFragment.this.mainActivity,
                                path, true, true, false, false);
                        if (image != null) {
                            ContentHelper.cacheImage(path, image.image);
                            continue;
                        }
                        AppLog.logNullValue("NULL IMAGE", path);
                    }
                    // This flag is set only when there was at least one path to cache, even if
                    // some images came back null.
                    imagesCached = true;
                }
                try {
                    ReaderFragment fragment = ReaderFragment.this;
                    // Phrases are parsed only once. A later run keeps the existing phrases and
                    // current verse and only rebuilds the statements.
                    if (fragment.phrases == null) {
                        String xml = fragment.pageXml;
                        ContentPageView primary = fragment.primaryView;
                        // PDF-style pages need their links disabled in the XML before parsing.
                        // Other views parse the raw XML.
                        if (primary != null && primary instanceof VilnaPdfView) {
                            xml = ContentHelper.disableLinksInXml(fragment.mainActivity, fragment.pageXml, true,
                                    AppSettings.getBoolean(fragment.mainActivity, 2131887346));
                            EventTracker.log("parseMetaData", "xmlByDisablingLinksSync");
                        }
                        EventTracker.begin("NewParser2");
                        TalmudParser parser = new TalmudParser();
                        // Chumash file prefixes default to "eng". They are rewritten to the chosen
                        // version so links resolve to that translation. For example, with version
                        // "xyz", "tan-eng-" becomes "tan-xyz-".
                        if (fragment.isChumash && ChumashVersions.hasCurrentCommentary(fragment.mainActivity)) {
                            String chumashVersion = ChumashVersions.getCurrentChumashVersion(fragment.mainActivity);
                            xml = xml.replace("tan-eng-", String.format("tan-%s-", chumashVersion))
                                    .replace("chu-eng-", String.format("chu-%s-", chumashVersion));
                        }
                        TalmudParser.ParseResult result = parser.parse(xml, fragment.isMishnah, fragment.isMidrash,
                                fragment.isDramebex, fragment.isMachzor, fragment.isTehillim, fragment.isHaggadah,
                                fragment.isChumash, false);
                        EventTracker.log("parseMetaData", "HebParseResult");
                        fragment.parsedLinks = result.links;
                        fragment.phrases = result.phrases;
                        fragment.parsedSections = result.sections;
                        fragment.verseIds = result.verseIds;
                        String savedVerse;
                        boolean savedOnLastPage;
                        if (fragment.getArguments() != null) {
                            savedVerse = fragment.getArguments().getString("chumashVerse");
                            savedOnLastPage = fragment.getArguments().getBoolean("chumashSavedOnLastPage");
                        } else {
                            savedVerse = null;
                            savedOnLastPage = false;
                        }
                        // Verse selection order: a saved verse present on this page comes first.
                        // Next comes the last verse if the page was saved as the last page, and
                        // otherwise the first verse. A page with no verses clears the current
                        // verse.
                        if (fragment.verseIds != null && fragment.verseIds.size() > 0) {
                            if (savedVerse != null && fragment.verseIds.contains(savedVerse)) {
                                fragment.currentVerse = savedVerse;
                            } else if (savedOnLastPage) {
                                fragment.currentVerse = (String) fragment.verseIds.get(fragment.verseIds.size() - 1);
                            } else {
                                fragment.currentVerse = (String) fragment.verseIds.get(0);
                            }
                        } else {
                            fragment.currentVerse = null;
                        }
                        // The chosen verse is published to AppState even when it is null, so no
                        // verse from an earlier page lingers.
                        AppState.setCurrentVerse(fragment.currentVerse);
                        EventTracker.end("NewParser2");
                    }
                    PageXmlParser.StatementResult statementResult = PageXmlParser.buildStatements(fragment.mainActivity,
                            fragment, fragment.basePhrases, fragment.phrases, AppState.getCurrentEdition());
                    EventTracker.log("parseMetaData", "statementResult");
                    fragment.statementGroups = statementResult.statements;
                } catch (Exception e) {
                    AppLog.logException(e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // Only when both sides of the split are expanded does each pane get its visibility
                // flags. Commentary gets (false, true), and the secondary and primary panes get
                // (true, false).
                if (ReaderFragment.this.splitView != null && !ReaderFragment.this.splitView.isLeftCollapsed()
                        && !ReaderFragment.this.splitView.isRightCollapsed()) {
                    AbstractPopUpView.PaneHost commentary = ReaderFragment.this.commentaryView;
                    if (commentary != null && commentary instanceof JsHighlightView) {
                        commentary.updatePaneVisibility(false, true);
                    }
                    AbstractPopUpView.PaneHost secondary = ReaderFragment.this.secondaryView;
                    if (secondary != null && secondary instanceof JsHighlightView) {
                        secondary.updatePaneVisibility(true, false);
                    }
                    AbstractPopUpView.PaneHost primary = ReaderFragment.this.primaryView;
                    if (primary != null && primary instanceof JsHighlightView) {
                        primary.updatePaneVisibility(true, false);
                    }
                }
                WebPageView commentary = ReaderFragment.this.commentaryView;
                if (commentary != null && commentary.getJSInterface() != null) {
                    ReaderFragment.this.commentaryView.getJSInterface().callReloadImages();
                }
                WebPageView secondary = ReaderFragment.this.secondaryView;
                if (secondary != null && secondary.getJSInterface() != null) {
                    ReaderFragment.this.secondaryView.getJSInterface().callReloadImages();
                }
                ContentPageView primary = ReaderFragment.this.primaryView;
                if (primary != null && primary instanceof JsHighlightView && primary.getJSInterface() != null) {
                    ReaderFragment.this.primaryView.getJSInterface().callReloadImages();
                }
                EventTracker.end("parseMetaData");
                // The flag is set before the callback so onMetaDataReady sees that the metadata is
                // parsed.
                ReaderFragment.this.isMetaDataParsed = true;
                ReaderFragment.this.onMetaDataReady();
            }
        }.execute(new Void[]{null});
    }

    /**
     * Returns the first phrase that owns a footnote with this id. Base phrases are searched before
     * page phrases. This line assumes both lists are non-null, unlike findSectionPhrase.
     */
    private Phrase findFootnotePhrase(String id) {
        for (Phrase phrase : (ArrayList<Phrase>) basePhrases) {
            ArrayList phraseFootnotes = phrase.footnotes;
            if (phraseFootnotes != null) {
                for (FootnoteRef footnote : (ArrayList<FootnoteRef>) phraseFootnotes) {
                    if (AppUtils.equalsSafe(footnote.id, id)) {
                        return phrase;
                    }
                }
            }
        }
        for (Phrase phrase : (ArrayList<Phrase>) phrases) {
            ArrayList phraseFootnotes = phrase.footnotes;
            if (phraseFootnotes != null) {
                for (FootnoteRef footnote : (ArrayList<FootnoteRef>) phraseFootnotes) {
                    if (AppUtils.equalsSafe(footnote.id, id)) {
                        return phrase;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Opens the BNH pop-up anchored at a phrase's on-page rectangle. With no record, a new pending
     * record is built from the arguments. Otherwise the given record becomes the pending one.
     */
    final void showBnhForPhrase(WebView view, String bookKey, String itemId, String key, String html, String phraseId,
            String fileName, String word, BookmarkRecord record, String source) {
        String elementId = phraseId;
        if (record == null) {
            BookmarkRecord newRecord = new BookmarkRecord();
            pendingBnhRecord = newRecord;
            newRecord.bookKey = bookKey;
            newRecord.itemId = itemId;
            newRecord.phraseId = phraseId;
            newRecord.fileName = fileName;
            newRecord.key = key;
            newRecord.word = word;
            newRecord.source = source;
        } else {
            pendingBnhRecord = record;
        }
        // Compound ids keep only the part before the first colon as the element id. It is taken
        // from the pending record, which can differ from the phraseId argument when a record was
        // passed.
        if (phraseId != null && phraseId.contains(":")) {
            elementId = AppUtils.split(pendingBnhRecord.phraseId, ":")[0];
        }
        // These are JavaScript expressions, evaluated in the page, that supply the phrase's
        // position and size. The element id is inserted unescaped, so an id containing a quote
        // would break the script.
        String yScript = "phraseY('" + elementId + "')";
        String xScript = "phraseX('" + elementId + "')";
        String widthScript = "phraseWidth('" + elementId + "')";
        String heightScript = "phraseHeight('" + elementId + "')";
        // Only JS-capable views can show the BNH pop-up. Other views, or a view with no JS
        // interface yet, skip it silently, although the pending record is still set.
        if (view instanceof JsHighlightView) {
            JSInterface jsInterface = ((JsHighlightView) view).getJSInterface();
            if (jsInterface != null) {
                jsInterface.callShowBNH(xScript, yScript, widthScript, heightScript, html);
            }
        }
    }

    /**
     * Page phrases are checked before base phrases. Either list may be null.
     */
    private Phrase findSectionPhrase(String id) {
        ArrayList phraseList = this.phrases;
        if (phraseList != null) {
            for (Phrase phrase : (ArrayList<Phrase>) phraseList) {
                if (AppUtils.equalsSafe(phrase.id, id)) {
                    return phrase;
                }
            }
        }
        ArrayList list = basePhrases;
        if (list != null) {
            for (Phrase phrase : (ArrayList<Phrase>) list) {
                if (AppUtils.equalsSafe(phrase.id, id)) {
                    return phrase;
                }
            }
        }
        return null;
    }

    /**
     * The id's marker picks the lookup: "-fn-" footnote, "-st-" statement, "-s-" section and
     * "-sec-" section group. Order matters because "-s-" is tested first, and it is not a
     * substring of "-sec-". The id must be non-null.
     */
    private Phrase findPhraseForId(String id) {
        if (id.contains("-fn-")) {
            return findFootnotePhrase(id);
        }
        if (id.contains("-st-")) {
            return findStatementPhrase(id);
        }
        if (id.contains("-s-")) {
            return findSectionPhrase(id);
        }
        if (id.contains("-sec-")) {
            return findSectionGroupPhrase(id);
        }
        return findPhraseById(id);
    }

    /**
     * A statement is matched by the first phrase of its group, and that phrase is returned. Empty
     * groups are skipped.
     */
    private Phrase findStatementPhrase(String id) {
        ArrayList groups = this.statementGroups;
        if (groups != null) {
            for (ArrayList group : (ArrayList<ArrayList>) groups) {
                if (group.size() > 0 && AppUtils.equalsSafe(((Phrase) group.get(0)).statementId, id)) {
                    return (Phrase) group.get(0);
                }
            }
        }
        return null;
    }

    private void moveToPhraseForward() {
        // Yerushalmi pages also require at least NAVIGATION_DEBOUNCE_MS since the last navigation.
        // Other books are gated only by isNavigating.
        if (!isNavigating && (!isYerushalmi || lastNavigationTime == null
                || System.currentTimeMillis() - lastNavigationTime >= NAVIGATION_DEBOUNCE_MS)) {
            // The guard is set before checking readiness, so a call made while not ready still
            // blocks further navigation until the flag is cleared.
            isNavigating = true;
            pendingScrollTarget = null;
            if (isReady && !isLoading) {
                clearSelection();
                ArrayList phraseList = this.phrases;
                if (phraseList == null) {
                    return;
                }
                // A current phrase missing from the list gives index -1, which goToPhrase receives
                // as is.
                goToPhrase(phraseList.indexOf(currentPhrase), true);
            }
        }
    }

    /**
     * Decides whether the draggable toolbar is visible. It is never shown in full screen, while
     * editing, in Daf Yomi or without a toolbar. A null forceShow defers to the stored setting.
     */
    private boolean shouldShowToolbar(Boolean forceShow) {
        if (!isFullScreen && !isEditing && !isDafYomi && draggableToolbar != null) {
            // A locked toolbar bypasses the forced or setting path and falls through to the pager
            // check.
            if ((forceShow == null ? AppSettings.getBoolean(mainActivity, 2131887336) : forceShow.booleanValue())
                    && !isToolbarLocked) {
                return true;
            }
            // The toolbar is hidden while the pager shows this page
            int hiddenPage = !isHebrewFirst ? 1 : 0;
            ViewPager pager = this.viewPager;
            // With no pager the toolbar shows.
            return !(pager != null && pager.getCurrentItem() == hiddenPage);
        }
        return false;
    }

    private void moveToPhraseBackward() {
        if (!isNavigating && (!isYerushalmi || lastNavigationTime == null
                || System.currentTimeMillis() - lastNavigationTime >= NAVIGATION_DEBOUNCE_MS)) {
            isNavigating = true;
            pendingScrollTarget = null;
            if (isReady && !isLoading) {
                clearSelection();
                // Backward navigation searches the navigable phrases, while forward navigation
                // searches the full phrase list. The indexes therefore come from different lists.
                goToPhrase(getNavigablePhrases().indexOf(currentPhrase), false);
            }
        }
    }

    private void openNotesSettings() {
        Bundle bundle = new Bundle();
        if (isMishnah) {
            bundle.putString("fragment", SidebarPreferenceFragment.MyContentShownFragmentMishnahNotes.class.getName());
        } else if (isMidrash) {
            bundle.putString("fragment", SidebarPreferenceFragment.MyContentShownFragmentMidrashNotes.class.getName());
        } else if (isChumash) {
            bundle.putString("fragment", SidebarPreferenceFragment.MyContentShownFragmentChumashNotes.class.getName());
        } else {
            bundle.putString("fragment", SidebarPreferenceFragment.MyContentShownFragmentNotes.class.getName());
        }
        mainActivity.openFragment(SidebarPreferenceFragment.class, bundle, true, true);
    }

    /**
     * Empty or unresolvable targets are ignored.
     */
    final void openLinkTarget(String url) {
        String target = resolveLinkTarget(url);
        if (!TextUtils.isEmpty(target)) {
            mainActivity.openReference(1, target, false);
        }
    }

    private void openTranslationSettings() {
        Bundle bundle = new Bundle();
        if (isMishnah) {
            bundle.putString("fragment",
                    SidebarPreferenceFragment.MyContentShownFragmentMishnahTranslation.class.getName());
        } else if (isMidrash) {
            bundle.putString("fragment",
                    SidebarPreferenceFragment.MyContentShownFragmentMidrashTranslation.class.getName());
        } else if (isChumash) {
            // In Chumash, the verse-by-verse mode chooses a different translation settings screen.
            if (isVerseByVerseMode(false)) {
                bundle.putString("fragment",
                        SidebarPreferenceFragment.MyContentShownFragmentChumashVerseTranslation.class.getName());
            } else {
                bundle.putString("fragment",
                        SidebarPreferenceFragment.MyContentShownFragmentChumashTranslation.class.getName());
            }
        } else {
            bundle.putString("fragment", SidebarPreferenceFragment.MyContentShownFragmentTranslation.class.getName());
        }
        mainActivity.openFragment(SidebarPreferenceFragment.class, bundle, true, true);
    }

    private void updateNavigationIcons(View view) {
        int previousIcon;
        int nextIcon;
        // Named book types share one icon pair. Other books use the sample icons when a sample has
        // content, or the alternate pair. Otherwise the current icons are left unchanged.
        if (!isMishnah && !isMidrash && !isDafYomi && !isRambam && !isNach && !isYerushalmi && !isTehillim
                && !isChumash && !isHaggadah) {
            if (isSampleBook && LibraryDataStore.hasContent(mainActivity, AppState.getCurrentBookId())) {
                boolean alternate = this.useAlternateIcons;
                previousIcon = alternate ? 2131230859 : 2131230858;
                nextIcon = alternate ? 2131230864 : 2131230863;
            } else {
                if (!this.useAlternateIcons) {
                    return;
                }
                previousIcon = 2131230856;
                nextIcon = 2131230861;
            }
        } else {
            previousIcon = 2131230857;
            nextIcon = 2131230862;
        }
        if (view != null) {
            ImageView previousView = (ImageView) view.findViewById(2131296359);
            ImageView nextView = (ImageView) view.findViewById(2131296360);
            if (previousView != null) {
                previousView.setImageResource(previousIcon);
            }
            if (nextView != null) {
                nextView.setImageResource(nextIcon);
            }
        }
    }

    private void openLayoutSettings() {
        Bundle bundle = new Bundle();
        if (isMishnah) {
            bundle.putString("fragment", SidebarPreferenceFragment.MyContentShownFragmentMishnahLayout.class.getName());
        } else if (isMidrash) {
            bundle.putString("fragment", SidebarPreferenceFragment.MyContentShownFragmentMidrashLayout.class.getName());
        } else if (isChumash) {
            if (isVerseByVerseMode(false)) {
                bundle.putString("fragment",
                        SidebarPreferenceFragment.MyContentShownFragmentChumashVerseByVerse.class.getName());
            } else {
                bundle.putString("fragment",
                        SidebarPreferenceFragment.MyContentShownFragmentChumashChapterMode.class.getName());
            }
        } else {
            bundle.putString("fragment", SidebarPreferenceFragment.MyContentShownFragmentLayout.class.getName());
        }
        mainActivity.openFragment(SidebarPreferenceFragment.class, bundle, true, true);
    }

    /**
     * One shared listener serves the fixed buttons and every Button or ImageButton child in the
     * top bar, the bottom bar and the draggable toolbar. Only direct children get the listener.
     */
    private void setupClickListeners() {
        ToolbarClickListener listener = clickListener = new ToolbarClickListener();
        cancelButton.setOnClickListener(listener);
        retryButton.setOnClickListener(clickListener);
        menuButton.setOnClickListener(clickListener);
        menuOverlay.setOnClickListener(clickListener);
        ViewGroup topButtons = (ViewGroup) findViewByIdSafe(2131297200);
        int index = 0;
        if (topButtons != null) {
            // The button rows are forced to left-to-right, so their order does not flip under
            // right-to-left locales.
            ViewCompat.setLayoutDirection(topButtons, 0);
            for (int i = 0; i < topButtons.getChildCount(); i++) {
                View childAt = topButtons.getChildAt(i);
                if (childAt instanceof Button || childAt instanceof ImageButton) {
                    childAt.setOnClickListener(clickListener);
                }
            }
        }
        ViewGroup bottomButtons = (ViewGroup) findViewByIdSafe(2131297201);
        if (bottomButtons != null) {
            ViewCompat.setLayoutDirection(bottomButtons, 0);
            for (int i = 0; i < bottomButtons.getChildCount(); i++) {
                View childAt = bottomButtons.getChildAt(i);
                if (childAt instanceof Button || childAt instanceof ImageButton) {
                    childAt.setOnClickListener(clickListener);
                }
            }
        }
        // This loop assumes draggableToolbar is non-null. The index counter declared earlier is
        // used only here.
        for (; index < draggableToolbar.getChildCount(); index++) {
            View childAt = draggableToolbar.getChildAt(index);
            if (childAt instanceof Button || childAt instanceof ImageButton) {
                childAt.setOnClickListener(clickListener);
            }
        }
    }
}
