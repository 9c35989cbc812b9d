/*
 * Hosts two small ModularFragment screens in TestHostActivity and moves between them with
 * pushFragment, onBackPressed, updateBackArguments and goHome. ListScreen keeps a counter that it
 * saves and restores through the Bundle, and it records the flags its managed-state restore
 * receives. Together these let a test tell a screen kept alive from one rebuilt out of saved
 * state. Every navigation step is followed by idling the main looper, so the fragment changes are
 * applied before the assertions.
 */
package com.zenrirex.app.modular;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.zenrirex.app.managed.CustomManagedFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * An activity on the framework opens a fragment over another and goes back to the previous one
 * through CustomManagedFragment's own back chain (not the FragmentManager back stack).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ManagedBackChainTest {

    public static class ListScreen extends ModularFragment {
        /**
         * Set on the EditText so the test can find it again after coming back and read its text.
         */
        static final int EDIT_ID = 0x7f0efffe;
        /**
         * Set directly by the tests; it survives a rebuild only through the Bundle round trip in
         * onSaveInstanceState and onCreate.
         */
        int counter;
        StateFlags lastFlags;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // A null Bundle means a first creation, so the counter keeps its default of zero.
            if (savedInstanceState != null)
                counter = savedInstanceState.getInt("counter");
        }

        @Override
        protected View onCreateManagedView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            EditText edit = new EditText(inflater.getContext());
            edit.setId(EDIT_ID);
            return edit;
        }

        @Override
        protected void onRestoreManagedState(Bundle savedInstanceState, StateFlags flags) {
            // Stored so a test can see whether the restore came from a retained instance.
            lastFlags = flags;
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putInt("counter", counter);
        }

        @Override
        public String getScreenName() {
            return "List";
        }
    }

    public static class DetailScreen extends ModularFragment {
        @Override
        protected View onCreateManagedView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return new View(inflater.getContext());
        }

        @Override
        public String getScreenName() {
            return "Detail";
        }
    }

    private static TestHostActivity openList(ListScreen list) {
        // setup() takes the activity through create, start and resume, so its container exists
        // before a fragment is opened into it.
        TestHostActivity activity = Robolectric.buildActivity(TestHostActivity.class).setup().get();
        activity.openFragment(TestHostActivity.CONTAINER_ID, list, null);
        // Lets the transaction finish so the list has a view when the test reaches into it.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void backPressReturnsToTheSameListWithItsState() {
        ListScreen list = new ListScreen();
        TestHostActivity activity = openList(list);
        list.counter = 5;
        ((EditText) list.getView().findViewById(ListScreen.EDIT_ID)).setText("typed");

        DetailScreen detail = new DetailScreen();
        // Pushing from the list puts the list on the managed back chain beneath the detail screen.
        list.pushFragment(detail);
        ShadowLooper.idleMainLooper();

        assertSame(detail, activity.getFragment());
        // The previous screen is detached, not removed, which is what lets the same instance come
        // back later.
        assertTrue(list.isDetached());
        assertTrue(detail.hasBackStack());
        assertTrue(detail.isHomeUpEnabled());
        // Zero entries shows that the back step below does not go through the FragmentManager back
        // stack.
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());

        activity.onBackPressed();
        ShadowLooper.idleMainLooper();

        assertSame(list, activity.getFragment());
        assertFalse(detail.isAdded());
        assertEquals(5, list.counter);
        assertEquals("typed", ((EditText) list.getView().findViewById(ListScreen.EDIT_ID)).getText().toString());
        // Both the fragment and the flags passed to onRestoreManagedState report a retained
        // restore.
        assertTrue(list.isRetained());
        assertTrue(list.lastFlags.retained);
        // The list is the first screen: nothing left to go back to.
        assertFalse(list.goBack());
    }

    @Test
    public void rebuiltPreviousFragmentStartsFromItsSavedState() {
        ListScreen list = new ListScreen();
        TestHostActivity activity = openList(list);
        list.counter = 7;

        DetailScreen detail = new DetailScreen();
        list.pushFragment(detail);
        ShadowLooper.idleMainLooper();

        // New back arguments drop the live instance: the list is rebuilt from its record.
        Bundle args = new Bundle();
        args.putString("filter", "open");
        // This call also navigates back: after idling, the shown fragment is the list, with no
        // back press or goBack call.
        detail.updateBackArguments(args);
        ShadowLooper.idleMainLooper();

        CustomManagedFragment shown = (CustomManagedFragment) activity.getFragment();
        assertTrue(shown instanceof ListScreen);
        assertNotSame(list, shown);
        assertEquals("open", shown.getArguments().getString("filter"));
        // The new instance gets 7 from the Bundle written in onSaveInstanceState when the list was
        // left, read back in onCreate.
        assertEquals(7, ((ListScreen) shown).counter);
        assertFalse(shown.isRetained());
    }

    @Test
    public void goHomeSkipsTheMiddleScreens() {
        ListScreen list = new ListScreen();
        TestHostActivity activity = openList(list);
        DetailScreen middle = new DetailScreen();
        list.pushFragment(middle);
        ShadowLooper.idleMainLooper();
        DetailScreen top = new DetailScreen();
        middle.pushFragment(top);
        ShadowLooper.idleMainLooper();
        assertSame(top, activity.getFragment());

        // true reports that there was a first screen to return to; both screens above it are
        // removed on the way.
        assertTrue(top.goHome());
        ShadowLooper.idleMainLooper();

        assertSame(list, activity.getFragment());
        assertFalse(middle.isAdded());
        assertFalse(top.isAdded());
    }
}
