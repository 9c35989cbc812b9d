/*
 * Lays out three stacked children, a primary pane, a drag handle and a secondary pane, by setting
 * FrameLayout top margins and heights, and lets a vertical drag on the handle move the split. The
 * split is stored as a whole percent of the height minus the handle, and applySplit turns a pixel
 * position into margins and heights for all three children. Touches on the handle, and any move or
 * drag already under way, are taken before the children see them; a tap without a drag is replayed
 * to the children. onLayout re-applies the hidden or percent state after layout changes.
 */
package com.zenrirex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A generic two pane layout (primary view and secondary view), with a draggable handle to change size
 * of each pane.
 */
public class RBSplitView extends FrameLayout {
    /**
     * Callbacks for drag start, applied position changes and drag end; onPositionChanged is not
     * sent for moves made while dragging with live resize off.
     */
    public interface SplitListener {
        public void onDragStarted();
        public void onPositionChanged();
        public void onDragEnded();
    }

    /**
     * Whole percent from 0 to 100; it is not overwritten while maximized, so un-maximizing
     * restores it.
     */
    private int primaryPercent = 50;
    private SplitListener listener;
    private View primaryView, secondaryView, handleView;

    /**
     * Raw screen Y of the last handled touch; drag offsets are measured from it and it advances on
     * every drag move.
     */
    private float lastTouchY;
    /**
     * touchActive spans DOWN to UP or CANCEL, dragging begins only once the finger passes
     * touchSlop, and laidOut becomes true on the first layout, which also captures the children.
     */
    private boolean touchActive, dragging, laidOut, liveResize = true, primaryHidden, secondaryHidden;
    /**
     * Private copy of the last DOWN on the handle, recycled when replaced, kept so a tap can be
     * replayed to the children.
     */
    private MotionEvent downEvent;
    private boolean replayingTouches;
    private int touchSlop;
    private int availableHeight;
    private boolean primaryMaximized;
    /**
     * Handle top in pixels from the last applySplit, used to settle the panes when a drag is
     * cancelled.
     */
    private int lastSplitPosition;

    public RBSplitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    public RBSplitView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    /**
     * pos is the handle top in pixels. Example: height 1000 and handle 40 give availableHeight
     * 960; pos 480 gives the primary height 480, the handle top 480 and the secondary top 520 with
     * height 480, which is 50 percent.
     */
    private void applySplit(int pos) {
        availableHeight = this.getHeight()-getHandleHeight();

        // Apply the new split.
        if (!primaryHidden && !secondaryHidden) {
            if (primaryMaximized) {
                // Maximized pins the handle to the bottom, leaving the secondary pane zero height.
                pos = availableHeight;
            }

            // Move handle.
            LayoutParams params = (LayoutParams)handleView.getLayoutParams();
            params.topMargin = pos;
            handleView.setLayoutParams(params);

            // Without live resize a drag moves only the handle and the secondary's top; both
            // heights catch up once dragging is cleared.
            if (!dragging || liveResize) {
                params = (LayoutParams)primaryView.getLayoutParams();
                params.height = pos;
                primaryView.setLayoutParams(params);
            }

            // Place the second view below the handle.
            params = (LayoutParams)secondaryView.getLayoutParams();
            if (!dragging || liveResize) {
                params.height = availableHeight - pos;
            }
            params.topMargin = getHandleHeight() + pos;
            secondaryView.setLayoutParams(params);

            // Alert of position change.
            int newPercent = (int)Math.round((((float)pos) / (float)availableHeight) * 100f);
            boolean changed = (newPercent != primaryPercent  || lastSplitPosition != pos);

            // Disable events when previewing resize.
            if (dragging && !liveResize) {
                changed = false;
            }

            // Save pos
            lastSplitPosition = pos;

            // Skipped while maximized so the earlier percent survives, and skipped when there is
            // no height to divide by.
            if (!primaryMaximized && availableHeight > 0)
                this.primaryPercent = newPercent;
            if (changed && listener != null) {
                listener.onPositionChanged();

                // Ancestors are invalidated only here, together with the listener call.
                RBSplitView.invalidateAncestors(this);
            }
        }
    }

    private void init() {
        // Fixed pixel count, not scaled by screen density.
        touchSlop = 50;
    }
    /**
     * Walks up the parent chain, posting a redraw 500 ms later on each View; it stops at the first
     * parent that is not a View.
     */
    public static void invalidateAncestors(View view) {
        view.postInvalidateDelayed(500);

        // Invalidate all parent views as well.
        if (view.getParent() != null && (view.getParent() instanceof View)) {
            invalidateAncestors((View)view.getParent());
        }
    }
    /**
     * Compares screen coordinates with the view's on-screen rectangle; the bounds are strict, so a
     * touch exactly on an edge counts as outside.
     */
    private boolean isTouchInside(float touchXOnScreen, float touchYOnScreen, View view) {
        // Make sure view isn't hidden.
        if (!view.isShown()) {
            return false;
        }

        // Get view location.
        int[] viewLocation = new int[2];
        view.getLocationOnScreen(viewLocation);
        int rawX = viewLocation[0];
        int rawY = viewLocation[1];

        // Determine if coordinates are inside the view.
        boolean inside = false;
        if (touchXOnScreen > rawX && touchXOnScreen < rawX + view.getWidth()) {
            if (touchYOnScreen > rawY && touchYOnScreen < rawY + view.getHeight()) {
                inside = true;
            }
        }

        return inside;
    }
    /**
     * Before the handle is laid out its height is 0, so it is measured unconstrained to get the
     * height it asks for; before the children are captured this returns 0.
     */
    private int getHandleHeight() {
        if (handleView != null) {
            int handleHeight = handleView.getHeight();
            if (handleHeight == 0) {
                handleView.measure(
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                handleHeight = handleView.getMeasuredHeight();
            }
            return handleHeight;
        }
        return 0;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Taken here: moves of an active touch, everything during a drag, and any touch over the
        // handle; they go straight to onTouchEvent, bypassing the children.
        if (((touchActive && event.getAction() == MotionEvent.ACTION_MOVE) || dragging || (handleView != null && isTouchInside(event.getRawX(), event.getRawY(), handleView))))
        {
            // During a replay only a DOWN comes here; other events pass on to the children.
            if (!replayingTouches || event.getAction() == MotionEvent.ACTION_DOWN) {
                onTouchEvent(event);
            }
            else {
                super.dispatchTouchEvent(event);
            }
            return true;
        }
        else
        {
            return super.dispatchTouchEvent(event);
        }
    }

    public boolean isPrimaryMaximized() {
        return primaryMaximized;
    }
    public int getPrimaryPercent() {
        return primaryPercent;
    }
    public boolean isPrimaryHidden() {
        return primaryHidden;
    }
    public boolean isSecondaryHidden() {
        return secondaryHidden;
    }
    public void togglePrimaryMaximized() {
        this.setPrimaryContentMaximized(!this.primaryMaximized);
    }
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returns false unless the same condition as dispatchTouchEvent holds, and then defers to
        // FrameLayout.
        if (((touchActive && event.getAction() == MotionEvent.ACTION_MOVE) || dragging || (handleView != null && isTouchInside(event.getRawX(), event.getRawY(), handleView)))) {
            return super.onInterceptTouchEvent(event);
        }

        return false;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        boolean availableHeightChanged = false;

        if (!laidOut) {
            laidOut = true;

            // Exactly three children are required, in the order primary, handle, secondary.
            if (getChildCount() != 3) {
                throw new IllegalStateException();
            }

            // Set primary content.
            primaryView = getChildAt(0);

            // Set drag handle.
            handleView = getChildAt(1);

            // Set secondary content.
            secondaryView = getChildAt(2);
        }

        // Calculate height from the layout bounds.
        int currentAvailableHeight = b-t;

        // Store available height.
        availableHeight = currentAvailableHeight - getHandleHeight();
        availableHeightChanged = (availableHeight != (b-t)-getHandleHeight());

        // Re-apply the split after layout.
        if (laidOut && availableHeight > 0 && (changed || availableHeightChanged)) {
            // Posted so the margin and height changes run after this layout pass rather than
            // inside it; the secondary wins if both panes are hidden.
            post(new Runnable() {
                @Override
                public void run() {
                    // Ensure proper ratio is maintained after layout changes.
                    if (secondaryHidden) {
                        setSecondaryHidden(true);
                    } else if (primaryHidden) {
                        setPrimaryHidden(true);
                    } else {
                        setPrimaryPercent(getPrimaryPercent());
                    }
                }
            });
        }
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (((touchActive && event.getAction() == MotionEvent.ACTION_MOVE) || dragging || (handleView != null && isTouchInside(event.getRawX(), event.getRawY(), handleView)))) {
            // Prevent recursive event call.
            if (replayingTouches) {
                // While replaying, only a new DOWN gets through and ends the replay; the saved
                // DOWN coming back through FrameLayout, and every other event, return false so the
                // replay does not loop.
                if (event.getAction() != MotionEvent.ACTION_DOWN || (downEvent != null && event.equals(downEvent))) {
                    return false;
                }

                replayingTouches = false;
            }

            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    // Start drag if we haven't started yet and the cursor has moved far enough inside the divider.
                    if (!dragging && touchActive && Math.abs(event.getRawY() - lastTouchY) > touchSlop) {
                        if (listener != null) {
                            listener.onDragStarted();
                        }

                        dragging = true;
                    }

                    if (dragging) {
                        // Calculate new position.
                        float seperatorOffsetPixels = event.getRawY() - lastTouchY;

                        lastTouchY = event.getRawY();

                        // Example: handle top 480 and a 30 px move down give 510, then clamped to
                        // between 0 and the height minus the handle.
                        int newPos = (int)(handleView.getTop() + seperatorOffsetPixels);

                        // Ensure primary position is within bounds.
                        newPos = Math.min(newPos, getHeight()-getHandleHeight());
                        newPos = Math.max(newPos, 0);

                        // Once the user moves the split pane, 'maximize' state is negated.
                        primaryMaximized = false;

                        // Apply the split.
                        applySplit(newPos);
                    }
                    break;

                case MotionEvent.ACTION_DOWN:
                    touchActive = true;

                    // Save event.
                    if (downEvent != null) {
                        downEvent.recycle();
                    }

                    // Copied because the system may reuse the event object once dispatch returns.
                    downEvent = MotionEvent.obtain(event);

                    // Save position.
                    lastTouchY = event.getRawY();
                    break;

                case MotionEvent.ACTION_UP:
                    touchActive = false;

                    // A touch that never passed the slop is a tap, so the saved DOWN and this UP
                    // are re-dispatched through FrameLayout to the children under the handle.
                    if (!dragging) {
                        // Replay touches.
                        replayingTouches = true;

                        // Prevent long clicks from triggering now.
                        setLongClickable(false);

                        if (downEvent != null) {
                            super.dispatchTouchEvent(downEvent);
                        }

                        super.dispatchTouchEvent(event);
                    } else {
                        // Cleared before applySplit so both pane heights are set even with live
                        // resize off, and the listener hears the final position.
                        dragging = false;

                        // Calculate new position.
                        float seperatorOffsetPixels = event.getRawY() - lastTouchY;

                        int newPos = (int)(handleView.getTop() + seperatorOffsetPixels);

                        // Ensure primary position is within bounds.
                        newPos = Math.min(newPos, getHeight()-getHandleHeight());
                        newPos = Math.max(newPos, 0);

                        // Apply the split.
                        applySplit(newPos);

                        if (listener != null) {
                            listener.onDragEnded();
                        }
                    }
                    break;

                case MotionEvent.ACTION_CANCEL:
                    touchActive = false;

                    // A cancelled drag keeps the last applied handle position instead of the
                    // cancel event's coordinates; clearing dragging first lets the pane heights
                    // follow.
                    if (dragging) {
                        dragging = false;

                        // Keep the handle where it is and size the panes to match it.
                        applySplit(lastSplitPosition);

                        if (listener != null) {
                            listener.onDragEnded();
                        }
                    }
                    break;
            }

            return true;
        }
        else
        {
            return super.onTouchEvent(event);
        }
    }
    public void setListener(SplitListener listener) {
        this.listener = listener;
    }
    public void setLiveResize(boolean liveResize) {
        this.liveResize = liveResize;
    }
    /**
     * applySplit replaces the position derived from the percent with the full height while
     * maximized.
     */
    public void setPrimaryContentMaximized(boolean maximize) {
        primaryMaximized = maximize;

        if (laidOut && availableHeight > 0) {
            applySplit((int)(((float)getPrimaryPercent() / 100f) * availableHeight));
        }
    }
    /**
     * Before the first layout only the flag is stored; the post in onLayout applies it.
     */
    public void setPrimaryHidden(boolean hidden) {
        primaryHidden = hidden;

        if (laidOut && availableHeight > 0) {
            if (hidden) {
                handleView.setVisibility(GONE);
                primaryView.setVisibility(GONE);

                // Make the second view full screen.
                LayoutParams params = (LayoutParams)secondaryView.getLayoutParams();
                // The secondary fills the view from the top, covering where the handle and primary
                // were.
                params.height = LayoutParams.MATCH_PARENT;
                params.topMargin = 0;
                secondaryView.setLayoutParams(params);
                secondaryView.invalidate();
            }
            else {
                handleView.setVisibility(VISIBLE);
                primaryView.setVisibility(VISIBLE);
                setPrimaryPercent(getPrimaryPercent());
            }
        }
    }
    public void setPrimaryPercent(int percentage) {
        // Clamped, so 150 becomes 100 and -5 becomes 0.
        this.primaryPercent = Math.min(Math.max(percentage, 0), 100);

        if (laidOut && availableHeight > 0) {
            // Truncated to whole pixels: 33 percent of 960 gives 316.
            applySplit((int)(((float)getPrimaryPercent() / 100f) * availableHeight));
        }
    }
    public void setSecondaryHidden(boolean hidden) {
        secondaryHidden = hidden;

        if (laidOut && availableHeight > 0) {
            if (hidden) {
                handleView.setVisibility(GONE);
                secondaryView.setVisibility(GONE);

                // Make the first view full screen.
                LayoutParams params = (LayoutParams)primaryView.getLayoutParams();
                // Only the height changes; the primary's top margin is never set, so it fills from
                // the top.
                params.height = LayoutParams.MATCH_PARENT;
                primaryView.setLayoutParams(params);
            }
            else {
                handleView.setVisibility(VISIBLE);
                secondaryView.setVisibility(VISIBLE);
                setPrimaryPercent(getPrimaryPercent());
            }
        }
    }
}
