package com.dormedex.digitallibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.webkit.WebView;

import androidx.preference.PreferenceManager;

import com.dormedex.digitallibrary.service.DownloadService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import R.SessionManager;
import app.data.AppState;
import app.data.LibraryDataStore;
import stubs.server.StandInServer;

/** The page reader (ReaderFragment) from MainActivity on SBR1 from the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
    private StandInServer server;
    MainActivity activity;

    @Before
    public void startServer() throws Exception {
        server = new StandInServer().start();
        SessionManager.init(RuntimeEnvironment.getApplication());
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("library_api_url", server.libraryUrl()).putString("siddur_api_url", server.siddurUrl()).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Starts the app, downloads SBR1's pages (DownloadService action 6) and opens its first page. */
    static ReaderFragment openBerachos(MainActivity activity) throws InterruptedException {
        MainActivityTest.runUntil(() -> LibraryDataStore.getVolumeById(activity, "SBR1") != null && DownloadService.getQueueSize() == 0);
        activity.startDownloadService(6, "SBR1");
        MainActivityTest.runUntil(() -> downloadedPages(activity, "SBR1") == 3 && DownloadService.getQueueSize() == 0);
        activity.openPageBySku("SBR1", true, null);
        MainActivityTest.runUntil(() -> shownText(activity).contains("Shema in the evening"));
        return (ReaderFragment) activity.getContainerFragment();
    }

    static int downloadedPages(MainActivity activity, String sku) {
        for (Object row : LibraryDataStore.getBookList(activity, null, null)) {
            ContentValues book = (ContentValues) row;
            if (sku.equals(book.getAsString("sku"))) return book.getAsInteger("downloaded");
        }
        return -1;
    }

    /** What the reader's page view last loaded. */
    static String shownText(MainActivity activity) {
        if (!(activity.getContainerFragment() instanceof ReaderFragment)) return "";
        Object view = ((ReaderFragment) activity.getContainerFragment()).contentView2;
        if (!(view instanceof WebView) || shadowOf((WebView) view).getLastLoadDataWithBaseURL() == null) return "";
        return shadowOf((WebView) view).getLastLoadDataWithBaseURL().data;
    }

    private ReaderFragment open() throws InterruptedException {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return openBerachos(activity);
    }

    @Test
    public void pageOpensAndShowsItsText() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        ReaderFragment reader = open();
        System.out.println("DBG xml=" + reader.getBookPath().replace("\n", " "));
        for (String n : new String[]{"isFirstLoad", "isNavigating", "isLoading", "contentReady", "isMenuVisible", "hasNextPage", "isAutoScroll", "finishedLoading", "destroyed", "compactZoom", "footnoteMode", "showPage", "isSearchOpen"}) {
            try { java.lang.reflect.Field f = ReaderFragment.class.getDeclaredField(n); f.setAccessible(true); System.out.println("DBG " + n + "=" + f.get(reader)); } catch (Exception e) { System.out.println("DBG " + n + " ?"); }
        }
        Object v = reader.contentView2;
        System.out.println("DBG view=" + v + " page=" + AppState.getCurrentPageId() + " info=" + reader.pageInfo + " container=" + activity.getContainerFragment() + " dl=" + downloadedPages(activity, "SBR1"));
        if (v instanceof WebView) System.out.println("DBG url=" + shadowOf((WebView) v).getLastLoadedUrl() + " data=" + shadowOf((WebView) v).getLastLoadData()+ " wb=" + shadowOf((WebView) v).getLastLoadDataWithBaseURL());
        assertTrue(shownText(activity), shownText(activity).contains("The Mishnah opens with the time for reading the Shema"));
        assertEquals("101", AppState.getCurrentPageId());
        assertNotNull(reader.pageInfo);
    }

    @Test
    public void nextAndPreviousPageMoveThroughTheBook() throws Exception {
        ReaderFragment reader = open();
        reader.goToNextPage(true, false, true, false);
        MainActivityTest.runUntil(() -> shownText(activity).contains("The Gemara asks"));
        assertEquals("102", AppState.getCurrentPageId());
        ((ReaderFragment) activity.getContainerFragment()).loadPreviousPhrase(false, false, false, true, false);
        MainActivityTest.runUntil(() -> shownText(activity).contains("The Mishnah opens"));
        assertEquals("101", AppState.getCurrentPageId());
    }

    @Test
    public void textSizeApplies() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(RuntimeEnvironment.getApplication().getString(R.string.reader_pref_433), "150").commit();
        ReaderFragment reader = open();
        assertEquals(150, ((WebView) reader.contentView2).getSettings().getTextZoom());
    }

    @Test
    public void sharedPhraseCarriesItsCitation() throws Exception {
        ReaderFragment reader = open();
        String text = reader.buildShareText("st1", "4", "11", "range", "orig-statement", "st1", "st1");
        assertNotNull(text);
        assertTrue(text, text.startsWith("Berachos Berachos 2a:\nMishnah"));
    }
}
