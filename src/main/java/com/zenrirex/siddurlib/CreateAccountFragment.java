/*
 * Registers a new account: after local checks on the email, password and repeated password, it
 * sends them to CloudSync.register while a non-cancelable progress dialog is shown.
 * onRestoreManagedState looks up the form views and links the finish button to submit. On success
 * the returned "token" is stored, the logged-in setting is set, a confirmation dialog appears, and
 * the back stack is popped to the class named in the "ARG_KEY_BASE_FRAGMENT" argument. A null or
 * failed response goes to the host's error handler instead, and the progress dialog is dismissed
 * in both cases.
 */
package com.zenrirex.siddurlib;

import app.sync.HttpRequest;
import com.zenrirex.web.ApiClient;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.zenrirex.app.managed.CustomManagedFragment;
import com.zenrirex.siddurlib.AppResources.Id;
import com.zenrirex.siddurlib.AppResources.Layout2;
import com.zenrirex.siddurlib.AppResources.StringIds;
import app.sync.CloudSync;
import R.AlertHelper;
import R.AppLog;
import app.navigation.BaseFragment;

public class CreateAccountFragment extends BaseScreenFragment
{
	private EditText emailField;
	private EditText passwordField;
	private EditText verifyPasswordField;
	private Button finishButton;

	@Override
	protected void onRestoreManagedState(Bundle savedInstanceState, CustomManagedFragment.StateFlags state){
		super.onRestoreManagedState(savedInstanceState, state);

		setScreenTracking(true, "Create Account");

		this.emailField = (EditText)findViewByIdSafe(Id.editTextEmail);
		this.passwordField = (EditText)findViewByIdSafe(Id.editTextPassword);
		this.verifyPasswordField = (EditText)findViewByIdSafe(Id.editTextVerifyPassword);
		this.finishButton = (Button)findViewByIdSafe(Id.btn_finish);

		// One listener serves the button, and onClick checks the view id, so only the finish
		// button reaches submit.
		ButtonClickListener clickListener = new ButtonClickListener();
		this.finishButton.setOnClickListener(clickListener);
	}

	/**
	 * Left empty without calling super, so this screen adds no options menu items.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){

	}

	@Override
	public View onCreateManagedView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState){
		View v = inflater.inflate(Layout2.fragment_create_account, container, false);
		return v;
	}

	private class ButtonClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v){
			if(v.getId() == Id.btn_finish){
				submit();
			}
		}
	}

	/**
	 * Returns with no message and no request when any field is empty or the passwords differ; for
	 * example "abc1" and "abc2" stop at the equality check.
	 */
	public void submit(){
		// Validate data
		if(this.emailField.getText().toString().length() == 0)
			return;
		if(this.passwordField.getText().toString().length() == 0)
			return;
		if(this.verifyPasswordField.getText().toString().length() == 0)
			return;
		if(!this.passwordField.getText().toString().equals(this.verifyPasswordField.getText().toString()))
			return;

		// Cannot be cancelled by the user and stays up until the dismiss at the end of onResult.
		final ProgressDialog progressDialog = ProgressDialog.show(this.activity, null,
				this.activity.getString(StringIds.please_wait));
		progressDialog.setCancelable(false);

		CloudSync.register(this.activity, this.emailField.getText().toString(),
				this.passwordField.getText().toString(), new ApiClient.ResponseCallback()
		{
			public void onResult(HttpRequest.ApiResponse result){
				// A null response is treated like an error, so handleError can receive null.
				if(result == null || result.hasError()){
					getDramebexHost().handleError(result);
				}else{
					String token = result.getJsonObject().optString("token");

					// Save the token
					CloudSync.setToken(activity, token);

					// Report user logged in
					DramebexSettings.setUserLoggedIn(activity, true);

					AlertHelper.showDialog(activity, activity.getString(StringIds.log_in),
							activity.getString(StringIds.log_in_successful), activity.getString(android.R.string.ok));

					// Return
					try {
						Class clz = BaseFragment.loadClass(getArguments().getString("ARG_KEY_BASE_FRAGMENT"));
						popBackTo(clz);
					} catch (Exception e) {
						AppLog.logException(e);
						e.printStackTrace();
					}
				}
				// Reached after both the error branch and the success branch.
				progressDialog.dismiss();
			}

			@Override
			public void finished(ApiClient.ResponseHandler response){
				// Every response is cast to HttpRequest.ApiResponse, so a response of any other type throws
				// here.
				onResult((HttpRequest.ApiResponse)response);
			}
		});
	}

	@Override
	public String getSubtitleText(Context context){
		return context.getString(StringIds.create_account);
	}

	@Override
	public String getScreenName(){
		return "DramebexLib - Create Account";
	}
}
