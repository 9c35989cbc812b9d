/*
 * STAND-IN for the Google Play Licensing Verification Library (LVL, com.google.android.vending.licensing),
 * which no registry serves. Only the members the app calls. There is no licensing service here, so
 * every check is refused: LicenseChecker.checkAccess hands the policy a NOT_LICENSED response
 * without signed data and then calls dontAllow(NOT_LICENSED).
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {
    private final Policy policy;

    /**
     * Context and key go unused; the library parses the public key here and throws when it is
     * invalid.
     */
    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
        this.policy = policy;
    }

    public synchronized void checkAccess(LicenseCheckerCallback callback) {
        if (policy.allowAccess()) {
            callback.allow(Policy.LICENSED);
            return;
        }
        policy.processServerResponse(Policy.NOT_LICENSED, null, null, null);
        callback.dontAllow(Policy.NOT_LICENSED);
    }

    public synchronized void onDestroy() {
    }
}
