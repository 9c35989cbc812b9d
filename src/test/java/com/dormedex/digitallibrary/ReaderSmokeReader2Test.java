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
        System.out.println("READER2 title: " + ((ReaderFragment) activity.getContainerFragment()).pageInfo);
        assertTrue(String.valueOf(activity.getContainerFragment()), activity.getContainerFragment() instanceof ReaderFragment);
    }
}
