/*
 * STAND-IN for the Google Play Licensing Verification Library (LVL, com.google.android.vending.licensing),
 * which no registry serves. Only the members the app calls. There is no licensing service here, so
 * every check is refused: LicenseChecker.checkAccess hands the policy a NOT_LICENSED response
 * without signed data and then calls dontAllow(NOT_LICENSED).
 */
package com.google.android.vending.licensing;

import android.content.Context;

/** Remembers the last response; access is allowed only after a LICENSED one, which the stand-in never gives. */
public class ServerManagedPolicy implements Policy {
    private int lastResponse = RETRY;

    /**
     * Nothing is persisted, so each instance starts at RETRY; the library restores its saved state
     * from preferences.
     */
    public ServerManagedPolicy(Context context, Obfuscator obfuscator) {
    }

    @Override
    public void processServerResponse(int response, ResponseData rawData, String signedData, String signature) {
        lastResponse = response;
    }

    @Override
    public boolean allowAccess() {
        return lastResponse == LICENSED;
    }
}
