/*
 * Wraps the NotificationChannel constructor so callers get a channel for an id, name and
 * importance in one call.
 */
package compat;

import android.app.NotificationChannel;

/** Makes notification channels (API 26 and up; callers check the version first). */
public final class ChannelFactory {
    private ChannelFactory() {
    }

    public static NotificationChannel create(String id, String name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
