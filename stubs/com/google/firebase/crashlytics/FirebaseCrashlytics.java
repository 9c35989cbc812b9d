/*
 * Custom keys and the user id are dropped too; the real SDK attaches them to later crash reports.
 */
package com.google.firebase.crashlytics;

/**
 * STAND-IN for Google's Firebase Crashlytics (com.google.firebase:firebase-crashlytics), which
 * needs Google Play services and a Firebase project and is not served here. Same names as the
 * real API, only the members this app calls; nothing is sent anywhere and nothing is kept.
 */
public final class FirebaseCrashlytics {

    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void log(String message) {
    }

    public void recordException(Throwable throwable) {
    }

    public void setCustomKey(String key, String value) {
    }

    public void setCustomKey(String key, int value) {
    }

    public void setUserId(String identifier) {
    }
}
