/*
 * Account screen that shows either a login or a logout button, chosen by a stored logged-in flag.
 * The click listener does one of three things: it pushes the sign-in screen, or it clears the flag
 * and sync token and then re-reads the flag through refreshButtons, or it opens the privacy page
 * in a browser. refreshButtons runs on every start. The options menu is offered only while a sync
 * token exists and can trigger a full sync. The logo and the subtitle depend on whether the
 * application id contains a fixed marker string.
 */
package com.zenrirex.siddurlib;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.zenrirex.app.managed.CustomManagedFragment;
import com.zenrirex.widget.MaterialButtonUnderline;

import app.sync.CloudSync;
import app.AppConfig;
import R.IntentUtils;

public class AccountFragment extends BaseScreenFragment {

    private Button loginButton;
    private Button logoutButton;
    private ImageView logoImage;
    private MaterialButtonUnderline privacyButton;

    /**
     * One instance serves all three buttons and branches on the clicked view's id; clicks from any
     * other view do nothing.
     */
    private class AccountClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.btn_loginOrRegister) {
                        // Forwards this screen's own back target (class name and arguments) to the
                        // sign-in screen rather than naming this fragment, and sets the hide-skip
                        // flag to true.
                        Bundle args = new Bundle();
                        args.putString("ARG_KEY_BASE_FRAGMENT", getBackFragmentClassName());
                        args.putBundle("ARG_KEY_BASE_FRAGMENT_ARGS", getBackArguments());
                        args.putBoolean("ARG_KEY_HIDE_SKIP", true);
                        pushFragmentClass(SignInFragment.class, args);
            } else if (id == R.id.btn_logout) {
                // Both the flag and the token are cleared; refreshButtons reads only the flag,
                // while the options menu checks only the token.
                DramebexSettings.setUserLoggedIn(activity, false);
                CloudSync.setToken(activity, null);
                refreshButtons();
            } else if (id == R.id.btnPrivacyPolicy) {
                IntentUtils.openWebsite(getContext(), "https://www.appmaker.example/app-privacy-policy.html");
            }
        }
    }

    private void bindViews() {
        loginButton = (Button) findViewByIdSafe(R.id.btn_loginOrRegister);
        logoutButton = (Button) findViewByIdSafe(R.id.btn_logout);
        logoImage = (ImageView) findViewByIdSafe(R.id.ivDramebexLogo);
        privacyButton = (MaterialButtonUnderline) findViewByIdSafe(R.id.btnPrivacyPolicy);
    }

    @Override
    protected void onRestoreManagedState(Bundle savedState, CustomManagedFragment.StateFlags flags) {
        super.onRestoreManagedState(savedState, flags);
        setScreenTracking(true, "My Account");
        // Binding must come before the listeners are attached, since the view fields stay null
        // until bindViews runs.
        bindViews();

        AccountClickListener listener = new AccountClickListener();
        loginButton.setOnClickListener(listener);
        logoutButton.setOnClickListener(listener);
        privacyButton.setOnClickListener(listener);

        // When the application id contains the marker string the logo is hidden; getSubtitleText
        // uses the same test to pick the subtitle.
        if (AppConfig.APPLICATION_ID.contains("partnerpress")) {
            logoImage.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateManagedView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        return inflater.inflate(R.layout.fragment_my_account, container, false);
    }

    @Override
    public String getSubtitleText(Context c) {
        if (AppConfig.APPLICATION_ID.contains("partnerpress")) {
            return c.getString(R.string.dramebex_account);
        } else {
            return c.getString(R.string.my_zenrirex_account);
        }
    }

    /**
     * Exactly one of the two buttons is visible, chosen by the stored flag; bindViews must have
     * run first or the fields are null.
     */
    public void refreshButtons() {
        boolean isLoggedIn = DramebexSettings.isUserLoggedIn(activity);
        if (isLoggedIn) {
            logoutButton.setVisibility(View.VISIBLE);
            loginButton.setVisibility(View.GONE);

        } else {
            logoutButton.setVisibility(View.GONE);
            loginButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is inflated only when a sync token is stored, so without a token there is no
        // update item.
        if (CloudSync.getToken(activity) != null) {
            inflater.inflate(R.menu.menu_fragment_my_account, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_get_updates) {
            CloudSync.syncAll(activity, activity);
        }
        // Starting a sync does not change the return value; the superclass result is always
        // returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so the buttons match the stored flag even if another screen changed
        // it.
        refreshButtons();
    }

    @Override
    public String getScreenName() {
        return "DramebexLib - My Account";
    }
}
