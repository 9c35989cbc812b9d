/*
 * Wraps a Play Billing client for one host activity. It connects on construction, queues purchase
 * and product-detail requests made before a connection result arrives, and replays them once setup
 * finishes. A purchase first queries details for its sku, records a PurchaseFlowState, then
 * launches the billing flow. onPurchasesUpdated later acknowledges new purchases, picks the one
 * whose sku equals the recorded state, reports it to the PurchaseFlowListener and clears the
 * state. After setup and after every purchase update, in-app and subscription purchases are
 * re-queried into a PurchaseStore, and the listener is told through the handler once both lists
 * are present.
 */
package app.drawer;

import R.AlertHelper;
import R.AppLog;
import R.AppUtils;
import R.CollectionUtils;
import R.CrashReporter;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import androidx.lifecycle.LifecycleOwner;

import app.activity.ActivityPlugin;
import app.activity.PluginHostActivity;
import app.navigation.BaseActivity;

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
import com.zenrirex.rblibv2.billing.ResourceIds;

import java.util.ArrayList;
import java.util.List;

public class BillingActivityModule extends ActivityPlugin
        implements PurchasesUpdatedListener, BillingClientStateListener {
    private static final String TAG = "ActivityModuleBilling";

    private final BillingClient billingClient;
    private final boolean showDialogs;
    private final PurchaseFlowListener listener;
    /**
     * True only when onBillingSetupFinished saw an OK response; together with connected it gates
     * every query through isBillingReady.
     */
    private boolean setupSucceeded;
    /**
     * Non-null from launchPurchaseFlow until the next onPurchasesUpdated; it is how the update
     * callback recognises the purchase the user just started, and it is saved across activity
     * recreation.
     */
    private PurchaseFlowState purchaseFlowState;
    /**
     * Means a connection result has arrived (or client creation threw), not that billing is
     * usable; while false, purchase and requestSkuDetails queue their work instead of running it.
     */
    private boolean connected;
    /**
     * Only used to post onPurchasesLoaded; onPurchaseCompleted is called directly from the billing
     * update callback.
     */
    private final Handler handler;
    private final ListenerQueue listenerQueue;
    private final PurchaseStore purchaseStore;

    public BillingActivityModule(BaseActivity ownerActivity, Handler billingCallbackHandler, boolean showDialogs, PurchaseFlowListener listener) {
        super(ownerActivity);
        this.listener = listener;
        this.showDialogs = showDialogs;
        this.handler = billingCallbackHandler;
        this.connected = false;
        this.listenerQueue = new ListenerQueue();
        this.purchaseStore = new PurchaseStore();
        // Built last so listener, handler and queue already exist when the client starts
        // connecting and calling back into this object.
        this.billingClient = createBillingClient(ownerActivity);
    }

    private BillingClient createBillingClient(BaseActivity ownerActivity) {
        BillingClient client = null;
        try {
            client = BillingClient.newBuilder(ownerActivity)
                    .enablePendingPurchases()
                    .setListener(this)
                    .build();
            client.startConnection(this); // onBillingSetupFinished is the callback
        } catch (Exception ex) {
            // Marking the module connected but not set up makes later purchase and
            // requestSkuDetails calls run at once and take their not-ready branches instead of
            // waiting in the queue.
            this.connected = true;
            setupSucceeded = false;
            AppLog.logError(TAG, "Exception setting up In-app Billing", ex, true);
        }
        return client;
    }

    /**
     * Both flags are needed because connected alone is also true after a failed setup or an
     * exception during client creation.
     */
    public boolean isBillingReady() {
        return (connected && setupSucceeded);
    }

    /**
     * Before a connection result the request is queued; the queued callback ignores the supported
     * flag because queryAndLaunchPurchase repeats the readiness check and shows the not-supported
     * dialog itself.
     */
    public void purchase(String sku, String skuType, String developerPayload, boolean showDialogOnError) {
        if (connected) {
            queryAndLaunchPurchase(sku, skuType, developerPayload, showDialogOnError);
        } else {
            listenerQueue.add(new ConnectionCallback() {
                @Override
                public void onConnectionResult(boolean supported) {
                    queryAndLaunchPurchase(sku, skuType, developerPayload, showDialogOnError);
                }
            });
        }
    }

    @Override
    public void onPluginPostCreate(Bundle savedInstanceState) {
        super.onPluginPostCreate(savedInstanceState);
        // Restores a purchase flow that was in progress when state was saved, so a result
        // delivered to the recreated activity still finds its sku, type and payload.
        if (savedInstanceState != null && savedInstanceState.containsKey("purchaseFlowInProgress")) {
            Bundle flowBundle = savedInstanceState.getBundle("purchaseFlowInProgress");
            if (flowBundle != null) {
                purchaseFlowState = PurchaseFlowState.fromBundle(flowBundle);
            }
        }
    }

    @Override
    public void onPluginSaveState(Bundle savedInstanceState) {
        super.onPluginSaveState(savedInstanceState);
        if (purchaseFlowState != null) {
            savedInstanceState.putBundle("purchaseFlowInProgress", purchaseFlowState.toBundle());
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        AppLog.error(TAG, "onBillingServiceDisconnected");
        // Only connected is reset; setupSucceeded keeps its last value, and new requests are
        // queued until onBillingSetupFinished runs again.
        this.connected = false;
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        connected = true;
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            setupSucceeded = true;
            AppLog.debug(TAG, "In-app Billing set up successfully");
        } else {
            setupSucceeded = false;
            AppLog.reportErrorWith(TAG, "Problem setting up In-app Billing: " + billingResult.getDebugMessage(), new AppLog.MessageException(), true);
        }
        // Purchases are queried before the queued callbacks run; queryAllPurchases returns early
        // by itself when setup failed.
        queryAllPurchases();
        // Each queued request runs once and the queue is then emptied, so requests made after this
        // point go straight through the connected branch.
        listenerQueue.onConnectionResult(setupSucceeded);
        listenerQueue.clear();
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
        try {
            connected = false;
        } catch (Exception ex) {
        }
        super.onDestroy(owner);
    }

    /**
     * Receives the outcome of a launched flow as well as any other purchase update the client
     * delivers. On an OK result unacknowledged purchases are acknowledged, the pending flow if any
     * is reported and cleared, and the store is refreshed. When the host activity is gone nothing
     * happens, not even clearing the flow state.
     */
    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> list) {
        PluginHostActivity activity = getActivity();
        if (activity == null) return;
        Purchase completedPurchase = null;
        if (list != null) {
            for (Purchase purchase : list) {
                // Already-acknowledged purchases are skipped, so they never become
                // completedPurchase even if their sku matches the pending flow.
                if (purchase.isAcknowledged()) continue;

                final AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

                List<String> skus = purchase.getSkus();
                // A purchase can list several skus; the analytics event and the acknowledgement
                // are issued once per listed sku, all with the same token.
                for (String sku : skus) {
                    // Example: pending sku "pro" and an unacknowledged purchase listing ["pro"]
                    // make that purchase the one reported; with no match the listener receives
                    // null.
                    if (purchaseFlowState != null && AppUtils.nullSafeEquals(purchaseFlowState.sku, sku)) {
                        completedPurchase = purchase;
                    }
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        try {
                            // Analytics failures are swallowed so they cannot stop the
                            // acknowledgement that follows.
                            if (CrashReporter.isReady()) {
                                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
                                Bundle bundle = new Bundle();
                                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, sku);
                                bundle.putBoolean("success", true);
                                firebaseAnalytics.logEvent(FirebaseAnalytics.Event.PURCHASE, bundle);
                            }
                        } catch (Exception ex) {
                        }
                        billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
                            @Override
                            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                AppLog.debug(TAG, "Purchase acknowledged");
                            }
                        });
                    }
                }
            }
        }
        if (purchaseFlowState != null) {
            if (listener != null) {
                // Called for every response code, including cancellation, and completedPurchase
                // may be null.
                listener.onPurchaseCompleted(purchaseFlowState.sku, purchaseFlowState.skuType, purchaseFlowState.developerPayload, result, completedPurchase);
            }
            // User cancellation counts as a normal outcome: no error report and no dialog.
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK && result.getResponseCode() != BillingClient.BillingResponseCode.USER_CANCELED) {
                AppLog.reportErrorWith(TAG, "Purchase Error: response:" + result.getDebugMessage(), new AppLog.MessageException(), true);
                if (purchaseFlowState.showDialogOnFail) {
                    AlertHelper.showResDialog(activity, -1, ResourceIds.StringIds.purchase_error, android.R.string.ok);
                }
            }
            // Cleared so a later unrelated update is not matched against this flow.
            purchaseFlowState = null;
        }

        // Refreshes the store so findPurchase can see the new purchase.
        queryAllPurchases();
    }

    public PurchaseStore getPurchases() {
        return purchaseStore;
    }

    /**
     * On a non-OK response the previous in-app list (or null) is kept and nobody is notified.
     * Otherwise a copy replaces the list, and onPurchasesLoaded is posted only if the subscription
     * list is also present. Example: in-app returns first while subs is still null, so nothing is
     * posted until the subs response; on later refreshes both lists already exist, so each of the
     * two responses posts its own notification.
     */
    private void onInAppPurchasesQueried(BillingResult billingResult, List<Purchase> list) {
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            try {
                AppLog.reportError("message: " + billingResult.getDebugMessage(), new AppLog.MessageException(), true);
            } catch (Exception ex) {
                AppLog.reportException(ex, true);
            }
            return;
        }
        purchaseStore.inAppPurchases = new ArrayList<>(list);
        if (purchaseStore.isLoaded() && listener != null) {
            this.handler.post(listener::onPurchasesLoaded);
        }
    }

    private void queryAndLaunchPurchase(String sku, String skuType, String developerPayload, boolean showDialogOnFail) {
        // Without a live activity the request is dropped silently.
        Context context = getActivity();
        if (context == null) return;
        if (!isBillingReady()) {
            AlertHelper.showDialog(context, context.getString(ResourceIds.StringIds.market_not_supported_title),
                    context.getString(ResourceIds.StringIds.market_not_supported_msg), context.getString(android.R.string.ok));
            return;
        }
        List<String> skusList = new ArrayList<>();
        skusList.add(sku);
        SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
        // A null type is treated as in-app; the resolved type is what gets stored in the flow
        // state and reported back to the listener.
        String type = skuType == null ? BillingClient.SkuType.INAPP : skuType;
        builder.setSkusList(skusList).setType(type);
        SkuDetailsParams skuDetailsQuery = builder.build();
        // Details for exactly one sku are requested; the flow itself launches from the response
        // callback.
        billingClient.querySkuDetailsAsync(skuDetailsQuery, (r, l) -> onSkuDetailsReady(sku, type, developerPayload, showDialogOnFail, r, l));
    }

    private void onSkuDetailsReady(String sku, String billingClientSkuType, String developerPayload, boolean showDialogOnFail, BillingResult billingResult, List<SkuDetails> list) {
        launchPurchaseFlow(sku, billingClientSkuType, developerPayload, showDialogOnFail, billingResult, list);
    }

    private void launchPurchaseFlow(String sku, String billingClientSkuType, String developerPayload, boolean showDialogOnFail, BillingResult billingResult, List<SkuDetails> list) {
        // A missing or empty details list ends the request with only a debug log, so no dialog
        // appears, no flow state is recorded and the listener hears nothing. The billingResult is
        // not inspected.
        if (list == null || getActivity() == null || list.size() <= 0) {
            AppLog.debug(TAG, "No details found for sku: " + sku);
            return;
        }
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(list.get(0))
                .build();

        // Recorded before launching so the state exists when onPurchasesUpdated delivers the
        // result, and can be saved if the activity is recreated meanwhile.
        purchaseFlowState = PurchaseFlowState.create(sku, billingClientSkuType, developerPayload, showDialogOnFail);

        // Launch the billing flow
        billingClient.launchBillingFlow(getActivity(), billingFlowParams);
    }

    /**
     * Issues two independent queries; whichever finishes second completes the store.
     */
    private void queryAllPurchases() {
        if (!isBillingReady()) return;
        try {
            billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, this::onInAppPurchasesQueried);

            billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        try {
                            AppLog.reportError("message: " + billingResult.getDebugMessage(), new AppLog.MessageException(), true);
                        } catch (Exception ex) {
                            AppLog.reportException(ex, true);
                        }
                        return;
                    }
                    purchaseStore.subsPurchases = new ArrayList<>(list);
                    if (purchaseStore.isLoaded() && listener != null) {
                        handler.post(listener::onPurchasesLoaded);
                    }
                }
            });
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
    }

    /**
     * Same queueing rule as purchase: before any connection result the query waits in the queue.
     */
    public void requestSkuDetails(String skuType, ArrayList skuList, SkuDetailsCallback callback) {
        if (connected) {
            querySkuDetails(skuType, skuList, callback);
        } else {
            listenerQueue.add(new ConnectionCallback() {
                @Override
                public void onConnectionResult(boolean supported) {
                    querySkuDetails(skuType, skuList, callback);
                }
            });
        }
    }

    private void querySkuDetails(String skuType, ArrayList skuList, SkuDetailsCallback callback) {
        // When billing is not ready the callback gets null for both the result and the list, so
        // callers must handle nulls.
        if (!isBillingReady()) {
            callback.onSkuDetailsResponse(null, null);
            return;
        }
        try {
            SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
            String billingType = skuType == null ? BillingClient.SkuType.INAPP : skuType;
            builder.setSkusList(skuList).setType(billingType);
            billingClient.querySkuDetailsAsync(builder.build(), new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                    if (callback != null) {
                        callback.onSkuDetailsResponse(billingResult, list);
                    }
                }
            });
        } catch (Exception ex) {
            // If the query cannot be issued the exception is logged and the callback is never
            // invoked.
            AppLog.logError(TAG, "getSkuDetailsAsync Exception", ex, true);
        }
    }

    public interface PurchaseFlowListener {
        void onPurchaseCompleted(String sku, String billingClientSkuType, String developerPayload, BillingResult result, Purchase purchase);
        void onPurchasesLoaded();
    }

    public interface SkuDetailsCallback {
        void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetails);
    }

    /**
     * Everything needed to report a flow's result, convertible to and from a Bundle for activity
     * recreation.
     */
    private static class PurchaseFlowState {
        String sku;
        boolean showDialogOnFail;
        String developerPayload;
        String skuType;

        public static PurchaseFlowState create(String sku, String billingClientSkuType, String developerPayload, boolean showDialogOnFail) {
            PurchaseFlowState state = new PurchaseFlowState();
            state.sku = sku;
            state.skuType = billingClientSkuType;
            state.showDialogOnFail = showDialogOnFail;
            state.developerPayload = developerPayload;
            return state;
        }

        /**
         * Keys must match toBundle exactly; a missing key comes back as null or false.
         */
        public static PurchaseFlowState fromBundle(Bundle value) {
            PurchaseFlowState state = new PurchaseFlowState();
            state.sku = value.getString("sku");
            state.skuType = value.getString("billingClientSkuType");
            state.showDialogOnFail = value.getBoolean("showDialogOnFail");
            state.developerPayload = value.getString("developerPayload");
            return state;
        }

        public Bundle toBundle() {
            Bundle bundle = new Bundle();
            bundle.putString("sku", sku);
            bundle.putString("billingClientSkuType", skuType);
            bundle.putBoolean("showDialogOnFail", showDialogOnFail);
            bundle.putString("developerPayload", developerPayload);
            return bundle;
        }
    }


    /**
     * Each list stays null until its first successful query, which is what isLoaded tests.
     */
    public static class PurchaseStore {
        private ArrayList<Purchase> inAppPurchases;
        private ArrayList<Purchase> subsPurchases;

        private static boolean skuMatchesInApp(String sku, Purchase purchase) {
            return purchase.getSkus().contains(sku);
        }

        private static boolean skuMatchesSubs(String sku, Purchase purchase) {
            return purchase.getSkus().contains(sku);
        }

        /**
         * Returns null until both lists are loaded, even if one already holds the sku. In-app
         * purchases are searched before subscriptions, and the first purchase listing the sku
         * wins.
         */
        public Purchase findPurchase(String sku) {
            if (!isLoaded()) return null;
            if (inAppPurchases != null) {
                Purchase pur = (Purchase) CollectionUtils.findFirst(inAppPurchases, p -> skuMatchesInApp(sku, (Purchase) p));
                if (pur != null) return pur;
            }
            if (subsPurchases != null) {
                return (Purchase) CollectionUtils.findFirst(subsPurchases, p -> skuMatchesSubs(sku, (Purchase) p));
            }
            return null;
        }

        /**
         * Builds a new list with in-app purchases first; a list not yet loaded contributes
         * nothing.
         */
        public ArrayList<Purchase> allPurchases() {
            ArrayList<Purchase> purchases = new ArrayList<>();
            if (inAppPurchases != null) {
                purchases.addAll(inAppPurchases);
            }
            if (subsPurchases != null) {
                purchases.addAll(subsPurchases);
            }
            return purchases;
        }

        public boolean isLoaded() {
            return (inAppPurchases != null && subsPurchases != null);
        }
    }

    private interface ConnectionCallback {
        void onConnectionResult(boolean connected);
    }

    /**
     * Fans a single connection result out to every waiting request.
     */
    private static final class ListenerQueue implements ConnectionCallback {
        private final List<ConnectionCallback> listeners = new ArrayList<>();

        @Override
        public void onConnectionResult(boolean supported) {
            for (ConnectionCallback l : listeners) {
                l.onConnectionResult(supported);
            }
        }

        public void add(ConnectionCallback callback) {
            // The duplicate check uses equals; each request creates a new anonymous callback, so
            // every request is kept.
            if (!listeners.contains(callback)) {
                listeners.add(callback);
            }
        }

        public void clear() {
            listeners.clear();
        }
    }
}
