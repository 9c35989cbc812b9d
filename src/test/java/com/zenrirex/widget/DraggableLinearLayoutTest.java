/*
 * Tests DraggableLinearLayout's snapping. getOppositeSnap flips both gravity axes. A down, move
 * and up sequence fed straight to onTouchEvent carries a left-snapped panel past the parent's
 * middle, so that it lands on the right side and notifies the listener exactly once.
 */
package com.zenrirex.widget;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * A panel dragged past the middle of its parent snaps to the other side and reports the new side.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DraggableLinearLayoutTest {

    /**
     * Down time and event time are both set to now, and meta state is 0, which is enough for the
     * view to treat the events as one drag.
     */
    private static MotionEvent event(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    @Test
    public void oppositeSnapSwapsSides() {
        assertEquals(Gravity.RIGHT, DraggableLinearLayout.getOppositeSnap(Gravity.LEFT));
        // Both axes flip, so RIGHT|TOP gives LEFT|BOTTOM.
        assertEquals(Gravity.LEFT | Gravity.BOTTOM, DraggableLinearLayout.getOppositeSnap(Gravity.RIGHT | Gravity.TOP));
    }

    @Test
    public void dragPastMiddleSnapsToOtherSide() {
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        DraggableLinearLayout panel = new DraggableLinearLayout(RuntimeEnvironment.getApplication());
        parent.addView(panel, new FrameLayout.LayoutParams(100, 50));
        // The raw sizes carry no mode bits, so measure treats them as unspecified. It is the
        // layout call that fixes the parent at 1000 by 500, which puts its middle at x 500.
        parent.measure(1000, 500);
        parent.layout(0, 0, 1000, 500);
        panel.setSnappingEnabled(true, false);
        // The panel starts snapped left, so that the drag has a side to leave.
        panel.setSnapPosition(Gravity.LEFT, false, false);
        List<Integer> snaps = new ArrayList<>();
        panel.setOnSnapChangedListener(snaps::add);

        panel.onTouchEvent(event(MotionEvent.ACTION_DOWN, 10, 10));
        // The move from x 10 to x 700 carries the 100 px panel well past the middle at 500.
        panel.onTouchEvent(event(MotionEvent.ACTION_MOVE, 700, 10));
        panel.onTouchEvent(event(MotionEvent.ACTION_UP, 700, 10));

        assertEquals(List.of(Gravity.RIGHT), snaps);
        assertEquals(Gravity.RIGHT, panel.getSnapPosition());
        // getSnapSide keeps only the horizontal part of the gravity, so RIGHT|TOP gives RIGHT.
        assertEquals(Gravity.RIGHT, panel.getSnapSide(Gravity.RIGHT | Gravity.TOP));
    }
}
