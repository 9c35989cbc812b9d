/*
 * Wraps a Play Billing client for one modular activity. The constructor builds the client and
 * starts the connection. Until onBillingSetupFinished runs, startPurchase and requestSkuDetails
 * park their work in pendingCallbacks; that callback then records whether setup succeeded, loads
 * owned purchases and runs every parked request. A purchase goes from a sku-details query to
 * launchBillingFlow and records pendingPurchase, which is kept in saved state across recreation.
 * onPurchasesUpdated matches the result against pendingPurchase, acknowledges new purchases and
 * reports the outcome to the listener. PurchaseCache holds the in-app and subscription lists,
 * which two separate async queries fill.
 */
package com.zenrirex.modules;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleOwner;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zenrirex.app.modular.ActivityModule;
import com.zenrirex.app.modular.ModuleHost;
import com.zenrirex.rblibv2.billing.ResourceIds;

import java.util.ArrayList;
import java.util.List;

import R.CollectionUtils;
import R.AlertHelper;
import R.CrashReporter;
import R.AppLog;

import com.zenrirex.app.modular.ModuleActivity;

public class ActivityModuleBilling extends ActivityModule implements PurchasesUpdatedListener, BillingClientStateListener {
    private final BillingClient billingClient;
    /**
     * Holds requests made before setup has concluded; onBillingSetupFinished runs them and then
     * empties the list.
     */
    private final ReadyCallbackList pendingCallbacks;
    private final boolean purchasesEnabled;
    private final PurchaseFlowListener listener;
    private final PurchaseCache purchaseCache;
    /**
     * The purchase whose billing flow was launched. It is set just before launchBillingFlow,
     * restored from saved state, and cleared once onPurchasesUpdated has reported it.
     */
    private PurchaseFlowInfo pendingPurchase;
    /**
     * Becomes true once a setup attempt has concluded, either in onBillingSetupFinished or when
     * building the client throws. It is reset to false on disconnect and destroy. startPurchase
     * and requestSkuDetails read it to decide between running at once and queuing.
     */
    private boolean setupFailed;
    /**
     * Whether the last setup result was OK; false after a setup failure or a client-creation
     * exception.
     */
    private boolean billingReady;

    /**
     * On OK this replaces the in-app list with a copy and notifies the listener only if the
     * subscription list is also loaded. In the first round only the second of the two query
     * responses to arrive fires onPurchasesLoaded. In later rounds both lists are already
     * non-null, so each response fires it, giving two calls per queryPurchases.
     */
    private void onInAppPurchasesLoaded(BillingResult billingResult, List<Purchase> list) {
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            // The report call itself is guarded, so a failure while reporting is only logged and
            // never escapes the billing callback.
            try {
                AppLog.reportError("message: " + billingResult.getDebugMessage(), new AppLog.MessageException(), true);
            } catch (Exception e) {
                AppLog.reportException(e, true);
            }
        } else {
            this.purchaseCache.inAppPurchases = new ArrayList<>(list);

            if (this.purchaseCache.isLoaded() && listener != null) {
                listener.onPurchasesLoaded();
            }
        }
    }

    /**
     * Needs both flags. After a disconnect, setupFailed is false, so this returns false even
     * though billingReady may still be true from the last setup.
     */
    public boolean isBillingReady() {
        return setupFailed && billingReady;
    }

    public interface PurchaseFlowListener {
        void onPurchaseFlowResult(@NonNull final String sku, @NonNull final String skuType, @Nullable String dev_payload, @NonNull final BillingResult billingResult, @Nullable final Purchase purchase);

        void onPurchasesLoaded();
    }

    /**
     * isLoaded stays false until both lists have been filled at least once; failed queries leave
     * the old list in place.
     */
    public static class PurchaseCache {
        private ArrayList<Purchase> inAppPurchases, subsPurchases;

        /**
         * Returns null until both lists are loaded. It then takes the first in-app purchase whose
         * sku list contains sku, and falls back to the subscriptions only when no in-app purchase
         * matches.
         */
        public Purchase findPurchase(String sku) {
            Purchase p = null;

            if (isLoaded()) {
                if (inAppPurchases != null) {
                    p = CollectionUtils.findFirst(inAppPurchases, v -> skuMatchesInApp(sku, v));
                }

                if (p != null) {
                    return p;
                } else if (subsPurchases != null) {
                    p = CollectionUtils.findFirst(subsPurchases, v -> skuMatchesSubs(sku, v));
                }
            }
            return p;
        }

        /**
         * Builds a new list each call, with the in-app purchases first and the subscriptions
         * after. An unloaded part is skipped, so the result is empty before any query succeeds.
         */
        public ArrayList<Purchase> getAllPurchases() {
            ArrayList<Purchase> purchases = new ArrayList<>();
            if (inAppPurchases != null) {
                purchases.addAll(inAppPurchases);
            }
            if (subsPurchases != null) {
                purchases.addAll(subsPurchases);
            }
            return purchases;
        }

        private static boolean skuMatchesInApp(final String sku, Purchase v) {
            return v.getSkus().contains(sku);
        }

        private static boolean skuMatchesSubs(final String sku, Purchase v) {
            return v.getSkus().contains(sku);
        }

        public boolean isLoaded() {
            return inAppPurchases != null && subsPurchases != null;
        }
    }

    /**
     * Carries the arguments of an in-flight purchase. The bundle keys used in toBundle and
     * fromBundle must stay identical for restore to work.
     */
    private static class PurchaseFlowInfo {
        String sku, skuType, developerPayload;
        boolean showDialogOnFail;

        public static PurchaseFlowInfo create(@NonNull final String sku, @NonNull final String skuType, @Nullable String developerPayload, final boolean showDialogOnFail) {
            PurchaseFlowInfo i = new PurchaseFlowInfo();
            i.sku = sku;
            i.skuType = skuType;
            i.showDialogOnFail = showDialogOnFail;
            i.developerPayload = developerPayload;
            return i;
        }

        /**
         * Missing keys come back as null strings and false, so a bundle without them yields an
         * info with a null sku that matches no purchase sku.
         */
        public static PurchaseFlowInfo fromBundle(Bundle b) {
            PurchaseFlowInfo i = new PurchaseFlowInfo();
            i.sku = b.getString("sku");
            i.skuType = b.getString("billingClientSkuType");
            i.showDialogOnFail = b.getBoolean("showDialogOnFail");
            i.developerPayload = b.getString("developerPayload");
            return i;
        }

        public Bundle toBundle() {
            Bundle b = new Bundle();
            b.putString("sku", sku);
            b.putString("billingClientSkuType", skuType);
            b.putBoolean("showDialogOnFail", showDialogOnFail);
            b.putString("developerPayload", developerPayload);
            return b;
        }
    }

    /**
     * setupFailed is cleared before createBillingClient, because that method may set it to true on
     * an exception and the flag must keep that value. The callback list and cache also exist
     * before the client, since setup callbacks read them.
     */
    public ActivityModuleBilling(@NonNull ModuleActivity activity, boolean purchasesEnabled, PurchaseFlowListener listener) {
        super(activity);
        this.listener = listener;
        this.purchasesEnabled = purchasesEnabled;
        setupFailed = false;
        pendingCallbacks = new ReadyCallbackList();
        purchaseCache = new PurchaseCache();
        billingClient = createBillingClient(activity);
    }

    /**
     * Returns silently when there is no host. When billing is not ready, it shows the
     * market-not-supported dialog instead of querying. A null skuType becomes INAPP, and the async
     * details result is routed through onSkuDetailsLaunch.
     */
    private void launchPurchaseFlow(final String sku, final String skuType, String developerPayload, final boolean showDialogOnFail) {
        final Context context = getHost();
        if (context == null) {
            return;
        }
        if (!isBillingReady()) {
            AlertHelper.showDialog(context, context.getString(ResourceIds.StringIds.market_not_supported_title), context.getString(ResourceIds.StringIds.market_not_supported_msg), context.getString(android.R.string.ok));
            return;
        }
        final List<String> skuList = new ArrayList<>();
        skuList.add(sku);

        final SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        final String finalType = skuType == null ? BillingClient.SkuType.INAPP : skuType;
        params.setSkusList(skuList).setType(finalType);
        billingClient.querySkuDetailsAsync(params.build(), (billingResult, skuDetails) -> onSkuDetailsLaunch(sku, finalType, developerPayload, showDialogOnFail, billingResult, skuDetails));
    }

    /**
     * Only the first SkuDetails is used. pendingPurchase is set immediately before
     * launchBillingFlow so that onPurchasesUpdated can match the returned purchase against it. A
     * null or empty list, or a missing host, only logs.
     */
    private void onSkuDetailsForPurchase(String sku, String skuType, String developerPayload, boolean showDialogOnFail, final BillingResult result, final List<SkuDetails> skuDetailsList) {
        if (skuDetailsList != null && getHost() != null && skuDetailsList.size() > 0) {
            final BillingFlowParams.Builder flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetailsList.get(0));
            pendingPurchase = PurchaseFlowInfo.create(sku, skuType, developerPayload, showDialogOnFail);
            billingClient.launchBillingFlow(getHost(), flowParams.build());
        } else {
            AppLog.debug("ActivityModuleBilling", "No details found for sku: " + sku);
        }
    }

    /**
     * Issues two independent async queries, in-app and subscriptions, that fill the cache
     * separately. Nothing is queried while billing is not ready, so the cache keeps its previous
     * contents. Exceptions thrown while issuing the calls are logged.
     */
    private void queryPurchases() {
        if (!isBillingReady()) {
            return;
        }
        try {
            billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, (billingResult, purchases) -> onInAppPurchasesLoaded(billingResult, purchases));
            billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> purchases) {
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        try {
                            AppLog.reportError("message: " + billingResult.getDebugMessage(), new AppLog.MessageException(), true);
                        } catch (Exception e) {
                            AppLog.reportException(e, true);
                        }
                    } else {
                        // Mirrors onInAppPurchasesLoaded for the subscription list, including the
                        // rule that the listener is notified only once both lists are loaded.
                        purchaseCache.subsPurchases = new ArrayList<>(purchases);

                        if (purchaseCache.isLoaded() && listener != null) {
                            listener.onPurchasesLoaded();
                        }
                    }
                }
            });
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * When billing is not ready, the callback is called at once with a null result and null
     * details, so callers must accept a null BillingResult.
     */
    private void querySkuDetails(String skuType, ArrayList<String> skuList, final SkuDetailsCallback callback) {
        if (!isBillingReady()) {
            callback.onSkuDetailsResponse(null, null);
            return;
        }
        try {
            final SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            // A null type defaults to INAPP, as in launchPurchaseFlow.
            if (skuType == null) skuType = BillingClient.SkuType.INAPP;
            params.setSkusList(skuList).setType(skuType);

            billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(@NonNull BillingResult billingResult, @Nullable List<SkuDetails> skuDetailsList) {
                    if (callback != null) {
                        callback.onSkuDetailsResponse(billingResult, skuDetailsList);
                    }
                }
            });
        } catch (Exception e) {
            AppLog.logError("ActivityModuleBilling", "getSkuDetailsAsync Exception", e, true);
        }
    }

    /**
     * Registers this module both as the purchase-update listener and as the connection-state
     * listener. If building or connecting throws, it returns null and marks setup as concluded but
     * not ready. Later startPurchase calls then go straight to launchPurchaseFlow, which shows the
     * not-supported dialog.
     */
    private BillingClient createBillingClient(@NonNull ModuleActivity activity) {
        BillingClient mClient = null;

        try {
            mClient = BillingClient.newBuilder(activity).enablePendingPurchases().setListener(this).build();
            mClient.startConnection(this);
        } catch (Exception e) {
            setupFailed = true;
            billingReady = false;
            AppLog.logError("ActivityModuleBilling", "Exception setting up In-app Billing", e, true);
        }

        return mClient;
    }

    /**
     * Runs now if setup has concluded; otherwise it queues the request. The queued callback
     * ignores the success flag because launchPurchaseFlow re-checks readiness and shows the dialog
     * itself.
     */
    public void startPurchase(final String sku, final String skuType, final String developerPayload, final boolean showDialogOnFail) {
        if (setupFailed) {
            launchPurchaseFlow(sku, skuType, developerPayload, showDialogOnFail);
        } else {
            // Each call queues a new anonymous instance, so the duplicate check in addListener
            // never merges two purchase requests; each one runs when setup finishes.
            pendingCallbacks.addListener(new ReadyCallback() {
                @Override
                public void onReady(boolean success) {
                    launchPurchaseFlow(sku, skuType, developerPayload, showDialogOnFail);
                }
            });
        }
    }

    /**
     * Restores the in-flight purchase so that a billing result arriving after the activity is
     * recreated can still be matched and reported.
     */
    @Override
    public void onCreate2(Bundle savedInstanceState) {
        super.onCreate2(savedInstanceState);

        if (savedInstanceState != null && savedInstanceState.containsKey("purchaseFlowInProgress")) {
            Bundle b = savedInstanceState.getBundle("purchaseFlowInProgress");
            if (b != null) {
                pendingPurchase = PurchaseFlowInfo.fromBundle(b);
            }
        }
    }

    /**
     * Stored under the same key that onCreate2 reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingPurchase != null) {
            outState.putBundle("purchaseFlowInProgress", pendingPurchase.toBundle());
        }
    }

    /**
     * Clearing the flag makes new purchase and detail requests queue again until
     * onBillingSetupFinished runs once more.
     */
    @Override
    public void onBillingServiceDisconnected() {
        AppLog.info("ActivityModuleBilling", "onBillingServiceDisconnected");
        setupFailed = false;
    }

    /**
     * Marks setup as concluded even on failure, so queued requests run and then find
     * isBillingReady false. The flags are set before queryPurchases and the queued callbacks so
     * they see the new state. The list is cleared afterwards so each queued request runs exactly
     * once.
     */
    @Override
    public void onBillingSetupFinished(@NonNull BillingResult result) {
        setupFailed = true;
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            billingReady = true;
            AppLog.debug("ActivityModuleBilling", "In-app Billing set up successfully");
        } else {
            billingReady = false;
            AppLog.logError("ActivityModuleBilling", "Problem setting up In-app Billing: " + result.getDebugMessage(), new AppLog.MessageException(), true);
        }

        queryPurchases();
        pendingCallbacks.onReady(billingReady);
        pendingCallbacks.clearListeners();
    }

    /**
     * Resetting the flag means any request made after destroy is queued instead of run.
     */
    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        try {
            setupFailed = false;
        } catch (Exception ignored) {
        }

        super.onDestroy(owner);
    }

    /**
     * Returns without touching pendingPurchase when there is no host. Already-acknowledged
     * purchases are skipped, so thisPurchase is passed as null when the list is null, has no
     * matching sku, or holds only acknowledged purchases. For each sku of an unacknowledged
     * purchase, an OK result logs an analytics purchase event and sends an acknowledgement built
     * from the purchase token.
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> list) {
        ModuleHost host = getHost();
        if (host == null) return;

        Purchase thisPurchase = null;

        if (list != null) {
            for (Purchase p : list) {
                if (p.isAcknowledged()) continue;//already acknowledged so we can skip this purchase..

                AcknowledgePurchaseParams.Builder paramsBuilder = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(p.getPurchaseToken());
                AcknowledgePurchaseParams params = paramsBuilder.build();
                for (String sku : p.getSkus()) {
                    if (pendingPurchase != null && CollectionUtils.safeEquals(pendingPurchase.sku, sku)) {
                        thisPurchase = p;
                    }
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        try {
                            // Analytics runs only when the crash reporter is ready, and its
                            // failures are swallowed so the acknowledgement below still goes out.
                            if (CrashReporter.isReady()) {
                                FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(getAppContext());
                                Bundle eventParams = new Bundle();
                                eventParams.putString(FirebaseAnalytics.Param.ITEM_ID, sku);
                                eventParams.putBoolean(FirebaseAnalytics.Param.SUCCESS, true);
                                analytics.logEvent(FirebaseAnalytics.Event.PURCHASE, eventParams);
                            }
                        } catch (Exception ignore) {
                        }

                        billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
                            @Override
                            public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                                AppLog.debug("ActivityModuleBilling", "Purchase acknowledged");
                            }
                        });
                    }
                }
            }
        }

        // The listener hears every result, including cancels, before any error handling.
        // USER_CANCELED is treated like OK here: no error log and no dialog. Clearing
        // pendingPurchase keeps a later unrelated update from being attributed to this purchase.
        if (pendingPurchase != null) {
            if (listener != null) {
                listener.onPurchaseFlowResult(pendingPurchase.sku, pendingPurchase.skuType, pendingPurchase.developerPayload, billingResult, thisPurchase);
            }
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK && billingResult.getResponseCode() != BillingClient.BillingResponseCode.USER_CANCELED) {
                AppLog.logError("ActivityModuleBilling", "Purchase Error: response:" + billingResult.getDebugMessage(), new AppLog.MessageException(), true);

                if (pendingPurchase.showDialogOnFail) {
                    AlertHelper.showResDialog(host, -1, ResourceIds.StringIds.purchase_error, android.R.string.ok);
                }
            }
            pendingPurchase = null;
        }
        // Refreshes the cache after every update, whatever the result code.
        queryPurchases();
    }

    private interface ReadyCallback {
        void onReady(boolean success);
    }

    /**
     * Uses the same run-now-or-queue rule as startPurchase. If setup failed, the queued call
     * reaches querySkuDetails, which answers with nulls.
     */
    public void requestSkuDetails(final String skuType, final ArrayList<String> productIdList, final SkuDetailsCallback callback) {
        if (setupFailed) {
            querySkuDetails(skuType, productIdList, callback);
        } else {
            pendingCallbacks.addListener(new ReadyCallback() {
                @Override
                public void onReady(boolean success) {
                    querySkuDetails(skuType, productIdList, callback);
                }
            });
        }
    }

    public interface SkuDetailsCallback {
        void onSkuDetailsResponse(@Nullable BillingResult billingResult, @Nullable List<SkuDetails> skuDetails);
    }

    /**
     * Adapts the raw-typed list from the query callback to onSkuDetailsForPurchase.
     */
    private void onSkuDetailsLaunch(String sku, String skuType, String developerPayload, boolean showDialogOnFail, BillingResult result, List skuDetailsList) {
        onSkuDetailsForPurchase(sku, skuType, developerPayload, showDialogOnFail, result, skuDetailsList);
    }

    public PurchaseCache getPurchaseCache() {
        return purchaseCache;
    }

    /**
     * Fans one onReady call out to every queued callback in insertion order.
     */
    private static final class ReadyCallbackList implements ReadyCallback {
        private final List<ReadyCallback> listeners = new ArrayList<>();

        @Override
        public void onReady(boolean success) {
            for (ReadyCallback l : listeners) {
                l.onReady(success);
            }
        }

        /**
         * Duplicates are detected with equals, which for the anonymous callbacks above is
         * identity.
         */
        void addListener(@NonNull ReadyCallback l) {
            if (!listeners.contains(l)) {
                listeners.add(l);
            }
        }

        void clearListeners() {
            listeners.clear();
        }
    }
}
