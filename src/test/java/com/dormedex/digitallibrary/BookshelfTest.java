/*
 * Tests that drive MainActivity's bookshelf under Robolectric against a local server, which is
 * started before each test and stopped after it with the app's services. Each test builds the
 * activity through startApp or its own build call, then waits with runUntil. The waits poll
 * conditions on the shelf's RecyclerView and on DownloadService's queue. The helpers read the
 * shelf through its FlexibleAdapter: books() and item() pick out the LibraryBookItem rows, and
 * row() lays out the list so a row's views have sizes that tap() can aim at. Download results are
 * checked through LibraryDataStore file records. A file's date_modified is compared with the
 * edition date that server.touchPages returns.
 */
package com.dormedex.digitallibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.dormedex.digitallibrary.ecosystem.EcosystemBillingDelegate;
import com.dormedex.digitallibrary.service.DownloadService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import adapters.LibraryBookItem;
import app.data.AppState;
import app.data.LibraryDataStore;
import eu.davidea.flexibleadapter.FlexibleAdapter;
import stubs.server.StandInServer;

/** The bookshelf (LibraryFragment) from MainActivity against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BookshelfTest {
    private StandInServer server;
    private MainActivity activity;

    @Before
    public void startServer() throws Exception {
        server = MainActivityTest.startStandIn(); // a new install: its own device session
    }

    /** The app's start: a new device registers, syncs the catalog and shows the shelf. */
    private void startApp(int books) throws InterruptedException {
        // setup() takes the activity through creation to a visible, resumed state, which starts
        // the first run's registration and catalog sync.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waiting on the empty queue as well as the count keeps work queued by the first start
        // from carrying on into the test's own steps.
        runUntil(() -> books().size() == books && DownloadService.getQueueSize() == 0);
        // The message is the list of skus shown, so a wrong count reports which books came.
        assertEquals(books().toString(), books, books().size());
    }

    @After
    public void stopServer() {
        MainActivityTest.stopServices(); // its workers end with this test, not in the next one
        server.stop();
    }

    /**
     * Static and package-private so it can be called without an instance; the polling itself is
     * MainActivityTest's.
     */
    static void runUntil(BooleanSupplier done) throws InterruptedException {
        MainActivityTest.runUntil(done);
    }

    /** The shelf's list (LibraryFragment's, once it is up). */
    private RecyclerView shelf() {
        // Null until the fragment's view is attached; books() depends on that null to return an
        // empty list early on.
        RecyclerView shelf = activity.findViewById(R.id.list_recycler);
        return shelf;
    }

    /** The skus the shelf shows, in order. */
    private List<String> books() {
        // A missing shelf or adapter gives an empty list instead of an exception, so runUntil
        // conditions can be polled before the shelf exists.
        RecyclerView.Adapter<?> adapter = shelf() == null ? null : shelf().getAdapter();
        List<String> skus = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            // The adapter also holds non-book rows such as the header at position 0, which the
            // instanceof check skips: with a header and two books, getItemCount is 3 and the list
            // has 2 skus.
            Object item = ((FlexibleAdapter<?>) adapter).getItem(i);
            if (item instanceof LibraryBookItem) skus.add(((LibraryBookItem) item).book.sku);
        }
        return skus;
    }

    /**
     * Returns null when no book row has the sku. Unlike books(), it requires the shelf and its
     * adapter to be present already.
     */
    private LibraryBookItem item(String sku) {
        FlexibleAdapter<?> adapter = (FlexibleAdapter<?>) shelf().getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof LibraryBookItem && ((LibraryBookItem) item).book.sku.equals(sku)) return (LibraryBookItem) item;
        }
        return null;
    }

    /** The shelf's row of a book, bound and laid out. */
    private View row(String sku) {
        // Layout first, so the item's holder is bound and its views have sizes before the row's
        // view is taken.
        PanelsTest.layOut(shelf());
        return item(sku).getHolderView();
    }

    /** A finger's tap at the middle of a view of a row: the row hands it to whichever of its views lies on top there. */
    private static void tap(View row, View target) {
        // getHitRect gives the target's bounds in its parent's coordinates, which match the row's
        // own when the row is that parent.
        Rect at = new Rect();
        target.getHitRect(at);
        long now = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at.centerX(), at.centerY(), 0));
        // Down and up at the same point 50 ms apart make a click rather than a long press.
        row.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at.centerX(), at.centerY(), 0));
        // View's touch handling posts the click, so idling the main looper runs it before the test
        // checks the result.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void coversShowAndAGridBookOpensByATapOnItsCover() throws Exception {
        startApp(2);
        // Covers load asynchronously. row() is fetched again on every poll because the list may
        // rebind its holders in between.
        runUntil(() -> ((ImageView) row("SBR1").findViewById(R.id.thumbnail)).getDrawable() != null
                && shadowOf(((ImageView) row("CDTE").findViewById(R.id.thumbnail)).getDrawable()).getCreatedFromResId() == R.drawable.subscription);
        // A nonzero height shows the cover was laid out, not only set on the view.
        assertTrue("the server's cover, laid out", row("SBR1").findViewById(R.id.thumbnail).getHeight() > 0);
        assertEquals("a subscription's icon", R.drawable.subscription, shadowOf(((ImageView) row("CDTE").findViewById(R.id.thumbnail)).getDrawable()).getCreatedFromResId());

        activity.startDownloadService(8, "SBR1");
        // The book's three pages must be stored before the tap, so the tap opens a downloaded
        // book.
        runUntil(() -> ReaderTest.downloadedPages(activity, "SBR1") == 3 && DownloadService.getQueueSize() == 0);
        // A touch rather than performClick, so the event goes to whichever view lies on top at the
        // cover's middle.
        tap(row("SBR1"), row("SBR1").findViewById(R.id.thumbnail));
        runUntil(() -> activity.getContainerFragment() instanceof ReaderFragment);
        assertEquals("SBR1", AppState.getCurrentSku());
    }

    /** Each view a row binds shows, none drawn over another, in the grid and in the list; the row's Download fetches its new pages. */
    @Test
    public void rowsShowTheirTitleCountAndDownloadButton() throws Exception {
        String edition = downloadBerachosThenPublishANewEdition();
        activity.startDownloadService(2, "SBR1"); // the book's page check counts the new edition's pages, then asks on mobile data
        // Declining leaves the new edition unfetched, so its pages still count as ones to fetch.
        answerMobileDataPrompt(AlertDialog.BUTTON_NEGATIVE); // not now
        runUntil(() -> DownloadService.getQueueSize() == 0);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get(); // a new start's shelf shows that count
        // Waits until the row's count reads "3", the number of the new edition's pages.
        runUntil(() -> item("SBR1") != null && ((TextView) row("SBR1").findViewById(R.id.detailText)).getText().toString().equals("3"));
        // Pass 0 checks the grid; pass 1 switches to the list with the header's layout toggle and
        // waits until the rows are bound again.
        for (int layout = 0; layout < 2; layout++) {
            if (layout == 1) {
                activity.findViewById(R.id.header_layout).performClick();
                runUntil(() -> !(shelf().getLayoutManager() instanceof GridLayoutManager) && item("SBR1") != null);
            }
            View row = row("SBR1");
            assertEquals("3", ((TextView) row.findViewById(R.id.detailText)).getText().toString());
            int[] shown = layout == 0 ? new int[]{R.id.thumbnail, R.id.detailText, R.id.secondaryButton_media_item} // the grid's cover stands for the title
                    : new int[]{R.id.thumbnail, R.id.titleText, R.id.detailText, R.id.secondaryButton_media_item};
            // Each view must have a nonzero hit rect and must not intersect any view listed before
            // it: four views give six pairs checked.
            for (int i = 0; i < shown.length; i++) {
                Rect a = new Rect();
                row.findViewById(shown[i]).getHitRect(a);
                assertTrue(row.getResources().getResourceEntryName(shown[i]) + " shows", a.width() > 0 && a.height() > 0);
                for (int j = 0; j < i; j++) {
                    Rect b = new Rect();
                    row.findViewById(shown[j]).getHitRect(b);
                    assertFalse(row.getResources().getResourceEntryName(shown[i]) + " over " + row.getResources().getResourceEntryName(shown[j]), Rect.intersects(a, b));
                }
            }
            assertEquals("Download", ((TextView) row.findViewById(R.id.secondaryButton_media_item)).getText().toString());
        }
        MainActivityTest.onWifi(); // a volume downloads without asking
        tap(row("SBR1"), row("SBR1").findViewById(R.id.secondaryButton_media_item));
        // The tap's download is done when the page's stored date equals the edition date that
        // touchPages returned.
        runUntil(() -> edition.equals(fileDate("tal-bav-eng-berachos-003a.xml")) && DownloadService.getQueueSize() == 0);
        assertEquals(edition, fileDate("tal-bav-eng-berachos-003a.xml"));
    }

    @Test
    public void shelfListsTheBooksInGridAndList() throws Exception {
        startApp(2);
        // The grid's order, kept to compare with the list's order after the toggle.
        List<String> grid = books();
        assertTrue(shelf().getLayoutManager() instanceof GridLayoutManager);
        activity.findViewById(R.id.header_layout).performClick();
        runUntil(() -> !(shelf().getLayoutManager() instanceof GridLayoutManager));
        // GridLayoutManager extends LinearLayoutManager, so both checks are needed to tell the
        // list from the grid.
        assertTrue("list", shelf().getLayoutManager() instanceof LinearLayoutManager && !(shelf().getLayoutManager() instanceof GridLayoutManager));
        assertEquals(grid, books());
        assertEquals("Berachos Volume 1", ((TextView) row("SBR1").findViewById(R.id.titleText)).getText().toString());
    }

    @Test
    public void filtersByCategoryAndBySearchWord() throws Exception {
        // Puts CDTE in the category whose id "2" the popup is searched for below.
        server.putVolume("CDTE", "Daf Yomi", "2");
        startApp(2);
        ((EditText) activity.findViewById(R.id.search_field)).setText("berachos");
        // The search word leaves only the book whose title matches; clearing the field brings the
        // others back.
        runUntil(() -> books().size() == 1);
        assertEquals(Arrays.asList("SBR1"), books());
        ((EditText) activity.findViewById(R.id.search_field)).setText("");
        runUntil(() -> books().size() > 1);

        // Called for its layout, so that child 0, the header, exists to be clicked.
        row("SBR1");
        shelf().getChildAt(0).findViewById(R.id.actionButton_resizable_text).performClick(); // the header: categories
        PopupWindow categories = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        GridView grid = categories.getContentView().findViewById(R.id.headerView);
        // Finds the tile whose ContentValues id is "2"; the click below passes a null view and
        // gives only the position to the grid's listener.
        int position = -1;
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if ("2".equals(((ContentValues) grid.getAdapter().getItem(i)).getAsString("id"))) position = i;
        }
        grid.performItemClick(null, position, position);
        runUntil(() -> books().size() == 1);
        assertEquals(Arrays.asList("CDTE"), books());
    }

    /** The category popup shows each category's icon from the publisher's site; its first tile, "All books", lists every book again. */
    @Test
    public void categoryTilesShowTheirIconsAndTheFirstShowsAllBooks() throws Exception {
        server.putVolume("CDTE", "Daf Yomi", "2");
        startApp(2);
        GridView grid = openCategories();
        // The first tile, id "APP", is the "All books" tile.
        assertEquals("APP", ((ContentValues) grid.getAdapter().getItem(0)).getAsString("id"));
        assertEquals(3, grid.getChildCount());
        // Tile icons load asynchronously, so the test waits for all three drawables before
        // asserting.
        runUntil(() -> ((ImageView) grid.getChildAt(0)).getDrawable() != null && ((ImageView) grid.getChildAt(1)).getDrawable() != null
                && ((ImageView) grid.getChildAt(2)).getDrawable() != null);
        for (int i = 0; i < 3; i++) assertNotNull("tile " + i, ((ImageView) grid.getChildAt(i)).getDrawable());

        // Tile 2 holds CDTE's category, so only CDTE remains on the shelf.
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        runUntil(() -> books().size() == 1);
        assertEquals(Arrays.asList("CDTE"), books());
        GridView again = openCategories();
        // The "All books" tile brings both books back.
        again.performItemClick(again.getChildAt(0), 0, 0);
        runUntil(() -> books().size() == 2);
        assertEquals(2, books().size());
    }

    /** Taps the shelf's header and lays out the category popup it opens. */
    private GridView openCategories() {
        // Laying out the shelf creates its header child. The grid is laid out too, so getChildAt
        // returns its tiles.
        PanelsTest.layOut(shelf());
        shelf().getChildAt(0).findViewById(R.id.actionButton_resizable_text).performClick();
        // The popup is found as the latest one recorded by the application's shadow.
        GridView grid = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.headerView);
        PanelsTest.layOut(grid);
        return grid;
    }

    @Test
    public void sortsByTheChosenOrder() throws Exception {
        server.putVolume("CDTE", "Daf Yomi", "1", "tractate_name", "Avodah Zarah"); // its title after Berachos', its tractate before
        startApp(2);
        sortBy("Title");
        // Both the stored sort and the first sku are waited on, since the list reorders after the
        // sort value changes: "Title" stores 1, "Tractate" 2.
        runUntil(() -> AppState.getLibrarySort() == 1 && books().get(0).equals("SBR1"));
        assertEquals("by title", Arrays.asList("SBR1", "CDTE"), books());
        sortBy("Tractate");
        runUntil(() -> AppState.getLibrarySort() == 2 && books().get(0).equals("CDTE"));
        assertEquals("by tractate", Arrays.asList("CDTE", "SBR1"), books());
    }

    /** Picks the sort dialog's choice with that label. */
    private void sortBy(String label) {
        activity.findViewById(R.id.header_sort).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        int choice = -1;
        // The choice's index is found by comparing labels, not by a fixed position.
        for (int i = 0; i < dialog.getListView().getCount(); i++) {
            if (label.equals(dialog.getListView().getItemAtPosition(i).toString())) choice = i;
        }
        dialog.getListView().setItemChecked(choice, true);
        // Checking an item only selects it; the positive button applies it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** The header's "Delete…" shows each row's "Delete book", which takes the book and its downloaded pages off the shelf. */
    @Test
    public void deleteButtonDeletesABooksPages() throws Exception {
        // On Wi-Fi the download runs without the mobile data prompt.
        MainActivityTest.onWifi();
        startApp(2);
        activity.startDownloadService(8, "SBR1");
        runUntil(() -> ReaderTest.downloadedPages(activity, "SBR1") == 3 && DownloadService.getQueueSize() == 0);
        // The same button toggles delete mode. Its text reads "Delete…" outside the mode and
        // "Done" inside it, and the mode shows each row's action button.
        Button delete = activity.findViewById(R.id.action_filter);
        assertEquals("Delete…", delete.getText().toString());
        delete.performClick();
        runUntil(() -> row("SBR1").findViewById(R.id.actionButton_media_item).getVisibility() == View.VISIBLE);
        assertEquals("Done", delete.getText().toString());
        assertEquals("Delete book", ((TextView) row("SBR1").findViewById(R.id.actionButton_media_item)).getText().toString());
        tap(row("SBR1"), row("SBR1").findViewById(R.id.actionButton_media_item));
        runUntil(() -> !books().contains("SBR1") && DownloadService.getQueueSize() == 0);
        assertEquals(Arrays.asList("CDTE"), books());
        // A null date means no file record is left for the book's first page.
        assertNull("its pages deleted", fileDate("tal-bav-eng-berachos-003a.xml"));
    }

    @Test
    public void reordersByDrag() throws Exception {
        startApp(2);
        // Called for its layout, so the adapter's items are bound.
        row("SBR1");
        FlexibleAdapter<?> adapter = (FlexibleAdapter<?>) shelf().getAdapter();
        List<String> before = books();
        // Positions 1 and 2 are the two books after the header at 0; the move swaps them, and the
        // store must hold the swapped order.
        assertTrue(adapter.moveItem(1, 2));
        List<String> stored = new ArrayList<>();
        // The stored book list, read back in the order LibraryDataStore returns it.
        for (Object row : LibraryDataStore.getBookList(activity, null, null)) stored.add(((ContentValues) row).getAsString("sku"));
        assertEquals(Arrays.asList(before.get(1), before.get(0)), stored);
    }

    @Test
    public void updateAllFetchesTheNewEditionOfABooksPages() throws Exception {
        String edition = downloadBerachosThenPublishANewEdition();
        // Update all: the new edition's date reaches the page record once the queue drains.
        activity.findViewById(R.id.action_update).performClick();
        runUntil(() -> edition.equals(fileDate("tal-bav-eng-berachos-003a.xml")) && DownloadService.getQueueSize() == 0);
        assertEquals(edition, fileDate("tal-bav-eng-berachos-003a.xml"));
        // fileUpdates, the count of pages left to fetch, returns to 0.
        assertEquals("nothing left to update", 0, item("SBR1").book.fileUpdates);
    }

    /** Update all finds a new edition of a book outside the subscription: its row counts the pages, and Sync fetches them. */
    @Test
    public void updateAllCountsANewEditionAndSyncFetchesIt() throws Exception {
        MainActivityTest.onWifi(); // a bought book downloads whole
        startApp(2);
        activity.startService(new Intent(activity, DownloadService.class).putExtra("action", 1).putExtra("data", "SID1")); // bought
        runUntil(() -> ReaderTest.downloadedPages(activity, "SID1") == 1 && DownloadService.getQueueSize() == 0 && books().contains("SID1"));
        // The book's pages get a new edition on the server; its date is what the downloaded page
        // must end with.
        String edition = server.touchPages("SID1");
        activity.findViewById(R.id.action_update).performClick();
        // Update all only counts the new page. The row shows "1" and Sync becomes enabled, but
        // nothing is fetched until Sync is clicked.
        runUntil(() -> "1".equals(count("SID1")) && activity.findViewById(R.id.action_sync).isEnabled());
        assertEquals("the row counts the new page", "1", count("SID1"));
        assertTrue(activity.findViewById(R.id.action_sync).isEnabled());
        activity.findViewById(R.id.action_sync).performClick();
        // the download service stops itself once its work is done: a bought book's late steps then stay in this test
        runUntil(() -> edition.equals(fileDate("sid1-eng-1.xml")) && DownloadService.getQueueSize() == 0 && !DownloadService.running);
        assertEquals(edition, fileDate("sid1-eng-1.xml"));
    }

    /** On mobile data a bought book's download asks first, as the first start's does; after Resume its pages download. */
    @Test
    public void downloadOnMobileDataAsksThenResumes() throws Exception {
        startApp(2);
        answerMobileDataPrompt(AlertDialog.BUTTON_NEGATIVE); // the first start's
        // The store reports the product as paid for the purchase launched below; reset runs in
        // finally whether or not the purchase step fails.
        BillingClient.StandInStore.markPaid("com.dormedex.digitallibrary.sid1");
        try {
            new EcosystemBillingDelegate(activity).launchPurchase("SID1", "volume", 0);
            // The purchase's download raises a second mobile data prompt, answered with the
            // positive button.
            answerMobileDataPrompt(AlertDialog.BUTTON_POSITIVE); // Resume
        } finally {
            BillingClient.StandInStore.reset();
        }
        runUntil(() -> ReaderTest.downloadedPages(activity, "SID1") == 1 && DownloadService.getQueueSize() == 0 && !DownloadService.running);
        assertEquals(1, ReaderTest.downloadedPages(activity, "SID1"));
    }

    /** The count of pages to fetch that a book's row shows, or "" when it shows none. */
    private String count(String sku) {
        TextView count = row(sku).findViewById(R.id.detailText);
        // A hidden count gives "" rather than a stale text.
        return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "";
    }

    private void answerMobileDataPrompt(int button) throws InterruptedException {
        String title = activity.getString(R.string.download_connection_title);
        // Only a showing dialog with the connection title counts, so other dialogs are ignored.
        runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        prompt.getButton(button).performClick();
        // Waiting until this prompt closes makes a later call find a new prompt, not this one
        // again.
        runUntil(() -> !prompt.isShowing());
    }

    /** Starts the app, downloads SBR1's pages, then has the server publish a new edition of them; returns its date. */
    private String downloadBerachosThenPublishANewEdition() throws InterruptedException {
        startApp(2);
        activity.startDownloadService(8, "SBR1");
        runUntil(() -> ReaderTest.downloadedPages(activity, "SBR1") == 3 && DownloadService.getQueueSize() == 0);
        // The pages are already downloaded, so the new edition leaves the book with pages to
        // update.
        return server.touchPages("SBR1");
    }

    private String fileDate(String filename) {
        // Null when the store has no record for that file; a record's date_modified is the edition
        // its page came from.
        LibraryDataStore.FileRecord file = LibraryDataStore.loadFileRecord(activity, filename, false, true, true, false);
        return file == null ? null : file.fileRow.getAsString("date_modified");
    }

    @Test
    public void downloadedBookOpensInTheReader() throws Exception {
        startApp(2);
        // performClick skips the touch path; the count button starts the download.
        row("SBR1").findViewById(R.id.secondaryButton_media_item).performClick(); // the count: download
        runUntil(() -> ReaderTest.downloadedPages(activity, "SBR1") == 3 && DownloadService.getQueueSize() == 0);
        assertEquals(3, ReaderTest.downloadedPages(activity, "SBR1"));
        // The type decides that update all syncs the book's page dates.
        assertEquals("stored as a volume, whose page dates the update syncs", "volume", item("SBR1").book.type);
        row("SBR1").findViewById(R.id.thumbnail).performClick();
        runUntil(() -> activity.getContainerFragment() instanceof ReaderFragment);
        assertTrue(activity.getContainerFragment() instanceof ReaderFragment);
        assertEquals("SBR1", AppState.getCurrentSku());
    }

    /** A bought volume comes to the service as action 1, whose volume info step fetches its pages (the first 20); it opens. */
    @Test
    public void boughtBookDownloadsAndOpens() throws Exception {
        startApp(2);
        BillingClient.StandInStore.markPaid("com.dormedex.digitallibrary.sbr1");
        try {
            new EcosystemBillingDelegate(activity).launchPurchase("SBR1", "volume", 0);
            // The wait sits inside try, so the paid mark stays in place until the purchase's
            // download is done.
            runUntil(() -> ReaderTest.downloadedPages(activity, "SBR1") == 3 && DownloadService.getQueueSize() == 0);
        } finally {
            BillingClient.StandInStore.reset();
        }
        assertEquals(3, ReaderTest.downloadedPages(activity, "SBR1"));
        row("SBR1").findViewById(R.id.thumbnail).performClick();
        runUntil(() -> activity.getContainerFragment() instanceof ReaderFragment);
        assertTrue(activity.getContainerFragment() instanceof ReaderFragment);
    }

    @Test
    public void bookWithoutAccessIsGreyedAndTheStoreIsOffered() throws Exception {
        // The rental's end already lies in the past, so the book loses access once the server
        // check brings it.
        server.rent("SID1", "2020-01-01 00:00:00"); // a subscription whose rental has lapsed
        startApp(2);
        // the store's purchase of a subscription (purchase type 3) comes to the service as action 1
        activity.startService(new Intent(activity, DownloadService.class).putExtra("action", 1).putExtra("data", "SID1").putExtra("purchaseType", 3));
        runUntil(() -> books().contains("SID1") && DownloadService.getQueueSize() == 0);
        activity.startDownloadService(9, null); // the server check brings the lapsed rental
        // Access is read from the store, so the wait ends only after the check has been saved.
        runUntil(() -> !LibraryDataStore.hasAccessToBook(activity, "SID1") && DownloadService.getQueueSize() == 0);
        View subscription = row("SID1");
        assertFalse(LibraryDataStore.hasAccessToBook(activity, "SID1"));
        // A book without access is drawn at half alpha but keeps its content visible, while a book
        // with access stays fully opaque.
        assertEquals(0.5f, subscription.findViewById(R.id.thumbnail).getAlpha(), 0.01f);
        assertEquals(View.VISIBLE, subscription.findViewById(R.id.contentLayout).getVisibility());
        assertEquals(1f, row("SBR1").findViewById(R.id.thumbnail).getAlpha(), 0.01f);

        // The header's nav button opens the store, a WebView loading the server's store page.
        activity.findViewById(R.id.header_nav).performClick();
        runUntil(() -> activity.getContainerFragment() instanceof StoreFragment);
        WebView store = (WebView) ((StoreFragment) activity.getContainerFragment()).getView();
        assertEquals(server.libraryUrl() + "store.php", shadowOf(store).getLastLoadedUrl());
    }

    @Test
    public void bookSplashShowsCoverTitleAndDedication() throws Exception {
        // The sponsor text holds a <br>; the splash splits it into the footer and the footer's
        // extra line.
        server.putVolume("SBR1", "Berachos Volume 1", "1", "tractate_sponsor_long", "Dedicated by the Cohen family<br>in memory of their parents");
        startApp(2);
        activity.openBook("SBR1");
        // The splash fills its texts asynchronously, so the checks wait for the subtitle.
        runUntil(() -> activity.subtitleView.getText().length() > 0);
        assertEquals("TRACTATE BERACHOS - 1", activity.subtitleView.getText().toString());
        assertEquals("\u05de\u05e1\u05db\u05ea \u05d1\u05e8\u05db\u05d5\u05ea", activity.titleView.getText().toString());
        assertEquals("Dedicated by the Cohen family", activity.footerView.getText().toString());
        assertEquals("in memory of their parents", activity.footerExtraView.getText().toString());
        assertEquals(R.drawable.logo_portrait_english, shadowOf(activity.logoImage.getDrawable()).getCreatedFromResId());
        assertEquals("the splash shows", View.VISIBLE, activity.overlayContainer.getVisibility());
        // The splash then hides itself without any input.
        runUntil(() -> activity.overlayContainer.getVisibility() == View.GONE);
        assertEquals("then goes", View.GONE, activity.overlayContainer.getVisibility());
    }
}
