/*
 * logEvent checks neither event nor parameter names, which the real library validates before
 * queueing, so a misspelt name goes unnoticed here.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

/**
 * STAND-IN for Google's Firebase Analytics (com.google.firebase:firebase-analytics), which needs
 * Google Play services and a Firebase project and is not served here. Same names as the real
 * API, only the members this app calls; events are dropped.
 */
public final class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        // dropped: no analytics back end in this build
    }

    /** Event names, with the real library's values. */
    public static class Event {
        public static final String PURCHASE = "purchase";
        public static final String SCREEN_VIEW = "screen_view";
    }

    /** Parameter names, with the real library's values. */
    public static class Param {
        public static final String ITEM_ID = "item_id";
        public static final String SCREEN_NAME = "screen_name";
        public static final String SUCCESS = "success";
    }
}
