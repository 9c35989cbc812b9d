/*
 * Tests how LearningPlanCheckbox picks its tint. tintStateFor compares one item's due date with a
 * given "now" by calendar day. updateTintFromList applies the same rule over plan items whose
 * dates are strings, and keeps the most urgent result, which getTintState then reports.
 */
package com.zenrirex.widget;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import app.model2.LearningPlanItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

/**
 * The check box is tinted by the most urgent unfinished item: overdue, then due today.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LearningPlanCheckboxTest {

    /**
     * clear() zeroes seconds and milliseconds, so only the given fields count. The month is passed
     * 1-based and converted to Calendar's 0-based month.
     */
    private static Date day(int year, int month, int dayOfMonth, int hour) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, dayOfMonth, hour, 0);
        return c.getTime();
    }

    /**
     * A finished item gets a completeDate equal to its scheduled day, and an unfinished item gets
     * null.
     */
    private static LearningPlanItem item(String day, boolean completed) {
        LearningPlanItem item = new LearningPlanItem();
        item.scheduledDate = day;
        item.completeDate = completed ? day : null;
        return item;
    }

    @Test
    public void tintStateByDueDay() {
        Date now = day(2024, 5, 10, 15);
        // Midnight on 9 May falls on the calendar day before 15:00 on 10 May, so the item is
        // overdue.
        assertEquals(LearningPlanCheckbox.TINT_OVERDUE, LearningPlanCheckbox.tintStateFor(false, day(2024, 5, 9, 0), now));
        // Earlier on the same day is still "today", not overdue.
        assertEquals(LearningPlanCheckbox.TINT_DUE_TODAY, LearningPlanCheckbox.tintStateFor(false, day(2024, 5, 10, 0), now));
        assertEquals(LearningPlanCheckbox.TINT_DEFAULT, LearningPlanCheckbox.tintStateFor(false, day(2024, 5, 11, 0), now));
        // A finished item gets the default tint even when its date is overdue.
        assertEquals(LearningPlanCheckbox.TINT_DEFAULT, LearningPlanCheckbox.tintStateFor(true, day(2024, 5, 9, 0), now));
        // With no due date there is nothing to compare, so the tint is the default.
        assertEquals(LearningPlanCheckbox.TINT_DEFAULT, LearningPlanCheckbox.tintStateFor(false, null, now));
    }

    @Test
    public void listTakesTheMostUrgentUnfinishedItem() {
        LearningPlanCheckbox box = new LearningPlanCheckbox(RuntimeEnvironment.getApplication());
        // The 2000 item is overdue and the 2999 item is not yet due. The overdue item wins even
        // though it comes second in the list.
        box.updateTintFromList(Arrays.asList(item("2999-01-01", false), item("2000-01-01", false)));
        assertEquals(LearningPlanCheckbox.TINT_OVERDUE, box.getTintState());

        // Once the old item is finished, only the far-future item is left, and it does not tint
        // the box.
        box.updateTintFromList(Arrays.asList(item("2999-01-01", false), item("2000-01-01", true)));
        assertEquals(LearningPlanCheckbox.TINT_DEFAULT, box.getTintState());

        // A date string that cannot be parsed gives the default tint instead of an exception.
        box.updateTintFromList(Arrays.asList(item("not a day", false)));
        assertEquals(LearningPlanCheckbox.TINT_DEFAULT, box.getTintState());
    }
}
