/*
 * Connects the main activity to a BillingActivityModule for Play billing. Product queries are
 * wrapped into SkuItem lists, and purchases are launched with a JSON developer payload (sku, type,
 * token_hash, purchaseType). BillingCallbacks and PurchaseVerifier later read that payload back.
 * Completed or already-owned purchases go to PurchaseVerifier or DownloadService, and other
 * failures show an error dialog. When the module reports that stored purchases are loaded, the
 * receipts are collected and sent through PurchaseReporter.
 */
package app.purchase;

import R.AppLog;
import R.CrashReporter;
import R.SessionManager;
import R.AlertHelper;

import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import app.activity.ActivityPlugin;
import app.drawer.BillingActivityModule;
import reporting.PurchaseReporter;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.dormedex.digitallibrary.AppConstants;
import com.dormedex.digitallibrary.LibraryFragment;
import com.dormedex.digitallibrary.MainActivity;
import com.dormedex.digitallibrary.R;
import com.dormedex.digitallibrary.service.DownloadService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingManager extends ActivityPlugin {
    private final MainActivity activity;
    private final BillingActivityModule billingClient;

    public BillingManager(MainActivity context) {
        super(context);
        activity = context;
        // Test mode is on when either of the two constant flags is true.
        boolean isTestMode = AppConstants.FLAG_OFF || AppConstants.DEFAULT_FLAG_OFF;
        // The callbacks are an inner-class instance so they can reach both the activity and this
        // billing module once results arrive.
        this.billingClient = new BillingActivityModule(context, new Handler(), isTestMode, new BillingManager.BillingCallbacks());
    }

    /**
     * Strips the package prefix and normalises case: "com.dormedex.digitallibrary.abc_def"
     * becomes "abc_def", while "com.dormedex.digitallibrary.Xyz" becomes "XYZ". Null passes
     * through unchanged.
     */
    public static String normalizeSku(String sku) {
        if (sku != null) {
            // replace removes every occurrence of the prefix, not only a leading one.
            sku = sku.replace("com.dormedex.digitallibrary.", "");

            if (sku.contains("_")) {
                sku = sku.toLowerCase(Locale.US);
            } else {
                sku = sku.toUpperCase(Locale.US);
            }
        }
        return sku;
    }

    /**
     * The response callback is only invoked when it is non-null. A null details list still calls
     * it, with an empty item list alongside the wrapped result.
     */
    public void querySkuDetails(String itemType, ArrayList skuList, SkuDetailsCallback response) {
        this.billingClient.requestSkuDetails(itemType, skuList, new BillingActivityModule.SkuDetailsCallback() {
            @Override
            public void onSkuDetailsResponse(BillingResult result, List skuDetailsList) {
                if (response != null) {
                    ArrayList items = new ArrayList();
                    if (skuDetailsList != null) {
                        Iterator iterator = skuDetailsList.iterator();
                        SkuDetails s = null;
                        while (iterator.hasNext()) {
                            s = (SkuDetails) iterator.next();
                            items.add(new SkuItem(s));
                        }
                    }
                    response.onSkuDetails(new ResultWrapper(result), items);
                }
            }
        });
    }

    /**
     * A null sku throws at the next line, before the try. The qualified id is always lowercased,
     * so "Abc" is bought as "com.dormedex.digitallibrary.abc", while the payload keeps "Abc" as
     * passed.
     */
    public void purchaseItem(String sku, String purchaseEvent, int purchaseType) {
        String qualifiedSku = "com.dormedex.digitallibrary." + sku.toLowerCase(Locale.US);
        try {
            JSONObject sPayload = new JSONObject();
            sPayload.put("sku", sku);
            sPayload.put("type", purchaseEvent);
            // Sends a SHA-1 hex digest (40 characters) of the session token rather than the token
            // itself.
            sPayload.put("token_hash", DigestUtils.sha1Hex(SessionManager.getToken()));
            sPayload.put("purchaseType", purchaseType);
            // Only the exact string "subscription" maps to the "subs" item type; every other event
            // is bought as "inapp".
            String itemType = purchaseEvent.equals("subscription") ? "subs" : "inapp";
            this.billingClient.purchase(qualifiedSku, itemType, sPayload.toString(), false);
        } catch (Exception exception) {
            AppLog.logException(exception);
        }
    }

    public interface SkuDetailsCallback {
        void onSkuDetails(BillingManager.ResultWrapper result, List items);
    }

    /**
     * Thin read-only view over SkuDetails exposing just the price and sku.
     */
    public static class SkuItem {
        private final SkuDetails details;

        public SkuItem(SkuDetails details) {
            this.details = details;
        }

        public String getPrice() {
            return details.getPrice();
        }

        public String getSku() {
            return this.details.getSku();
        }
    }

    public static class ResultWrapper {
        private final BillingResult billingResult;

        public ResultWrapper(BillingResult result) {
            this.billingResult = result;
        }
    }

    /**
     * Receives purchase-flow results from the billing module; the response codes are Play
     * Billing's BillingResponseCode values.
     */
    private class BillingCallbacks implements BillingActivityModule.PurchaseFlowListener {
        @Override
        public void onPurchaseCompleted(String sku, String itemType, String payload, BillingResult result, Purchase purchase) {
            // Code 0 (OK) with a purchase: verify it using the payload from the flow and
            // purchaseType -1.
            if (result.getResponseCode() == 0 && purchase != null) {
                PurchaseVerifier.handlePurchase(activity, purchase, itemType, -1, payload);

            } else if (result.getResponseCode() == 7) {
                // Code 7 (item already owned): recover sku and purchaseType from the payload. If
                // "sku" is missing, getString throws before optInt runs, leaving "" and -1.
                String resSku = "";
                int purchaseType = -1;

                if (payload != null) {
                    try {
                        resSku = (new JSONObject(payload)).getString("sku");
                        purchaseType = (new JSONObject(payload)).optInt("purchaseType", -1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Falls back to the store sku, so "com.dormedex.digitallibrary.abc_def" becomes
                // "abc_def".
                if (TextUtils.isEmpty(resSku)) {
                    resSku = BillingManager.normalizeSku(sku);
                }
                // The lookup uses the raw sku from the flow, not the normalised one.
                Purchase storedPurchase = billingClient.getPurchases().findPurchase(sku);
                // A resolved sku longer than 10 characters, such as "abc_def_ghij" (12), starts
                // DownloadService action 4 and opens the library instead of re-verifying.
                if (resSku.length() > 10) {
                    Intent intent = new Intent(activity, DownloadService.class);
                    intent.putExtra("action", 4);
                    intent.putExtra("data", resSku);
                    activity.startService(intent);
                    activity.openFragmentDefault(LibraryFragment.class, null);
                } else if (storedPurchase != null) {
                    // Re-verifies the stored purchase with the purchaseType recovered from the
                    // payload.
                    PurchaseVerifier.handlePurchase(activity, storedPurchase, itemType, purchaseType, payload);
                } else {
                    AlertHelper.showDialog(activity, -1, R.string.error_purchase_new, android.R.string.ok);
                    AppLog.logException(new CrashReporter.UnhandledPurchaseException("Unhandled Purchase Error: response:" + result.getDebugMessage() + " sku:" + sku + " itemType: " + itemType));
                }
            } else if (result.getResponseCode() != 1) {
                AlertHelper.showDialog(activity, -1, R.string.error_purchase_new, android.R.string.ok);
                AppLog.logException(new CrashReporter.UnhandledPurchaseException("Unhandled Purchase Error: response:" + result.getDebugMessage() + " sku:" + sku + " itemType: " + itemType));
            }
        }

        @Override
        public void onPurchasesLoaded() {
            // Builds one JSON entry per stored purchase for the reporter. A null store ends here
            // without reporting.
            JSONArray orderJson = new JSONArray();
            BillingActivityModule.PurchaseStore store = billingClient.getPurchases();
            if (store == null) {
                return;
            }
            for (Purchase p : store.allPurchases()) {
                try {
                    // Only purchases whose original JSON has purchaseState 0 are reported. A JSON
                    // error skips that purchase and the loop goes on.
                    if ((new JSONObject(p.getOriginalJson())).getInt("purchaseState") == 0) {
                        JSONObject item = new JSONObject();
                        item.put("receiptdata", p.getOriginalJson());
                        item.put("signature", p.getSignature());
                        // "type" is added only when the purchase carries a non-empty developer
                        // payload.
                        if (!TextUtils.isEmpty(p.getDeveloperPayload())) {
                            item.put("type", (new JSONObject(p.getDeveloperPayload())).optString("type"));
                        }
                        // Only the first sku of a purchase is reported, normalised.
                        item.put("product_id", BillingManager.normalizeSku(p.getSkus().get(0)));
                        orderJson.put(item);
                    }
                } catch (JSONException e) {
                    AppLog.logException(e);
                }
            }
            // Reported even when no purchase qualified, in which case the body is "[]".
            PurchaseReporter.reportPurchases(activity, orderJson.toString());
        }
    }
}
