package app.navigation;

import R.AppLog;
import R.CrashReporter;

import app.rx.RxUtil;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

/**
 * A BaseFragment to do some FragmentTransition
 */
public abstract class BaseFragment extends Fragment {

	private String screenName;
	private boolean trackScreen;
	private int containerId;
	private String fragmentTag;
	private boolean transitioning;
	private CompositeDisposable disposables;
	private boolean resumed;

	/**
	 * Return the class for the given name
	 *
	 * @param classpath
	 *            Path containing the class
	 * @return The Class found
	 * @throws ClassNotFoundException
	 *             No class can be found with that path
	 */
	public static Class loadClass(String classpath) throws ClassNotFoundException {
		Class clazz = Class.forName(classpath);
		return clazz;
	}

	public boolean hasResumed() { return resumed; }

	/**
	 * Override to handle the back button.
	 *
	 * @return True if the back press was handled
	 */
	public boolean isBackHandled() {
		return false;
	}

	public void onTransitionReady() {
	}

	/**
	 * @param child
	 *            The BaseFragment launched
	 * @param transitioningOut
	 *            True if the fragment is transitioning out
	 */
	public void onChildTransition(BaseFragment child, boolean transitioningOut) {
	}

	/**
	 * BaseActivity calls this method from its handleNavigateUp.
	 */
	public boolean isHomeHandled() {
		return false;
	}

	protected void setScreenTracking(boolean track, String screenName) {
		this.trackScreen = track;
		this.screenName = screenName;
	}

	public void setFragmentTag(String fragmentTag) {
		this.fragmentTag = fragmentTag;
	}

	public void setContainerId(int containerId) {
		this.containerId = containerId;
	}

	/**
	 * Called from onCreate when arguments are set. You can read the arguments in this method.
	 *
	 * @param arguments
	 *            Bundle
	 */
	protected void onArgumentsReady(Bundle arguments) {
	}

	public Disposable addDisposable(Disposable disposable) {
		return registerDisposable(disposable);
	}

	public Disposable registerDisposable(Disposable disposable) {
		if (this.disposables == null || disposables.isDisposed()) {
			this.disposables = new CompositeDisposable();
		}
		this.disposables.add(disposable);
		return disposable;
	}

	/**
	 * @param activity
	 *            The hosting activity
	 * @param transitionOptions
	 *            FragmentTransitionOptions
	 * @param transaction
	 *            FragmentTransaction
	 * @param from
	 *            Fragment transitioning from
	 * @param to
	 *            Fragment transitioning to
	 * @return True to prevent transition
	 */
	public boolean onBeforeTransition(BaseActivity activity, FragmentTransitionOptions transitionOptions,
									  FragmentTransaction transaction, Fragment from, Fragment to) {
		return false;
	}

	public boolean hasBackStack() {
		boolean hasBackStack = false;
		try {
			if (isAdded()) {
				// The parent manager throws when the fragment is detached; that case counts as no
				// back stack.
				hasBackStack = getParentFragmentManager().getBackStackEntryCount() > 0;
			}
		}
		catch (IllegalStateException ignored) {
		}
		return hasBackStack;
	}

	/**
	 * Safe check to find a view by the root view
	 *
	 * @param id
	 *            to find
	 * @return View or null if not found
	 */
	public View findViewByIdSafe(int id) {
		if (getView() != null) {
			return getView().findViewById(id);
		}
		return null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// Restores the id saved in onSaveInstanceState, including one resolved from the view's
			// parent.
			setContainerId(savedInstanceState.getInt("ARG_KEY_CONTAINER"));
		}
		Bundle args = getArguments();
		if (args != null) {
			// Runs on every creation, restores included.
			onArgumentsReady(args);
		}
	}

	@Override
	public void onDestroyView() {
		RxUtil.dispose(disposables);
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();
		resumed = true;
	}

	/**
	 * @see Fragment#onSaveInstanceState(Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the resolved id so a restored fragment keeps its container even if none was set.
		outState.putInt("ARG_KEY_CONTAINER", resolveContainerId());
	}

	/**
	 * Name used for screen logging
	 *
	 * @return String
	 */
	public abstract String getScreenName();

	@Override
	public void onStart() {
		super.onStart();
		if (CrashReporter.isEnabled()) {
			CrashReporter.logScreenView(getContext(), getScreenName(), screenName, trackScreen, getSubtitleText(getContext()));
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		this.transitioning = false;
	}

	public String getFragmentTag() {
		return fragmentTag;
	}

	public int resolveContainerId() {
		// A containerId of 0 means unset; in that case the parent view's id is used.
		if (this.containerId == 0 && getView() != null && getView().getParent() != null && getView()
			.getParent() instanceof View) {
			return ((View) getView().getParent()).getId();
		}
		else {
			return containerId;
		}
	}

	public BaseActivity getBaseActivity() {
		// Throws ClassCastException if the host activity is not a BaseActivity.
		return (BaseActivity) getActivity();
	}

	public CharSequence getTitleText(Context context) {
		return null;
	}

	public CharSequence getSubtitleText(Context context) {
		return null;
	}

	public void pushFragment(Fragment fragment) {
		performTransition(fragment, new FragmentTransitionOptions().setFragmentManager(getParentFragmentManager())
			.setTransitionDirection(FragmentTransitionOptions.forwardTransition));
	}

	public void transitionTo(Fragment fragment, FragmentTransitionOptions options) {
		performTransition(fragment, options);
	}

	public void pushFragmentClass(Class fragmentClass, Bundle args) {
		performTransitionClass(fragmentClass, args, new FragmentTransitionOptions().setFragmentManager(
			getParentFragmentManager()).setTransitionDirection(FragmentTransitionOptions.forwardTransition));
	}

	public void transitionToClass(Class fragmentClass, Bundle args, FragmentTransitionOptions options) {
		performTransitionClass(fragmentClass, args, options);
	}

	private void performTransition(Fragment fragment, FragmentTransitionOptions options) {
		// Allows one transition per view; the flag resets only in onViewCreated, so later calls
		// are ignored with a warning.
		if (!transitioning) {
			if (options == null) {
				options = new FragmentTransitionOptions();
			}
			transitioning = true;
			if (options.getFragmentManager() == null) {
				// Defaults to the parent manager so the new fragment replaces this one in the same
				// container.
				options.setFragmentManager(getParentFragmentManager());
			}
			BaseActivity baseActivity = getBaseActivity();
			// Without an activity the flag stays set, which blocks further transitions.
			if (baseActivity != null) {
				baseActivity.openFragment(resolveContainerId(), fragment, options);
			}
		}
		else {
			AppLog.warn("Inactive Fragment calling performTransition");
		}
	}

	private void performTransitionClass(Class fragmentClass, Bundle args, FragmentTransitionOptions options) {
		if (!transitioning) {
			if (options == null) {
				options = new FragmentTransitionOptions();
			}
			// Set before opening, so re-entrant calls during the transition are rejected.
			transitioning = true;
			if (options.getFragmentManager() == null) {
				options.setFragmentManager(getParentFragmentManager());
			}
			BaseActivity baseActivity = getBaseActivity();
			if (baseActivity != null) {
				// Failures inside createAndOpenFragment are only logged, and the flag stays set.
				baseActivity.createAndOpenFragment(resolveContainerId(), fragmentClass, args, options);
			}
		}
		else {
			AppLog.warn("Inactive Fragment calling performTransition");
		}
	}
}
