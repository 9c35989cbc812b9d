/*
 * Sends store receipts to the server as one "orders" form field. On a decrypted success reply it
 * starts DownloadService once for each SKU in the reply's "owned" array. Without a token, the JSON
 * waits in a static field until reportUnsent is called.
 */
package reporting;

import R.AppLog;
import R.SessionManager;

import android.content.Context;
import android.content.Intent;

import app.style.FormParam;
import app.style.RegistrationResult;
import app.style.WebApi;

import com.dormedex.digitallibrary.service.DownloadService;
import com.zenrirex.web.ApiClient;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Restore: posts the store receipts the billing module found (a JSON array of
 * {receiptdata, signature, type, product_id}) to the library server's "update_owned_items", and
 * queues the download of each volume the server then reports as owned ({"owned": [sku...]}), as
 * after a purchase (DownloadService action 1). The server decides; nothing is unlocked without its
 * reply. Receipts found before the device has its token wait for it (reportUnsent).
 */
public abstract class PurchaseReporter {
    private static final String TAG = "PurchaseReporter";
    /**
     * Holds only the latest unsent JSON; a second call made before a token exists replaces the
     * first.
     */
    private static String unsentOrders;

    public static void reportPurchases(Context context, String ordersJson) {
        if (SessionManager.getToken() == null) {
            unsentOrders = ordersJson;
            return;
        }
        ArrayList<FormParam> params = new ArrayList<>();
        params.add(new FormParam("orders", ordersJson));
        WebApi.createRequest(context, "update_owned_items", params).executeAsync(new ApiClient.ResponseCallback() {
            @Override
            public void finished(ApiClient.ResponseHandler r) {
                RegistrationResult.AppApiResponse result = (RegistrationResult.AppApiResponse) r;
                // A missing, failed or undecryptable reply is logged, and nothing is downloaded.
                if (result == null || result.isError() || !result.isDecrypted()) {
                    AppLog.error(TAG, "update_owned_items failed: " + (result == null ? "no response" : result.message));
                    return;
                }
                try {
                    // optJSONArray gives null when "owned" is absent or is not an array, and the
                    // loop's null check then starts nothing.
                    JSONArray owned = new JSONObject(result.body).optJSONArray("owned");
                    for (int i = 0; owned != null && i < owned.length(); i++) {
                        Intent intent = new Intent(context, DownloadService.class);
                        intent.putExtra("action", 1);
                        intent.putExtra("data", owned.getString(i));
                        context.startService(intent);
                    }
                } catch (JSONException e) {
                    // A JSON error stops the loop at that point; intents already started stay
                    // started.
                    AppLog.logException(e);
                }
            }
        });
    }

    /** The device has its token: sends the receipts found before it. */
    public static void reportUnsent(Context context) {
        if (unsentOrders != null) {
            reportPurchases(context, unsentOrders);
            // Cleared after the call, so a repeated reportUnsent sends nothing more.
            unsentOrders = null;
        }
    }
}
