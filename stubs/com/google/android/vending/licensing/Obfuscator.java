/*
 * STAND-IN for the Google Play Licensing Verification Library (LVL, com.google.android.vending.licensing),
 * which no registry serves. Only the members the app calls. There is no licensing service here, so
 * every check is refused: LicenseChecker.checkAccess hands the policy a NOT_LICENSED response
 * without signed data and then calls dontAllow(NOT_LICENSED).
 */
package com.google.android.vending.licensing;

public interface Obfuscator {
    String obfuscate(String original, String key);

    String unobfuscate(String obfuscated, String key) throws ValidationException;
}
