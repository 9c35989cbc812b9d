/*
 * Bridges the app's purchase screens to the ActivityModuleBilling helper, which it builds once
 * with a sandbox flag and a private listener. launchPurchase prefixes and lowercases the SKU and
 * packs a JSON extra with the SKU, type, hashed session token and purchase type. Purchase-flow
 * results come back to the listener, which reads those same keys from the extra. When the helper
 * reports loaded purchases, the listener turns the purchased ones into receipts for
 * PurchaseReporter. querySkuDetails wraps store SKU details into SkuInfo objects so callers get
 * the price and SKU without touching the billing library types.
 */
package com.dormedex.digitallibrary.ecosystem;

import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.dormedex.digitallibrary.AppConstants;
import com.dormedex.digitallibrary.LibraryFragment;
import com.dormedex.digitallibrary.MainActivity;
import com.dormedex.digitallibrary.service.DownloadService;
import com.dormedex.digitallibrary.R;
import com.zenrirex.app.modular.ActivityModule;
import com.zenrirex.modules.ActivityModuleBilling;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.purchase.PurchaseVerifier;

import R.AlertHelper;
import R.AppLog;
import R.CrashReporter;
import R.SessionManager;

import reporting.PurchaseReporter;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EcosystemBillingDelegate extends ActivityModule
{

    private final MainActivity activity;
    private final ActivityModuleBilling billing;

    /**
     * Read-only view of a store SkuDetails, passing the price and SKU through unchanged.
     */
    public static class SkuInfo
    {
        private final SkuDetails sku;

        public SkuInfo(SkuDetails sku)
        {
            this.sku = sku;
        }

        public String getPrice()
        {
            return sku.getPrice();
        }

        public String getSku()
        {
            return sku.getSku();
        }
    }

    /**
     * Holds the BillingResult of a SKU query, which may be null when the helper passes none.
     */
    public static class BillingOutcome
    {
        private final BillingResult result;

        public BillingOutcome(BillingResult outcomeResult)
        {
            result = outcomeResult;
        }
    }

    public interface SkuDetailsCallback
    {
        void onResult(@Nullable BillingOutcome outcome, @Nullable List<SkuInfo> details);
    }

    public EcosystemBillingDelegate(MainActivity activity)
    {
        super(activity);

        this.activity = activity;

        // Sandbox mode is on if either of the two constants is true.
        boolean sandbox = AppConstants.FLAG_OFF || AppConstants.DEFAULT_FLAG_OFF;

        // The listener is an inner class, so it can reach the billing field and the activity.
        billing = new ActivityModuleBilling(activity, sandbox, new BillingListener());
    }

    private class BillingListener implements ActivityModuleBilling.PurchaseFlowListener
    {

        @Override
        public void onPurchasesLoaded()
        {

            // Receipts gather here; the array is sent once, after the loop, even when it is empty.
            JSONArray receipts = new JSONArray();
            final ActivityModuleBilling.PurchaseCache inventory = billing.getPurchaseCache();

            // With no purchase cache, the method returns before reporting, so nothing is sent at
            // all.
            if (inventory == null)
            {
                return;
            }

            List<Purchase> purchasesList = inventory.getAllPurchases();
            for (Purchase purchase : purchasesList)
            {

                try
                {
                    JSONObject pObj = new JSONObject(purchase.getOriginalJson());
                    int purchaseState = pObj.getInt("purchaseState");
                    // Only purchases whose original JSON has purchaseState 0 become receipts; the
                    // rest are skipped.
                    if (purchaseState == 0)
                    {
                        JSONObject receipt = new JSONObject();
                        receipt.put("receiptdata", purchase.getOriginalJson());
                        receipt.put("signature", purchase.getSignature());
                        // The type is added only when a developer payload exists, and it is read
                        // from that payload's "type" key.
                        if (!TextUtils.isEmpty(purchase.getDeveloperPayload())) {
                            JSONObject payload = new JSONObject(purchase.getDeveloperPayload());
                            receipt.put("type", payload.optString("type"));
                        }
                        // Only the first SKU of a purchase is reported, in the same form formatSku
                        // gives, for example "com.dormedex.digitallibrary.abc" becomes "ABC".
                        String sku = purchase.getSkus().get(0);
                        receipt.put("product_id", formatSku(sku));
                        receipts.put(receipt);
                    }
                }
                catch (JSONException e)
                {
                    // A parse error drops only the current purchase; the loop goes on with the
                    // rest.
                    AppLog.logException(e);
                }

            }

            PurchaseReporter.reportPurchases(activity, receipts.toString());

        }

        @Override
        public void onPurchaseFlowResult(@NonNull String sku, @NonNull String itemType, @Nullable String extraData, @NonNull BillingResult response, @Nullable Purchase purchase)
        {
            // A purchase is verified only when the response is OK and a Purchase was actually
            // returned; OK with a null purchase falls to the error branch.
            if (response.getResponseCode() == BillingClient.BillingResponseCode.OK && purchase != null)
            {
                PurchaseVerifier.handlePurchase(activity, purchase, itemType, -1, extraData);
            }
            else if (response.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED)
            {
                String sku2 = "";
                int purchaseType = -1;
                // The extra is the JSON written by launchPurchase, so "sku" is the caller's short
                // name and "purchaseType" defaults to -1 when absent.
                if (extraData != null)
                {
                    try
                    {
                        sku2 = (new JSONObject(extraData)).getString("sku");
                        purchaseType = (new JSONObject(extraData)).optInt("purchaseType", -1);
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }

                // With no usable extra, the SKU is rebuilt with formatSku, e.g.
                // "com.dormedex.digitallibrary.abc_def" becomes "abc_def".
                if (TextUtils.isEmpty(sku2))
                {
                    sku2 = formatSku(sku);
                }

                ActivityModuleBilling.PurchaseCache inventory = billing.getPurchaseCache();
                Purchase psurchase = inventory.findPurchase(sku);
                // SKU names longer than ten characters go to DownloadService with action 4 and
                // open the library; shorter ones are re-verified from the cached purchase.
                if (sku2.length() > 10)
                {
                    Intent intent = new Intent(activity, DownloadService.class);
                    intent.putExtra("action", 4);
                    intent.putExtra("data", sku2);
                    activity.startService(intent);
                    activity.openFragmentDefault(LibraryFragment.class, null);
                }
                else
                {
                    if (psurchase != null)
                    {
                        // Unlike the OK branch, this passes the purchaseType read from the extra
                        // instead of -1.
                        PurchaseVerifier.handlePurchase(activity, psurchase, itemType, purchaseType, extraData);
                    }
                    else
                    {
                        AlertHelper.showDialog(activity, -1, R.string.purchase_error, android.R.string.ok);
                        AppLog.logException(new CrashReporter.UnhandledPurchaseException("Unhandled Purchase Error: response:" + response.getDebugMessage() + " sku:" + sku + " itemType: " + itemType));
                    }
                }
            }
            else if (response.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED)
            {
                // user cancelled
            }
            else
            {
                AlertHelper.showDialog(activity, -1, R.string.purchase_error, android.R.string.ok);
                AppLog.logException(new CrashReporter.UnhandledPurchaseException("Unhandled Purchase Error: response:" + response.getDebugMessage() + " sku:" + sku + " itemType: " + itemType));
            }
        }

    }

    /**
     * Strips the package prefix, then lowercases names that contain an underscore and uppercases
     * the rest. For example "com.dormedex.digitallibrary.Book_One" gives "book_one", and
     * "com.dormedex.digitallibrary.xyz" gives "XYZ". Null is returned as null.
     */
    public static String formatSku(String sku)
    {
        if (sku != null)
        {
            sku = sku.replace("com.dormedex.digitallibrary.", "");
            if (sku.contains("_"))
            {
                sku = sku.toLowerCase(Locale.US);
            }
            else
            {
                sku = sku.toUpperCase(Locale.US);
            }
        }
        return sku;
    }

    public void launchPurchase(String sku, String type, int purchaseType)
    {
        // The store ID is the lowercased short name with the package prefix, e.g. "ABC" becomes
        // "com.dormedex.digitallibrary.abc".
        String skuName = "com.dormedex.digitallibrary." + sku.toLowerCase(Locale.US);

        try
        {
            JSONObject dataObj = new JSONObject();
            dataObj.put("sku", sku);
            dataObj.put("type", type);
            // Only a SHA-1 hex digest of the session token goes into the extra, not the token
            // itself.
            dataObj.put("token_hash", DigestUtils.sha1Hex(SessionManager.getToken()));
            dataObj.put("purchaseType", purchaseType);

            String billingType;
            // Only the exact string "subscription" maps to the "subs" product type; any other
            // value is sent as "inapp".
            if (type.equals("subscription"))
            {
                billingType = "subs";
            }
            else
            {
                billingType = "inapp";
            }

            billing.startPurchase(skuName, billingType, dataObj.toString(), false);
        }
        catch (Exception e)
        {
            AppLog.logException(e);
        }
    }


    /**
     * Forwards the query to the billing helper and adapts the answer on its callback.
     */
    public void querySkuDetails(String type, ArrayList<String> skus, final SkuDetailsCallback callback)
    {
        billing.requestSkuDetails(type, skus, new ActivityModuleBilling.SkuDetailsCallback() {
            @Override
            public void onSkuDetailsResponse(@Nullable BillingResult result, @Nullable List<SkuDetails> skuDetails)
            {
                // With a null callback the answer is dropped.
                if (callback != null)
                {
                    ArrayList<SkuInfo> skuInfos = new ArrayList<>();
                    // A null detail list becomes an empty list, so callers never receive a null
                    // list.
                    if (skuDetails != null)
                    {
                        for (SkuDetails details : skuDetails)
                        {
                            skuInfos.add(new SkuInfo(details));
                        }
                    }
                    callback.onResult(new BillingOutcome(result), skuInfos);
                }
            }
        });

    }
}
