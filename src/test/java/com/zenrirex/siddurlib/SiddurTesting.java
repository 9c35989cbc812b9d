package com.zenrirex.siddurlib;

import static org.junit.Assert.fail;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import R.SessionManager;
import app.navigation.DeviceInfo;
import com.dormedex.digitallibrary.LibraryFragment;
import com.dormedex.digitallibrary.MainActivity;
import com.dormedex.digitallibrary.MainActivityTest;
import com.dormedex.digitallibrary.service.DownloadService;
import com.zenrirex.siddurlib.db.DB_DramebexLib;
import app.sync.CloudSync;
import stubs.server.StandInServer;

/** Shared steps of the siddur screen tests: the host on the stand-in server, waiting for replies. */
final class SiddurTesting {
    private SiddurTesting() {
    }

    /** Points the siddur setting at the stand-in and starts the host activity. */
    static SiddurTestHost startHost(StandInServer server) {
        Context context = RuntimeEnvironment.getApplication();
        DeviceInfo.initialize(context);
        Robolectric.setupContentProvider(DB_DramebexLib.class, context.getPackageName() + ".siddurlib");
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(DramebexLocationHost.PREF_SIDDUR_API_URL, server.siddurUrl()).commit();
        SiddurTestHost host = Robolectric.buildActivity(SiddurTestHost.class).setup().get();
        ShadowLooper.idleMainLooper();
        return host;
    }

    /**
     * Starts an export (the given step) with the app's background work held, leaves the screen for
     * the next one, and lets the work run once the screen's exit has ended its view.
     */
    static void exportThenLeave(SiddurTestHost host, Runnable export, Class<?> next) {
        Runnable release = MainActivityTest.holdBackgroundWork();
        try {
            export.run();
            host.openFragmentClass(SiddurTestHost.CONTAINER_ID, next, new Bundle());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the screen's exit ends its view
        } finally {
            release.run();
        }
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper until the condition holds (server replies arrive from a worker thread). */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * Starts the app itself (MainActivity) on the stand-in, as MainActivityTest does, and runs the
     * main looper and the services it starts until its first run shows the library.
     */
    static MainActivity startMain(StandInServer server) {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("library_api_url", server.libraryUrl())
                .putString(DramebexLocationHost.PREF_SIDDUR_API_URL, server.siddurUrl()).commit();
        SessionManager.init(context); // this test's device: no session kept from an earlier test
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        runUntil("the app's first run", () -> activity.getContainerFragment() instanceof LibraryFragment);
        return activity;
    }

    /** After a test that started the app: the next test's device starts with no session. */
    static void endMain() {
        if (SessionManager.isReady()) {
            SessionManager.clearPrefs();
            SessionManager.clearToken();
        }
    }

    /** As MainActivityTest.runUntil: the main looper and the services the app starts, until done. */
    static void runUntil(String what, BooleanSupplier done) {
        for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) { // a minute of waits
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            ShadowLooper.idleMainLooper();
            Intent service;
            while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                Robolectric.buildService(DownloadService.class, service).create().startCommand(0, 1);
            }
        }
        if (!done.getAsBoolean()) {
            fail("timed out waiting for " + what);
        }
    }

    static String baseUrl() {
        return CloudSync.getBaseUrl();
    }
}
