// Stand-in for the Facebook Android SDK 3 Session API (com.facebook.Session). The SDK-3 login
// service behind it was retired, so this stand-in never reaches Facebook: opening a session ends
// in CLOSED_LOGIN_FAILED with an exception saying so, and no token is ever issued.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private static Session activeSession;
    /** Callbacks of UiLifecycleHelpers: they follow whichever session is active. */
    static final List<StatusCallback> activeSessionCallbacks = new CopyOnWriteArrayList<>();

    private final String applicationId;
    private final List<StatusCallback> callbacks = new CopyOnWriteArrayList<>();
    private SessionState state = SessionState.CREATED;

    private Session(String applicationId) {
        this.applicationId = applicationId;
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public SessionState getState() {
        return state;
    }

    public boolean isOpened() {
        return state.isOpened();
    }

    public boolean isClosed() {
        return state.isClosed();
    }

    public String getAccessToken() {
        return null;
    }

    public List<String> getPermissions() {
        return Collections.emptyList();
    }

    public void refreshPermissions() {
    }

    public void addCallback(StatusCallback callback) {
        if (callback != null && !callbacks.contains(callback))
            callbacks.add(callback);
    }

    public void removeCallback(StatusCallback callback) {
        callbacks.remove(callback);
    }

    /**
     * The login service is gone: the session goes OPENING, then CLOSED_LOGIN_FAILED.
     */
    public void openForRead(OpenRequest request) {
        if (request != null)
            addCallback(request.callback);
        setState(SessionState.OPENING, null);
        setState(SessionState.CLOSED_LOGIN_FAILED,
                new UnsupportedOperationException("Facebook SDK 3 login is no longer served"));
    }

    public void openForPublish(OpenRequest request) {
        openForRead(request);
    }

    public void requestNewReadPermissions(NewPermissionsRequest request) {
    }

    public void requestNewPublishPermissions(NewPermissionsRequest request) {
    }

    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void close() {
        if (!state.isClosed())
            setState(SessionState.CLOSED, null);
    }

    public void closeAndClearTokenInformation() {
        close();
    }

    private void setState(SessionState newState, Exception exception) {
        state = newState;
        for (StatusCallback callback : callbacks)
            callback.call(this, newState, exception);
        if (this == activeSession) {
            for (StatusCallback callback : activeSessionCallbacks)
                if (!callbacks.contains(callback))
                    callback.call(this, newState, exception);
        }
    }

    public static final class Builder {
        private String applicationId;

        public Builder(Context context) {
        }

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Session build() {
            return new Session(applicationId);
        }
    }

    public static final class OpenRequest {
        private List<String> permissions = new ArrayList<>();
        private StatusCallback callback;

        public OpenRequest(Activity activity) {
        }

        public OpenRequest setPermissions(List<String> permissions) {
            this.permissions = permissions == null ? new ArrayList<>() : permissions;
            return this;
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }

        public List<String> getPermissions() {
            return permissions;
        }
    }

    public static final class NewPermissionsRequest {
        private final List<String> permissions;

        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            this.permissions = permissions;
        }

        public List<String> getPermissions() {
            return permissions;
        }
    }
}
