/*
 * Sends Play purchases to the app's server for verification and acts on the server's answer.
 * handlePurchase takes the first sku, resolveAndVerify recovers the event type and sku from the
 * developer payload, and verifyWithServer posts the receipt, signature, product id and hashed
 * session token to the "verify" endpoint. A decrypted success may grant full access, starts a
 * DownloadService action chosen by sku and type when the call stems from a purchase, and posts a
 * ResultEvent. Server errors show a dialog instead.
 */
package app.purchase;

import R.AppLog;
import R.AppUtils;
import R.SessionManager;
import R.AlertHelper;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import app.event.ResultEvent;
import app.style.FormParam;
import app.style.RegistrationResult;
import app.style.WebApi;

import com.android.billingclient.api.Purchase;
import com.dormedex.digitallibrary.MainActivity;
import com.dormedex.digitallibrary.R;
import com.dormedex.digitallibrary.service.DownloadService;
import com.zenrirex.web.ApiClient;

import java.util.ArrayList;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class PurchaseVerifier {
    /**
     * Passes true so that a successful verification also starts the matching download.
     */
    public static void handlePurchase(MainActivity activity, Purchase purchase, String itemType, int purchaseType, String developerPayload) {
        String resultSku = purchase.getSkus().get(0);
        resolveAndVerify(activity, purchase, itemType, purchaseType, resultSku, developerPayload, true);
    }

    private static void verifyWithServer(Context context, String data, String signature, String itemType, int purchaseType, String purchaseEvent, String resultSku, boolean isPurchase) {
        // Null receipt, signature or sku fields are left out of the request rather than sent
        // empty.
        ArrayList params = new ArrayList();
        if (data != null) {
            params.add(new FormParam("receiptdata", data));
        }

        if (signature != null) {
            params.add(new FormParam("signature", signature));
        }

        if (resultSku != null) {
            params.add(new FormParam("product_id", resultSku));
        }

        // The token hash is always sent as the SHA-1 hex of the session token.
        params.add(new FormParam("token_hash", DigestUtils.sha1Hex(SessionManager.getToken())));
        WebApi.createRequest(context, "verify", params).executeAsync(new ApiClient.ResponseCallback() {
            @Override
            public void finished(ApiClient.ResponseHandler r) {
                // The response must be a RegistrationResult.AppApiResponse, since it is cast
                // without a check.
                this.handleResult((RegistrationResult.AppApiResponse) r);
            }

            public void handleResult(RegistrationResult.AppApiResponse result) {
                String sku = null;
                if (result != null && !result.isError()) {
                    // Only a decrypted body is used; otherwise the error is logged and no event is
                    // posted.
                    if (result.isDecrypted()) {
                        try {
                            JSONObject details = new JSONObject(result.body);
                            // "type" is required; if it is missing, the JSONException is logged
                            // and no event or download follows.
                            String eventString = details.getString("type");
                            // isNull is also true when the key is absent, so both cases fall back
                            // to the sku sent to the server.
                            if (!details.isNull("product_id")) {
                                sku = details.getString("product_id");
                            }

                            if (TextUtils.isEmpty(sku)) {
                                sku = resultSku;
                            }

                            AppLog.verbose(details.toString());
                            JSONObject response = new JSONObject();
                            response.put("sku", sku);
                            response.put("type", eventString);
                            // A subscription the server has verified gives full access; nothing
                            // else sets it.
                            if (eventString.equals("subscription")) {
                                AppUtils.setFullAccess(context, true);
                            }
                            Intent intent;
                            // "RDTE" and "CDTE" always use action 3, whatever the type. Other skus
                            // pick their action by type: "daf" uses 4, "subscription" uses 9 with
                            // no sku, any other type uses 1, and "set" starts nothing. For
                            // example, type "daf" with sku "abc_def" starts action 4 with data
                            // "abc_def".
                            if (!sku.equals("RDTE") && !sku.equals("CDTE")) {
                                if (eventString.equals("set")) {
                                    // Sets start no download.
                                } else if (eventString.equals("daf")) {
                                    if (isPurchase) {
                                        intent = new Intent(context, DownloadService.class);
                                        intent.putExtra("action", 4);
                                        intent.putExtra("data", sku);
                                        intent.putExtra("purchaseType", purchaseType);
                                        context.startService(intent);
                                    }
                                } else if (eventString.equals("subscription")) {
                                    if (isPurchase) {
                                        intent = new Intent(context, DownloadService.class);
                                        intent.putExtra("action", 9);
                                        context.startService(intent);
                                    }
                                } else if (isPurchase) {
                                    intent = new Intent(context, DownloadService.class);
                                    intent.putExtra("action", 1);
                                    intent.putExtra("data", sku);
                                    intent.putExtra("purchaseType", purchaseType);
                                    context.startService(intent);
                                }
                            } else if (isPurchase) {
                                intent = new Intent(context, DownloadService.class);
                                intent.putExtra("action", 3);
                                intent.putExtra("data", sku);
                                intent.putExtra("purchaseType", purchaseType);
                                context.startService(intent);
                            }

                            // Posted after every decrypted success, whether or not a download was
                            // started.
                            ResultEvent.BUS.post(new ResultEvent(response, true));
                        } catch (JSONException exception) {
                            AppLog.logException(exception);
                        }
                    } else {
                        AppLog.error("Could not decrypt data");
                    }

                } else {
                    // The server's own message is preferred; without one, the generic purchase
                    // error string is shown.
                    if (result != null && result.message != null) {
                        AlertHelper.showDialog(context, null, result.message, context.getString(2131886315));
                    } else {
                        AlertHelper.showDialog(context, -1, R.string.error_purchase_new, 2131886315);
                    }

                }
            }
        });
    }

    /**
     * The payload argument wins; the purchase's own developer payload is used only when the
     * argument is empty.
     */
    private static void resolveAndVerify(MainActivity context, Purchase item, String itemType, int purchaseType, String skuFromStore, String developerPayload, boolean showDialogs) {
        String skuFromGoogle = "";
        if (TextUtils.isEmpty(developerPayload) && !TextUtils.isEmpty(item.getDeveloperPayload())) {
            developerPayload = item.getDeveloperPayload();
        }

        String purchaseEvent;
        try {
            // "type" is read first. If it is missing, the outer catch sets an empty event and the
            // payload sku is never read, even when present.
            if (!TextUtils.isEmpty(developerPayload)) {
                JSONObject google = new JSONObject(developerPayload);
                purchaseEvent = google.getString("type");

                // A missing "sku" is ignored here and filled from the store sku below.
                try {
                    skuFromGoogle = google.getString("sku");
                } catch (JSONException ignored) {
                }
            } else {
                purchaseEvent = "";
            }
        } catch (JSONException e) {
            purchaseEvent = "";
        }

        // For example, a store sku "com.dormedex.digitallibrary.abc_def" becomes "abc_def".
        if (TextUtils.isEmpty(skuFromGoogle)) {
            skuFromGoogle = BillingManager.normalizeSku(skuFromStore);
        }

        // The purchase's original JSON and signature are what the server verifies.
        verifyWithServer(context, item.getOriginalJson(), item.getSignature(), itemType, purchaseType, purchaseEvent, skuFromGoogle, showDialogs);
    }

    /**
     * Entry point for callers that already hold signed data and a sku, skipping the payload
     * resolution.
     */
    public static void verify(Context context, String signedData, String signature, String itemType, int purchaseType, String purchaseEvent, String sku, boolean showDialogs) {
        verifyWithServer(context, signedData, signature, itemType, purchaseType, purchaseEvent, sku, showDialogs);
    }
}
