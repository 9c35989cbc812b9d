/*
 * Drives the settings screens, the drawer's home rows and the database screen of a freshly started
 * MainActivity, against a new StandInServer per test. Its own runUntil turns each started service
 * intent into a DownloadService controller kept in services, and destroys them all when the app
 * stops a service, which the reset waits for. startApp waits for the shelf to fill before a test
 * acts. Tests then open screens, click the views they find and confirm dialogs, and check
 * preferences, the container fragment, AppState's page id and database rows. Teardown drains the
 * download queue, destroys the collected services and stops the server.
 */
package com.dormedex.digitallibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.data.LearningPlanHelper;
import app.data.LibraryDataStore;
import com.dormedex.digitallibrary.db.DB_Main;

import com.dormedex.digitallibrary.service.DownloadService;

import hebrew.calendar.DafYomiCalculator;
import hebrew.calendar.HebrewCalendarDate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import R.SessionManager;
import stubs.server.StandInServer;

/**
 * Settings, the drawer home and database maintenance, through the running app against the server
 * stand-in: the drawer's Daf Yomi row opens today's daf, a reset registers again and fills the shelf,
 * vacuum and clear history report.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = MainActivityTest.startStandIn(); // a new install: its own device session
    }

    /** Lets the downloads the test started finish and stops the services, so the next test starts clean. */
    @After
    public void stopServer() throws InterruptedException {
        // The queue is drained first, so no download still running is cut off when its service is
        // destroyed.
        runUntil(() -> DownloadService.getQueueSize() == 0);
        services.forEach(ServiceController::destroy);
        services.clear();
        server.stop();
    }

    /**
     * Shared by all tests, and emptied both in teardown and whenever runUntil sees a stop.
     */
    private static final List<ServiceController<DownloadService>> services = new ArrayList<>();

    /**
     * As MainActivityTest.runUntil: runs the main looper and the services the app starts until done;
     * and, as the system does, destroys them when the app stops them (a reset waits for that).
     */
    static void runUntil(BooleanSupplier done) throws InterruptedException {
        // It returns silently after the last wait even if done never held, so callers assert the
        // condition themselves.
        for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) { // a minute of waits
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            Intent service;
            // Each service started since the last pass is created and given one start command,
            // with flags 0 and startId 1.
            while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                services.add(Robolectric.buildService(DownloadService.class, service).create().startCommand(0, 1));
            }
            // Any one stop destroys every collected controller, not only the stopped service's,
            // and only one stop is taken per pass.
            if (shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService() != null) {
                services.forEach(ServiceController::destroy);
                services.clear();
            }
        }
    }

    /** Starts the app and waits for the first run to register and fill the shelf. */
    private static MainActivity startApp() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // More than one item is required before the shelf counts as filled by the first run.
        runUntil(() -> shelfSize(activity) > 1);
        assertTrue("the shelf lists the server's books", shelfSize(activity) > 1);
        return activity;
    }

    private static int shelfSize(MainActivity activity) {
        RecyclerView shelf = activity.findViewById(R.id.list_recycler);
        // Gives 0 while the list or its adapter is not there yet, so polling can start before the
        // library screen exists.
        return shelf == null || shelf.getAdapter() == null ? 0 : shelf.getAdapter().getItemCount();
    }

    private static SidebarPreferenceFragment.BaseSidebarPreferenceFragment openSettings(MainActivity activity, Class<?> page) throws InterruptedException {
        // The fragment argument names the settings page by its full class name, and the shown
        // fragment is then looked for in contentContainer.
        Bundle args = new Bundle();
        args.putString("fragment", page.getName());
        activity.openFragmentByClass(SidebarPreferenceFragment.class, args);
        // The lookup uses the framework FragmentManager, matching the android.app.Fragment the
        // page is read back as.
        runUntil(() -> activity.getFragmentManager().findFragmentById(R.id.contentContainer) != null);
        android.app.Fragment shown = activity.getFragmentManager().findFragmentById(R.id.contentContainer);
        assertTrue(shown instanceof SidebarPreferenceFragment.BaseSidebarPreferenceFragment);
        return (SidebarPreferenceFragment.BaseSidebarPreferenceFragment) shown;
    }

    /** Taps a list setting and picks the entry with the given value in its dialog, as a user does. */
    private static void choose(PreferenceScreen screen, ListPreference list, String value) {
        // Reached through reflection because the test cannot call it directly; it opens the list's
        // choices dialog.
        ReflectionHelpers.callInstanceMethod(list, "performClick", ClassParameter.from(PreferenceScreen.class, screen));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("the list setting opens its choices", dialog);
        // value must be one of the list's values; its index serves as the row position, the
        // clicked child and the item id.
        int index = list.findIndexOfValue(value);
        dialog.getListView().performItemClick(dialog.getListView().getChildAt(index), index, index);
        dialog.dismiss(); // ListPreference posts its dismiss to the dialog's window, which never runs here

        // Runs what the click posted to the main looper before the caller reads the summary or the
        // setting.
        ShadowLooper.idleMainLooper();
    }

    /** Answers the confirm dialog the last button opened with its positive button. */
    private static void confirm() {
        // Idling first lets the dialog the button opened be shown before it is looked up as the
        // latest one.
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles again so the work the positive button posted starts before the caller checks the
        // screen.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Depth-first search that returns the view itself if it has a click listener, otherwise the
     * first such descendant, or null when none has one.
     */
    private static View clickable(View view) {
        if (view.hasOnClickListeners()) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = clickable(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static boolean showsText(View view, String text) {
        // The text must match exactly, not as a substring.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    @Test
    public void textSizeChosenInSettingsReachesTheReaderAndSurvivesARestart() throws Exception {
        MainActivity activity = startApp();
        SidebarPreferenceFragment.BaseSidebarPreferenceFragment page = openSettings(activity, SidebarPreferenceFragment.TalmudReadingFragment.class);
        ListPreference textSize = (ListPreference) page.findPreference(activity.getString(R.string.preference_text_font_size));

        choose(page.getPreferenceScreen(), textSize, "130");

        assertEquals("the summary shows the choice", "130%", textSize.getSummary().toString());
        // the reader's page zoom (VilnaPagingWebView) reads the setting this way
        assertEquals(130, PreferenceUtils.getPrefIntFromString(activity, R.string.preference_text_font_size));

        // A second activity in the same test must read the saved value, as the app would after a
        // restart.
        MainActivity restarted = startApp();
        assertEquals(130, PreferenceUtils.getPrefIntFromString(restarted, R.string.preference_text_font_size));
        ListPreference again = (ListPreference) openSettings(restarted, SidebarPreferenceFragment.TalmudReadingFragment.class)
                .findPreference(restarted.getString(R.string.preference_text_font_size));
        assertEquals("130%", again.getSummary().toString());
    }

    @Test
    public void drawerDafYomiRowOpensTodaysDaf() throws Exception {
        MainActivity activity = startApp();
        LinearLayout rows = activity.findViewById(R.id.sidebarContentLayout);
        // The drawer's rows are added after start-up, so the wait comes first; row 0 is the Daf
        // Yomi row.
        runUntil(() -> rows.getChildCount() > 0);
        View dafRow = rows.getChildAt(0);
        assertTrue(showsText(dafRow, activity.getString(R.string.label_daf_yomi)));

        DafYomiCalculator calc = new DafYomiCalculator();
        calc.setCalendar(new HebrewCalendarDate());
        // getDafYomi gives the tractate, a space, then the daf number. The last word is the daf
        // and everything before the last space is the tractate, so "Bava Kamma 12" gives tractate
        // "Bava Kamma" and daf 12.
        String[] today = calc.getDafYomi().split(" ");
        String tractate = calc.getDafYomi().substring(0, calc.getDafYomi().lastIndexOf(' '));
        // The daf is padded to three digits and the amud is always a, so with tractate key k, daf
        // 5 gives tal-bav-eng-k-005a.
        String todaysFile = String.format("tal-bav-eng-%s-%03da", calc.getTractateKey(tractate),
                Integer.parseInt(today[today.length - 1]));
        // the tractate in English, then in Hebrew with the daf in Hebrew letters
        assertTrue(showsText(dafRow, calc.getDafYomi() + " - " + calc.formatDaf(calc.getTractateKey(tractate)) + " "
                + HebrewCalendarDate.formatHebrewYearPlain(Integer.parseInt(today[today.length - 1]))));

        // the stand-in's library lacks today's daf: the row offers it in the store
        clickable(dafRow).performClick();
        runUntil(() -> activity.getContainerFragment() instanceof StoreFragment);
        assertTrue(activity.getContainerFragment() instanceof StoreFragment);
        assertEquals("store-daf.php?id=" + todaysFile,
                ((StoreFragment) activity.getContainerFragment()).getArguments().getString(StoreFragment.ARG_KEY_URL));

        // once the library holds today's daf (the server's first page stands in for it), the row opens it
        String pageId = LibraryDataStore.getPageIdByFilename(activity, "tal-bav-eng-berachos-002a.xml");
        // The first page's row gets today's file name, so the daf row can find it by filename.
        ContentValues values = new ContentValues();
        values.put("filename", todaysFile + ".xml");
        activity.getContentResolver().update(DB_Main.DormedexTable.pages.getUri(), values, "id = ?", new String[]{pageId});
        clickable(dafRow).performClick();
        runUntil(() -> activity.getContainerFragment() instanceof ReaderFragment);
        assertTrue(activity.getContainerFragment() instanceof ReaderFragment);
        assertEquals(pageId, app.data.AppState.getCurrentPageId());
    }

    /**
     * The drawer's Yerushalmi row ("This morning") offers today's Yerushalmi daf in the store while it is not on the
     * device, and opens it once it is (the server's first page stands in for it).
     */
    @Test
    public void drawerYerushalmiRowOpensTodaysDaf() throws Exception {
        MainActivity activity = startApp();
        LinearLayout rows = activity.findViewById(R.id.sidebarContentLayout);
        // Waits for at least two rows; row 1 is the Yerushalmi row.
        runUntil(() -> rows.getChildCount() > 1);
        View lessonRow = rows.getChildAt(1);
        assertTrue(showsText(lessonRow, activity.getString(R.string.label_this_morning)));

        DafYomiCalculator calc = new DafYomiCalculator();
        calc.setYerushalmi(true);
        calc.setCalendar(new HebrewCalendarDate());
        String daf = calc.getDafYomi();
        // This uses the same split as the Daf Yomi test, but with the tal-yer prefix and .xml
        // kept; the store URL check strips the suffix again.
        String todaysFile = String.format("tal-yer-eng-%s-%03da.xml", calc.getTractateKey(daf.substring(0, daf.lastIndexOf(' '))),
                Integer.parseInt(daf.substring(daf.lastIndexOf(' ') + 1)));
        clickable(lessonRow).performClick();
        runUntil(() -> activity.getContainerFragment() instanceof StoreFragment);
        assertEquals("store-daf.php?id=" + todaysFile.replace(".xml", ""),
                ((StoreFragment) activity.getContainerFragment()).getArguments().getString(StoreFragment.ARG_KEY_URL));

        String pageId = LibraryDataStore.getPageIdByFilename(activity, "tal-bav-eng-berachos-002a.xml");
        ContentValues values = new ContentValues();
        values.put("filename", todaysFile);
        activity.getContentResolver().update(DB_Main.DormedexTable.pages.getUri(), values, "id = ?", new String[]{pageId});
        clickable(lessonRow).performClick();
        runUntil(() -> activity.getContainerFragment() instanceof ReaderFragment);
        assertTrue(activity.getContainerFragment() instanceof ReaderFragment);
        assertEquals(pageId, app.data.AppState.getCurrentPageId());
    }

    /** A plan with a single amud due today: the drawer's plan row names it, and a tap opens it. */
    @Test
    public void drawerPlanRowNamesASingleItemDueToday() throws Exception {
        MainActivity first = startApp();
        LearningPlanHelper helper = MyApplication.fromContext(first).getDataHelper();
        ArrayList units = helper.buildKeyItems(new ArrayList<>(Arrays.asList(LearningPlanHelper.PlanRange.buildRange(first, "1"))));
        // The plan starts today, so its first amud, 2a, is the item due.
        helper.createFixedPlan("Berachos", "1", units, new Date(), null, new LearningPlanHelper.PlanUnit("1", "amud"),
                "[\"1\",\"2\",\"3\",\"4\",\"5\",\"6\",\"7\"]", false, "");

        MainActivity activity = startApp(); // the drawer's rows are built as the app starts
        LinearLayout rows = activity.findViewById(R.id.sidebarContentLayout);
        runUntil(() -> rows.getChildCount() > 2);
        View planRow = rows.getChildAt(2);
        assertTrue(showsText(planRow, activity.getString(R.string.label_todays_hometask)));
        // The row must show the amud's label in both forms labelOf gives, joined by " - ".
        assertTrue(showsText(planRow, helper.labelOf("tal-bav-eng-berachos-002a", false) + " - " + helper.labelOf("tal-bav-eng-berachos-002a", true)));
        clickable(planRow).performClick();
        // Any screen other than the library counts, because the test checks only that the tap
        // leaves it.
        runUntil(() -> !(activity.getContainerFragment() instanceof LibraryFragment));
        assertFalse(activity.getContainerFragment() instanceof LibraryFragment);
    }

    @Test
    public void resetRegistersAgainAndRefillsTheShelf() throws Exception {
        MainActivity activity = startApp();
        // The token is saved and then cleared, so the equality check after the reset shows the app
        // registered again and got that token back.
        String token = SessionManager.getToken();
        SessionManager.clearToken();
        activity.openFragmentByClass(SidebarDatabaseFragment.class, null);
        // The database screen's buttons exist only once its fragment view is created.
        runUntil(() -> activity.findViewById(R.id.cleanButton) != null);

        activity.findViewById(R.id.cleanButton).performClick();
        confirm();
        View overlay = activity.findViewById(R.id.databaseProgressOverlay);
        // The overlay is read right after confirm's idles, while the reset is still running.
        assertEquals(View.VISIBLE, overlay.getVisibility());

        // The reset is done when the overlay is hidden and the container is back on the library.
        runUntil(() -> overlay.getVisibility() == View.GONE && activity.getContainerFragment() instanceof LibraryFragment);
        assertEquals("the reset reports done", View.GONE, overlay.getVisibility());
        assertEquals("registered again with the server", token, SessionManager.getToken());
        assertTrue("the reset emptied the shelf", LibraryDataStore.getBookList(activity, null, null).isEmpty());
        activity.findViewById(R.id.action_update).performClick(); // update all brings the subscription back
        runUntil(() -> shelfSize(activity) > 1);
        assertTrue("the shelf fills again", shelfSize(activity) > 1);
    }

    @Test
    public void vacuumAndClearHistoryRunAndReport() throws Exception {
        MainActivity activity = startApp();
        // as the reader records a page it shows
        LibraryDataStore.addHistoryEntry(activity, new ReaderFragment(), LibraryDataStore.getPageIdByFilename(activity, "tal-bav-eng-berachos-002a.xml"), null, null, null, null, false);
        assertFalse(LibraryDataStore.getAllHistory(activity).isEmpty());

        activity.openFragmentByClass(SidebarDatabaseFragment.class, null);
        runUntil(() -> activity.findViewById(R.id.resetButton) != null);
        View overlay = activity.findViewById(R.id.databaseProgressOverlay);
        TextView status = activity.findViewById(R.id.databaseStatusText);

        // resetButton starts the task whose status is resettingDatabase, which the done message
        // calls the vacuum.
        activity.findViewById(R.id.resetButton).performClick();
        confirm();
        // confirm's idles have already run, so the status text can be read before waiting.
        assertEquals(activity.getString(R.string.resettingDatabase), status.getText().toString());
        runUntil(() -> overlay.getVisibility() == View.GONE);
        assertEquals("vacuum reports done", View.GONE, overlay.getVisibility());

        // reindexButton starts the task whose status is reindexingDatabase, and afterwards history
        // must be empty.
        activity.findViewById(R.id.reindexButton).performClick();
        confirm();
        assertEquals(activity.getString(R.string.reindexingDatabase), status.getText().toString());
        runUntil(() -> overlay.getVisibility() == View.GONE);
        assertEquals("clear history reports done", View.GONE, overlay.getVisibility());
        assertTrue("the history is gone", LibraryDataStore.getAllHistory(activity).isEmpty());
    }

    /** Once a maintenance task has finished, back leaves the database screen again. */
    @Test
    public void backLeavesTheDatabaseScreenAfterATask() throws Exception {
        MainActivity activity = startApp();
        activity.openFragmentByClass(SidebarDatabaseFragment.class, null);
        runUntil(() -> activity.findViewById(R.id.resetButton) != null);
        View overlay = activity.findViewById(R.id.databaseProgressOverlay);
        activity.findViewById(R.id.resetButton).performClick();
        confirm();
        runUntil(() -> overlay.getVisibility() == View.GONE);

        // Back is pressed only after the overlay hides, since the test checks leaving the screen
        // once a task has finished.
        activity.onBackPressed();
        runUntil(() -> !(activity.getContainerFragment() instanceof SidebarDatabaseFragment));
        assertFalse(activity.getContainerFragment() instanceof SidebarDatabaseFragment);
    }
}
