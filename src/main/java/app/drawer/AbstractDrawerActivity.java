/*
 * Drives a DrawerLayout for a BaseActivity: it finds which drawers exist by gravity and keeps the
 * drawer toggle, shadows and lock modes in step with the layout direction and the container
 * fragment. The constructor runs initDrawer, which builds the toggle that every later call uses.
 * Each menu rebuild sets the title, subtitle, lock modes, home button and indicator. Drawer open
 * and close events post a further rebuild on the shared handler, whose pending posts are dropped
 * in onDestroy.
 */
package app.drawer;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.view.GravityCompat;
import androidx.core.view.ViewCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.LifecycleOwner;

import app.activity.ActivityPlugin;
import app.navigation.BaseActivity;
import app.navigation.BaseFragment;

public abstract class AbstractDrawerActivity extends ActivityPlugin {
	public AbstractDrawerActivity(BaseActivity activity, DrawerLayout drawerLayout, Integer shadowResId, int defTitleResId) {
		super(activity);
		
		this.titleResId = defTitleResId;
		this.title = null;
		
		initDrawer(activity, drawerLayout, shadowResId);
	}

	public interface DrawerStateListener {
		public void onDrawerClosed(View drawerView);
		public void onDrawerOpened(View drawerView);
		
		public void onIndicatorChanged(boolean enabled);
	}

	/**
	 * Toggle that forwards open and close events to the listener and, in right-to-left layouts,
	 * ignores slide progress so the indicator is not animated.
	 */
	private class DrawerSyncToggle extends ActionBarDrawerToggle {
		public DrawerSyncToggle(BaseActivity activity, DrawerLayout drawerLayout, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
			super(activity, drawerLayout, openDrawerContentDescRes, closeDrawerContentDescRes);
		}
		
		public void updateSlideOffset() {
			// Passing offset 0 pins the indicator at its closed position, since slides no longer
			// update it in right-to-left layouts.
			if(isRtl) super.onDrawerSlide(null, 0.0f);
		}
		
		@Override
		public void onDrawerClosed(View drawerView) {
			// The menu is invalidated from a posted runnable rather than inside the callback, and
			// closePending is cleared there, ending a closeDrawerDeferred request.
			handler.post(new Runnable() {
				@Override
				public void run() {
					closePending = false;
					if(getActivity() != null) getActivity().supportInvalidateOptionsMenu();
				}
			});
			if(listener != null) {
				listener.onDrawerClosed(drawerView);
			}
		}
		
		@Override
		public void onDrawerOpened(View drawerView) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if(getActivity() != null) getActivity().supportInvalidateOptionsMenu();
				}
			});
			if(listener != null) {
				listener.onDrawerOpened(drawerView);
			}
		}
		
		@Override
		public void onDrawerSlide(View drawerView, float slideOffset) {
			if(isRtl) return;
			super.onDrawerSlide(drawerView, slideOffset);
		}
	}
	
	private Integer titleResId;
	private String title;
	
	private Integer shadowResId;
	
	private DrawerSyncToggle toggle;
	
	private DrawerLayout drawerLayout;
	
	private Handler handler;
	private DrawerStateListener listener;
	
	private boolean hasStartDrawer, hasEndDrawer, hasLeftDrawer, hasRightDrawer;
	
	/**
	 * Set by closeDrawerDeferred and cleared once a close callback's posted runnable runs; while
	 * it is set, a configuration change closes the drawers again.
	 */
	private boolean closePending;
	
	private boolean isRtl;
	
	private void updateDrawerShadow() {
		if(shadowResId != null) {
			// Only the drawer on the leading side gets the shadow: the start drawer in
			// left-to-right layouts and the end drawer in right-to-left ones; a left drawer gets
			// it in either direction.
			if(!isRtl) {
				if(hasStartDrawer) drawerLayout.setDrawerShadow(shadowResId, GravityCompat.START);
			} else {
				if(hasEndDrawer) drawerLayout.setDrawerShadow(shadowResId, GravityCompat.END);
			}
			
			if(hasLeftDrawer) drawerLayout.setDrawerShadow(shadowResId, Gravity.LEFT);
		}
		
		toggle.updateSlideOffset();
	}
	
	@Override
	public boolean consumeBackPress() {
		if(isAnyDrawerOpen()) {
			drawerLayout.closeDrawers();
			return true;
		}
		
		return false;
	}
	
	@Override
	public void onPluginConfigChanged(Configuration newConfig) {
		super.onPluginConfigChanged(newConfig);
		toggle.onConfigurationChanged(newConfig);
		
		// Layout direction may change with the configuration, so it is read again before shadows
		// and the slide offset are updated.
		isRtl = (ViewCompat.getLayoutDirection(drawerLayout) == ViewCompat.LAYOUT_DIRECTION_RTL);
		updateDrawerShadow();
		
		if (closePending) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					closeDrawerDeferred();
				}
			});
		}
	}
	
	@Override
	public void onPluginCreateMenu(Menu menu) {
		BaseActivity baseActivity = (BaseActivity) getActivity();
		if(baseActivity == null) return;
		
		ActionBar actionBar = baseActivity.getSupportActionBar();
		if(actionBar == null) return;
		
		BaseFragment baseFragment = baseActivity.getContainerFragment();
		
		boolean backOverrideEnabled = false, titleOverridden = false, subtitleOverridden = false;
	    if(baseFragment != null && !baseFragment.isDetached()) {
		    if(baseFragment.getArguments() != null) {
		    	backOverrideEnabled = baseFragment.getArguments().getBoolean("ARG_KEY_SHOW_MENU_BUTTON_OVERRIDE");
		    }
			
		    // The title text is set as the activity title and the subtitle text as the action bar
		    // subtitle.
		    CharSequence titleOverride = baseFragment.getTitleText(baseActivity);
		    if(titleOverride != null) {
		    	baseActivity.setTitle(titleOverride);
		    	titleOverridden = true;
		    }
		    
		    CharSequence subtitleOverride = baseFragment.getSubtitleText(baseActivity);
		    if(subtitleOverride != null) {
		    	actionBar.setSubtitle(subtitleOverride);
		    	subtitleOverridden = true;
		    }
		    
		    // The argument flag suppresses back mode: with the flag false and a fragment back
		    // stack, backOverrideEnabled becomes true and the toggle shows the up arrow instead of
		    // the drawer indicator; with the flag true it is always false.
		    backOverrideEnabled = !backOverrideEnabled&&baseFragment.hasBackStack();
	    }
	    
	    // The default title is used when the fragment gives none and also whenever a drawer is
	    // open, replacing the fragment's title; a resource id takes precedence over the stored
	    // string.
	    if(!titleOverridden || isAnyDrawerOpen()) {
	    	if(titleResId != null) baseActivity.setTitle(titleResId);
	    	else if(title != null) baseActivity.setTitle(title);
	    }
	    if(!subtitleOverridden) actionBar.setSubtitle(null);
	    
	    // For each present drawer, canLockDrawer returning true unlocks it and shows the home
	    // button, while false locks it closed; e.g. a lone start drawer with canLockDrawer false
	    // hides the home button unless back mode is on.
	    boolean showMenuButton = false;
		if(hasStartDrawer) {
		   	if(canLockDrawer(GravityCompat.START)) {
		   		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, GravityCompat.START);
		   		showMenuButton = true;
		   	}
		   	else drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, GravityCompat.START);
	    }
		if(hasEndDrawer) {
		   	if(canLockDrawer(GravityCompat.END)) {
		   		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, GravityCompat.END);
		   		showMenuButton = true;
		   	}
		   	else drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, GravityCompat.END);
	    }
		if(hasLeftDrawer) {
		   	if(canLockDrawer(Gravity.LEFT)) {
		   		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.LEFT);
		   		showMenuButton = true;
		   	}
		   	else drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.LEFT);
	    }
		if(hasRightDrawer) {
		   	if(canLockDrawer(Gravity.RIGHT)) {
		   		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.RIGHT);
		   		showMenuButton = true;
		   	}
		   	else drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.RIGHT);
	    }
		
	    if(showMenuButton || backOverrideEnabled) {
	    	actionBar.setDisplayHomeAsUpEnabled(true);
	    	actionBar.setHomeButtonEnabled(true);
	    } else {
	    	actionBar.setDisplayHomeAsUpEnabled(false);
	    	actionBar.setHomeButtonEnabled(false);
	    }
		
		// With the indicator off, the toggle no longer claims the home item, so
		// onPluginMenuItemSelected falls through to navigating up.
		if(backOverrideEnabled) toggle.setDrawerIndicatorEnabled(false);
    	else toggle.setDrawerIndicatorEnabled(true);
	    
	    if(listener != null) listener.onIndicatorChanged(isIndicatorEnabled());
	}
	
	@Override
	public boolean onPluginMenuItemSelected(MenuItem item) {
		BaseActivity baseActivity = (BaseActivity) getActivity();
		if(baseActivity == null) return false;
		
		if (toggle.onOptionsItemSelected(item)) {
		  return true;
		}

		if(item.getItemId() == android.R.id.home) {
		  closeDrawerDeferred();
		  baseActivity.onSupportNavigateUp();
		  return true;
		}
		
		// Any other item also closes the drawers, and returning false leaves the item to other
		// handlers.
		closeDrawerDeferred();
		
		return false;
	}
	
	@Override
	public void onPluginPostCreate(Bundle savedInstanceState) {
		super.onPluginPostCreate(savedInstanceState);
		toggle.syncState();
	}
	
	@Override
	public void onDestroy(LifecycleOwner activity) {
		// Removing every posted runnable keeps menu invalidations and deferred closes from running
		// after destruction.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy(activity);
	}

	protected abstract boolean canLockDrawer(int whichDrawer);
	
	public void closeDrawerDeferred() {
		closePending = true;
		drawerLayout.closeDrawers();
	}
	
	public void initDrawer(BaseActivity activity, DrawerLayout drawerLayout, Integer shadowResId) {
		handler = new Handler();
		
		this.drawerLayout = drawerLayout;
		this.shadowResId = shadowResId;
		
		hasStartDrawer = findDrawerByGravity(drawerLayout, GravityCompat.START) != null;
		hasEndDrawer = findDrawerByGravity(drawerLayout, GravityCompat.END) != null;
		
		// Absolute left/right drawers are only looked up when no relative ones exist
		if(!hasStartDrawer&&!hasEndDrawer) {
			hasLeftDrawer = findDrawerByGravity(drawerLayout, Gravity.LEFT) != null;
			hasRightDrawer = findDrawerByGravity(drawerLayout, Gravity.RIGHT) != null;
		}
		
		isRtl = (ViewCompat.getLayoutDirection(drawerLayout) == ViewCompat.LAYOUT_DIRECTION_RTL);
		
		// The toggle is assigned before updateDrawerShadow, which calls it to reset the slide
		// offset.
		drawerLayout.addDrawerListener(toggle = new DrawerSyncToggle(activity, drawerLayout, 0, 0));
		updateDrawerShadow();
	}
	
	public boolean isIndicatorEnabled() {
		return toggle.isDrawerIndicatorEnabled();
	}
	
	public void setStateListener(DrawerStateListener listener) {
	    this.listener = listener;
	}
	
	private boolean isAnyDrawerOpen() {
		return (hasStartDrawer && drawerLayout.isDrawerOpen(GravityCompat.START)) ||
		       (hasEndDrawer && drawerLayout.isDrawerOpen(GravityCompat.END)) ||
		       (hasLeftDrawer && drawerLayout.isDrawerOpen(Gravity.LEFT)) ||
		       (hasRightDrawer && drawerLayout.isDrawerOpen(Gravity.RIGHT));
	}
	
	/**
	 * Matches the declared gravity exactly, so a drawer declared with START is not found by
	 * Gravity.LEFT; returns the first match or null.
	 */
	public static View findDrawerByGravity(DrawerLayout drawerLayout, int gravity) {
		for(int i = 0, n = drawerLayout.getChildCount(); i < n; i++) {
			View v = drawerLayout.getChildAt(i);
			if(((DrawerLayout.LayoutParams)v.getLayoutParams()).gravity == gravity) {
				return v;
			}
		}
		
		return null;
	}
	
	public static View findDrawerByAbsoluteGravity(DrawerLayout drawerLayout, int absoluteGravity) {
		// Both the requested gravity and each child's gravity are resolved to left or right for
		// the current layout direction, so in a right-to-left layout a request for LEFT finds a
		// drawer declared with END.
		int absGravityFlags = GravityCompat.getAbsoluteGravity(absoluteGravity, ViewCompat.getLayoutDirection(drawerLayout))&Gravity.HORIZONTAL_GRAVITY_MASK;
	    for(int i = 0, n = drawerLayout.getChildCount(); i < n; i++) {
	        View v = drawerLayout.getChildAt(i);
	        int gravity = ((DrawerLayout.LayoutParams)v.getLayoutParams()).gravity;
	        
	        int absGravity = GravityCompat.getAbsoluteGravity(gravity, ViewCompat.getLayoutDirection(drawerLayout))&Gravity.HORIZONTAL_GRAVITY_MASK;
	        if (absGravity == absGravityFlags) {
	            return v;
	        }
	    }
		
		return null;
	}
	
	public void setDrawerWidth(int whichDrawer, float wFactor, Integer wMaxDP) {
		View drawer = findDrawerByAbsoluteGravity(drawerLayout, whichDrawer);
		if(drawer == null) return;
		
		DisplayMetrics displayMetrics = drawerLayout.getResources().getDisplayMetrics();
		
		int screenWidth = displayMetrics.widthPixels;
		// The shorter screen side is used so the width is the same in portrait and landscape, e.g.
		// 1080 by 1920 pixels with factor 0.8 gives 864.
		if(displayMetrics.heightPixels<screenWidth) screenWidth = displayMetrics.heightPixels;
		
		int wTarget = (int)(screenWidth * wFactor);
		
		if(wMaxDP != null) {
			float dpScale = drawerLayout.getContext().getResources().getDisplayMetrics().density;
			// The cap in dp is converted to pixels with rounding, e.g. 320 dp at density 2.75 is
			// 880 px, so the 864 above stands.
			wTarget = Math.min(wTarget, (int)(wMaxDP*dpScale + 0.5f));
		}
		
		drawer.setLayoutParams(new DrawerLayout.LayoutParams(wTarget, ViewGroup.LayoutParams.MATCH_PARENT, whichDrawer));
		drawerLayout.invalidate();
	}
}
