/*
 * Runs the misheberach screens of a SiddurTestHost against a StandInServer that setUp starts and
 * registers with, so CloudSync calls are made with that account's token. Tests fill the views of
 * MisheberachAddFragment and choose its menu items. They then compare three views of the same
 * names: the local content-provider row (localRow), the shown list's adapter (shownList) and the
 * server's reply to get_misheberachs (serverList). Sync runs in the background, so checks against
 * the server poll with SiddurTesting.waitFor until the expected state appears or the wait gives
 * up.
 */
package com.zenrirex.siddurlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.db.BaseModel;
import app.dramebex.DramebexTable;
import app.model.PersonRecord;
import app.sync.CloudSync;
import app.sync.HttpRequest;
import com.zenrirex.siddurlib.db.DB_DramebexLib;
import com.zenrirex.web.RequestParams;
import stubs.server.StandInServer;

/**
 * Misheberach against the stand-in server: a name is added, listed, edited, deleted and synced,
 * and the public list shows the server's public names.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MisheberachFlowTest {
    private StandInServer server;
    private SiddurTestHost host;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer().start();
        host = SiddurTesting.startHost(server);
        // A one-element array so that the callback lambda can set it; waitFor holds setUp until
        // the token is stored.
        final boolean[] done = {false};
        CloudSync.register(host, "list@example.org", "pw", r -> {
            CloudSync.setToken(host, ((HttpRequest.ApiResponse) r).getJsonObject().optString("token"));
            done[0] = true;
        });
        SiddurTesting.waitFor("register", () -> done[0]);
        DramebexSettings.setUserLoggedIn(host, true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private JSONArray serverList() {
        RequestParams params = new RequestParams();
        // A synchronous call; the assertion turns a failed request into a test failure instead of
        // an empty list.
        HttpRequest.ApiResponse reply = CloudSync.callApiSync(host, "get_misheberachs", params);
        assertFalse(reply.isError());
        return reply.getJsonArray();
    }

    private PersonRecord localRow(String firstName) {
        // Looks the row up by first name and takes only the first match; it returns null when no
        // row exists.
        Cursor c = host.getContentResolver().query(DramebexTable.misheberach.getUri(), null, "firstName = ?",
                new String[]{firstName}, null);
        try {
            return c.moveToFirst() ? (PersonRecord) BaseModel.fromCursor(PersonRecord.class, c) : null;
        } finally {
            // Closed in finally, so the cursor is released even if building the record throws.
            c.close();
        }
    }

    private ListView shownList() {
        BaseScreenFragment screen = (BaseScreenFragment) host.getContainerFragment();
        // Returns null until a screen and its view exist, so waitFor lambdas can poll while the
        // fragment is still being created.
        return screen == null || screen.getView() == null ? null : (ListView) screen.getView().findViewById(R.id.listView);
    }

    private MisheberachAddFragment openAdd(Bundle args) {
        host.openFragmentClass(SiddurTestHost.CONTAINER_ID, MisheberachAddFragment.class, args);
        // Idles so that the fragment's view exists before the callers reach into it.
        ShadowLooper.idleMainLooper();
        return (MisheberachAddFragment) host.getContainerFragment();
    }

    /** Opens the add screen with a man's name and his mother's name filled in, not yet saved. */
    private MisheberachAddFragment openAddMale(String firstName, String mothersName) {
        MisheberachAddFragment add = openAdd(new Bundle());
        ((EditText) add.getView().findViewById(R.id.editText_firstName)).setText(firstName);
        ((EditText) add.getView().findViewById(R.id.editText_mothersName)).setText(mothersName);
        ((RadioButton) add.getView().findViewById(R.id.radioButton_gender_male)).setChecked(true);
        return add;
    }

    /** Leaving my list before its export is built: no e-mail, and the host's progress is not left shown. */
    @Test
    public void leavingMyListDuringAnExportSendsNothing() {
        host.openFragmentClass(SiddurTestHost.CONTAINER_ID, MisheberachMyListFragment.class, new Bundle());
        ShadowLooper.idleMainLooper();
        BaseScreenFragment list = (BaseScreenFragment) host.getContainerFragment();
        SiddurTesting.exportThenLeave(host, () -> {
            list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_export_to_email));
            // The export sets the host's progress; after leaving, no activity was started and the
            // progress is cleared.
            assertTrue(host.progress);
        }, MisheberachAddFragment.class);
        assertEquals(null, shadowOf(host).peekNextStartedActivity());
        assertFalse(host.progress);
    }

    @Test
    public void nameIsAddedListedEditedDeletedAndSynced() {
        MisheberachAddFragment add = openAddMale("Yosef", "Rachel");
        ((RadioButton) add.getView().findViewById(R.id.radioButton_public_yes)).setChecked(true);
        add.onOptionsItemSelected(new RoboMenuItem(R.id.menu_done));

        // saved locally, then created on the server (the row gets the server's id)
        assertNotNull(localRow("Yosef"));
        // guid stays null until the server's create returns, so it marks the end of the first
        // sync.
        SiddurTesting.waitFor("new_misheberach", () -> localRow("Yosef").guid != null);
        JSONArray onServer = serverList();
        // Exactly one name on the server, which shows the save did not create it twice.
        assertEquals(1, onServer.length());
        assertEquals("Yosef", onServer.optJSONObject(0).optString("first_name"));

        // listed
        host.openFragmentClass(SiddurTestHost.CONTAINER_ID, MisheberachMyListFragment.class, new Bundle());
        SiddurTesting.waitFor("my list", () -> {
            ListView list = shownList();
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() == 1;
        });
        ListView list = shownList();
        // The row view is built straight from the adapter, so its text can be checked without
        // laying out the list.
        android.view.View row = list.getAdapter().getView(0, null, list);
        // The row joins the first name, "Ben" and the mother's name.
        assertEquals("Yosef Ben Rachel", ((TextView) row.findViewById(R.id.text1)).getText().toString());

        // edited: the change is pushed to the server
        Bundle args = new Bundle();
        // Passing the stored row under ARG_KEY_MISH opens the add screen on that name for editing.
        args.putBundle("ARG_KEY_MISH", localRow("Yosef").toBundle());
        MisheberachAddFragment edit = openAdd(args);
        ((EditText) edit.getView().findViewById(R.id.editText_firstName)).setText("Yoseph");
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.menu_done));
        assertNotNull(localRow("Yoseph"));
        // The rename reaches the server in the background; the test polls the first entry until it
        // shows the new name.
        SiddurTesting.waitFor("update_misheberachs", () -> "Yoseph".equals(serverList().optJSONObject(0).optString("first_name")));

        // deleted: soft delete locally, pushed to the server
        args = new Bundle();
        args.putBundle("ARG_KEY_MISH", localRow("Yoseph").toBundle());
        MisheberachAddFragment delete = openAdd(args);
        delete.onOptionsItemSelected(new RoboMenuItem(R.id.menu_delete));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The row is still there with isDeleted set: the delete is soft locally and is pushed to
        // the server afterwards.
        assertTrue(localRow("Yoseph").isDeleted);
        // the server drops a name pushed as deleted
        SiddurTesting.waitFor("deleted on server", () -> serverList().length() == 0);
    }

    /** An edit screen opened before the name's first sync still deletes it on the server. */
    @Test
    public void nameOpenedBeforeItsSyncIsDeletedOnTheServer() {
        MisheberachAddFragment add = openAddMale("Moshe", "Yocheved");
        add.onOptionsItemSelected(new RoboMenuItem(R.id.menu_done));
        Bundle args = new Bundle();
        args.putBundle("ARG_KEY_MISH", localRow("Moshe").toBundle());   // no guid yet
        // The bundle above was taken before the guid arrived, so the edit screen opens on a copy
        // without it.
        SiddurTesting.waitFor("new_misheberach", () -> localRow("Moshe").guid != null);

        openAdd(args).onOptionsItemSelected(new RoboMenuItem(R.id.menu_delete));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Passes only if the delete reaches the server although the screen's copy of the name has
        // no guid.
        SiddurTesting.waitFor("deleted on server", () -> serverList().length() == 0);
    }

    @Test
    public void publicListShowsTheServersNames() {
        // Creates a public name through the API directly, not through the app's screens, with
        // bracketed field keys.
        RequestParams params = new RequestParams();
        params.putString("misheberach[first_name]", "Sarah");
        params.putString("misheberach[mothers_name]", "Leah");
        params.putString("misheberach[gender]", "F");
        params.putString("misheberach[is_public]", "Y");
        assertFalse(CloudSync.callApiSync(host, "new_misheberach", params).isError());

        host.openFragmentClass(SiddurTestHost.CONTAINER_ID, MisheberachPublicFragment.class, new Bundle());
        // Waits until the public list holds exactly that one name.
        SiddurTesting.waitFor("public list", () -> {
            ListView list = shownList();
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() == 1;
        });
        ListView list = shownList();
        android.view.View row = list.getAdapter().getView(0, null, list);
        assertTrue(((TextView) row.findViewById(R.id.text1)).getText().toString().contains("Sarah"));
    }
}
