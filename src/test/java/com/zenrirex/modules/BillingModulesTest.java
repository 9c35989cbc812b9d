/*
 * Runs ActivityModuleBilling and BillingActivityModule against BillingClient.StandInStore, whose
 * static state decides each outcome. An SKU marked paid completes with OK, while an unmarked one
 * ends as USER_CANCELED. Owned entries show up when purchases are loaded. Each module is built on
 * a freshly set-up TestHostActivity, and billing answers arrive through the main looper, so every
 * step is followed by idle() before results are read.
 */
package com.zenrirex.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import app.drawer.BillingActivityModule;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.zenrirex.app.modular.TestHostActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import R.AppUtils;

/**
 * Both billing stacks over the Play Billing stand-in: a flow nobody paid for ends without a
 * purchase and nothing is acknowledged; a flow a test has marked paid yields the purchase, which the
 * module acknowledges and then finds in its purchase cache.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BillingModulesTest {
    private static final String SKU = "com.dormedex.digitallibrary.sbr1";

    private TestHostActivity host;

    /**
     * Keeps only the latest flow result and purchase, and counts how often purchases were loaded.
     */
    static class FlowRecorder implements ActivityModuleBilling.PurchaseFlowListener {
        BillingResult result;
        Purchase purchase;
        int loaded;

        @Override
        public void onPurchaseFlowResult(String sku, String skuType, String devPayload, BillingResult billingResult, Purchase p) {
            result = billingResult;
            purchase = p;
        }

        @Override
        public void onPurchasesLoaded() {
            loaded++;
        }
    }

    @Before
    public void setUp() {
        // The store's state is static, so it is cleared before and after each test; otherwise a
        // paid mark or an owned purchase would carry into the next test.
        BillingClient.StandInStore.reset();
        host = Robolectric.buildActivity(TestHostActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        BillingClient.StandInStore.reset();
    }

    private static void idle() {
        // Runs every task queued on the main looper, which is where the setup and flow answers are
        // delivered.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void unpaidFlowEndsWithoutPurchase() {
        FlowRecorder recorder = new FlowRecorder();
        // The test expects setup to begin on construction; the idle() that follows lets it answer,
        // so isBillingReady() turns true.
        ActivityModuleBilling billing = new ActivityModuleBilling(host, false, recorder);
        idle();
        assertTrue(billing.isBillingReady());

        billing.startPurchase(SKU, BillingClient.SkuType.INAPP, "{\"sku\":\"SBR1\"}", false);
        idle();

        // The flow was launched for the SKU even though it ended without payment.
        assertTrue(BillingClient.StandInStore.launchedSkus().contains(SKU));
        assertEquals(BillingClient.BillingResponseCode.USER_CANCELED, recorder.result.getResponseCode());
        assertNull(recorder.purchase);
        assertFalse(BillingClient.StandInStore.isAcknowledged(SKU));
        assertNull(billing.getPurchaseCache().findPurchase(SKU));
        assertFalse(AppUtils.isFullAccess(host));
    }

    @Test
    public void paidFlowIsAcknowledgedAndCached() {
        FlowRecorder recorder = new FlowRecorder();
        ActivityModuleBilling billing = new ActivityModuleBilling(host, false, recorder);
        idle();

        // Marked before the flow starts, so the store completes this launch with a purchase.
        BillingClient.StandInStore.markPaid(SKU);
        billing.startPurchase(SKU, BillingClient.SkuType.INAPP, null, false);
        idle();

        assertEquals(BillingClient.BillingResponseCode.OK, recorder.result.getResponseCode());
        assertNotNull(recorder.purchase);
        assertTrue(recorder.purchase.getSkus().contains(SKU));
        // The module acknowledges the purchase itself; both the store's record and the cached copy
        // show it.
        assertTrue(BillingClient.StandInStore.isAcknowledged(SKU));
        Purchase cached = billing.getPurchaseCache().findPurchase(SKU);
        assertNotNull(cached);
        assertTrue(cached.isAcknowledged());
    }

    @Test
    public void purchaseRequestedBeforeSetupWaitsForIt() {
        FlowRecorder recorder = new FlowRecorder();
        ActivityModuleBilling billing = new ActivityModuleBilling(host, false, recorder);
        BillingClient.StandInStore.markPaid(SKU);
        // Setup has not answered yet: the request is queued, not dropped.
        billing.startPurchase(SKU, null, null, false);
        // No setup answer has run yet, so the recorder still has no result; the queued flow, with
        // its null SKU type, completes during the idle() below.
        assertNull(recorder.result);
        idle();
        assertEquals(BillingClient.BillingResponseCode.OK, recorder.result.getResponseCode());
    }

    @Test
    public void ownedPurchasesAreLoadedForRestore() {
        // Added before the module exists, so the purchase query made after setup already finds it.
        BillingClient.StandInStore.addOwned(SKU, BillingClient.SkuType.INAPP);
        FlowRecorder recorder = new FlowRecorder();
        ActivityModuleBilling billing = new ActivityModuleBilling(host, false, recorder);
        idle();

        assertTrue(recorder.loaded > 0);
        assertEquals(1, billing.getPurchaseCache().getAllPurchases().size());
        assertNotNull(billing.getPurchaseCache().findPurchase(SKU));
    }

    @Test
    public void pluginStackBehavesTheSame() {
        // One-element arrays let the anonymous listener store its results, since Java inner
        // classes can only capture effectively final locals.
        final BillingResult[] result = new BillingResult[1];
        final Purchase[] purchase = new Purchase[1];
        BillingActivityModule billing = new BillingActivityModule(host, new Handler(Looper.getMainLooper()), false,
                new BillingActivityModule.PurchaseFlowListener() {
                    @Override
                    public void onPurchaseCompleted(String sku, String type, String payload, BillingResult r, Purchase p) {
                        result[0] = r;
                        purchase[0] = p;
                    }

                    @Override
                    public void onPurchasesLoaded() {
                    }
                });
        idle();

        billing.purchase(SKU, BillingClient.SkuType.INAPP, null, false);
        idle();
        assertEquals(BillingClient.BillingResponseCode.USER_CANCELED, result[0].getResponseCode());
        assertNull(purchase[0]);
        assertNull(billing.getPurchases().findPurchase(SKU));

        // Same SKU on the same module: once it is marked, the second flow succeeds, is
        // acknowledged and is found in getPurchases().
        BillingClient.StandInStore.markPaid(SKU);
        billing.purchase(SKU, BillingClient.SkuType.INAPP, null, false);
        idle();
        assertEquals(BillingClient.BillingResponseCode.OK, result[0].getResponseCode());
        assertNotNull(purchase[0]);
        assertTrue(BillingClient.StandInStore.isAcknowledged(SKU));
        assertNotNull(billing.getPurchases().findPurchase(SKU));
    }
}
