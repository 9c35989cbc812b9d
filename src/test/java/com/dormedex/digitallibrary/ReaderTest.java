package com.dormedex.digitallibrary;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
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

    /** Starts the app, downloads SBR1 (DownloadService action 8, as the shelf's download button) and opens its first page. */
    static ReaderFragment openBerachos(MainActivity activity) throws InterruptedException {
        MainActivityTest.runUntil(() -> LibraryDataStore.getVolumeById(activity, "SBR1") != null && DownloadService.getQueueSize() == 0);
        activity.startDownloadService(8, "SBR1");
        MainActivityTest.runUntil(() -> downloadedPages(activity, "SBR1") == 3 && DownloadService.getQueueSize() == 0);
        activity.openPageBySku("SBR1", true, null);
        MainActivityTest.runUntil(() -> activity.getContainerFragment() instanceof ReaderFragment
                && ((ReaderFragment) activity.getContainerFragment()).pageInfo != null);
        return (ReaderFragment) activity.getContainerFragment();
    }

    static int downloadedPages(MainActivity activity, String sku) {
        for (Object row : LibraryDataStore.getBookList(activity, null, null)) {
            ContentValues book = (ContentValues) row;
            if (sku.equals(book.getAsString("sku"))) return book.getAsInteger("downloaded");
        }
        return -1;
    }

    private ReaderFragment open() throws InterruptedException {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return openBerachos(activity);
    }

    @Test
    public void nextAndPreviousPageMoveThroughTheBook() throws Exception {
        ReaderFragment reader = open();
        reader.goToNextPage(true, false, true, false);
        MainActivityTest.runUntil(() -> "102".equals(AppState.getCurrentPageId()));
        assertEquals("102", AppState.getCurrentPageId());
        ((ReaderFragment) activity.getContainerFragment()).loadPreviousPhrase(false, false, false, true, false);
        MainActivityTest.runUntil(() -> "101".equals(AppState.getCurrentPageId()));
        assertEquals("101", AppState.getCurrentPageId());
    }

    /** The luach's daf row (LuachMonthTest) broadcasts its daf; the app opens that amud in the reader. */
    @Test
    public void luachDafRowOpensThatDaf() throws Exception {
        open();
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("DRAMEBEX_EVENT")
                .putExtra("event", "daf_yomi_clicked").putExtra("bavli", "Berachos 3").putExtra("talmudType", "bavli"));
        MainActivityTest.runUntil(() -> "103".equals(AppState.getCurrentPageId()));
        assertEquals("103", AppState.getCurrentPageId());
    }
}
