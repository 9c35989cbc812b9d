/*
 * The app's single main activity. It hosts screens in `main_content` and drawer panels in
 * `sidebar`, and shows a book splash overlay. `onCreate` binds views and delegates and then runs
 * the database migrations. Only when they finish does `onMigrationsDone` register a new device and
 * open the library as the root screen. The many page-opening entry points all reach
 * `openPageFromValuesFull`, which updates AppState and opens ReaderFragment with arguments built
 * from the page row. The MainViewModel `loading` flag is shared by the siddur host callbacks,
 * `isBusy` and the splash, which fades once the flag drops.
 */
package com.dormedex.digitallibrary;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import R.AlertHelper;
import R.AppUtils;
import R.CrashReporter;
import R.EventTracker;
import R.SessionManager;
import app.AppActivity;
import app.data.AppState;
import app.data.LibraryDataStore;
import app.model2.BookmarkRecord;
import app.sync.HttpRequest;
import hebrew.calendar.DafYomiCalculator;
import android.preference.Preference;
import android.preference.PreferenceManager;
import com.zenrirex.siddurlib.AbstractLocationFragment;
import com.zenrirex.siddurlib.DramebexLocationHost;
import com.zenrirex.web.ApiClient;
import app.navigation.FragmentTransitionOptions;
import app.style.WebApi;
import com.dormedex.digitallibrary.db.DatabaseMigrator;
import com.dormedex.digitallibrary.ecosystem.EcosystemBillingDelegate;
import com.dormedex.digitallibrary.ecosystem.EcosystemPushDelegate;
import com.dormedex.digitallibrary.service.DownloadService;

/**
 * The start: hosts the screens (bookshelf by default), the drawer and the book splash, runs the
 * migrations and, on a new device, the first registration and catalog download.
 */
public class MainActivity extends AppActivity {
    /**
     * Set in `onCreate` and cleared in `onDestroy` only if it still points here, so an older
     * activity's destroy never clears a newer one.
     */
    private static MainActivity instance;

    public static class MainViewModel extends ViewModel {
        /**
         * Starts false; it is set true while a new device registers, and by the siddur host
         * callbacks.
         */
        public final MutableLiveData<Boolean> loading = new MutableLiveData<>(false);
    }

    /**
     * Tied to the main looper, so posted work such as hiding the splash runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private DrawerLayout drawerLayout;
    private ListAdapter sidebarAdapter;
    private AbstractLocationFragment location;
    private ApiClient.ResponseHandler listener2;
    /**
     * The row of the page last opened; it keeps its old value when a page lookup returns null.
     */
    private ContentValues currentPage;
    private SidebarSearchFragment.SearchState searchState;
    private boolean openingPage;
    private boolean paused;
    /**
     * Limits the sample-store offer to once per activity instance.
     */
    private boolean adsDialogShown;
    /**
     * One-shot extras for the next page opened: `openPageFromValuesFull` uses them and clears
     * them.
     */
    private Bundle nextPageArgs;
    public EcosystemBillingDelegate billing;
    /**
     * Created lazily by `getDocumentManager` and closed in `onDestroy`.
     */
    private rendering.PdfRenderer pdfRenderer;

    /** The luach's Daf Yomi row asks the host to open that daf ("Berachos 12", bavli or yerushalmi). */
    private final BroadcastReceiver dramebexReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Other events on this broadcast are ignored. The `bavli` extra carries the daf text
            // whichever Talmud `talmudType` names.
            if ("daf_yomi_clicked".equals(intent.getStringExtra("event"))) {
                openDaf(intent.getStringExtra("bavli"), intent.getStringExtra("talmudType"));
            }
        }
    };

    public int orientation;
    public boolean pendingLoad;
    public String selectedPhraseId;
    public String versePageId;
    public ArrayList verseLabels = new ArrayList();
    public int layoutMode;
    public int paneCount = 1;
    public boolean useLocationDates;

    // the book splash
    public View overlayContainer;
    public View splashFrame;
    public View detailView;
    public ImageView logoImage;
    public TextView titleView;
    public TextView subtitleView;
    public TextView footerView;
    public TextView footerExtraView;
    public View prevButton;
    public View nextButton;
    public View.OnClickListener prevClickListener;
    public View.OnClickListener nextClickListener;

    public static MainActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first, so `getInstance` works for code that runs during the rest of setup.
        instance = this;
        SessionManager.init(getApplicationContext());
        // Preference defaults are written before the layout inflates, so screens created with it
        // read the defaults.
        applyPreferenceDefaults();
        setContentView(R.layout.activity_main);
        setContainerId(R.id.main_content);
        orientation = getResources().getConfiguration().orientation;
        drawerLayout = findViewById(R.id.drawer_layout);
        overlayContainer = findViewById(R.id.overlay_container);
        splashFrame = findViewById(R.id.splash_frame);
        detailView = findViewById(R.id.detail_view);
        logoImage = findViewById(R.id.logo_image);
        titleView = findViewById(R.id.title_view);
        subtitleView = findViewById(R.id.subtitle_view);
        footerView = findViewById(R.id.footer_view);
        footerExtraView = findViewById(R.id.footer_extra_view);
        prevButton = findViewById(R.id.prev_button);
        nextButton = findViewById(R.id.next_button);
        new EcosystemPushDelegate(this);
        // The saved state lets the location host restore what it held before.
        location = new DramebexLocationHost(this, savedInstanceState);
        billing = new EcosystemBillingDelegate(this);
        app.data.LearningPlanSyncService.getInstance(MyApplication.fromContext(this).getDataHelper());
        // A local broadcast, unregistered in `onDestroy`.
        LocalBroadcastManager.getInstance(this).registerReceiver(dramebexReceiver, new IntentFilter("DRAMEBEX_EVENT"));
        AppDirectory.init(this);
        // the first run's splash goes once the catalog has loaded
        getViewModel().loading.observe(this, loading -> {
            if (!loading && overlayContainer.getVisibility() == View.VISIBLE) scheduleOverlayHide();
        });
        // The sidebar and the first screen wait for the migrations, so nothing reads the database
        // before it is migrated.
        new DatabaseMigrator(this).runMigrations(this::onMigrationsDone);
    }

    /** A new device registers first; its token starts the catalog download (DownloadCallback). */
    private void onMigrationsDone() {
        // No session token means this device has never registered. `pendingLoad` and `loading`
        // stay set until the splash is hidden and the flag is cleared.
        if (SessionManager.getToken() == null) {
            pendingLoad = true;
            getViewModel().loading.setValue(true);
            WebApi.registerDevice(this, getTypeWindow(), new DownloadCallback(this, handler));
        }
        // `commitAllowingStateLoss` lets this commit still run if the callback arrives after state
        // has been saved.
        getSupportFragmentManager().beginTransaction().replace(R.id.sidebar, new SidebarMainFragment()).commitAllowingStateLoss();
        openFragmentDefault(LibraryFragment.class, null);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(dramebexReceiver);
        if (instance == this) instance = null;
        if (pdfRenderer != null) pdfRenderer.closeAll();
        super.onDestroy();
    }

    @Override
    public String getScreenName() {
        return "MainActivity";
    }

    public MainViewModel getViewModel() {
        // ViewModelProvider returns the same MainViewModel for the activity's lifetime, so every
        // call sees the same `loading` LiveData.
        return new ViewModelProvider(this).get(MainViewModel.class);
    }

    /** The open PDF documents (book pages, dedications), by slot. */
    public synchronized rendering.PdfRenderer getDocumentManager() {
        if (pdfRenderer == null) pdfRenderer = new rendering.PdfRenderer(this);
        return pdfRenderer;
    }

    /** The PDF view's documents: the same slots as getDocumentManager(). */
    public rendering.PdfRenderer getPopupHelper() {
        return getDocumentManager();
    }

    /** The kind of screen the device registers with. */
    public String getTypeWindow() {
        return AlertHelper.isTablet(this) ? "tablet" : "phone";
    }

    public void startDownloadService(int action, String sku) {
        // The action code and the sku travel as the extras `action` and `data`.
        startService(new Intent(this, DownloadService.class).putExtra("action", action).putExtra("data", sku));
    }

    //---- screens

    public void openFragment(Class fragmentClass, Bundle args, boolean addToBackStack, boolean closeDrawer) {
        if (closeDrawer) closeDrawer();
        // The fragment goes into `main_content`; `addToBackStack` decides whether Back returns to
        // the previous screen.
        createAndOpenFragment(R.id.main_content, fragmentClass, args, new FragmentTransitionOptions().setAddToBackStack(addToBackStack));
    }

    public void openFragmentByClass(Class fragmentClass, Bundle args) {
        openFragment(fragmentClass, args, true, true);
    }

    public void showFragment(Class fragmentClass, Bundle args) {
        openFragmentByClass(fragmentClass, args);
    }

    /** Opens a screen as the root, with nothing to go back to. */
    public void openFragmentDefault(Class fragmentClass, Bundle args) {
        openFragment(fragmentClass, args, false, true);
    }

    public void openLibraryFragment(boolean closeDrawer) {
        openFragment(LibraryFragment.class, null, false, closeDrawer);
    }

    /** Shows a web page (help, Sefaria, links in the text) over the current screen. */
    public void openWebView(String url) {
        Bundle args = new Bundle();
        args.putString("ARG_KEY_URL", url);
        WebViewOverlayFragment overlay = new WebViewOverlayFragment();
        overlay.setArguments(args);
        // Shown as a dialog panel from this activity's fragment manager, over whatever screen is
        // open.
        overlay.show(this);
    }

    /** Opens a link outside the app, in the device's browser. */
    public void openUrl(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** Opens a page of the library server's store (relative to its base URL) in the app. */
    public void openUrlInMain(String storeUrl) {
        Bundle args = new Bundle();
        args.putString(StoreFragment.ARG_KEY_URL, storeUrl);
        openFragmentByClass(StoreFragment.class, args);
    }

    public void handleOpenUrl(Uri uri) {
        resolveSimpleUrl(uri.toString());
    }

    public void resolveSimpleUrl(String url) {
        resolveUrl(url, null, null, null, null, false);
    }

    /**
     * A link from the text: a web address opens in the web view; an in-app link ("page?lid=…&…")
     * goes through its parameters to openWebOrSefaria.
     */
    public void resolveUrl(String url, ReaderFragment fragment, AbstractPopUpView.PageListener listener, Object anchor, PopUpHTMLView popUp, boolean replace) {
        if (url == null) return;
        // Only lowercase http: and https: prefixes count as web addresses.
        if (url.startsWith("http:") || url.startsWith("https:")) {
            openWebView(url);
            return;
        }
        Uri uri = Uri.parse(url);
        HashMap<String, String> params = new HashMap<>();
        // Every query parameter becomes an entry.
        for (String name : uri.getQueryParameterNames()) params.put(name, uri.getQueryParameter(name));
        // Example: "ber-002a.xml?lid=7" gives `rxmlpage` "ber-002a" and `lid` "7". When the link
        // has no path, the whole URL is used.
        if (!params.containsKey("rxmlpage")) params.put("rxmlpage", uri.getPath() == null ? url : uri.getPath().replace(".xml", ""));
        openWebOrSefaria(params, null, fragment, listener, anchor, popUp);
    }

    /** Link parameters: web and Sefaria links open their "uri"; others open their page. */
    public void openWebOrSefaria(HashMap params, String lastId, ReaderFragment fragment, AbstractPopUpView.PageListener listener, Object anchor, PopUpHTMLView popUp) {
        Object type = params.get("link-type");
        // The `uri` parameter must be a String, or the cast throws.
        if ("web".equals(type) || "sefaria".equals(type)) openWebView((String) params.get("uri"));
        else applyMap(params, lastId, fragment, listener, anchor, popUp);
    }

    /** Opens the page a link's parameters name (its file "rxmlpage" in its "book"), at its phrase "lid". */
    public void applyMap(HashMap params, String lastId, ReaderFragment fragment, AbstractPopUpView.PageListener listener, Object anchor, PopUpHTMLView popUp) {
        String page = (String) params.get("rxmlpage");
        // The file is looked up as `page` + ".xml" within the link's book; when no page id is
        // found, nothing opens.
        String pageId = page == null ? null : LibraryDataStore.resolvePageIdWithFallback(this, page + ".xml", (String) params.get("book"));
        // The link's `lid` becomes the Vilna phrase id of the opened page.
        if (pageId != null) openPageWithHistory(pageId, null, (String) params.get("lid"), null, null, true);
    }

    /** A server reply that a page link needed came back empty or with an error. */
    public void onLinkResolved(HttpRequest.ApiResponse response) {
        showResponseError(response);
    }

    //---- pages

    public ContentValues getCurrentPage() {
        return currentPage;
    }

    /**
     * Returns the same row as `getCurrentPage`.
     */
    public ContentValues getCurrentPageValues() {
        return currentPage;
    }

    /** Opens the book last chosen on the shelf at its last read page, or else its first page. */
    public void reopenLastSku(boolean stackHistory) {
        openPageBySku(AppState.getCurrentSku(), stackHistory, null);
    }

    public void openSkuPage(String sku, boolean stackHistory) {
        openPageBySku(sku, stackHistory, null);
    }

    public void openPageBySku(String sku, boolean stackHistory, String wordsToHighlight) {
        if (sku == null) return;
        AppState.setCurrentSku(sku);
        // The details task shows the book splash while the page opens below it.
        new LoadBookDetailsTask(this, sku, null, true).execute(); // the book splash while it opens
        int page = LibraryDataStore.getLastPage(this, sku);
        // -1 means no page was read yet in this book, so it opens at its first page.
        if (page == -1) page = LibraryDataStore.getFirstPageIdForVolume(this, sku);
        openPageWithHistory(Integer.toString(page), null, null, wordsToHighlight, null, stackHistory);
    }

    /** Opens a page by its file name without the extension (such as tal-bav-eng-ber-002a). */
    public void openPageByName(String name) {
        openPageWithHistory(LibraryDataStore.getPageIdByFilename(this, name + ".xml"), null, null, null, null, true);
    }

    /**
     * The Yerushalmi daf row's key is its daf ("Kesubos 40"), a line break and the daf in Hebrew. A daf
     * not on the device opens its store page, as the Daf Yomi row does.
     */
    public void openYomiYerushalmi(String name) {
        // Example: "Kesubos 40\n" followed by the Hebrew daf uses only "Kesubos 40", giving a
        // "tal-yer-eng-" name ending "-040a".
        String page = dafPageName(name.split("\n")[0], "yerushalmi");
        if (page == null) return;
        String pageId = LibraryDataStore.getPageIdByFilename(this, page + ".xml");
        if (pageId != null) {
            openPageWithHistory(pageId, null, null, null, null, true);
        } else {
            Bundle extras = new Bundle();
            // A daf that is not on the device opens its store page with the page name as the id.
            extras.putString("ARG_KEY_URL", "store-daf.php?id=" + page);
            openFragmentByClass(StoreFragment.class, extras);
        }
    }

    public void openPage(String pageId, boolean stackHistory, String wordsToHighlight) {
        openPageWithHistory(pageId, null, null, wordsToHighlight, null, stackHistory);
    }

    public void openPage(String pageId, String translationPhraseId, String vilnaPhraseId, String sectionId, String wordsToHighlight, boolean stackHistory) {
        // `sectionId` is not passed on; the two phrase ids are.
        openPageWithHistory(pageId, translationPhraseId, vilnaPhraseId, wordsToHighlight, null, stackHistory);
    }

    public void openDocument(String pageId, String translationPhraseId, String vilnaPhraseId, String sectionId, String wordsToHighlight, boolean stackHistory) {
        openPage(pageId, translationPhraseId, vilnaPhraseId, sectionId, wordsToHighlight, stackHistory);
    }

    public void openBook(String sku) {
        openPageBySku(sku, true, null);
    }

    public void openBookAt(String pageId, String translationPhraseId, String vilnaPhraseId, String sectionId, String wordsToHighlight, boolean stackHistory) {
        openPage(pageId, translationPhraseId, vilnaPhraseId, sectionId, wordsToHighlight, stackHistory);
    }

    public void openVerse(String pageId, boolean stackHistory, String wordsToHighlight, String verseId, boolean highlight) {
        // `verseId` is passed as the Chumash verse to highlight; the `highlight` flag is not
        // passed on.
        openPageWithHistory(pageId, null, null, wordsToHighlight, verseId, stackHistory);
    }

    /** The first page of the book being read. */
    public void openTitlePage(boolean stackHistory) {
        String sku = AppState.getCurrentSku();
        if (sku != null) openPageWithHistory(Integer.toString(LibraryDataStore.getFirstPageIdForVolume(this, sku)), null, null, null, null, stackHistory);
    }

    /** Opens a daf given as its tractate and page ("Berachos 12") in the Bavli or the Yerushalmi. */
    public void openDaf(String dafText, String talmudType) {
        String page = dafPageName(dafText, talmudType);
        if (page != null) openPageByName(page);
    }

    /** The file name (without ".xml") of a daf given as "Berachos 12", or null when it names no page. */
    private String dafPageName(String dafText, String talmudType) {
        String text = dafText == null ? "" : dafText.trim();
        // The split is at the last space, so a tractate name with spaces, like "Bava Kamma 12",
        // keeps its full name.
        int cut = text.lastIndexOf(' ');
        if (cut < 0) return null;
        String code = new DafYomiCalculator().getTractateCode(text.substring(0, cut));
        String prefix = "yerushalmi".equals(talmudType) ? "tal-yer-eng-" : "tal-bav-eng-";
        // Example: "Berachos 12" in the Bavli gives "tal-bav-eng-" + code + "-012a". Locale.US
        // keeps the digits ASCII whatever the device language.
        return String.format(Locale.US, "%s%s-%03da", prefix, code, AppUtil.parseIntOrDefault(text.substring(cut + 1)));
    }

    public void openDafPage(String name) {
        openPageByName(name);
    }

    /** A reference in the text (type 0 a heading, 1 a body) names the page it points to. */
    public void openReference(int type, String target, boolean stackHistory) {
        // `type` does not change which page opens; the target is trimmed before the lookup.
        if (target != null) openPageWithHistory(LibraryDataStore.getPageIdByFilename(this, target.trim() + ".xml"), null, null, null, null, stackHistory);
    }

    public void openOpenerPage(int type, String target, boolean stackHistory) {
        openReference(type, target, stackHistory);
    }

    public void openPageWithParams(String name, String translationPhraseId, String topKey, String phraseKey, String wordsToHighlight, boolean stackHistory) {
        // `phraseKey` goes on as the Vilna phrase id; `topKey` is not passed on.
        openPageWithHistory(LibraryDataStore.getPageIdByFilename(this, name + ".xml"), translationPhraseId, phraseKey, wordsToHighlight, null, stackHistory);
    }

    public void loadPageAsync(String pageId, boolean stackHistory, boolean isForward, String translationPhraseId, String notesFileName, boolean fullScreen) {
        // The row is looked up by id here; the flags and the notes file go straight to the full
        // opener.
        openPageFromValuesFull(LibraryDataStore.getPageById(this, pageId), stackHistory, isForward, fullScreen, translationPhraseId, null, null, null, false, notesFileName, null, false, false, false);
    }

    public void openPageWithHistory(String pageId, String translationPhraseId, String vilnaPhraseId, String wordsToHighlight, String chumashVerse, boolean stackHistory) {
        // The page opens going forward and not full screen.
        openPageFromValuesFull(LibraryDataStore.getPageById(this, pageId), stackHistory, true, false, translationPhraseId, vilnaPhraseId, wordsToHighlight, chumashVerse, false, null, null, false, false, false);
    }

    /** Opens the page a library index entry names, once its volume is on the device. */
    public void openPageWithHistory(String pageId, String volumeId, String indexPageId, String bookName, String section, String language) {
        // Only `pageId` is used, and history is always stacked.
        openPageWithHistory(pageId, null, null, null, null, true);
    }

    public void openPageFromValues(ContentValues values, boolean stackHistory, boolean isForward, boolean fullScreen, String translationPhraseId, String vilnaPhraseId, String wordsToHighlight, String chumashVerse, boolean highlightLast, String notesFileName, String commentId, boolean atBoundary, boolean highlightFirst) {
        openPageFromValuesFull(values, stackHistory, isForward, fullScreen, translationPhraseId, vilnaPhraseId, wordsToHighlight, chumashVerse, highlightLast, notesFileName, commentId, atBoundary, highlightFirst, false);
    }

    /**
     * Makes the page current and shows it in the reader; the page's file name and type go to the
     * reader as its arguments.
     */
    public void openPageFromValuesFull(ContentValues values, boolean stackHistory, boolean isForward, boolean fullScreen, String translationPhraseId, String vilnaPhraseId, String wordsToHighlight, String chumashVerse, boolean highlightLast, String notesFileName, String commentId, boolean atBoundary, boolean highlightFirst, boolean scrollLast) {
        // When the row was not found, nothing opens and the current page stays.
        if (values == null) return;
        currentPage = values;
        // AppState is updated before the reader opens, so the new screen reads this page and its
        // sku.
        AppState.setCurrentPageId(values.getAsString("id"));
        AppState.setCurrentSku(values.getAsString("sku"));
        // Phrase ids only overwrite when given, so earlier ones stay otherwise.
        if (translationPhraseId != null) AppState.setCurrentTranslationPhraseId(translationPhraseId);
        if (vilnaPhraseId != null) AppState.setCurrentVilnaPhraseId(vilnaPhraseId);
        String filename = values.getAsString("filename");
        // The one-shot extras, such as those set by `openBookmark`, are used here and cleared, so
        // they never reach a later page.
        Bundle args = nextPageArgs != null ? nextPageArgs : new Bundle();
        nextPageArgs = null;
        args.putString("app_xml", filename);
        // Example: "ber-002a.xml" gives "xml". A name with no dot gives itself, because
        // `lastIndexOf` returns -1 and the substring then starts at 0.
        args.putString("type", filename == null ? null : filename.substring(filename.lastIndexOf('.') + 1));
        args.putString("pdf", filename != null && filename.endsWith(".pdf") ? filename : null); // a pdf page is its own PDF
        args.putString("wordsToHighlight", wordsToHighlight);
        args.putString("chumashVerse", chumashVerse);
        args.putBoolean("highlightFirst", highlightFirst);
        args.putBoolean("highlightLast", highlightLast);
        args.putBoolean("scrolllast", scrollLast);
        // The reader starts on the last page only when crossing a boundary while going backward.
        args.putBoolean("startOnLastPage", atBoundary && !isForward);
        if (fullScreen) args.putBoolean("ARG_KEY_FULLSCREEN", true);
        openFragment(ReaderFragment.class, args, stackHistory, true);
    }

    public void prepareForPageTurn() {
        // `openingPage` keeps `isBusy` true until `onStartupHighlightDone` clears it.
        setOpeningPage(true);
        closeDrawer();
    }

    public void setOpeningPage(boolean opening) {
        openingPage = opening;
    }

    public void onCurrentPhraseChanged() {
        refreshVolumeSelection();
    }

    public void onStartupHighlightDone() {
        setOpeningPage(false);
    }

    /** The drawer's lists follow the page being read. */
    public void refreshVolumeSelection() {
        // Before the drawer list is first built there is nothing to rebuild.
        if (hasSidebarLoaded()) reloadSidebar();
    }

    public void setVolumeList(String pageId, String appXml) {
        refreshVolumeSelection();
    }

    /** Reopens the book of the current page (the group's volume that was last read). */
    public void loadGroupSku() {
        reopenLastSku(false);
    }

    public void storeSelectedSku(String sku) {
        AppState.setCurrentSku(sku);
    }

    /** A sample book, once a session, offers its store page. */
    public void showAdsDialogIfNeeded() {
        String sku = AppState.getCurrentSku();
        // The offer shows only without full access, only for the sample sku, and only once.
        if (adsDialogShown || sku == null || AppUtils.isFullAccess(this) || !sku.equals(AppState.getSampleSku())) return;
        adsDialogShown = true;
        new AlertDialog.Builder(this).setMessage(R.string.sample_store_offer)
                .setPositiveButton(R.string.library_store, (d, w) -> openUrlInMain("store-detail.php?sku=" + sku))
                .setNegativeButton(R.string.cancel, null).show();
    }

    public void updateLocationDates() {
        // Dates follow the location only when the host has a location fixed.
        useLocationDates = getLocation() != null && getLocation().getLocation() != null;
    }

    public SidebarSearchFragment.SearchState getSearchState() {
        return searchState;
    }

    public void setSearchState(SidebarSearchFragment.SearchState state) {
        searchState = state;
    }

    public boolean isBusy() {
        // Busy while anything is loading or a page is still opening.
        return Boolean.TRUE.equals(getViewModel().loading.getValue()) || openingPage;
    }

    public boolean isPaused() {
        return paused;
    }

    @Override
    protected void onPause() {
        paused = true;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
    }

    //---- settings

    /** A setting changed on the settings screen: the screen shown takes it up. */
    public void onPreferenceChanged(Preference preference, Object value) {
        Object current = getContainerFragment();
        if (current instanceof AppFragment2) ((AppFragment2) current).onPreferenceChanged(preference, value);
        reloadSidebar();
    }

    public void setPreferenceDefaults() {
        // Clearing wipes every default shared preference; defaults are then written again, and the
        // current screen is told with a null preference.
        PreferenceManager.getDefaultSharedPreferences(this).edit().clear().apply();
        applyPreferenceDefaults();
        onPreferenceChanged(null, null);
    }

    /** The settings' defaults, which the reader (page layout) and the search (word matching) read with none of their own; set values stay. */
    private void applyPreferenceDefaults() {
        // The readAgain flag is true, but existing values are still never overwritten; only
        // missing keys get defaults.
        PreferenceManager.setDefaultValues(this, R.xml.default_settings, true);
        PreferenceManager.setDefaultValues(this, R.xml.pref_search, true);
    }

    public boolean isHebrewLayout() {
        return PreferenceUtils.isPrefEqualTo(this, R.string.pref_translation_display, R.string.settings_value_layout_hebrew);
    }

    public boolean isNightMode() {
        return PreferenceUtils.getPrefBoolean(this, R.string.pref_dark);
    }

    public boolean isCarouselDisabled() {
        return PreferenceUtils.getPrefBoolean(this, R.string.pref_carousel_disabled);
    }

    /** A device with an su binary on its path is rooted. */
    public boolean isDeviceRooted() {
        // Only these three fixed folders are checked for an su file.
        for (String dir : new String[]{"/system/bin/", "/system/xbin/", "/sbin/"}) {
            if (new File(dir + "su").exists()) return true;
        }
        return false;
    }

    //---- drawer

    /** Opens a panel (contents, search, history) in the drawer; no class closes it. */
    public void openFragmentInSlot(Class fragmentClass, Bundle args, boolean addToBackStack, boolean animate, boolean wide, boolean keepOpen) {
        if (fragmentClass == null) {
            // A null class closes the drawer unless `keepOpen` is set.
            if (!keepOpen) closeDrawer();
            return;
        }
        createAndOpenFragment(R.id.sidebar, fragmentClass, args, new FragmentTransitionOptions().setAddToBackStack(addToBackStack));
        // The drawer opens after the panel is placed in it.
        drawerLayout.openDrawer(GravityCompat.START, animate);
    }

    /** Shows the screen named by className in the given container, with a way back; an unknown name opens nothing. */
    public void replaceFragment(int containerId, String className, Bundle args) {
        try {
            // The class is found by name; an unknown name is logged and nothing opens.
            createAndOpenFragment(containerId, Class.forName(className), args, new FragmentTransitionOptions().setAddToBackStack(true));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /** Opens a bookmark's page; the reader then shows the bookmark in the text it was made in. */
    public void openBookmark(BookmarkRecord bookmark, boolean stackHistory) {
        nextPageArgs = new Bundle();
        String rowId = String.valueOf(bookmark.rowId);
        // The section match ignores case. A Vilna bookmark is keyed for the Vilna text; any other
        // bookmark sets both the footnote key and the translation key.
        if (bookmark.section != null && bookmark.section.toLowerCase().contains("vilna")) {
            nextPageArgs.putString("ARG_KEY_VILNA_BNH", rowId);
        } else {
            nextPageArgs.putString("ARG_KEY_FN_BNH", rowId);
            nextPageArgs.putString("ARG_KEY_TRANSLATION_BNH", rowId);
        }
        openPageWithHistory(bookmark.pageId, null, null, null, null, stackHistory);
    }

    public void openBookmarks(boolean closeDrawer) {
        openFragment(SidebarBnhFragment.class, null, true, closeDrawer);
    }

    public void closeSidebar() {
        closeDrawer();
    }

    public void hideSidebar(boolean animate) {
        if (drawerLayout != null) drawerLayout.closeDrawer(GravityCompat.START, animate);
    }

    public void finishNavigation() {
        hideKeyboard();
        closeDrawer();
    }

    public void closeDrawer() {
        if (drawerLayout != null) drawerLayout.closeDrawers();
    }

    /** Opens the drawer, where the learning plans are listed. */
    public void openDrawerSide(boolean animate) {
        if (drawerLayout != null) drawerLayout.openDrawer(GravityCompat.START, animate);
    }

    public void toggleDrawer(boolean animate) {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) drawerLayout.closeDrawer(GravityCompat.START, animate);
        else drawerLayout.openDrawer(GravityCompat.START, animate);
    }

    /** Rebuilds the drawer's home list and shows it again, on the UI thread (history writes call it from a task). */
    public void reloadSidebar() {
        // `runOnUiThread` runs at once when already on the UI thread, and otherwise posts the
        // work.
        runOnUiThread(() -> {
            // The cached list is dropped so that `getSidebarAdapter` builds it again with current
            // data.
            sidebarAdapter = null;
            getSidebarAdapter();
            Fragment sidebar = getSupportFragmentManager().findFragmentById(R.id.sidebar); // the reader may show its contents there
            // Only an attached SidebarMainFragment in the drawer slot is refreshed; other panels
            // there are left as they are.
            if (sidebar instanceof SidebarMainFragment && sidebar.isAdded()) ((SidebarMainFragment) sidebar).populateWhenReady();
        });
    }

    public boolean hasSidebarLoaded() {
        return sidebarAdapter != null;
    }

    /** The drawer's home list: today's daf, the daily lesson, the calendar and the recent pages. */
    public ListAdapter getSidebarAdapter() {
        if (sidebarAdapter == null) {
            ArrayList<ListItem> items = new ArrayList<>();
            for (ListItem item : new ListItem[]{ListItem.createDafItem(this), ListItem.createLessonItem(this),
                    ListItem.createCalendarItem(this), ListItem.createRecentItem(this)}) {
                if (item != null) items.add(item); // a row with nothing to show today is left out
            }
            sidebarAdapter = new ArrayAdapter<ListItem>(this, 0, items) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // Each row builds a new view without reusing `convertView`.
                    return getItem(position).getView(MainActivity.this, null, getLayoutInflater(), parent, false);
                }
            };
        }
        return sidebarAdapter;
    }

    //---- book splash

    public void showDefaultSplash() {
        logoImage.setImageResource(R.drawable.logo_default);
        titleView.setText(R.string.app_name);
        subtitleView.setText(null);
        // Alpha is reset because `hideOverlay` fades to 0; without the reset a second splash would
        // stay invisible.
        overlayContainer.setAlpha(1);
        overlayContainer.setVisibility(View.VISIBLE);
        splashFrame.setVisibility(View.VISIBLE);
    }

    public void setLoading(boolean loading, int progress, String message) {
        getViewModel().loading.setValue(loading);
    }

    public void scheduleOverlayHide() {
        // The delay is 2000 ms, posted on the main-looper handler.
        handler.postDelayed(() -> hideOverlay(true), 2000);
    }

    public void hideOverlay(boolean animate) {
        pendingLoad = false;
        // The view is set to GONE only after the fade ends, so it stops taking touches once
        // hidden.
        if (animate) overlayContainer.animate().alpha(0).withEndAction(() -> overlayContainer.setVisibility(View.GONE));
        else overlayContainer.setVisibility(View.GONE);
    }

    //---- look

    public Typeface getCachedTypeface(String fontName) {
        // Every font name is resolved under "htdocs/font/" through the application's typeface
        // lookup.
        return MyApplication.fromContext(this).getTypeface("htdocs/font/" + fontName);
    }

    public Typeface loadFont(String fontName) {
        return getCachedTypeface(fontName);
    }

    public Typeface loadTypeface(String fontName) {
        return getCachedTypeface(fontName);
    }

    public Typeface getTypeface(String fontName) {
        return getCachedTypeface(fontName);
    }

    /** The app shows Hebrew when the device's language is Hebrew. */
    public boolean isHebrew() {
        String language = getResources().getConfiguration().locale.getLanguage();
        // Java's Locale may report Hebrew as the old code "iw", so both codes are checked.
        return language.equals("iw") || language.equals("he");
    }

    public boolean isFrench() {
        return getResources().getConfiguration().locale.getLanguage().equals("fr");
    }

    public void hideKeyboard() {
        AlertHelper.hideKeyboard(this);
    }

    public void setCrashKey(String screenTitle) {
        CrashReporter.setCustomKey("Screen", screenTitle);
    }

    public void logEvent(String event, String value) {
        EventTracker.log(event, value);
    }

    //---- LocationScreen: the siddur screens' host

    @Override
    public AbstractLocationFragment getLocation() {
        return location;
    }

    @Override
    public void setListener2(ApiClient.ResponseHandler responseHandler) {
        listener2 = responseHandler;
    }

    @Override
    public void setLoading(boolean loading) {
        getViewModel().loading.setValue(loading);
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        setLoading(refreshing);
    }

    @Override
    public void showProgress(boolean show) {
        setLoading(show);
    }

    @Override
    public void setBusy(boolean busy) {
        setLoading(busy);
    }

    @Override
    public void handleError(Object result) {
        showResponseError(result);
    }

    @Override
    public void handleApiError(Object result) {
        showResponseError(result);
    }

    @Override
    public void showRequestError(Object response) {
        showResponseError(response);
    }

    /** A failed server call: its own message, or the general one when it has none. */
    @Override
    public void showResponseError(Object result) {
        // For an ApiResponse this is the connection error or the server's refusal message. Any
        // other result, or no message, shows the general no-internet text.
        String message = result instanceof ApiClient.ResponseHandler ? ((ApiClient.ResponseHandler) result).getErrorMessage(this) : null;
        new AlertDialog.Builder(this).setTitle(R.string.error)
                .setMessage(message != null ? message : getString(R.string.no_internet_message))
                .setPositiveButton(R.string.ok, null).show();
    }
}
