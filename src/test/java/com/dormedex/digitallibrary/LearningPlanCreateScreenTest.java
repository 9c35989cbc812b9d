/*
 * One test opens the plan builder dialog over MainActivity and walks it as a user would. tap()
 * sends real touch events through the dialog's window. waitFor() advances the main looper in 16 ms
 * steps and draws a frame each time, so page turns and enabled states can settle. The test checks
 * that the pager starts with two pages and grows to eight once a fixed schedule is chosen.
 */
package com.dormedex.digitallibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/** The plan builder: tapping a course and a schedule opens that schedule's questions. */
@RunWith(RobolectricTestRunner.class)
public class LearningPlanCreateScreenTest {

    /**
     * Runs the main looper and draws the window a frame at a time, as the system does (a pager's
     * page turn moves on each frame drawn), until the result shows (at most about ten seconds).
     */
    private static boolean waitFor(View window, BooleanSupplier result) {
        // One bitmap of the window's size is reused as the canvas for every frame.
        Canvas frame = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        // At most 600 frames of 16 ms, about 9.6 s of looper time; the loop stops as soon as the
        // result holds.
        for (int i = 0; i < 600 && !result.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            // Drawing runs the pager's scroll computation, so a page turn advances only when
            // frames are drawn.
            window.draw(frame);
        }
        return result.getAsBoolean();
    }

    /** A finger down and up on the middle of the on-screen text, through the dialog's window as the system delivers it. */
    private static void tap(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        // Several views can carry the text, such as one on each pager page.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        int[] at = new int[2];
        for (View view : found) {
            view.getLocationInWindow(at);
            // A view whose left edge lies outside the root's width is on a page scrolled off
            // screen, so the first shown on-screen match is the one tapped.
            if (view.isShown() && at[0] >= 0 && at[0] < root.getWidth()) {
                float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
                long now = SystemClock.uptimeMillis();
                // Sent to the window's root view, so the dialog's own touch dispatch finds the
                // target.
                root.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
                root.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
                return;
            }
        }
        // Reached only when no matching view is shown on screen.
        throw new AssertionError("no \"" + text + "\" on screen");
    }

    @Test
    public void tappingACourseAndAFixedPaceAddsItsQuestions() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        LearningPlanCreateDialog dialog = new LearningPlanCreateDialog();
        dialog.show(activity);
        shadowOf(Looper.getMainLooper()).idle();

        View root = dialog.getView();
        ViewPager pager = root.findViewById(R.id.view_pager);
        Button next = root.findViewById(R.id.next_button);
        // course and schedule only, and no going on before a course is chosen
        assertEquals(2, pager.getAdapter().getCount());
        assertFalse(next.isEnabled());

        // a tap on a course chooses it; on the next page, a tap on a schedule chooses that
        View window = root.getRootView();
        tap(root, activity.getString(R.string.plan_course_bavli));
        assertTrue(waitFor(window, next::isEnabled));
        next.performClick();
        // After Next, the pager's scroll reaches exactly one page width, the second page.
        assertTrue(waitFor(window, () -> pager.getScrollX() == pager.getWidth()));
        tap(root, activity.getString(R.string.plan_schedule_fixed));

        // start date, days, pace, tractates, dedication and title follow
        assertTrue(waitFor(window, () -> pager.getAdapter().getCount() == 8));
        assertTrue(next.isEnabled());
    }
}
