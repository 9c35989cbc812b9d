/*
 * Wraps one Firebase Analytics instance, taken from the activity in the constructor, and sends two
 * kinds of events through it. Category events use the event string both as the Firebase event name
 * and as the "category" parameter, with the value stored as "action". Screen views send the
 * standard screen-view event carrying the screen name.
 */
package app.purchase;

import android.os.Bundle;

import com.dormedex.digitallibrary.MainActivity;
import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsLogger {
    private final FirebaseAnalytics analytics;

    public AnalyticsLogger(MainActivity activity) {
        analytics = FirebaseAnalytics.getInstance(activity);
    }

    public void logCategoryEvent(MainActivity activity, String event, String value) {
        if (analytics != null) {
            Bundle bundle = new Bundle();
            bundle.putString("category", event);
            bundle.putString("action", value);
            analytics.logEvent(event, bundle);
        }
    }

    public void logScreenView(MainActivity activity, String screenName) {
        if (analytics != null) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName);
            analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
        }
    }
}
