/*
 * Exercises the page reader end to end, with static helpers that start the app against the
 * StandInServer, download SBR1 and open its first page. The helpers also play the parts that
 * Robolectric's WebView leaves out: each page's size report, long presses, and placement answers.
 * Every wait goes through MainActivityTest.runUntil, so the helpers must run in order:
 * openBerachos, then renderUntil or renderUntilWhole, and only then taps, long presses and menu
 * clicks. Assertions read the last HTML given to each web view, AppState's current page id, and
 * rows in DB_Bnh. ReaderPopUpsTest reuses the helpers, which is why they take the activity as an
 * argument.
 */
package com.dormedex.digitallibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupMenu;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.dormedex.digitallibrary.db.DB_Bnh;
import com.dormedex.digitallibrary.leaf.VilnaWebView;
import com.dormedex.digitallibrary.service.DownloadService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import app.data.AppState;
import app.data.LibraryDataStore;
import app.highlight.JsHighlightView;
import app.model2.HighlightColor;
import reader.js.JSInterface;
import stubs.server.StandInServer;

/** The page reader (ReaderFragment) from MainActivity on SBR1 from the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
    private StandInServer server;
    /**
     * Each test sets this through open, openWhole or its own body before any helper reads it.
     */
    MainActivity activity;

    @Before
    public void startServer() throws Exception {
        server = MainActivityTest.startStandIn(); // a new install: its own device session
    }

    @After
    public void stopServer() {
        MainActivityTest.stopServices(); // its workers end with this test, not in the next one
        server.stop();
    }

    /**
     * On Wi-Fi (the start's whole-volume downloads go on without asking), runs the started app until its catalog
     * has the volume, downloads it (DownloadService action 8, as the shelf's download button) and opens its first page.
     */
    static void openVolume(MainActivity activity, String sku, int pages) throws InterruptedException {
        // This must come before the wait below, because the queue-empty condition depends on the
        // start-up downloads going ahead.
        MainActivityTest.onWifi();
        // The wait needs both the catalog row and an empty start-up queue, so the download started
        // next is the only one in progress while its pages are counted.
        MainActivityTest.runUntil(() -> LibraryDataStore.getVolumeById(activity, sku) != null && DownloadService.getQueueSize() == 0);
        activity.startDownloadService(8, sku);
        // pages is the volume's expected page count (3 for SBR1 from openBerachos);
        // downloadedPages returns -1 while no book row matches, so a missing row never satisfies
        // the wait.
        MainActivityTest.runUntil(() -> downloadedPages(activity, sku) == pages);
        activity.openPageBySku(sku, true, null);
    }

    /** Downloads SBR1 in the started app and opens its first page (openVolume), once the reader has it. */
    static ReaderFragment openBerachos(MainActivity activity) throws InterruptedException {
        openVolume(activity, "SBR1", 3);
        // The page opens after several looper turns; until then the container may still hold
        // another fragment, or a reader whose pageInfo is not set yet.
        MainActivityTest.runUntil(() -> activity.getContainerFragment() instanceof ReaderFragment
                && ((ReaderFragment) activity.getContainerFragment()).pageInfo != null);
        return (ReaderFragment) activity.getContainerFragment();
    }

    /**
     * Scans the whole book list for the row whose sku matches and returns its downloaded column;
     * returns -1 when no row matches.
     */
    public static int downloadedPages(MainActivity activity, String sku) {
        for (Object row : LibraryDataStore.getBookList(activity, null, null)) {
            ContentValues book = (ContentValues) row;
            if (sku.equals(book.getAsString("sku"))) return book.getAsInteger("downloaded");
        }
        return -1;
    }

    /**
     * Identity set of the load records already reported. Each loadDataWithBaseURL makes a new
     * record, so a page loaded again into the same view is reported again, while repeated passes
     * over an unchanged view report it once.
     */
    private static final Set<Object> rendered = Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * Plays the part of the page script (main.js), which Robolectric's WebView does not run: each
     * web view under root that was given a page reports the page's size once, as the script does
     * when the page is laid out. Frames are paused, so the reader's progress bar animates in steps.
     */
    static void renderPages(View root) {
        ShadowChoreographer.setPaused(true);
        // Only views that are both a JsHighlightView and a WebView have the JS bridge to report
        // through; plain web views are passed over.
        if (root instanceof JsHighlightView && root instanceof WebView) {
            ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) root).getLastLoadDataWithBaseURL();
            // Set.add returns false for a record already reported, which keeps this to one report
            // per load.
            if (page != null && rendered.add(page)) {
                // The load is finished with its own base URL first; then the size is reported
                // through the view's JSInterface with fixed dimensions.
                shadowOf((WebView) root).getWebViewClient().onPageFinished((WebView) root, page.baseUrl);
                ((JsHighlightView) root).getJSInterface().setJSSize(320, 320, 900, 320, 400, 1);
            }
        }
        // The walk is depth-first over the whole tree, so pop-ups and side panels added anywhere
        // under the decor view get their pages reported too.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) renderPages(((ViewGroup) root).getChildAt(i));
        }
    }

    /** The page the web view with this id was last given, or "". */
    static String loadedPage(MainActivity activity, int id) {
        WebView view = activity.findViewById(id);
        // A missing view and a view with no load give the same result, so callers can poll with
        // contains before the view even exists.
        ShadowWebView.LoadDataWithBaseURL page = view == null ? null : shadowOf(view).getLastLoadDataWithBaseURL();
        return page == null ? "" : page.data;
    }

    /** Runs the app as MainActivityTest.runUntil does, rendering each page the reader loads, until done. */
    static void renderUntil(MainActivity activity, BooleanSupplier done) throws InterruptedException {
        MainActivityTest.runUntil(() -> {
            // Renders before each check, so a page loaded during the last looper turn is sized
            // before done is evaluated.
            renderPages(activity.getWindow().getDecorView());
            return done.getAsBoolean();
        });
    }

    /** Opens SBR1 and renders its first page: the original (Vilna) pane, then the translation. */
    static ReaderFragment openAndRender(MainActivity activity) throws InterruptedException {
        ReaderFragment reader = openBerachos(activity);
        // Only the translation pane's text is waited on here.
        renderUntil(activity, () -> loadedPage(activity, R.id.text_webview).contains("Shema"));
        return reader;
    }

    private ReaderFragment open() throws InterruptedException {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return openBerachos(activity);
    }

    @Test
    public void nextAndPreviousPageMoveThroughTheBook() throws Exception {
        ReaderFragment reader = open();
        // Page ids here run 101, 102, 103 for SBR1's three pages, so one turn forward from the
        // first page must land on 102.
        reader.goToNextPage(true, false, true, false);
        MainActivityTest.runUntil(() -> "102".equals(AppState.getCurrentPageId()));
        assertEquals("102", AppState.getCurrentPageId());
        ((ReaderFragment) activity.getContainerFragment()).loadPreviousPhrase(false, false, false, true, false);
        MainActivityTest.runUntil(() -> "101".equals(AppState.getCurrentPageId()));
        assertEquals("101", AppState.getCurrentPageId());
    }

    /** With page arrows on, the arrow shown switches the pager to the other pane, and the reader keeps that choice. */
    @Test
    public void pagerArrowSwitchesBetweenTheTranslationAndTheOriginal() throws Exception {
        // commit rather than apply, so the setting is written before the activity reads it at
        // start-up.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(RuntimeEnvironment.getApplication().getString(R.string.pref_swipeArrows), true).commit();
        openWhole();
        ViewPager pager = activity.findViewById(R.id.view_pager);
        // The test does not fix the starting pane: on item 0 the arrow is imageButton, on item 1
        // it is imageNavDown, and a click must give 1 - before (0 becomes 1, 1 becomes 0).
        int before = pager.getCurrentItem();
        View arrow = activity.findViewById(before == 0 ? R.id.imageButton : R.id.imageNavDown);
        assertEquals(View.VISIBLE, arrow.getVisibility());
        arrow.performClick();
        assertEquals(1 - before, pager.getCurrentItem());
        // The clicked arrow hides once its pane is showing.
        assertEquals(View.GONE, arrow.getVisibility());
    }

    /** The luach's daf row (LuachMonthTest) broadcasts its daf; the app opens that amud in the reader. */
    @Test
    public void luachDafRowOpensThatDaf() throws Exception {
        open();
        // The extras mirror what the luach row sends: the event name, the daf "Berachos 3" with no
        // amud, and the Talmud type. The expected result is page 103.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("DRAMEBEX_EVENT")
                .putExtra("event", "daf_yomi_clicked").putExtra("bavli", "Berachos 3").putExtra("talmudType", "bavli"));
        MainActivityTest.runUntil(() -> "103".equals(AppState.getCurrentPageId()));
        assertEquals("103", AppState.getCurrentPageId());
    }

    @Test
    public void pageOpensAndShowsItsTextAndItsOriginal() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        openAndRender(activity);
        String text = loadedPage(activity, R.id.text_webview);
        assertTrue(text, text.contains("The Mishnah opens with the time for reading the Shema in the evening."));
        assertTrue("through the page layout's stylesheet", text.contains("href=\"xsl/translation-hebrew.xsl\""));
        String original = loadedPage(activity, R.id.pageView);
        assertTrue(original, original.contains("מאימתי קורין את שמע בערבית") && original.contains("href=\"xsl/hebrew.xsl\""));
    }

    @Test
    public void textSizeAppliesToThePage() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(RuntimeEnvironment.getApplication().getString(R.string.preference_text_font_size), "130").commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        openAndRender(activity);
        // The font-size setting must reach both the page XML, as its zoomint attribute, and the
        // web view's own text zoom.
        assertTrue(loadedPage(activity, R.id.text_webview).contains("zoomint=\"130\""));
        assertEquals(130, ((WebView) activity.findViewById(R.id.text_webview)).getSettings().getTextZoom());
    }

    /** The free-flowing pages layout shows the original in a vertical (scrolling) view instead of the paging one. */
    @Test
    public void pagesLayoutShowsTheOriginalVertically() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(RuntimeEnvironment.getApplication().getString(R.string.pref_layout),
                        RuntimeEnvironment.getApplication().getString(R.string.layout_entry_pages)).commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        openAndRender(activity);
        // pageView is found by the same id in either layout, so only its class tells the vertical
        // view from the paging one.
        assertTrue(activity.findViewById(R.id.pageView) instanceof VilnaWebView);
        assertTrue(loadedPage(activity, R.id.pageView).contains("מאימתי קורין את שמע בערבית"));
        assertTrue(loadedPage(activity, R.id.text_webview).contains("The Mishnah opens"));
    }

    /**
     * A Tanach volume opens split: the page pane shows the page through its Tanach stylesheet, the panel beside it
     * the translation, and the side menu the navigation panel its settings name.
     */
    @Test
    public void tanachVolumeShowsTheTranslationBesideThePage() throws Exception {
        // Adds a volume_type pair to SBR1's record before the app first fetches the catalog, so
        // the volume opens as Tanach from the start.
        server.putVolume("SBR1", "Berachos Volume 1", "1", "volume_type", "tanach");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        openBerachos(activity);
        renderUntil(activity, () -> { // the translation loads in the panel beside the page
            View panel = activity.findViewById(R.id.aux_panel_container);
            WebView text = panel == null ? null : panel.findViewById(R.id.text_webview);
            return text != null && shadowOf(text).getLastLoadDataWithBaseURL() != null
                    && shadowOf(text).getLastLoadDataWithBaseURL().data.contains("The Mishnah opens");
        });
        WebView beside = activity.findViewById(R.id.aux_panel_container).findViewById(R.id.text_webview);
        assertTrue(shadowOf(beside).getLastLoadDataWithBaseURL().data.contains("The Mishnah opens"));
        assertTrue(loadedPage(activity, R.id.pageView).contains("href=\"xsl/tanach-hebrew.xsl\""));
        // A sidebar menu with children shows the navigation panel was inflated into it.
        assertTrue(((ViewGroup) activity.findViewById(R.id.sidebar_menu)).getChildCount() > 0);
    }

    /** On the original of a Tanach page, sharing a phrase (menu item 13) sends its verse paragraph with the citation. */
    @Test
    public void sharedPhraseIsSentWithItsCitation() throws Exception {
        activity = openTanachPhraseMenu(server);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(13));
        // Sharing starts a chooser; the sent text sits in the chooser's wrapped EXTRA_INTENT, not
        // on the chooser itself.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals("Berachos Berachos 2a:\n בראשית ברא\u200e\nFrom the Sample Books Reader\nhttps://books.sample-press.example/Books/SBR1.html",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Makes Berachos a Tanach volume whose page 2a has one verse phrase (op1), starts the app, opens that page
     * and long-presses the phrase on the original; the selection menu is the latest pop-up menu.
     */
    static MainActivity openTanachPhraseMenu(StandInServer server) throws Exception {
        server.putVolume("SBR1", "Berachos Volume 1", "1", "volume_type", "tanach");
        // Replaces the server's 2a file. Id 101 keeps it as the first page, and phrase op1 holds
        // two w elements joined by a space, which become the verse text the share test expects.
        server.putPage("tal-bav-eng-berachos-002a.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<page id=\"101\" type=\"tanach\" pgnmbr=\"2a\" tractate=\"Berachos\" language=\"eng\">"
                + "<talmud><section id=\"s1\"><statement id=\"st1\" type=\"T\">In the beginning the Shema.</statement></section></talmud>"
                + "<originaltext><orig-section id=\"os1\"><orig-statement-para id=\"osp1\"><orig-statement id=\"ost1\">"
                + "<orig-phrase id=\"op1\"><w id=\"w1\">בראשית</w> <w id=\"w2\">ברא</w></orig-phrase>"
                + "</orig-statement></orig-statement-para></orig-section></originaltext></page>");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        openBerachos(activity);
        // Waiting for op1 in the original pane ensures the long press finds the replaced page
        // rather than an earlier load.
        renderUntil(activity, () -> loadedPage(activity, R.id.pageView).contains("op1"));
        renderUntilWhole(activity, null);
        longPress(activity, R.id.pageView, "op1", "orig-phrase");
        return activity;
    }

    /** Opens SBR1's first page and renders it until the reader has loaded it whole and takes taps. */
    private ReaderFragment openWhole() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        openAndRender(activity);
        return renderUntilWhole(activity, null);
    }

    /**
     * Renders until the reader in place, other than the one before, has loaded its page whole and takes taps
     * and page turns: its flag for that (canToggleNightMode) is set as it records the page in history; a reader
     * the app reopened meanwhile starts again.
     */
    static ReaderFragment renderUntilWhole(MainActivity activity, ReaderFragment before) throws Exception {
        // Reflection is needed because the flag is private to ReaderFragment; if it is renamed,
        // getDeclaredField throws and every test that waits here fails.
        Field whole = ReaderFragment.class.getDeclaredField("canToggleNightMode");
        whole.setAccessible(true);
        renderUntil(activity, () -> {
            try {
                Object reader = activity.getContainerFragment();
                // All three must hold together: history has an entry, the container holds a
                // ReaderFragment other than before, and that reader's flag is true. Passing the
                // old reader makes the wait skip it until it is replaced.
                return !LibraryDataStore.getAllHistory(activity).isEmpty()
                        && reader instanceof ReaderFragment && reader != before && whole.getBoolean(reader);
            } catch (IllegalAccessException e) {
                // Rethrown unchecked because a BooleanSupplier cannot throw a checked exception.
                throw new AssertionError(e);
            }
        });
        return (ReaderFragment) activity.getContainerFragment();
    }

    /**
     * The page the pop-up shows, once it has loaded one with the text and the page's report of its size has
     * placed the pop-up (which then lets its text scroll).
     */
    static String popUpPage(MainActivity activity, PopUpHTMLView popUp, String text) throws InterruptedException {
        // The checks short-circuit in order, so the shadow is read only once the pop-up has a web
        // view and a load; the scroll-bar flag is the last to turn on.
        renderUntil(activity, () -> popUp.getWebView() != null && shadowOf((WebView) popUp.getWebView()).getLastLoadDataWithBaseURL() != null
                && shadowOf((WebView) popUp.getWebView()).getLastLoadDataWithBaseURL().data.contains(text)
                && popUp.getWebView().isVerticalScrollBarEnabled());
        return shadowOf((WebView) popUp.getWebView()).getLastLoadDataWithBaseURL().data;
    }

    /** A footnote reference tapped on the original (its XSL makes it a fn# link) opens the pop-up with the footnote, placed once it has loaded. */
    @Test
    public void footnoteReferenceOnTheOriginalOpensItsPopUp() throws Exception {
        openWhole();
        WebView original = activity.findViewById(R.id.pageView);
        assertTrue(loadedPage(activity, R.id.pageView).contains("<note rid=\"tal-bav-eng-berachos-002a-fn-1\">"));
        // The form is fn# followed by the note's rid, matching the note element asserted just
        // above.
        shadowOf(original).getWebViewClient().shouldOverrideUrlLoading(original, "file:///android_asset/htdocs/fn#tal-bav-eng-berachos-002a-fn-1");
        PopUpHTMLView popUp = activity.findViewById(R.id.popUpHTML);
        String footnote = popUpPage(activity, popUp, "A note on daf 2a.");
        assertTrue(footnote, footnote.contains("<fn-group>A note on daf 2a.</fn-group>"));
        assertEquals(View.VISIBLE, popUp.getVisibility());
        // Nothing in this test changes the pop-up setting, so its zoom stays at 100.
        assertEquals("the pop-up text size setting", 100, popUp.getWebView().getSettings().getTextZoom());
    }

    /**
     * A cross-reference tapped on the page (its XSL passes the extref's attributes as link#...) opens a pop-up
     * with the statement it names on 3a; the pop-up's reload button opens that page.
     */
    @Test
    public void crossReferencePopUpOpensTheTargetPage() throws Exception {
        openWhole();
        WebView text = activity.findViewById(R.id.text_webview);
        // Confirms the page carries an app-type talmud cross-reference before its link is played.
        assertTrue(loadedPage(activity, R.id.text_webview).contains("<extref link-type=\"app\" category=\"talmud\""));
        shadowOf(text).getWebViewClient().shouldOverrideUrlLoading(text,
                "file:///android_asset/htdocs/link#link-type=app;category=talmud;book=SBR1;rxmlpage=tal-bav-eng-berachos-003a;rid=st3;lid=st3;content-type=st;");
        PopUpHTMLView popUp = activity.findViewById(R.id.popUpHTML3);
        String target = popUpPage(activity, popUp, "Rabbi Eliezer");
        assertTrue(target, target.contains("Rabbi Eliezer says until the end of the first watch."));
        // The reload button must move the reader to the target page, and 103 is 3a's page id.
        popUp.findViewById(R.id.popup_reload_button).performClick();
        MainActivityTest.runUntil(() -> "103".equals(AppState.getCurrentPageId()));
        assertEquals("103", AppState.getCurrentPageId());
    }

    /** Records every script the app runs in its pages, which the page script (main.js) would act on. */
    @Implements(WebView.class)
    public static class ScriptRecordingWebView extends ShadowWebView {
        /**
         * Static, so it collects scripts from every web view in the test; tests clear it before
         * the part they check.
         */
        static final List<String> scripts = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            // Calling the parent keeps ShadowWebView's record of the last evaluated script, which
            // chooseOnStatement reads.
            super.evaluateJavascript(script, callback);
        }
    }

    /** Plays the page script's report of a long press on the element (id, class) in the web view; returns the menu it opens. */
    static PopupMenu longPress(MainActivity activity, int webViewId, String id, String cls) throws InterruptedException {
        // The previous menu is kept so the wait ends only when a new one appears, not on a menu
        // left from an earlier press.
        PopupMenu before = ShadowPopupMenu.getLatestPopupMenu();
        ((JsHighlightView) activity.findViewById(webViewId)).getJSInterface().myAppGetHTMLElementsAtPoint(id, cls);
        MainActivityTest.runUntil(() -> ShadowPopupMenu.getLatestPopupMenu() != before);
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    /**
     * Long-presses the statement st1 on the translation and chooses the action in the reader's selection menu;
     * plays the page script's answer to the reader's showBNH (the statement's place) and returns once the
     * editor the action opens is ready.
     */
    static void chooseOnStatement(MainActivity activity, String action) throws InterruptedException {
        WebView text = activity.findViewById(R.id.text_webview);
        JSInterface page = ((JsHighlightView) text).getJSInterface();
        PopupMenu menu = longPress(activity, R.id.text_webview, "st1", "statement");
        // Clicks each item whose title equals action; with no match nothing is clicked and the
        // assertion below fails.
        for (int i = 0; i < menu.getMenu().size(); i++) {
            if (action.contentEquals(menu.getMenu().getItem(i).getTitle())) {
                shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(i));
            }
        }
        // The chosen action must make the reader ask the page for the statement's place through
        // showBNH.
        assertTrue(shadowOf(text).getLastEvaluatedJavascript().startsWith("NATIVE_INTERFACE.showBNH(phraseX('st1')"));
        View earlier = activity.findViewById(R.id.pop_up_view_bookmark_save); // an editor closed before
        // Plays the page's answer with fixed coordinates and the pane name "translation".
        page.showBNH(10, 20, 100, 30, "translation");
        MainActivityTest.runUntil(() -> {
            View save = activity.findViewById(R.id.pop_up_view_bookmark_save);
            // A save button that differs from the earlier one and has a click listener shows the
            // new editor is wired up.
            return save != null && save != earlier && shadowOf(save).getOnClickListener() != null;
        });
    }

    /** The bookmark_id, location and column of page 101's stored record of the type, once there is one. */
    private String[] stored(String recordType, String column) throws InterruptedException {
        // An array is used because the lambda cannot assign locals. row[0], the bookmark_id, being
        // set is what ends the wait.
        String[] row = new String[3];
        MainActivityTest.runUntil(() -> {
            try (Cursor c = activity.getContentResolver().query(DB_Bnh.BnhTable.BOOKMARK.getUri(),
                    new String[]{"bookmark_id", "location", column}, "record_type = ? AND page_id = ?", new String[]{recordType, "101"}, null)) {
                // Copies the three columns of the first row; moveToFirst is false on an empty
                // cursor, so nothing is copied and the wait goes on.
                for (int i = 0; c.moveToFirst() && i < 3; i++) row[i] = c.getString(i);
            }
            return row[0] != null;
        });
        return row;
    }

    /**
     * "Highlight phrase" and "Add note" on a long-pressed statement open their editors at it; the colour and
     * the note chosen there are stored in DB_Bnh, and the page shows both on the statement when it reopens.
     */
    @Test
    @Config(shadows = ScriptRecordingWebView.class)
    public void highlightAndNoteAreStoredAndShownAgainWhenThePageReopens() throws Exception {
        ReaderFragment reader = openWhole();
        chooseOnStatement(activity, "Highlight phrase");
        AdapterView<?> colours = activity.findViewById(R.id.pop_up_view_bookmark_colors);
        // The colour is chosen by position 2, and that item's HighlightColor id is what the stored
        // row must carry.
        colours.performItemClick(colours.getAdapter().getView(2, null, colours), 2, colours.getAdapter().getItemId(2));
        activity.findViewById(R.id.pop_up_view_bookmark_save).performClick();
        String[] highlight = stored("H", "highlightcolor");
        assertEquals("st1", highlight[1]);
        assertEquals(((HighlightColor) colours.getAdapter().getItem(2)).highlightColorId, highlight[2]);

        chooseOnStatement(activity, "Add note");
        ((EditText) activity.findViewById(R.id.pop_up_view_bookmark_edit_text)).setText("Until midnight");
        activity.findViewById(R.id.pop_up_view_bookmark_save).performClick();
        String[] note = stored("N", "note");
        assertEquals("st1", note[1]);
        assertEquals("Until midnight", note[2]);

        // Cleared here so only scripts run after the page reopens are checked.
        ScriptRecordingWebView.scripts.clear();
        reader.goToNextPage(true, false, true, false);
        MainActivityTest.runUntil(() -> "102".equals(AppState.getCurrentPageId()));
        // Passing the old reader waits for the reader on page 102, then steps back so page 101
        // loads anew and its stored marks are scripted again.
        renderUntilWhole(activity, reader).loadPreviousPhrase(false, false, false, true, false);
        renderUntil(activity, () -> String.join("\n", ScriptRecordingWebView.scripts).contains("highlight_note('st1',"));
        String shown = String.join("\n", ScriptRecordingWebView.scripts);
        // Each mark's script must carry the bookmark_id saved for it, which ties what is shown to
        // the stored row.
        assertTrue(shown, shown.contains("highlight_highlight('st1',") && shown.contains(highlight[0]));
        assertTrue(shown, shown.contains("highlight_note('st1',") && shown.contains(note[0]));
    }
}
