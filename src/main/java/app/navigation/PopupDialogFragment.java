package app.navigation;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

public class PopupDialogFragment extends BaseDialogFragment {

	private PopupCallback callback;
	private String popupTag = "RBDialogFragmentPopupView";
	private int layoutRes = -1;
	private long timeoutMillis = -1;
	private Handler handler;

	/**
	 * @param timeoutMillis
	 *            Time in millis before auto-dismissal. A value <= zero disables the timeout
	 */
	public PopupDialogFragment setTimeout(long timeoutMillis) {
		this.timeoutMillis = timeoutMillis;
		return this;
	}

	/**
	 * @param popupTag
	 *            Sets the Tag string used to find this popup
	 */
	public PopupDialogFragment setPopupTag(String popupTag) {
		this.popupTag = popupTag;
		return this;
	}

	/**
	 * @param layoutRes
	 *            Load the view using this layout reference
	 */
	public PopupDialogFragment setPopupLayout(int layoutRes) {
		this.layoutRes = layoutRes;
		return this;
	}

	@Override
	public void dismiss() {
		super.dismiss();
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Without a layout there is no view, so onViewCreated never runs.
		return layoutRes < 0 ? null : inflater.inflate(layoutRes, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		//Check validity of callback
		if (callback != null) {
			callback.onViewReady(view, savedInstanceState);
			// A timeout of zero or less disables auto-dismissal.
			if (timeoutMillis > 0) {
				handler = new Handler();
				// The timer is cleared in dismiss, so an early manual dismiss cancels it.
				handler.postDelayed(this::dismiss, timeoutMillis);
			}
		}
		else {
			//Close view if there is no callback
			dismiss();
		}
	}

	@Override
	public String getScreenName() {
		return popupTag;
	}

	private void showInActivity(FragmentActivity activity, PopupCallback callback) {
		this.callback = callback;
		// onAttach runs before show, so the callback can configure the fragment first.
		callback.onAttach(this);
		super.showInActivity(activity);
	}

	public abstract static class PopupCallback {
		public abstract void onAttach(PopupDialogFragment fragment);

		/**
		 * Populate the view
		 *
		 * @param rootView
		 *            Root view holding all content
		 * @param savedInstanceState
		 *            Bundle
		 */
		public abstract void onViewReady(View rootView, Bundle savedInstanceState);

		/**
		 * Show the dialog popup in the given activity
		 *
		 * @param activity
		 *            To show the dialog in
		 */
		public void show(FragmentActivity activity) {
			// Each show builds a new fragment bound to this callback.
			new PopupDialogFragment().showInActivity(activity, this);
		}
	}
}
