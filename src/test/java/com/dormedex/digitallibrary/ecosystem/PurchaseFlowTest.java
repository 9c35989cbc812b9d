/*
 * Drives purchases end to end. MainActivity runs against one shared StandInServer,
 * BillingClient.StandInStore decides which SKUs are paid or owned, and each test waits on the
 * Intent the app starts for DownloadService or on the server's purchase record. There are two ways
 * to start the app: startRegistered registers the device first and waits for the sidebar, while
 * startApp starts as a new install on Wi-Fi and waits for its downloads to finish. The store is
 * reset around every test, but the server lives for the whole class, so purchases recorded on it
 * stay there and are looked up by the device identifier.
 */
package com.dormedex.digitallibrary.ecosystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import app.navigation.DeviceInfo;
import app.purchase.LicenseVerifier;
import app.style.WebApi;

import com.android.billingclient.api.BillingClient;
import com.dormedex.digitallibrary.MainActivity;
import com.dormedex.digitallibrary.MainActivityTest;
import com.dormedex.digitallibrary.MyApplication;
import com.dormedex.digitallibrary.R;
import com.dormedex.digitallibrary.ReaderTest;
import com.dormedex.digitallibrary.StoreFragment;
import com.dormedex.digitallibrary.service.DownloadService;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import R.AppUtils;
import R.SessionManager;
import stubs.server.StandInServer;

/**
 * Buying, verifying and restoring a volume through EcosystemBillingDelegate, the Play Billing
 * stand-in and the server stand-in; and the licence check.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class)
public class PurchaseFlowTest {
    /**
     * This is the store product id; the server and the download intents use the short code SBR1,
     * as the assertions show.
     */
    private static final String STORE_SKU = "com.dormedex.digitallibrary.sbr1";
    private static final String SIDDUR_SKU = "com.dormedex.digitallibrary.sid1";
    private static StandInServer server;
    private MainActivity activity;
    private Application app;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StandInServer().start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        BillingClient.StandInStore.reset();
        app = RuntimeEnvironment.getApplication();
        DeviceInfo.initialize(app);
        SessionManager.init(app);
        // Points the app's web API at this server's library URL before the activity starts, so
        // registration, sync and the store page all go to it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(WebApi.PREF_BASE_URL, server.libraryUrl()).commit();
    }

    /** A device registered before the app starts; the app's start runs until its database migrations are done. */
    private void startRegistered() throws Exception {
        // Registration runs only when SessionManager holds no token yet; the callback's code is
        // ignored and only the result is kept.
        if (SessionManager.getToken() == null) {
            AtomicReference<WebApi.RegisterResult> registered = new AtomicReference<>();
            WebApi.registerDevice(app, "phone", (code, result) -> registered.set(result));
            await(() -> registered.get() != null);
            // The registration result's token is handed to getTokenFor, so the device counts as
            // registered before MainActivity is built.
            SessionManager.getTokenFor(registered.get().token);
        }
        assertNotNull(SessionManager.getToken());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the start's database migrations end within this test, not in the next one's setup: they open the drawer
        await(() -> activity.getSupportFragmentManager().findFragmentById(com.dormedex.digitallibrary.R.id.sidebar) != null);
        // Drops the service intents started so far, so that awaitDownload mostly sees what the
        // test itself triggers.
        shadowOf(app).clearStartedServices();
    }

    @After
    public void tearDown() {
        BillingClient.StandInStore.reset();
    }

    /**
     * Alternates idling the main looper with 20 ms sleeps, for up to 3000 rounds, so that
     * background work can post its results back; fails with "timed out" if the condition is still
     * false at the end.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) { // a minute of waits
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * Polls for the next service the application started. getNextStartedService consumes that
     * intent, so successive calls return successive intents in the order they were started.
     */
    private Intent awaitDownload() throws InterruptedException {
        AtomicReference<Intent> started = new AtomicReference<>();
        await(() -> {
            if (started.get() == null) {
                started.set(shadowOf(app).getNextStartedService());
            }
            return started.get() != null;
        });
        return started.get();
    }

    @Test
    public void verifiedSubscriptionGivesFullAccess() throws Exception {
        startRegistered();
        EcosystemBillingDelegate billing = new EcosystemBillingDelegate(activity);
        shadowOf(Looper.getMainLooper()).idle();
        BillingClient.StandInStore.markPaid("com.dormedex.digitallibrary.cdte");
        billing.launchPurchase("CDTE", "subscription", 3);

        Intent refresh = awaitDownload();
        while (refresh.getIntExtra("action", -1) != 3) refresh = awaitDownload(); // past the start's own downloads
        assertEquals(3, refresh.getIntExtra("action", -1));
        assertTrue(AppUtils.isFullAccess(activity));
    }

    @Test
    public void pluginStackBuysTheSameWay() throws Exception {
        startRegistered();
        // BillingManager is the second purchase path. It must end the same way: the SKU
        // acknowledged in the store, recorded on the server for this device and queued for
        // download with data SBR1.
        app.purchase.BillingManager billing = new app.purchase.BillingManager(activity);
        shadowOf(Looper.getMainLooper()).idle();
        BillingClient.StandInStore.markPaid(STORE_SKU);
        billing.purchaseItem("SBR1", "volume", 0);

        Intent download = awaitDownload();
        assertTrue(BillingClient.StandInStore.isAcknowledged(STORE_SKU));
        assertTrue(server.purchasesOf(SessionManager.getIdentifier()).contains("SBR1"));
        assertEquals("SBR1", download.getStringExtra("data"));
    }

    @Test
    public void restorePostsOwnedItemsAndUnlocksThem() throws Exception {
        startRegistered();
        BillingClient.StandInStore.addOwned(STORE_SKU, BillingClient.SkuType.INAPP);
        // Only building the delegate is needed: the owned SBR1 is posted to the server and a
        // download with action 1 is started.
        new EcosystemBillingDelegate(activity);

        Intent download = awaitDownload();
        assertTrue(server.purchasesOf(SessionManager.getIdentifier()).contains("SBR1"));
        assertEquals(1, download.getIntExtra("action", -1));
        assertEquals("SBR1", download.getStringExtra("data"));
    }

    /** A new install's start on Wi-Fi (whole volumes download without asking), run until its shelf is up and its downloads done. */
    private void startApp() throws InterruptedException {
        MainActivityTest.onWifi();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // downloadedPages of 0 or more means SBR1 is on the shelf (-1 means it is absent, as the
        // later assertions show), and an empty DownloadService queue means the start's downloads
        // are done.
        MainActivityTest.runUntil(() -> ReaderTest.downloadedPages(activity, "SBR1") >= 0 && DownloadService.getQueueSize() == 0);
    }

    /** The shelf's Store button: the store screen and the page its web view was given, as the web view fetches it. */
    private WebView openStore() throws Exception {
        // Clicking header_nav makes a StoreFragment the container fragment; that fragment's root
        // view is the WebView.
        activity.findViewById(R.id.header_nav).performClick();
        MainActivityTest.runUntil(() -> activity.getContainerFragment() instanceof StoreFragment);
        return (WebView) ((StoreFragment) activity.getContainerFragment()).getView();
    }

    private static String page(WebView view) throws Exception {
        // Fetches the URL the WebView was last asked to load and reads it as UTF-8 directly over
        // the network, not through the WebView.
        return new String(new URL(shadowOf(view).getLastLoadedUrl()).openStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void storePageListsTheVolumes() throws Exception {
        startApp();
        String store = page(openStore());
        for (String title : new String[]{"Berachos Volume 1", "Weekday Siddur", "Daf Yomi"}) {
            assertTrue(title, store.contains(title));
        }
    }

    /** A tap on a store page's buy link (played as the web view handing its URL to its client): unpaid, then paid. */
    @Test
    public void buyFromTheStorePage() throws Exception {
        startApp();
        WebView store = openStore();
        // The page holds the link HTML-escaped, hence &amp;. The link is resolved against the
        // page's URL to get the absolute URL that a tap would produce.
        assertTrue(page(store).contains("buy?sku=SID1&amp;type=volume&amp;purchaseType=0"));
        String buy = URI.create(shadowOf(store).getLastLoadedUrl()).resolve("buy?sku=SID1&type=volume&purchaseType=0").toString();

        // Calling the client's shouldOverrideUrlLoading plays the tap, and the app's client starts
        // the billing flow for the buy URL.
        shadowOf(store).getWebViewClient().shouldOverrideUrlLoading(store, buy);
        MainActivityTest.runUntil(() -> BillingClient.StandInStore.launchedSkus().contains(SIDDUR_SKU));
        assertTrue("the purchase starts", BillingClient.StandInStore.launchedSkus().contains(SIDDUR_SKU));
        // rounds counts runUntil's checks, so the condition becomes true on the 21st check; the
        // one-element array lets the lambda change the count.
        int[] rounds = {0};
        MainActivityTest.runUntil(() -> ++rounds[0] > 20); // a second for the flow's end and anything it would start
        // While unpaid, the flow was launched but the purchase is not acknowledged, not recorded
        // on the server, and SID1 is not on the shelf (-1).
        assertFalse(BillingClient.StandInStore.isAcknowledged(SIDDUR_SKU));
        assertFalse(server.purchasesOf(SessionManager.getIdentifier()).contains("SID1"));
        assertEquals("not on the shelf", -1, ReaderTest.downloadedPages(activity, "SID1"));

        // The same buy URL, once the SKU is marked paid, completes the purchase: it is
        // acknowledged, recorded, and one page is downloaded.
        BillingClient.StandInStore.markPaid(SIDDUR_SKU);
        shadowOf(store).getWebViewClient().shouldOverrideUrlLoading(store, buy);
        MainActivityTest.runUntil(() -> ReaderTest.downloadedPages(activity, "SID1") == 1 && DownloadService.getQueueSize() == 0);
        assertTrue(BillingClient.StandInStore.isAcknowledged(SIDDUR_SKU));
        assertTrue(server.purchasesOf(SessionManager.getIdentifier()).contains("SID1"));
        assertEquals("on the shelf, downloaded", 1, ReaderTest.downloadedPages(activity, "SID1"));
    }

    /** A new install's first start, before the device has its token, finds the store's owned items: they are restored. */
    @Test
    public void firstStartRestoresOwnedItems() throws Exception {
        // The item is owned before the app ever starts, so the restore has to happen during the
        // first start, before the device holds a token.
        BillingClient.StandInStore.addOwned(SIDDUR_SKU, BillingClient.SkuType.INAPP);
        startApp();
        MainActivityTest.runUntil(() -> ReaderTest.downloadedPages(activity, "SID1") == 1 && DownloadService.getQueueSize() == 0);
        assertTrue(server.purchasesOf(SessionManager.getIdentifier()).contains("SID1"));
        assertEquals("on the shelf, downloaded", 1, ReaderTest.downloadedPages(activity, "SID1"));
    }

    @Test
    public void licenceCheckRefuses() throws Exception {
        startRegistered();
        AtomicReference<WebApi.LicenseResponse> answer = new AtomicReference<>();
        new LicenseVerifier().checkLicense(activity, null, new LicenseVerifier.LicenseCallback() {
            @Override
            protected void onLicenseResult(WebApi.LicenseResponse result) {
                answer.set(result);
            }
        });
        // The answer is read right after checkLicense with no wait, so the callback must have run
        // before checkLicense returned; the refusal shows as null signedData and a null signature.
        assertNotNull(answer.get());
        assertNull(answer.get().signedData);
        assertNull(answer.get().signature);
    }
}
