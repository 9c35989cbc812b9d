/*
 * Robolectric tests of ScheduleFragment, the luach, run against a StandInServer that is started
 * fresh before each test and stopped after it. Each test opens the screen in a SiddurTestHost and
 * idles the main looper so the pager and title indicator lay out. It then reads the centre title,
 * the visible day list's header row, or the strings returned by LuachEventsTest.dayList. Tests
 * that pick a date use fixed Gregorian dates, so their expected Hebrew date, parsha and daf are
 * known ahead of time.
 */
package com.zenrirex.siddurlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.viewpagerindicator.TitlePageIndicator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import stubs.server.StandInServer;

/** The luach opens on this month's page and pages to the next month. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LuachMonthTest {
    private StandInServer server;
    private SiddurTestHost host;

    @Before
    public void setUp() throws Exception {
        // A new server per test keeps anything posted in one test out of the next.
        server = new StandInServer().start();
        // startHost writes this server's URL into the preferences before the activity is built, so
        // the server must be started first.
        host = SiddurTesting.startHost(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void opensOnThisMonthAndPagesToTheNext() {
        host.openFragmentClass(SiddurTestHost.CONTAINER_ID, ScheduleFragment.class, new Bundle());
        // Lets the fragment transaction and the pager's first layout run before views are looked
        // up.
        ShadowLooper.idleMainLooper();
        ScheduleFragment luach = (ScheduleFragment) host.getContainerFragment();
        ViewPager pager = luach.getView().findViewById(R.id.pager);
        TitlePageIndicator titles = luach.getView().findViewById(R.id.titles);

        // The expected title uses the same pattern in the default locale, e.g. "March 2025" in an
        // English locale.
        SimpleDateFormat month = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
        Calendar now = Calendar.getInstance();
        assertEquals(month.format(now.getTime()), titles.getCenterTitle().toString());

        // Moving one page to the right must show the next month's title.
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        ShadowLooper.idleMainLooper();
        // Going to the 1st before adding a month keeps the add clear of end-of-month clamping,
        // e.g. 31 January plus one month.
        now.set(Calendar.DAY_OF_MONTH, 1);
        now.add(Calendar.MONTH, 1);
        assertEquals(month.format(now.getTime()), titles.getCenterTitle().toString());
    }

    /** The header row of the selected day's list: Hebrew month and year, then the Hebrew day. */
    private static String header(ScheduleFragment luach) {
        ViewPager pager = luach.getView().findViewById(R.id.pager);
        // The pager keeps neighbouring pages as children, so only a ListView that is visible is
        // taken as the shown day's list.
        for (int i = 0; i < pager.getChildCount(); i++) {
            ListView list = pager.getChildAt(i).findViewById(R.id.listView1);
            if (list == null || list.getVisibility() != View.VISIBLE) continue;
            // The list has header views, so its adapter is a HeaderViewListAdapter; index 0 of the
            // wrapped adapter is the date row, built fresh with no convertView.
            View row = ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getView(0, null, list);
            return ((TextView) row.findViewById(R.id.tv_date_hebrew)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.tv_heb_top)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.tv_date_secular)).getText();
        }
        // Null when no page shows a visible list; the callers' head.contains calls would then
        // throw a NullPointerException.
        return null;
    }

    @Test
    public void pickedMonthShowsHebrewDatesHolidaysAndParsha() {
        Calendar purim = Calendar.getInstance();
        // Calendar.set leaves the current time of day in place; only the date fields matter here.
        purim.set(2025, Calendar.MARCH, 14);   // 14 Adar 5785, a Friday
        ScheduleFragment luach = LuachEventsTest.openLuachAt(host, purim);
        TitlePageIndicator titles = luach.getView().findViewById(R.id.titles);
        assertEquals(new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(purim.getTime()),
                titles.getCenterTitle().toString());

        List<String> events = LuachEventsTest.dayList(luach, purim);
        String head = header(luach);
        // header joins the Hebrew date, tv_heb_top and the secular date with " | ", so each check
        // looks for a substring.
        assertTrue(head, head.contains("Adar") && head.contains("5785"));
        assertTrue(events.toString(), events.stream().anyMatch(e -> e.contains("Purim")));
        assertTrue(head, head.contains("Fri, Mar 14, 2025"));
        // Either transliteration of the parsha's name is accepted.
        assertTrue(events.toString(), events.stream().anyMatch(e -> e.contains("Tisa") || e.contains("Sisa")));
        // The daf must match exactly, as the list shows it.
        assertTrue(events.toString(), events.contains("Bavli: Sanhedrin 87"));
    }

    /** The second day of Shavuos 5786 is a Shabbat abroad only: the readings differ for a week. */
    @Test
    public void parshaFollowsTheInIsraelSetting() {
        Calendar shabbat = Calendar.getInstance();
        shabbat.set(2026, Calendar.MAY, 30);
        List<String> abroad = LuachEventsTest.dayList(LuachEventsTest.openLuachAt(host, shabbat), shabbat);
        assertTrue(abroad.toString(), abroad.stream().anyMatch(e -> e.startsWith("Nasso")));

        // commit writes the setting before the luach is opened again, and the luach is reopened so
        // it reads the new value.
        PreferenceManager.getDefaultSharedPreferences(host).edit().putBoolean("pref_inIsrael", true).commit();
        List<String> israel = LuachEventsTest.dayList(LuachEventsTest.openLuachAt(host, shabbat), shabbat);
        assertTrue(israel.toString(), israel.stream().anyMatch(e -> e.startsWith("Beha'aloscha")));
    }

    @Test
    public void dafRowAsksTheHostToOpenThatDaf() {
        // Every broadcast on the action is collected, so the size check below would also catch a
        // duplicate send.
        List<Intent> sent = new ArrayList<>();
        LocalBroadcastManager.getInstance(host).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        }, new IntentFilter("DRAMEBEX_EVENT"));
        Calendar day = Calendar.getInstance();
        day.set(2020, Calendar.JANUARY, 5);   // Berachos 2, the first daf of the 14th cycle
        ScheduleFragment luach = LuachEventsTest.openLuachAt(host, day);
        List<String> events = LuachEventsTest.dayList(luach, day);
        // The daf's index among the day's strings; the loop below turns it into a ListView
        // position.
        int row = events.indexOf("Bavli: Berachos 2");
        assertTrue(events.toString(), row >= 0);

        ViewPager pager = luach.getView().findViewById(R.id.pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            ListView list = pager.getChildAt(i).findViewById(R.id.listView1);
            // Position is header views + 1 + row: with one header view and row 3 it is 5. The
            // extra 1 skips the date row at wrapped index 0, because the day's events are taken to
            // follow that row.
            int position = list == null ? -1 : list.getHeaderViewsCount() + 1 + row;
            // Only a visible list whose item at that position is the same daf event gets clicked,
            // so the hidden neighbouring pages send nothing.
            if (list != null && list.getVisibility() == View.VISIBLE && position < list.getAdapter().getCount()
                    && list.getAdapter().getItem(position) instanceof DayCell.CalendarEvent
                    && "Bavli: Berachos 2".equals(((DayCell.CalendarEvent) list.getAdapter().getItem(position)).title)) {
                list.performItemClick(null, position, 0);
            }
        }
        // Lets the local broadcast be delivered before the count is checked.
        ShadowLooper.idleMainLooper();
        assertEquals(1, sent.size());
        assertEquals("daf_yomi_clicked", sent.get(0).getStringExtra("event"));
        assertEquals("Berachos 2", sent.get(0).getStringExtra("bavli"));
        assertEquals("bavli", sent.get(0).getStringExtra("talmudType"));
    }
}
