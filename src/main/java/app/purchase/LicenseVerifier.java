package app.purchase;

import R.AppLog;

import android.content.Context;
import android.provider.Settings;

import app.style.WebApi;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Obfuscator;
import com.google.android.vending.licensing.ResponseData;
import com.google.android.vending.licensing.ServerManagedPolicy;

public class LicenseVerifier {
    public void checkLicense(Context context, BillingManager purchaseHandler, LicenseCallback callback) {
        try {
            byte[] SALT = new byte[]{
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
            String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            AESObfuscator obfuscator = new AESObfuscator(SALT, context.getPackageName(), deviceId);
            ServerManagedPolicy policy = new LicensePolicy(context, obfuscator, callback);
            LicenseCheckerCallback resultHandler = new LicenseResultHandler(callback);
            LicenseChecker checker = new LicenseChecker(context, policy, "MIIBIjANBgkqhkiG9w0SHCOQRVBPMC3EHFCEAwCWYLIEje/4W9WsyGaDgGyirzqoSKWcTsN3OZQz70szk023iGfXA0h1ObJ3DjlfVkth1EHcmtag8s/Rjc4UpDal3jcNvl+md6ZsH8TFe0m286ehIAHNRYD+gg9SmN3VBCeS3iaIIScXpqzrF4xus8HJNk+s/S/0PRTlFAF4eOs6is8ZUbaLKUkzNZFPeQvDBofJd/TDVPilwU496abf2ZZ9rfNoVVDKKlAkgGl150Hz8cBDO1LModgRvkY/FoHXKagVbFy1mtwGLBHeVrADaVDKSmfsnSU64w/g0/i9YwpKpp4863bTBKlmv0gGwhV9V3vEW8Ahq9PJWlysyKpBXx7o0f+6FfOUKHWJ");
            // Set before checkAccess so that finish can call onDestroy on this checker.
            callback.setChecker(checker);
            checker.checkAccess(resultHandler);
        } catch (Exception e) {
            AppLog.logException(e);
            if (callback != null && !callback.finished) {
                WebApi.LicenseResponse result = new WebApi.LicenseResponse();
                callback.onLicenseResult(result);
            }
        }
    }

    /**
     * Base for receiving the licence result. finished records whether the policy path has already
     * delivered one, and checker is released once that happens.
     */
    public static abstract class LicenseCallback {
        private boolean finished;
        private LicenseChecker checker;

        /**
         * Marks finished before delivering, so handler calls that arrive afterwards deliver
         * nothing more. The checker is destroyed after the subclass has seen the result.
         */
        void finish(WebApi.LicenseResponse result) {
            this.finished = true;
            this.onLicenseResult(result);
            if (this.checker != null) {
                this.checker.onDestroy();
            }
        }

        public void setChecker(LicenseChecker checker) {
            this.checker = checker;
        }

        protected abstract void onLicenseResult(WebApi.LicenseResponse result);
    }

    /**
     * Forwards the three checker outcomes. All of them deliver an empty LicenseResponse and differ
     * only in what they log.
     */
    private static class LicenseResultHandler implements LicenseCheckerCallback {
        private final LicenseCallback callback;

        public LicenseResultHandler(LicenseCallback callback) {
            this.callback = callback;
        }

        @Override
        public void allow(int policyReason) {
            if (this.callback != null && !this.callback.finished) {
                WebApi.LicenseResponse r = new WebApi.LicenseResponse();
                this.callback.onLicenseResult(r);
            }
        }

        @Override
        public void dontAllow(int policyReason) {
            AppLog.error("dontAllow: " + policyReason);
            if (this.callback != null && !this.callback.finished) {
                WebApi.LicenseResponse r = new WebApi.LicenseResponse();
                this.callback.onLicenseResult(r);
            }

        }

        @Override
        public void applicationError(int errorCode) {
            AppLog.error("applicationError: " + errorCode);
            if (this.callback != null && !this.callback.finished) {
                WebApi.LicenseResponse r = new WebApi.LicenseResponse();
                this.callback.onLicenseResult(r);
            }

        }
    }

    /**
     * Policy that still applies ServerManagedPolicy's own handling but also pushes the raw server
     * data to the callback.
     */
    private static class LicensePolicy extends ServerManagedPolicy {
        private final LicenseCallback callback;

        public LicensePolicy(Context context, Obfuscator obfuscator, LicenseCallback callback) {
            super(context, obfuscator);
            this.callback = callback;
        }

        @Override
        public void processServerResponse(int response, ResponseData rawData, String signedData, String signature) {
            // The superclass runs first so its stored policy state is updated before the callback
            // sees the response.
            super.processServerResponse(response, rawData, signedData, signature);
            WebApi.LicenseResponse r = new WebApi.LicenseResponse();
            r.signedData = signedData;
            r.signature = signature;
            // Without response data the user id stays unset, while the signed data and signature
            // are still passed on.
            if (rawData != null) {
                r.userId = rawData.userId;
            }
            // finish is called even when the callback is already finished, so more than one server
            // response would deliver more than once.
            if (this.callback != null) {
                this.callback.finish(r);
            }
        }
    }
}
