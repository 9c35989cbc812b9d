/*
 * Moves a panel with the finger by setting its X and Y, and on release can settle it against a
 * side of its parent. A touch down only records where it started. Once the finger travels past the
 * system touch slop, interception hands the gesture to onTouchEvent, which places the panel at its
 * start plus the finger's offset, clamped to the bounds. Release snaps to the nearer side and
 * notifies listeners, while a cancel puts the panel back where it started. The snap position is
 * one Gravity value shared by setSnapPosition, applySnap, snapToNearest and the snap listener.
 */
package com.zenrirex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

/**
 * LinearLayout that the user can drag inside its parent (by translation). Vertical moves can be
 * kept between a top and a bottom bound. With snapping on, a released panel settles against the
 * nearer side of its parent; snap positions are Gravity values (LEFT 3, RIGHT 5, TOP 48,
 * BOTTOM 80, combinable), the side being what getSnapSide returns.
 */
public class DraggableLinearLayout extends LinearLayout {

    /**
     * Step callbacks while dragging. Either naming may be implemented: the "-ed" forms are what the
     * layout calls and by default forward to the short forms.
     */
    public interface DragListener {
        default void onDragStart(View v) {
        }

        default void onDrag(View v) {
        }

        default void onDragEnd(View v) {
        }

        default void onDragStarted(View v) {
            onDragStart(v);
        }

        default void onDragged(View v) {
            onDrag(v);
        }

        default void onDragEnded(View v) {
            onDragEnd(v);
        }
    }

    /**
     * Start and end of a drag, and a drag that was cancelled (touch cancelled or too short to move).
     */
    public interface OnDragListener {
        void onDragStarted(View v);

        void onDragEnded(View v);

        void onDragCancelled(View v);
    }

    public interface OnSnapChangedListener {
        void onSnapChanged(int snapPos);
    }

    /**
     * The masks are LEFT|RIGHT = 7 and TOP|BOTTOM = 112; a side is found by comparing the masked
     * bits exactly with LEFT, RIGHT, TOP or BOTTOM, so a centre gravity matches none of them.
     */
    private static final int HORIZONTAL_MASK = Gravity.LEFT | Gravity.RIGHT;
    private static final int VERTICAL_MASK = Gravity.TOP | Gravity.BOTTOM;

    private DragListener dragListener;
    private OnDragListener onDragListener;
    private OnSnapChangedListener snapChangedListener;
    private boolean snapHorizontal;
    private boolean snapVertical;
    /**
     * Starts as LEFT, but the panel only moves there once applySnap runs with snapping on for that
     * axis.
     */
    private int snapPosition = Gravity.LEFT;
    /**
     * The bounds stay null until set, and a null bound is not applied.
     */
    private Float topBound;
    private Float bottomBound;
    private Integer leftBound;
    private Integer rightBound;
    private boolean dragHorizontal = true;
    private boolean dragVertical = true;
    private final java.util.List<View> dragViews = new java.util.ArrayList<>();
    /**
     * Stays true until the first down is recorded; after that it tells whether that touch began on
     * a drag view, which is any touch when none are registered.
     */
    private boolean downOnDragView = true;
    private boolean dragEnabled = true;
    private boolean dragging;
    /**
     * Screen coordinates are used so the panel's own movement does not shift the reference point
     * during the drag.
     */
    private float downRawX;
    private float downRawY;
    /**
     * The layout's X and Y at the down: moves add the finger's offset to these, and a cancel
     * returns to them.
     */
    private float startX;
    private float startY;
    private final int touchSlop;

    public DraggableLinearLayout(Context context) {
        this(context, null);
    }

    public DraggableLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DraggableLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The system's scaled slop in pixels; a smaller move counts as a tap.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * LEFT and RIGHT swap, as do TOP and BOTTOM.
     */
    public static int getOppositeSnap(int snapPos) {
        // Example: LEFT | TOP (51) gives RIGHT | BOTTOM (85); a position with no horizontal side
        // keeps none in the result.
        int result = 0;
        if ((snapPos & HORIZONTAL_MASK) == Gravity.LEFT) result |= Gravity.RIGHT;
        else if ((snapPos & HORIZONTAL_MASK) == Gravity.RIGHT) result |= Gravity.LEFT;
        if ((snapPos & VERTICAL_MASK) == Gravity.TOP) result |= Gravity.BOTTOM;
        else if ((snapPos & VERTICAL_MASK) == Gravity.BOTTOM) result |= Gravity.TOP;
        return result;
    }

    /**
     * The side a snap position refers to: its horizontal part while horizontal snapping is on,
     * otherwise its vertical part.
     */
    public int getSnapSide(int snapPos) {
        // With both axes snapping the horizontal part wins, and with neither it is still the
        // horizontal part.
        return snapHorizontal || !snapVertical ? snapPos & HORIZONTAL_MASK : snapPos & VERTICAL_MASK;
    }

    public int getSnapPosition() {
        return snapPosition;
    }

    public void setSnappingEnabled(boolean horizontal, boolean vertical) {
        snapHorizontal = horizontal;
        snapVertical = vertical;
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    public boolean isDragging() {
        return dragging;
    }

    public void setTopBound(float topBound) {
        this.topBound = topBound;
    }

    public void setBottomBound(float bottomBound) {
        this.bottomBound = bottomBound;
    }

    /**
     * Keeps the panel this far from its parent's left edge while dragging.
     */
    public void setLeftBound(int leftBound) {
        this.leftBound = leftBound;
    }

    /**
     * Keeps the panel this far from its parent's right edge while dragging.
     */
    public void setRightBound(int rightBound) {
        this.rightBound = rightBound;
    }

    /**
     * Which axes the panel follows the finger on.
     */
    public void configureDragging(boolean horizontal, boolean vertical) {
        dragHorizontal = horizontal;
        dragVertical = vertical;
    }

    /**
     * Adds (or removes) a child that drags the panel; once any is set, only touches starting on
     * one of them drag.
     */
    public void setDraggableView(boolean draggable, View view) {
        if (view == null)
            return;
        // A view is kept only once even if added twice; removing one that is not in the list does
        // nothing.
        if (draggable && !dragViews.contains(view))
            dragViews.add(view);
        else if (!draggable)
            dragViews.remove(view);
    }

    private boolean isOnDragView(MotionEvent ev) {
        if (dragViews.isEmpty())
            return true;
        int[] loc = new int[2];
        for (View v : dragViews) {
            v.getLocationOnScreen(loc);
            // On-screen positions let a drag view nested at any depth work; the right and bottom
            // edges are exclusive.
            if (ev.getRawX() >= loc[0] && ev.getRawX() < loc[0] + v.getWidth()
                    && ev.getRawY() >= loc[1] && ev.getRawY() < loc[1] + v.getHeight())
                return true;
        }
        return false;
    }

    private float clampX(float x) {
        View parent = getParent() instanceof View ? (View) getParent() : null;
        // Example: parent 1000 wide, panel 200 wide, rightBound 50 caps x at 750. leftBound is
        // checked first, so when both cannot hold, the right bound wins.
        if (leftBound != null && x < leftBound) x = leftBound;
        if (rightBound != null && parent != null && x + getWidth() > parent.getWidth() - rightBound)
            x = parent.getWidth() - rightBound - getWidth();
        return x;
    }

    public void setOnDragListener(DragListener listener) {
        dragListener = listener;
    }

    public void setOnDragListener(OnDragListener listener) {
        onDragListener = listener;
    }

    public void setOnSnapChangedListener(OnSnapChangedListener listener) {
        snapChangedListener = listener;
    }

    /**
     * Stores the snap position and moves there; notify tells the snap listener.
     */
    public void setSnapPosition(int snapPos, boolean animate, boolean notify) {
        // changed is taken before the store, so the listener hears only real changes, while the
        // move is applied on every call.
        boolean changed = snapPos != snapPosition;
        snapPosition = snapPos;
        applySnap(animate);
        if (notify && changed && snapChangedListener != null)
            snapChangedListener.onSnapChanged(snapPos);
    }

    public void setPosition(int snapPos, boolean animate, boolean notify) {
        setSnapPosition(snapPos, animate, notify);
    }

    public void restorePosition(int snapPos, boolean animate, boolean notify) {
        setSnapPosition(snapPos, animate, notify);
    }

    /**
     * Moves to the snap position and shows or hides the layout with it.
     */
    public void setHandlePosition(int snapPos, boolean animate, boolean visible) {
        setVisibility(visible ? VISIBLE : GONE);
        setSnapPosition(snapPos, animate, false);
    }

    /**
     * Moves to another snap position and reports it to the snap listener.
     */
    public void moveToSnap(int snapPos, boolean animate) {
        setSnapPosition(snapPos, animate, true);
    }

    /**
     * Lays the panel out again at its snap position (after its parent changed size).
     */
    public void updateLayout(boolean animate) {
        applySnap(animate);
    }

    public void refreshPosition() {
        applySnap(false);
    }

    private void applySnap(boolean animate) {
        View parent = getParent() instanceof View ? (View) getParent() : null;
        // Before the first layout the sizes are zero and nothing moves; the stored snapPosition is
        // kept for a later call.
        if (parent == null || parent.getWidth() == 0 || getWidth() == 0)
            return;
        float x = getX();
        float y = getY();
        // Example: parent 1000 wide and panel 200 wide, RIGHT gives x 800; an axis without
        // snapping keeps its current value.
        if (snapHorizontal) {
            int side = snapPosition & HORIZONTAL_MASK;
            if (side == Gravity.LEFT) x = 0;
            else if (side == Gravity.RIGHT) x = parent.getWidth() - getWidth();
        }
        if (snapVertical) {
            int side = snapPosition & VERTICAL_MASK;
            if (side == Gravity.TOP) y = 0;
            else if (side == Gravity.BOTTOM) y = parent.getHeight() - getHeight();
        }
        // The vertical bounds limit the snapped y as well; x is used as computed.
        y = clampY(y);
        if (animate) {
            animate().x(x).y(y).setDuration(200).start();
        } else {
            setX(x);
            setY(y);
        }
    }

    private float clampY(float y) {
        if (topBound != null && y < topBound) y = topBound;
        if (bottomBound != null && y > bottomBound) y = bottomBound;
        return y;
    }

    /** Where a touch went down, the layout's place then, and whether it is on the drag view. */
    private void recordDown(MotionEvent ev) {
        downRawX = ev.getRawX();
        downRawY = ev.getRawY();
        startX = getX();
        startY = getY();
        // Clearing dragging at each down means a new touch never continues an old drag.
        dragging = false;
        downOnDragView = isOnDragView(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!dragEnabled)
            return super.onInterceptTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Returning false at the down lets children still receive the touch; the layout
                // takes the gesture only if a later move crosses the slop.
                recordDown(ev);
                return false;
            case MotionEvent.ACTION_MOVE:
                // Children keep taps; a move past the touch slop becomes a drag of the layout.
                return downOnDragView && (Math.abs(ev.getRawX() - downRawX) > touchSlop
                        || Math.abs(ev.getRawY() - downRawY) > touchSlop);
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!dragEnabled)
            return super.onTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reached when no child took the down; returning true keeps the rest of the
                // gesture coming here.
                recordDown(ev);
                return true;
            case MotionEvent.ACTION_MOVE: {
                float dx = ev.getRawX() - downRawX;
                float dy = ev.getRawY() - downRawY;
                // The drag starts here, not at interception: after interception the next move
                // arrives here with the down already recorded, passes the same slop test and
                // starts the drag.
                if (!dragging && downOnDragView && (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop)) {
                    dragging = true;
                    if (dragListener != null) dragListener.onDragStarted(this);
                    if (onDragListener != null) onDragListener.onDragStarted(this);
                }
                if (dragging) {
                    // Example: down at raw x 500 with startX 100 and the finger now at 560 gives x
                    // = clampX(160); axes turned off by configureDragging stay put.
                    if (dragHorizontal)
                        setX(clampX(startX + dx));
                    if (dragVertical)
                        setY(clampY(startY + dy));
                    if (dragListener != null) dragListener.onDragged(this);
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    dragging = false;
                    // snapToNearest runs before onDragEnded, so listeners already see the new snap
                    // position stored while the animation may still be running.
                    snapToNearest();
                    if (dragListener != null) dragListener.onDragEnded(this);
                    if (onDragListener != null) onDragListener.onDragEnded(this);
                } else {
                    // A touch that never crossed the slop counts as a click.
                    performClick();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    // A cancelled drag returns to where the down found the panel, without
                    // snapping; DragListener still gets onDragEnded, while OnDragListener gets
                    // onDragCancelled.
                    setX(startX);
                    setY(startY);
                    if (dragListener != null) dragListener.onDragEnded(this);
                    if (onDragListener != null) onDragListener.onDragCancelled(this);
                }
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * With snapping on, picks the nearer side of the parent for the released panel.
     */
    private void snapToNearest() {
        // With no snapping axis the panel stays where it was dropped.
        if (!snapHorizontal && !snapVertical)
            return;
        View parent = getParent() instanceof View ? (View) getParent() : null;
        if (parent == null)
            return;
        int pos = snapPosition;
        if (snapHorizontal) {
            // Example: parent 1000 wide, panel 200 wide at x 300: the centre at 400 lies left of
            // 500, so LEFT is chosen; exactly at the middle, RIGHT is picked.
            float center = getX() + getWidth() / 2f;
            // Clearing only this axis's bits keeps the other axis from the previous snap position.
            pos = (pos & ~HORIZONTAL_MASK) | (center < parent.getWidth() / 2f ? Gravity.LEFT : Gravity.RIGHT);
        }
        if (snapVertical) {
            float center = getY() + getHeight() / 2f;
            pos = (pos & ~VERTICAL_MASK) | (center < parent.getHeight() / 2f ? Gravity.TOP : Gravity.BOTTOM);
        }
        // Animated and notifying, so the snap listener hears only when the side actually changed.
        setSnapPosition(pos, true, true);
    }
}
