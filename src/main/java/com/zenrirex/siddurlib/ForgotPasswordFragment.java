/*
 * Requests a password reset. The email must be typed twice, be non-empty and match before it is
 * passed to CloudSync.forgotPassword. While the request runs, a non-cancelable progress dialog is
 * shown. The callback either hands a null or failed response to the host's error handler, or shows
 * the server's "msg" text in a success dialog, and then dismisses the progress dialog.
 * onRestoreManagedState looks up the views and connects the reset button to submit.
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

public class ForgotPasswordFragment extends BaseScreenFragment
{
	private EditText emailField;
	private EditText confirmEmailField;
	private Button resetButton;

	@Override
	protected void onRestoreManagedState(Bundle savedInstanceState, CustomManagedFragment.StateFlags state){
		super.onRestoreManagedState(savedInstanceState, state);

		setScreenTracking(true, "Forgot Password");

		this.emailField = (EditText)findViewByIdSafe(Id.editTextEmail);
		this.confirmEmailField = (EditText)findViewByIdSafe(Id.editTextConfirmEmail);
		this.resetButton = (Button)findViewByIdSafe(Id.btn_resetMyPassword);

		ButtonClickListener clickListener = new ButtonClickListener();
		// The listener checks the clicked view's id, so only the reset button triggers submit.
		this.resetButton.setOnClickListener(clickListener);
	}

	/**
	 * Empty and without a super call, so no menu items are added here.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){

	}

	@Override
	public View onCreateManagedView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState){
		View v = inflater.inflate(Layout2.fragment_forgot_password, container, false);
		return v;
	}

	private class ButtonClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v){
			if(v.getId() == Id.btn_resetMyPassword){
				submit();
			}
		}
	}

	public void submit(){
		// Validate data
		if(this.emailField.getText().toString().length() == 0)
			return;

		if(this.confirmEmailField.getText().toString().length() == 0)
			return;

		if(!this.emailField.getText().toString().equals(this.confirmEmailField.getText().toString()))
			return;

		final ProgressDialog progressDialog = ProgressDialog.show(this.activity, null,
				this.activity.getString(StringIds.please_wait));
		// The user cannot dismiss it; only the callback below closes it.
		progressDialog.setCancelable(false);

		CloudSync.forgotPassword(this.activity, this.emailField.getText().toString(),
				new ApiClient.ResponseCallback()
		{
			public void onResult(HttpRequest.ApiResponse result){
				// A missing response is handled as an error, so null can be passed to handleError.
				if(result == null || result.hasError()){
					getDramebexHost().handleError(result);
				}else{
					// The dialog text comes from the server response, not from a local string
					// resource.
					String s = result.getJsonObject().optString("msg");
					AlertHelper.showDialog(activity, activity.getString(StringIds.success), s,
							activity.getString(android.R.string.ok));
				}
				// Runs after either branch, once per response.
				progressDialog.dismiss();
			}

			@Override
			public void finished(ApiClient.ResponseHandler response){
				// The response must be an HttpRequest.ApiResponse, or the cast throws.
				onResult((HttpRequest.ApiResponse)response);
			}
		});
	}

	@Override
	public String getSubtitleText(Context context){
		return context.getString(StringIds.forgot_password);
	}

	@Override
	public String getScreenName(){
		return "DramebexLib - Forgot Password";
	}
}
