package com.dormedex.digitallibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dormedex.digitallibrary.service.DownloadService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import R.SessionManager;
import app.data.AppState;
import app.ui.PriorityAsyncTask;
import app.style.WebApiTest;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.Schedulers;
import stubs.server.StandInServer;

/** The start: a new device registers, syncs the catalog and shows the bookshelf. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = new StandInServer().start();
    }

    @After
    public void stopServer() {
        stopServices(); // its workers end with this test, not in the next one
        server.stop();
    }

    private static ServiceController<DownloadService> service; // the running instance, or none
    private static Application servicesApp;
    private static int startId;

    /**
     * Runs the main looper and the services the app starts, as the system would, until done: one
     * running instance takes every start command, one that stops itself or is stopped is destroyed
     * then, and a later start creates a new one; a new test's app starts with none of the last one's.
     */
    public static void runUntil(BooleanSupplier done) throws InterruptedException {
        if (servicesApp != RuntimeEnvironment.getApplication()) {
            destroyService();
            servicesApp = RuntimeEnvironment.getApplication();
        }
        for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) { // a minute of waits
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS); // the app's clock moves on too
            Intent intent;
            while ((intent = shadowOf(servicesApp).getNextStartedService()) != null) {
                if (stopped()) destroyService();
                service = service == null ? Robolectric.buildService(DownloadService.class, intent).create() : service.withIntent(intent);
                service.startCommand(0, ++startId);
            }
            if (stopped()) destroyService();
        }
    }

    /** Whether the running service has stopped itself or the app has stopped it. */
    private static boolean stopped() {
        boolean stopService = shadowOf(servicesApp).getNextStoppedService() != null;
        return service != null && (stopService || shadowOf(service.get()).isStoppedBySelf());
    }

    /**
     * Ends the running service and waits for the app's background tasks (PriorityAsyncTask's shared pool, such as
     * the reader's write of the book's last page) and their results, so none of them runs into the next test's app.
     */
    static void stopServices() {
        destroyService();
        try {
            Field pool = PriorityAsyncTask.class.getDeclaredField("executor");
            pool.setAccessible(true);
            ThreadPoolExecutor executor = (ThreadPoolExecutor) pool.get(null);
            BooleanSupplier idle = () -> executor.getActiveCount() == 0 && executor.getQueue().isEmpty();
            for (int i = 0; i < 200; i++) { // the results may start further tasks
                if (idle.getAsBoolean()) {
                    ShadowLooper.idleMainLooper();
                    if (idle.getAsBoolean()) break;
                }
                Thread.sleep(50);
            }
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static void destroyService() {
        if (service != null) service.destroy();
        service = null;
    }

    /** Puts the device on Wi-Fi, where whole volumes download without asking first (on mobile data the app asks). */
    public static void onWifi() {
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Holds the app's background work (RxJava's io scheduler) until the returned release runs, so a
     * test can leave a screen while its work is still to do; the release lets the work run and
     * waits for its end.
     */
    public static Runnable holdBackgroundWork() {
        CountDownLatch gate = new CountDownLatch(1);
        ExecutorService io = Executors.newSingleThreadExecutor();
        io.execute(() -> {
            try {
                gate.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.from(io));
        return () -> {
            RxJavaPlugins.setIoSchedulerHandler(null);
            gate.countDown();
            io.shutdown();
            try {
                io.awaitTermination(1, TimeUnit.MINUTES);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        };
    }

    /** Starts the server stand-in for a new install: a new device session, and the app pointed at the stand-in. */
    public static StandInServer startStandIn() throws IOException {
        StandInServer server = new StandInServer().start();
        SessionManager.init(RuntimeEnvironment.getApplication());
        pointAt(server.libraryUrl(), server.siddurUrl());
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("publisher_site_url", server.siteUrl()).commit();
        return server;
    }

    private static void pointAt(String libraryUrl, String siddurUrl) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("library_api_url", libraryUrl).putString("siddur_api_url", siddurUrl).commit();
    }

    @Test
    public void newDeviceRegistersSyncsAndShowsTheShelf() throws Exception {
        pointAt(server.libraryUrl(), server.siddurUrl());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        runUntil(() -> SessionManager.getToken() != null);
        assertNotNull("registered with the server", SessionManager.getToken());

        RecyclerView shelf = activity.findViewById(R.id.list_recycler);
        runUntil(() -> shelf.getAdapter() != null && shelf.getAdapter().getItemCount() > 1);
        assertTrue("the shelf lists the server's books", shelf.getAdapter().getItemCount() > 1);
        assertTrue(activity.getContainerFragment() instanceof LibraryFragment);
    }

    /** The first start writes the catalog and queues the sample downloads before it starts the download service's mode 2. */
    @Test
    public void firstStartWritesTheCatalogBeforeModeTwo() throws Exception {
        pointAt(server.libraryUrl(), server.siddurUrl());
        AppState.setSampleSku("SBR1");
        Robolectric.buildActivity(MainActivity.class).setup();
        Application app = RuntimeEnvironment.getApplication();
        List<Integer> modes = new ArrayList<>();
        for (int i = 0; i < 1200 && !modes.contains(2); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Intent intent;
            while (!modes.contains(2) && (intent = shadowOf(app).getNextStartedService()) != null) {
                modes.add(intent.getIntExtra("action", 0));
            }
        }
        assertTrue("mode 2 started", modes.contains(2));
        assertTrue("the sample download was queued first", modes.contains(1) && modes.indexOf(1) < modes.indexOf(2));
        assertEquals(3, WebApiTest.count("SELECT count(*) FROM volumes"));
        assertEquals(3, WebApiTest.count("SELECT count(*) FROM volume_cat"));
    }

    @Test
    public void unreachableServerShowsTheErrorDialog() throws Exception {
        pointAt("http://127.0.0.1:9/library/", "http://127.0.0.1:9/siddur/");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(activity.getString(R.string.error_initialize), shadowOf(dialog).getTitle().toString());
        assertEquals("names the failure", activity.getString(R.string.error_initialize_token), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue("closing the dialog quits", activity.isFinishing());
    }
}
