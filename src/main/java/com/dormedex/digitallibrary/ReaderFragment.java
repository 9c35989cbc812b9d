package com.dormedex.digitallibrary;

import R.AlertHelper;
import R.AppLog;
import R.AppUtils;
import R.CollectionUtils;
import R.EventTracker;
import R.IntentUtils;
import R.ObjectPredicate;
import R.OptionalCompat;
import android.animation.Animator;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.core.view.ViewCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.transition.TransitionManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import app.data.AppState;
import app.data.BookmarkService;
import app.data.ChumashVersions;
import app.data.ContentHelper;
import app.data.IosLocalizer;
import app.data.LearningPlanHelper;
import app.data.LibraryDataStore;
import app.data.PageXmlParser;
import app.data.TalmudParser;
import app.data.XPathQuery;
import R.IoUtils;
import R.NumberUtils;
import app.highlight.JsHighlightView;
import app.highlight.PageListener;
import app.highlight.PhraseHighlighter;
import app.highlight.PopUpHtmlView;
import app.highlight.PopUpView;
import app.model2.BookmarkRecord;
import app.model2.FootnoteRef;
import app.model2.LearningPlanItem;
import app.model2.Phrase;
import app.model2.PhraseBounds;
import app.model2.PopUpStyle;
import app.navigation.BaseFragment;
import app.rx.RelayObserver;
import app.style.FormParam;
import app.ui.DragGestureListener;
import app.ui.PriorityAsyncTask;
import app.ui.ViewClickListener;
import com.dormedex.digitallibrary.db.DB_Bnh;
import com.dormedex.digitallibrary.leaf.LeafPagingWebView;
import com.dormedex.digitallibrary.leaf.LeafPagingWebViewPopUpHolder;
import com.dormedex.digitallibrary.leaf.LeafVerticalWebView;
import com.dormedex.digitallibrary.leaf.LeafVerticalWebViewPopUpHolder;
import com.dormedex.digitallibrary.leaf.VilnaPagingEpubWebView;
import com.dormedex.digitallibrary.leaf.VilnaPagingWebView;
import com.dormedex.digitallibrary.leaf.VilnaPdfView;
import com.dormedex.digitallibrary.leaf.VilnaWebView;
import com.dormedex.digitallibrary.service.DownloadService;
import com.radaee.pdf.Matrix;
import com.zenrirex.app.managed.CustomManagedFragment;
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
import com.zenrirex.widget.RBSplitView;
import com.zenrirex.widget.TouchImageView;
import com.zenrirex.widget.TouchPdfView;
import events.NavigationEvent;
import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;
import fr.castorflex.android.smoothprogressbar.SmoothProgressDrawable;
import hebrew.calendar.DafYomiCalculator;
import hebrew.calendar.HebrewCalendarDate;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleObserver;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import reader.js.JSInterface;
import rendering.PdfRenderer;

/**
 * The book-page reader: opens a page, lays out its panes (paging, vertical, split with
 * translation, PDF, EPUB), moves through the book and drives pop-ups, highlights, bookmarks and
 * notes.
 */
public class ReaderFragment extends AppFragment2 {
    public boolean autoAdvance;
    public boolean autoOpen = false;
    public boolean compactZoom;
    public boolean hideTitle = false;
    public boolean isCompact;
    public boolean isNightMode;
    public boolean showTranslation;
    public boolean footnoteMode;
    public boolean boldTitle;
    public boolean isBackEnabled;
    public boolean hasCommentary;
    public boolean is3Part;
    public boolean hasSidebar;
    private Button wideScreenButton;
    private Button wideScreenButton2;
    private Button wideScreenButton3;
    private Button translationButton;
    private Button shareButton;
    private Button fontButton;
    private Button copyButton;
    private Button actionButton2;
    private Button actionButton3;
    private Button bookmarkButton2;
    private Button bottomButton;
    private AutoImageButton imageNavUp;
    private AutoImageButton imageNavDown;
    private AutoImageButton imageNavLeft;
    private AutoImageButton imageButton;
    private TextView pageLabel;
    private TextView subtitleView;
    ViewGroup contentContainer;
    public ViewGroup headerView;
    private ViewGroup contentContainer2;
    public String language;
    private ViewPager pager;
    private boolean isRightToLeft;
    private boolean hasPagerButtons;
    private View contentView;
    private View loadingView;
    private View dividerView;
    private View bodyView;
    private View pageTopView;
    private View footnoteView;
    private View bannerView;
    public boolean isLoading;
    public PopUpBNHView bnhPopUp;
    private PopUpBNHView bnhPopUp2;
    PopUpBNHView bnhPopUp3;
    public boolean footnotesShown;
    public boolean autoSelect;
    public boolean inPreview;
    public boolean hasTranslationPane;
    public boolean hasAuxPanel;
    public boolean forceReload;
    private int defaultBackgroundRes;
    private int defaultBackgroundRes2;
    private int leftBackgroundRes;
    private int activeBackgroundRes;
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
    public Phrase currentPhrase;
    public String language2;
    boolean destroyed;
    public ArrayList allPhrases;
    //mishna
    private boolean canToggleNightMode;
    private ArrayList<String> englishWords;
    private String contentId;
    private String bookId;
    private String bookId2;
    private ArrayList bookmarks2;
    private AutoImageButton dragToggleButton;
    private String appFilePath;
    private ArrayList pendingList;
    private ArrayList pageList;
    private SidebarMenuBuilder rightSection;
    private ImageView coverImage;
    private boolean bookmarkLoaded;
    private int currentPage;
    private RBSplitView primarySplitView;
    private Button closeButton;
    private SidebarMenuBuilder bannerHolder;
    private BookmarkRecord activeEntry;
    public PopUpHtmlView translationWebView;
    public PopUpHtmlView footnoteWebView;
    String appXml;
    public boolean isChumashSettings;
    public boolean isCollapsed;
    public boolean hasNotesOrLaw;
    private DraggableLinearLayout draggablePanel;
    public String bookTitle;
    public boolean isClosing;
    private boolean isRightToLeft2;
    private boolean isScrolling;
    private boolean isScrolling2;
    private boolean autoZoomEnabled;
    public boolean verticalMode;
    public boolean isMenuOpen;
    private boolean colorCodingEnabled;
    private boolean pendingScroll;
    private float lastTapY;
    private float dragStartY;
    private ArrayList bnhList;
    private ArrayList highlightList;
    private ArrayList linksList;
    private View topShadowView;
    String currentTitle;
    private String currentTitle2;
    private JSONArray chumashJson;
    private boolean hasConfigured;
    public boolean hasCommentary2;
    public boolean showDappim;
    private Button settingsButton;
    private int carouselIndex;
    private ArrayList carouselItems;
    private Button searchButton;
    private Button bookmarkButton;
    private CenteredAutoResizeTextView titleText;
    private String[] dedicationLines;
    private Handler uiHandler;
    private int currentPosition;
    private Button updateButton;
    private float lastTapX;
    private View imageOverlay;
    boolean isFirstLoad;
    private TouchImageView imageView;
    private View imageFrame;
    /** The translation pane has rendered (part 4 called it contentPageLoaded). */
    boolean contentReady;
    private ArrayList filteredPhrases;
    private ArrayList annotations;
    private ArrayList bookmarkItems;
    private View bottomBar;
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
    private AutoResizeTextView carouselText;
    private AutoImageButton menuButton;
    private ProgramaticLearningPlanCheckbox learningPlanCheckbox;
    private Button backButton;
    private ProgramaticLearningPlanCheckbox altLearningPlanCheckbox;
    private Button nextButton;
    private Button actionButton;
    public ContentValues values;
    public ArrayList footnotesList;
    private String commentaryId;
    String currentSection;
    public ArrayList talmudItems;
    public ArrayList activity;
    private boolean loaded;
    public boolean hasNotes;
    private boolean bookmarked;
    private String activeSection;
    private boolean hasNotesOpened;
    public boolean hasSecondary;
    /** The notes (footnote) pane has rendered (part 4 called it footnoteLoaded). */
    boolean hasNextPage;
    public ArrayList searchResults;
    private ArrayList commentsList;
    private ArrayList bookmarks3;
    public String currentCommentId;
    private boolean isNavigating;
    private boolean isAutoScroll;
    private ArrayList highlightList2;
    private ProgramaticLearningPlanCheckbox learningPlanCheckbox2;
    public boolean isLoading2;
    private View headerView2;
    private ArrayList leftItems;
    private ArrayList historyItems;
    private boolean isSearchOpen;
    private boolean awaitingLoad;
    private boolean fullscreen;
    private ArrayList secondaryPhrases;
    private JSONArray metaDataJson;
    private ArrayList bookList;
    private ArrayList extraItems;
    private ArrayList bookmarks;
    private PhraseHighlighter highlightManager;
    String lastRef;
    private String highlightNavKey;
    private JSONArray jsonItems;
    public boolean vilnaMode;
    private boolean exited;
    private BroadcastReceiver localReceiver;
    private boolean highlightNavOnly;
    public boolean hasMultiplePhrases;
    private ArrayList highlightItems;
    private ImageView iconView;
    public boolean compactTitle;
    private String bookPrefix;
    public boolean autoSelectFootnotes;
    private AutoImageButton autoImageButton;
    private ViewGroup containerView;
    private Long bookmarkId;
    private String savedText;
    private String savedSubtext;
    private boolean pendingRefresh;
    private ArrayList nestedElements;
    private boolean isMenuVisible;
    public boolean isChumashPage;
    public boolean hasNotes2;
    private ArrayList<String> metaDataIds;
    private BroadcastReceiver metaDataReceiver;
    private boolean pendingUpdate;
    private String chapterId;
    private boolean isDraggingBar;
    private float originalY;
    private String phraseRef;
    private XPathQuery.XmlDocument xml;
    private String contentId2;
    String highlightPhraseId;
    private ArrayList searchResults2;
    private View anchorView2;
    private ViewGroup popupContainer;
    private JSONArray hebrewWords;
    private CustomWebView webView;
    public boolean inSplitScreen;
    private boolean isOffline;
    private XPathQuery.XmlDocument parsedBook;
    private String pendingFootnoteId;
    private View overlayView;
    private ArrayList sources;
    private ArrayList comments;
    private String webContent;
    private boolean expandCommentary;
    String pageXml;
    private int selectedIndex;
    private ViewGroup extraPane2;
    private String priorMode;
    private boolean hasTranslation;
    private boolean showVilnaOrTitle;
    private boolean tocEnabled;
    private String[] lineParts;
    private boolean isFigureView;
    private ArrayList footnotes;
    private ArrayList bibleLetters;
    public boolean showConcordantTranslation;
    public PopUpView popUpView;
    // Minimum time between two phrase navigations, in milliseconds
    private static final long NAVIGATION_DEBOUNCE_MS = 10L;
    public boolean showNotes;
    public boolean showBookmarks;
    private boolean isEditing;
    private Handler handler;
    private String pendingScrollTarget;
    private boolean isPaused;
    private boolean isTablet;
    private View menuOverlay;
    private boolean isMetaDataParsed;
    private ArrayList parsedLinks;
    private ArrayList notes;
    public ArrayList phrases;
    private ArrayList verseIds;
    public String currentVerse;
    private ArrayList statementGroups;
    public boolean isDafYomi;
    String languageCode;
    public boolean isMishnah;
    public boolean isYerushalmi;
    public boolean isDramebex;
    public boolean isToolbarLocked;
    public boolean isNach;
    public boolean isRambam;
    private Long lastNavigationTime;
    public boolean isTehillim;
    private Button retryButton;
    public boolean isHaggadah;
    public boolean isSampleBook;
    private ArrayList imagePaths;
    public boolean useAlternateIcons;
    private boolean isDownloading;
    public boolean isChumash;
    public boolean isPopUpLayout;
    public boolean isMidrash;
    private String chapterName;
    private int scrollX;
    private int scrollY;
    private int pageWidth;

    /**
     * Hands a pop-up request from a web view to whichever surface owns that view. Pop-ups that
     * already show the view come first, then the commentary, secondary and primary panes. The
     * first match wins and returns, so a view shown inside a pop-up is never treated as its pane
     * as well. A null view does nothing.
     */
    private void routePopUpParams(CustomWebView view, HashMap map) {
        if (view != null) {
            PopUpHTMLView popUp = htmlPopUp;
            if (popUp != null && popUp.isOwnWebView(view)) {
                // The final true goes only to a pop-up that is already showing this view.
                // Pane-level requests below pass false together with the source pane.
                htmlPopUp.showPhrase(map, null, null, null, true);
                return;
            }
        }
        if (view != null) {
            PopUpHTMLView popUp = secondaryPopUp;
            if (popUp != null && popUp.isOwnWebView(view)) {
                secondaryPopUp.showPhrase(map, null, null, null, true);
                return;
            }
        }
        if (view != null) {
            PopUpHTMLView popUp = htmlPopUp2;
            if (popUp != null && popUp.isOwnWebView(view)) {
                htmlPopUp2.showPhrase(map, null, null, null, true);
                return;
            }
        }
        if (view != null) {
            PopUpHtmlView commentary = footnoteWebView;
            if (commentary != null && commentary.equals(view)) {
                // The "y" value arrives in dp as a string. It is moved into the commentary pane's
                // screen space and written back in dp, so the pop-up is placed relative to its own
                // host.
                if (map.get("y") != null) {
                    float y = AppUtils.dpToPx(Float.valueOf((String) map.get("y")), mainActivity);
                    int[] location = new int[2];
                    footnoteWebView.getLocationOnScreen(location);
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
                        AbstractPopUpView popUp = htmlPopUp2;
                        if (popUp != null && popUp.getFrame() != null) {
                            htmlPopUp2.getFrame().getLocationInWindow(location);
                            offsetY -= (float) location[1];
                        }
                    }
                    if (isPopUpLayout) {
                        AbstractPopUpView popUp = secondaryPopUp;
                        if (popUp != null && popUp.getFrame() != null) {
                            secondaryPopUp.getFrame().getLocationInWindow(location);
                            offsetY -= (float) location[1];
                        }
                    }
                    // This is converted back to dp because the receiving map keeps "y" in dp, as
                    // it was read above.
                    map.put("y", Float.toString(AppUtils.pxToDp(offsetY, mainActivity)));
                }
                // A footnote pop-up takes priority over the commentary pop-up for requests coming
                // from the commentary pane. This line assumes secondaryPopUp is non-null when no
                // footnote pop-up exists.
                PopUpHTMLView popUp = htmlPopUp2;
                if (popUp != null) {
                    popUp.showPhrase(map, null, null, asPageListener(footnoteWebView), false);
                    return;
                }
                secondaryPopUp.showPhrase(map, null, null, asPageListener(footnoteWebView), false);
                return;
            }
        }
        if (view != null) {
            PopUpHtmlView secondary = translationWebView;
            if (secondary != null && view.equals(secondary)) {
                // Only the pop-up layout needs an extra offset. It is sent in raw pixels under its
                // own key instead of rewriting "y".
                if (isPopUpLayout) {
                    int[] location = new int[2];
                    translationWebView.getLocationOnScreen(location);
                    // Adding 0.0F only widens the int screen top to float before the frame offset
                    // is subtracted.
                    float offsetY = location[1] + 0.0F;
                    AbstractPopUpView popUp = secondaryPopUp;
                    if (popUp != null && popUp.getFrame() != null) {
                        secondaryPopUp.getFrame().getLocationInWindow(location);
                        offsetY -= (float) location[1];
                    }
                    map.put("android_app_offset", Float.toString(offsetY));
                }
                secondaryPopUp.showPhrase(map, null, null, asPageListener(translationWebView), false);
                return;
            }
        }
        if (view != null) {
            PopUpView primary = contentView2;
            // This line assumes htmlPopUp is non-null whenever a primary view raises a request.
            if (primary != null && view.equals(primary)) {
                htmlPopUp.showPhrase(map, null, null, asPageListener(contentView2), false);
            }
        }
    }

    /**
     * Parses the page XML off the main thread and builds the statement groups. On the main thread
     * it then refreshes pane visibility and images and signals that the metadata is ready. The
     * event recorded here is matched by the one in onResult.
     */
    private void loadMetaDataAsync() {
        EventTracker.recordFlagEvent("parseMetaData");
        new PriorityAsyncTask() {
            public boolean imagesCached;

            @Override
            protected Object doInBackground(Object... params) {
                EventTracker.recordProperty("parseMetaData", "doInBackgroundStart");
                // Pre-caches every page image so the web views can load them when callReloadImages
                // runs after parsing. Images that fail to load are logged and skipped, so one
                // failure does not stop the rest.
                if (ReaderFragment.this.imagePaths != null && ReaderFragment.this.imagePaths.size() > 0) {
                    for (String path : (ArrayList<String>) ReaderFragment.this.imagePaths) {
                        LibraryDataStore.FileRecord image = LibraryDataStore.loadFileRecord(ReaderFragment.this.mainActivity,
                                path, true, true, false, false);
                        if (image != null) {
                            ContentHelper.writeBytesToCache(path, image.fileBytes);
                            continue;
                        }
                        AppLog.warn("NULL IMAGE", path);
                    }
                    // This flag is set only when there was at least one path to cache, even if
                    // some images came back null.
                    imagesCached = true;
                }
                try {
                    ReaderFragment fragment = ReaderFragment.this;
                    // Phrases are parsed only once. A later run keeps the existing phrases and
                    // current verse and only rebuilds the statements.
                    if (fragment.allPhrases == null && fragment.appXml != null) {
                        String xml = fragment.appXml;
                        PopUpView primary = fragment.contentView2;
                        // PDF-style pages need their links disabled in the XML before parsing.
                        // Other views parse the raw XML.
                        if (primary != null && primary instanceof VilnaPdfView) {
                            xml = ContentHelper.disableLinks(fragment.mainActivity, xml, true,
                                    PreferenceUtils.getPrefBoolean(fragment.mainActivity, 2131887346));
                            EventTracker.recordProperty("parseMetaData", "xmlByDisablingLinksSync");
                        }
                        EventTracker.recordFlagEvent("NewParser2");
                        TalmudParser parser = new TalmudParser();
                        // Chumash file prefixes default to "eng". They are rewritten to the chosen
                        // version so links resolve to that translation. For example, with version
                        // "xyz", "tan-eng-" becomes "tan-xyz-".
                        if (fragment.isChumash) {
                            String chumashVersion = ChumashVersions.getCurrentChumashVersion(fragment.mainActivity);
                            if (chumashVersion != null)
                                xml = xml.replace("tan-eng-", String.format("tan-%s-", chumashVersion))
                                        .replace("chu-eng-", String.format("chu-%s-", chumashVersion));
                        }
                        TalmudParser.ParseResult result = parser.parseString(xml, fragment.is3Part, fragment.autoAdvance,
                                fragment.forceReload, fragment.isBookletVolume, fragment.showTranslation,
                                fragment.hasTranslationPane, fragment.footnoteMode, false);
                        EventTracker.recordProperty("parseMetaData", "HebParseResult");
                        fragment.parsedLinks = result.links;
                        fragment.allPhrases = result.otherItems;
                        fragment.verseIds = result.sentenceIds;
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
                        AppState.setChumashVerseId(fragment.currentVerse);
                        EventTracker.recordEvent("NewParser2");
                    }
                    PageXmlParser.ParseResult statementResult = PageXmlParser.parseStatements(fragment.mainActivity,
                            fragment, fragment.allPhrases, fragment.footnotesList, fragment.contentId);
                    EventTracker.recordProperty("parseMetaData", "statementResult");
                    fragment.statementGroups = statementResult.statements;
                } catch (Exception e) {
                    AppLog.error("parseMetaData", e);
                }
                return null;
            }

            @Override
            protected void onResult(Object result) {
                // Only when both sides of the split are expanded does each pane get its visibility
                // flags. Commentary gets (false, true), and the secondary and primary panes get
                // (true, false).
                if (ReaderFragment.this.splitView != null && !ReaderFragment.this.splitView.isPrimaryHidden()
                        && !ReaderFragment.this.splitView.isSecondaryHidden()) {
                    if (ReaderFragment.this.footnoteWebView instanceof AbstractPopUpView.PaneHost) {
                        ((AbstractPopUpView.PaneHost) ReaderFragment.this.footnoteWebView).updatePaneVisibility(false, true);
                    }
                    if (ReaderFragment.this.translationWebView instanceof AbstractPopUpView.PaneHost) {
                        ((AbstractPopUpView.PaneHost) ReaderFragment.this.translationWebView).updatePaneVisibility(true, false);
                    }
                    if (ReaderFragment.this.contentView2 instanceof AbstractPopUpView.PaneHost) {
                        ((AbstractPopUpView.PaneHost) ReaderFragment.this.contentView2).updatePaneVisibility(true, false);
                    }
                }
                PopUpHtmlView commentary = ReaderFragment.this.footnoteWebView;
                if (commentary != null && commentary.getJSInterface() != null) {
                    ReaderFragment.this.footnoteWebView.getJSInterface().callReloadImages();
                }
                PopUpHtmlView secondary = ReaderFragment.this.translationWebView;
                if (secondary != null && secondary.getJSInterface() != null) {
                    ReaderFragment.this.translationWebView.getJSInterface().callReloadImages();
                }
                PopUpView primary = ReaderFragment.this.contentView2;
                if (primary != null && primary instanceof JsHighlightView && primary.getJSInterface() != null) {
                    ReaderFragment.this.contentView2.getJSInterface().callReloadImages();
                }
                EventTracker.recordEvent("parseMetaData");
                // The flag is set before the callback so onMetaDataReady sees that the metadata is
                // parsed.
                ReaderFragment.this.isMetaDataParsed = true;
                ReaderFragment.this.onMetaDataReady();
            }
        }.execute();
    }

    /**
     * Returns the first phrase that owns a footnote with this id. Base allPhrases are searched before
     * page allPhrases. This line assumes both lists are non-null, unlike findSectionById.
     */
    private Phrase findFootnoteById(String id) {
        for (Phrase phrase : (ArrayList<Phrase>) footnotesList) {
            ArrayList phraseFootnotes = phrase.footnotes;
            if (phraseFootnotes != null) {
                for (FootnoteRef footnote : (ArrayList<FootnoteRef>) phraseFootnotes) {
                    if (AppUtils.nullSafeEquals(footnote.id, id)) {
                        return phrase;
                    }
                }
            }
        }
        for (Phrase phrase : (ArrayList<Phrase>) allPhrases) {
            ArrayList phraseFootnotes = phrase.footnotes;
            if (phraseFootnotes != null) {
                for (FootnoteRef footnote : (ArrayList<FootnoteRef>) phraseFootnotes) {
                    if (AppUtils.nullSafeEquals(footnote.id, id)) {
                        return phrase;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Opens the BNH pop-up anchored at a phrase's on-page rectangle. With no record, a new active
     * record is built from the arguments. Otherwise the given record becomes the active one; the
     * page script's showBNH answer then opens the pop-up for it (showPopUpForLink).
     */
    final void showPhraseInfo(WebView view, String bookKey, String itemId, String key, String html, String phraseId,
            String fileName, String word, BookmarkRecord record, String source) {
        String elementId = phraseId;
        if (record == null) {
            BookmarkRecord newRecord = new BookmarkRecord();
            activeEntry = newRecord;
            newRecord.text = bookKey;
            newRecord.sku = itemId;
            newRecord.location = phraseId;
            newRecord.chapter = fileName;
            newRecord.section = key;
            newRecord.title = word;
            newRecord.sectionCode = source;
        } else {
            activeEntry = record;
        }
        // Compound ids keep only the part before the first colon as the element id. It is taken
        // from the active record, which can differ from the phraseId argument when a record was
        // passed.
        if (phraseId != null && phraseId.contains(":")) {
            elementId = (activeEntry.location != null ? activeEntry.location : phraseId).split(":")[0];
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
     * Page allPhrases are checked before base allPhrases. Either list may be null.
     */
    private Phrase findSectionById(String id) {
        ArrayList phraseList = this.allPhrases;
        if (phraseList != null) {
            for (Phrase phrase : (ArrayList<Phrase>) phraseList) {
                if (AppUtils.nullSafeEquals(phrase.id, id)) {
                    return phrase;
                }
            }
        }
        ArrayList list = footnotesList;
        if (list != null) {
            for (Phrase phrase : (ArrayList<Phrase>) list) {
                if (AppUtils.nullSafeEquals(phrase.id, id)) {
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
            return findFootnoteById(id);
        }
        if (id.contains("-st-")) {
            return findStatementPhrase(id);
        }
        if (id.contains("-s-")) {
            return findSectionById(id);
        }
        if (id.contains("-sec-")) {
            return findSectionGroupPhrase(id);
        }
        return findPhrase(id);
    }

    /**
     * A statement is matched by the first phrase of its group, and that phrase is returned. Empty
     * groups are skipped.
     */
    private Phrase findStatementPhrase(String id) {
        ArrayList groups = this.statementGroups;
        if (groups != null) {
            for (ArrayList group : (ArrayList<ArrayList>) groups) {
                if (group.size() > 0 && AppUtils.nullSafeEquals(((Phrase) group.get(0)).statementId, id)) {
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
            // isNavigating is the loading stage that sets up the web views; navigation waits for it.
            // The time of this move starts the debounce for the next one.
            lastNavigationTime = System.currentTimeMillis();
            pendingScrollTarget = null;
            if (contentReady && !isLoading) {
                clearPhraseSelection();
                ArrayList phraseList = this.allPhrases;
                if (phraseList == null) {
                    return;
                }
                // A current phrase missing from the list gives index -1, which quickScrollTo receives
                // as is.
                quickScrollTo(phraseList.indexOf(currentPhrase), true);
            }
        }
    }

    /**
     * Decides whether the draggable toolbar is visible. It is never shown in full screen, while
     * editing, in Daf Yomi or without a toolbar. A null forceShow defers to the stored setting.
     */
    private boolean shouldShowNavigation(Boolean forceShow) {
        if (!fullscreen && !isEditing && !isDafYomi && draggablePanel != null) {
            // A locked toolbar bypasses the forced or setting path and falls through to the pager
            // check.
            if ((forceShow == null ? PreferenceUtils.getPrefBoolean(mainActivity, 2131887336) : forceShow.booleanValue())
                    && !isToolbarLocked) {
                return true;
            }
            // The toolbar is hidden while the pager shows this page
            int hiddenPage = !isRightToLeft ? 1 : 0;
            ViewPager pager = this.pager;
            // With no pager the toolbar shows.
            return !(pager != null && pager.getCurrentItem() == hiddenPage);
        }
        return false;
    }

    private void moveToPhraseBackward() {
        if (!isNavigating && (!isYerushalmi || lastNavigationTime == null
                || System.currentTimeMillis() - lastNavigationTime >= NAVIGATION_DEBOUNCE_MS)) {
            lastNavigationTime = System.currentTimeMillis();
            pendingScrollTarget = null;
            if (contentReady && !isLoading) {
                clearPhraseSelection();
                // Backward navigation searches the navigable allPhrases, while forward navigation
                // searches the full phrase list. The indexes therefore come from different lists.
                quickScrollTo(getPhrases().indexOf(currentPhrase), false);
            }
        }
    }

    /**
     * The notes, translation and layout settings pages. Pages that have no screen of their own in
     * SidebarPreferenceFragment open the nearest existing one (Mishnah A-C, three-part A-C, Talmud
     * reading/display/appearance).
     */
    private void openVerseFragment() {
        Bundle bundle = new Bundle();
        if (isMishnah) {
            bundle.putString("fragment", SidebarPreferenceFragment.MishnahFragmentA.class.getName());
        } else if (isMidrash) {
            bundle.putString("fragment", SidebarPreferenceFragment.ThreePartFragmentA.class.getName());
        } else if (isChumash) {
            bundle.putString("fragment", SidebarPreferenceFragment.MyContentShownFragmentChumashNotes.class.getName());
        } else {
            bundle.putString("fragment", SidebarPreferenceFragment.TalmudReadingFragment.class.getName());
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

    private void openSettingsFragment() {
        Bundle bundle = new Bundle();
        if (isMishnah) {
            bundle.putString("fragment",
                    SidebarPreferenceFragment.MishnahFragmentB.class.getName());
        } else if (isMidrash) {
            bundle.putString("fragment",
                    SidebarPreferenceFragment.ThreePartFragmentB.class.getName());
        } else if (isChumash) {
            // In Chumash, the verse-by-verse mode chooses a different translation settings screen.
            if (isVerseByVerseMode(false)) {
                bundle.putString("fragment",
                        SidebarPreferenceFragment.MyContentShownFragmentChumashPopover.class.getName());
            } else {
                bundle.putString("fragment",
                        SidebarPreferenceFragment.MyContentShownFragmentChumashTranslation.class.getName());
            }
        } else {
            bundle.putString("fragment", SidebarPreferenceFragment.TalmudDisplayFragment.class.getName());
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
            if (isSampleBook && LibraryDataStore.hasBookForSku(mainActivity, AppState.getCurrentSku())) {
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

    private void openSidebarSettings() {
        Bundle bundle = new Bundle();
        if (isMishnah) {
            bundle.putString("fragment", SidebarPreferenceFragment.MishnahFragmentC.class.getName());
        } else if (isMidrash) {
            bundle.putString("fragment", SidebarPreferenceFragment.ThreePartFragmentC.class.getName());
        } else if (isChumash) {
            if (isVerseByVerseMode(false)) {
                bundle.putString("fragment",
                        SidebarPreferenceFragment.MyContentShownFragmentChumashVerseByVerse.class.getName());
            } else {
                bundle.putString("fragment",
                        SidebarPreferenceFragment.MyContentShownFragmentChumashChapterMode.class.getName());
            }
        } else {
            bundle.putString("fragment", SidebarPreferenceFragment.TalmudAppearanceFragment.class.getName());
        }
        mainActivity.openFragment(SidebarPreferenceFragment.class, bundle, true, true);
    }

    /**
     * One shared listener serves the fixed buttons and every Button or ImageButton child in the
     * top bar, the bottom bar and the draggable toolbar. Only direct children get the listener.
     */
    private void bindClickListeners() {
        ClickHandler listener = clickListener = new ClickHandler();
        // Not every reader layout has each of these buttons, so each is wired only when present.
        for (View fixed : new View[]{cancelButton, retryButton, menuButton, menuOverlay}) {
            if (fixed != null) {
                fixed.setOnClickListener(listener);
            }
        }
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
        // This loop assumes draggablePanel is non-null. The index counter declared earlier is
        // used only here.
        for (; index < draggablePanel.getChildCount(); index++) {
            View childAt = draggablePanel.getChildAt(index);
            if (childAt instanceof Button || childAt instanceof ImageButton) {
                childAt.setOnClickListener(clickListener);
            }
        }
    }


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
        int contentId = finishedLoading ? R.layout.fragment_page2_pdf : R.layout.fragment_page2_horizontal;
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
        new PriorityAsyncTask() {

            String errorMessage = null;

            @Override
            protected Object doInBackground(Object... params) {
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
            protected void onResult(Object result$) {
                Boolean result = (Boolean) result$;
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
                if (bannerHolder != null && bannerHolder.getDraggableLayout() != null && bannerHolder.getDraggableLayout().getSnapSide(AppState.getQuickSettingsPos()) == snapPos) {
                    bannerHolder.getDraggableLayout().moveToSnap(DraggableLinearLayout.getOppositeSnap(snapPos), true);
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

        bannerHolder.getDraggableLayout().setSnappingEnabled(true, true);
        bannerHolder.getDraggableLayout().setSnapPosition(AppState.getQuickSettingsPos(), false, true);

        bannerHolder.buildChumashMenu(this);

        LinearLayout rightSectionContainer = (LinearLayout) findViewByIdSafe(R.id.right_settings_section);
        if (rightSectionContainer != null) {
            rightSection = new SidebarMenuBuilder(mainActivity, rightSectionContainer);
            rightSection.buildMainMenu(this);
        }

        bannerHolder.getDraggableLayout().setOnSnapChangedListener(new DraggableLinearLayout.OnSnapChangedListener() {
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
            if (!inPreview && AppUtils.nullSafeEquals(AppUtils.getStringPref(mainActivity, R.string.prefNotesSize), mainActivity.getString(R.string.pref_notes_size_none)) ||
                    inPreview && AppUtils.nullSafeEquals(AppUtils.getStringPref(mainActivity, R.string.prefPreviewNotesSize), mainActivity.getString(R.string.pref_notes_size_none))) {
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

                if (footnoteWebView != null && pendingFootnoteId != null)
                    footnoteWebView.setOnRenderListener(new ViewClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (!destroyed && getView() != null) {
                                if (footnoteWebView != null) {
                                    footnoteWebView.getJSInterface().callScrollToFootnote(pendingFootnoteId, false);
                                    // pendingFootnoteId is cleared after scrolling to the footnote, so
                                    // later position changes skip attaching this listener.
                                    pendingFootnoteId = null;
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
                if ((this.inPreview == true && AppUtils.nullSafeEquals(PreferenceUtils.getPrefString(mainActivity, 2131886960), mainActivity.getString(R.string.pref_notes))) ||
                        (this.inPreview == false && AppUtils.nullSafeEquals(PreferenceUtils.getPrefString(mainActivity, 2131887159), mainActivity.getString(R.string.pref_notes)))) {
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
            translationWebView = (PopUpHtmlView) splitView.findViewById(R.id.text_webview);
        }

        // Right-to-left layouts take the footnote view from the second container's text view.
        // Left-to-right layouts use the notes view inside the split view.
        if (isRightToLeft) {
            if (contentContainer2 != null) {
                footnoteWebView = (PopUpHtmlView) contentContainer2.findViewById(R.id.text_webview);
            }
        } else {
            if (splitView != null) {
                footnoteWebView = (PopUpHtmlView) splitView.findViewById(R.id.notes_webview);
            }
        }

        // Hidden?
        if (splitView != null && splitView.isSecondaryHidden()) {
            footnoteWebView = null;
        }

        // With no pane to render, both load flags are set directly. Otherwise the loading state
        // would wait for a render callback that never comes.
        if (translationWebView == null && footnoteWebView == null) {

            contentReady = true;
            hasNextPage = true;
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
            content = AppUtil.replaceAllOccurrences(content, "<page", "<page zoom=\"" + zoom + " kitkat" + ((translationWebView instanceof PagingWebView) ? " column_paging" : "") + "\" zoomint=\"" + zoom + "\"");

            if (PreferenceUtils.getPrefBoolean(mainActivity, 2131887337)) {
                content = AppUtil.replaceAllOccurrences(content, "new-sugya=\"yes\"", "new-sugya=\"yes\" mark-sugya=\"yes\"");
            }
            boolean penuchotMode;
            if (PreferenceUtils.getPrefBoolean(mainActivity, 2131887338)) {
                // Later replacements also rewrite "<page". Each one adds its attributes right
                // after the tag name, so the page tag ends up with all of them.
                content = AppUtil.replaceAllOccurrences(content, "<page", "<page rendering=\"statements\"");
                penuchotMode = true;
            } else {
                penuchotMode = false;
            }

            // Color coding depends on statement rendering. That attribute is added here only if
            // penuchot mode has not already added it, so it never appears twice.
            if (colorCodingEnabled && AppState.getColorCodeMode() != 0) {
                // Color coding needs statement rendering
                if (!penuchotMode) {
                    content = AppUtil.replaceAllOccurrences(content, "<page", "<page rendering=\"statements\"");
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
                            name = ContentHelper.stringByReplacingContentTypesWithHebrew(name);
                        } else if (language2 != null && !language2.equals("eng")) {
                            name = ContentHelper.stringByReplacingContentTypesForLanguage(name, language2);
                        }

                        content = AppUtil.replaceAllOccurrences(content, " type=\"" + engName + "\"", " type=\"" + name + "\"" + " bgcolor=\"" + statement.getValue() + "\"");
                    }
                }
            }

            content = AppUtil.replaceAllOccurrences(content, "<page", "<page " + String.format(" volume-language=\"%s\" vertical = \"%s\"", AppState.getLanguageCode(mainActivity), verticalMode ? "vertical" : ""));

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
                        hasNextPage = true;

                    // Panes are told apart by the tags set before loading. Each listener is
                    // detached after its first render, so a later re-render does not repeat the
                    // setup below.
                    if (AppUtils.nullSafeEquals(v.getTag(), "translation")) {
                        contentReady = true;
                        translationWebView.setOnRenderListener(null);
                    } else if (AppUtils.nullSafeEquals(v.getTag(), "notes")) {
                        hasNextPage = true;
                        footnoteWebView.setOnRenderListener(null);
                    }

                    if (footnoteMode && AppUtils.nullSafeEquals(v.getTag(), "notes")) {
                        scrollToFootnote();
                    }

                    // Tap listeners, the scroll-to-end step and hiding the loader run only once
                    // both panes have rendered. This makes them act on laid-out content.
                    if (hasNextPage == true && contentReady == true) {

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
                contentReady = true;
                if (translationWebView != null) {
                    translationWebView.setOnRenderListener(null);
                }
                if (dividerView != null) {
                    dividerView.setVisibility(View.GONE);
                }

                // No footnote view: treat it as loaded
                if (footnoteWebView == null) {
                    hasNextPage = true;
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
                content = AppUtil.replaceAllOccurrences(content, "<page", "<page hebrewpagetitle=\"" + hebrewPageTitle + "\" hebrewpagenum=\"" + hebrewPageNum + "\"");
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
            content = AppUtil.replaceAllOccurrences(content, "standalone=\"yes\"?>", "standalone=\"yes\"?>\r\n<?xml-stylesheet type=\"text/xsl\" href=\"" + AppDirectory.getSubDir() + xsl + "\"?>");

            if (translationWebView != null) {
                // The asset base URL lets relative stylesheet and resource paths resolve against
                // the bundled htdocs directory.
                translationWebView.loadDataWithBaseURL("file:///android_asset/htdocs/" , content, "text/xml", null, null);
            }

            AppLog.debug("test_translationWebView", content == null ? "no content" : "content ready");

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
                contentReady = true;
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
                        if (((VilnaPagingWebView)contentView2).isRTL()) {
                            ((VilnaPagingWebView)contentView2).setScrollPosition(0.0, false, false);
                        } else {
                            ((VilnaPagingWebView)contentView2).setScrollPosition(((VilnaPagingWebView)contentView2).getRealContentWidth(), false, true);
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
                    if (contentView2 instanceof LeafPagingWebView && ((LeafPagingWebView)contentView2).isRTL()) {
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
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RelayObserver() {
                    @Override
                    public void onSubscribe(Disposable d) {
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


    private void setupTipCards() {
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


    private void subscribeToNavigation() {
        NavigationEvent.bus.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new RelayObserver() {
            @Override
            public void onSubscribe(Disposable d) {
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
        shareButton = (Button) findViewByIdSafe(2131297234);
        bookmarkButton = (Button) findViewByIdSafe(2131297235);
        backButton = (Button) findViewByIdSafe(2131297226);
        nextButton = (Button) findViewByIdSafe(2131297219);
        actionButton = (Button) findViewByIdSafe(2131297232);
        copyButton = (Button) findViewByIdSafe(2131297223);
        fontButton = (Button) findViewByIdSafe(2131297216);
        closeButton = (Button) findViewByIdSafe(2131297224);
        settingsButton = (Button) findViewByIdSafe(2131297228);
        searchButton = (Button) findViewByIdSafe(2131297215);
        titleText = (CenteredAutoResizeTextView) findViewByIdSafe(2131297236);
        carouselContainer = (ViewGroup) findViewByIdSafe(2131297202);
        carouselText = (AutoResizeTextView) findViewByIdSafe(2131297278);
        coverImage = (ImageView) findViewByIdSafe(2131296684);
        menuButton = (AutoImageButton) findViewByIdSafe(2131296371);
        imageOverlay = findViewByIdSafe(2131296660);
        imageView = (TouchImageView) findViewByIdSafe(2131297240);
        // The image frame showPdfImage shows and Back (isBackHandled) hides.
        headerView2 = imageFrame = findViewByIdSafe(2131296659);
        draggablePanel = (DraggableLinearLayout) findViewByIdSafe(2131296939);
        dragToggleButton = (AutoImageButton) findViewByIdSafe(2131296942);
        imageNavLeft = (AutoImageButton) findViewByIdSafe(2131296940);
        imageNavUp = (AutoImageButton) findViewByIdSafe(2131296943);
        bottomButton = (Button) findViewByIdSafe(2131297210);
        pageLabel = (Button) findViewByIdSafe(2131297225);
        subtitleView = (Button) findViewByIdSafe(2131297218);
        anchorView = findViewByIdSafe(2131297298);
        statusText = (TextView) findViewByIdSafe(2131297300);
        cancelButton = (Button) findViewByIdSafe(2131296397);
        confirmButton = (Button) findViewByIdSafe(2131296396);
        progressBar = (SmoothProgressBar) findViewByIdSafe(2131297058);
        updateButton = (Button) findViewByIdSafe(2131297301);
        // The header's mode buttons, which configureLayout shows or hides.
        actionButton2 = (Button) findViewByIdSafe(R.id.reader_action_button2);
        actionButton3 = (Button) findViewByIdSafe(R.id.reader_action_button3);
        bookmarkButton2 = (Button) findViewByIdSafe(R.id.reader_bookmark_button2);
        translationButton = (Button) findViewByIdSafe(R.id.reader_translation_button);
        wideScreenButton = (Button) findViewByIdSafe(R.id.reader_wide_button);
        wideScreenButton2 = (Button) findViewByIdSafe(R.id.reader_wide_button2);
        wideScreenButton3 = (Button) findViewByIdSafe(R.id.reader_wide_button3);
        learningPlanCheckbox = (ProgramaticLearningPlanCheckbox) findViewByIdSafe(2131296722);
        learningPlanCheckbox2 = (ProgramaticLearningPlanCheckbox) findViewByIdSafe(2131296723);
        altLearningPlanCheckbox = (ProgramaticLearningPlanCheckbox) findViewByIdSafe(2131296723);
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
            contentView2.getJSInterface().callScrollToPhrase(bookmark.location, false);
        }
        highlightBookmark(bookmark, (View) contentView2);
    }


    private void loadBitmapAsync(String path) {
        Single.fromCallable(() -> createDedicationBitmap(path)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<Object>() {
            @Override
            public void onSubscribe(Disposable d) {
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


    private void scrollToFootnote() {
        try {
            String key = AppState.getSelectedTranslationPhraseId();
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


    private boolean handleWebMenuItem(HashMap map, CustomWebView view, MenuItem item) {
        int itemId = item.getItemId();
        // Item 1 treats the tap as outside a phrase and passes the parameters on for routing. Item
        // 2 opens the phrase named by the isinsidephrase value. Any other item does nothing, but
        // the click is still reported as handled.
        if (itemId != 1) {
            if (itemId == 2) {
                String rid = (String) map.get("rid");
                Phrase phrase = findPhrase((String) map.get("isinsidephrase"));
                if (phrase != null) {
                    openPhrase(phrase);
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

	
	/**
	 * Shows the update badge only for the active file, and only while the fragment is alive and
	 * the activity isn't busy. The count is read from the store only when no download is running
	 * for that file, so an active download hides the badge.
	 */
	private void refreshUpdateBadge(DownloadService.ProgressUpdate update)
	{
		if(destroyed)
			return;

		if(anchorView == null)
			return;

		if(!AppUtils.nullSafeEquals(update.sku, AppState.getCurrentSku()))
			return;

		if(mainActivity.isBusy())
			return;

		int count = 0;
		if(!DownloadService.isQueued(update.sku, null))
		{
			Cursor c = LibraryDataStore.getBookCursor(mainActivity, update.sku);

			// An unknown file leaves the count at 0, which hides the badge.
			if(c.getCount() > 0)
			{
				c.moveToFirst();
				count = c.getInt(c.getColumnIndexOrThrow("file_updates"));
			}
			c.close();
		}

		if(count > 0)
		{
			if(statusText != null)
			{
				String s = mainActivity.getString(2131886100);
				statusText.setText(String.format(s, count));
			}
			anchorView.setVisibility(View.VISIBLE);
		}
		else anchorView.setVisibility(View.GONE);
	}


	private static boolean matchesTitle(String s, Phrase phrase)
	{
		return AppUtils.nullSafeEquals(phrase.title, s);
	}


	private static boolean matchesFileKey(String s, Phrase phrase)
	{
		return phrase.fileName.equals(s);
	}


	/**
	 * Moves the temporary highlight to the entry's phrase. The previous section is first cleared
	 * (mode 0) in every web view that might hold it, then the new one is set (mode 1) in the given
	 * view.
	 */
	private void highlightBookmark(BookmarkRecord entry, View view)
	{
		if(view instanceof JsHighlightView)
		{
			activeEntry = entry;
			if(currentSection != null)
			{
				if(translationWebView != null)
					translationWebView.getJSInterface().callTempHighlightPhrase(currentSection, 0, this);
				if(footnoteWebView != null)
					footnoteWebView.getJSInterface().callTempHighlightPhrase(currentSection, 0, this);
				if(contentView2 instanceof WebView)
					contentView2.getJSInterface().callTempHighlightPhrase(currentSection, 0, this);
			}

			JSInterface jsi = ((JsHighlightView)view).getJSInterface();
			currentSection  = entry.location;

			jsi.callTempHighlightPhrase(currentSection, 1, this);

			// For every type but "R", the popup is positioned from the JS-side geometry of the
			// phrase. A phrase id like "a:b" is reduced to its part before the first colon.
			if(!AppUtils.nullSafeEquals(entry.type, "R"))
			{
				String section = entry.location;
				if(section != null && section.contains(":"))
					section = AppUtils.splitStringOrEmpty(entry.location, ":")[0];
				String phraseX = "phraseX('" + section + "')";
				String phraseY = "phraseY('" + section + "')";
				String phraseW = "phraseWidth('" + section + "')";
				String phraseH = "phraseHeight('" + section + "')";

				jsi.callShowBNH(phraseX, phraseY, phraseW, phraseH, null);
			}
		}
		else if(view instanceof VilnaPdfView)
		{
			VilnaPdfView renderer = (VilnaPdfView)view;
			renderer.showPhrase(entry, null);
		}
	}


	private static boolean matchesTitleEntry(String s, Phrase phrase)
	{
		return AppUtils.nullSafeEquals(phrase.title, s);
	}


	/**
	 * Renders page 0 of the dedication PDF into a bitmap no larger than the canvas limits. The
	 * result is empty when the document can't be opened, when values is null, or when rendering
	 * throws.
	 */
	private OptionalCompat createDedicationBitmap(String dedicationFileName)
	{
		Canvas canvas = new Canvas();
		int    w1     = canvas.getMaximumBitmapWidth();
		int    h1     = canvas.getMaximumBitmapHeight();
		PdfRenderer.PdfRenderTask task   = mainActivity.getDocumentManager().openDocument("dedication_pop_up", dedicationFileName);

		Bitmap imageBitmap = null;
		if(task != null)
		{
			task.loadPage(0);
			if(values != null)
			{
				float zoomPercent = 1;
				int   renderW     = w1;
				int   renderH     = h1;
				boolean   shouldContinue;
				// shrink the zoom until the page fits within the canvas bitmap limits
				do
				{
					shouldContinue = false;
					renderW = (int) (zoomPercent * task.getPageWidth(0));
					renderH = (int) (zoomPercent * task.getPageHeight(0));

					// A canvas reporting 0 for its limit is treated as having no limit, so the
					// first unscaled page size becomes the bound and the loop ends at zoom 1.
					if(w1 == 0)
						w1 = renderW;
					if(h1 == 0)
						h1 = renderH;

					// Each pass lowers the zoom by 0.1. For example, with a 4000-wide page and a
					// 2048 limit, zoom goes 1.0, 0.9 … 0.5, ending at 2000 wide.
					if(renderW > w1 || renderH > h1)
					{
						shouldContinue = true;
						zoomPercent   -= 0.10f;
					}

				} while(shouldContinue);

				// Dimensions truncated to 0 would make createScaledBitmap throw, so they are
				// clamped to 1.
				if(renderW == 0)
					renderW = 1;
				if(renderH == 0)
					renderH = 1;

				// The decoded resource only supplies a bitmap of the right size and config. Its
				// pixels are erased before the page is drawn into it.
				Bitmap image = BitmapFactory.decodeResource(getResources(), 2131230871);
				Bitmap scaled = Bitmap.createScaledBitmap(image, renderW, renderH, false);
				scaled.eraseColor(Color.TRANSPARENT);
				try
				{
					// The negative y scale with a translate of renderH flips the PDF's bottom-up y
					// axis into bitmap rows.
					task.renderPage(scaled, new Matrix(zoomPercent, -zoomPercent, 0, renderH), 0);
					imageBitmap = scaled;
				} catch(Exception e)
				{
					AppLog.logException(e);
				}
			}
			// The task is closed whether or not rendering succeeded.
			task.close(true);
		}
		return OptionalCompat.ofNullable(imageBitmap);
	}


	private static boolean matchesFileName(String s, Phrase phrase)
	{
		return phrase.fileName.equals(s);
	}


	/**
	 * Returns the id of the first entry whose page matches. Malformed entries are skipped and
	 * don't stop the search.
	 */
	private String findPageId(int page)
	{
		if(chumashJson == null)
			return null;

		String toReturn = null;
		for(int index = 0; index < chumashJson.length(); index++)
		{
			try
			{
				JSONObject obj    = chumashJson.getJSONObject(index);
				String     idJson = obj.getString("id");
				int        p1     = obj.getInt("page");

				if(page == p1)
				{
					toReturn = idJson;
					break;
				}

			} catch(JSONException e)
			{
				e.printStackTrace();
			}
		}

		return toReturn;
	}


	private void openStorePage(View view)
	{
		if(appFilePath != null)
		{
			String storeUrl      = "https://app.publisher.example/" + String.format("store-daf.php?id=%s",appFilePath.replace(".xml", ""));

			mainActivity.openUrl(storeUrl);
		}
	}


	/**
	 * Advances cyclically through the carousel and reschedules itself every 15 seconds. While the
	 * activity is paused it returns before rescheduling, so the cycle stops until it is started
	 * again.
	 */
	private void showNextCarouselItem()
	{
		if(mainActivity.isPaused())
			return;

		// The index wraps to 0 at the end. An empty or null list still leads to the get call,
		// which then throws.
		if(++carouselIndex >=  AppUtils.sizeOf(carouselItems))
			carouselIndex = 0;

		DedicationInfo info = (DedicationInfo)carouselItems.get(carouselIndex);

		TransitionManager.beginDelayedTransition(carouselContainer);
		carouselText.setText(info.dedicationLine);

		if(ContentHelper.containsHebrew(info.dedicationLine))
			carouselText.setTypeface(mainActivity.getTypeface("MFRinat Bold.otf"));
		else carouselText.setTypeface(mainActivity.getTypeface("FrizQuadrataStd-Bold.otf"));

		coverImage.setVisibility(info.hasResolvedText ? View.VISIBLE : View.INVISIBLE);

		if(bannerHolder != null)
		{
			DraggableLinearLayout holder = bannerHolder.getDraggableLayout();
			if(holder != null)
				holder.post(()->{resetBannerLayout(holder);});
		}

		// The click listener is replaced or cleared each time, so a tap never acts on a previous
		// item.
		if(info.resolvedText != null)
		{
			carouselContainer.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					loadBitmapAsync(info.resolvedText);
				}
			});
		}
		else carouselContainer.setOnClickListener(null);

		// show the next item after 15 seconds
		addDisposable(Observable
				.timer(15, TimeUnit.SECONDS)
				.subscribeOn(Schedulers.computation())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe((next)->{onCarouselTimer((Long)next);})
		);
	}


	private static void resetBannerLayout(DraggableLinearLayout holder)
	{
		holder.updateLayout(false);
	}


	private void setToggleBackground(int phraseType)
	{
		if(shareButton == null)
			return;

		// Phrase types outside 0 to 3 leave the background unchanged.
		switch(phraseType)
		{
		case 0:
			shareButton.setBackgroundResource(2131231034);
			break;
		case 1:
			shareButton.setBackgroundResource(2131231008);
			break;
		case 2:
			shareButton.setBackgroundResource(2131231036);
			break;
		case 3:
			int imageResource = this.boldTitle ? 2131231045 : 2131231044;
			shareButton.setBackgroundResource(imageResource);
			break;
		}
	}


	private void onCarouselTimer(Long time)
	{
		showNextCarouselItem();
	}


	/**
	 * The talmudItems list is searched before the activity list. The first phrase in category
	 * "talmud" with a matching file name is returned.
	 */
	private Phrase findTalmudEntry(String s)
	{
		if(talmudItems != null)
		{
			for(Phrase phrase : (ArrayList<Phrase>)talmudItems)
			{
				if(AppUtils.nullSafeEquals(phrase.fileName, s) && AppUtils.nullSafeEquals(phrase.category, "talmud"))
					return phrase;
			}
		}

		if(activity != null)
		{
			for(Phrase phrase : (ArrayList<Phrase>)activity)
			{
				if(AppUtils.nullSafeEquals(phrase.fileName, s) && AppUtils.nullSafeEquals(phrase.category, "talmud"))
					return phrase;
			}
		}

		return null;
	}


    private void loadContent() {
        this.shareButton.setVisibility(View.GONE);
        new PriorityAsyncTask() {
            String errorMessage = null;

            @Override
            protected Object doInBackground(Object[] params) {
                return loadInBackground((Void[]) params);
            }

            @Override
            protected void onResult(Object result) {
                onResult((Boolean) result);
            }

            protected Boolean loadInBackground(Void... params) {
                try {
                    ContentValues volume;
                    String sku = AppState.getCurrentSku();
                    if (sku != null) {
                        volume = LibraryDataStore.getVolumeById(mainActivity, sku);
                    } else {
                        volume = null;
                    }
                    // The volume flags count as on only when the stored value is exactly "Y". A
                    // missing volume, a null value or any other string all count as off.
                    boolean z = volume != null && volume.getAsString("show_footnote_links") != null && volume.getAsString("show_footnote_links").equals("Y");
                    isMenuOpen = z;
                    z = volume != null && volume.getAsString("show_color_coding") != null && volume.getAsString("show_color_coding").equals("Y");
                    colorCodingEnabled = z;
                    // Color coding is always turned off when hideTitle or finishedLoading is set,
                    // whatever the volume says.
                    if (hideTitle || finishedLoading) {
                        colorCodingEnabled = false;
                    }
                    commentaryId = volume == null ? null : volume.getAsString("tractate_sponsor");
                    contentId = volume == null ? null : volume.getAsString("tractate_sponsor_long");
                    bookId = volume != null ? volume.getAsString("id") : null;
                    Boolean builtProduction = AppConstants.OTHER_FLAG_OFF;
                    // A stage build always turns isMenuOpen on, overriding the volume flag.
                    if (builtProduction) {
                        isMenuOpen = true;
                    }
                    // When finishedLoading is set, the volume flags are refreshed and the page's
                    // PDF, stored encrypted, is written out readable under the name the "pdf"
                    // argument gives; onResult goes straight to instantiateVilnaView.
                    if (ReaderFragment.this.finishedLoading) {
                        LibraryDataStore.FileRecord pdf = LibraryDataStore.loadFileRecord(mainActivity, pageInfo.originalPdf, true, true, false, false);
                        if (pdf == null) {
                            errorMessage = "PDF file null";
                            return Boolean.FALSE;
                        }
                        ContentHelper.writeBytesToCache(pageInfo.originalPdf, pdf.fileBytes);
                        return Boolean.TRUE;
                    }
                    LibraryDataStore.FileRecord original = LibraryDataStore.loadFileRecord(mainActivity, appFilePath, true, true, true, false);
                    if (original == null) {
                        errorMessage = "App XML file null";
                        return Boolean.FALSE;
                    } else {
                        appXml = original.fileText;
                        if (appXml == null) {
                            errorMessage = "App XML file not readable as string";
                            return Boolean.FALSE;
                        } else {
                            appXml = ContentHelper.replaceOddChars(appXml);
                            appXml = ContentHelper.replaceContentTypesWithHebrew2(appXml);
                            // Rules are applied only in preview. The seen keys are cleared first
                            // so that every load starts from an empty set.
                            if (ReaderFragment.this.inPreview) {
                                ContentHelper.clearSeenKeys();
                                appXml = ContentHelper.applyRules(mainActivity, appXml);
                                if (ReaderFragment.this.forceReload) {
                                    mainActivity.setVolumeList(AppState.getCurrentPageId(), appXml);
                                }
                            }
                            // Extra attributes are inserted into every "<page" tag: the build
                            // kind, the italic setting, the optional-prayers count, and optionally
                            // showprintpagenumbers. This has to happen before parsing so the
                            // parser sees them. The format string ends with %s, and the last
                            // argument either begins with a space or is empty.
                            appXml = AppUtil.replaceAllOccurrences(appXml, "<page", String.format("<page build=\"%s\" italic = \"%s\" optional_prayers = \"%s\"%s", new Object[] { builtProduction ? "stage" : "production", PreferenceUtils.getPrefBoolean(mainActivity, R.string.preference_italicize_translation) ? "on" : "off", Integer.valueOf(DramebexSettings.getOptionalPrayers(mainActivity)), PreferenceUtils.getPrefBoolean(mainActivity, R.string.preference_show_print_page_number) ? " showprintpagenumbers=\"yes\"" : "" }));
                            // Every "app_images" occurrence is replaced with the storage path so
                            // image references resolve on the device.
                            appXml = AppUtil.replaceAllOccurrences(appXml, "app_images", AppDirectory.getStoragePath());
                            EventTracker.recordFlagEvent("NewParser");
                            TalmudParser parser = new TalmudParser();
                            TalmudParser.ParseResult result = parser.parseString(appXml, is3Part, autoAdvance, forceReload, isBookletVolume, showTranslation, hasTranslationPane, footnoteMode, true);
                            footnotesList = result.talmudItems;
                            annotations = result.talmudWords;
                            hasSecondary = result.hasFootnote;
                            highlightList2 = result.links;
                            pageInfo = result.pageMeta;
                            if (!result.isTalmud) {
                                allPhrases = result.otherItems;
                                filteredPhrases = result.otherWords;
                                englishWords = result.pageRects;
                            }
                            EventTracker.recordEvent("NewParser");
                            // In any of these modes, the secondary text is the processed app XML
                            // itself. Otherwise it is loaded from the file named by
                            // pageInfo.originalXml, which exists only after parsing, so this step
                            // must come after parseString.
                            if (is3Part || inPreview || showTranslation || hasTranslationPane || hideTitle || isLoading2 || isNightMode || isCompact) {
                                currentTitle = appXml;
                            } else {
                                original = LibraryDataStore.loadFileRecord(mainActivity, ReaderFragment.this.pageInfo.originalXml, true, true, true, false);
                                if (original == null) {
                                    errorMessage = "Orig XML file null";
                                    return Boolean.FALSE;
                                } else {
                                    currentTitle = ContentHelper.replaceOddChars(original.fileText);
                                    currentTitle = ContentHelper.replaceContentTypesWithHebrew2(currentTitle);
                                    // For a language other than "eng", every "-eng-" in the
                                    // original text is rewritten to the current language code, so
                                    // language-specific references in it point to the matching
                                    // files.
                                    if (!"eng".equals(ReaderFragment.this.language2)) {
                                        currentTitle = currentTitle.replace("-eng-", "-" + ReaderFragment.this.language2 + "-");
                                    }
                                }
                            }
                            // The highlight terms come from the fragment's arguments, split on
                            // single spaces. If the argument is absent, neither text gets a
                            // selectedhighlight tag.
                            String args = ReaderFragment.this.getArguments().getString("wordsToHighlight");
                            if (args != null) {
                                dedicationLines = args.split(" ");
                                StringBuilder highlight = new StringBuilder("(");
                                int i = 0;
                                String[] split = dedicationLines;
                                int length = split.length;
                                int i2 = 0;
                                while (i2 < length) {
                                    String s = split[i2];
                                    // Empty pieces come from repeated or leading spaces in the
                                    // argument and are skipped. Because i counts only the terms
                                    // actually added, the "|" separator never appears first and
                                    // never appears twice in a row.
                                    if (!TextUtils.isEmpty(s)) {
                                        boolean hasWordBoundaries = true;
                                        // A "*" anywhere in a term drops the word boundaries, so
                                        // the term can match inside a longer word. Every "*" is
                                        // removed before the term goes into the pattern.
                                        if (s.contains("*")) {
                                            s = AppUtil.replaceAllOccurrences(s, "*", "");
                                            hasWordBoundaries = false;
                                        }
                                        if (i > 0) {
                                            highlight.append("|");
                                        }
                                        if (hasWordBoundaries) {
                                            highlight.append("\\b");
                                        }
                                        // Each letter may be followed by Hebrew vowel and cantillation marks
                                        int b = 0;
                                        while (b < s.length()) {
                                            // Each character is put into the pattern as it is,
                                            // without escaping, so regex metacharacters in the
                                            // highlight words keep their regex meaning.
                                            highlight.append(s.substring(b, b + 1)).append("[\u0591-\u05C4]*");
                                            b++;
                                        }
                                        if (hasWordBoundaries) {
                                            highlight.append("\\b");
                                        }
                                        i++;
                                    }
                                    i2++;
                                }
                                String pattern = "(?i)" + highlight.append(")").append("(?=[^>]*(<|$))").toString();
                                ReaderFragment.this.appXml = appXml.replaceAll(pattern, "<selectedhighlight>$0</selectedhighlight>");
                                // The same pattern is applied to currentTitle. In the branch
                                // above, currentTitle can be the already-processed appXml itself,
                                // and in that case both strings get identical highlighting.
                                currentTitle = currentTitle.replaceAll(pattern, "<selectedhighlight>$0</selectedhighlight>");
                            }
                            return Boolean.TRUE;
                        }
                    }
                } catch (Exception e) {
                    // The exception is reported in every case, with the current network state
                    // passed along. Any exception ends the load with FALSE and its message as the
                    // error text.
                    boolean report = AppUtils.isNetworkConnected(mainActivity);
                    errorMessage = e.getMessage();
                    AppLog.reportException(e, report);
                    return Boolean.FALSE;
                }
            }

            protected void onResult(Boolean result) {
                boolean showPage = false;
                // The fragment may be destroyed while the background load runs, so the result is
                // dropped in that case. The check is repeated below because the title and header
                // updates come in between.
                if (destroyed) {
                    return;
                }
                if (!result) {
                    showError(null, errorMessage);
                    return;
                }
                if (shareButton != null) {
                    if (colorCodingEnabled) {
                        shareButton.setVisibility(View.VISIBLE);
                    } else {
                        shareButton.setVisibility(View.GONE);
                    }
                }
                setupTipCards();
                if (finishedLoading) {
                    instantiateVilnaView();
                    return;
                }
                // The secondary pane is shown only when the page has footnote content. In footnote
                // mode this also depends on the tooltip check; otherwise it is shown only when the
                // chumash font (in preview) or the rashi font (outside preview) is set to Hebrew.
                if (!ReaderFragment.this.hasNotesOrLaw && !ReaderFragment.this.hasSecondary && splitView != null) {
                    splitView.setSecondaryHidden(true);
                } else if (!ReaderFragment.this.hasNotesOrLaw && ReaderFragment.this.hasSecondary && splitView != null) {
                    if (ReaderFragment.this.footnoteMode) {
                        if (shouldShowTooltip()) {
                            splitView.setSecondaryHidden(false);
                        } else {
                            splitView.setSecondaryHidden(true);
                        }
                    } else if (!inPreview || !AppUtils.nullSafeEquals(PreferenceUtils.getPrefString(mainActivity, R.string.preference_chumash_font), mainActivity.getString(R.string.font_hebrew))) {
                        if (inPreview || !AppUtils.nullSafeEquals(PreferenceUtils.getPrefString(mainActivity, R.string.preference_rashi_font), mainActivity.getString(R.string.font_hebrew))) {
                            splitView.setSecondaryHidden(true);
                        } else {
                            splitView.setSecondaryHidden(false);
                        }
                    } else {
                        splitView.setSecondaryHidden(false);
                    }
                }
                if (ReaderFragment.this.pageInfo != null) {
                    // The "notes" and "laws" stylesheets show only the secondary pane and hide the
                    // draggable panel. hasNotesOrLaw stays set afterwards, so the branch above
                    // leaves the split alone on later loads.
                    if (AppUtils.nullSafeEquals("notes", ReaderFragment.this.pageInfo.stylesheet) || AppUtils.nullSafeEquals("laws", ReaderFragment.this.pageInfo.stylesheet)) {
                        ReaderFragment.this.hasNotesOrLaw = true;
                        if (splitView != null) {
                            splitView.setSecondaryHidden(false);
                            splitView.setPrimaryHidden(true);
                        }
                        draggablePanel.setVisibility(View.GONE);
                        ReaderFragment.this.hasNotesOpened = true;
                    }
                    if (ReaderFragment.this.is3Part || showTranslation || footnoteMode || ReaderFragment.this.hasTranslationPane || forceReload || isBookletVolume || hideTitle) {
                        String currentPage = ReaderFragment.this.pageInfo.pageNumber;
                        if (ReaderFragment.this.showTranslation) {
                            currentPage = String.format("%s %s", new Object[] { currentValues.getAsString("toc_name1"), currentValues.getAsString("toc_name2") });
                        } else if (ReaderFragment.this.hasTranslationPane || isNightMode || isLoading2 || autoOpen || footnotesShown || ReaderFragment.this.hasNotes) {
                            currentPage = String.format("%s %s", new Object[] { currentValues.getAsString("toc_name1_orig"), currentValues.getAsString("toc_name2_orig") });
                        }
                        setTitleText(currentPage);
                    } else {
                        String pageNumber = ReaderFragment.this.pageInfo.pageNumber;
                        if (pageNumber != null) {
                            // Page numbers are stored with a "pg" prefix, which is stripped for
                            // display. For example, "pg12" becomes "12".
                            pageNumber = pageNumber.replace("pg", "");
                        }
                        String tractate = ReaderFragment.this.pageInfo.tractate;
                        if (ReaderFragment.this.boldTitle) {
                            if (ReaderFragment.this.pageInfo.origPageNumber != null) {
                                pageNumber = ReaderFragment.this.pageInfo.origPageNumber.replace("pg", "");
                            }
                            tractate = ReaderFragment.this.pageInfo.origTractate;
                        }
                        if (ReaderFragment.this.showTranslation) {
                            setTitleText(String.format("%s %s", new Object[] { currentValues.getAsString("toc_name1"), currentValues.getAsString("toc_name2") }));
                        } else if (ReaderFragment.this.hasTranslationPane || isNightMode || autoOpen || ReaderFragment.this.hasNotes || footnotesShown) {
                            setTitleText(String.format("%s %s", new Object[] { currentValues.getAsString("toc_name1_orig"), currentValues.getAsString("toc_name2_orig") }));
                        } else {
                            if (isLoading2) {
                                String titleFront = ContentHelper.stringByReplacingContentTypesWithHebrew(tractate);
                                String titleBack = ContentHelper.parsePageReference(pageNumber);
                                if (titleFront == null) {
                                    titleFront = "";
                                }
                                if (titleBack == null) {
                                    titleBack = "";
                                }
                                setTitleText(titleFront + " " + titleBack);
                            } else {
                                if (tractate != null) {
                                    tractate = AppUtils.toTitleCase(tractate.replace("_", " "));
                                }
                                if (tractate == null) {
                                    tractate = "";
                                }
                                if (pageNumber == null) {
                                    pageNumber = "";
                                }
                                String titleFront = null;
                                // For Yerushalmi volumes, a second, smaller line is added holding
                                // the halacha number, the Vilna pages in brackets, or both. The
                                // bold-title variants take precedence over the standard ones when
                                // they are present. If neither is present, the plain "tractate
                                // page" title is used.
                                if (LibraryDataStore.isYerushalmiVolume(mainActivity, AppState.getCurrentSku())) {
                                    String n = null;
                                    if (!TextUtils.isEmpty(ReaderFragment.this.pageInfo.halachaNbr)) {
                                        n = String.format("%s %s", new Object[] { ContentHelper.stringByReplacingContentTypesWithEnglish("halachaLong"), ReaderFragment.this.pageInfo.halachaNbr });
                                    }
                                    if (boldTitle && !TextUtils.isEmpty(ReaderFragment.this.pageInfo.origHalachaNbr)) {
                                        n = String.format("%s %s", new Object[] { ContentHelper.stringByReplacingContentTypesWithHebrew("halachaLong"), ReaderFragment.this.pageInfo.origHalachaNbr });
                                    }

                                    String v = null;
                                    if (PreferenceUtils.getPrefBoolean(mainActivity, R.string.preference_show_vilna_pages)) {
                                        if (!TextUtils.isEmpty(ReaderFragment.this.pageInfo.standardVilnaPages)) {
                                            v = ReaderFragment.this.pageInfo.standardVilnaPages;
                                        }
                                        if (boldTitle && !TextUtils.isEmpty(ReaderFragment.this.pageInfo.origStandardVilnaPages)) {
                                            v = ReaderFragment.this.pageInfo.origStandardVilnaPages;
                                        }
                                    }
                                    if (n != null || v != null) {
                                        if (v == null || n == null) {
                                            if (n != null) {
                                                titleFront = String.format("%s %s<br><font color=\"#333333\"><small>%s</small></font>", new Object[] { tractate, pageNumber, n });
                                            } else if (v != null) {
                                                titleFront = String.format("%s %s<br><font color=\"#333333\"><small>[%s]</small></font>", new Object[] { tractate, pageNumber, v });
                                            } else {
                                                titleFront = String.format("%s %s", new Object[] { tractate, pageNumber });
                                            }
                                        } else {
                                            titleFront = String.format("%s %s<br><font color=\"#333333\"><small>[%s] %s</small></font>", new Object[] { tractate, pageNumber, v, n });
                                        }
                                    }
                                }
                                if (!TextUtils.isEmpty(titleFront)) {
                                    setTitleText(titleFront);
                                } else {
                                    setTitleText(tractate + " " + pageNumber);
                                }
                            }
                        }
                    }
                    updateHeader();
                }
                if (destroyed) {
                    return;
                }
                if (compactZoom && !footnoteMode) {
                    isNavigating = true;
                    isLoading = true;
                    instantiateVilnaView();
                } else {
                    // The content page is index 1 in left-to-right layouts and index 0 in
                    // right-to-left ones.
                    int contentPage = !ReaderFragment.this.isRightToLeft ? 1 : 0;
                    boolean onContentPage = pager != null && pager.getCurrentItem() == contentPage;
                    if (!ReaderFragment.this.isNavigationEnabled()) {
                        showPage = onContentPage;
                    }
                    // With no content view yet, the web views are always set up, whatever the
                    // pager position.
                    if (contentView2 == null) {
                        showPage = true;
                    }
                    if (footnoteMode) {
                        isAutoScroll = true;
                        isNavigating = true;
                        loadMetaDataAsync();
                    } else if (showPage) {
                        isAutoScroll = true;
                        isLoading = true;
                        setupWebViews();
                    } else {
                        isNavigating = true;
                        isLoading = true;
                        instantiateVilnaView();
                    }
                }
            }
        }.execute(new Void[] { null });
    }


    private void handleSelection(LearningPlanHelper helper, ArrayList uncompletedList) {
        // With several uncompleted items, the choice goes to the adjust dialog. With exactly one,
        // its completion state is toggled directly, and both checkboxes are kept in step. An empty
        // list does nothing.
        if (uncompletedList.size() > 1) {
            new LearningPlanAdjustFragment().showForItems(this, uncompletedList);
        } else if (uncompletedList.size() == 1) {
            boolean checked = !((LearningPlanItem) uncompletedList.get(0)).isCompleted();
            learningPlanCheckbox.setChecked(checked);
            learningPlanCheckbox2.setChecked(checked);
            helper.setCompleted("MainFragment", (LearningPlanItem) uncompletedList.get(0), checked);
        }
    }


    private void updateLayout() {
        if (!this.bookmarked) {
            this.learningPlanCheckbox.setVisibility(View.GONE);
            this.learningPlanCheckbox2.setVisibility(View.GONE);
        } else {
            boolean isPaged = this.pager != null;
            // Only one of the two checkboxes is visible at a time. The first one shows on pager
            // page 0, or in right-to-left layouts when there is no pager; the second one shows
            // everywhere else.
            if ((this.isRightToLeft && (!isPaged || this.pager.getCurrentItem() == 0)) || (!this.isRightToLeft && isPaged && this.pager.getCurrentItem() == 0)) {
                this.learningPlanCheckbox.setVisibility(View.VISIBLE);
                this.learningPlanCheckbox2.setVisibility(View.GONE);
            } else {
                this.learningPlanCheckbox.setVisibility(View.GONE);
                this.learningPlanCheckbox2.setVisibility(View.VISIBLE);
            }
        }
        // The drawables jump to their final state so a visibility change doesn't animate a stale
        // check state.
        this.learningPlanCheckbox.jumpDrawablesToCurrentState();
        this.learningPlanCheckbox2.jumpDrawablesToCurrentState();
        if (this.carouselContainer != null) {
            int padding;
            // Compact zoom in landscape gets 64dp of side padding; every other case gets 32dp.
            if (this.compactZoom && this.mainActivity.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                padding = AppUtils.dpToPx(64.0f, this.mainActivity);
                this.carouselContainer.setPadding(padding, 0, padding, 0);
                return;
            }
            padding = AppUtils.dpToPx(32.0f, this.mainActivity);
            this.carouselContainer.setPadding(padding, 0, padding, 0);
        }
    }


    private void highlightPhrases(String footnote, String content2, ArrayList phrases, boolean isContinuation) {
        boolean runCommentSearch = false;
        try {
            XPathQuery.XmlDocument book = getParsedBook();
            // The enclosing element of the orig-phrase with this id is looked up first. If there
            // is none, the search falls back to the great-grandparent of a comment-sep whose rid
            // matches.
            ArrayList origPhrases = XPathQuery.selectNodes(book, String.format("//orig-phrase[@id='%s']/..", new Object[] { footnote }));
            if (origPhrases == null || origPhrases.size() == 0) {
                origPhrases = XPathQuery.selectNodes(book, String.format("//comment-sep[@rid='%s']/../../..", new Object[] { footnote }));
            }
            // origPhrases may still be null here if the fallback query returns null. The resulting
            // exception is caught and logged below.
            if (origPhrases.size() > 0) {
                String currentId = ((XPathQuery.XmlNode) origPhrases.get(0)).getAttribute("id");
                if (!AppUtils.nullSafeEquals(this.currentCommentId, currentId)) {
                    this.currentCommentId = currentId;
                    AppState.setChumashVerseId(this.currentCommentId);
                    runCommentSearch = true;
                }
                // A comment search runs only when the current comment id changed, the
                // follow-passuk preference is set to follow, and hasNextPage is set. In that case
                // the phrases are handed to loadImageList instead of being highlighted.
                if (!PreferenceUtils.isPrefEqualTo(this.mainActivity, R.string.preference_pschen_comment_follow_passuk, R.string.pschen_follow_option_follow)) {
                    runCommentSearch = false;
                }
                if (!this.hasNextPage) {
                    runCommentSearch = false;
                }
            }
        } catch (Exception e) {
            AppLog.error("MainFragment", e);
        }
        if (runCommentSearch) {
            loadImageList(phrases, content2);
            return;
        }
        String footnoteHex = AppUtil.toHexColor(PreferenceUtils.getPrefInt(this.mainActivity, R.string.preference_footnote_text_color));
        String hlStyle = PreferenceUtils.getPrefString(this.mainActivity, R.string.preference_footnote_highlight_style);
        boolean shouldAdd = true;
        // shouldAdd is true only for the first phrase. That lets the first highlight start a new
        // set while later ones add to it, and only the first phrase is scrolled to.
        for (String phrase : (ArrayList<String>) phrases) {
            if (!this.footnoteMode || ContentHelper.shouldShowTagWarning(this.mainActivity, phrase, "notes")) {
                if (this.footnoteWebView != null && this.footnoteWebView.getJSInterface() != null) {
                    if (!isContinuation) {
                        this.footnoteWebView.getJSInterface().callHighlightPhraseMultiple(phrase, footnoteHex, hlStyle, shouldAdd);
                    }
                    if (shouldAdd && content2 == null && !"notes".equals(this.activeSection)) {
                        this.footnoteWebView.getJSInterface().callScrollToPhrase(phrase, true);
                    }
                }
            }
            shouldAdd = false;
        }
        // An explicit scroll target is scrolled to without the flag used for phrases. This never
        // happens in the "notes" section.
        if (content2 != null && !"notes".equals(this.activeSection)) {
            if (this.footnoteWebView != null && this.footnoteWebView.getJSInterface() != null) {
                this.footnoteWebView.getJSInterface().callScrollToPhrase(content2, false);
            }
        }
    }


    private String getPhraseText(String id) {
        // Ids containing "-w-" are read as words. In footnote mode, ids containing "-s-" are read
        // as sentences. If neither lookup yields text, the text comes from the phrase content with
        // tags stripped.
        if (id != null && id.contains("-w-")) {
            String query = String.format("//w[@id='%s']//text()", id);
            String text;
            try {
                text = XPathQuery.evaluate(getParsedBook(), query);
            } catch (Exception e) {
                AppLog.error("MainFragment", e);
                text = null;
            }
            if (!TextUtils.isEmpty(text)) {
                return text;
            }
        }
        if (this.footnoteMode && id != null && id.contains("-s-")) {
            String query = String.format("//orig-sentence[@id='%s']//w", id);
            String text;
            try {
                text = XPathQuery.evaluate(getParsedBook(), query);
            } catch (Exception e) {
                AppLog.error("MainFragment", e);
                text = null;
            }
            if (!TextUtils.isEmpty(text)) {
                return text;
            }
        }
        Phrase phrase = findPhrase(id);
        if (phrase != null) {
            // Maqaf joins words; show it as a plain space
            return ContentHelper.stripTags(ContentHelper.getPhraseContent(this.mainActivity, phrase.id, AppState.getCurrentPageId(), true).text).replace("\u05be", " ");
        }
        return null;
    }


    private void updatePdfButtons() {
        PullPdfView pdfView = null;
        if (!(this.contentView2 == null || !(this.contentView2 instanceof PullPdfView))) {
            pdfView = (PullPdfView) this.contentView2;
        }
        if (pdfView != null) {
            boolean forward;
            boolean back;
            int currentPage = pdfView.getCurrentPage();
            int totalPages = pdfView.getTotalPageCount();
            if (currentPage < totalPages - 1) {
                forward = true;
            } else {
                forward = false;
            }
            if (currentPage > 0) {
                back = true;
            } else {
                back = false;
            }
            if (this.currentPageId == null) {
                this.currentPageId = LibraryDataStore.getNextPageId(this.mainActivity, this, AppState.getCurrentPageId());
            }
            if (this.language == null) {
                this.language = LibraryDataStore.getPrevPageId(this.mainActivity, this, AppState.getCurrentPageId());
            }
            // Paging is still allowed at the first or last PDF page when a neighbouring page id
            // exists. The ids are looked up once and cached; the previous-page id is stored in the
            // language field.
            if (!forward && this.currentPageId == null) {
                forward = false;
            } else {
                forward = true;
            }
            if (!back && this.language == null) {
                back = false;
            } else {
                back = true;
            }
            // Which pair of direction flags receives back/forward depends on isBackEnabled. The
            // other pair is always set to false.
            if (!this.isBackEnabled) {
                pdfView.setScrollableDirections(false, false, back, forward);
            } else {
                pdfView.setScrollableDirections(back, forward, false, false);
            }
        }
    }


    @Override
    public void onChildTransition(BaseFragment h_, boolean isForward) {
        super.onChildTransition(h_, isForward);

        // Only a ReaderFragment child carries the fullscreen state forward through its arguments.
        // For any other child, fullscreen is left by restoring the toolbar. The fragment is marked
        // destroyed only when its view goes (onDestroyView): Back before then brings it back as it was.
        if (h_ != null && h_ instanceof ReaderFragment) {
            Bundle arguments = h_.getArguments();
            if (arguments == null) {
                // setArguments can throw once the fragment's state is saved. The failure is
                // logged, and arguments stays non-null, so the flag is still written to the local
                // bundle.
                try {
                    arguments = new Bundle();
                    h_.setArguments(arguments);
                } catch (Exception ex) {
                    AppLog.logException(ex);
                }
            }

            if (arguments != null) {
                arguments.putBoolean("ARG_KEY_FULLSCREEN", fullscreen);
            }
        } else {
            if (fullscreen) {
                toggleToolbar(false);
            }
        }
    }


    public void showPopUpForLink(CustomWebView webView, int left, int top, int height, int width, String label) {
        String clean = AppUtils.nullSafeEquals(label, "null") ? null : label;
        String finalLabel = clean;
        // This dereferences activeEntry before the null check below, so a null activeEntry while
        // footnoteMode is set throws here instead of returning.
        if (footnoteMode && activeEntry.location.contains("-fn-")) {
            finalLabel = "Footnote";
        }
        BookmarkRecord entry = activeEntry;
        if (entry == null) {
            return;
        }

        // Chooses which popup shows the link: bnhPopUp for the main content view, bnhPopUp3 for
        // the footnote view when both exist, and bnhPopUp2 for anything else.
        PopUpBNHView target = null;
        if (webView.equals(contentView2)) {
            target = bnhPopUp;
        } else if (bnhPopUp3 != null && footnoteWebView != null && webView.equals(footnoteWebView)) {
            target = bnhPopUp3;
        } else {
            target = bnhPopUp2;
        }

        // Leaf paging views convert x with their own mapping. Other views convert the dp value to
        // pixels directly.
        int popX = 0;
        if (webView instanceof LeafPagingWebViewPopUpHolder) {
            popX = ((LeafPagingWebViewPopUpHolder)webView).toPopUpX(left);
        } else {
            popX = AppUtils.dpToPx(left, mainActivity);
        }

        int popY = AppUtils.dpToPx(top, mainActivity);
        int popHeight = AppUtils.dpToPx(height, mainActivity);
        int popWidth = AppUtils.dpToPx(width, mainActivity);

        // Popups are positioned relative to the content container, so shift by the web view's offset
        if (webView.equals(translationWebView)) {
            int[] src = new int[2];
            webView.getLocationOnScreen(src);

            int[] target2 = new int[2];
            contentContainer.getLocationOnScreen(target2);

            int diff = src[1] - target2[1];
            popY += diff;
        }
        // This is the same vertical shift as for the translation view. For example, a footnote
        // view 300px below the container top moves the popup down by 300px.
        if (footnoteWebView != null && webView.equals(footnoteWebView)) {
            int[] src = new int[2];
            webView.getLocationOnScreen(src);

            int[] target2 = new int[2];
            contentContainer.getLocationOnScreen(target2);

            int diff = src[1] - target2[1];
            popY += diff;
        }

        String volume2 = entry.location;
        String chapterId = entry.chapter;
        String seg = entry.sectionCode;
        String k = entry.bookmarkId;
        String ch = entry.section;
        String page2 = AppState.getCurrentPageId();
        // A record not saved yet (no row) is passed with the flag true and no record. Otherwise
        // the active record itself is passed along with the flag false.
        if (entry.rowId == null) {
            // The web view is cast to PageListener, so every view reaching here must implement it
            // or a ClassCastException is thrown.
            showPopUpNearView(target, activeEntry.text, true, volume2, volume2, page2, k, finalLabel, volume2, chapterId, ch, null, seg, popX, popY, popHeight, popWidth, (AbstractPopUpView.PageListener)webView);
        } else {
            BookmarkRecord p = activeEntry;
            showPopUpNearView(target, p.text, false, volume2, volume2, page2, k, finalLabel, volume2, chapterId, ch, p, seg, popX, popY, popHeight, popWidth, (AbstractPopUpView.PageListener)webView);
        }
    }


    /**
     * Looks up a phrase by id, searching allPhrases before footnotesList, so an id present in both
     * resolves to the "vilna" entry. The pair's first element names which list matched; null means
     * neither list holds the id, including when both lists are null.
     */
    public Pair findPhrasePair(String word) {
        if (allPhrases != null) {
            for (Phrase phrase : (ArrayList<Phrase>) allPhrases) {
                if (AppUtils.nullSafeEquals(phrase.id, word)) {
                    return new Pair("vilna", phrase);
                }
            }
        }

        if (footnotesList != null) {
            for (Phrase phrase : (ArrayList<Phrase>) footnotesList) {
                if (AppUtils.nullSafeEquals(phrase.id, word)) {
                    return new Pair("translation", phrase);
                }
            }
        }

        return null;
    }


    public Phrase findPhrase(String word) {
        Pair pair = findPhrasePair(word);
        if (pair == null) {
            return null;
        } else {
            return (Phrase)pair.second;
        }
    }


    public void loadPreviousPhrase(final boolean isForward, final boolean forceFullScreen, final boolean forcePortrait, final boolean isLoaded, final boolean retry) {
        if (isLoaded() || isSearchOpen) {
            return;
        }

        boolean updateValues = false;
        // When inside a commented page, this first steps back through historyItems one comment at
        // a time. It falls through to loading the previous page only when there is no earlier
        // comment.
        if (!isLoaded && getPageTypeLabel(forcePortrait) && currentCommentId != null && historyItems != null) {
            int i = historyItems.indexOf(currentCommentId) - 1;
            if (i < 0) {
                updateValues = true;
            } else {
                currentCommentId = (String)historyItems.get(i);
                AppState.setChumashVerseId(currentCommentId);
                mainActivity.openPageFromValuesFull(currentValues, false, false, false, null, null, null, null, false, null, currentCommentId, false, isForward, true);
                return;
            }
        }

        if (retry && contentView2 != null && contentView2.isVisible()) {
            updatePdfButtons();
            return;
        }

        // isSearchOpen acts as a busy flag. Further calls return early until showValues clears it,
        // so only one backward load runs at a time. If the task never reaches onResult, the flag
        // stays set.
        isSearchOpen = true;
        // This copies the flag into a final local so the background task can read it. It is true
        // only when currentCommentId is the first history item or is not in the list (indexOf
        // gives -1, so i becomes -2).
        final boolean reachedBoundary = updateValues;
        new PriorityAsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                return loadValues((Void[]) objects);
            }

            @Override
            protected void onResult(Object o) {
                showValues((ContentValues)o);
            }

            protected ContentValues loadValues(Void... params) {
                String prevPageId = language;
                if (prevPageId == null) {
                    prevPageId = LibraryDataStore.getPrevPageId(mainActivity, ReaderFragment.this, AppState.getCurrentPageId());
                }

                boolean showHiddenPages = false;
                if (autoAdvance) {
                    showHiddenPages = true;
                    if (compactZoom) {
                        showHiddenPages = false;
                    } else if (AppState.getMainFragmentLayout() != 0) {
                        showHiddenPages = false;
                    }
                    if (hideTitle) {
                        showHiddenPages = false;
                    }
                }

                if (showHiddenPages) {
                    // Step back until a regular XML page is found
                    boolean isValid = false;
                    // This walk has no step limit. It ends only when a page lookup yields no
                    // filename, which returns null, or when an xml page without "-00" or "-laws"
                    // in its name is found. For example, "p-00.xml" and "p.html" are skipped,
                    // while "p.xml" stops the loop.
                    while (true) {
                        ContentValues values = LibraryDataStore.getPageById(mainActivity, prevPageId);
                        String filename = values == null ? null : values.getAsString("filename");

                        if (filename == null) {
                            break;
                        }

                        String[] parts = filename.split("\\.");
                        // When a name has no dot, split leaves one element, so the whole name is
                        // treated as the extension and never matches "xml".
                        String ext = parts.length > 0 ? parts[parts.length - 1] : null;

                        if (AppUtils.nullSafeEquals(ext, "xml") && !filename.contains("-00") && !filename.contains("-laws")) {
                            isValid = true;
                            break;
                        }

                        prevPageId = LibraryDataStore.getPrevPageId(mainActivity, ReaderFragment.this, prevPageId);
                    }

                    if (!isValid) {
                        return null;
                    }
                }
                return LibraryDataStore.getPageById(mainActivity, prevPageId);
            }

            protected void showValues(ContentValues values) {
                mainActivity.openPageFromValuesFull(values, false, isForward, forceFullScreen, null, null, null, null, true, null, null, reachedBoundary, isForward, isForward);
                isSearchOpen = false;
            }
        }.execute(new Void[]{null});
    }


    public boolean isExpanded() {
        return isLoading;
    }


    @Override
    public boolean isBackHandled() {
        // A visible header is dismissed first and the back press is consumed. Only otherwise does
        // the parent handle it.
        if (headerView2.isShown()) {
            headerView2.setVisibility(View.GONE);
            return true;
        }
        return super.isBackHandled();
    }


    /**
     * Moves one phrase from index, forward when retry is true and backward otherwise. Phrases that
     * fail the filters are skipped by recursing in the same direction, so a long run of rejected
     * phrases deepens the stack by one frame per phrase. Running past either end hands off to
     * next-page or previous-page loading.
     */
    public void quickScrollTo(final int index, final boolean retry) {
        if (!canToggleNightMode || destroyed || allPhrases == null) {
            awaitingLoad = false;
            return;
        }

        int newIndex;
        if (retry) {
            newIndex = index + 1;
        } else {
            newIndex = index - 1;
        }
        if (newIndex >= allPhrases.size()) {
            awaitingLoad = false;
            goToNextPage(true, false, false, true);
            return;
        } else if (newIndex < 0) {
            awaitingLoad = false;
            loadPreviousPhrase(true, false, false, false, true);
            return;
        }
        Phrase phrase = (Phrase)allPhrases.get(newIndex);
        // The scroll type follows the current phrase. Only phrases of that same type can be
        // selected, and the type is stored in AppState before filtering.
        String type = "talmud";
        if (currentPhrase != null && AppUtils.nullSafeEquals(currentPhrase.type, "com-phrase")) {
            type = "com-phrase";
        }
        AppState.setQuickScrollType(type);
        Phrase result;
        if (phrase != null && AppUtils.nullSafeEquals(phrase.type, type)) {
            Phrase result2;

            // In footnote mode on a page where getPageTypeLabel(false) holds, only phrases whose
            // commentId equals currentCommentId pass. Otherwise any phrase of the matching type
            // passes.
            if ((!footnoteMode || !type.equals("talmud") || !getPageTypeLabel(false) || AppUtils.nullSafeEquals(phrase.commentId, currentCommentId))
                    && (!footnoteMode || !type.equals("com-phrase") || !getPageTypeLabel(false) || AppUtils.nullSafeEquals(phrase.commentId, currentCommentId))) {
                result2 = phrase;
            } else {
                result2 = null;
            }

            if (!forceReload) {
                result = result2;
            } else {
                // With forceReload set, a phrase in an optional-collapse, optional-no-collapse or
                // time-bound group passes only if currentPhrase shares that group. The primary
                // collapse fields are checked before the secondary ones.
                result = null;
                if (phrase.collapseMode != null && (phrase.collapseMode.equals("optional-collapse") || phrase.collapseMode.equals("optional-no-collapse"))) {
                    if (currentPhrase != null && AppUtils.nullSafeEquals(currentPhrase.collapseGroup, phrase.collapseGroup)) {
                        result = result2;
                    }
                } else if (phrase.secondaryCollapseMode != null && (phrase.secondaryCollapseMode.equals("optional-collapse") || phrase.secondaryCollapseMode.equals("optional-no-collapse"))) {
                    if (currentPhrase != null && AppUtils.nullSafeEquals(currentPhrase.secondaryCollapseGroup, phrase.secondaryCollapseGroup)) {
                        result = result2;
                    }
                } else if (phrase.collapseMode != null && phrase.collapseMode.equals("time-bound")) {
                    if (currentPhrase != null && AppUtils.nullSafeEquals(currentPhrase.collapseGroup, phrase.collapseGroup)) {
                        result = result2;
                    }
                } else if (phrase.secondaryCollapseMode != null && phrase.secondaryCollapseMode.equals("time-bound")) {
                    if (currentPhrase != null && AppUtils.nullSafeEquals(currentPhrase.secondaryCollapseGroup, phrase.secondaryCollapseGroup)) {
                        result = result2;
                    }
                } else {
                    result = result2;
                }
            }
        } else {
            result = null;
        }

        if (result != null) {
            // In forceReload mode the final selection is done through the web view's JS interface
            // rather than directly.
            if (forceReload) {
                contentView2.getJSInterface().callTestPhraseForQuickScroll(result, newIndex, retry);
            } else {
                selectPhraseAt(newIndex);
            }
        } else {
            // Skip phrases that can't be shown and keep scrolling in the same direction
            quickScrollTo(newIndex, retry);
        }
    }


    public ArrayList getBookmarks() {
        return bookmarks3;
    }


    public ArrayList getVilnaEntries() {
        return allPhrases;
    }


    public PopUpHTMLView getHtmlPopUp() {
        return htmlPopUp;
    }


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
                    contentView2.clearBookmarks();
                    if (highlight != null) {
                        for (BookmarkRecord next : (ArrayList<BookmarkRecord>) highlight) {
                            String start;
                            String end;
                            // A "single" range names one word id; any other range type is
                            // "startId:endId". A range without a colon throws an index error here.
                            if (AppUtils.nullSafeEquals(next.bookmarkType, "single")) {
                                start = next.location;
                                end = start;
                            } else {
                                String[] bits = next.location.split(":");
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
                            contentView2.showList(next, wordsBetween);
                        }
                    }
                    if (note != null) {
                        for (BookmarkRecord next : (ArrayList<BookmarkRecord>) note) {
                            String start;
                            if (AppUtils.nullSafeEquals(next.bookmarkType, "single")) {
                                start = next.location;
                            } else {
                                start = next.location.split(":")[0];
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
                            contentView2.showFootnote(next, match);
                        }
                    }
                    if (annotation != null) {
                        for (BookmarkRecord next : (ArrayList<BookmarkRecord>) annotation) {
                            String start;
                            if (AppUtils.nullSafeEquals(next.bookmarkType, "single")) {
                                start = next.location;
                            } else {
                                start = next.location.split(":")[0];
                            }
                            PopUpStyle match = null;
                            for (PopUpStyle phrase : (ArrayList<PopUpStyle>) filteredPhrases) {
                                if (AppUtils.nullSafeEquals(phrase.id, start) || AppUtils.nullSafeEquals(phrase.secondaryId, start)) {
                                    match = phrase;
                                    break;
                                }
                            }
                            contentView2.showPhrase(next, match);
                        }
                    }
                } else if (contentView2 instanceof WebView && contentView2.getJSInterface() != null) {
                    // Clear the marks drawn for the previous lists
                    if (linksList != null) {
                        for (BookmarkRecord next : (ArrayList<BookmarkRecord>) linksList) {
                            String start = next.location;
                            if (mainActivity != null && next.getHighlightColor(mainActivity) != null) {
                                String anchor = next.getHighlightColor(mainActivity).color;
                                // Colours without a leading '#' get one, so "ff0" is sent as
                                // "#ff0".
                                if (!anchor.startsWith("#")) {
                                    anchor = "#" + anchor;
                                }
                                String styleName = next.getHighlightColor(mainActivity).style;
                                // An old highlight is deleted and then re-sent with flag 0, so the
                                // script side receives both calls for each stale mark.
                                contentView2.getJSInterface().callHighlightDelete(next, this);
                                contentView2.getJSInterface().callHighlightHighlight(start, anchor, 0, styleName, next.bookmarkId, this);
                            }
                        }
                    }

                    if (commentsList != null) {
                        for (BookmarkRecord next : (ArrayList<BookmarkRecord>) commentsList) {
                            String start = next.location;
                            // Note and bookmark marks are removed by a flag-0 call; the icon name
                            // passed there is a fixed value whatever icon was drawn.
                            contentView2.getJSInterface().callHighlightNote(start, 0, "icon01_blue", next.bookmarkId);
                        }
                    }

                    if (bookList != null) {
                        for (BookmarkRecord next : (ArrayList<BookmarkRecord>) bookList) {
                            String start = next.location;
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
                            String start = next.location;
                            if (mainActivity != null && next.getHighlightColor(mainActivity) != null) {
                                String anchor = next.getHighlightColor(mainActivity).color;
                                if (!anchor.startsWith("#")) {
                                    anchor = "#" + anchor;
                                }
                                String styleName = next.getHighlightColor(mainActivity).style;
                                contentView2.getJSInterface().callHighlightHighlight(start, anchor, 1, styleName, next.bookmarkId, this);
                            }
                        }
                    }

                    if (commentsList != null && showNotes) {
                        for (BookmarkRecord next : (ArrayList<BookmarkRecord>) commentsList) {
                            String start = next.location;
                            // Each note's icon file name is looked up by icon id, one query per
                            // note; a missing row gives a null icon. The cursor is closed before
                            // drawing so none is left open.
                            Cursor c = next.icon == null ? null : mainActivity.getContentResolver().query(DB_Bnh.BnhTable.ICON.getUri(), null, "icon_id = ?", new String[]{next.icon}, null);
                            String icon = c != null && c.moveToFirst()
                                    ? c.getString(c.getColumnIndexOrThrow("image_filename")) : null;
                            IoUtils.closeCursor(c);
                            contentView2.getJSInterface().callHighlightNote(start, 1, icon, next.bookmarkId);
                        }
                    }

                    if (bookList != null && showBookmarks) {
                        for (BookmarkRecord next : (ArrayList<BookmarkRecord>) bookList) {
                            String start = next.location;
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
                            String start = next.location;
                            if (mainActivity != null && next.getHighlightColor(mainActivity) != null) {
                                String anchor = next.getHighlightColor(mainActivity).color;
                                if (!anchor.startsWith("#")) {
                                    anchor = "#" + anchor;
                                }
                                String styleName = next.getHighlightColor(mainActivity).style;
                                translationWebView.getJSInterface().callHighlightDelete(next, this);
                                translationWebView.getJSInterface().callHighlightHighlight(start, anchor, 0, styleName, next.bookmarkId, this);
                            }
                        }
                    }

                    if (leftItems != null) {
                        for (BookmarkRecord next : (ArrayList<BookmarkRecord>) leftItems) {
                            String start = next.location;
                            translationWebView.getJSInterface().callHighlightNote(start, 0, "icon01_blue", next.bookmarkId);
                        }
                    }

                    if (bookmarks != null) {
                        for (BookmarkRecord next : (ArrayList<BookmarkRecord>) bookmarks) {
                            String start = next.location;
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
                            String start = next.location;
                            if (mainActivity != null && next.getHighlightColor(mainActivity) != null) {
                                String anchor = next.getHighlightColor(mainActivity).color;
                                if (!anchor.startsWith("#")) {
                                    anchor = "#" + anchor;
                                }
                                String styleName = next.getHighlightColor(mainActivity).style;
                                translationWebView.getJSInterface().callHighlightHighlight(start, anchor, 1, styleName, next.bookmarkId, this);
                            }
                        }
                    }

                    if (translationWebView != null && leftItems != null) {
                        Iterator iterator = leftItems.iterator();
                        while (iterator.hasNext()) {
                            BookmarkRecord next = (BookmarkRecord) iterator.next();
                            String start = next.location;
                            Cursor c = next.icon == null ? null : mainActivity.getContentResolver().query(DB_Bnh.BnhTable.ICON.getUri(), null, "icon_id = ?", new String[]{next.icon}, null);
                            String icon = c != null && c.moveToFirst()
                                    ? c.getString(c.getColumnIndexOrThrow("image_filename")) : null;
                            IoUtils.closeCursor(c);
                            translationWebView.getJSInterface().callHighlightNote(start, 1, icon, next.bookmarkId);
                        }
                    }

                    if (bookmarks != null) {
                        for (BookmarkRecord next : (ArrayList<BookmarkRecord>) bookmarks) {
                            String start = next.location;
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
                        String start = next.location;
                        if (mainActivity != null && next.getHighlightColor(mainActivity) != null) {
                            String anchor = next.getHighlightColor(mainActivity).color;
                            if (!anchor.startsWith("#")) {
                                anchor = "#" + anchor;
                            }
                            String styleName = next.getHighlightColor(mainActivity).style;
                            footnoteWebView.getJSInterface().callHighlightDelete(next, this);
                            footnoteWebView.getJSInterface().callHighlightHighlight(start, anchor, 0, styleName, next.bookmarkId, this);
                        }
                    }
                }

                if (pendingList != null) {
                    for (BookmarkRecord next : (ArrayList<BookmarkRecord>) pendingList) {
                        String start = next.location;
                        footnoteWebView.getJSInterface().callHighlightNote(start, 0, "icon01_blue", next.bookmarkId);
                    }
                }

                if (annotations != null) {
                    for (BookmarkRecord next : (ArrayList<BookmarkRecord>) annotations) {
                        String start = next.location;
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
                        String start = next.location;
                        if (mainActivity != null && next.getHighlightColor(mainActivity) != null) {
                            String anchor = next.getHighlightColor(mainActivity).color;
                            if (!anchor.startsWith("#")) {
                                anchor = "#" + anchor;
                            }
                            String styleName = next.getHighlightColor(mainActivity).style;
                            footnoteWebView.getJSInterface().callHighlightHighlight(start, anchor, 1, styleName, next.bookmarkId, this);
                        }
                    }
                }

                if (pendingList != null) {
                    Iterator iterator = pendingList.iterator();
                    while (iterator.hasNext()) {
                        BookmarkRecord next = (BookmarkRecord) iterator.next();
                        String start = next.location;
                        Cursor c = next.icon == null ? null : mainActivity.getContentResolver().query(DB_Bnh.BnhTable.ICON.getUri(), null, "icon_id = ?", new String[]{next.icon}, null);
                        String icon = c != null && c.moveToFirst()
                                ? c.getString(c.getColumnIndexOrThrow("image_filename")) : null;
                        IoUtils.closeCursor(c);
                        footnoteWebView.getJSInterface().callHighlightNote(start, 1, icon, next.bookmarkId);
                    }
                }

                if (annotations != null) {
                    for (BookmarkRecord next : (ArrayList<BookmarkRecord>) annotations) {
                        String start = next.location;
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


    public void highlightPhrase(String phraseId, boolean scrollContent, boolean scrollPanel, boolean reverse) {
        // Reverse is treated as a separate selection only when footnoteMode or autoSelect is on.
        // When isDifferent is true, the highlight calls to the web views are skipped, but
        // scrolling still happens.
        boolean isDifferent = reverse && (footnoteMode || autoSelect);
        //toggle the selection of the phrase
        if((footnoteMode || autoSelect) && !isDifferent) {
            if(highlightManager == null) {
                highlightManager = new PhraseHighlighter(this);
            }
            Phrase selPhrase = highlightManager.findPhrase(phraseId);
            if(selPhrase != null)
                selPhrase.selected = !selPhrase.selected;
            if(selPhrase != null && selPhrase.selected)
                highlightManager.highlightPhraseDefault(selPhrase);
            else
                highlightManager.clearHighlights();
            isDifferent = true;
        }
        ArrayList<JsHighlightView> contentViews = new ArrayList<>();
        String viewSection;
        // The vilna view is targeted only when forceReload and vilnaMode are both set and
        // contentView2 supports JS highlighting. Otherwise only the translation view, if present,
        // is used. viewSection records which one was chosen so the scroll check can compare it
        // with activeSection.
        if (forceReload && vilnaMode && contentView2 instanceof JsHighlightView) {
            viewSection = "vilna";
            contentViews.add((JsHighlightView)contentView2);
        } else {
            viewSection = "translation";
            if (translationWebView != null) contentViews.add(translationWebView);
        }

        String adjPhraseId = phraseId;
        // Ids that come from the vilna pane carry "-vil-". That segment is swapped for the current
        // language2 so the same phrase id matches in the translation pane, e.g. "x-vil-5-2" with
        // language2 "en" becomes "x-en-5-2".
        if(adjPhraseId != null && adjPhraseId.contains("-vil-")) {
            adjPhraseId = adjPhraseId.replace("-vil-", "-" + language2 + "-");
        }

        // The prefix comes from the first footnote phrase and is worked out only once; later calls
        // reuse it as long as it is non-null.
        if(bookPrefix == null && footnotesList != null && footnotesList.size() > 0) {
            Phrase first = (Phrase) footnotesList.get(0);
            if(first != null && first.id != null) {
                List<String> parts = new ArrayList<>(Arrays.asList(first.id.split("-")));
                try {
                    //drop the last two id segments
                    parts.remove(parts.size() - 1);
                    parts.remove(parts.size() - 1);
                    bookPrefix = AppUtils.joinIterable(parts, "-");
                } catch (Exception e) {
                    bookPrefix = null;
                }
            }
        }

        //no phrase: remove highlights from all web views
        if(adjPhraseId == null) {
            if(!isDifferent)
                for(JsHighlightView view : contentViews) {
                    view.getJSInterface().callHighlightPhrase(null);
                }
        } else {
            // The phrase's own document prefix is derived with the same drop-two-segments rule. If
            // the id is too short, bookPrefix2 stays null, which counts as belonging to the
            // current document.
            List<String> parts = new ArrayList<>(Arrays.asList(adjPhraseId.split("-")));
            String bookPrefix2 = null;
            try {
                parts.remove(parts.size() - 1);
                parts.remove(parts.size() - 1);
                bookPrefix2 = AppUtils.joinIterable(parts, "-");
            } catch (Exception e) {
                //ignore
            }
            // Any of these mode flags, or a matching prefix, keeps the work inside the loaded
            // document. Only a phrase whose prefix differs, with every flag off, falls through to
            // opening another document.
            if(inPreview || is3Part || autoAdvance || showTranslation || footnoteMode || hasTranslationPane || isLoading2 || isNightMode || bookPrefix2 == null || AppUtils.nullSafeEquals(bookPrefix2, bookPrefix)) {
                String colorCode = AppUtil.toHexColor(PreferenceUtils.getPrefInt(mainActivity, R.string.key_preference_highlight_color));
                String highlightStyle = PreferenceUtils.getPrefString(mainActivity, R.string.key_preference_highlight_style);

                //foreach webview highlight respective phrase ids
                if (contentViews.size() > 0) {
                    for (JsHighlightView view : contentViews) {
                        if(!isDifferent)
                            if (!footnoteMode || ContentHelper.shouldShowTagWarning(mainActivity, adjPhraseId, "translation")) {
                                view.getJSInterface().callHighlightPhrase(adjPhraseId, colorCode, highlightStyle);
                            }
                        //scroll to phrase in webview
                        if ((scrollContent || scrollPanel) && !viewSection.equals(activeSection)) {
                            // In auto-select after a toggle, the scroll target is the first phrase
                            // marked selected, not the id that was passed in. The translation view
                            // searches footnotesList and the other view searches allPhrases; if
                            // nothing is selected, no scroll happens.
                            if (autoSelect && isDifferent){
                                if(view == translationWebView){
                                    Phrase selPhrase = null;
                                    for(Phrase phrase : (ArrayList<Phrase>) footnotesList) {
                                        if(phrase.selected) {
                                            selPhrase = phrase;
                                            break;
                                        }
                                    }
                                    if(selPhrase != null)
                                        view.getJSInterface().callScrollToPhrase(selPhrase.id, scrollContent);
                                } else {
                                    Phrase selPhrase = null;
                                    for(Phrase phrase : (ArrayList<Phrase>) allPhrases) {
                                        if(phrase.selected) {
                                            selPhrase = phrase;
                                            break;
                                        }
                                    }
                                    if(selPhrase != null)
                                        view.getJSInterface().callScrollToPhrase(selPhrase.id, scrollContent);
                                }
                            } else {
                                view.getJSInterface().callScrollToPhrase(adjPhraseId, scrollContent);
                            }
                        }
                    }
                }
                //get phrase and associated footnotes
                Phrase selPhrase = findPhrase(adjPhraseId);
                // In auto-select mode, the "regular" lastRef forces the current phrase. Otherwise
                // a miss in findPhrase falls back to a section lookup by the same id.
                if(autoSelect) {
                    if(lastRef != null && lastRef.equals("regular"))
                        selPhrase = currentPhrase;
                    else if (selPhrase == null) {
                        selPhrase = findSectionById(adjPhraseId);
                    }
                }
                // Footnote highlighting runs only for a selected phrase. An unselected or missing
                // phrase clears footnote highlights instead, unless this call was a toggle.
                if (selPhrase != null && selPhrase.selected) {
                    ArrayList<String> refs = new ArrayList<>();
                    ArrayList<FootnoteRef> footnoteRefs = selPhrase.footnotes;
                    if (footnoteRefs != null) {
                        for (FootnoteRef footnote : footnoteRefs) {
                            //keep only footnote references
                            if (
                                    AppUtils.nullSafeEqualsOrDefault(footnote.type, "footnote", false) ||
                                            AppUtils.nullSafeEqualsOrDefault(footnote.type, "footnotes", false)
                            )
                                refs.add(footnote.id);
                        }
                    }
                    //add the subnotes referenced from these footnotes
                    if(autoOpen) {
                        final String appXml = this.appXml;
                        // Iterates over a copy because the loop appends subnote rids to refs, so a
                        // note can add its subnotes without changing the list being looped over.
                        // If the XML fails to parse, the error is logged and only the direct
                        // footnotes are used.
                        final ArrayList<String> noteRefs = new ArrayList<>(refs);
                        XPathQuery.XmlDocument doc = null;
                        try {
                            doc = XPathQuery.parseXml(appXml);
                        } catch (com.ximpleware.ParseException e) {
                            AppLog.error("MainFragment", e);
                        }
                        if(doc != null) {
                            for(String footNoteRef : noteRefs) {
                                String xpath = String.format("//footnote[@id='%s']//xref[@content-type='subnotes']", footNoteRef);
                                ArrayList<XPathQuery.XmlNode> notes = null;
                                try {
                                    notes = XPathQuery.selectNodes(doc, xpath, null);
                                } catch (Exception e) {
                                    AppLog.error("MainFragment", e);
                                }
                                if (notes != null && notes.size() > 0) {
                                    for (int i = 0; i < notes.size(); i++) {
                                        String rid = notes.get(i).getAttribute("rid");
                                        refs.add(rid);
                                    }
                                }
                            }
                        }
                    }
                    //highlight appropriate footnotes per webview
                    if (refs.size() > 0 && PreferenceUtils.getPrefBoolean(mainActivity, R.string.key_preference_view_notes)) {
                        colorCode = AppUtil.toHexColor(PreferenceUtils.getPrefInt(mainActivity, R.string.key_preference_notes_color));
                        String highlightStyle2 = PreferenceUtils.getPrefString(mainActivity, R.string.key_preference_highlight_footnote_style);
                        // Outside footnote mode every ref is shown. In footnote mode each ref must
                        // pass the tag-warning check for the "notes" section.
                        ArrayList<String> showable = CollectionUtils.filter(refs, new ObjectPredicate<String>() {
                            @Override
                            public boolean test(String item) {
                                return !footnoteMode || ContentHelper.shouldShowTagWarning(ReaderFragment.this.mainActivity, item, "notes");
                            }
                        });
                        if (showable.size() > 0 && this.footnoteWebView != null) {
                            if(!isDifferent)
                                this.footnoteWebView.getJSInterface().callHighlightFootnoteMultiple(AppUtils.joinIterable(showable, ";"), colorCode, highlightStyle2, true);
                            // Scrolls to the first showable footnote, but only when the notes pane
                            // is not the active one.
                            if(!"notes".equals(activeSection))
                                this.footnoteWebView.getJSInterface().callScrollToFootnote(showable.get(0), true);
                        }
                        if (footnoteMode && contentView2 != null) {
                            if (contentView2.getJSInterface() != null && !isDifferent) {
                                ArrayList<String> showable2 = CollectionUtils.filter(refs, new ObjectPredicate<String>() {
                                    @Override
                                    public boolean test(String item) {
                                        return ContentHelper.shouldShowTagWarning(ReaderFragment.this.mainActivity, item, "vilna");
                                    }
                                });
                                if (showable2.size() > 0) {
                                    contentView2.getJSInterface().callHighlightFootnoteMultiple(AppUtils.joinIterable(showable2, ";"), colorCode, highlightStyle2, true);
                                }
                            }
                        }

                        if (footnoteMode && translationWebView != null) {
                            if (translationWebView.getJSInterface() != null && !isDifferent) {
                                ArrayList<String> showable2 = CollectionUtils.filter(refs, new ObjectPredicate<String>() {
                                    @Override
                                    public boolean test(String item) {
                                        return ContentHelper.shouldShowTagWarning(ReaderFragment.this.mainActivity, item, "translation");
                                    }
                                });
                                if (showable2.size() > 0) {
                                    translationWebView.getJSInterface().callHighlightFootnoteMultiple(AppUtils.joinIterable(showable2, ";"), colorCode, highlightStyle2, true);
                                }
                            }
                        }

                    } else {
                        if (this.footnoteWebView != null)
                            //clear existing highlights on footnote web view
                            this.footnoteWebView.getJSInterface().callHighlightFootnote("xClear", "null", "null");
                        if (footnoteMode && contentView2 != null) {
                            if (contentView2.getJSInterface() != null)
                                contentView2.getJSInterface().callHighlightFootnote("xClear", "null", "null");
                        }
                        if (footnoteMode && translationWebView != null) {
                            if (translationWebView.getJSInterface() != null)
                                translationWebView.getJSInterface().callHighlightFootnote("xClear", "null", "null");
                        }
                    }
                } else {
                    if (!isDifferent) {
                        if (this.footnoteWebView != null)
                            //clear existing highlights on footnote web view
                            this.footnoteWebView.getJSInterface().callHighlightFootnote("xClear", "null", "null");
                        if (footnoteMode && contentView2 != null) {
                            if (contentView2.getJSInterface() != null)
                                contentView2.getJSInterface().callHighlightFootnote("xClear", "null", "null");
                        }
                        if (footnoteMode && translationWebView != null) {
                            if (translationWebView.getJSInterface() != null)
                                translationWebView.getJSInterface().callHighlightFootnote("xClear", "null", "null");
                        }
                    }
                }
            } else {
                //load the document the phrase belongs to
                String newId = LibraryDataStore.getPageIdByFilename(mainActivity, bookPrefix2+ ".xml");
                Phrase nestedPhrase = currentPhrase;
                String initialSectionId = nestedPhrase != null ? nestedPhrase.id : null;
                String search = getArguments().getString("wordsToHighlight");
                mainActivity.openDocument(newId, adjPhraseId, adjPhraseId, initialSectionId, search, false);
            }
        }
    }


    /**
     * Rebuilds the three title lines from pageInfo. It returns early without a container or page
     * info; in that case updateTitleViews is not called either.
     */
    public void updateHeader()  {

        if(contentContainer == null)
            return;

        if(pageInfo == null)
            return;

        // The title bar is hidden for 3-part or aux-panel layouts, for a single-phrase view with
        // hideTitle when autoOpen is off, and for a collapsed auto-advance view.
        if (is3Part || hasAuxPanel || (!autoOpen && !hasMultiplePhrases && hideTitle) || (autoAdvance && isCollapsed)) {
            contentContainer.findViewById(R.id.title_layout).setVisibility(View.GONE);
            if(contentContainer2 != null)
                contentContainer2.findViewById(R.id.title_layout).setVisibility(View.GONE);
        } else {

            final boolean boldTitle = this.boldTitle;
            // boldTitle chooses the Hebrew fields of pageInfo; otherwise the English fields are
            // used.
            String pageNumber = boldTitle ? pageInfo.origPageNumber : pageInfo.pageNumber;
            String tractate = boldTitle ? pageInfo.origTractate : pageInfo.tractate;
            String leftTitle = boldTitle ? pageInfo.origHalachaNbr : pageInfo.halachaNbr;
            String rightTitle = boldTitle ? pageInfo.origStandardVilnaPages : pageInfo.standardVilnaPages;
            String line1 = "";

            if(pageNumber != null) {
                pageNumber = pageNumber.replace("pg", "");
            }

            String tocName1 = currentValues.getAsString("toc_name1");
            String title1 = pageInfo.title;
            // The long header format is used on tablets or in landscape, unless compactTitle
            // forces the short one.
            boolean isLong = AlertHelper.isTablet(mainActivity) || mainActivity.orientation == Configuration.ORIENTATION_LANDSCAPE;
            if(compactTitle)
                isLong = false;
            if(title1 == null)
                title1 = "";
            if(tocName1 == null)
                tocName1 = "";
            if(tractate == null)
                tractate = "";
            if(pageNumber == null)
                pageNumber = "";

            // The vilna page is added in brackets only for Yerushalmi volumes with the moznaim
            // preference on. It goes before the page number for English LTR or Hebrew RTL, and
            // after it otherwise.
            if (!TextUtils.isEmpty(rightTitle) && LibraryDataStore.isYerushalmiVolume(mainActivity, AppState.getCurrentSku()) && PreferenceUtils.getPrefBoolean(mainActivity, R.string.key_preference_book_moznaim)) {
                //add vilna page number to yerushalmi
                if((!boldTitle && !isRightToLeft) || (boldTitle && isRightToLeft))
                    pageNumber = String.format("<font color=\"#666666\"><small>[%s]</small></font>&nbsp;&nbsp;%s", rightTitle, pageNumber);
                else
                    pageNumber = String.format("%s&nbsp;&nbsp;<font color=\"#666666\"><small>[%s]</small></font>", pageNumber, rightTitle);
            }

            String line2;
            if (!TextUtils.isEmpty(leftTitle)) {
                line2 = String.format("%s%s",
                        boldTitle ? (isLong ? ContentHelper.stringByReplacingContentTypesWithHebrew("halachaLong") :
                                ContentHelper.stringByReplacingContentTypesWithHebrew("halachaShort")) :
                                (isLong ? ContentHelper.stringByReplacingContentTypesWithEnglish("halachaLong") :
                                        ContentHelper.stringByReplacingContentTypesWithEnglish("halachaShort")),
                        leftTitle);
            } else {
                line2 = "";
            }

            if(hideTitle)
                pageNumber = "";

            //order page number and halacha by reading direction
            String secondText;
            String firstText;
            if (isRightToLeft) {
                secondText = !TextUtils.isEmpty(line2) ? line2 : "";
                firstText = pageNumber;
            } else {
                firstText = !TextUtils.isEmpty(line2) ? line2 : "";
                secondText = pageNumber;
            }
            // For an English title in day mode when not loading, the reading-order pair is used as
            // it is. The other branches swap or collapse line2 and pageNumber so that in RTL the
            // halacha ends up on the page-number side.
            if (!this.boldTitle && !isNightMode && !isLoading2) {
                line2 = firstText;
                pageNumber = secondText;
            } else if (!isRightToLeft) {
                if (TextUtils.isEmpty(line2))
                    line2 = "";
            } else if (!TextUtils.isEmpty(line2)) {
                String swap = pageNumber;
                pageNumber = line2;
                line2 = swap;
            } else {
                line2 = pageNumber;
                pageNumber = "";
            }

            //header line
            if(isLong) {
                if(this.boldTitle)
                    tractate = AppUtil.toUpperOrEmpty(String.format("%s    %s    %s", tocName1, title1, tractate));
                else
                    tractate = AppUtil.toUpperOrEmpty(String.format("%s    %s    %s", title1, tocName1, tractate));
            } else {
                if(!this.boldTitle && !AlertHelper.isTablet(mainActivity)) {
                    // On phones, an English title looks up a shortened form under "shorten" plus
                    // the TOC name. If the lookup comes back empty, the full name is kept.
                    String toc = ContentHelper.stringByReplacingContentTypesWithEnglish(String.format("shorten%s", tocName1));
                    if (!TextUtils.isEmpty(toc))
                        tocName1 = toc;
                }
                tractate = AppUtil.toUpperOrEmpty(String.format("%s    %s", tocName1, tractate));
            }

            // In auto-advance mode, the tractate line is replaced by a chapter or mishnah label
            // and the page number is cleared. Outside this mode, line1 simply takes line2.
            if(autoAdvance) {
                final String p = pageInfo.pageNumber;
                final String pp = AppUtils.nullSafeEquals(pageInfo.type, "introduction") ? String.format("%s ", pageInfo.chapterNbr) : "";
                if(!isNightMode && !this.boldTitle) {
                    String ptractate = pageInfo.tractate;
                    final String intro = AppUtils.nullSafeEquals(pageInfo.type, "introduction") ? String.format("%s ", pageInfo.chapterNbr) : "";
                    if(ptractate == null)
                        ptractate = "";
                    // A non-empty intro label produces a CHAPTER label. In landscape or on a
                    // tablet this is overwritten by the MISHNAH form, which uses the last ":" part
                    // of the English page, e.g. "3:4" gives "4".
                    tractate = !TextUtils.isEmpty(intro) && !intro.equals("0") ? String.format("%s CHAPTER %s%s", ptractate, pp, p) : AppUtil.toUpperOrEmpty(p);
                    if(AlertHelper.isTablet(mainActivity) || mainActivity.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        final String[] split = AppUtils.splitStringOrEmpty(p, ":");
                        final String statement = split.length > 0 ? split[(split.length-1)] : "";
                        tractate = AppUtil.toUpperOrEmpty(String.format("%s %s / MISHNAH %s", ptractate, tocName1, statement));
                    }
                }
                else {
                    final String ptractate = pageInfo.origTractate;
                    final String ppage = pageInfo.origChapterNbr;
                    final String ppagetitle = pageInfo.origChapterName;
                    final String pline = pageInfo.origStatementNbr;

                    final String ptractateL = ptractate != null ? ptractate : "";
                    final String ppageL = ppage != null ? ppage : "";
                    final String ppagetitleL = ppagetitle != null ? ppagetitle : "";
                    final String plineL = pline != null ? pline : "";
                    // A Hebrew chapter of "0" falls back to the English page, and a mishnah of "0"
                    // shows only the chapter. Introduction pages leave out the mishnah word.
                    if(ppageL.equals("0")) {
                        tractate = AppUtil.toUpperOrEmpty(String.format("%s %s", ptractateL, pageInfo.pageNumber));
                    } else if(plineL.equals("0")) {
                        tractate = AppUtil.toUpperOrEmpty(String.format("%s פרק %s", ptractateL, ppageL));
                    } else {
                        String shortTitle = AppUtil.toUpperOrEmpty(String.format("%s פרק %s / %s", ptractateL, ppageL, plineL));
                        tractate = !AlertHelper.isTablet(mainActivity) && mainActivity.orientation != Configuration.ORIENTATION_LANDSCAPE ? shortTitle
                                : AppUtil.toUpperOrEmpty(String.format("%s פרק %s: %s / %s %s", ptractateL, ppageL, ppagetitleL, (AppUtils.nullSafeEquals(pageInfo.type, "introduction") ? "" : "משנה"), plineL));
                    }
                }
                pageNumber = "";
            } else {
                line1 = line2;
            }

            Typeface typeface;
            if(this.boldTitle)
                typeface = mainActivity.loadTypeface("SHEAHB__.ttf");
            else
                typeface = mainActivity.loadTypeface("FrizQuadrataStd-Bold.otf");

            TextView titleView1 = this.contentContainer.findViewById(R.id.title_txt1);
            TextView titleView2 = this.contentContainer.findViewById(R.id.title_txt2);
            TextView titleView3 = this.contentContainer.findViewById(R.id.title_txt3);

            // The text is parsed as HTML only when it contains a font tag, which in this method
            // comes from the vilna bracket markup.
            if (titleView1 != null) {
                if (line1.contains("<font"))
                    titleView1.setText((AppUtil.fromHtmlText(line1, true)));
                else
                    titleView1.setText(line1);
                titleView1.setTypeface(typeface);
            }

            if (titleView2 != null) {
                if (pageNumber.contains("<font"))
                    titleView2.setText((AppUtil.fromHtmlText(pageNumber, true)));
                else
                    titleView2.setText(pageNumber);
                titleView2.setTypeface(typeface);
            }

            if (titleView3 != null) {
                titleView3.setText(tractate);
                titleView3.setTypeface(typeface);
            }
        }

        updateTitleViews();

    }


    public void showPhrase(Phrase phrase, boolean jumpTo, String section) {
        updateHighlights(phrase, jumpTo, false, section);
    }


    public void updateHighlights(Phrase highlightPhrase, boolean saveState, boolean skipHighlight, String selectedId)  {
        if (destroyed || getView() == null || (allPhrases == null)) {
            return;
        }

        boolean hasHL = false;

        if (footnoteMode || autoSelect) {
            if (highlightManager == null) {
                highlightManager = new PhraseHighlighter(this);
            }
            if (highlightPhrase != null && highlightPhrase.highlighted) {
                highlightManager.highlightPhraseDefault(highlightPhrase);
            } else {
                highlightManager.clearHighlights();
            }
            hasHL = true;
        }

        ArrayList ids = new ArrayList();
        ArrayList fids = new ArrayList(); // footnote ids, appended after the others
        Phrase relatedPhrase = null;
        String mefaresId = null;

        if (highlightPhrase != null && highlightPhrase.highlighted) {
            if (footnoteMode) {
                ids.add(highlightPhrase.id);
            }
            if ("elucidation".equals(highlightPhrase.kind)) {
                // elucidations get no extra handling
            }
            // BHT: If a footnote references the meforesh of that bhtcomm, then highlight that phrase too in HB
            if (highlightPhrase.id != null && highlightPhrase.id.contains("-isch-")) {
                String commId = null;

                if (allPhrases != null) {
                    // The break only leaves the inner loop, so scanning continues and the last
                    // matching reference in allPhrases determines commId.
                    for (Phrase p : (ArrayList<Phrase>) allPhrases) {
                        if (p != null && p.refs != null) {
                            for (FootnoteRef ref : (ArrayList<FootnoteRef>) p.refs) {
                                if (AppUtils.nullSafeEquals(ref.targetId, highlightPhrase.id) && ref.commentaryId != null) {
                                    commId = ref.commentaryId;
                                    break;
                                }
                            }
                        }
                    }
                }
                if (commId != null) {
                    String isid = null;
                    for (Phrase p : (ArrayList<Phrase>) allPhrases) {
                        if (p != null && p.refs != null) {
                            for (FootnoteRef ref : (ArrayList<FootnoteRef>) p.refs) {
                                if (AppUtils.nullSafeEquals(ref.commentaryId, commId) && AppUtils.nullSafeEquals(ref.type, "talmud")) {
                                    isid = ref.targetId;
                                    break;
                                }
                            }
                        }
                    }
                    // The talmud target id is only queued when the footnote view has a JS
                    // interface to receive it.
                    if (isid != null && footnoteWebView != null && footnoteWebView.getJSInterface() != null) {
                        ids.add(isid);
                    }
                }
            }
            // If this is a commentary, highlight the target (Hebrew) phrase
            if (AppUtils.nullSafeEquals(highlightPhrase.type, "talmud") || (footnoteMode && AppUtils.nullSafeEquals(highlightPhrase.type, "com-phrase"))) {
                relatedPhrase = highlightPhrase;
            }

            // Highlight parent phrases of any footnotes we find
            if (highlightPhrase != null && highlightPhrase.refs != null) {
                ArrayList footnoteRefs = highlightPhrase.refs;
                for (FootnoteRef fn : (ArrayList<FootnoteRef>) footnoteRefs) {
                    if (footnoteMode) {
                        if (fn.targetId != null) {
                            ids.add(fn.targetId);
                        }
                    }
                    // If this has a reference to a talmud phrase
                    // If the entire phrase is simply a Hebrew reference, it actually means we want to highlight target of the reference and not the reference itself.
                    if (fn.type != null && fn.type.equals("talmud")) {
                        // To figure out which phrase to highlight, we need to find the phrase that associates the talmud phrase with the key
                        for (Phrase phrase : (ArrayList<Phrase>) allPhrases) {
                            if (phrase.refs != null) {
                                for (FootnoteRef ref : (ArrayList<FootnoteRef>) phrase.refs) {
                                    // The loop keeps going after a match, so when several phrases
                                    // point at the same commentary, the last one in allPhrases
                                    // wins.
                                    boolean isSame = ref.commentaryId != null && fn.targetId != null && ref.commentaryId.equals(fn.targetId);
                                    if (isSame) {
                                        // this phrase refers to it.
                                        relatedPhrase = phrase;
                                    }
                                }
                            }
                        }
                        // For a "-cc-" phrase, use the phrase of its talmud reference instead
                        if (relatedPhrase != null && relatedPhrase.id != null && (relatedPhrase.id.contains("-cc-"))) {
                            Phrase bhtPhrase = null;
                            if (relatedPhrase.refs != null) {
                                for (FootnoteRef ref : (ArrayList<FootnoteRef>) relatedPhrase.refs) {
                                    // This throws a NullPointerException if a reference on a
                                    // "-cc-" phrase has a null type.
                                    if (ref.type.equals("talmud")) {
                                        bhtPhrase = findPhrase(ref.targetId);
                                    }
                                }
                            }
                            if (bhtPhrase != null) {
                                relatedPhrase = bhtPhrase;
                            }
                        }
                        // That phrase is what we want to highlight
                        if (relatedPhrase != null) {
                            relatedPhrase.highlighted = true;
                        }
                    } else if (fn.type != null && fn.type.equals("applinker")) {
                        // This ends the whole method, not just the loop: no highlights are pushed,
                        // no popup is shown and no state is saved for an application link.
                        return; // we should return here. this is a application link
                    }
                    else {
                        boolean isSimpleByRS = PreferenceUtils.getPrefBoolean(mainActivity, R.string.bht_simple_interpretation);
                        boolean isDetailedByRS = PreferenceUtils.getPrefBoolean(mainActivity, R.string.bht_detailed_interpretation);

                        ArrayList myFilteredList = new ArrayList();
                        for (Phrase ph : (ArrayList<Phrase>) allPhrases) {
                            if (AppUtils.nullSafeEquals(ph.id, fn.targetId)) {
                                myFilteredList.add(ph);
                            }
                        }
                        for (Phrase phrase1 : (ArrayList<Phrase>) myFilteredList) {
                            // With both interpretation preferences on, every phrase with a
                            // matching id is highlighted. With only one on, the choice depends on
                            // whether the reference type is rashi, tosefos or musaf_rashi.
                            if (isSimpleByRS && isDetailedByRS) {
                                phrase1.highlighted = true;
                                if (autoAdvance || footnoteMode) {
                                    if (phrase1.refs != null) {
                                        String[] targetComms = {"-rsh-", "-bht-", "-pirush-", "-isch-"};

                                        for (FootnoteRef fnref : (ArrayList<FootnoteRef>) phrase1.refs) {
                                            boolean matchedTarget = false;
                                            for (String target : targetComms) {
                                                if (fnref.commentaryId != null && fnref.commentaryId.contains(target)) {
                                                    Phrase foundPhrase = findPhrase(fnref.targetId);
                                                    if (foundPhrase != null && !TextUtils.isEmpty(foundPhrase.id)) {
                                                        foundPhrase.highlighted = true;
                                                        ids.add(foundPhrase.id);
                                                    } else if (foundPhrase == null) {
                                                        AppLog.debug("MainFragment", "not found");
                                                    }
                                                    matchedTarget = true;
                                                    break;
                                                }
                                            }
                                            // only references without a matching commentary fall back to the original
                                            if (!matchedTarget && "orig-sep".equals(fnref.role)) {
                                                Phrase foundPhrase = findPhrase(fn.targetId);
                                                if (foundPhrase != null && !TextUtils.isEmpty(foundPhrase.id)) {
                                                    foundPhrase.highlighted = true;
                                                    ids.add(foundPhrase.id);
                                                } else if (foundPhrase == null) {
                                                    AppLog.debug("MainFragment", "not found");
                                                }
                                            }
                                        }
                                    }
                                }
                            } else if (isSimpleByRS && (AppUtils.nullSafeEquals(fn.type, "rashi") || AppUtils.nullSafeEquals(fn.type, "tosefos") || AppUtils.nullSafeEquals(fn.type, "musaf_rashi"))) {
                                phrase1.highlighted = true;
                            } else if (isDetailedByRS && !(AppUtils.nullSafeEquals(fn.type, "rashi") || AppUtils.nullSafeEquals(fn.type, "tosefos") || AppUtils.nullSafeEquals(fn.type, "musaf_rashi"))) {
                                phrase1.highlighted = true;
                            }
                        }

                    }

                    if (AppUtils.nullSafeEquals(fn.role, "eng-sep")) {
                        boolean showEnglishTranslation = PreferenceUtils.getPrefBoolean(mainActivity, R.string.bht_english);
                        // The "-eng-" part of the target id is replaced with the current language
                        // code. For example "x-eng-5" with code "he" becomes "x-he-5".
                        String key2 = fn.targetId.replace("-eng-", String.format("-%s-", AppState.getLanguageCode(mainActivity)));
                        ArrayList filteredList = CollectionUtils.filter(footnotesList,
                                item -> matchesTranslationPhrase(key2, (Phrase) item));
                        Phrase f = filteredList.size() > 0 ? (Phrase) filteredList.get(0) : null;
                        if (f != null) {
                            f.highlighted = true;
                        }
                        if (showEnglishTranslation && f != null) {
                            for (FootnoteRef fng : (ArrayList<FootnoteRef>) f.refs) {
                                if (AppUtils.nullSafeEquals(fng.type, "footnote") || AppUtils.nullSafeEquals(fng.type, "footnotes")) {
                                    fids.add(fn.targetId);
                                }
                            }
                        }

                        String labelSearch = key2;
                        filteredList = CollectionUtils.filter(allPhrases,
                                item -> matchesPhraseId(labelSearch, (Phrase) item));
                        // Main phrases are searched first; footnotes are only searched when no
                        // main phrase matches.
                        if (filteredList.size() == 0) {
                            filteredList = CollectionUtils.filter(footnotesList,
                                    item -> matchesFootnoteId(labelSearch, (Phrase) item));
                        }

                        if (filteredList.size() > 0) {
                            Phrase p = (Phrase) filteredList.get(0);
                            // The anchor id is built from the phrase's anchorBase plus the
                            // "-anchor" suffix. For example anchorBase "p12" gives "p12-anchor".
                            String phraseId = String.format("%s-anchor", p.anchorBase);
                            mefaresId = ContentHelper.toggleOrgTag(mainActivity, phraseId, false);
                        }
                    }
                }
            }
        }

        if (highlightPhrase != null) {
            // Because && binds tighter than ||, this is true whenever footnoteMode is set, or when
            // autoAdvance is on for a "rav" phrase that has refs.
            if ((autoAdvance && highlightPhrase.type.equals("rav")) && (highlightPhrase.refs != null) || footnoteMode) {
                // Default highlight -- highlight the footnotes of the selected phrase as well
                if (highlightPhrase.refs != null) {
                    ArrayList footnoteRefs = highlightPhrase.refs;
                    for (FootnoteRef fn : (ArrayList<FootnoteRef>) footnoteRefs) {
                        Phrase footnotePhrase = findPhrase(fn.targetId);
                        if (footnotePhrase != null) {
                            // The selected phrase's highlight state is copied rather than set to
                            // true, so deselecting a phrase also clears its footnotes.
                            footnotePhrase.highlighted = highlightPhrase.highlighted;
                        }
                    }
                }

                // For a commentary, we actually want to highlight the target phrase, which is the phrase that REFERENCES our selectedPhrase
                for (Phrase phrase : (ArrayList<Phrase>) allPhrases) {
                    // Every phrase in allPhrases must have non-null refs here, or the loop throws.
                    for (FootnoteRef fn : (ArrayList<FootnoteRef>) phrase.refs) {
                        // Footnote of this phrase references our selectedPhrase
                        if (AppUtils.nullSafeEquals(fn.targetId, highlightPhrase.id)) {
                            phrase.highlighted = highlightPhrase.highlighted;
                            break;
                        }
                    }
                }

                // default highlight -- for footnotes attached to footnotes
                for (Phrase phrase : (ArrayList<Phrase>) footnotesList) {
                    // Every phrase in footnotesList must have non-null refs here, or the loop
                    // throws.
                    for (FootnoteRef fn : (ArrayList<FootnoteRef>) phrase.refs) {
                        // Footnote of this phrase references our selectedPhrase
                        if (AppUtils.nullSafeEquals(fn.targetId, highlightPhrase.id)) {
                            phrase.highlighted = highlightPhrase.highlighted;
                            break;
                        }
                    }
                }
            }
        }

        // Keep a list of phrases to scroll through
        ArrayList phrases = new ArrayList<Phrase>();
        Phrase firstPhrase = null;
        for (Phrase phrase : (ArrayList<Phrase>) allPhrases) {
            if (phrase.highlighted) {
                if (firstPhrase == null)
                    firstPhrase = phrase;
                phrases.add(phrase);
            }
        }

        // Parsed as (autoSelectFootnotes && forceReload) || footnoteMode.
        if (autoSelectFootnotes && forceReload || footnoteMode) {
            for (Phrase phrase : (ArrayList<Phrase>) footnotesList) {
                if (phrase.highlighted) {
                    phrases.add(phrase);
                }
            }
        }
        // Footnote ids are appended only after every other id, so they always come last in the
        // list passed to highlightPhrases.
        ids.addAll(fids);

        // remove duplicates
        ArrayList filteredIds = new ArrayList();
        for (String idt : (ArrayList<String>) ids) {
            if (!filteredIds.contains(idt)) {
                filteredIds.add(idt);
            }
        }

        // When there is no mefaresId from an "eng-sep" reference, the selected phrase id is used
        // instead. A "com-phrase" overrides it with the target of its last "com-phrase" role
        // reference.
        if (footnoteMode && AppState.isSampleUpdateNeeded(mainActivity)) {
            if (mefaresId == null && highlightPhrase != null) {
                mefaresId = highlightPhrase.id;
                if ("com-phrase".equals(highlightPhrase.type)){
                    for (FootnoteRef ref : (ArrayList<FootnoteRef>) highlightPhrase.refs) {
                        if ("com-phrase".equals(ref.role)) {
                            mefaresId = ref.targetId;
                        }
                    }
                }
            }

            String scrollId = (highlightPhrase == null) ? null : highlightPhrase.id;
            highlightPhrases(scrollId, mefaresId, filteredIds, hasHL);
        }
        // The plain phrase list is only shown when the PhraseHighlighter path above was skipped.
        if (contentView2 != null && !hasHL) {
            contentView2.showPhrases(phrases, null);
        }
        boolean quickScrollNeeedIt = relatedPhrase != null && !skipHighlight && shouldShowNavigation(null);
        if (quickScrollNeeedIt) {
            // The saved quick-scroll position is restored only when the panel is hidden, so a
            // panel that is already showing keeps its place.
            if (!draggablePanel.isShown()) {
                draggablePanel.restorePosition(AppState.getQuickScrollPos(), false, false);
            }
            draggablePanel.setVisibility(View.VISIBLE);
            draggablePanel.animate().alpha(1f).scaleX(1f).setListener(null);
        }

        // currentPhrase is overwritten with relatedPhrase here, and this can be null.
        currentPhrase = relatedPhrase;
        // keep the first element if the selected phrase is not on this page
        if (autoSelect && (firstPhrase != null && (highlightPhrase == null || !allPhrases.contains(highlightPhrase)))) {
            highlightPhrase = firstPhrase;
        }

        if (highlightPhrase != null && highlightPhrase.equals(currentPhrase)) {
            if (skipHighlight && !htmlPopUp.isShown()) {
                showPdfPopup(currentPhrase, true /*enabled*/, true /*proceed*/);

                if (contentView2 != null && contentView2 instanceof JsHighlightView && contentView2.getJSInterface() != null ) {
                    // The JS scroll is skipped for the "vilna" section.
                    if (!"vilna".equals(activeSection)) {
                        contentView2.getJSInterface().callScrollToPhrase(currentPhrase.id, true);
                    }
                }
            } else if (selectedId == null || !"vilna".equals(activeSection) || selectedId.equals(currentPhrase.id)) {
                showPopup(currentPhrase, true);
            }
        } else {
            if (highlightPhrase != null && contentView2 != null && contentView2 instanceof JsHighlightView && contentView2.getJSInterface() != null) {
                if (!"vilna".equals(activeSection))  {
                    contentView2.getJSInterface().callScrollToPhrase(highlightPhrase.id, true);
                }
            }
            showPopup(null, true);

        }

        // save the state
        if (saveState && currentPhrase != null) {
            scheduleSearch(AppState.getCurrentPageId(), bookId2, currentPhrase.translationId, currentPhrase.id, currentCommentId, true);

            AppState.setCurrentTranslationPhraseId(bookId2);
            AppState.setSelectedVilnaPhraseId(currentPhrase.id);
            AppState.setSelectedTranslationPhraseId(currentPhrase.translationId);
        }
    }


    /**
     * Runs once after load. Bookmark ids in the arguments are cleared after they are read, so
     * recreating the view does not repeat the jump. onStartupHighlightDone is called at the end of
     * every path except when the fragment is destroyed.
     */
    public void applyStartupHighlight() {
        if (destroyed) {
            return;
        }
        if (footnoteWebView != null && getArguments().getString("ARG_KEY_FN_BNH") != null) {
            Cursor c = mainActivity.getContentResolver().query(
                    DB_Bnh.BnhTable.BOOKMARK.getUri(),
                    null, "_id = ?", new String[]{getArguments().getString("ARG_KEY_FN_BNH")}, null);
            // The argument is cleared before the cursor is read, so a bookmark id that fails to
            // load is still consumed.
            getArguments().putString("ARG_KEY_FN_BNH", null);
            if (c != null && c.moveToFirst()) {
                BookmarkRecord fnBnh = new BookmarkRecord(c);
                if (fnBnh.location != null) {
                    highlightBookmark(fnBnh, (View) footnoteWebView);
                }
            }
            IoUtils.closeCursor(c);
        } else if (translationWebView != null && getArguments().getString("ARG_KEY_TRANSLATION_BNH") != null) {
            Cursor c = mainActivity.getContentResolver().query(
                    DB_Bnh.BnhTable.BOOKMARK.getUri(),
                    null, "_id = ?", new String[]{getArguments().getString("ARG_KEY_TRANSLATION_BNH")}, null);
            getArguments().putString("ARG_KEY_TRANSLATION_BNH", null);
            if (c != null && c.moveToFirst()) {
                final BookmarkRecord bnh2 = new BookmarkRecord(c);
                if (bnh2.location != null) {
                    // A 500 ms delay before highlighting in the translation view.
                    translationWebView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            highlightBookmark(bnh2, (View) translationWebView);
                        }
                    }, 500L);
                }
            }
            IoUtils.closeCursor(c);
        } else if (translationWebView != null && getArguments().getBoolean("highlightFirst")) {

                // highlight first phrase
                if (allPhrases != null) {
                    // The first "talmud" phrase is chosen. Every phrase must have a non-null type,
                    // or equals throws.
                    for (int i=0;i<allPhrases.size();i++) {
                        Phrase p = (Phrase) allPhrases.get(i);
                        if (p.type.equals("talmud")) {
                            currentPhrase = p;
                            break;
                        }
                    }
                }
                if (currentPhrase != null) {
                    currentPhrase.highlighted = true;
                    highlightPhrase(currentPhrase.translationId, false, true, false);
                }
        } else if (translationWebView != null && getArguments().getBoolean("highlightLast")) {

            if (allPhrases != null) {
                for (int i = allPhrases.size() - 1; i >= 0; i--) {
                    Phrase p = (Phrase) allPhrases.get(i);
                    if (p.type.equals("talmud")) {
                        currentPhrase = p;
                        break;
                    }
                }
            }
            // On a forced reload the last phrase is picked but not highlighted.
            if (currentPhrase != null && !forceReload) {
                currentPhrase.highlighted = true;
                highlightPhrase(currentPhrase.translationId, false, true, false);
            }
        } else if (translationWebView!=null) {
            String selectedId = AppState.getCurrentTranslationPhraseId();
            String scrollKey = AppState.getSelectedTranslationPhraseId();
            if (scrollKey != null) {
                Phrase selectedPhrase = findItemByKey(scrollKey);
                if (selectedPhrase != null) {
                    // Vilna phrases, and Hebrew phrases when boldTitle is off, scroll by their
                    // translation id. Other phrases scroll by their own id.
                    scrollKey = (selectedPhrase.id.contains("-vil-") || (!boldTitle && selectedPhrase.id.contains("-heb-"))) ? selectedPhrase.translationId : selectedPhrase.id;
                    if (scrollKey != null) {
                        pendingScroll = true;
                        highlightPhrase(scrollKey, false, true, false);
                    }
                } else {
                    pendingScroll = true;
                    highlightPhrase(scrollKey, false, true, false);
                }
            } else if (selectedId != null) {
                // A footnote id first scrolls the footnote view. It is then swapped for the
                // matching footnote's id when one is found.
                if (footnoteWebView != null && selectedId.contains("-fn-")) {
                    footnoteWebView.getJSInterface().callScrollToFootnote(selectedId, false);
                    Phrase f = findFootnoteById(selectedId);
                    if (f != null) {
                        selectedId = f.id;
                    }
                }
                pendingScroll = true;
                translationWebView.getJSInterface().callScrollToPhrase(selectedId, false /*highlight*/);

            } else if (footnotesList != null){
                if (footnotesList.size() > 0) {
                    Phrase selectedPhrase = (Phrase) footnotesList.get(0);
                    AppState.setCurrentTranslationPhraseId(selectedPhrase.id);
                }
            }
        }
        BookmarkRecord bnh;
        if (getArguments().getString("ARG_KEY_VILNA_BNH") != null) {
            Cursor c = mainActivity.getContentResolver().query(
                    DB_Bnh.BnhTable.BOOKMARK.getUri(),
                    null
                    , "_id = ?", new String[]{getArguments().getString("ARG_KEY_VILNA_BNH")}, null
            );
            getArguments().putString("ARG_KEY_VILNA_BNH", null);
            // Unlike the cursors above, this one is used without a null check.
            if (c.moveToFirst()) {
                bnh = new BookmarkRecord(c);
            } else {
                bnh = null;
            }
            c.close();
        } else {
            bnh = null;
        }
        if (bnh != null) {
            if (bnh.location != null && contentView2!=null) {
                if (hasCommentary && contentView2 instanceof VilnaPagingEpubWebView) {
                    ((VilnaPagingEpubWebView)contentView2).scrollToPhrase(bnh);
                } else {
                    BookmarkRecord finalBnh1 = bnh;
                    ((View)contentView2).post(() -> scrollToBookmark(finalBnh1));
                }
            }
        } else {
            String scrollKey = AppState.getSelectedVilnaPhraseId();
            String currentPhraseId = AppState.getChumashVerseId();
            boolean foundVerseId = false;
            boolean showOnlyStart = true;
            if (scrollKey == null && currentPhraseId != null && getArguments() != null) {
                showOnlyStart = getArguments().getBoolean("chumashHighlightVerse", false);
                boolean showOnlyEnd = getArguments().getBoolean("chumashHighlightVerseLast", false);
                String quickScrollType = AppState.getQuickScrollType();
                String scrollKey2 = currentPhraseId;
                ArrayList phrases = CollectionUtils.filter(allPhrases,
                        item -> matchesVerse(scrollKey2, quickScrollType, (Phrase) item));
                // Chooses the last matching verse phrase when chumashHighlightVerseLast is set,
                // and the first one otherwise. With no match it falls back to the raw verse id.
                scrollKey = phrases.size() > 0 ? ((Phrase) phrases.get(showOnlyEnd ? phrases.size() - 1 : 0)).id : currentPhraseId;
                foundVerseId = true;
            }
            if (scrollKey != null) {
                Phrase selectedPhrase = findItemByKey(scrollKey);
                if (selectedPhrase != null && showOnlyStart) {
                    selectedPhrase.highlighted = true;
                    // skipHighlight is passed true only when the key came from saved state rather
                    // than from the verse lookup.
                    updateHighlights(selectedPhrase, false, !foundVerseId, null);
                    if (foundVerseId && selectedPhrase.translationId != null) {
                        highlightPhrase(selectedPhrase.translationId, false, true, true);
                    }
                }
            } else if (getArguments().getBoolean("highlightFirst")) {
                if (allPhrases != null) {
                    for (int i=0;i<allPhrases.size();i++) {
                        Phrase p = (Phrase) allPhrases.get(i);
                        if (p.type.equals("talmud")) {
                            currentPhrase = p;
                            break;
                        }
                    }
                }
                if (currentPhrase != null) {
                    currentPhrase.highlighted = true;
                    showPhrase(currentPhrase, false, null);
                }

            } else if (getArguments().getBoolean("highlightLast")) {


                int index = 0;
                // highlight last phrase
                for (int i = allPhrases.size() - 1; i >= 0; i--) {
                    if (allPhrases != null) {
                        Phrase p = (Phrase) allPhrases.get(i);
                        if (p.type.equals("talmud")) {
                            currentPhrase = p;
                            index = i;
                            break;
                        }
                    }
                }
                // The last-phrase jump only happens on the first load. A forced reload asks the JS
                // side to test quick scroll instead of highlighting.
                if (currentPhrase != null && isFirstLoad) {
                    if (forceReload) {
                        contentView2.getJSInterface().callTestPhraseForQuickScroll(currentPhrase, index, false);
                    } else {
                        currentPhrase.highlighted = true;
                        showPhrase(currentPhrase, false, null);
                    }
                }

            } else if (allPhrases != null && allPhrases.size() > 0){
                // With no selection, the first phrase is recorded as the current Vilna phrase
                // without highlighting it.
                AppState.setCurrentVilnaPhraseId(((Phrase) allPhrases.get(0)).id);
            }
        }

        mainActivity.onStartupHighlightDone();
    }


	/**
	 * Refreshes the ribbon (bookmark marker) for what is on screen and, when doSave is true,
	 * toggles a bookmark over that range first. With commentary, null page bounds mean the range
	 * is unknown, so the epub JavaScript computes it and this method returns without querying
	 * bookmarks.
	 */
	public void updateRibbon(final String ribbonType, final boolean doSave,
			Integer startPage, Integer endPage) {

		// set up ribbon
		String pageIds = null;
		String rangeType = null;

		View targetView = null;
		if (hasCommentary) {
			targetView = pageTopView;
			if (startPage == null || endPage == null) {
				int scrollX = ((VilnaPagingEpubWebView) contentView2)
						.getScrollX();
				int divider = (int) ((VilnaPagingEpubWebView) contentView2)
						.getPageWidth();
				int scrollY = ((VilnaPagingEpubWebView) contentView2)
						.getScrollY();
				// The scroll offsets and page width are converted from pixels to dp before being
				// passed to JavaScript. The JavaScript side gets dp, not raw device pixels.
				scrollX = AppUtils.pxToDp(scrollX, mainActivity);
				divider = AppUtils.pxToDp(divider, mainActivity);
				scrollY = AppUtils.pxToDp(scrollY, mainActivity);
				contentView2.getJSInterface().callSetUpRibbonForEpub(scrollX,
						scrollY, divider, ribbonType, (doSave ? 1 : 0));
				return;
			} else if (startPage > -1 && endPage > -1) {
				if (!doSave) {
					String page = Integer.toString(startPage);
					scheduleSearch(AppState.getCurrentPageId(), page, page,
							page, currentCommentId, true);
				}
				// The page range is encoded as "start:end", for example pages 4 to 7 give "4:7"
				// with range type "P".
				pageIds = startPage + ":" + endPage;
				rangeType = "P";
			}
		} else if (ribbonType.equals("T")) {
			targetView = bodyView;
			ArrayList<Phrase> wordsOnPage = getWordsOnPage();
			String firstPhraseId = null;
			String lastPhraseId = null;
			if (wordsOnPage.size() > 0) {
				firstPhraseId = wordsOnPage.get(0).id;
				lastPhraseId = wordsOnPage.get(wordsOnPage.size() - 1).id;
			}
			if (!doSave)
				scheduleSearch(
						AppState.getCurrentPageId(),
						AppState.getCurrentTranslationPhraseId(),
						AppState.getSelectedTranslationPhraseId(),
						AppState.getSelectedVilnaPhraseId(), currentCommentId,
						true);
			if (firstPhraseId != null && lastPhraseId != null) {
				pageIds = firstPhraseId + ":" + lastPhraseId;
				// A page holding one phrase is stored as that bare id with type "single" rather
				// than "id:id". Two distinct phrases produce "first:last" with type "multiple".
				if (firstPhraseId.equals(lastPhraseId)) {
					rangeType = "single";
					pageIds = firstPhraseId;
				} else {
					rangeType = "multiple";
				}
			}
		} else {
			targetView = pageTopView;
		}
		// These are copied into finals because the anonymous task below can only capture
		// effectively final locals.
		final String id = pageIds;
		final String type = rangeType;
		final View target = targetView;
		new PriorityAsyncTask() {

			@Override
			protected Object doInBackground(Object... params) {
				// If no page is current, nothing is saved or looked up, and onResult then leaves
				// the marker untouched.
				if (AppState.getCurrentPageId() == null)
					return null;

				if (doSave) {
					BookmarkService.toggleBookmark(mainActivity,
							ReaderFragment.this, AppState.getCurrentPageId(),
							ribbonType, null, id, type);
				}

				// The page is queried again after the toggle, so the marker reflects the state
				// after saving.
				return BookmarkService.getBookmarksForPageRange(mainActivity,
						AppState.getCurrentPageId(), id, type, "R", null,
						ribbonType, true);
			}

			@Override
			protected void onResult(Object bookmarks$) {
				ArrayList bookmarks = (ArrayList) bookmarks$;
				if (bookmarks == null)
					return;

				if (target != null) {
					// Any bookmark in range shows the marker fully opaque at -100dp. None dims it
					// to 0.45 alpha and moves it to -120dp.
					if (bookmarks.size() > 0)
						target.animate()
								.alpha(1)
								.y(AppUtils.dpToPx(-100f,
										ReaderFragment.this.mainActivity));
					else
						target.animate()
								.alpha(0.45f)
								.y(AppUtils.dpToPx(-120f,
										ReaderFragment.this.mainActivity));
				}
			}
		}.execute((Void) null);
	}


	public boolean getPageTypeLabel(boolean branded) {
		if (branded)
			return PreferenceUtils.isPrefEqualTo(mainActivity,
					2131886902, 2131887060);
		else
			return PreferenceUtils.isPrefEqualTo(mainActivity,
					2131886932, 2131887060);
	}


	/**
	 * This returns the destroyed flag, so it is true after teardown rather than after loading.
	 */
	public boolean isLoaded() {
		return destroyed;
	}


	public void updateTitleViews() {
		if (headerView == null || pageInfo == null || hideTitle)
			return;

		TalmudParser.PageMeta meta = pageInfo;
		String tractate = meta.origTractate;
		String chapterNum = meta.origChapterNbr;
		String chapterName = meta.origChapterName;
		String statementNum = meta.origStatementNbr;

		String topText = "";
		String rightText = "";
		String leftText = "";

		// Title text is only built for volumes whose type is "mishnah". For every other volume all
		// three strings stay empty and the method returns before touching the views.
		if (autoAdvance) {
			topText = String.format("%s \u05e4\u05e8\u05e7 %s / %s", tractate,
					chapterNum, statementNum);
			// Tablets and landscape screens get the longer title that includes the chapter name,
			// unless the compact layout is active.
			if ((AlertHelper.isTablet(mainActivity)
					|| mainActivity.orientation == Configuration.ORIENTATION_LANDSCAPE)
					&& !compactZoom) {
				topText = String.format(
						"%s \u05e4\u05e8\u05e7 %s: %s / \u05de\u05e9\u05e0\u05d4 %s",
						tractate, chapterNum, chapterName, statementNum);
			}
		}

		if (TextUtils.isEmpty(topText) && TextUtils.isEmpty(leftText)
				&& TextUtils.isEmpty(rightText))
			return;

		Typeface cachedTypeface = mainActivity
				.getCachedTypeface("SHEAHB__.ttf");

		View title = headerView.findViewById(R.id.spacer);
		if (title != null)
			title.setVisibility(View.VISIBLE);
		TextView rightTitle = (TextView) headerView
				.findViewById(R.id.title_right);
		TextView leftTitle = (TextView) headerView.findViewById(R.id.title_left);
		TextView title2 = (TextView) headerView.findViewById(R.id.title_normal);

		if (rightTitle != null) {
			rightTitle.setText(rightText);
			rightTitle.setTypeface(cachedTypeface);
		}

		if (leftTitle != null) {
			leftTitle.setText(leftText);
			leftTitle.setTypeface(cachedTypeface);
		}

		if (title2 != null) {
			title2.setText(topText);
			title2.setTypeface(cachedTypeface);
		}
	}


	public boolean isShowingNotes() {
		return isMenuOpen;
	}


	/**
	 * Collects phrases whose metadata page matches currentPosition. Entries that fail to parse are
	 * logged and skipped, and a null metadata array yields an empty list.
	 */
	public ArrayList<Phrase> getWordsForCurrentPage() {

		ArrayList<String> phraseIds = new ArrayList<String>();
		ArrayList<Phrase> phrases = new ArrayList<Phrase>();

		try {
			if (metaDataJson == null)
				return phrases;

			for (int i = 0; i < metaDataJson.length(); i++) {
				JSONObject item;
				String id;
				int page;
				try {
					item = metaDataJson.getJSONObject(i);
					id = item.getString("id");
					page = item.getInt("page");
					PopUpView view = contentView2;
					// In a VilnaPagingWebView, metadata pages are shifted by the view's page count
					// before being compared with currentPosition.
					if (view instanceof VilnaPagingWebView)
						page += ((VilnaPagingWebView) view).getPageCount();

					if (page == currentPosition)
						phraseIds.add(id);

				} catch (JSONException e) {
					AppLog.error("MainFragment", e);
				}
			}
		} catch (Exception e) {
			AppLog.error("MainFragment", e);
		}

		// Ids with no matching phrase are dropped, so the result may be shorter than the id list.
		for (String phraseId : phraseIds) {
			Phrase phrase = findPhrase(phraseId);
			if (phrase != null)
				phrases.add(phrase);
		}

		return phrases;
	}


	/**
	 * Two-step lookup: find the phrases on the current page, then follow their "eng-sep" refs to
	 * the target phrases. The result holds the target phrases, not the page phrases.
	 */
	public ArrayList<Phrase> getEnglishSeparatedWords() {

		ArrayList<String> phraseIds = new ArrayList<String>();
		ArrayList<String> wordIds = new ArrayList<String>();
		ArrayList<Phrase> phrases = new ArrayList<Phrase>();

		if (chumashJson == null)
			return phrases;

		for (int i = 0; i < chumashJson.length(); i++) {
			JSONObject item;
			try {
				item = chumashJson.getJSONObject(i);
				String id = item.getString("id");
				int page = item.getInt("page");
				// When autoZoomEnabled is set and the translation view pages, page numbers are
				// offset by pageCount - 1. For example, page 2 with 5 pages compares as 6.
				if (autoZoomEnabled && translationWebView instanceof PagingWebView)
					page += ((PagingWebView) translationWebView).getPageCount() - 1;
				if (page == currentPage)
					phraseIds.add(id);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		for (String phraseId : phraseIds) {
			Phrase phrase = findPhrase(phraseId);
			if (phrase != null && phrase.refs != null)
				for (FootnoteRef item : (ArrayList<FootnoteRef>) phrase.refs) {
					if (AppUtils.nullSafeEqualsOrDefault(item.type, "eng-sep",
							false))
						wordIds.add(item.targetId);
				}
		}

		for (String phraseId : wordIds) {
			Phrase phrase = findPhrase(phraseId);
			if (phrase != null)
				phrases.add(phrase);
		}

		return phrases;
	}


	/**
	 * Unlike getEnglishSeparatedWords, page numbers are compared with currentPage here without any
	 * offset.
	 */
	public ArrayList<Phrase> getWordsOnPage() {

		ArrayList<String> phraseIds = new ArrayList<String>();
		ArrayList<Phrase> phrases = new ArrayList<Phrase>();

		if (chumashJson == null)
			return phrases;

		for (int i = 0; i < chumashJson.length(); i++) {
			JSONObject item;
			try {
				item = chumashJson.getJSONObject(i);
				String id = item.getString("id");
				int page = item.getInt("page");
				if (page == currentPage)
					phraseIds.add(id);
			} catch (JSONException e) {
				AppLog.logException(e);
			}
		}

		for (String phraseId : phraseIds) {
			Phrase phrase = findPhrase(phraseId);
			if (phrase != null)
				phrases.add(phrase);
		}

		return phrases;
	}


	@Override
	protected View onCreateManagedView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {

		// Every flag below is derived from the current page values, the fragment arguments and the
		// current volume. The layout choice further down depends on all of them, so they must be
		// set first.
		currentValues = mainActivity.getCurrentPage();

		appFilePath = getArguments().getString("app_xml");
		String pageViewFileType = getArguments().getString("type");
		String bookId = AppState.getCurrentSku();
		String volumeType = LibraryDataStore.getVolumeType(mainActivity,
				bookId);
		hasCommentary = AppUtils.nullSafeEquals(pageViewFileType, "xhtml");
		finishedLoading = AppUtils.nullSafeEquals(pageViewFileType, "pdf");
		isChumashSettings = AppUtils.nullSafeEquals(volumeType, "3part");
		hasNotes2 = AppUtils.nullSafeEquals(volumeType, "xhtml");
		autoAdvance = AppUtils.nullSafeEquals(volumeType, "mishnah");
		is3Part = AppUtils.nullSafeEquals(
				currentValues.getAsString("page_type"), "3part");
		showTranslation = AppState.isTanachVolume(mainActivity);
		hasTranslationPane = AppUtils.nullSafeEquals(
				currentValues.getAsString("page_type"), "reference");
		hideTitle = AppUtils.nullSafeEquals(
				currentValues.getAsString("page_type"),
				"introduction");

		inPreview = AppState.isDramebexOrTehillim(mainActivity);
		forceReload = AppState.isDramebexVolume(mainActivity);
		if (inPreview)
			autoSelect = LibraryDataStore.isInterlinearVolume(mainActivity,
					AppState.getCurrentSku());
		// hasCommentary2 is read after autoSelect, which is only assigned for Dramebex or Tehillim
		// volumes and otherwise keeps its prior value.
		hasCommentary2 = !autoSelect
				&& AppState.isDefaultLanguageOption(mainActivity);
		isBookletVolume = AppState.isTehillimVolume(mainActivity);
		isChumashPage = AppUtils.nullSafeEquals(
				currentValues.getAsString("page_type"), "chumash")
				|| AppUtils.nullSafeEquals(volumeType, "chumash");
		// Chumash pages read in Chumash mode: its stylesheet (chumash-original.xsl), settings and notes pane.
		footnoteMode = isChumashPage;
		// Only plain pages that match none of the special page or volume kinds count as
		// hasMultiplePhrases.
		hasMultiplePhrases = !is3Part && !hasCommentary && !hasTranslationPane
				&& !showTranslation && !isChumashPage && !autoAdvance
				&& !forceReload;
		boldTitle = AppState.isHebrewVolume(mainActivity);
		language2 = AppState.getLanguageCode(mainActivity);
		compactZoom = AppState.getMainFragmentLayout() == 3;
		isLoading2 = AppState.isVilnaVolume(AppState.getCurrentSku());
		isNightMode = AppState.isVmVolume(AppState.getCurrentSku());
		autoOpen = AppState.isHmVolume(AppState.getCurrentSku());
		hasNotes = AppState.isVcVolume(AppState.getCurrentSku());
		footnotesShown = AppState.isHcOrHsVolume(AppState.getCurrentSku());
		isCompact = autoOpen && appFilePath != null
				&& appFilePath.contains("-laws");
		hasAuxPanel = inPreview || showTranslation || isChumashPage;
		syncPopUpFlags();

		// Navigation or autoSelect mode disables compactZoom before isBackEnabled is derived. This
		// keeps the compact-specific branches below from applying.
		boolean scrollMode = isNavigationEnabled() || autoSelect;
		if (scrollMode)
			compactZoom = false;
		// The first matching branch wins. If no branch matches, isBackEnabled keeps its previous
		// value.
		if (hasAuxPanel && compactZoom)
			isBackEnabled = true;
		else if (inPreview)
			isBackEnabled = PreferenceUtils.getPrefBoolean(mainActivity,
					2131887339);
		else if (showTranslation)
			isBackEnabled = PreferenceUtils.getPrefBoolean(mainActivity,
					2131887341);
		else if (is3Part) {
			if (compactZoom)
				isBackEnabled = true;
			else
				isBackEnabled = PreferenceUtils.getPrefBoolean(mainActivity,
						2131887342);
		} else if (isChumashPage)
			isBackEnabled = true;
		else if (hasMultiplePhrases)
			isBackEnabled = PreferenceUtils.getPrefBoolean(mainActivity,
					2131887340);

		View rootView;
		int layoutResourceId;
		// These page kinds always use the single-pane layouts and force compactZoom off, even if
		// it was set above.
		if (finishedLoading || hasCommentary || hasTranslationPane
				|| hideTitle || isLoading2 || isNightMode || isCompact) {
			compactZoom = false;
			layoutResourceId = !hasAuxPanel ? 2131492984 : 2131492985;
		} else if (compactZoom) {
			// Compact landscape has separate layouts with and without the aux panel. Compact
			// portrait uses one layout regardless.
			if (mainActivity.orientation == Configuration.ORIENTATION_LANDSCAPE)
				if (hasAuxPanel)
					layoutResourceId = 2131492987;
				else
					layoutResourceId = 2131492986;
			else
				layoutResourceId = 2131492988;
		} else if (hasAuxPanel)
			layoutResourceId = 2131492983;
		else
			layoutResourceId = 2131492982;

		rootView = inflater.inflate(layoutResourceId, container, false);

		// The first preference decides which sidebar fragment is opened and which panel layout is
		// inflated. The second decides whether that layout goes into the sidebar_menu frame or the
		// translation_sidebar frame.
		if (hasAuxPanel) {
			int key = showTranslation || isChumashPage ? 2131887192
					: 2131887191;
			String preferenceValue = PreferenceUtils.getPrefString(mainActivity,
					key);
			int slotIdOfNavPanel;
			if (preferenceValue.equals(mainActivity.getString(2131887082))) {
				Bundle args = null;
				mainActivity.openFragmentInSlot(SidebarTocFragment.class, args,
						false, false, false, false);
				slotIdOfNavPanel = 2131492991;
			} else {
				mainActivity.openFragmentInSlot(null, null, false, false,
						false, true);
				slotIdOfNavPanel = 2131492992;
			}

			key = showTranslation || isChumashPage ? 2131887194 : 2131887193;
			preferenceValue = PreferenceUtils.getPrefString(mainActivity, key);
			if (preferenceValue.equals(mainActivity.getString(2131887083))) {
				inflater.inflate(slotIdOfNavPanel,
						(FrameLayout) rootView.findViewById(R.id.sidebar_menu),
						true);
			} else
				inflater.inflate(slotIdOfNavPanel, (FrameLayout) rootView
						.findViewById(R.id.translation_sidebar), true);

		}

		return rootView;
	}


	public boolean isFlagged() {
		return isRightToLeft;
	}


	/**
	 * Syncs both learning-plan checkboxes with the plan items for the current file. The file key
	 * is the filename with ".xml" removed, and the checkboxes are left untouched when there are no
	 * upcoming items.
	 */
	public void setupBookmarkCheckbox() {
		String currentFile = currentValues.getAsString("filename")
				.replace(".xml", "");
		final LearningPlanHelper learningPlanHelper = LearningPlanHelper
				.getInstance(mainActivity, LibraryDataStore.isYerushalmiVolume(mainActivity, AppState.getCurrentSku()));
		final ArrayList planItems = learningPlanHelper
				.findPlanItemsByFile(currentFile);

		boolean notPlanned = true;
		if (learningPlanHelper.hasUpcomingItems(currentFile, planItems)) {
			notPlanned = false;
			if (learningPlanHelper.allCompleted(currentFile, planItems)) {
				learningPlanCheckbox.setChecked(true);
				learningPlanCheckbox2.setChecked(true);
			} else {
				learningPlanCheckbox.setChecked(false);
				learningPlanCheckbox2.setChecked(false);
				// Only the first checkbox gets the per-item tint.
				learningPlanCheckbox.updateTintFromList(planItems);
			}
		}

		View.OnClickListener clickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				handleSelection(learningPlanHelper, planItems);
			}
		};

		learningPlanCheckbox.setOnClickListener(clickListener);
		learningPlanCheckbox2.setOnClickListener(clickListener);

		// bookmarked ends up true exactly when the file has upcoming plan items.
		bookmarked = !notPlanned;
		updateLayout();
	}


	@Override
	public void onFirstShow() {
		super.onFirstShow();

		// In compact mode the fragment immediately reopens itself with the same arguments instead
		// of configuring the buttons.
		if (compactZoom) {
			navigateTo(ReaderFragment.class, getArguments());
		} else {
			if (!isMenuVisible)
				return;

			// Rooted devices get the landscape button set regardless of orientation.
			if (mainActivity.isDeviceRooted() || mainActivity.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				closeButton.setVisibility(View.VISIBLE);
				nextButton.setVisibility(View.VISIBLE);
				if (bookmarkButton2 != null) {
					bookmarkButton2.setVisibility(View.VISIBLE);
					actionButton2.setVisibility(View.GONE);
				}
				if (bookmarkButton != null)
					bookmarkButton.setVisibility(View.VISIBLE);
			} else {
				closeButton.setVisibility(View.GONE);
				nextButton.setVisibility(View.GONE);
				if (bookmarkButton2 != null) {
					bookmarkButton2.setVisibility(View.GONE);
					actionButton2.setVisibility(View.VISIBLE);
				}
				if (bookmarkButton != null)
					bookmarkButton.setVisibility(View.GONE);
			}

			if (actionButton3 != null) {
				if (mainActivity.orientation == Configuration.ORIENTATION_LANDSCAPE
						&& !finishedLoading && !hasCommentary && !isLoading2
						&& !isNightMode && !hasNotes
						&& !isNavigationEnabled() && !autoSelect) {
					actionButton3.setVisibility(View.VISIBLE);
				} else if (is3Part || autoAdvance)
					;
				else
					actionButton3.setVisibility(View.GONE);
			}

			if (contentView2 != null) {
				// The render listener is a one-shot. It clears itself after its first call so that
				// the restore and JavaScript page calculation do not run again.
				contentView2.setOnRenderListener(new ViewClickListener() {

					@Override
					public void onClick(View view) {
						// A render may arrive after teardown, and this guard avoids touching views
						// that are gone.
						if (destroyed || getView() == null)
							return;

						if (htmlPopUp != null) {
							htmlPopUp.goBackIfAllowed();
						}
						if (draggablePanel != null)
							draggablePanel.setPosition(AppState.getQuickScrollPos(), false,
									shouldShowNavigation(null));
						if (bannerHolder != null)
							bannerHolder.getDraggableLayout().setPosition(
									AppState.getQuickSettingsPos(), false, true);
						if (loadingView != null)
							loadingView.setVisibility(View.GONE);
						if (contentView2 instanceof VilnaPagingWebView)
							contentView2.getJSInterface()
									.callDeterminePagesForPhrases();

						if (contentView2 != null)
							contentView2.setOnRenderListener(null);
					}
				});

			}

			if (translationWebView != null) {
				translationWebView.setOnRenderListener(new ViewClickListener() {

					@Override
					public void onClick(View view) {
						if (destroyed || getView() == null)
							return;

						if (secondaryPopUp != null) {
							secondaryPopUp.goBackIfAllowed();
						}
						dividerView.setVisibility(View.GONE);
						translationWebView.getJSInterface()
								.callDeterminePagesForPhrases();

						translationWebView.setOnRenderListener(null);
					}
				});
			}

			updateHeader();
		}
		updateLayout();
	}


	@Override
	protected void onRestoreManagedState(Bundle savedInstanceState,
			CustomManagedFragment.StateFlags flags) {
		super.onRestoreManagedState(savedInstanceState, flags);
		// All transient flags are reset because a restored instance may carry values from before.
		destroyed = false;
		isFirstLoad = false;
		contentReady = false;
		hasNextPage = false;
		isNavigating = false;
		isAutoScroll = false;
		isLoading = false;
		canToggleNightMode = false;
		isMenuVisible = false;

		// The compact layout is only kept in landscape. In portrait the saved layout is reset to 0
		// and the fragment reopens itself, skipping all binding below.
		if (!finishedLoading && !is3Part && !autoAdvance && compactZoom
				&& mainActivity.orientation != Configuration.ORIENTATION_LANDSCAPE) {
			AppState.setMainFragmentLayout(0);
			navigateTo(ReaderFragment.class, getArguments());
			return;
		}

		// Views must be bound before the progress callbacks and listeners below use them.
		bindViews();

		if (progressBar != null)
			progressBar.setSmoothProgressDrawableCallbacks(new SmoothProgressDrawable.Callbacks() {

				@Override
				public void onStart() {
					if (progressBar != null)
						progressBar.setVisibility(View.VISIBLE);
				}

				@Override
				public void onStop() {
					if (progressBar != null)
						progressBar.setVisibility(View.GONE);
				}
			});
		bindClickListeners();
		observeDownloads();
		configureLayout();
		setToggleBackground(AppState.getColorCodeMode());
		setupDraggablePanel();

		// Fullscreen applies only when the argument is present and true.
		if (getArguments() != null
				&& getArguments().containsKey("ARG_KEY_FULLSCREEN")
				&& getArguments().getBoolean("ARG_KEY_FULLSCREEN"))
			toggleToolbar(false);
		ContentHelper.clearCaches();
		subscribeToNavigation();
		setupSecondaryPanel();
	}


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
                htmlPopUp.setHidden(true);
            }
            if (secondaryPopUp != null) {
                secondaryPopUp.setHidden(true);
            }
            if (htmlPopUp2 != null) {
                htmlPopUp2.setHidden(true);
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
        ArrayList highlights = BookmarkService.getBookmarksForPageRange(this.mainActivity, id, actualRef, mode, "H", null, viewToken, true);
        ArrayList notes = BookmarkService.getBookmarksForPageRange(this.mainActivity, id, actualRef, mode, "B", null, viewToken, true);
        ArrayList insights = BookmarkService.getBookmarksForPageRange(this.mainActivity, id, actualRef, mode, "N", null, viewToken, true);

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
                subMenu.add(3, intId, 0, ((BookmarkRecord) insights.get(intId)).text);
            }
        }

        if (notes.size() == 1) {
            menu.getMenu().add(0, 4, 0, R.string.Bookmark);
        } else if (notes.size() > 1) {
            // Several bookmarks go into a submenu in group 2, indexed the same way into notes.
            Menu subMenu = menu.getMenu().addSubMenu(R.string.Bookmark);

            for (intId = 0; intId < notes.size(); intId++) {
                subMenu.add(2, intId, 0, ((BookmarkRecord) notes.get(intId)).text);
            }
        }

        menu.getMenu().add(0, 6, 0, R.string.NotesAddAction);
        menu.getMenu().add(0, 5, 0, R.string.HighlightPhrase);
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
        // Copying and sharing with the citation apply only to the original text, and only while one of these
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
                                  String title, BookmarkRecord bookmark, String sectionId,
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
                    // The PDF page scrolls so the pop-up fits; y follows by the distance scrolled.
                    Integer vilnaPdfY = vilnaAnchor.scrollVertically(y + h, (int) top);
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
                title, bookmark, edit, asPageListener(anchor), run);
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


	public void selectPhraseAt(final int MESSAGE_ID)
		{
		// Each call stamps a new bookmarkId from the clock, even when neither guard below lets the
		// phrase be shown.
		awaitingLoad = false;
		bookmarkId = System.currentTimeMillis();
		if (canToggleNightMode)
			{
			// destroyed is set in onDestroyView, so no phrase is selected once the views are gone.
			// MESSAGE_ID must be a valid index into allPhrases.
			if (!destroyed)
				{
				currentPhrase = (Phrase) allPhrases.get(MESSAGE_ID);
				currentPhrase.selected = true;
				showPhrase(currentPhrase,true,null);
				highlightPhrase(currentPhrase.highlightId,true,false,true);
				}
			}
		}


	public void showPdfImage(Bitmap bitmap, int page)
		{
		if (bitmap != null)
			{
			try
				{
				imageView.setImageBitmap(bitmap);
				imageView.setBackgroundColor(page);
				headerView2.setVisibility(View.VISIBLE);
				}
			catch (Exception ex)
				{
				AppLog.error("MainFragment",ex);
				}
			}
		}


	public String buildShareText(String sourceId, String startOffset, String endOffset, String selectionType, String elementClass, String startPhraseId, String endPhraseId)
		{
		String text;
		// In autoAdvance mode, sources whose id has no "-rav" are shared as a single phrase: the
		// start phrase id stands in for the end phrase and the source.
		if (autoAdvance && !sourceId.contains("-rav"))
			{
			text = ContentHelper.getSelectionText(this,mainActivity,startPhraseId,startPhraseId,startOffset,endOffset,startPhraseId,"single","orig-statement",false);
			}
		else if (!forceReload && !showTranslation)
			{
			// Only this branch keeps the caller's full range, selection type and element class.
			text = ContentHelper.getSelectionText(this,mainActivity,startPhraseId,endPhraseId,startOffset,endOffset,sourceId,selectionType,elementClass,false);
			}
		else
			{
			text = ContentHelper.getSelectionText(this,mainActivity,startPhraseId,startPhraseId,startOffset,endOffset,startPhraseId,"single","orig-statement-para",false);
			}
		if (text != null)
			{
			String title;
			if (autoAdvance)
				{
				String first = null;
				String second = null;
				// two-digit numbers at fixed positions of a 20 character reference
				if (phraseRef != null && phraseRef.length() == 20)
					{
					// For a 20-character reference, characters 11–12 and 14–15 become the two
					// numbers in "name first:second". Parsing drops leading zeros, so "05" becomes
					// 5.
					first = phraseRef.substring(11,13);
					second = phraseRef.substring(14,16);
					}
				title = String.format("%s %s:%s",pageInfo.tractate,Integer.toString(NumberUtils.parseInt(first)),Integer.toString(NumberUtils.parseInt(second)));
				}
			else if (hasMultiplePhrases)
				{
				ContentValues values = LibraryDataStore.getVolumeById(mainActivity,AppState.getCurrentSku());
				// The "pg" text is removed from the page name before it goes into the title.
				String page = currentValues.getAsString("toc_name2").replace("pg","");
				title = String.format("%s %s %s",values.getAsString("tractate_name"),values.getAsString("tractate_volume"),page);
				// When the start phrase is not of type "talmud", the selection text built with the
				// last argument true goes on the line above the plain text.
				if (findPhrase(startPhraseId) != null && !AppUtils.nullSafeEquals(findPhrase(startPhraseId).type,"talmud"))
					{
					text = String.format("%s\n%s",ContentHelper.getSelectionText(this,mainActivity,startPhraseId,endPhraseId,startOffset,endOffset,sourceId,selectionType,elementClass,true),text);
					}
				}
			else
				{
				title = String.format("%s %s %s",LibraryDataStore.getVolumeById(mainActivity,AppState.getCurrentSku()).getAsString("tractate_name"),currentValues.getAsString("toc_name1"),currentValues.getAsString("toc_name2"));
				}
			// The title heads the text only when some text was found; a null text skips the title
			// and the footer.
			text = String.format("%s:\n%s",title,text);
			}
		// The reader line and book link are added only to non-empty text. An empty string or null
		// is returned as it is.
		return !TextUtils.isEmpty(text)
				? String.format("%s\nFrom the Sample Books Reader\n%s",text,String.format("https://books.sample-press.example/Books/%s.html",bookId)) : text;
		}


	void showPopup(final Phrase phrase, final boolean force)
		{
		// The popup-lock state is passed on as the third argument of showPdfPopup.
		boolean useNight = AppState.isPopupLocked();
		showPdfPopup(phrase,force,useNight);
		}


	void showPdfPopup(Phrase phrase, boolean b, boolean useNight)
		{
		AppLog.verbose("showing pdf pop up");
		// With both forceReload and hasCommentary2 set, no popup is shown or hidden.
		if (forceReload && hasCommentary2)
			{
			return;
			}
		if (getView() != null && htmlPopUp != null)
			{
			Phrase p2 = null;
			// While loading or in night mode, the phrase pairs with itself. Otherwise the paired
			// phrase is looked up in footnotesList through the phrase's references.
			if (!isLoading2 && !isNightMode)
				{
				FootnoteRef ref = null;
				FootnoteRef ref2 = null;
				if (phrase != null && phrase.refs != null)
					{
					// The loop does not stop at a match, so the last "eng-sep" label and the last
					// "com-phrase" kind in refs are the ones kept.
					for (FootnoteRef r : (ArrayList<FootnoteRef>) phrase.refs)
						{
						if (AppUtils.nullSafeEquals(r.label,"eng-sep"))
							ref2 = r;
						if (AppUtils.nullSafeEquals(r.kind,"com-phrase"))
							ref = r;
						}
					}
				// A reference labelled "eng-sep" takes precedence over a "com-phrase" one. If
				// neither is present, p2 stays null.
				if (ref2 != null)
					{
					for (Phrase p : (ArrayList<Phrase>) footnotesList)
						{
						// A footnote matches on either the reference's refId or its altId. The
						// first match in list order wins.
						if (((p.id != null && ref2.refId != null && p.id.equals(ref2.refId)) || (p.id != null && ref2.altId != null && p.id.equals(ref2.altId))))
							{
							p2 = p;
							break;
							}
						}
					}
				else if (ref != null)
					{
					for (Phrase p : (ArrayList<Phrase>) footnotesList)
						{
						if (((p.id != null && ref.refId != null && p.id.equals(ref.refId)) || (p.id != null && ref.altId != null && p.id.equals(ref.altId))))
							{
							p2 = p;
							break;
							}
						}
					}
				}
			else
				{
				p2 = phrase;
				}
			if (phrase != null)
				{
				// When showPhraseView returns false, the content view is scrolled to the phrase
				// instead.
				if (!htmlPopUp.showPhraseView(this,phrase,p2,b,useNight,asPageListener(contentView2),false,false))
					{
					if (contentView2 != null && contentView2.getJSInterface() != null)
						contentView2.getJSInterface().callScrollToPhrase(phrase.id,true);
					}
				}
			else
				{
				// A null phrase hides a popup that is showing.
				if (htmlPopUp != null && htmlPopUp.isShown())
					{
					htmlPopUp.hide2();
					}
				}
			}
		}


	public ArrayList getPhrases()
		{
		// While isLoading2 is set, callers get null rather than a list that may be incomplete.
		if (isLoading2)
			{
			return null;
			}
		return footnotesList;
		}


	@Override
	public String getScreenName()
		{
		return "MainFragment";
		}


	public void showOverlay()
		{
		View loading = loadingView;
		if (loading != null)
			{
			loading.setVisibility(View.VISIBLE);
			}
		}


	public void clearPhraseSelection()
		{
		if (contentView2 != null)
			{
			contentView2.reset();
			}
		// Both phrase lists are cleared, so only the phrase selected next stays marked.
		if (allPhrases != null)
			{
			for (Phrase p : (ArrayList<Phrase>) allPhrases) p.selected = false;
			}
		if (footnotesList != null)
			{
			for (Phrase p : (ArrayList<Phrase>) footnotesList) p.selected = false;
			}
		}


	public void openPhrase(Phrase phrase)
		{
		if (phrase == null)
			{
			return;
			}
		// Opening a phrase directly releases the popup lock before the selection is redrawn.
		AppState.setPopupLocked(false);
		imageNavUp.setImageResource(2131231080);
		clearPhraseSelection();
		phrase.selected = true;
		showPhrase(phrase,true,null);
		// pendingScroll is set after the phrase is shown.
		pendingScroll = true;
		if (currentPhrase != null)
			{
			// The highlight follows currentPhrase, not the phrase just opened. With no current
			// phrase, highlighting is cleared.
			highlightPhrase(currentPhrase.highlightId,true,false,true);
			}
		else
			{
			highlightPhrase(null,false,false,true);
			}
		}


	public void showPhraseWeb(Phrase phrase)
		{
		if (phrase == null)
			{
			return;
			}
		clearPhraseSelection();
		phrase.selected = true;
		updateHighlights(phrase, true, true, null);
		pendingScroll = true;
		if (currentPhrase != null)
			{
			highlightPhrase(currentPhrase.highlightId,true,false,true);
			}
		else
			{
			highlightPhrase(null,false,false,true);
			}
		}


	public XPathQuery.XmlDocument getBookIndex()
		{
		// The book XML is parsed lazily, once. A failed parse leaves xml null, so the next call
		// tries again.
		if (xml==null && appXml != null)
			{
			try
				{
				xml = XPathQuery.parseXml(appXml);
				}
			catch (Exception ex)
				{
				AppLog.error("MainFragment",ex);
				}
			}
		return xml;
		}


	public void scrollToPhrase(final CustomWebView src2, final String newId, final int MESSAGE_ID)
		{
		if (!TextUtils.isEmpty(newId) && src2 != null && contentView2 != null && translationWebView != null)
			{
			Phrase oldPhrase = findPhrase(newId);
			if (oldPhrase == null)
				{
				return;
				}
			String id3 = null;
			if (oldPhrase.refs != null)
				{
				for (FootnoteRef ref : (ArrayList<FootnoteRef>) oldPhrase.refs)
					{
					if (AppUtils.nullSafeEquals(ref.kind,"eng-sep"))
						{
						id3 = ref.refId;
						break;
						}
					}
				}
			else
				{
				AppLog.debug("MainFragment","Phrase with no references!");
				}
			// When autoSelect is on and no "eng-sep" reference exists, the phrase's section is
			// used as the scroll target.
			if (autoSelect && id3 == null)
				{
				if (oldPhrase.sectionId != null)
					{
					Phrase p = findSectionById(oldPhrase.sectionId);
					if (p != null)
						{
						id3 = p.id;
						}
					}
				}

			// PagingWebView pages rather than scrolls, so it gets no offset. For other views, the
			// offset is MESSAGE_ID minus the current scroll in dp. For example, MESSAGE_ID 300
			// with a 120 dp scroll gives 180.
			int offset = (src2 instanceof PagingWebView) ? 0 : MESSAGE_ID - AppUtils.pxToDp(src2.getScrollY(),mainActivity);
			if (id3 != null)
				{
				// Scrolling in one pane moves the other pane to the matching phrase. Each
				// direction needs its own scrolling flag.
				if (isScrolling2 && src2.equals(translationWebView))
					{
					if (contentView2 instanceof JsHighlightView)
						{
						contentView2.getJSInterface().callScrollToPhrase(id3,true,offset);
						}
					}
				else if (isScrolling && src2.equals(contentView2))
					{
					translationWebView.getJSInterface().callScrollToPhrase(id3,true,offset);
					}
				}

			if (allPhrases == null)
				{
				return;
				}
			int pos = allPhrases.indexOf(oldPhrase);
			// A phrase absent from allPhrases comes from the translation side, so the two ids are
			// stored swapped.
			if (pos == -1)
				{
				AppState.setCurrentVilnaPhraseId(id3);
				AppState.setCurrentTranslationPhraseId(newId);
				}
			else
				{
				AppState.setCurrentVilnaPhraseId(newId);
				AppState.setCurrentTranslationPhraseId(id3);
				}
			mainActivity.onCurrentPhraseChanged();
			if (footnoteWebView != null)
				{
				String currentPhraseId = null;
				// The Vilna list is searched only when autoSelect is on and lastRef is "regular".
				// Otherwise the translation list is searched.
				boolean useVilna = autoSelect && (lastRef != null && lastRef.equals("regular"));

				Phrase x = findPhrase(useVilna ? AppState.getCurrentVilnaPhraseId() : AppState.getCurrentTranslationPhraseId());
				boolean b = false;
				if (useVilna)
					{
					pos = allPhrases.indexOf(x);
					b = true;
					}
				else
					{
					pos = footnotesList.indexOf(x);
					b = false;
					}

				if (pos >= 0)
					{
					ArrayList<Phrase> items = null;
					if (b)
						{
						items = allPhrases;
						}
					else
						{
						items = footnotesList;
						}

					// The search walks forward from the current phrase. The first phrase after it
					// that carries a footnote reference sets the notes scroll target.
					for (int i = pos; i < items.size(); i++)
						{
						Phrase p = items.get(i);
						if (p.refs != null)
							{
							for (FootnoteRef ref : (ArrayList<FootnoteRef>) p.refs)
								{
								// In footnoteMode, when AppState.isSampleUpdateNeeded is true, the
								// target is the anchor of the phrase named by the "eng-sep"
								// reference. Otherwise it is a reference labelled "footnote" or
								// "footnotes".
								if ((footnoteMode && AppState.isSampleUpdateNeeded(mainActivity)))
									{
									if ("eng-sep".equals(ref.kind))
										{
										currentPhraseId = findPhrase(ref.refId).anchorBase;
										break;
										}
									}
								else if (AppUtils.nullSafeEquals(ref.label,"footnote") || AppUtils.nullSafeEquals(ref.label,"footnotes"))
									{
									currentPhraseId = ref.refId;
									break;
									}
								}
							}
						if (currentPhraseId != null)
							{
							break;
							}
						}

					if (currentPhraseId != null)
						{
						// Notes are scrolled to the anchor element. For example, "fn12" becomes
						// "fn12-anchor".
						currentPhraseId = String.format("%s-anchor",currentPhraseId);
						if (footnoteWebView != null && footnoteWebView.getJSInterface() != null)
							{
							footnoteWebView.getJSInterface().callScrollToPhrase(currentPhraseId,false,false);
							}
						}
					}
				}
			}
		}


	public String getBookPath()
		{
		return appXml;
		}


	public boolean isTranslationVisible(String type)
		{
		if (hasMultiplePhrases)
			{
			return true;
			}

		if (autoAdvance)
			{
			return true;
			}

		if (is3Part)
			{
			return true;
			}

		if (footnoteMode)
			{
			if ("translation".equals(type) && compactZoom)
				{
				return true;
				}
			}
		return false;
		}


	public void toggleToolbar(boolean animate)
		{
		// The toolbar slides over 600 ms, or at once when animate is false.
		int d = 600;
		if (!animate)
			{
			d = 0;
			}
		if (fullscreen==false)
			{
			// Hiding is skipped entirely when that preference is off, and fullscreen then stays
			// false.
			if (!PreferenceUtils.getPrefBoolean(mainActivity, 2131887162))
				{
				return;
				}
			final View buttonToolbar = findViewByIdSafe(R.id.header);
			// Moving the toolbar to minus its own height places it just above the top edge. In
			// preview, when the stored preference matches the given string, it moves down by its
			// height instead.
			int srcPos = -buttonToolbar.getHeight();
			int dstPos = srcPos;
			if (inPreview && AppUtils.nullSafeEquals(PreferenceManager.getDefaultSharedPreferences(mainActivity).getString(mainActivity.getString(2131887193),null),mainActivity.getString(2131887083)))
				{
				dstPos = buttonToolbar.getHeight();
				}
			buttonToolbar.animate().y(dstPos).setDuration(d).setListener(new Animator.AnimatorListener()
			{
			@Override
			public void onAnimationStart(final Animator animation)
				{
				}

			@Override
			public void onAnimationEnd(final Animator animation)
				{
				// The end-of-animation work runs in a try block that swallows any exception,
				// because the views may already be gone when the animation finishes.
				try
					{
					View header = ReaderFragment.this.headerView;
					if (header != null)
						{
						setChildVisibility(headerView, R.id.buttonLeft, View.GONE);
						setChildVisibility(headerView, R.id.buttonRight, View.GONE);
						headerView.setBackgroundColor(Color.WHITE);
						}
					View contentHeader = ReaderFragment.this.contentContainer;
					if (contentHeader!=null)
						{
						setChildVisibility(contentContainer, R.id.buttonLeft, View.GONE);
						setChildVisibility(contentContainer, R.id.buttonRight, View.GONE);
						contentContainer.setBackgroundColor(Color.WHITE);
						}
					mainActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

					if (buttonToolbar != null)
						{
						buttonToolbar.setVisibility(View.GONE);
						buttonToolbar.invalidate();
						// The handle is repositioned after layout, once the toolbar is gone.
						buttonToolbar.post(new Runnable()
						{
						@Override
						public void run()
							{
							if (draggablePanel!=null)
								{
								draggablePanel.setHandlePosition(AppState.getQuickScrollPos(),false,shouldShowNavigation((Boolean) null));
								}
							}
						});
						}
					}
				catch (Exception ex)
					{
					}
				}

			@Override
			public void onAnimationCancel(final Animator animation)
				{
				}

			@Override
			public void onAnimationRepeat(final Animator animation)
				{
				}
			});
			// fullscreen flips as soon as the animation starts, so a second call before it ends
			// takes the show branch.
			fullscreen = true;
			}
		else
			{
			boolean doHide = is3Part || autoAdvance;
			// The side buttons and colours are restored unless the layout is 3-part or autoAdvance
			// with compactZoom in an orientation other than 2.
			if (!doHide || !compactZoom || mainActivity.orientation == 2)
				{
				if (PreferenceUtils.getPrefBoolean(mainActivity, 2131887166))
					{
					// In right-to-left layout, the header and content buttons swap sides.
					if (isRightToLeft)
						{
						setChildVisibility(headerView,R.id.buttonLeft,View.GONE);
						setChildVisibility(headerView,R.id.buttonRight,View.VISIBLE);
						}
					else
						{
						setChildVisibility(headerView,R.id.buttonLeft,View.VISIBLE);
						setChildVisibility(headerView,R.id.buttonRight,View.GONE);
						}
					View header = headerView;
					if (header != null)
						{
						header.setBackgroundColor(ContextCompat.getColor(mainActivity,2131099691));
						}
					if (isRightToLeft)
						{
						setChildVisibility(contentContainer,R.id.buttonLeft,View.VISIBLE);
						setChildVisibility(contentContainer,R.id.buttonRight,View.GONE);
						}
					else
						{
						setChildVisibility(contentContainer,R.id.buttonLeft,View.GONE);
						setChildVisibility(contentContainer,R.id.buttonRight,View.VISIBLE);
						}
					View contentHeader = contentContainer;
					if (contentHeader != null)
						{
						contentHeader.setBackgroundColor(ContextCompat.getColor(mainActivity,2131099691));
						}
					}
				}
			// The fullscreen flag is cleared even when the side buttons are left as they are.
			mainActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			final View buttonToolbar = findViewByIdSafe(R.id.header);
			mainActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

			if (buttonToolbar != null)
				{
				buttonToolbar.setVisibility(View.VISIBLE);
				buttonToolbar.animate().y(0).setDuration(d).setListener(null);
				buttonToolbar.post(new Runnable()
				{
				@Override
				public void run()
					{
					if (draggablePanel!=null)
						{
						draggablePanel.setHandlePosition(AppState.getQuickScrollPos(),false,shouldShowNavigation((Boolean) null));
						}
					}
				});
				}
			fullscreen = false;
			}
		}


	@Override
	public void onDestroy()
		{
		// The receiver is unregistered before it is dropped. Otherwise LocalBroadcastManager would
		// keep a reference to it and could still deliver broadcasts.
		if (metaDataReceiver != null)
			{
			LocalBroadcastManager.getInstance(mainActivity).unregisterReceiver(metaDataReceiver);
			metaDataReceiver = null;
			}
		bookPrefix = null;
		currentPhrase = null;
		appXml = null;
		clickListener = null;
		phraseRef = null;
		currentTitle = null;
		dedicationLines = null;
		highlightPhraseId = null;
		searchResults = null;
		searchResults2 = null;
		linksList = null;
		englishWords = null;
		bookmarks = null;
		bookmarks2 = null;
		bookmarkItems = null;
		bookmarks3 = null;
		highlightList = null;
		language = null;
		activeEntry = null;
		uiHandler = null;
		metaDataJson = null;
		currentValues = null;
		contentId = null;
		contentId2 = null;
		footnotesList = null;
		filteredPhrases = null;
		allPhrases = null;
		highlightList2 = null;
		pendingList = null;
		commentsList = null;
		hebrewWords = null;
		bookmarkId = null;
		metaDataReceiver = null;
		leftItems = null;

		super.onDestroy();
		}


	@Override
	public void onDestroyView() {
		// This flag is set first, so calls such as selectPhraseAt that arrive during teardown do
		// nothing.
		destroyed = true;
		EventTracker.recordFlagEvent("onDestroyView");

		// Clean up the xml view
		if (contentContainer != null && translationWebView != null) {
			AppLog.verbose("DESTROYING XML-VIEW");
			// destroy failures on the web views are only printed, so teardown always continues to
			// the remaining views.
			try {
				translationWebView.destroy();
			} catch (Exception e) {
				e.printStackTrace();
			}
			translationWebView = null;
		}

		// Clean up the notes view
		if (contentContainer != null && footnoteWebView != null) {
			AppLog.verbose("DESTROYING NOTES-VIEW");
			try {
				footnoteWebView.destroy();
			} catch (Exception e) {
				e.printStackTrace();
			}
			footnoteWebView = null;
		}
		// Clean up the htmlPopUp view
		if (htmlPopUp != null) {
			AppLog.verbose("DESTROYING VILNA POPUP-VIEW");
			htmlPopUp.release();
			htmlPopUp = null;
		}

		if (secondaryPopUp != null) {
			AppLog.verbose("DESTROYING TRANSLATION POPUP-VIEW");
			secondaryPopUp.release();
			secondaryPopUp = null;
		}

		if (htmlPopUp2 != null) {
			htmlPopUp2.release();
			htmlPopUp2 = null;
		}

		if (bnhPopUp != null) {
			bnhPopUp.release();
			bnhPopUp = null;
		}

		if (bnhPopUp2 != null) {
			bnhPopUp2.release();
			bnhPopUp2 = null;
		}

		if (contentView2 != null) {
			contentView2.destroy();
			contentView2 = null;
		}

		// These fields are nulled again even when already released above, so every view reference
		// is dropped whichever branches ran.
		pager = null;
		contentView2 = null;
		translationWebView = null;
		footnoteWebView = null;
		actionButton = null;
		actionButton2 = null;
		actionButton3 = null;
		fontButton = null;
		copyButton = null;
		shareButton = null;
		nextButton = null;
		backButton = null;
		titleText = null;
		pageLabel = null;
		subtitleView = null;
		draggablePanel = null;
		contentContainer = null;
		headerView = null;
		htmlPopUp = null;
		secondaryPopUp = null;
		bnhPopUp = null;
		bnhPopUp2 = null;
		splitView = null;
		headerView2 = null;
		imageView = null;
		anchorView = null;
		loadingView = null;
		contentView = null;
		dragToggleButton = null;
		imageButton = null;
		imageNavUp = null;
		imageNavDown = null;
		imageNavLeft = null;
		closeButton = null;
		dividerView = null;
		anchorView2 = null;
		popupContainer = null;
		htmlPopUp2 = null;
		bnhPopUp3 = null;
		pageTopView = null;
		webView = null;
		bodyView = null;
		statusText = null;
		confirmButton = null;
		bookmarkButton = null;
		progressBar = null;
		System.gc();
		EventTracker.recordEvent("onDestroyView");
		super.onDestroyView();
		}


	public void closePopUp(final String phraseId, PopUpBNHView popUp, final boolean doStart) {
		// popUp must be non-null. It is hidden before anything else.
		popUp.hide2();
		if (doStart) {
			if (contentView2 != null) {
				// Selection handles are hidden only on the PDF view, and only when doStart is
				// true.
				if (contentView2 instanceof VilnaPdfView) {
					((VilnaPdfView) contentView2).hideHandles();
				}
			}
		}

		// The highlight is re-applied as a temporary one in each pane whose JS interface is ready.
		// The content view takes part only when it is a WebView.
		if (doStart && highlightPhraseId != null) {
			final int delay = 0;
			if (translationWebView != null) {
				if (translationWebView.getJSInterface() != null) {
					translationWebView.getJSInterface().callTempHighlightPhrase(highlightPhraseId, delay, ReaderFragment.this);
				}
			}

			if (footnoteWebView != null) {
				if (footnoteWebView.getJSInterface() != null) {
					footnoteWebView.getJSInterface().callTempHighlightPhrase(highlightPhraseId, delay, ReaderFragment.this);
				}
			}

			if (contentView2 != null) {
				if (contentView2 instanceof WebView) {
					if (contentView2.getJSInterface() != null) {
						contentView2.getJSInterface().callTempHighlightPhrase(highlightPhraseId, delay, ReaderFragment.this);
					}
				}
			}
		}
	}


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
                } catch (com.ximpleware.ParseException e) {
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
                String pair = arr[i2];
                String[] strings = pair.split("=");
                String value;
                if (strings.length > 1) {
                    try {
                        value = URLDecoder.decode(strings[1], "UTF-8");
                        linkParamsMap.put(strings[0], value);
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
                    || AppUtils.nullSafeEquals(PreferenceUtils.getPrefString(mainActivity, R.string.Link), mainActivity.getString(R.string.Link_none))
                    || inSplitScreen && autoOpen) {
                mainActivity.showAdsDialogIfNeeded();
                String combinedId = appFilePath.replace(".xml", "");
                ArrayList<String> parts = new ArrayList(Arrays.asList(combinedId.split("-")));
                // The page's file name without ".xml" is split on '-' and its last part is dropped to form the
                // page prefix. For example, "a-b-3.xml" gives "a-b". An empty file name still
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
                    htmlPopUp.showPhrase(hashMap, phrase, phraseId1, asPageListener(contentView2), false);
                } else {
                    Phrase phrase = wordsPhrase;
                    // Hebrew footnote phrases are mapped to their English phrase before showing.
                    if (phrase != null && phrase.id.contains("-heb-")) {
                        phrase = findPhrase(phrase.engId);
                    }
                    if(secondaryPopUp!=null)
                        secondaryPopUp.showPhrase(hashMap, phrase, phraseId1, asPageListener(translationWebView), false);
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
            if(progressBar!=null) progressBar.progressiveStop();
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
                progressBar.progressiveStart();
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
            if (contentView2 instanceof VilnaPdfView) {
                updatePdfButtons();
                return;
            }
        }
        isSearchOpen = true;
        new PriorityAsyncTask() {
            @Override
            protected Object doInBackground(Object... params) {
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
            protected void onResult(Object contentValues$) {
                ContentValues contentValues = (ContentValues) contentValues$;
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


    // Applies a changed preference to the open reader, reloading it where the change needs that.
    public void applyPreference(String str, Object newValue, boolean changed) {
        // The value is cast to Boolean, so this key must always carry a boolean. The navigation
        // flag is worked out from the new value, not from the stored one.
        if (str.equals(mainActivity.getString(2131887336))) {
            this.draggablePanel.setHandlePosition(AppState.getQuickScrollPos(), false, this.shouldShowNavigation((Boolean) newValue));
        } else if (!inPreview && str.equals(mainActivity.getString(2131887153))) {
            // Zoom values arrive as strings and are parsed with Integer.valueOf, so a non-numeric
            // string throws NumberFormatException. htmlPopUp and secondaryPopUp are used with no
            // null check and must already exist in this mode. htmlPopUp2 is optional.
            htmlPopUp.setVilnaPopUpTextZoom(Integer.valueOf((String) newValue));
            secondaryPopUp.setVilnaPopUpTextZoom(Integer.valueOf((String) newValue));
            if (htmlPopUp2 != null) htmlPopUp2.setVilnaPopUpTextZoom(Integer.valueOf((String) newValue));
        } else if (!inPreview && str.equals(mainActivity.getString(2131887154))) {
            htmlPopUp.setCrossReferenceTextZoom(Integer.valueOf((String) newValue));
            secondaryPopUp.setCrossReferenceTextZoom(Integer.valueOf((String) newValue));
            if (htmlPopUp2 != null) htmlPopUp2.setCrossReferenceTextZoom(Integer.valueOf((String) newValue));
        } else if (!inPreview && str.equals(mainActivity.getString(2131887155))) {
            // This zoom applies to the content view only when there is no commentary. With
            // commentary, the other zoom key below drives the content view.
            if (contentView2 != null && !hasCommentary) {
                contentView2.setTextZoom(Integer.valueOf((String) newValue));
            }
        } else if (!inPreview && str.equals(mainActivity.getString(2131887157))) {
            // With commentary, the content view takes the new zoom. Otherwise, only the
            // translation panel's zoom is at stake.
            int zoom = Integer.valueOf((String) newValue);
            int storedZoom = PreferenceUtils.getPrefIntFromString(mainActivity, 2131887157);
            if (contentView2 != null && hasCommentary) {
                contentView2.setTextZoom(Integer.valueOf((String) newValue));
            } else if (compactZoom || (zoom < 200 || storedZoom >= 200) && (storedZoom < 200 || zoom >= 200)) {
                if (translationWebView != null) {
                    translationWebView.setTextZoom(zoom);
                }
            } else {
                // Rebuilds the fragment with the same arguments, so the layout is recreated for
                // the zoom range on the other side of 200.
                navigateTo(ReaderFragment.class, getArguments());
            }
        } else if (!inPreview && str.equals(mainActivity.getString(2131887158))) {
            int zoom = Integer.valueOf((String) newValue);
            int storedZoom = PreferenceUtils.getPrefIntFromString(mainActivity, 2131887158);
            // Same 200-boundary rule for the footnote panel. Crossing it without compactZoom
            // reloads the fragment, and any other change only sets the footnote panel's zoom.
            if (!compactZoom && ((zoom >= 200 && storedZoom < 200) || (storedZoom >= 200 && zoom < 200))) {
                navigateTo(ReaderFragment.class, getArguments());
            } else if (footnoteWebView != null) {
                footnoteWebView.setTextZoom(zoom);
            }
        } else if (inPreview && str.equals(mainActivity.getString(2131887313))) {
            htmlPopUp.setVilnaPopUpTextZoom(Integer.valueOf((String) newValue));
            secondaryPopUp.setVilnaPopUpTextZoom(Integer.valueOf((String) newValue));
            if (htmlPopUp2 != null) htmlPopUp2.setVilnaPopUpTextZoom(Integer.valueOf((String) newValue));
        } else if (inPreview && str.equals(mainActivity.getString(2131887314))) {
            htmlPopUp.setCrossReferenceTextZoom(Integer.valueOf((String) newValue));
            secondaryPopUp.setCrossReferenceTextZoom(Integer.valueOf((String) newValue));
            if (htmlPopUp2 != null) htmlPopUp2.setCrossReferenceTextZoom(Integer.valueOf((String) newValue));
        } else if (inPreview && str.equals(mainActivity.getString(2131887317))) {
            int zoom = Integer.valueOf((String) newValue);
            int storedZoom = PreferenceUtils.getPrefIntFromString(mainActivity, 2131887317);
            if (contentView2 != null && hasCommentary) {
                contentView2.setTextZoom(Integer.valueOf((String) newValue));
            } else if (compactZoom || (zoom < 200 || storedZoom >= 200) && (storedZoom < 200 || zoom >= 200)) {
                if (translationWebView != null) {
                    translationWebView.setTextZoom(zoom);
                }
            } else {
                navigateTo(ReaderFragment.class, getArguments());
            }
        } else if (inPreview && str.equals(mainActivity.getString(2131887318))) {
            int zoom = Integer.valueOf((String) newValue).intValue();
            int storedZoom = PreferenceUtils.getPrefIntFromString(mainActivity, 2131887318);
            if (!compactZoom && ((zoom >= 200 && storedZoom < 200) || (storedZoom >= 200 && zoom < 200))) {
                navigateTo(ReaderFragment.class, getArguments());
            } else if (footnoteWebView != null) {
                footnoteWebView.setTextZoom(zoom);
            }
        } else if (str.equals(mainActivity.getString(2131886792))) {
            // The pager buttons are only touched when the fragment has them and every view
            // involved exists.
            if (hasPagerButtons && imageNavDown != null && imageButton != null && pager != null) {
                // When shown, only one button is visible at a time: imageButton on the first page
                // and imageNavDown on every later page.
                if (!(Boolean) newValue) {
                    imageNavDown.setVisibility(View.GONE);
                    imageButton.setVisibility(View.GONE);
                } else if (pager.getCurrentItem() == 0) {
                    imageNavDown.setVisibility(View.GONE);
                    imageButton.setVisibility(View.VISIBLE);
                } else {
                    imageNavDown.setVisibility(View.VISIBLE);
                    imageButton.setVisibility(View.GONE);
                }
            }
        } else if (str.equals(mainActivity.getString(2131887343))) {
            // Only a VilnaPdfView takes a selection rectangle. Passing nulls clears it, and
            // passing the word list and phrases draws it.
            if (contentView2 instanceof VilnaPdfView) {
                if (!(Boolean) newValue) {
                    ((VilnaPdfView) contentView2).setTalmudSelectionRect(null, null, isRightToLeft);
                } else {
                    ((VilnaPdfView) contentView2).setTalmudSelectionRect(getEnglishSeparatedWords(), allPhrases, isRightToLeft);
                }
            }
        } else if (!str.equals(mainActivity.getString(2131887307))
                && !str.equals(mainActivity.getString(2131887308))
                && !str.equals(mainActivity.getString(2131887309))) {
            // Any key in this list forces a full rebuild of the fragment. Some keys count only in
            // one mode (inPreview or not) or only without compactZoom.
            boolean reloadAll = str.equals(mainActivity.getString(2131887199))
                    || (!inPreview && str.equals(mainActivity.getString(2131887331)))
                    || str.equals(mainActivity.getString(2131887334))
                    || str.equals(mainActivity.getString(2131887310))
                    || str.equals(mainActivity.getString(2131887337))
                    || str.equals(mainActivity.getString(2131887338))
                    || str.equals(mainActivity.getString(2131887348))
                    || str.equals(mainActivity.getString(2131887166))
                    || str.equals(mainActivity.getString(2131887160))
                    || str.equals(mainActivity.getString(2131887346))
                    || str.equals(mainActivity.getString(2131887347))
                    || str.equals(mainActivity.getString(2131887335))
                    || str.equals(mainActivity.getString(2131887339))
                    || str.equals(mainActivity.getString(2131887341))
                    || str.equals(mainActivity.getString(2131887340))
                    || (str.equals(mainActivity.getString(2131887342)) && !compactZoom)
                    || str.equals(mainActivity.getString(2131887333))
                    || str.equals(mainActivity.getString(2131887191))
                    || str.equals(mainActivity.getString(2131887193))
                    || str.equals(mainActivity.getString(2131887192))
                    || str.equals(mainActivity.getString(2131887194))
                    || str.equals("pref_optionalPrayers")
                    || str.equals(mainActivity.getString(2131887324))
                    || str.equals(mainActivity.getString(2131887320))
                    || str.equals(mainActivity.getString(2131887323))
                    || str.equals(mainActivity.getString(2131887029))
                    || str.equals(mainActivity.getString(2131887328))
                    || str.equals("pref_misheberach")
                    || str.equals("pref_publicMisheberach")
                    || str.equals("pref_publicMisheberachAmt")
                    || str.equals(mainActivity.getString(2131887167))
                    || str.equals(mainActivity.getString(2131887312))
                    || str.equals(mainActivity.getString(2131886934))
                    || str.equals(mainActivity.getString(2131887327))
                    || str.equals(mainActivity.getString(2131887326))
                    || str.equals(mainActivity.getString(2131887322))
                    || str.equals("pref_tachanunTishrei")
                    || str.equals(mainActivity.getString(2131887319))
                    || str.equals(mainActivity.getString(2131887349))
                    || str.equals(mainActivity.getString(2131886961))
                    || str.equals("pref_inIsrael")
                    || str.equals("pref_inJerusalem")
                    || str.equals(mainActivity.getString(2131887310))
                    || str.equals(mainActivity.getString(2131887159))
                    || str.equals(mainActivity.getString(2131886960))
                    || str.equals(mainActivity.getString(2131886899))
                    || str.equals(mainActivity.getString(2131886900))
                    || str.equals(mainActivity.getString(2131886923))
                    || str.equals(mainActivity.getString(2131887311))
                    || (inPreview && str.equals(mainActivity.getString(2131887315)));
            // reloadPopUp makes a showing external-reference pop-up go back. reshowPopUp also
            // closes and reopens the phrase pop-up.
            boolean reloadPopUp = false;
            boolean reshowPopUp = false;

            // Every key in PopUpHTMLView.sectionVisibilityIds changes which sections a pop-up
            // shows, so open pop-ups must refresh.
            for (int refXId : PopUpHTMLView.sectionVisibilityIds) {
                if (str.equals(mainActivity.getString(refXId))) {
                    reloadPopUp = true;
                    reshowPopUp = true;
                }
            }

            // Color-code keys matter only while color coding is enabled. Otherwise they cause no
            // view update here.
            boolean recodePanopto = colorCodingEnabled
                    && (str.equals(mainActivity.getString(2131886943))
                    || str.equals(mainActivity.getString(2131886940))
                    || str.equals(mainActivity.getString(2131886933))
                    || str.equals(mainActivity.getString(2131886937))
                    || str.equals(mainActivity.getString(2131886939))
                    || str.equals(mainActivity.getString(2131886942))
                    || str.equals(mainActivity.getString(2131886941))
                    || str.equals(mainActivity.getString(2131886935))
                    || str.equals(mainActivity.getString(2131886936)));

            boolean recolorHighlights =
                    str.equals(mainActivity.getString(2131887168))
                            || str.equals(mainActivity.getString(2131887176))
                            || str.equals(mainActivity.getString(2131887174))
                            || str.equals(mainActivity.getString(2131887182))
                            || str.equals(mainActivity.getString(2131887170))
                            || str.equals(mainActivity.getString(2131887178))
                            || str.equals(mainActivity.getString(2131887169))
                            || str.equals(mainActivity.getString(2131887177))
                            || str.equals(mainActivity.getString(2131887173))
                            || str.equals(mainActivity.getString(2131887181))
                            || str.equals(mainActivity.getString(2131887175))
                            || str.equals(mainActivity.getString(2131887183))
                            || str.equals(mainActivity.getString(2131887172))
                            || str.equals(mainActivity.getString(2131887180));

            boolean reloadFromCodes =
                    str.equals(mainActivity.getString(2131887305))
                            || str.equals(mainActivity.getString(2131887325))
                            || str.equals(mainActivity.getString(2131887299))
                            || str.equals(mainActivity.getString(2131887300))
                            || str.equals(mainActivity.getString(2131887301))
                            || str.equals(mainActivity.getString(2131887302))
                            || str.equals(mainActivity.getString(2131887303))
                            || str.equals(mainActivity.getString(2131887306))
                            || str.equals(mainActivity.getString(2131887351))
                            || str.equals(mainActivity.getString(2131887321));

            // Keys in the second group force a full reload unless the key is also a highlight
            // color, in which case the lighter repaint path below is taken instead.
            if (!recolorHighlights && reloadFromCodes) {
                reloadAll = true;
            }

            // Footnote mode has its own set of keys that require a reload or a pop-up refresh.
            if (footnoteMode) {
                if (str.equals(mainActivity.getString(2131886899))
                        || str.equals(mainActivity.getString(2131886900))
                        || str.equals(mainActivity.getString(2131886866))) {
                    reloadAll = true;
                }
                // A key outside this exclusion list can only refresh the pop-ups. A key inside it
                // sets changed, which rebuilds the main view further down unless a stronger path
                // wins.
                if (!str.equals(mainActivity.getString(2131886893)) && !str.equals(mainActivity.getString(2131886892))
                        && !str.equals(mainActivity.getString(2131886897)) && !str.equals(mainActivity.getString(2131886911))
                        && !str.equals(mainActivity.getString(2131886910)) && !str.equals(mainActivity.getString(2131886919))
                        && !str.equals(mainActivity.getString(2131886920)) && !str.equals(mainActivity.getString(2131886918))
                        && !str.equals(mainActivity.getString(2131886924)) && !str.equals(mainActivity.getString(2131886922))
                        && !str.equals(mainActivity.getString(2131886921)) && !str.equals(mainActivity.getString(2131886923))
                        && !str.equals(mainActivity.getString(2131886922)) && !str.equals(mainActivity.getString(2131886899))
                        && !str.equals(mainActivity.getString(2131886900)) && !str.equals(mainActivity.getString(2131886854))
                        && !str.equals(mainActivity.getString(2131886853)) && !str.equals(mainActivity.getString(2131886857))
                        && !str.equals(mainActivity.getString(2131886855)) && !str.equals(mainActivity.getString(2131886856))
                        && !str.equals(mainActivity.getString(2131886850)) && !str.equals(mainActivity.getString(2131886849))
                        && !str.equals(mainActivity.getString(2131886852)) && !str.equals(mainActivity.getString(2131886908))
                        && !str.equals(mainActivity.getString(2131886851)) && !str.equals(mainActivity.getString(2131887310))
                        && !str.equals(mainActivity.getString(2131886903)) && !str.equals(mainActivity.getString(2131886862))
                        && !str.equals(mainActivity.getString(2131886863)) && !str.equals(mainActivity.getString(2131886864))
                        && !str.equals(mainActivity.getString(2131886859)) && !str.equals(mainActivity.getString(2131886858))
                        && !str.equals(mainActivity.getString(2131886861)) && !str.equals(mainActivity.getString(2131886860))
                        && !str.equals(mainActivity.getString(2131886865)) && !str.equals(mainActivity.getString(2131886866))
                        && !str.equals(mainActivity.getString(2131886871)) && !str.equals(mainActivity.getString(2131886872))
                        && !str.equals(mainActivity.getString(2131886873)) && !str.equals(mainActivity.getString(2131886868))
                        && !str.equals(mainActivity.getString(2131886867)) && !str.equals(mainActivity.getString(2131886870))
                        && !str.equals(mainActivity.getString(2131886869)) && !str.equals(mainActivity.getString(2131886884))
                        && !str.equals(mainActivity.getString(2131886883)) && !str.equals(mainActivity.getString(2131886963))
                        && !str.equals(mainActivity.getString(2131886846)) && !str.equals(mainActivity.getString(2131886847))
                        && !str.equals(mainActivity.getString(2131886929)) && !str.equals(mainActivity.getString(2131886930))
                        && !str.equals(mainActivity.getString(2131886895)) && !str.equals(mainActivity.getString(2131886898))
                        && !str.equals(mainActivity.getString(2131886896)) && !str.equals(mainActivity.getString(2131886931))
                        && !str.equals(mainActivity.getString(2131886848)) && !str.equals(mainActivity.getString(2131886926))
                        && !str.equals(mainActivity.getString(2131886927)) && !str.equals(mainActivity.getString(2131886928))) {
                    if (str.equals(mainActivity.getString(2131886907))
                            || str.equals(mainActivity.getString(2131886882))
                            || str.equals(mainActivity.getString(2131886878))
                            || str.equals(mainActivity.getString(2131886881))
                            || str.equals(mainActivity.getString(2131886876))
                            || str.equals(mainActivity.getString(2131886879))
                            || str.equals(mainActivity.getString(2131886880))
                            || str.equals(mainActivity.getString(2131886875))
                            || str.equals(mainActivity.getString(2131886874))
                            || str.equals(mainActivity.getString(2131886877))) {
                        reloadPopUp = true;
                        reshowPopUp = true;
                    }
                } else {
                    // This overrides the caller's flag, so excluded keys always lead at least to
                    // the main view being rebuilt.
                    changed = true;
                }
                int[] reloadIds = {
                        2131886854,
                        2131886853,
                        2131886857,
                        2131886855,
                        2131886856,
                        2131886850,
                        2131886849,
                        2131886852
                };
                // Scans the eight ids above. The first match sets reloadAll and stops, and a key
                // matching none leaves reloadAll unchanged.
                int index = 0;
                while (true) {
                    if (index >= 8) {
                        break;
                    } else if (AppUtils.nullSafeEquals(mainActivity.getString(reloadIds[index]), str)) {
                        reloadAll = true;
                        break;
                    } else {
                        index++;
                    }
                }
            }
            // Besides pop-up section keys, one more key closes and reopens the phrase pop-up.
            boolean shouldClosePopup = str.equals(mainActivity.getString(2131886987)) || reshowPopUp;
            // The paths are tried in a fixed priority: full reload, then color coding, then
            // highlight repaint, then main view rebuild, and only then the pop-up refresh. Each
            // key gets at most one of these.
            if (reloadAll) {
                navigateTo(ReaderFragment.class, getArguments());
            } else if (recodePanopto) {
                // getView() is null once the view is gone, and the update is then skipped. post
                // defers the work to the UI thread after the current event finishes.
                View layout1 = getView();
                if (layout1 != null) {
                    layout1.post(new Runnable() {
                        public void run() {
                            // The color-code mode is read again from AppState when the runnable
                            // runs, not when the key changed.
                            contentView2.setColorCodingMode(AppState.getColorCodeMode());
                            setupWebViews();
                        }
                    });
                }
            } else if (recolorHighlights) {
                View layout2 = getView();
                if (layout2 != null) {
                    layout2.post(new Runnable() {
                        public void run() {
                            ((View) contentView2).invalidate();
                            setupWebViews();
                        }
                    });
                }
            } else if (changed) {
                View layout1 = getView();
                if (layout1 != null) {
                    layout1.post(new Runnable() {
                        public void run() {
                            // The progress bar is shown before the main view is rebuilt, because
                            // instantiateVilnaView may take noticeable time.
                            if (progressBar != null) {
                                progressBar.setVisibility(View.VISIBLE);
                                progressBar.progressiveStart();
                            }
                            instantiateVilnaView();
                            setupWebViews();
                        }
                    });
                }
            } else {
                // This is reached only when no reload or rebuild path applies, so only pop-up
                // state needs updating.
                if (reloadPopUp) {
                    // Only a showing pop-up in external-reference mode goes back. Each of the
                    // three pop-ups is checked on its own, and a null or hidden one is left alone.
                    if (htmlPopUp != null && htmlPopUp.isShown() && htmlPopUp.isExtRef) {
                        htmlPopUp.goBack();
                    }
                    if (secondaryPopUp != null && secondaryPopUp.isShown() && secondaryPopUp.isExtRef) {
                        secondaryPopUp.goBack();
                    }
                    if (htmlPopUp2 != null && htmlPopUp2.isShown() && htmlPopUp2.isExtRef) {
                        htmlPopUp2.goBack();
                    }
                }
                if (shouldClosePopup) {
                    // A non-external phrase pop-up is hidden and shown again for currentPhrase, so
                    // it renders with the new setting. Nothing happens when there is no current
                    // phrase.
                    if (htmlPopUp != null && htmlPopUp.isShown() && !htmlPopUp.isExtRef && currentPhrase != null) {
                        htmlPopUp.hide2();
                        showPopup(currentPhrase, false);
                    }
                }
            }
        } else {
            // For the three keys excluded earlier, only the highlights are reapplied, deferred to
            // the UI thread. This is skipped if the view is gone.
            View layout = getView();
            if (layout != null) {
                layout.post(new Runnable() {
                    public void run() {
                        applyHighlights(null);
                    }
                });
            }
        }
    }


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
                        if (AppUtils.nullSafeEquals(PreferenceUtils.getPrefString(mainActivity, R.string.pref_key_sidebar_layout), mainActivity.getString(R.string.params_layout_2))) {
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
                    moveToPhraseForward();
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
                    goToNextPage(false, false, true, true);
                    break;
                }
                case R.id.imageNavRight:
                {
                    new QuickNavFragment().show(mainActivity);
                    break;
                }
                case 2131297216:
                {
                    // Favourites are the bookmark list ("B" records).
                    Bundle favoritesArgs = new Bundle();
                    favoritesArgs.putString("ARG_KEY_TYPE", "B");
                    mainActivity.openFragment(SidebarBookmarkFragment.class, favoritesArgs, true, true);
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
                    navigateTo(ReaderFragment.class, getArguments());
                    break;
                }
                case 2131297226:
                {
                    // This is the reverse of the case above: 0 when flagged and 1 when not.
                    if (isFlagged())
                        AppState.setMainFragmentLayout(0);
                    else
                        AppState.setMainFragmentLayout(1);
                    navigateTo(ReaderFragment.class, getArguments());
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
                    navigateTo(ReaderFragment.class, getArguments());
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
                case R.id.imageNavDown: // the pager's arrows, each pointing at the other item
                case R.id.imageButton:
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
                    if (forceReload) // a Dramebex volume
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
                    if (tocEnabled && AppUtils.nullSafeEquals(PreferenceUtils.getPrefString(mainActivity, R.string.pref_key_sidebar_layout), mainActivity.getString(R.string.params_layout_2))) {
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


    // Builds the dedication line shown for the current volume and the file that goes with it.
    private class DedicationInfo {
        String dedicationLine;
        boolean isAvailableFlag;
        boolean isDedicatedByFlag;
        boolean isDedicationFlag;
        boolean hasResolvedText;
        String resolvedText;

        /**
         * Exactly one flag is expected to be set. The file lookup follows the order available,
         * dedicated-by, invitation. hasResolvedText is false when no flag is set or the lookup
         * returns null.
         */
        private void resolveText() {
            this.resolvedText = null;
            if (this.isAvailableFlag) {
                this.resolvedText = LibraryDataStore.getDigitalDedicationFilename(ReaderFragment.this.mainActivity, AppState.getCurrentSku());
            } else if (this.isDedicatedByFlag) {
                this.resolvedText = LibraryDataStore.getVolumeDedicationFilename(ReaderFragment.this.mainActivity, AppState.getCurrentSku());
            } else if (this.isDedicationFlag) {
                this.resolvedText = LibraryDataStore.getInvitationFilename(ReaderFragment.this.mainActivity, AppState.getCurrentSku());
            }
            this.hasResolvedText = this.resolvedText != null;
        }

        /**
         * Returns null when commentaryId is empty. Otherwise only the text before the first "<br>"
         * is used, and the flags are reset before matching.
         */
        DedicationInfo parseDedicationText() {
            if (!TextUtils.isEmpty(ReaderFragment.this.commentaryId)) {
                String[] tokens = ReaderFragment.this.commentaryId.split("<br>");
                if (tokens.length > 0) {
                    this.dedicationLine = tokens[0].trim();
                    this.isAvailableFlag = true;
                    this.isDedicatedByFlag = false;
                    this.isDedicationFlag = false;
                    // The stored placeholder text is swapped for a tappable prompt and routes to
                    // the invitation file instead of the digital dedication file.
                    if (AppUtils.nullSafeEquals(this.dedicationLine, "Dedication of This Volume is Available")) {
                        this.isDedicationFlag = true;
                        this.isDedicatedByFlag = false;
                        this.isAvailableFlag = false;
                        this.dedicationLine = "Dedication of this Volume is Available - tap for details";
                    }
                    resolveText();
                    return this;
                }
            }
            return null;
        }

        /**
         * Sets dedicated-by mode first; the placeholder check near the end may switch it to
         * invitation mode.
         */
        DedicationInfo parseDedicatedBy() {
            this.isAvailableFlag = false;
            this.isDedicatedByFlag = true;
            this.isDedicationFlag = false;
            String dedicatedBy = IosLocalizer.translateText(ReaderFragment.this.mainActivity, "Volume Dedicated by");
            String tractateSponsor;

            // Any of these reader flags makes the first line of contentId the dedication line as
            // is, with no "Volume Dedicated by" prefix.
            if (ReaderFragment.this.is3Part || ReaderFragment.this.forceReload || ReaderFragment.this.isBookletVolume || ReaderFragment.this.showTranslation || ReaderFragment.this.footnoteMode || ReaderFragment.this.showConcordantTranslation || ReaderFragment.this.autoAdvance) {
                if (!TextUtils.isEmpty(ReaderFragment.this.contentId)) {
                    String[] tokens = ReaderFragment.this.contentId.split("<br>");
                    if (tokens.length > 0) {
                        this.dedicationLine = tokens[0].trim();
                    }
                }
            } else if (AppState.getCurrentSku() != null && !AppState.getCurrentSku().equals("CDTE")) {

                if (!TextUtils.isEmpty(ReaderFragment.this.contentId)) {
                    String[] tokens = ReaderFragment.this.contentId.split("<br>");
                    if (tokens.length > 0) {
                        tractateSponsor = tokens[0].trim();
                        // For Hebrew-only sponsor text the prefix is switched to its Hebrew form
                        // so the line stays in one language.
                        if (ContentHelper.isEmptyText(tractateSponsor)) {
                            dedicatedBy = IosLocalizer.translateHebrew("Volume Dedicated by");
                        }
                        if (!TextUtils.isEmpty(tractateSponsor)) {
                            this.dedicationLine = String.format("%s %s", dedicatedBy, tractateSponsor);
                        }
                    }
                }
            } else {
                // Uses the sponsor of the tractate of today's daf
                DafYomiCalculator calculator = new DafYomiCalculator();
                calculator.setCalendar(new HebrewCalendarDate());
                calculator.setYerushalmi(LibraryDataStore.isYerushalmiVolume(ReaderFragment.this.mainActivity, AppState.getCurrentSku()));
                String dafYomi = calculator.getDafYomi();
                String[] dyParts = dafYomi.split(" ");
                String tractateHebrew = null;
                // Only a 2- or 3-token daf string yields a tractate; with 3 tokens the first two
                // form a two-word tractate name and the last is the page number. Any other count
                // leaves tractateHebrew null and no dedication line is set.
                if (AppUtils.lengthOf(dyParts) == 3) {
                    tractateHebrew = String.format("%s %s", dyParts[0], dyParts[1]);
                } else if (AppUtils.lengthOf(dyParts) == 2) {
                    tractateHebrew = dyParts[0];
                }
                if (tractateHebrew != null) {
                    String tractateEnglish = calculator.getEnglishTractateName(tractateHebrew);
                    String bookLetter = calculator.isYerushalmi() ? "yer" : "bav"; // Bavli/Yerushalmi
                    // The page number is always the last token. Integer.valueOf throws
                    // NumberFormatException if that token is not plain digits.
                    int daf = Integer.valueOf(dyParts[dyParts.length - 1]).intValue();
                    NumberFormat formatter = NumberFormat.getNumberInstance();
                    formatter.setMinimumIntegerDigits(3);

                    // Builds a page filename such as "tal-bav-<tractate>-eng-002a" for daf 2. The
                    // number is zero-padded to three digits and always uses side "a".
                    String filename = String.format("tal-%s-eng-%s-%s%s", new Object[]{bookLetter, tractateEnglish, formatter.format(daf), "a"});
                    String pageId = LibraryDataStore.getPageIdByFilename(ReaderFragment.this.mainActivity, filename);
                    ContentValues pageRow = LibraryDataStore.getPageById(ReaderFragment.this.mainActivity, pageId);
                    String sku = pageRow != null ? pageRow.getAsString("sku") : null;
                    // Falls back to the "CDTE" content row when the page or its sku cannot be
                    // found.
                    ContentValues contentRow = LibraryDataStore.getVolumeById(ReaderFragment.this.mainActivity, sku != null ? sku : "CDTE");
                    if (contentRow != null) {
                        tractateSponsor = contentRow.getAsString("tractate_sponsor_long");
                        if (!TextUtils.isEmpty(tractateSponsor)) {
                            String[] tokens = tractateSponsor.split("<br>");
                            if (AppUtils.lengthOf(tokens) > 0) {
                                String sponsor = tokens[0].trim();
                                if (!TextUtils.isEmpty(sponsor)) {
                                    if (ContentHelper.isEmptyText(sponsor)) {
                                        dedicatedBy = IosLocalizer.translateHebrew("Volume Dedicated by");
                                    }
                                    this.dedicationLine = String.format("%s %s", dedicatedBy, sponsor);
                                }
                            }
                        }
                    }
                }
            }
            // Returns null when no branch produced a line, so callers must treat null as "no
            // dedication to show".
            if (this.dedicationLine == null) {
                return null;
            }
            // Both the bare placeholder and the placeholder behind the "Volume Dedicated by"
            // prefix count as "available". The prefixed form matches only the untranslated prefix,
            // so a localized prefix is not recognized here.
            if (AppUtils.nullSafeEquals(this.dedicationLine, String.format("%s %s", "Volume Dedicated by", "Dedication of This Volume is Available")) || AppUtils.nullSafeEquals(this.dedicationLine, "Dedication of This Volume is Available")) {
                this.isDedicationFlag = true;
                this.isDedicatedByFlag = false;
                this.isAvailableFlag = false;
                this.dedicationLine = "Dedication of this Volume is Available - tap for details";
            }
            resolveText();
            return this;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Members that the parts call but none defines.
    // ---------------------------------------------------------------------------------------

    /** Flags the pop-ups read from their reader; set from the page and volume flags in syncPopUpFlags. */
    public boolean isHebrew, isOriginal, isHebrewReference, isThreePart, isInteractive, isHebrewEdition,
            hasSubnoteFootnotes, hasAltSubnoteFootnotes;

    /**
     * Copies the page and volume flags that onCreateManagedView derives into the names the pop-ups
     * and part-one methods read: Mishnah volumes auto-advance, Chumash pages, Dramebex volumes
     * force reloads and Tehillim volumes are booklets.
     */
    private void syncPopUpFlags() {
        isMishnah = autoAdvance;
        isChumash = isChumashPage;
        isDramebex = forceReload;
        isTehillim = isBookletVolume;
        isHebrew = boldTitle;
        isThreePart = is3Part;
        isInteractive = autoSelect;
        isHebrewEdition = "he".equals(language2);
        isHebrewReference = hasTranslationPane && boldTitle;
        // A page shown with its translation pane reads the original text in pop-ups.
        isOriginal = !showTranslation && !hasTranslationPane;
        hasSubnoteFootnotes = hasNotes;
        hasAltSubnoteFootnotes = hasNotes2;
        languageCode = language2;
    }

    /** The original page XML, parsed (null until loaded). */
    public XPathQuery.XmlDocument getOriginalDoc() {
        return getParsedBook();
    }

    /** The original page XML text (null until loaded). */
    public String getOriginalXml() {
        return currentTitle;
    }

    /** The app (translation) XML, parsed (null until loaded). */
    public XPathQuery.XmlDocument getTranslationDoc() {
        return getBookIndex();
    }

    /** The app (translation) XML text (null until loaded). */
    public String getTranslationXml() {
        return appXml;
    }

    /** The page's phrases, which the pop-ups search for related content. */
    public ArrayList getInlinePhrases() {
        return allPhrases;
    }

    /** A link tapped inside a pop-up is handled like one tapped on the page. */
    public void handleLink(String url, CustomWebView webView) {
        onLocationUrlChanged(url, webView);
    }

    /** Links in pop-ups stay active unless the page is a preview. */
    public boolean areLinksEnabled() {
        return !inPreview;
    }

    /** Whether the page has a secondary (footnote) text; set by loadContent from the parse. */
    public boolean hasSecondary() {
        return hasSecondary;
    }

    /**
     * Chumash verse-by-verse mode: a Chumash page whose footnotes preference is off. The main
     * layout 1 (translation) is a chapter mode unless ignoreLayout is true.
     */
    public boolean isVerseByVerseMode(boolean ignoreLayout) {
        if (!isChumashPage || mainActivity == null) {
            return false;
        }
        if (!ignoreLayout && AppState.getMainFragmentLayout() == 1) {
            return false;
        }
        return PreferenceUtils.isPrefEqualTo(mainActivity, R.string.pref_chumash_footnotes, R.string.pref_off_value);
    }

    /**
     * Navigation mode shows one pane and moves verse by verse (the pager has one page, the
     * translation pane is not looked up).
     */
    public boolean isNavigationEnabled() {
        return isVerseByVerseMode(false);
    }

    /** The phrase with this id among the page phrases, then the footnote phrases. */
    public Phrase findItemByKey(String key) {
        if (key == null) {
            return null;
        }
        for (ArrayList list : new ArrayList[] { allPhrases, footnotesList }) {
            if (list != null) {
                for (Phrase phrase : (ArrayList<Phrase>) list) {
                    if (key.equals(phrase.id)) {
                        return phrase;
                    }
                }
            }
        }
        return null;
    }

    /** The first phrase of a section group ("-sec-" id): footnote phrases first, then page phrases. */
    private Phrase findSectionGroupPhrase(String id) {
        for (ArrayList list : new ArrayList[] { footnotesList, allPhrases }) {
            if (list != null) {
                for (Phrase phrase : (ArrayList<Phrase>) list) {
                    if (matchesSectionPhrase(id, phrase)) {
                        return phrase;
                    }
                }
            }
        }
        return null;
    }

    /**
     * The reference a phrase id links to: the first of its refs that carries a uri or a target id.
     * An id that names no phrase is returned as it is when it is a reference itself (contains no
     * phrase marker), otherwise null.
     */
    private String resolveLinkTarget(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        Phrase phrase = findPhraseForId(url);
        if (phrase == null) {
            return url.contains("-fn-") || url.contains("-st-") || url.contains("-s-") ? null : url;
        }
        if (phrase.refs != null) {
            for (FootnoteRef ref : (ArrayList<FootnoteRef>) phrase.refs) {
                if (!TextUtils.isEmpty(ref.uri)) {
                    return ref.uri;
                }
                if (!TextUtils.isEmpty(ref.targetId)) {
                    return ref.targetId;
                }
            }
        }
        return null;
    }

    /** The metadata stage is done: mark it and let updateLoadingState run the next stage. */
    private void onMetaDataReady() {
        if (destroyed) {
            return;
        }
        isMenuVisible = true;
        updateLoadingState();
    }

    /** A bookmark's note opens in the BNH pop-up at its phrase. */
    private void showBookmarkNote(BookmarkRecord bookmark, CustomWebView view) {
        showPhraseInfo(view, "N", bookmark.sku, bookmark.section, bookmark.text, bookmark.entityId, bookmark.filename,
                bookmark.title, bookmark, bookmark.entityType);
    }

    /** A view that takes pop-up page events, or null. */
    private static AbstractPopUpView.PageListener asPageListener(Object view) {
        return view instanceof AbstractPopUpView.PageListener ? (AbstractPopUpView.PageListener) view : null;
    }

    private static boolean matchesTranslationPhrase(String key, Phrase phrase) {
        return AppUtils.nullSafeEquals(phrase.id, key) || AppUtils.nullSafeEquals(phrase.translationId, key);
    }

    private static boolean matchesPhraseId(String id, Phrase phrase) {
        return AppUtils.nullSafeEquals(phrase.id, id);
    }

    private static boolean matchesFootnoteId(String id, Phrase phrase) {
        return AppUtils.nullSafeEquals(phrase.id, id) || AppUtils.nullSafeEquals(phrase.phraseId, id);
    }

    /** Verses are sections in Chumash pages; a phrase matches by its section or its own id. */
    private static boolean matchesVerse(String verseId, String quickScrollType, Phrase phrase) {
        return AppUtils.nullSafeEquals(phrase.sectionId, verseId) || AppUtils.nullSafeEquals(phrase.id, verseId);
    }

    private static boolean matchesStatementFootnote(String statementId, Phrase phrase) {
        return AppUtils.nullSafeEquals(phrase.statementId, statementId);
    }

    private static boolean matchesStatementPhrase(String statementId, Phrase phrase) {
        return AppUtils.nullSafeEquals(phrase.statementId, statementId);
    }

    private static boolean matchesSectionFootnote(String sectionId, Phrase phrase) {
        return AppUtils.nullSafeEquals(phrase.sectionId, sectionId);
    }

    private static boolean matchesSectionPhrase(String sectionId, Phrase phrase) {
        return AppUtils.nullSafeEquals(phrase.sectionId, sectionId);
    }
}
