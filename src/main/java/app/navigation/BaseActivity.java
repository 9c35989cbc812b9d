/*
 * Hosts fragments in a container view and routes back and up presses to the BaseFragment currently
 * in that container. A fragment is either built by reflection from a class and an argument bundle
 * or passed in ready-made, then handed to FragmentTransitionOptions.showFragment, which does the
 * actual showing. Rx subscriptions registered through addDisposable are held in one
 * CompositeDisposable and disposed in onDestroy. When CrashReporter is enabled, onStart records
 * the screen name, title and start time, and it always sets started, which onStop clears.
 */
package app.navigation;

import R.AppLog;
import R.CrashReporter;
import R.DateFormats;

import app.activity.PluginHostActivity;
import app.rx.RxUtil;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.Date;

/**
 * A BaseActivity to do some FragmentTransition
 */
public abstract class BaseActivity extends PluginHostActivity {
	private static final String TAG = "RBActivity";
	/**
	 * Container that getContainerFragment searches for back and up routing; it stays zero until
	 * setContainerId is called.
	 */
	private int containerId;
	private CompositeDisposable disposables;
	private boolean destroyed;
	private boolean started;
	private boolean trackScreen;
	private String screenName;

	public void createAndOpenFragment(int containerId, Class fragmentClass, Bundle args, FragmentTransitionOptions options) {
		try {
			Fragment fragment = null;
			if (fragmentClass != null) {
				// Reflection needs a public no-argument constructor, otherwise the exception is
				// logged and nothing opens; a null class still reaches openFragment with a null
				// fragment.
				fragment = (Fragment) fragmentClass.newInstance();
				fragment.setArguments(args);
			}
			openFragment(containerId, fragment, options);
		}
		catch (InstantiationException e) {
			AppLog.error(TAG, e);
		}
		catch (IllegalAccessException e) {
			AppLog.error(TAG, e);
		}
	}

	public boolean isStarted() {
		return started;
	}

	public final void setContainerId(int id) {
		containerId = id;
	}

	@Override
	protected boolean handleBackPressed() {
		// Returns false, leaving the press to the host, when the container is empty or holds a
		// fragment that is not a BaseFragment.
		BaseFragment containerFragment = getContainerFragment();
		return containerFragment != null && containerFragment.isBackHandled();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.destroyed = false;
	}

	@Override
	protected void onDestroy() {
		this.destroyed = true;
		RxUtil.dispose(disposables);
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		if(CrashReporter.isEnabled()) {
			// An explicitly set screenName takes precedence over the subclass's getScreenName.
			String tempScreenName = this.screenName;
			CharSequence title = getTitle();
			if(tempScreenName == null) {
				tempScreenName = getScreenName();
			}
			CrashReporter.setKey("RBActvityName", tempScreenName);
			CrashReporter.setKey("RBActvityTitle", title == null ? null : title.toString());
			CrashReporter.setKey("RBActvityStartTime", DateFormats.utcDateTimeFormat().format(new Date()));
			if (trackScreen) {
				Bundle bundle = new Bundle();
				bundle.putString("Name", tempScreenName);
				bundle.putString("Title", title != null ? title.toString() : null);
				CrashReporter.logEvent(this, "ScreenView", bundle);
			}
		}
		started = true;
	}

	@Override
	protected void onStop() {
		super.onStop();
		started = false;
	}

	@Override
	protected boolean handleNavigateUp() {
		BaseFragment containerFragment = getContainerFragment();
		return containerFragment != null && containerFragment.isHomeHandled();
	}

	public Disposable addDisposable(Disposable disposable) {
		// A disposed composite is replaced, so a subscription registered after onDestroy is held
		// in a live container instead of being disposed on add.
		if (this.disposables == null || disposables.isDisposed()) {
			this.disposables = new CompositeDisposable();
		}
		this.disposables.add(disposable);
		return disposable;
	}

	public BaseActivity asBaseActivity() {
		return this;
	}

	public Context asContext() {
		return this;
	}

	public BaseFragment getContainerFragment() {
		return findFragment(getContainerId());
	}

	public BaseFragment findFragment(int containerId) {
		Fragment fragment = null;
		try {
			fragment = getSupportFragmentManager().findFragmentById(containerId);
		}
		catch (Exception e) {
			AppLog.error(TAG, e);
		}
		// Any fragment that does not extend BaseFragment is reported as null, the same as an empty
		// container.
		if (fragment == null) {
			return null;
		}
		else if (fragment instanceof BaseFragment) {
			return (BaseFragment) fragment;
		}
		else {
			return null;
		}
	}

	public int getContainerId() {
		return containerId;
	}

	/**
	 * Show a fragment inside this containerId
	 *
	 * @param fragment
	 *            The fragment to show
	 * @param options
	 *            FragmentTransitionOptions
	 */
	public void openFragment(int containerId, Fragment fragment, FragmentTransitionOptions options) {
		// Null options fall back to a default FragmentTransitionOptions.
		FragmentTransitionOptions options_ = options == null ? new FragmentTransitionOptions() : options;
		options_.showFragment(this, containerId, fragment);
	}

	public void openFragmentClass(int containerId, Class fragmentClass, Bundle args) {
		createAndOpenFragment(containerId, fragmentClass, args, new FragmentTransitionOptions());
	}

	public abstract String getScreenName();
}
