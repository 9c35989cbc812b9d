/*
 * Signs a user in with email and password, then returns to the screen that should follow sign-in.
 * attemptLogin checks both fields, shows a blocking progress dialog and hands the credentials to
 * CloudSync.login. Its callback stores the token, marks the user logged in, and then either
 * returns to the class named in ARG_KEY_BASE_FRAGMENT or goes back. navigateBack is used after
 * sign-in and by the Skip item, and it tags the back arguments with
 * ARG_KEY_COMING_BACK_FROM_SIGN_IN. Other arguments control the sign-in-required notice and
 * whether Skip is shown, and the create-account button forwards the base-fragment arguments.
 */
package com.zenrirex.siddurlib;

import app.sync.HttpRequest;
import com.zenrirex.web.ApiClient;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrirex.app.managed.CustomManagedFragment;
import com.zenrirex.widget.MaterialButtonUnderline;

import app.sync.CloudSync;
import app.navigation.BaseFragment;
import app.navigation.DeviceInfo;
import app.navigation.FragmentTransitionOptions;
import R.AlertHelper;
import R.AppLog;
import R.IntentUtils;

public class SignInFragment extends BaseScreenFragment {
    private ImageView dramebexLogo;
    private TextView dramebexAccountExplanation;
    private TextView whyCreateAccountButton;
    private TextView signInRequiredText;
    private EditText emailField;
    private EditText passwordField;
    private TextView forgotPasswordButton;
    private Button  loginButton;
    private Button  createAccountButton;
    private MaterialButtonUnderline    privacyPolicyButton;
    
    /**
     * Looks up every view field from the inflated layout. onRestoreManagedState calls it before
     * wiring listeners, so the fields stay null until then.
     */
    private void bindViews () {
        emailField = (EditText) findViewByIdSafe(R.id.editTextEmail);
        passwordField = (EditText) findViewByIdSafe(R.id.editTextPassword);
        forgotPasswordButton = (TextView) findViewByIdSafe(R.id.btn_forgot);
        loginButton = (Button) findViewByIdSafe(R.id.btn_login);
        createAccountButton = (Button) findViewByIdSafe(R.id.btn_createAccount);
        dramebexLogo = (ImageView) findViewByIdSafe(R.id.ivDramebexLogo);
        dramebexAccountExplanation = (TextView) findViewByIdSafe(R.id.dramebexAccountExplanation);
        whyCreateAccountButton = (TextView) findViewByIdSafe(R.id.btn_whyCreateAccount);
        signInRequiredText = (TextView) findViewByIdSafe(R.id.tvSignInRequired);
        privacyPolicyButton = (MaterialButtonUnderline) findViewByIdSafe(R.id.btnPrivacyPolicy);
    }
    
    /**
     * Validates user input and attempts a sign in
     */
    private void attemptLogin () {
        // Only an empty string is rejected: a value made of spaces passes and goes to the server
        // as typed. Each failed check shows a toast and returns before any dialog or request is
        // made.
        if ( emailField.getText().toString().length() == 0 ) {
            Toast.makeText(activity, R.string.please_enter_email, Toast.LENGTH_SHORT).show();
            return;
        }
        
        if ( passwordField.getText().toString().length() == 0 ) {
            Toast.makeText(activity, R.string.please_enter_password, Toast.LENGTH_SHORT).show();
            return;
        }
        
        // The dialog cannot be cancelled, so the user stays on it until the callback dismisses it.
        // That happens as the callback's last step, after either the success path or the error
        // path has run.
        final ProgressDialog dialog = ProgressDialog.show(activity, null, activity.getString(R.string.please_wait));
        dialog.setCancelable(false);
        
        ApiClient.ResponseCallback callback = new ApiClient.ResponseCallback() {
            @Override
            public void finished(ApiClient.ResponseHandler response) {
                // A null response falls through to the else branch along with an error response,
                // so the host's error handler receives both.
                HttpRequest.ApiResponse result = (HttpRequest.ApiResponse) response;
                if ( result != null && result.isError() == false ) {
                    // The token from the response's JSON body is saved through CloudSync, and the
                    // logged-in flag is set, before any navigation happens.
                    String token = result.getJsonObject().optString("token");
                    
                    CloudSync.setToken(activity, token);
                    DramebexSettings.setUserLoggedIn(activity, true);
                    
                    AlertHelper.showDialog(activity, activity.getString(R.string.log_in), activity.getString(R.string.log_in_successful), activity.getString(android.R.string.ok));
                    
                    // Return to the base fragment given in the arguments: pop back
                    // to it, or open it if it isn't on the back stack.
                    if( getArguments()!=null && getArguments().getString("ARG_KEY_BASE_FRAGMENT")!= null) {
                        try {
                            // The class name is resolved at run time. If it cannot be loaded or
                            // the transition throws, the exception is only logged and the user
                            // stays on this screen after the success dialog.
                            Class baseFragment = BaseFragment.loadClass(
                                    getArguments().getString("ARG_KEY_BASE_FRAGMENT"));
                            // popBackTo returning false means the class is not on the back stack.
                            // It is then opened fresh with the forwarded
                            // ARG_KEY_BASE_FRAGMENT_ARGS bundle, without being added to the back
                            // stack.
                            if( !popBackTo(baseFragment) ) {
                                transitionToClass(
                                        baseFragment,
                                        getArguments().getBundle("ARG_KEY_BASE_FRAGMENT_ARGS"),
                                        new FragmentTransitionOptions().setAddToBackStack(false));
                            }
                        } catch(Exception e) {
                            AppLog.logException(e);
                        }
                    }
                    else {
                        // With no base fragment given, sign-in goes back through the override
                        // below, which marks the return as coming from sign-in.
                        navigateBack();
                    }
                }
                else {
                    getDramebexHost().handleError(result);
                }
                dialog.dismiss();
            }
        };
        
        CloudSync.login(activity, emailField.getText().toString(), passwordField.getText().toString(), callback);
    }
    
    @Override
    public void navigateBack() {
        // The flag lets the previous screen tell a return from sign-in apart from its first
        // display; VersesForNamesFragment checks a flag of this name so it does not push sign-in
        // again. A null back bundle is replaced, so the flag is always set.
        Bundle backArgs = getBackArguments();
        if( backArgs==null ) {
            backArgs = new Bundle();
        }
        backArgs.putBoolean("ARG_KEY_COMING_BACK_FROM_SIGN_IN", true);
        updateBackArguments(backArgs);
        super.navigateBack();
    }
    
    @Override
    protected void onRestoreManagedState(Bundle savedInstanceState, CustomManagedFragment.StateFlags flags) {
        
        super.onRestoreManagedState(savedInstanceState, flags);
        
    	setScreenTracking(true, "Sign In");
        
        // Views are rebound on every restore, and one listener instance serves all five buttons by
        // switching on the view id.
        bindViews();
        
        ButtonClickListener buttonClickListener = new ButtonClickListener();
        forgotPasswordButton.setOnClickListener(buttonClickListener);
        createAccountButton.setOnClickListener(buttonClickListener);
        whyCreateAccountButton.setOnClickListener(buttonClickListener);
        loginButton.setOnClickListener(buttonClickListener);
        privacyPolicyButton.setOnClickListener(buttonClickListener);

        // Builds whose package name contains "dormedex" swap the logo for the account explanation
        // and the "why" link.
        if( DeviceInfo.packageName.contains("dormedex")) {
            dramebexLogo.setVisibility(View.GONE);
            dramebexAccountExplanation.setVisibility(View.VISIBLE);
            whyCreateAccountButton.setVisibility(View.VISIBLE);
        }

        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Submitting from the password field's keyboard action runs the same login as the
                // button. Returning true marks the action as handled.
                if (AlertHelper.isSubmitKey(actionId, event)) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });
        
        // The notice stays hidden unless the caller sets ARG_KEY_SHOW_REQUIRED; with no arguments
        // nothing changes.
        if( getArguments()!=null ) {
            if( getArguments().getBoolean("ARG_KEY_SHOW_REQUIRED") ) {
                signInRequiredText.setVisibility(View.VISIBLE);
            }
        }
    }
    
    @Override
    public View onCreateManagedView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sign_in, container, false);
    }
        
    @Override
    public String getSubtitleText(Context context) {
        // Uses the same package-name test as the layout switch in onRestoreManagedState, so the
        // title matches the explanation that is shown.
        if( DeviceInfo.packageName.contains("dormedex")) {
            return context.getString(R.string.signin_dramebex_account);
        }
        return context.getString(R.string.signin);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Skip is shown by default, including when there are no arguments at all; a caller hides
        // it with ARG_KEY_HIDE_SKIP.
        if( getArguments()==null || !getArguments().getBoolean("ARG_KEY_HIDE_SKIP") ) {
            inflater.inflate(R.menu.menu_with_skip, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if( item.getItemId() == R.id.menu_skip ) {
            // Skipping goes through navigateBack, so the previous screen also receives
            // ARG_KEY_COMING_BACK_FROM_SIGN_IN, just as after a finished sign-in.
            navigateBack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    private class ButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            
            int buttonId = v.getId();
            
            if (buttonId == R.id.btn_forgot) {
                pushFragmentClass(ForgotPasswordFragment.class, null);
            }
            else if (buttonId == R.id.btn_createAccount) {
                // Forwards the same base-fragment keys that attemptLogin reads. These are the keys
                // this screen was given or, if there are none, the class name and arguments of the
                // screen behind sign-in.
                Bundle args = new Bundle();
                if( getArguments()!=null && getArguments().getString("ARG_KEY_BASE_FRAGMENT")!= null) {
                    args.putString(
                            "ARG_KEY_BASE_FRAGMENT",
                            getArguments().getString("ARG_KEY_BASE_FRAGMENT"));
                    args.putBundle(
                            "ARG_KEY_BASE_FRAGMENT_ARGS",
                            getArguments().getBundle("ARG_KEY_BASE_FRAGMENT_ARGS"));
                }
                else {
                    args.putString("ARG_KEY_BASE_FRAGMENT", getBackFragmentClassName());
                    args.putBundle("ARG_KEY_BASE_FRAGMENT_ARGS", getBackArguments());
                }
                pushFragmentClass(CreateAccountFragment.class, args);
            }
            else if ( buttonId == R.id.btn_whyCreateAccount) {
                pushFragmentClass(WhyCreateAccountFragment.class, null);
            }
            else if ( buttonId == R.id.btn_login ) {
                attemptLogin();
            }
            else if ( buttonId == R.id.btnPrivacyPolicy ) {
                IntentUtils.openWebsite(getContext(), "https://www.app-publisher.example/app-privacy-policy.html");
            }
        }
    }

    @Override
    public String getScreenName() {
        return "DramebexLib - Sign In";
    }
}
