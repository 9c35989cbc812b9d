package com.zenrirex.siddurlib;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Bundle;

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
        server = new StandInServer().start();
        host = SiddurTesting.startHost(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void opensOnThisMonthAndPagesToTheNext() {
        host.openFragmentClass(SiddurTestHost.CONTAINER_ID, ScheduleFragment.class, new Bundle());
        ShadowLooper.idleMainLooper();
        ScheduleFragment luach = (ScheduleFragment) host.getContainerFragment();
        ViewPager pager = luach.getView().findViewById(R.id.pager);
        TitlePageIndicator titles = luach.getView().findViewById(R.id.titles);

        SimpleDateFormat month = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
        Calendar now = Calendar.getInstance();
        assertEquals(month.format(now.getTime()), titles.getCenterTitle().toString());

        pager.setCurrentItem(pager.getCurrentItem() + 1);
        ShadowLooper.idleMainLooper();
        now.set(Calendar.DAY_OF_MONTH, 1);
        now.add(Calendar.MONTH, 1);
        assertEquals(month.format(now.getTime()), titles.getCenterTitle().toString());
    }
}
