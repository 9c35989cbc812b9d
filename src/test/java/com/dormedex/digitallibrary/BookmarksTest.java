/*
 * Drives the notes panel of MainActivity end to end under Robolectric. Records are saved through
 * BookmarkService or through the reader's statement menu. They are then checked both on screen
 * (list cards, editor fields, popup menus, dialogs) and in the provider's bookmark, category, tag
 * and bookmark-tag tables. Each test gets a new StandInServer and activity, and setup waits until
 * registration, the catalog and the first sync are done. Teardown waits for every pending sync
 * before it stops workers and the server. Saving and syncing run in the background, so almost
 * every step polls with MainActivityTest.runUntil, and shown idles the main looper so fragment
 * changes take effect before they are read.
 */
package com.dormedex.digitallibrary;

import static com.dormedex.digitallibrary.MainActivityTest.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.dormedex.digitallibrary.db.DB_Bnh;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import R.DateFormats;
import R.SessionManager;
import app.data.AppState;
import app.data.BookmarkService;
import app.data.LibraryDataStore;
import app.model2.Category;
import app.model2.HighlightColor;
import stubs.server.StandInServer;

/** The notes panel: bookmarks, notes and highlights, their editor, categories, tags and their sync. */
@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {
    /**
     * A new server for each test rather than one for the class, so every test starts as a fresh
     * install with no records left by others.
     */
    private StandInServer server;
    private MainActivity activity;

    @Before
    public void startApp() throws Exception {
        server = MainActivityTest.startStandIn(); // a new install: its own device session
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // registered, the catalog is in, and the first sync (which seeds the default colours, categories and tags) is done
        runUntil(() -> prefs.getString("bnh_last_sync", null) != null && LibraryDataStore.getPageDetailsById(activity, "101") != null);
        // A short pause and a main-looper idle after the sync is seen, so work still posted by it
        // runs before the test begins.
        Thread.sleep(100);
        ShadowLooper.idleMainLooper();
    }

    /**
     * A sync_status of 1 marks a row still waiting to go up; a synced bookmark reads 0, as the
     * sync test shows. The wait covers the bookmark, category and tag tables, and nothing is
     * stopped until all three have no pending rows.
     */
    @After
    public void stopServer() throws Exception {
        // the last change's sync finishes before the server goes; the next test's device starts with no session
        runUntil(() -> value("_id", "sync_status = ?", "1") == null
                && value(DB_Bnh.BnhTable.CATEGORY, "_id", "sync_status = ?", "1") == null
                && value(DB_Bnh.BnhTable.TAG, "_id", "sync_status = ?", "1") == null);
        MainActivityTest.stopServices(); // its workers end with this test, not in the next one
        server.stop();
        SessionManager.clearPrefs();
        SessionManager.clearToken();
    }

    //---- helpers

    /** Saves a record through the app's service on page 101 and returns its bookmark_id. */
    private String save(String recordType, String text, String note, HighlightColor colour) throws Exception {
        // Every record is saved on page 101 with the same fixed arguments; only the record type,
        // colour, citation and note vary. The save runs in the background, so the row is found
        // afterwards by its citation, which must therefore be unique within a test.
        BookmarkService.saveBookmark(activity, null, "101", "st1", "single", recordType, null, "T", null,
                colour, null, null, null, text, note, null, null, false);
        runUntil(() -> value("bookmark_id", "citation = ?", text) != null);
        return value("bookmark_id", "citation = ?", text);
    }

    /**
     * Reads from the bookmark table, the one almost every lookup in these tests uses.
     */
    private String value(String column, String where, String arg) {
        return value(DB_Bnh.BnhTable.BOOKMARK, column, where, arg);
    }

    /**
     * Returns the first matching row's column as a string, or null when nothing matches, and
     * try-with-resources closes the cursor. No sort order is given, so a where clause matching
     * several rows yields whichever row the provider returns first.
     */
    private String value(DB_Bnh.BnhTable table, String column, String where, String arg) {
        try (Cursor c = activity.getContentResolver().query(table.getUri(), new String[]{column}, where, new String[]{arg}, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private HighlightColor colour(int index) {
        // Reads active colours in sort_order, and index picks a position, so colour(3) is the
        // fourth colour. The assertion fails the test instead of returning null when fewer colours
        // are seeded.
        try (Cursor c = activity.getContentResolver().query(DB_Bnh.BnhTable.HIGHLIGHTCOLOR.getUri(), null, "is_active = 1", null, "sort_order")) {
            assertTrue("default colours are seeded", c.moveToPosition(index));
            return new HighlightColor(c);
        }
    }

    private Object shown() {
        // Idling first lets pending fragment transactions commit, so the fragment returned is the
        // current one.
        ShadowLooper.idleMainLooper();
        return activity.getContainerFragment();
    }

    private void open(Class<?> screen, Bundle args) throws Exception {
        activity.openFragmentByClass(screen, args);
        runUntil(() -> screen.isInstance(shown()));
    }

    private View screenView() {
        // Null while the fragment has no view yet; nameAndDone waits for a view before using it.
        return ((androidx.fragment.app.Fragment) shown()).getView();
    }

    private static View row(AdapterView<?> list, int position) {
        // Asks the adapter for a fresh view with no convertView, so the row reflects the adapter's
        // data rather than a recycled on-screen child.
        return list.getAdapter().getView(position, null, list);
    }

    private static void tap(AdapterView<?> list, int position) {
        // The position is also passed as the item id.
        list.performItemClick(row(list, position), position, position);
    }

    /** The notes' lines of the cards of the list shown (the cards' second line). */
    private List<String> cardNotes() {
        ListView list = screenView().findViewById(R.id.list);
        List<String> notes = new ArrayList<>();
        // Stays empty while the list has no adapter. Rows without a card view are skipped, so only
        // record cards are counted.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View card = row(list, i);
            if (card.findViewById(R.id.card) != null) {
                notes.add(((TextView) card.findViewById(R.id.subtitle2)).getText().toString());
            }
        }
        return notes;
    }

    /** Opens the notes panel and taps its menu row. */
    private void openPanelRow(int position, Class<?> expected) throws Exception {
        // Row positions of the panel's menu as the tests use them: 0 highlights, 1 notes, 2
        // bookmarks.
        activity.openBookmarks(false);
        runUntil(() -> shown() instanceof SidebarBnhFragment);
        tap(screenView().findViewById(R.id.menu_list), position);
        runUntil(() -> expected.isInstance(shown()));
    }

    private int rowOf(AdapterView<?> list, int textId, String text) {
        // Compares the exact text of textId in each row. It returns -1 when no row has that text,
        // which the tests use to prove a removal.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((TextView) row(list, i).findViewById(textId)).getText().toString().equals(text)) {
                return i;
            }
        }
        return -1;
    }

    /** Types a name into the open editor card and taps done; back on the list screen afterwards. */
    private void nameAndDone(String name, Class<?> listScreen) throws Exception {
        // Waits until the editor card's name field exists before typing into it.
        runUntil(() -> screenView() != null && screenView().findViewById(R.id.pop_up_view_edit_card_name) != null);
        ((EditText) screenView().findViewById(R.id.pop_up_view_edit_card_name)).setText(name);
        screenView().findViewById(R.id.pop_up_view_edit_card_done).performClick();
        runUntil(() -> listScreen.isInstance(shown()));
    }

    private void deleteByLongPress(AdapterView<?> list, int position) {
        // Calls the long-click listener directly, then clicks the item with id 1 of the popup menu
        // it opened. The tests' assertions treat that item as delete.
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, position), position, position);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(1));
    }

    //---- jobs

    @Test
    public void bookmarksNotesAndHighlightsListByTypeAndOpenTheirPage() throws Exception {
        // One record of each type is saved, and each list below must show only the note of its own
        // type.
        save("B", "Shema in the evening", "bookmark note", null);
        save("N", "The first watch", "note text", null);
        save("H", "Rabbi Eliezer", "highlight note", colour(0));

        openPanelRow(2, SidebarBookmarkFragment.class); // bookmarks
        runUntil(() -> !cardNotes().isEmpty());
        assertEquals(List.of("bookmark note"), cardNotes());

        openPanelRow(1, SidebarBookmarkFragment.class); // notes
        runUntil(() -> !cardNotes().isEmpty());
        assertEquals(List.of("note text"), cardNotes());

        // The highlights screen lists colours first. Tapping position 0 opens the list for
        // colour(0), the colour the highlight used.
        openPanelRow(0, SidebarBnhHighlightsFragment.class); // highlights, by colour
        tap(screenView().findViewById(R.id.highlight_list), 0);
        runUntil(() -> shown() instanceof SidebarBookmarkFragment && !cardNotes().isEmpty());
        assertEquals(List.of("highlight note"), cardNotes());

        // the card's open button opens the page it was made on
        ListView list = screenView().findViewById(R.id.list);
        View card = null;
        // Takes the first row that holds a card; the runUntil above already made sure at least one
        // card is listed.
        for (int i = 0; card == null; i++) {
            View v = row(list, i);
            card = v.findViewById(R.id.card) != null ? v : null;
        }
        card.findViewById(R.id.btnEdit).performClick();
        // The open button must switch to the reader on the page the record was saved on, 101.
        runUntil(() -> shown() instanceof ReaderFragment && "101".equals(AppState.getCurrentPageId()));
        assertTrue(shown() instanceof ReaderFragment);
        assertEquals("101", AppState.getCurrentPageId());
    }

    @Test
    public void bookmarkIsEditedAndDeleted() throws Exception {
        // colour(3) must be the colour at position 3 of the editor's colour list, which is tapped
        // below, and its id is what the saved row is compared with.
        HighlightColor green = colour(3);
        String id = save("H", "Old text", "old note", colour(0));
        // The editor is opened by the row's _id, not by its bookmark_id.
        String row = value("_id", "bookmark_id = ?", id);
        Bundle args = new Bundle();
        args.putString("ARG_KEY_BOOKMARK_ID", row);
        open(BookmarkEditFragment.class, args);
        // The editor fills its fields in the background, so typing waits until the first field has
        // text.
        runUntil(() -> ((EditText) screenView().findViewById(R.id.pop_up_view_bookmark_edit_note)).length() > 0);
        // As the assertions below show, pop_up_view_bookmark_edit_note holds the citation and
        // pop_up_view_bookmark_edit_text holds the note.
        View editor = screenView();
        ((EditText) editor.findViewById(R.id.pop_up_view_bookmark_edit_note)).setText("New text");
        ((EditText) editor.findViewById(R.id.pop_up_view_bookmark_edit_text)).setText("new note");
        tap(editor.findViewById(R.id.pop_up_view_bookmark_colors), 3);

        editor.findViewById(R.id.pop_up_view_bookmark_select_category).performClick();
        ListView categories = screenView().findViewById(R.id.pop_up_view_tag_picker_card_list);
        tap(categories, 0); // choosing one closes the picker
        // The expected category is the first active one the provider returns, which is taken to be
        // row 0 of the picker.
        String categoryId = value(DB_Bnh.BnhTable.CATEGORY, "category_id", "is_active = ?", "1");

        // Unlike the category picker, the tag picker stays open after a tap, hence the cancel
        // below.
        screenView().findViewById(R.id.pop_up_view_bookmark_select_tags).performClick();
        tap(screenView().findViewById(R.id.pop_up_view_tag_picker_card_list), 0);
        String tagId = value(DB_Bnh.BnhTable.TAG, "tag_id", "is_active = ?", "1");
        screenView().findViewById(R.id.pop_up_view_edit_card_cancel).performClick(); // back to the editor

        screenView().findViewById(R.id.pop_up_view_bookmark_save).performClick();
        // Waits for the saved note before checking the other columns. The tag link is awaited
        // separately because it lives in the BOOKMARK_TAGS table.
        runUntil(() -> "new note".equals(value("note", "bookmark_id = ?", id)));
        assertEquals("New text", value("citation", "bookmark_id = ?", id));
        assertEquals("new note", value("note", "bookmark_id = ?", id));
        assertEquals(green.highlightColorId, value("highlightcolor", "bookmark_id = ?", id));
        assertEquals(categoryId, value("category", "bookmark_id = ?", id));
        runUntil(() -> tagId.equals(value(DB_Bnh.BnhTable.BOOKMARK_TAGS, "tag_id", "bookmark_id = ?", id)));
        assertEquals(tagId, value(DB_Bnh.BnhTable.BOOKMARK_TAGS, "tag_id", "bookmark_id = ?", id));

        // the tag's list finds it in every order, also by title
        Bundle tagArgs = new Bundle();
        tagArgs.putString("ARG_KEY_TAG", tagId);
        open(SidebarBookmarkFragment.class, tagArgs);
        runUntil(() -> !cardNotes().isEmpty());
        // option2 changes the list's order, and the tagged record must still be the only card.
        screenView().findViewById(R.id.option2).performClick();
        ListView list = screenView().findViewById(R.id.list);
        runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertEquals(List.of("new note"), cardNotes());

        // Reopens the editor by the same row id, this time to delete.
        open(BookmarkEditFragment.class, args);
        runUntil(() -> ((EditText) screenView().findViewById(R.id.pop_up_view_bookmark_edit_note)).length() > 0);
        screenView().findViewById(R.id.pop_up_view_bookmark_delete).performClick();
        // Deletion keeps the row and sets is_active to 0.
        runUntil(() -> "0".equals(value("is_active", "bookmark_id = ?", id)));
        assertEquals("0", value("is_active", "bookmark_id = ?", id));
    }

    /** The editor opened for a bookmark whose row is gone (removed elsewhere) opens with nothing to save. */
    @Test
    public void editorOfABookmarkNoLongerStoredOpensWithoutSave() throws Exception {
        // The row is removed through the provider directly, so the editor receives an id that
        // matches no stored bookmark.
        String row = value("_id", "bookmark_id = ?", save("H", "Gone text", "gone note", colour(0)));
        activity.getContentResolver().delete(DB_Bnh.BnhTable.BOOKMARK.getUri(), "_id = ?", new String[]{row});
        Bundle args = new Bundle();
        args.putString("ARG_KEY_BOOKMARK_ID", row);
        open(BookmarkEditFragment.class, args);
        // A save button that is GONE is how the editor shows there is nothing to save.
        assertEquals(View.GONE, screenView().findViewById(R.id.save_button).getVisibility());
    }

    /** A note made on a statement of the page is found again from the statement's menu ("Notes"), whose editor deletes it. */
    @Test
    public void noteIsReopenedFromItsStatementAndDeleted() throws Exception {
        // The reader must open the page and render it whole before a statement's menu can be used.
        ReaderTest.openAndRender(activity);
        ReaderTest.renderUntilWhole(activity, null);
        ReaderTest.chooseOnStatement(activity, "Add note");
        ((EditText) activity.findViewById(R.id.pop_up_view_bookmark_edit_text)).setText("Until midnight");
        activity.findViewById(R.id.pop_up_view_bookmark_save).performClick();
        // The new note is found by its text, and an active row reads 1.
        runUntil(() -> "1".equals(value("is_active", "note = ?", "Until midnight")));

        ReaderTest.chooseOnStatement(activity, "Notes");
        // Choosing Notes must open the editor with the stored note already filled in.
        assertEquals("Until midnight", ((EditText) activity.findViewById(R.id.pop_up_view_bookmark_edit_text)).getText().toString());
        activity.findViewById(R.id.pop_up_view_bookmark_delete).performClick();
        runUntil(() -> "0".equals(value("is_active", "note = ?", "Until midnight")));
        assertEquals("0", value("is_active", "note = ?", "Until midnight"));
    }

    @Test
    public void categoryIsCreatedRenamedAndDeleted() throws Exception {
        open(SidebarCategoryFragment.class, null);
        ListView list = screenView().findViewById(R.id.left_list);
        tap(list, list.getAdapter().getCount() - 1); // the "new category" row
        runUntil(() -> shown() instanceof BookmarkEditFragment);
        nameAndDone("Shiur", SidebarCategoryFragment.class);
        // The new category is found by title. Later steps use its category_id, which stays the
        // same through the rename.
        String id = value(DB_Bnh.BnhTable.CATEGORY, "category_id", "title = ?", "Shiur");
        assertNotNull("created", id);

        ListView shown = screenView().findViewById(R.id.left_list);
        int position = rowOf(shown, R.id.title, "Shiur");
        assertTrue("listed", position >= 0);
        // Each row's edit button reopens the editor with the current name filled in.
        row(shown, position).findViewById(R.id.edit).performClick();
        runUntil(() -> shown() instanceof BookmarkEditFragment);
        assertEquals("Shiur", ((EditText) screenView().findViewById(R.id.pop_up_view_edit_card_name)).getText().toString());
        nameAndDone("Daf Yomi", SidebarCategoryFragment.class);
        assertEquals("Daf Yomi", value(DB_Bnh.BnhTable.CATEGORY, "title", "category_id = ?", id));

        ListView renamed = screenView().findViewById(R.id.left_list);
        deleteByLongPress(renamed, rowOf(renamed, R.id.title, "Daf Yomi"));
        // A deleted category stays in the table with is_active 0, and the list no longer shows it.
        assertEquals("0", value(DB_Bnh.BnhTable.CATEGORY, "is_active", "category_id = ?", id));
        ListView after = screenView().findViewById(R.id.left_list);
        assertEquals(-1, rowOf(after, R.id.title, "Daf Yomi"));
    }

    @Test
    public void aCategoryInUseIsNotDeleted() throws Exception {
        // Takes the first active category in provider order; the bookmark filed under it below
        // puts it in use.
        Category first;
        try (Cursor c = activity.getContentResolver().query(DB_Bnh.BnhTable.CATEGORY.getUri(), null, "is_active = 1", null, null)) {
            c.moveToFirst();
            first = new Category(c);
        }
        BookmarkService.saveBookmark(activity, null, "101", "st1", "single", "B", null, "T", null,
                null, first, null, null, "Filed", null, null, null, false);
        // Waits for the bookmark row that references the category before trying to delete the
        // category.
        runUntil(() -> value("_id", "category = ?", first.categoryId) != null);

        open(SidebarCategoryFragment.class, null);
        // Row 0 of the list is expected to be that same category.
        deleteByLongPress(screenView().findViewById(R.id.left_list), 0);
        // The delete is refused: the category stays active and a dialog explains why.
        assertEquals("1", value(DB_Bnh.BnhTable.CATEGORY, "is_active", "category_id = ?", first.categoryId));
        runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("This category is used by a bookmark, note or highlight, so it can't be deleted.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void tagIsCreatedRenamedAndDeleted() throws Exception {
        open(TagListFragment.class, null);
        ListView list = screenView().findViewById(R.id.tag_list);
        tap(list, list.getAdapter().getCount() - 1); // the "add tag" row
        runUntil(() -> shown() instanceof BookmarkEditFragment);
        nameAndDone("Review", TagListFragment.class);
        // The new tag is found by title, and its tag_id stays the same through the rename and the
        // delete.
        String id = value(DB_Bnh.BnhTable.TAG, "tag_id", "title = ?", "Review");
        assertNotNull("created", id);

        ListView shown = screenView().findViewById(R.id.tag_list);
        int position = rowOf(shown, R.id.name_text, "Review");
        assertTrue("listed", position >= 0);
        row(shown, position).findViewById(R.id.edit_menu_item_button).performClick();
        runUntil(() -> shown() instanceof BookmarkEditFragment);
        nameAndDone("Chazarah", TagListFragment.class);
        assertEquals("Chazarah", value(DB_Bnh.BnhTable.TAG, "title", "tag_id = ?", id));

        ListView renamed = screenView().findViewById(R.id.tag_list);
        deleteByLongPress(renamed, rowOf(renamed, R.id.name_text, "Chazarah"));
        // Tag deletion also only sets is_active to 0, and the list drops the tag.
        assertEquals("0", value(DB_Bnh.BnhTable.TAG, "is_active", "tag_id = ?", id));
        assertEquals(-1, rowOf(screenView().findViewById(R.id.tag_list), R.id.name_text, "Chazarah"));
    }

    @Test
    public void changesSyncToTheServerAndAServerBookmarkArrives() throws Exception {
        // sync_status 0 on the saved row means the server has answered for it.
        String id = save("B", "Made here", "up", null);
        // synced: the server has it and has answered for it
        runUntil(() -> "0".equals(value("sync_status", "bookmark_id = ?", id)));
        assertEquals("0", value("sync_status", "bookmark_id = ?", id));

        // another client of this account adds a bookmark on the server
        JSONObject remote = new JSONObject().put("bookmark_id", "remote-1").put("record_type", "B").put("page_id", "101")
                .put("filename", "tal-bav-eng-berachos-002a.xml").put("sku", "SBR1").put("toc_name2", "2a").put("volume_tractate_name", "Berachos")
                .put("origin", "T").put("note", "made on the web").put("is_active", "1")
                .put("date_added", DateFormats.dateTimeFormat.format(new Date()));
        // Posting straight to the library URL with this device's session adds the record on the
        // server as if it came from another client of the same account. The local table does not
        // have it until the app syncs.
        post("sync_bookmarks", "bookmarks", new JSONArray().put(remote).toString());

        activity.openBookmarks(false);
        runUntil(() -> shown() instanceof SidebarBnhFragment);
        screenView().findViewById(R.id.action_label).performClick(); // sync now
        // The manual sync must bring remote-1 down, together with its note.
        runUntil(() -> value("note", "bookmark_id = ?", "remote-1") != null);
        assertEquals("made on the web", value("note", "bookmark_id = ?", "remote-1"));

        openPanelRow(2, SidebarBookmarkFragment.class);
        // Both the local bookmark and the remote one must appear on the bookmarks list.
        runUntil(() -> cardNotes().size() == 2);
        assertTrue(cardNotes().contains("made on the web"));
    }

    /**
     * Posts a form-encoded body of identifier, token and one key=value pair, each URL-encoded as
     * UTF-8, to the library URL plus the action. The session's identifier and token make the
     * server treat the request as this account. The reply is read whole, and any reply containing
     * ERROR fails the test with the reply as its message. The status code is not checked.
     */
    private void post(String action, String key, String value) throws Exception {
        String body = "identifier=" + URLEncoder.encode(SessionManager.getIdentifier(), "UTF-8")
                + "&token=" + URLEncoder.encode(SessionManager.getToken(), "UTF-8")
                + "&" + key + "=" + URLEncoder.encode(value, "UTF-8");
        HttpURLConnection c = (HttpURLConnection) new URL(server.libraryUrl() + action).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        String reply = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertFalse(reply, reply.contains("ERROR"));
    }
}
