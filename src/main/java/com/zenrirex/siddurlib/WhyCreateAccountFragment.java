/*
 * Shows an explanation screen whose only action, the continue button, returns to the previous
 * screen. The title uses the same package-name test as SignInFragment.
 */
package com.zenrirex.siddurlib;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zenrirex.app.managed.CustomManagedFragment;

import app.navigation.DeviceInfo;

public class WhyCreateAccountFragment extends BaseScreenFragment {
    private Button continueButton;

    /**
     * Called on every restore, before the listener is attached.
     */
    private void bindViews () {
        continueButton = (Button) findViewByIdSafe(R.id.btnContinueToLogin);
    }

    @Override
    protected void onRestoreManagedState(Bundle savedInstanceState, CustomManagedFragment.StateFlags flags) {
        super.onRestoreManagedState(savedInstanceState, flags);

        setScreenTracking(true, "Why create account");

        bindViews();

        ContinueButtonListener   continueButtonListener = new ContinueButtonListener();
        continueButton.setOnClickListener(continueButtonListener);
    }

    @Override
    public View onCreateManagedView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_why_create_account, container, false);
    }

    @Override
    public String getSubtitleText(Context context) {
        if( DeviceInfo.packageName.contains("dormedex")) {
            return context.getString(R.string.dramebex_account);
        }
        return context.getString(R.string.my_zenrirex_account);
    }

    private class ContinueButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            int buttonId = v.getId();

            // The id is checked even though the listener is attached only to the continue button.
            // This class does not override navigateBack, so unlike SignInFragment it does not set
            // ARG_KEY_COMING_BACK_FROM_SIGN_IN.
            if ( buttonId == R.id.btnContinueToLogin ) {
                navigateBack();
            }
        }
    }

    @Override
    public String getScreenName() {
        return "DramebexLib - Why create account";
    }
}
