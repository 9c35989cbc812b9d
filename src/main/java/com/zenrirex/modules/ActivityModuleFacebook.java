/*
 * Runs a login with the Facebook SDK Session API for a modular activity. login stores the callback
 * and permission lists, and openSession opens a fresh session for read. onSessionStateChange is
 * fed by the UiLifecycleHelper status callback and by onResume. It refreshes permissions after the
 * first OPENED, asks once each for missing read and then publish permissions on
 * OPENED_TOKEN_UPDATED, and finally hands over the access token. Failures go to showLoginError,
 * which offers a retry or reports failure. Once loginCallback has been used it is cleared, and
 * later state changes are ignored.
 */
package com.zenrirex.modules;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.zenrirex.app.modular.ActivityModule;
import com.zenrirex.app.modular.ModuleHost;

import java.util.ArrayList;
import java.util.List;

import R.AppLog;

import com.zenrirex.app.modular.ModuleActivity;

public class ActivityModuleFacebook extends ActivityModule {
    private UiLifecycleHelper uiHelper;
    private ArrayList<String> publishPermissions, readPermissions;
    /**
     * The requested, loginInProgress and errorShown flags are per attempt and are reset in
     * openSession. awaitingTokenRefresh tracks the refreshPermissions round trip between OPENED
     * and OPENED_TOKEN_UPDATED.
     */
    private boolean awaitingTokenRefresh, publishPermissionRequested, readPermissionRequested, loginInProgress, errorShown;
    private LoginCallback loginCallback;
    private String appId;
    private boolean showErrorOnFail;

    /**
     * The helper's status callback is what routes every SDK session change into
     * onSessionStateChange.
     */
    public ActivityModuleFacebook(ModuleActivity activity, Bundle savedInstanceState, String appId) {
        super(activity);
        this.appId = appId;
        uiHelper = new UiLifecycleHelper(activity, new Session.StatusCallback() {
            @Override
            public void call(Session session, SessionState state, Exception exception) {
                onSessionStateChange(session, state, exception);
            }
        });
        uiHelper.onCreate(savedInstanceState);
    }

    /**
     * With no session or a closed one, this builds a new unopened session for appId and makes it
     * active. Otherwise it closes the active session and clears its token.
     */
    private void toggleSession() {
        ModuleHost host = getHost();
        Session session = Session.getActiveSession();
        if (session == null || session.getState().isClosed()) {
            if (host != null) {
                session = new Session.Builder(host).setApplicationId(appId).build();
                Session.setActiveSession(session);
            }
        } else {
            session.closeAndClearTokenInformation();
        }
    }

    /**
     * One-shot: the callback is dropped after success so later state changes do nothing.
     */
    private void deliverToken(String fbToken) {
        if (loginCallback != null) {
            loginCallback.onLoginSucceeded(fbToken);
            loginCallback = null;
        }
    }

    /**
     * Sets errorShown first so a repeated CLOSED_LOGIN_FAILED in the same attempt does not stack
     * dialogs. With showErrorOnFail off or no host, failure is reported at once. Retry keeps
     * loginCallback and calls openSession. Cancel and back both map to the negative button, which
     * reports failure once.
     */
    private void showLoginError() {
        errorShown = true;
        ModuleHost host = getHost();
        if (showErrorOnFail && host != null) {
            AlertDialog.Builder alert = new AlertDialog.Builder(host);
            alert.setTitle("Error");
            alert.setMessage("Facebook Login Failed");
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int button) {
                    switch (button) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            if (loginCallback != null) {
                                loginCallback.onLoginFailed();
                                loginCallback = null;
                            }
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            openSession();
                            break;
                    }
                }
            };
            alert.setPositiveButton("Retry", onClickListener);
            alert.setNegativeButton(android.R.string.cancel, onClickListener);
            alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    onClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                }
            });
            alert.create().show();
        } else if (loginCallback != null) {
            loginCallback.onLoginFailed();
            loginCallback = null;
        }
    }

    /**
     * Each attempt uses a new active session opened for read permissions only; publish permissions
     * are requested later from onSessionStateChange.
     */
    private void openSession() {
        ModuleHost host = getHost();
        if (host == null) {
            return;
        }

        publishPermissionRequested = readPermissionRequested = loginInProgress = errorShown = false;
        Session.OpenRequest openReq = new Session.OpenRequest(host);
        Session session = new Session.Builder(host).setApplicationId(appId).build();
        Session.setActiveSession(session);

        openReq.setPermissions(readPermissions);
        session.openForRead(openReq);
    }

    /**
     * True when any wanted permission is absent from the granted list. An empty permList gives
     * false, so without publishPerm no publish request is made.
     */
    private boolean hasMissingPermissions(ArrayList<String> permList, List<String> grantedPermissions) {
        for (String p : permList) {
            if (!grantedPermissions.contains(p)) return true;
        }
        return false;
    }

    /**
     * Example for login with email: OPENING sets loginInProgress. OPENED starts
     * refreshPermissions. On OPENED_TOKEN_UPDATED, if email is not granted, it requests the read
     * permissions once. On the next update the read flag is set and publishPermissions is empty,
     * so the token is delivered.
     */
    private void onSessionStateChange(Session session, SessionState state, Exception exception) {
        ModuleHost host = getHost();
        if (host == null) {
            return;
        }

        AppLog.debug("RBActivityHelperFacebook", "onSessionStateChange: session: " + session);
        AppLog.debug("RBActivityHelperFacebook", "onSessionStateChange: state: " + state);
        AppLog.debug("RBActivityHelperFacebook", "onSessionStateChange: exception: " + exception);
        if (loginCallback == null || session == null) {
            return;
        } else if (!awaitingTokenRefresh && state == SessionState.OPENED) {
            awaitingTokenRefresh = true;
            session.refreshPermissions();
        } else if (awaitingTokenRefresh && state == SessionState.CLOSED) {
            awaitingTokenRefresh = false;
            // start a fresh session to obtain a new access token
            toggleSession();
            openSession();
        } else if (state == SessionState.OPENED_TOKEN_UPDATED) {
            awaitingTokenRefresh = false;

            if (!readPermissionRequested && hasMissingPermissions(readPermissions, session.getPermissions())) {
                readPermissionRequested = true;
                session.requestNewReadPermissions(new Session.NewPermissionsRequest(host, readPermissions));
            } else if (!publishPermissionRequested && hasMissingPermissions(publishPermissions, session.getPermissions())) {
                publishPermissionRequested = true;
                session.requestNewPublishPermissions(new Session.NewPermissionsRequest(host, publishPermissions));
            } else {
                if (session.getAccessToken() != null) {
                    deliverToken(session.getAccessToken());
                } else {
                    AppLog.error("Facebook Login unexpected fail");
                    showLoginError();
                }
            }
        } else if (state == SessionState.CLOSED_LOGIN_FAILED) {
            awaitingTokenRefresh = false;

            // Shows the error only if this attempt reached OPENING and has not already shown one.
            if (loginInProgress) {
                if (!errorShown) {
                    showLoginError();
                }
            }
        } else if (state == SessionState.OPENING) {
            awaitingTokenRefresh = false;
            loginInProgress = true;
        } else {
            awaitingTokenRefresh = false;
        }
    }

    /**
     * Results go to both the helper and the active session so that SDK login and permission
     * activities can complete.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        ModuleHost host = getHost();
        if (host == null) {
            return;
        }

        if (uiHelper != null) {
            uiHelper.onActivityResult(requestCode, resultCode, data);
        }

        Session session = Session.getActiveSession();
        if (session != null) {
            session.onActivityResult(host, requestCode, resultCode, data);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (uiHelper != null) {
            uiHelper.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        super.onDestroy(owner);
        if (uiHelper != null) {
            uiHelper.onDestroy();
        }
    }

    @Override
    public void onPause(@NonNull LifecycleOwner owner) {
        super.onPause(owner);
        if (uiHelper != null) {
            uiHelper.onPause();
        }
    }

    /**
     * Replays the current state of an open or closed session, so a change that happened while the
     * activity was paused is still handled. This runs before the helper resumes.
     */
    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        super.onResume(owner);

        Session session = Session.getActiveSession();
        if (session != null && (session.isOpened() || session.isClosed())) {
            onSessionStateChange(session, session.getState(), null);
        }

        if (uiHelper != null) {
            uiHelper.onResume();
        }
    }

    public interface LoginCallback {
        void onLoginFailed();

        void onLoginSucceeded(String fbToken);
    }

    /**
     * Rebuilds both permission lists on every call; public_profile is always requested. It returns
     * immediately, and the outcome arrives through the callback.
     */
    public void login(boolean wantEmail, boolean wantFriends, boolean publishPerm, boolean _showErrorOnFail, LoginCallback callback) {
        loginCallback = callback;
        showErrorOnFail = _showErrorOnFail;
        publishPermissions = new ArrayList<>();

        if (publishPerm) {
            publishPermissions.add("publish_actions");
        }

        readPermissions = new ArrayList<>();
        readPermissions.add("public_profile");

        if (wantEmail) {
            readPermissions.add("email");
        }
        if (wantFriends) {
            readPermissions.add("user_friends");
        }

        openSession();
    }
}
