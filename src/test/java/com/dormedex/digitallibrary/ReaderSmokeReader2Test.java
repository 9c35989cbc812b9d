package com.dormedex.digitallibrary;

import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import androidx.preference.PreferenceManager;

import stubs.server.StandInServer;

/** Temporary smoke (reader2): the reader opens on a page whose file is missing. */
@RunWith(RobolectricTestRunner.class)
public class ReaderSmokeReader2Test {
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = new StandInServer().start();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("library_api_url", server.libraryUrl()).putString("siddur_api_url", server.siddurUrl()).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void readerOpens() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivityTest.runUntil(() -> false);
        MainActivityTest.runUntil(() -> app.data.LibraryDataStore.getVolumeById(activity, "SBR1") != null);
        activity.openPageBySku("SBR1", true, null);
        MainActivityTest.runUntil(() -> false);
        ReaderFragment reader = (ReaderFragment) activity.getContainerFragment();
        System.out.println("READER2 page: " + app.data.AppState.getCurrentPageId() + " " + (reader.pageInfo == null ? null : reader.pageInfo.pageNumber) + " view=" + reader.contentView2);
        if (reader.contentView2 instanceof android.webkit.WebView) {
            String html = org.robolectric.Shadows.shadowOf((android.webkit.WebView) reader.contentView2).getLastLoadDataWithBaseURL() == null ? null
                    : org.robolectric.Shadows.shadowOf((android.webkit.WebView) reader.contentView2).getLastLoadDataWithBaseURL().data;
            System.out.println("READER2 html: " + (html == null ? null : html.substring(0, Math.min(html.length(), 600))));
        }
        reader.goToNextPage(false, false, true, true);
        MainActivityTest.runUntil(() -> false);
        System.out.println("READER2 after next: " + app.data.AppState.getCurrentPageId() + " " + activity.getContainerFragment());
        assertTrue(String.valueOf(activity.getContainerFragment()), activity.getContainerFragment() instanceof ReaderFragment);
    }
}
