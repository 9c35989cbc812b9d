/*
 * The callbacks a touch handler calls as a gesture runs: down, moves, scale and drag steps, then
 * up and the gesture's end, plus taps from a gesture detector.
 */
package gestureview;

import android.view.MotionEvent;

/**
 * What a GesturableViewTouchListener reports to its view's owner: touch down, move and up, scale
 * steps, drags (true when the owner used the drag itself), the end of a gesture and the detector's
 * taps.
 */
public interface GestureListener {
    void onDown(float x, float y);

    void onMove(float x, float y);

    void onUp(float x, float y);

    void onScale(float scale);

    boolean onDrag(float x, float y, float dx, float dy, boolean moved);

    boolean onGestureEnd(boolean cancel, boolean complete, float x, float y);

    /**
     * The tap defaults return false, which leaves the event unhandled for owners that don't
     * override them.
     */
    default boolean onDoubleTap(MotionEvent e) {
        return false;
    }

    default void onLongPress(MotionEvent e) {
    }

    default boolean onSingleTapConfirmed(MotionEvent e) {
        return false;
    }
}
