/*
 * STAND-IN for Google Play Billing Library v4 (com.android.billingclient:billing:4.x), which no
 * registry here serves. Only the members the app calls.
 *
 * The store answers "unpaid": the connection sets up OK, SKU details come back for every SKU asked
 * (placeholder price), and a launched billing flow ends in USER_CANCELED with no purchase, as when
 * the buyer leaves the payment sheet without paying. Only a test's own call to
 * StandInStore.markPaid(sku) makes the next flow for that SKU end in OK with a new, unacknowledged
 * purchase (purchaseState 0); StandInStore.addOwned(sku, type) puts an already-made purchase in the
 * owned lists that queryPurchasesAsync reports. Nothing else creates purchases. Callbacks are posted
 * to the main looper, as the real library delivers them.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public abstract class BillingClient {

    public @interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public abstract void startConnection(BillingClientStateListener listener);

    public abstract void endConnection();

    public abstract boolean isReady();

    public abstract void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener);

    public abstract BillingResult launchBillingFlow(Activity activity, BillingFlowParams params);

    public abstract void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener);

    public abstract void queryPurchasesAsync(String skuType, PurchasesResponseListener listener);

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;
        private boolean pendingPurchases;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder enablePendingPurchases() {
            pendingPurchases = true;
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (context == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            if (!pendingPurchases) {
                throw new IllegalArgumentException("Support for pending purchases must be enabled.");
            }
            return new StandInClient(listener);
        }
    }

    static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    /** The stand-in store's state. Only tests call its public members. */
    public static final class StandInStore {
        private static final Set<String> paid = new HashSet<>();
        private static final List<Purchase> inApp = new ArrayList<>();
        private static final List<Purchase> subs = new ArrayList<>();
        private static final Set<String> acknowledged = new HashSet<>();
        private static final Set<String> launched = new HashSet<>();

        private StandInStore() {
        }

        /** Test only: the next billing flow for this store SKU ends paid. */
        public static synchronized void markPaid(String sku) {
            paid.add(sku);
        }

        /** Test only: a purchase of this SKU made earlier (paid and acknowledged) is owned. */
        public static synchronized Purchase addOwned(String sku, String skuType) {
            Purchase purchase = newPurchase(sku, skuType, true);
            (SkuType.SUBS.equals(skuType) ? subs : inApp).add(purchase);
            acknowledged.add(purchase.getPurchaseToken());
            return purchase;
        }

        public static synchronized boolean isAcknowledged(String sku) {
            for (Purchase p : owned()) {
                if (p.getSkus().contains(sku) && acknowledged.contains(p.getPurchaseToken())) {
                    return true;
                }
            }
            return false;
        }

        /** Store SKUs whose billing flow has been launched. */
        public static synchronized Set<String> launchedSkus() {
            return new HashSet<>(launched);
        }

        public static synchronized void reset() {
            paid.clear();
            inApp.clear();
            subs.clear();
            acknowledged.clear();
            launched.clear();
        }

        static synchronized List<Purchase> owned() {
            List<Purchase> all = new ArrayList<>(inApp);
            all.addAll(subs);
            return all;
        }

        static synchronized Purchase buy(String sku, String skuType) {
            launched.add(sku);
            if (!paid.remove(sku)) {
                return null;
            }
            Purchase purchase = newPurchase(sku, skuType, false);
            (SkuType.SUBS.equals(skuType) ? subs : inApp).add(purchase);
            return purchase;
        }

        static synchronized List<Purchase> query(String skuType) {
            List<Purchase> list = new ArrayList<>();
            for (Purchase p : SkuType.SUBS.equals(skuType) ? subs : inApp) {
                list.add(withAcknowledged(p));
            }
            return list;
        }

        static synchronized boolean acknowledge(String token) {
            for (Purchase p : owned()) {
                if (p.getPurchaseToken().equals(token)) {
                    acknowledged.add(token);
                    return true;
                }
            }
            return false;
        }

        private static Purchase withAcknowledged(Purchase p) {
            try {
                JSONObject json = new JSONObject(p.getOriginalJson());
                json.put("acknowledged", acknowledged.contains(p.getPurchaseToken()));
                return new Purchase(json.toString(), p.getSignature());
            } catch (JSONException e) {
                return p;
            }
        }

        private static Purchase newPurchase(String sku, String skuType, boolean acknowledgedAlready) {
            try {
                JSONObject json = new JSONObject();
                json.put("orderId", "STAND-IN." + UUID.randomUUID());
                json.put("packageName", "com.dormedex.digitallibrary");
                json.put("productId", sku);
                json.put("purchaseTime", System.currentTimeMillis());
                json.put("purchaseState", 0);
                json.put("purchaseToken", UUID.randomUUID().toString());
                json.put("acknowledged", acknowledgedAlready);
                if (SkuType.SUBS.equals(skuType)) {
                    json.put("autoRenewing", true);
                }
                // The stand-in signs nothing: a real receipt carries the store's signature here.
                return new Purchase(json.toString(), "stand-in-unsigned");
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static final class StandInClient extends BillingClient {
        private final Handler main = new Handler(Looper.getMainLooper());
        private final PurchasesUpdatedListener listener;
        private boolean ready;

        StandInClient(PurchasesUpdatedListener listener) {
            this.listener = listener;
        }

        @Override
        public void startConnection(BillingClientStateListener stateListener) {
            main.post(() -> {
                ready = true;
                stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
            });
        }

        @Override
        public void endConnection() {
            ready = false;
        }

        @Override
        public boolean isReady() {
            return ready;
        }

        @Override
        public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener detailsListener) {
            List<SkuDetails> details = new ArrayList<>();
            try {
                for (String sku : params.getSkusList()) {
                    JSONObject json = new JSONObject();
                    json.put("productId", sku);
                    json.put("type", params.getSkuType());
                    json.put("price", "$0.00");
                    details.add(new SkuDetails(json.toString()));
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            main.post(() -> detailsListener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), details));
        }

        @Override
        public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
            SkuDetails details = params.getSkuDetails();
            Purchase purchase = StandInStore.buy(details.getSku(), details.getType());
            main.post(() -> {
                if (purchase == null) {
                    listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "stand-in store: not paid"), null);
                } else {
                    List<Purchase> list = new ArrayList<>();
                    list.add(purchase);
                    listener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), list);
                }
            });
            return result(BillingResponseCode.OK, "");
        }

        @Override
        public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener ackListener) {
            boolean known = StandInStore.acknowledge(params.getPurchaseToken());
            main.post(() -> ackListener.onAcknowledgePurchaseResponse(known
                    ? result(BillingResponseCode.OK, "")
                    : result(BillingResponseCode.ITEM_NOT_OWNED, "stand-in store: unknown purchase token")));
        }

        @Override
        public void queryPurchasesAsync(String skuType, PurchasesResponseListener purchasesListener) {
            List<Purchase> list = StandInStore.query(skuType);
            main.post(() -> purchasesListener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), list));
        }
    }
}
