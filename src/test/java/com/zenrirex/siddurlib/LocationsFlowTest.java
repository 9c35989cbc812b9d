/*
 * Drives the saved-locations screens end to end through the host. Two places are found by text
 * search on the server and saved; the first is renamed and given an elevation, the second is
 * dragged above it, and the renamed one is chosen and then deleted. After each step the test reads
 * the stored rows from the content provider instead of the screen, and it waits on the list's
 * adapter wherever the list reloads later. The long-press menu and the drag gesture are reached by
 * reflection on the fragment's action mode fields and on the list's private drag methods.
 */
package com.zenrirex.siddurlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.os.Bundle;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import androidx.appcompat.view.ActionMode;

import com.zenrirex.widget.DragNDropListView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import app.db.BaseModel;
import app.dramebex.DramebexTable;
import app.location.GeoLocation;
import stubs.server.StandInServer;

/**
 * Saved locations: searched on the server, saved, edited, reordered, deleted; the chosen one is
 * the one the zmanim are reckoned for.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocationsFlowTest {
    private StandInServer server;
    private SiddurTestHost host;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer().start();
        host = SiddurTesting.startHost(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private BaseScreenFragment shown() {
        // Pending main-looper work runs first, so a fragment transaction queued by the previous
        // action is committed before the container is read.
        ShadowLooper.idleMainLooper();
        return (BaseScreenFragment) host.getContainerFragment();
    }

    private List<GeoLocation> saved() {
        List<GeoLocation> rows = new ArrayList<>();
        // Only rows that are neither soft-deleted nor the automatic device location are selected,
        // in sort_order, so their indexes line up with the rows of the locations list.
        Cursor c = host.getContentResolver().query(DramebexTable.rb_location.getUri(), null,
                "isDeleted = 0 AND isAuto = 0", null, "sort_order");
        while (c.moveToNext()) {
            rows.add((GeoLocation) BaseModel.fromCursor(GeoLocation.class, c));
        }
        c.close();
        return rows;
    }

    /** Searches the server's gazetteer from the locations list and saves the first place found. */
    private void searchAndSave(String text) {
        // The add item on the locations list opens the search screen, which the next call to shown
        // returns.
        shown().onOptionsItemSelected(new RoboMenuItem(R.id.menu_add));
        LocationSearchFragment search = (LocationSearchFragment) shown();
        EditText field = search.getView().findViewById(R.id.siddurlib_editText_location);
        field.setText(text);
        // This sends the keyboard's search action. Results arrive from the server later, hence the
        // wait below.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView results = search.getView().findViewById(R.id.siddurlib_listView1);
        SiddurTesting.waitFor("geo_search " + text, () -> results.getAdapter().getCount() > 0);
        // Clicking the first result opens the edit screen for that place; done saves it and
        // returns to the locations list.
        results.performItemClick(null, 0, 0);
        BaseScreenFragment edit = shown();
        assertTrue(edit instanceof LocationEditFragment);
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.menu_done));
    }

    private ListView list() {
        return shown().getView().findViewById(R.id.siddurlib_dragListView1);
    }

    @Test
    public void locationIsSearchedSavedEditedReorderedDeletedAndChosenForZmanim() {
        host.openFragmentClass(SiddurTestHost.CONTAINER_ID, LocationsFragment.class, new Bundle());
        searchAndSave("Jerusalem");
        assertTrue(shown() instanceof LocationsFragment);
        searchAndSave("London");
        List<GeoLocation> rows = saved();
        assertEquals(2, rows.size());
        // Rows keep the order in which they were saved. The London row's time zone comes from the
        // server's search result.
        assertTrue(rows.get(0).name.startsWith("Jerusalem"));
        assertEquals("Europe/London", rows.get(1).timeZone);
        SiddurTesting.waitFor("list", () -> list().getAdapter() != null && list().getAdapter().getCount() == 2);

        // edit: long press, Edit, rename and save
        ListView list = list();
        // Calling the long-click listener directly at position 0 starts the action mode that
        // shadowEditMenu then reads.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        shadowEditMenu(R.id.menu_edit);
        LocationEditFragment edit = (LocationEditFragment) shown();
        ((EditText) edit.getView().findViewById(R.id.siddurlib_editText_locName)).setText("Yerushalayim");
        ((EditText) edit.getView().findViewById(R.id.siddurlib_editText_elevation)).setText("800");
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.menu_done));
        // The check reads the stored row, not the form, so it passes only once the save has
        // reached the database.
        assertEquals("Yerushalayim", saved().get(0).name);
        assertEquals(800.0, saved().get(0).elevation, 0.0);

        // reorder: London dragged above Yerushalayim
        SiddurTesting.waitFor("reloaded", () -> list().getAdapter().getCount() == 2);
        // Row 1 is moved to row 0. The saved() check that follows reads the stored sort_order, not
        // the screen.
        drag(list(), 1, 0);
        assertEquals("Europe/London", saved().get(0).timeZone);

        // choose: the zmanim are reckoned for the chosen location
        SiddurTesting.waitFor("reordered", () -> "Europe/London".equals(((GeoLocation) list().getAdapter().getItem(0)).timeZone));
        list().performItemClick(null, 1, 1);
        // toLocation turns the chosen saved location into the zmanim library's GeoLocation. Its
        // name, latitude and time zone must all come from the renamed place.
        com.kosherjava.zmanim.util.GeoLocation zmanim = host.location.getLocation().toLocation();
        assertNotNull(zmanim);
        assertEquals("Yerushalayim", zmanim.getLocationName());
        assertEquals(31.769, zmanim.getLatitude(), 1e-6);
        assertEquals("Asia/Jerusalem", zmanim.getTimeZone().getID());

        // delete the chosen one: the device's location is used again
        host.openFragmentClass(SiddurTestHost.CONTAINER_ID, LocationsFragment.class, new Bundle());
        SiddurTesting.waitFor("list", () -> list().getAdapter() != null && list().getAdapter().getCount() == 2);
        list().getOnItemLongClickListener().onItemLongClick(list(), null, 1, 1);
        shadowEditMenu(R.id.menu_delete);
        assertEquals(1, saved().size());
        assertEquals("Europe/London", saved().get(0).timeZone);
        // This passes whether no location is chosen or another one is, as long as the chosen one
        // is no longer the deleted place.
        assertFalse(host.location.getLocation().toLocation() != null
                && "Yerushalayim".equals(host.location.getLocation().toLocation().getLocationName()));
    }

    /** Taps an item of the action mode the long press started, as its bar would. */
    private void shadowEditMenu(int itemId) {
        try {
            LocationsFragment screen = (LocationsFragment) shown();
            // Both fields are private to LocationsFragment. If either is renamed, lookup throws
            // NoSuchFieldException, which is rethrown below as an AssertionError.
            Field mode = LocationsFragment.class.getDeclaredField("actionMode");
            Field callback = LocationsFragment.class.getDeclaredField("actionModeCallback");
            mode.setAccessible(true);
            callback.setAccessible(true);
            assertNotNull("action mode started", mode.get(screen));
            ((ActionMode.Callback) callback.get(screen)).onActionItemClicked((ActionMode) mode.get(screen),
                    new RoboMenuItem(itemId));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // The work queued by the menu action, such as opening the edit screen after menu_edit,
        // runs here before the caller goes on.
        ShadowLooper.idleMainLooper();
    }

    /** Drags the row at from onto to, the steps the list's handle touch makes. */
    private static void drag(ListView list, int from, int to) {
        try {
            Method start = DragNDropListView.class.getDeclaredMethod("startDrag", int.class);
            Method move = DragNDropListView.class.getDeclaredMethod("moveTo", int.class);
            Method drop = DragNDropListView.class.getDeclaredMethod("drop");
            start.setAccessible(true);
            move.setAccessible(true);
            drop.setAccessible(true);
            // The order matters: startDrag takes the row, moveTo shifts it and drop commits it,
            // the same steps a touch on the handle makes.
            start.invoke(list, from);
            move.invoke(list, to);
            drop.invoke(list);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        ShadowLooper.idleMainLooper();
    }
}
