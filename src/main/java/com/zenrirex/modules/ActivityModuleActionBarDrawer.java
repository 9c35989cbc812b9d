/*
 * Adds navigation drawers to a modular activity. It detects which drawer edges a DrawerLayout
 * holds and wires an ActionBarDrawerToggle to that layout. Each time the options menu is prepared,
 * it sets the title, subtitle and lock modes, and chooses whether the action bar shows the drawer
 * indicator or an up arrow. Drawer open and close events post a menu invalidation through a shared
 * Handler and report to an optional DrawerStateListener. initDrawer runs from the constructor and
 * must come first, since the toggle, handler and layout it stores are used later without null
 * checks.
 */
package com.zenrirex.modules;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.view.GravityCompat;
import androidx.core.view.ViewCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.LifecycleOwner;

import com.zenrirex.app.modular.ActivityModule;
import com.zenrirex.app.modular.ModularActivity;

import com.zenrirex.app.modular.ModuleActivity;
import com.zenrirex.app.modular.ModularFragment;

/**
 * Absolute LEFT and RIGHT gravities are handled alongside START and END, since a drawer may be
 * declared with either kind.
 */
@SuppressLint("RtlHardcoded")
public class ActivityModuleActionBarDrawer extends ActivityModule {
    private DrawerLayout drawerLayout;
    private String title;
    private Integer drawerShadowRes;
    /**
     * Checked before title in the fallback, so when both are set the resource wins.
     */
    private Integer titleResId;
    private ModuleDrawerToggle drawerToggle;
    private Handler handler;
    /**
     * The four edge flags are set once by initDrawer from children whose gravity matches exactly;
     * left and right are probed only when neither a start nor an end drawer exists.
     */
    private boolean startDrawerEnabled;
    private boolean endDrawerEnabled;
    private boolean leftDrawerEnabled;
    private boolean rightDrawerEnabled;
    /**
     * Cached layout direction, refreshed on configuration change and read by the toggle to skip
     * slide animation.
     */
    private boolean isRtl;
    /**
     * Set by closeDrawersDeferred and cleared in the task posted after a drawer closes; while
     * true, a configuration change closes the drawers again.
     */
    private boolean closeRequested;
    private DrawerStateListener drawerStateListener;

    public ActivityModuleActionBarDrawer(ModuleActivity activity, DrawerLayout drawerLayout, Integer drawerShadowRes, int titleResId) {
        super(activity);
        this.titleResId = titleResId;
        this.title = null;
        initDrawer(activity, drawerLayout, drawerShadowRes);
    }

    /**
     * The shadow goes on the start drawer in LTR or on the end drawer in RTL, plus a left drawer
     * if one exists. Afterwards the toggle indicator is reset for RTL.
     */
    private void updateDrawerShadow() {
        if (drawerShadowRes != null) {
            if (!isRtl) {
                if (startDrawerEnabled)
                    drawerLayout.setDrawerShadow(drawerShadowRes, GravityCompat.START);
            } else {
                if (endDrawerEnabled)
                    drawerLayout.setDrawerShadow(drawerShadowRes, GravityCompat.END);
            }
            if (leftDrawerEnabled)
                drawerLayout.setDrawerShadow(drawerShadowRes, Gravity.LEFT);
        }
        drawerToggle.resetIndicator();
    }

    /**
     * Find a child View whose layout gravity equals the given gravity exactly.
     *
     * @param drawerLayout Layout to check
     * @param absoluteGravity the gravity value to match
     * @return the first child with that gravity, or null if none found
     */
    public static View findDrawerExact(DrawerLayout drawerLayout, int absoluteGravity) {
        final int gravity = absoluteGravity;
        final int drawerCount = drawerLayout.getChildCount();
        for (int i = 0; i < drawerCount; i++) {
            final View child = drawerLayout.getChildAt(i);
            final DrawerLayout.LayoutParams childLp = (DrawerLayout.LayoutParams) child.getLayoutParams();
            // Raw gravity values are compared, so a child declared START does not match LEFT even
            // in LTR; initDrawer relies on this to tell relative from absolute declarations apart.
            if (childLp.gravity == gravity) {
                return child;
            }
        }
        return null;
    }



    /**
     * Find a child View that matches the absolute gravity of the provided Drawer gravity
     * according to the current layout direction.
     *
     * @param drawerLayout Layout to check
     * @param gravity an absolute or relative edge of the screen to check
     * @return a drawer whose resolved layout direction matches gravity, or null if none found
     */
    public static View findDrawerAbsolute(DrawerLayout drawerLayout, int gravity) {
        // Resolves the requested edge against the layout direction; for example START in an RTL
        // layout becomes RIGHT.
        final int absGravity = GravityCompat.getAbsoluteGravity(gravity,
                ViewCompat.getLayoutDirection(drawerLayout));
        final int absHorizontalGravity = absGravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        final int drawerCount = drawerLayout.getChildCount();
        for (int i = 0; i < drawerCount; i++) {
            final View child = drawerLayout.getChildAt(i);
            final DrawerLayout.LayoutParams childLp = (DrawerLayout.LayoutParams) child.getLayoutParams();
            // Child gravities are resolved the same way, so a relative declaration and an absolute
            // one on the same side compare equal.
            final int childAbsGravity = GravityCompat.getAbsoluteGravity(childLp.gravity,
                    ViewCompat.getLayoutDirection(drawerLayout));
            // Only the horizontal bits are compared, so vertical gravity flags on a child do not
            // prevent a match.
            if ((childAbsGravity & Gravity.HORIZONTAL_GRAVITY_MASK) == absHorizontalGravity) {
                return child;
            }
        }
        return null;
    }

    private boolean isAnyDrawerOpen() {
        // Each edge is queried only if a drawer was detected there at init.
        return (startDrawerEnabled && drawerLayout.isDrawerOpen(Gravity.START))
                || (endDrawerEnabled && drawerLayout.isDrawerOpen(Gravity.END))
                || (leftDrawerEnabled && drawerLayout.isDrawerOpen(Gravity.LEFT))
                || (rightDrawerEnabled && drawerLayout.isDrawerOpen(Gravity.RIGHT));
    }

    @Override
    public boolean onBackPressed() {
        // Returning true reports the back press as handled; with no drawer open it is left to
        // others.
        if (isAnyDrawerOpen()) {
            drawerLayout.closeDrawers();
            return true;
        }
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The layout direction may change with the configuration, so the RTL flag and shadows are
        // recomputed after the toggle has synced.
        drawerToggle.onConfigurationChanged(newConfig);
        isRtl = ViewCompat.getLayoutDirection(drawerLayout) == ViewCompat.LAYOUT_DIRECTION_RTL;
        updateDrawerShadow();
        // A close requested before the change is repeated through a posted task, after the new
        // configuration has been applied.
        if (closeRequested) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    closeDrawersDeferred();
                }
            });
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        ModuleActivity activity = (ModuleActivity) getHost();
        if (activity == null) {
            return;
        }

        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar == null) {
            return;
        }

        boolean titleSet = false;
        boolean subtitleSet = false;
        boolean homeUpEnabled = false;
        ModularFragment fragment = activity.getFragment();
        if (fragment != null && !fragment.isDetached()) {
            // When the fragment sets this argument, the drawer indicator is shown even if the
            // fragment enables home/up.
            boolean overrideHomeUpEnabled =
                    fragment.getArguments() != null
                            && fragment.getArguments().getBoolean("ARG_KEY_SHOW_MENU_BUTTON_OVERRIDE");

            CharSequence title = fragment.getTitle(activity);
            if (title != null) {
                activity.setTitle(title);
                titleSet = true;
            }
            CharSequence subtitle = fragment.getSubtitle(activity);
            if (subtitle != null) {
                actionBar.setSubtitle(subtitle);
                subtitleSet = true;
            }
            if (!overrideHomeUpEnabled && fragment.isHomeUpEnabled()) {
                homeUpEnabled = true;
            }
        }

        // While a drawer is open, the module title replaces the fragment's. For example, with a
        // fragment title set and the start drawer open, titleResId is applied over it.
        if (!titleSet || isAnyDrawerOpen()) {
            if (titleResId != null) {
                activity.setTitle(titleResId);
            } else if (title != null) {
                activity.setTitle(title);
            }
        }

        if (!subtitleSet) {
            actionBar.setSubtitle(null);
        }

        // Each detected drawer is unlocked if canOpenDrawer allows it and locked closed otherwise;
        // any unlocked drawer makes the home button visible.
        boolean dragHandleEnabled = false;
        if (startDrawerEnabled) {
            if (canOpenDrawer(Gravity.START)) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.START);
                dragHandleEnabled = true;
            } else {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.START);
            }
        }
        if (endDrawerEnabled) {
            if (canOpenDrawer(Gravity.END)) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.END);
                dragHandleEnabled = true;
            } else {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.END);
            }
        }
        if (leftDrawerEnabled) {
            if (canOpenDrawer(Gravity.LEFT)) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.LEFT);
                dragHandleEnabled = true;
            } else {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.LEFT);
            }
        }
        if (rightDrawerEnabled) {
            if (canOpenDrawer(Gravity.RIGHT)) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.RIGHT);
                dragHandleEnabled = true;
            } else {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.RIGHT);
            }
        }
        if (homeUpEnabled || dragHandleEnabled) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        } else {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setHomeButtonEnabled(false);
        }
        // The up arrow replaces the drawer indicator only when the fragment asks for up
        // navigation; if neither up nor any drawer applies, the button is hidden above.
        if (homeUpEnabled) {
            drawerToggle.setDrawerIndicatorEnabled(false);
        } else {
            drawerToggle.setDrawerIndicatorEnabled(true);
        }
        if (drawerStateListener != null) {
            drawerStateListener.onIndicatorStateChanged(isIndicatorEnabled());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        ModularActivity activity = (ModuleActivity) getHost();
        if (activity == null) {
            return false;
        }
        // The toggle consumes the home item while its indicator is enabled and opens or closes the
        // drawer.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        // Otherwise home means up navigation, so open drawers are closed first.
        if (item.getItemId() == android.R.id.home) {
            closeDrawersDeferred();
            activity.onSupportNavigateUp();
            return true;
        }
        // Any other item closes the drawers and stays unhandled so other handlers can process it.
        closeDrawersDeferred();
        return false;
    }

    @Override
    public void onCreate2(Bundle savedInstanceState) {
        super.onCreate2(savedInstanceState);
        // Syncs the indicator with the drawer's open state once creation has finished.
        drawerToggle.syncState();
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        // Drops pending posted tasks so none of them reach the host after it is destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy(owner);
    }

    /**
     * Closes all drawers and flags the request; the flag stays set until the task posted from
     * onDrawerClosed clears it.
     */
    public void closeDrawersDeferred() {
        closeRequested = true;
        drawerLayout.closeDrawers();
    }

    public void initDrawer(ModuleActivity activity, DrawerLayout drawerLayout, Integer drawerShadowRes) {
        // Posted tasks run on the looper of the thread that calls initDrawer.
        handler = new Handler();
        this.drawerLayout = drawerLayout;
        this.drawerShadowRes = drawerShadowRes;

        startDrawerEnabled = findDrawerExact(drawerLayout, Gravity.START) != null;
        endDrawerEnabled = findDrawerExact(drawerLayout, Gravity.END) != null;
        if (!startDrawerEnabled && !endDrawerEnabled) {
            leftDrawerEnabled = findDrawerExact(drawerLayout, Gravity.LEFT) != null;
            rightDrawerEnabled = findDrawerExact(drawerLayout, Gravity.RIGHT) != null;
        }
        isRtl = ViewCompat.getLayoutDirection(drawerLayout) == ViewCompat.LAYOUT_DIRECTION_RTL;

        drawerToggle = new ModuleDrawerToggle(activity, drawerLayout, 0, 0);

        // Registering the toggle as a listener routes drawer open, close and slide events to
        // ModuleDrawerToggle.
        drawerLayout.addDrawerListener(drawerToggle);

        updateDrawerShadow();
    }

    /**
     * Sets the width to the screen's shorter side times widthRatio, capped at widthDp converted to
     * pixels. For example, at 1080x2340 px with ratio 0.8, widthDp 320 and density 3, the result
     * is min(864, 960) = 864. The method returns quietly if no drawer sits on that edge.
     */
    public void setDrawerWidth(int drawerGravity, float widthRatio, @Nullable Integer widthDp) {
        View drawer = findDrawerAbsolute(drawerLayout, drawerGravity);
        if (drawer == null) {
            return;
        }

        DisplayMetrics metrics = drawerLayout.getResources().getDisplayMetrics();
        int width = metrics.widthPixels, height = metrics.heightPixels;
        int landscapeDrawerWidth = (int) ((height < width ? height : width) * widthRatio);
        if (widthDp != null) {
            float density = drawerLayout.getContext().getResources().getDisplayMetrics().density;
            int maxWidthPx = (int) (widthDp * density + 0.5f);
            landscapeDrawerWidth = Math.min(landscapeDrawerWidth, maxWidthPx);
        }
        // New layout params replace the drawer's existing ones, keeping only the computed width,
        // full height and the given gravity.
        drawer.setLayoutParams(new DrawerLayout.LayoutParams(landscapeDrawerWidth, DrawerLayout.LayoutParams.MATCH_PARENT, drawerGravity));
        drawerLayout.invalidate();
    }

    public void setDrawerStateListener(DrawerStateListener drawerStateListener) {
        this.drawerStateListener = drawerStateListener;
    }

    /**
     * Hook for subclasses; by default every detected drawer may open.
     */
    protected boolean canOpenDrawer(int gravity) {
        return true;
    }

    public boolean isIndicatorEnabled() {
        return drawerToggle.isDrawerIndicatorEnabled();
    }

    /**
     * Receives indicator changes after each menu preparation, and drawer open and close events
     * straight from the toggle.
     */
    public interface DrawerStateListener {
        void onIndicatorStateChanged(boolean indicatorEnabled);
        void onDrawerClosed(View drawerView);
        void onDrawerOpened(View drawerView);
    }

    private class ModuleDrawerToggle extends ActionBarDrawerToggle {

        public ModuleDrawerToggle(ModuleActivity activity, DrawerLayout drawerLayout, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
            super(activity, drawerLayout, openDrawerContentDescRes, closeDrawerContentDescRes);
        }

        /**
         * In RTL, a zero slide offset is passed to the base class to reset the indicator, because
         * onDrawerSlide below skips the base class in RTL.
         */
        public void resetIndicator() {
            if (isRtl) {
                super.onDrawerSlide(null, 0);
            }
        }

        @Override
        public void onDrawerClosed(View drawerView) {
            // The invalidation is posted so it runs after this callback returns, and
            // closeRequested is cleared in that same task.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    closeRequested = false;
                    if (getHost() != null) {
                        getHost().supportInvalidateOptionsMenu();
                    }
                }
            });
            if (drawerStateListener != null) {
                drawerStateListener.onDrawerClosed(drawerView);
            }
        }

        @Override
        public void onDrawerOpened(View drawerView) {
            // Rebuilds the menu after opening so the title and indicator reflect the open drawer.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (getHost() != null) {
                        getHost().supportInvalidateOptionsMenu();
                    }
                }
            });
            if (drawerStateListener != null) {
                drawerStateListener.onDrawerOpened(drawerView);
            }
        }

        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {
            // In RTL layouts the indicator is not animated while sliding.
            if (!isRtl) {
                super.onDrawerSlide(drawerView, slideOffset);
            }
        }
    }
}
