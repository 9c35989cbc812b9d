/*
 * STAND-IN for the Google Play Licensing Verification Library (LVL, com.google.android.vending.licensing),
 * which no registry serves. Only the members the app calls. There is no licensing service here, so
 * every check is refused: LicenseChecker.checkAccess hands the policy a NOT_LICENSED response
 * without signed data and then calls dontAllow(NOT_LICENSED).
 */
package com.google.android.vending.licensing;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/** Keeps the real constructor; the stand-in only tags values (it stores nothing secret). */
public class AESObfuscator implements Obfuscator {
    private final String prefix;

    /**
     * Salt and deviceId are ignored; the library derives its AES key from all three arguments.
     */
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
        this.prefix = applicationId + ":";
    }

    @Override
    public String obfuscate(String original, String key) {
        if (original == null) {
            return null;
        }
        return Base64.encodeToString((prefix + key + ":" + original).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    @Override
    public String unobfuscate(String obfuscated, String key) throws ValidationException {
        if (obfuscated == null) {
            return null;
        }
        // Bad Base64 throws IllegalArgumentException here instead of the library's
        // ValidationException.
        String plain = new String(Base64.decode(obfuscated, Base64.DEFAULT), StandardCharsets.UTF_8);
        String head = prefix + key + ":";
        if (!plain.startsWith(head)) {
            throw new ValidationException("Header not found (invalid data or key):" + obfuscated);
        }
        return plain.substring(head.length());
    }
}
