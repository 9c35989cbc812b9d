/*
 * Checks the date arithmetic of LearningPlanHelper. scheduleFixed lays units on study days at a
 * set pace, scheduleCycle produces whole Daf Yomi cycles, scheduleSpaced spreads units evenly
 * between two dates, and shiftDates moves unfinished portions. A Berachos range is assembled by
 * hand from getTractateList and buildSegments, then expanded by buildKeyItems into one unit per
 * amud. Each schedule is a list of Scheduled entries that carry the unit, its date string and its
 * part.
 */
package app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

/** The dates a plan's units fall on: a daf a day, the Daf Yomi cycle, spreading, adjusting. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LearningPlanScheduleTest {

    private static Date day(int y, int m, int d) {
        return new GregorianCalendar(y, m - 1, d).getTime();
    }

    private LearningPlanHelper bavli() {
        // The boolean picks the library: false gives a helper whose files start "tal-bav", true
        // one whose files start "tal-yer".
        return LearningPlanHelper.getInstance(RuntimeEnvironment.getApplication(), false);
    }

    private static LearningPlanHelper.PlanRange berachos(LearningPlanHelper helper, String from, String to) {
        LearningPlanHelper.PlanRange range = new LearningPlanHelper.PlanRange("1");
        // Berachos is taken to be the first entry of the tractate list. Start and end both point
        // to it, so the range stays within one tractate.
        HashMap<String, String> tractate = helper.getTractateList().get(0);
        range.startTractate = tractate;
        range.endTractate = tractate;
        // Segments are matched by key, such as "2a". A key that is never found leaves that end of
        // the range null.
        for (HashMap<String, String> seg : helper.buildSegments("berachos")) {
            if (seg.get("key").equals(from)) range.startItem = seg;
            if (seg.get("key").equals(to)) range.endItem = seg;
        }
        return range;
    }

    @Test
    public void tractateAtOneDafADayFallsOnConsecutiveStudyDays() {
        LearningPlanHelper helper = bavli();
        ArrayList<HashMap<String, String>> units = helper.buildKeyItems(new ArrayList<>(Arrays.asList(berachos(helper, "2a", "64b"))));
        assertEquals(126, units.size()); // dafim 2..64, two amudim each

        // every day from Sunday 4 January 2026: daf 2 that day, daf 64 on day 63
        ArrayList<LearningPlanHelper.Scheduled> all = helper.scheduleFixed(units, day(2026, 1, 4), new LearningPlanHelper.PlanUnit("1", "daf"), null);
        assertEquals("tal-bav-eng-berachos-002a", all.get(0).unit.get("fileName"));
        assertEquals("2026-01-04", all.get(0).date);
        assertEquals("2026-01-04", all.get(1).date);
        // At one daf a day two amudim share each date, so index 2, which is 3a, is the first unit
        // of the second day.
        assertEquals("2026-01-05", all.get(2).date);
        assertEquals("tal-bav-eng-berachos-064b", all.get(125).unit.get("fileName"));
        assertEquals("2026-03-07", all.get(125).date);

        // Sunday to Thursday only: daf 7 (the 6th) skips Friday and Shabbos to Sunday 11 January
        ArrayList<LearningPlanHelper.Scheduled> weekdays = helper.scheduleFixed(units, day(2026, 1, 4),
                new LearningPlanHelper.PlanUnit("1", "daf"), LearningPlanHelper.parseWeekdays("[\"1\",\"2\",\"3\",\"4\",\"5\"]"));
        // Worked example: dafim 2 to 6 fill the five study days of the first week at indices 0 to
        // 9. Index 10 is therefore the first unit after the two days the weekday list leaves out.
        assertEquals("2026-01-08", weekdays.get(8).date);   // daf 6, Thursday
        assertEquals("2026-01-11", weekdays.get(10).date);  // daf 7, Sunday

        // half an amud a day: each amud twice, one part a day
        ArrayList<LearningPlanHelper.Scheduled> half = helper.scheduleFixed(new ArrayList<>(units.subList(0, 2)), day(2026, 1, 4),
                new LearningPlanHelper.PlanUnit("1/2", "amud"), null);
        assertEquals(4, half.size());
        assertEquals(2, half.get(1).part);
        assertEquals("2026-01-07", half.get(3).date);
    }

    @Test
    public void dafYomiCycleStartsWithBerachosTwoAndEndsWithNiddah() {
        LearningPlanHelper helper = bavli();
        // When not starting today, the list begins at the cycle's own first day even though the
        // given date lies years inside it. 2711 dafim at two amudim each give the size.
        ArrayList<LearningPlanHelper.Scheduled> cycle = helper.scheduleCycle("1", false, day(2026, 12, 13));
        assertEquals(2711 * 2, cycle.size());
        assertEquals("tal-bav-eng-berachos-002a", cycle.get(0).unit.get("fileName"));
        assertEquals("2020-01-05", cycle.get(0).date);
        assertEquals("tal-bav-eng-niddah-073b", cycle.get(cycle.size() - 1).unit.get("fileName"));
        assertEquals("2027-06-07", cycle.get(cycle.size() - 1).date);

        // starting today: today's daf first
        ArrayList<LearningPlanHelper.Scheduled> fromToday = helper.scheduleCycle("1", true, day(2020, 1, 6));
        assertEquals("tal-bav-eng-berachos-003a", fromToday.get(0).unit.get("fileName"));
        assertEquals("2020-01-06", fromToday.get(0).date);

        // the Yerushalmi cycle of 2094 days began on 2017-02-20 with Berachos 1
        ArrayList<LearningPlanHelper.Scheduled> yer = LearningPlanHelper.getInstance(RuntimeEnvironment.getApplication(), true)
                .scheduleCycle("3", false, day(2018, 1, 1));
        assertEquals("tal-yer-eng-berachos-001a", yer.get(0).unit.get("fileName"));
        assertEquals("2017-02-20", yer.get(0).date);
        assertEquals(2094 * 2, yer.size());
    }

    @Test
    public void spreadPlanUsesEveryStudyDayUpToTheEnd() {
        LearningPlanHelper helper = bavli();
        ArrayList<HashMap<String, String>> units = helper.buildKeyItems(new ArrayList<>(Arrays.asList(berachos(helper, "2a", "11b"))));
        // Ten dafim, 2a to 11b, over the ten days from start to end inclusive give two amudim a
        // day. The last day holds the final amud.
        ArrayList<LearningPlanHelper.Scheduled> spread = helper.scheduleSpaced(units, day(2026, 1, 4), day(2026, 1, 13), null);
        assertEquals(20, spread.size());
        assertEquals("2026-01-04", spread.get(0).date);
        assertEquals("2026-01-04", spread.get(1).date);
        assertEquals("2026-01-13", spread.get(19).date);
    }

    @Test
    public void adjustingMovesTheUnfinishedDaysKeepingWeekdays() {
        LearningPlanHelper helper = bavli();
        // Sunday, Monday and Tuesday portions; Sunday's is done, the plan is picked up on Thursday
        ArrayList<String> dates = new ArrayList<>(Arrays.asList("2026-01-04", "2026-01-04", "2026-01-05", "2026-01-06"));
        ArrayList<Boolean> done = new ArrayList<>(Arrays.asList(true, true, false, false));
        // Worked example: the Monday and Tuesday portions keep their one-day gap after moving,
        // landing on consecutive days.
        ArrayList<String> moved = helper.shiftDates(dates, done, day(2026, 1, 8));
        assertEquals("2026-01-04", moved.get(0));
        // Thursday is no study day of this plan: Monday's portion goes to Sunday 11th, Tuesday's to the 12th
        assertEquals("2026-01-11", moved.get(2));
        assertEquals("2026-01-12", moved.get(3));
        // daysBetween counts calendar days between the two calendars, so one week gives 7. These
        // constructors take zero-based months.
        assertTrue(helper.daysBetween(new GregorianCalendar(2026, 0, 4), new GregorianCalendar(2026, 0, 11)) == 7);
    }
}
