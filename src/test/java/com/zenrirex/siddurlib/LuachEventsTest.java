/*
 * Drives the luach screens of a SiddurTestHost against a StandInServer that is started fresh for
 * each test. setUp registers an account and stores its token, so every later CloudSync call is
 * made as that user. Each test opens fragments on the host, works their menus, views and dialogs,
 * and idles the main looper. Where the outcome depends on background work or the server, it polls
 * through SiddurTesting.waitFor. Helpers read back what the screens show (the picked day's list,
 * the agenda rows) and what the server holds (lifecycle events), so each check compares the UI
 * with the server's data.
 */
package com.zenrirex.siddurlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.kosherjava.zmanim.hebrewcalendar.JewishDate;
import com.zenrirex.jewishutil.CustomHebrewDatePicker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.sync.CloudSync;
import app.sync.HttpRequest;
import com.zenrirex.web.RequestParams;
import stubs.server.StandInServer;

/**
 * The luach's own events against the stand-in server: a yahrzeit for a Hebrew date shows on its
 * day the next year and in the agenda, is edited, deleted and synced; a week's e-mail export holds
 * its events; the subscription screen copies the iCal link.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LuachEventsTest {
    /**
     * A new server for each test, stopped in tearDown, so no events carry over from one test to
     * the next.
     */
    private StandInServer server;
    private SiddurTestHost host;

    /**
     * Registration is asynchronous: its callback stores the token and sets done, a one-element
     * array because a lambda can only capture effectively final locals; waitFor holds the test
     * until then, so no test body runs without a token.
     */
    @Before
    public void setUp() throws Exception {
        server = new StandInServer().start();
        host = SiddurTesting.startHost(server);
        final boolean[] done = {false};
        CloudSync.register(host, "luach@example.org", "pw", r -> {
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

    /**
     * Idles first so pending fragment transactions commit before the container fragment is read;
     * the cast throws if the shown fragment is not a BaseScreenFragment.
     */
    private BaseScreenFragment shown() {
        ShadowLooper.idleMainLooper();
        return (BaseScreenFragment) host.getContainerFragment();
    }

    /**
     * Depth-first search that returns the root itself if it matches, otherwise the first match in
     * child order, or null if none; callers use the result directly, so a missing view ends in a
     * NullPointerException.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Opens the luach and picks a day with its date picker dialog (Gregorian fields, month 0-based). */
    static ScheduleFragment openLuachAt(SiddurTestHost host, Calendar day) {
        host.openFragmentClass(SiddurTestHost.CONTAINER_ID, ScheduleFragment.class, new Bundle());
        ShadowLooper.idleMainLooper();
        ScheduleFragment luach = (ScheduleFragment) host.getContainerFragment();
        // Choosing the date menu item opens the picker dialog, which is then taken as the latest
        // dialog shown.
        luach.onOptionsItemSelected(new RoboMenuItem(R.id.menu_date));
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // Takes Calendar's own fields, so 10 March 2025 is passed as (2025, 2, 10).
        find(dialog.getWindow().getDecorView(), CustomHebrewDatePicker.class)
                .setDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // Confirming the picker moves the luach to that day; the same fragment instance is
        // returned for dayList.
        clickPositive(dialog);
        return luach;
    }

    /** The titles in the selected day's list of the luach's current month page. */
    static List<String> dayList(ScheduleFragment luach, Calendar day) {
        ViewPager pager = luach.getView().findViewById(R.id.pager);
        List<String> titles = new ArrayList<>();
        SiddurTesting.waitFor("the day's list", () -> {
            // Cleared on each poll so that a retry does not add the titles twice.
            titles.clear();
            // Every child of the pager is scanned, because the pager keeps neighbouring month
            // pages as children and only the visible one's list counts.
            for (int i = 0; i < pager.getChildCount(); i++) {
                View page = pager.getChildAt(i);
                ListView list = page.findViewById(R.id.listView1);
                if (list == null || list.getVisibility() != View.VISIBLE) continue;
                ListAdapter adapter = list.getAdapter();
                // after the list's header (the month grid) and the day's own date row
                for (int j = list.getHeaderViewsCount() + 1; j < adapter.getCount(); j++) {
                    Object item = adapter.getItem(j);
                    // Only dated CalendarEvent items on the requested day are kept; items of other
                    // types and undated rows are skipped.
                    if (item instanceof DayCell.CalendarEvent && ((DayCell.CalendarEvent) item).date != null
                            && sameDay(((DayCell.CalendarEvent) item).date, day)) {
                        titles.add(((DayCell.CalendarEvent) item).title);
                    }
                }
            }
            // Returns true only once at least one title is found, so for a day with no events
            // waitFor keeps polling.
            return !titles.isEmpty();
        });
        return titles;
    }

    /**
     * Compares the year and the day of the year in the default time zone, so an event at any hour
     * of that day matches.
     */
    private static boolean sameDay(java.util.Date date, Calendar day) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(Calendar.YEAR) == day.get(Calendar.YEAR) && c.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR);
    }

    private JSONArray serverEvents() {
        // A synchronous call; the assertion makes a failed request fail the test instead of
        // reading as an empty list.
        HttpRequest.ApiResponse reply = CloudSync.callApiSync(host, "get_lifecycle_events", new RequestParams());
        assertFalse(reply.isError());
        return reply.getJsonArray();
    }

    /**
     * Returns the first event whose is_deleted is neither "Y" nor "true", or null when there are
     * none, so a row the server still keeps as deleted counts as gone.
     */
    private static JSONObject live(JSONArray events) {
        for (int i = 0; i < events.length(); i++) {
            JSONObject e = events.optJSONObject(i);
            if (!"Y".equals(e.optString("is_deleted")) && !"true".equals(e.optString("is_deleted"))) return e;
        }
        return null;
    }

    private void saveWithName(String name, Calendar gregorian) {
        BaseScreenFragment edit = shown();
        assertTrue(edit instanceof LuachEventEditFragment);
        ((EditText) edit.getView().findViewById(R.id.editText_name)).setText(name);
        ((RadioButton) edit.getView().findViewById(R.id.radioButton_type_yahrzeit)).setChecked(true);
        // A null date leaves the picker as it is, so an edit changes only the name.
        if (gregorian != null) {
            find(edit.getView(), CustomHebrewDatePicker.class).setDate(gregorian.get(Calendar.YEAR),
                    gregorian.get(Calendar.MONTH), gregorian.get(Calendar.DAY_OF_MONTH));
        }
        // Saving through the done item; the idle lets the save's main-thread work run before the
        // caller checks anything.
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.menu_done));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void yahrzeitShowsNextYearInTheLuachAndAgendaIsEditedDeletedAndSynced() {
        // A Hebrew date about six weeks ahead, a year ago: its next anniversary lies in the coming weeks.
        Calendar ahead = Calendar.getInstance();
        ahead.add(Calendar.DAY_OF_MONTH, 40);
        JewishDate next = new JewishDate(ahead);
        // Month numbers from ADAR upward are Adar and Adar II; moving sixty days further takes the
        // date past them, so the same month exists in both years.
        if (next.getJewishMonth() >= JewishDate.ADAR) {   // keep clear of Adar I/II
            ahead.add(Calendar.DAY_OF_MONTH, 60);
            next = new JewishDate(ahead);
        }
        // The same month one year earlier, with the day capped at 28 so that it exists in that
        // year: from 30 Cheshvan, a month that can have 29 days, it becomes 28 Cheshvan of the
        // year before.
        JewishDate passing = new JewishDate(next.getJewishYear() - 1, next.getJewishMonth(), Math.min(next.getJewishDayOfMonth(), 28));
        // The cap moves the anniversary at most two days before next, so it is still weeks ahead
        // of today.
        JewishDate anniversary = new JewishDate(next.getJewishYear(), passing.getJewishMonth(), passing.getJewishDayOfMonth());
        Calendar day = anniversary.getGregorianCalendar();

        host.openFragmentClass(SiddurTestHost.CONTAINER_ID, ScheduleFragment.class, new Bundle());
        // The add item opens the edit screen that saveWithName fills in.
        shown().onOptionsItemSelected(new RoboMenuItem(R.id.menu_add));
        saveWithName("Avraham ben Yitzchak", passing.getGregorianCalendar());

        // The save syncs in the background; the test waits until the server reports a live event.
        SiddurTesting.waitFor("created on the server", () -> live(serverEvents()) != null);
        assertEquals("Avraham ben Yitzchak", live(serverEvents()).optString("name"));

        // on its day next year, one year on
        ScheduleFragment luach = openLuachAt(host, day);
        // The title carries the count of years since the date, with the app's abbreviation;
        // dayList is called a second time only to build the failure message.
        assertTrue(dayList(luach, day).toString(), dayList(luach, day).contains(
                "Avraham ben Yitzchak (1 " + host.getString(R.string.yr_abv) + ")"));

        // in the agenda, and edited from there
        host.openFragmentClass(SiddurTestHost.CONTAINER_ID, AgendaFragment.class, new Bundle());
        ListView agenda = ((com.zenrirex.widget.StickyDragListView) shown().getView().findViewById(R.id.listView)).getWrappedList();
        SiddurTesting.waitFor("agenda", () -> agenda.getAdapter() != null && agendaRow(agenda, "Avraham") >= 0);
        // agendaRow gives a position without headers, and performItemClick wants one with them, so
        // the header count is added back.
        agenda.performItemClick(null, agendaRow(agenda, "Avraham") + agenda.getHeaderViewsCount(), 0);
        saveWithName("Avraham ben Yitzchak z\"l", null);
        SiddurTesting.waitFor("edit synced", () -> "Avraham ben Yitzchak z\"l".equals(live(serverEvents()).optString("name")));

        // deleted from the list of events
        host.openFragmentClass(SiddurTestHost.CONTAINER_ID, AgendaFragment.class, new Bundle());
        ListView agenda2 = ((com.zenrirex.widget.StickyDragListView) shown().getView().findViewById(R.id.listView)).getWrappedList();
        SiddurTesting.waitFor("agenda", () -> agenda2.getAdapter() != null && agendaRow(agenda2, "Avraham") >= 0);
        agenda2.performItemClick(null, agendaRow(agenda2, "Avraham") + agenda2.getHeaderViewsCount(), 0);
        shown().onOptionsItemSelected(new RoboMenuItem(R.id.menu_delete));
        // Deleting asks for confirmation first, and clickPositive gives it.
        clickPositive(ShadowDialog.getLatestDialog());
        SiddurTesting.waitFor("delete synced", () -> live(serverEvents()) == null);
    }

    /**
     * Works on both the AppCompat and the framework AlertDialog; any other dialog type fails the
     * cast. The idle runs what the button's handler posts.
     */
    static void clickPositive(android.app.Dialog dialog) {
        if (dialog instanceof AlertDialog) {
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        ShadowLooper.idleMainLooper();
    }

    private static int agendaRow(ListView agenda, String name) {
        ListAdapter adapter = agenda.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Matches on the start of the item's string form and takes the first match; the header
            // count is subtracted so the caller can add it back, and -1 means no match.
            if (item != null && String.valueOf(item).startsWith(name)) return i - agenda.getHeaderViewsCount();
        }
        return -1;
    }

    @Test
    public void weekExportByEmailHoldsItsEvents() {
        Calendar day = Calendar.getInstance();
        day.set(2025, Calendar.MARCH, 10);   // the week of Purim 5785 (Friday 14 March)
        ScheduleFragment luach = openLuachAt(host, day);
        // Waits until the month page shows its events before the export starts.
        dayList(luach, day);
        luach.onOptionsItemSelected(new RoboMenuItem(R.id.menu_export_to_email));
        android.app.Dialog sheet = ShadowDialog.getLatestDialog();
        ListView choices = sheet.findViewById(android.R.id.list);
        // The second choice of the sheet; the checks below show that the body covers the seven
        // days from Monday 10 to Sunday 16 March.
        choices.performItemClick(null, 1, 1);
        SiddurTesting.waitFor("the e-mail", () -> shadowOf(host).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(host).getNextStartedActivity();
        // The app starts a chooser, and the e-mail intent sits inside it under EXTRA_INTENT, with
        // the body in EXTRA_TEXT.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String body = email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        assertTrue(body, body.contains("Purim"));
        assertTrue(body, body.contains("Mon Mar 10 2025"));
        assertTrue(body, body.contains("Sun Mar 16 2025"));
        // The absence of the 17th shows that the range stops at the end of the week.
        assertFalse(body, body.contains("Mar 17 2025"));
    }

    /** Leaving the luach, or its list of events, before its export is built: no e-mail, and the host is not left busy. */
    @Test
    public void leavingTheLuachDuringAnExportSendsNothing() {
        Calendar day = Calendar.getInstance();
        day.set(2025, Calendar.MARCH, 10);
        ScheduleFragment luach = openLuachAt(host, day);
        dayList(luach, day);
        luach.onOptionsItemSelected(new RoboMenuItem(R.id.menu_export_to_email));
        ListView choices = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        SiddurTesting.exportThenLeave(host, () -> {
            choices.performItemClick(null, 1, 1);
            // busy is true here, which shows the export was under way when the screen was left.
            assertTrue(host.busy);
        }, LuachSubscriptionFragment.class);
        // No activity was started, so the chooser for the e-mail was never launched.
        assertEquals(null, shadowOf(host).peekNextStartedActivity());
        assertFalse(host.busy);

        // A second round on the list of events, whose export shows the host's progress instead of
        // setting busy.
        host.openFragmentClass(SiddurTestHost.CONTAINER_ID, LuachEventsFragment.class, new Bundle());
        ShadowLooper.idleMainLooper();
        BaseScreenFragment events = (BaseScreenFragment) host.getContainerFragment();
        SiddurTesting.exportThenLeave(host, () -> {
            events.onOptionsItemSelected(new RoboMenuItem(R.id.menu_export_to_email));
            assertTrue(host.progress);
        }, LuachSubscriptionFragment.class);
        assertEquals(null, shadowOf(host).peekNextStartedActivity());
        assertFalse(host.progress);
    }

    @Test
    public void subscriptionCopiesTheICalLink() {
        host.openFragmentClass(SiddurTestHost.CONTAINER_ID, LuachSubscriptionFragment.class, new Bundle());
        shown().getView().findViewById(R.id.btn_subscribe).performClick();
        SiddurTesting.waitFor("the dialog", () -> ShadowDialog.getLatestDialog() != null);
        clickPositive(ShadowDialog.getLatestDialog());
        ClipboardManager clipboard = (ClipboardManager) host.getSystemService(Context.CLIPBOARD_SERVICE);
        String link = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // The siddur URL with exactly one slash at its end, then ical.php? and the short token: a
        // URL ending in /siddur becomes /siddur/ical.php? followed by the token.
        assertEquals((server.siddurUrl().endsWith("/") ? server.siddurUrl() : server.siddurUrl() + "/") + "ical.php?" + CloudSync.getShortToken(host), link);
        // Concatenating a null token would have given the text "null", so the token is also
        // checked to be present.
        assertNotNull(CloudSync.getShortToken(host));
    }
}
