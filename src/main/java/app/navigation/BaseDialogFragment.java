/*
 * Dialog fragment that chooses in onCreate between a dialog look and a frameless fullscreen look,
 * based on DisplayMode and, for FULLSCREEN_IF_PHONE, on whether the device is a tablet. It is
 * shown through a child fragment manager or the host activity's manager, and an
 * IllegalStateException from show is logged instead of thrown; dismiss falls back to
 * dismissAllowingStateLoss. In onResume a dialog-styled window can be sized to fractions of the
 * screen or to full width. The mode, style, theme, fullscreen and dialog-allowed setters only
 * affect styling if they are called before onCreate.
 */
package app.navigation;

import R.AppLog;
import R.CrashReporter;
import R.AlertHelper;

import app.rx.RxUtil;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zenrirex.rblibv2.R;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

/**
 * Fragment to be used in dialog display
 */
public abstract class BaseDialogFragment extends AppCompatDialogFragment {
	private CompositeDisposable disposables;
	private DialogInterface.OnDismissListener onDismissListener;
	/**
	 * Theme used when the fragment is not dialog-styled; styleRes is used when it is.
	 */
	private int themeRes = R.style.Theme_RBLib_NoActionBar;
	private boolean screenTracked;
	private int styleRes = androidx.appcompat.R.style.Theme_AppCompat_Dialog;
	private String screenName;
	/**
	 * Defaults to ALWAYS_DIALOG, so shouldUseDialogStyle returns true unless another mode is set.
	 */
	private DisplayMode displayMode = DisplayMode.ALWAYS_DIALOG;
	private Float widthFraction;
	private Float heightFraction;
	private boolean sizeByFraction;
	private boolean fullscreen = false;
	private boolean fullWidth;
	private boolean dialogAllowed = true;
	private boolean dialogStyled;

	/**
	 * FULLSCREEN_IF_PHONE gives the dialog style only on tablets, so phones take the frameless
	 * fullscreen path.
	 */
	private boolean shouldUseDialogStyle() {
		switch (getDisplayMode()) {
			case ALWAYS_DIALOG:
				return true;
			case FULLSCREEN_IF_PHONE:
				return AlertHelper.isTablet(getContext());
			case ALWAYS_FULLSCREEN:
				return false;
		}
		return true;
	}

	public void show4(Fragment parentFragment) {
		showFragment(parentFragment, true);
	}

	public void showFragment(Fragment showFrom, boolean childFragmentManager) {
		try {
			// A host without an activity falls back to its child fragment manager even when
			// childFragmentManager is false.
			if (childFragmentManager || showFrom.getActivity() == null) {
				super.show(showFrom.getChildFragmentManager(), getScreenName());
			}
			else {
				showInActivity(showFrom.getActivity());
			}
		}
		catch (IllegalStateException e) {
			AppLog.error(getScreenName(), e);
		}
	}

	public void showInActivity(FragmentActivity activity) {
		try {
			super.show(activity.getSupportFragmentManager(), getScreenName());
		}
		catch (IllegalStateException e) {
			AppLog.error(getScreenName(), e);
		}
	}

	@Override
	public void dismiss() {
		try {
			super.dismiss();
		}
		catch (Exception e) {
			// When a normal dismiss throws, the error is logged and the dismissal is retried with
			// dismissAllowingStateLoss.
			AppLog.error(getScreenName(), e);
			super.dismissAllowingStateLoss();
		}
	}

	public Disposable addDisposable(Disposable disposable) {
		return registerDisposable(disposable);
	}

	public Disposable registerDisposable(Disposable disposable) {
		// A disposed composite is replaced so that later registrations are held rather than
		// disposed at once.
		if (this.disposables == null || disposables.isDisposed()) {
			this.disposables = new CompositeDisposable();
		}
		this.disposables.add(disposable);
		return disposable;
	}

	public View findViewByIdSafe(int id) {
		View v = getView();
		if (v != null) {
			return v.findViewById(id);
		}
		return null;
	}

	public DisplayMode getDisplayMode() {
		return displayMode;
	}

	public int getStyleRes() {
		return styleRes;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// In the dialog-styled branch, fullscreen keeps the title (STYLE_NORMAL), dialogAllowed
		// drops the title, and otherwise the frame is dropped as well; all three branches use
		// styleRes.
		if (shouldUseDialogStyle()) {
			dialogStyled = true;
			if (fullscreen) {
				setStyle(STYLE_NORMAL, getStyleRes());
			}
			else if (dialogAllowed) {
				setStyle(STYLE_NO_TITLE, getStyleRes());
			}
			else {
				setStyle(STYLE_NO_FRAME, getStyleRes());
			}
		}
		else {
			dialogStyled = false;
			setStyle(STYLE_NO_FRAME, getThemeRes());
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dlg = super.onCreateDialog(savedInstanceState);
		// Only fullscreen dialogs keep a title, and the feature is requested right after creation
		// because window features must be set before content is added.
		if (!fullscreen) {
			dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		return dlg;
	}

	@Override
	public void onDestroyView() {
		RxUtil.dispose(disposables);
		super.onDestroyView();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (onDismissListener != null) {
			onDismissListener.onDismiss(dialog);
		}
	}

	@Override
	public void onResume() {
		try {
			// Fraction sizing takes priority over fullWidth, and both apply only to dialog-styled
			// windows. Any failure is swallowed so that sizing never stops super.onResume from
			// running.
			if (sizeByFraction && dialogStyled) {
				Window window = getDialogWindow();
				if (window != null) {
					Display display = window.getWindowManager().getDefaultDisplay();
					Point size = new Point();
					display.getSize(size);
					WindowManager.LayoutParams params = window.getAttributes();
					if (widthFraction != null) {
						// For example, a display 1080 pixels wide with widthFraction 0.8 gives a
						// width of 864 pixels; a null fraction keeps wrap_content.
						params.width = (int) (size.x * widthFraction);
					}
					else {
						params.width = WindowManager.LayoutParams.WRAP_CONTENT;
					}
					if (heightFraction != null) {
						params.height = (int) (size.y * heightFraction);
					}
					else {
						params.height = WindowManager.LayoutParams.WRAP_CONTENT;
					}
					window.setAttributes(params);
				}
			}
			else if (fullWidth && dialogStyled) {
				Window window = getDialogWindow();
				if (window != null) {
					window.getWindowManager().getDefaultDisplay();
					WindowManager.LayoutParams params = window.getAttributes();
					params.width = WindowManager.LayoutParams.MATCH_PARENT;
					params.height = WindowManager.LayoutParams.WRAP_CONTENT;
					window.setAttributes(params);
				}
			}
		}
		catch (Exception ignored) {
		}
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
		if (CrashReporter.isEnabled()) {
			FragmentActivity parentActivity = getActivity();
			String subtitle = parentActivity != null ? getScreenTag(parentActivity) : null;
			// Passes the default name from getScreenName together with the override name and the
			// tracking flag; the subtitle comes from getScreenTag, which returns null unless
			// overridden.
			CrashReporter.logScreenView(getContext(), getScreenName(), screenName, screenTracked, subtitle);
		}
	}

	public Window getDialogWindow() {
		Dialog dialog = getDialog();
		if (dialog != null) {
			return dialog.getWindow();
		}
		return null;
	}

	public int getThemeRes() {
		return themeRes;
	}

	public String getScreenTag(Context context) {
		return null;
	}

	public void setScreenTracking(boolean shouldTrack, String screenName) {
		screenTracked = shouldTrack;
		this.screenName = screenName;
	}

	public void setDisplayMode(DisplayMode displayMode) {
		this.displayMode = displayMode;
	}

	public void setFullWidth(boolean fullWidth) {
		this.fullWidth = fullWidth;
	}

	public void setStyleRes(int styleRes) {
		this.styleRes = styleRes;
	}

	public void setThemeRes(int themeRes) {
		this.themeRes = themeRes;
	}

	public BaseDialogFragment setDialogAllowed(boolean dialogAllowed) {
		this.dialogAllowed = dialogAllowed;
		return this;
	}

	public BaseDialogFragment setFullscreen(boolean fullscreen) {
		this.fullscreen = fullscreen;
		return this;
	}

	public abstract String getScreenName();

	public enum DisplayMode {
		/**
		 * Always display the window as a dialog
		 */
		ALWAYS_DIALOG,
		/**
		 * Always show the window as fullscreen
		 */
		ALWAYS_FULLSCREEN,
		/**
		 * Show fullscreen if on phone otherwise show as dialog
		 */
		FULLSCREEN_IF_PHONE
	}
}
