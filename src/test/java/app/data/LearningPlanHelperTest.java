/*
 * Exercises LearningPlanHelper against a DB_Bnh content provider that is registered anew before
 * each test, so every test starts with exactly one stored plan after making its fixture. The
 * fixture covers Berachos from 2a to 64b at one daf a day on all seven weekdays. The tests read
 * the plan back through getPlans and loadItems and look items up by file name. They mark items
 * learned with setCompleted, summarise progress per daf and per amud, and reschedule unfinished
 * items with adjustPlan, always re-reading from the store to see what was written.
 */
package app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.dormedex.digitallibrary.db.DB_Bnh;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

import app.model2.LearningPlan;
import app.model2.LearningPlanItem;
import event.PlanUpdateEvent;

/** Plans made, stored in DB_Bnh, listed, marked learned and adjusted through LearningPlanHelper. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LearningPlanHelperTest {

    private Application app;
    private LearningPlanHelper helper;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Registering DB_Bnh under the authority of its own CONTENT_URI lets the helper's resolver
        // calls on that URI reach the provider.
        Robolectric.setupContentProvider(DB_Bnh.class, DB_Bnh.CONTENT_URI.getAuthority());
        helper = new LearningPlanHelper(app);
    }

    private static Date day(int y, int m, int d) {
        // GregorianCalendar months count from zero, so m - 1 lets callers write January as 1. The
        // time of day is midnight in the default time zone.
        return new GregorianCalendar(y, m - 1, d).getTime();
    }

    /** Berachos at one daf a day, every day from Sunday 4 January 2026. */
    private LearningPlan berachosPlan() {
        // buildRange with "1" must yield the whole of Berachos, checked by its tractate, start and
        // end keys before the plan is made.
        LearningPlanHelper.PlanRange range = LearningPlanHelper.PlanRange.buildRange(app, "1");
        assertEquals("berachos", range.startTractate.get("key"));
        assertEquals("2a", range.startItem.get("key"));
        assertEquals("64b", range.endItem.get("key"));
        // buildKeyItems expands the range into one unit per amud: 63 dafim, 2 to 64, give 126
        // units.
        ArrayList units = helper.buildKeyItems(new ArrayList<>(Arrays.asList(range)));
        // The weekday JSON lists all seven days, so no day is skipped. The PlanUnit of "1" and
        // "daf" puts two amudim on each date, which is how 126 items span 63 days.
        return helper.createFixedPlan("Berachos", "1", units, day(2026, 1, 4), null,
                new LearningPlanHelper.PlanUnit("1", "daf"), "[\"1\",\"2\",\"3\",\"4\",\"5\",\"6\",\"7\"]", false, "");
    }

    /**
     * This is a linear search on the exact filename and returns null when nothing matches. A wrong
     * name therefore shows up as a NullPointerException in the caller's assertion.
     */
    private static LearningPlanItem itemFor(ArrayList<LearningPlanItem> items, String file) {
        for (LearningPlanItem item : items) {
            if (file.equals(item.filename)) return item;
        }
        return null;
    }

    @Test
    public void tractatePlanAtOneDafADayIsStoredOnItsDatesAndListed() {
        LearningPlan plan = berachosPlan();

        ArrayList<LearningPlan> plans = helper.getPlans();
        assertEquals(1, plans.size());
        LearningPlan listed = plans.get(0);
        assertEquals(plan.learningPlanId, listed.learningPlanId);
        assertEquals("Berachos", listed.title);
        // A plan made through createFixedPlan is stored with schedule type "2" and pace type
        // "daf".
        assertEquals("2", listed.scheduleType);
        assertEquals("daf", listed.paceType);

        ArrayList<LearningPlanItem> items = listed.loadItems(app).getItems();
        assertEquals(126, items.size());
        assertEquals("2026-01-04", itemFor(items, "tal-bav-eng-berachos-002a").scheduledDate);
        assertEquals("2026-01-04", itemFor(items, "tal-bav-eng-berachos-002b").scheduledDate);
        assertEquals("2026-01-05", itemFor(items, "tal-bav-eng-berachos-003a").scheduledDate);
        // Worked example: 63 dafim at one a day put daf 64 on day 63 of the plan, 62 days after
        // the first date.
        assertEquals("2026-03-07", itemFor(items, "tal-bav-eng-berachos-064b").scheduledDate);
        // Any one day of the plan holds two items, the two amudim of that day's daf.
        assertEquals(2, listed.getItemsForDate(app, "2026-02-01").size());

        // the reader finds the plan's item for its page, in either language
        ArrayList<LearningPlanItem> forPage = helper.findPlanItemsByFile("tal-bav-heb-berachos-010a.xml");
        assertEquals(1, forPage.size());
        assertTrue(helper.hasUpcomingItems("tal-bav-eng-berachos-010a", forPage));
        assertFalse(helper.allCompleted("tal-bav-eng-berachos-010a", forPage));
        // Given the two amudim of the first day, formatPlanRange names the first and the last
        // joined by " - ".
        assertEquals("Berachos 2a - Berachos 2b", helper.formatPlanRange(listed.getItemsForDate(app, "2026-01-04"), false));
    }

    @Test
    public void markingItemsLearnedUpdatesProgressAndAdjustingMovesTheRest() {
        LearningPlan plan = berachosPlan();
        ArrayList<Object> events = new ArrayList<>();
        // Each setCompleted call publishes once on PlanUpdateEvent.bus, so three calls leave three
        // events in the list.
        PlanUpdateEvent.bus.subscribe(events::add);

        // nothing learned: 63 dafim remain, none done
        LearningPlan.Summary before = plan.computeGroupedSummary(app, "2026-01-06");
        assertEquals(0, before.total);
        assertEquals(63, before.remaining);

        // learn daf 2 (both amudim) and half of daf 3
        ArrayList<LearningPlanItem> items = plan.getItems();
        helper.setCompleted("test", itemFor(items, "tal-bav-eng-berachos-002a"), true);
        helper.setCompleted("test", itemFor(items, "tal-bav-eng-berachos-002b"), true);
        helper.setCompleted("test", itemFor(items, "tal-bav-eng-berachos-003a"), true);
        assertEquals(3, events.size());

        LearningPlan stored = helper.getPlans().get(0).loadItems(app);
        LearningPlan.Summary after = stored.computeGroupedSummary(app, "2026-01-06");
        assertEquals(1, after.total);         // daf 2 done
        assertEquals(62, after.remaining);
        // Worked example: on the third day daf 3, due the day before, is only half learned, so it
        // counts as before. Daf 4 falls on that day.
        assertEquals(1, after.beforeCount);   // daf 3 (the 5th) is late on the 6th
        assertEquals(1, after.matchingCount); // daf 4 is today's
        // computeSummary counts amudim instead, so the same progress gives 3: 2a, 2b and 3a.
        LearningPlan.Summary amudim = stored.computeSummary(app, "2026-01-06");
        assertEquals(3, amudim.total);
        assertTrue(itemFor(stored.getItems(), "tal-bav-eng-berachos-003a").isCompleted());
        // The reloaded item shows both its completion and a set syncStatus after being marked.
        assertTrue(itemFor(stored.getItems(), "tal-bav-eng-berachos-003a").syncStatus);

        // picked up again on Saturday 10 January: the rest moves on, what was learned stays
        ArrayList<LearningPlanItem> moved = helper.adjustPlan(stored, day(2026, 1, 10));
        assertFalse(moved.isEmpty());
        ArrayList<LearningPlanItem> reloaded = helper.findPlan(plan.learningPlanId).loadItems(app).getItems();
        assertEquals(126, reloaded.size());
        assertEquals("2026-01-04", itemFor(reloaded, "tal-bav-eng-berachos-002a").scheduledDate);
        assertEquals("2026-01-05", itemFor(reloaded, "tal-bav-eng-berachos-003a").scheduledDate);
        assertEquals("2026-01-10", itemFor(reloaded, "tal-bav-eng-berachos-003b").scheduledDate);
        assertEquals("2026-01-11", itemFor(reloaded, "tal-bav-eng-berachos-004a").scheduledDate);
        assertEquals("2026-03-12", itemFor(reloaded, "tal-bav-eng-berachos-064b").scheduledDate);

        // unmarking a learned amud puts it back
        helper.setCompleted("test", itemFor(reloaded, "tal-bav-eng-berachos-002a"), false);
        assertFalse(itemFor(helper.findPlan(plan.learningPlanId).loadItems(app).getItems(), "tal-bav-eng-berachos-002a").isCompleted());
        assertNotNull(helper.findPlan(plan.learningPlanId));
    }
}
