/*
 * Sends a POST through ApiClient and reads the JSON reply into its data, errornum and error
 * fields. When the reply has no error, data is Base64 text that is decrypted in place with AES
 * keyed by the session identifier. Two reply codes have side effects: errornum 4 opens a dialog,
 * and ERROR_KILL_SWITCH wipes the local database and session token in the background. The static
 * flags WebApi.debugMode and WebApi.syncInProgress, shared with other code, guard both actions.
 */
package app.style;

import R.AppLog;
import R.BundleJsonUtils;
import R.SessionManager;

import app.data.LibraryDataStore;
import app.ui.PriorityAsyncTask;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;

import com.dormedex.digitallibrary.DialogActivity;
import com.dormedex.digitallibrary.R;
import com.zenrirex.web.ApiClient;
import com.zenrirex.web.RequestParams;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.OkHttpClient;

import org.json.JSONObject;

public class RegistrationResult extends ApiClient<RegistrationResult.AppApiResponse> {
    public RegistrationResult(Context context, OkHttpClient okHttpClient, String str, RequestParams requestParams) {
        super(context, okHttpClient, str, requestParams, ApiClient.HttpMethod.POST, false);
    }

    @Override
    protected AppApiResponse createResponseHandler() {
        return new AppApiResponse();
    }

    public class AppApiResponse extends ApiClient.ResponseHandler {
        public String data;
        public String error2;
        public String errorNum;
        /** The decrypted reply (set by decrypt(); replies are decrypted as they arrive). */
        public String body;
        /** The server's error text, if any. */
        public String message;
        private boolean decrypted;

        public AppApiResponse() {
        }

        /**
         * Unparsable JSON is logged and the fields keep their previous values, which are null on a
         * fresh handler.
         */
        @Override
        public void parseBody(String str) {
            JSONObject jSONObject;
            try {
                jSONObject = new JSONObject(str);
            } catch (Exception e) {
                AppLog.error("AppApiClient", "error parsing response", e);
                AppLog.debug("AppApiClient", "raw response: " + str);
                jSONObject = null;
            }
            if (jSONObject == null) {
                return;
            }
            this.data = BundleJsonUtils.optString(jSONObject, "data");
            this.errorNum = BundleJsonUtils.optString(jSONObject, "errornum");
            this.error2 = BundleJsonUtils.optString(jSONObject, "error");
            this.message = this.error2;
            // Decryption runs only when there is no error text and data is non-empty, so on error
            // replies data stays as the raw text.
            if (!hasError()) {
                decrypt();
            }
            try {
                String str2 = this.errorNum;
                // A non-numeric errornum throws from Integer.valueOf and is only printed by the
                // catch below. Once debugMode is set, later errornum 4 replies show no dialog.
                if (str2 != null && Integer.valueOf(str2).intValue() == 4 && !WebApi.debugMode) {
                    Intent intent = new Intent(RegistrationResult.this.getContext().getApplicationContext(), DialogActivity.class);
                    intent.putExtra("DIALOGACTIVITY_EXTRA_TITLE", RegistrationResult.this.getContext().getString(R.string.errornum4_title));
                    intent.putExtra("DIALOGACTIVITY_EXTRA_MESSAGE", RegistrationResult.this.getContext().getString(R.string.errornum4_message));
                    intent.putExtra("DIALOGACTIVITY_EXTRA_BUTTON", RegistrationResult.this.getContext().getString(R.string.ok));
                    // NEW_TASK is needed because the dialog is started from the application
                    // context rather than from an activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    RegistrationResult.this.getContext().getApplicationContext().startActivity(intent);
                    WebApi.debugMode = true;
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            try {
                String str3 = this.error2;
                // syncInProgress is set before the task starts, so replies that arrive during the
                // reset do not start a second one; onResult clears it.
                if (str3 != null && str3.equals("ERROR_KILL_SWITCH") && !WebApi.syncInProgress) {
                    WebApi.syncInProgress = true;
                    new PriorityAsyncTask<Void, Void, Void>() {
                        protected Void resetAfterKillSwitch(Void... voidArr) {
                            LibraryDataStore.resetDatabase(RegistrationResult.this.getContext());
                            SessionManager.clearToken();
                            return null;
                        }

                        protected void onKillSwitchFinished(Void r1) {
                            WebApi.syncInProgress = false;
                        }

                        @Override
                        protected Void doInBackground(Void... voidArr) {
                            return resetAfterKillSwitch(voidArr);
                        }

                        @Override
                        protected void onResult(Void r1) {
                            onKillSwitchFinished(r1);
                        }
                    }.executeUrgent(new Void[]{null});
                }
            } catch (Exception e3) {
                AppLog.logException("AppApiClient", e3);
            }
        }

        /**
         * Returns true when error is non-empty and is not the literal "null", or when data is null
         * or empty. For example, error "null" with data "" still counts as an error.
         */
        public boolean hasError() {
            String str = this.error2;
            if (str != null && str.length() > 0 && !this.error2.equals("null")) {
                return true;
            }
            String str2 = this.data;
            if (str2 == null || TextUtils.isEmpty(str2)) {
                return true;
            }
            return false;
        }

        @Override
        public String getErrorMessage(Context context) {
            String str = this.error2;
            if (str != null && str.length() > 0 && !this.error2.equals("null")) {
                return this.error2;
            }
            return super.getErrorMessage(context);
        }

        /**
         * Also returns true when the base class reports a message, even if hasError is false.
         */
        public boolean isError() {
            return hasError() || getErrorMessage(getContext()) != null;
        }

        /**
         * True only after a decrypt that succeeded and produced a body.
         */
        public boolean isSuccess() {
            return decrypted && body != null;
        }

        public boolean isDecrypted() {
            return decrypted;
        }

        /** Decrypts data in place once; later calls return the first outcome. */
        public boolean decrypt() {
            if (decrypted) {
                return true;
            }
            try {
                SecretKeySpec secretKeySpec = new SecretKeySpec(SessionManager.getIdentifier().getBytes(), "AES");
                Cipher instance = Cipher.getInstance("AES/CBC/PKCS7Padding");
                // Mode 2 is Cipher.DECRYPT_MODE.
                instance.init(2, secretKeySpec, new IvParameterSpec(new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}));
                // Base64 flag 0 is DEFAULT. data is overwritten with the plaintext, which is why
                // decrypted must stop a second decryption of it.
                this.data = new String(instance.doFinal(Base64.decode(this.data, 0)), "utf-8");
                this.body = this.data;
                this.decrypted = true;
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
    }
}
