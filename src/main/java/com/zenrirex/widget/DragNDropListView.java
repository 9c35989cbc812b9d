/*
 * Lets the user reorder rows by pressing a row's drag handle and moving the finger. A down on a
 * handle is intercepted and starts the drag. Each later move onto another item row goes through
 * moveTo, which reports one step to the DragSortListener adapter and to the optional
 * OnItemDragNDropListener, then redraws. A lift or cancel makes a last move and then drops. The
 * drag state lives in the list, positions count header views, and everything resets after the
 * drop.
 */
package com.zenrirex.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView whose rows can be reordered by dragging their handle (the view with the adapter's
 * getViewType id). Each step of a drag is reported to the adapter (DragSortListener) and to the
 * OnItemDragNDropListener; the drop reports start and end positions.
 */
public class DragNDropListView extends ListView {

    public interface OnItemDragNDropListener {
        void onItemDrag(DragNDropListView listView, View itemView, int position, long id);

        void onItemMoved(DragNDropListView listView, View itemView, int position, int previousPosition, long id);

        void onItemDrop(DragNDropListView listView, View itemView, int startPosition, int endPosition, long id);
    }

    private DragSortListener dragAdapter;
    private OnItemDragNDropListener dragListener;
    private boolean dragging;
    private int startPosition = INVALID_POSITION;
    private int currentPosition = INVALID_POSITION;
    private long dragId;

    public DragNDropListView(Context context) {
        super(context);
    }

    public DragNDropListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragNDropListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Sets the list's adapter; it must be a ListAdapter that is also a DragSortListener.
     */
    public void setDragNDropAdapter(DragSortListener adapter) {
        dragAdapter = adapter;
        // The cast throws ClassCastException when the adapter is not also a ListAdapter.
        setAdapter((ListAdapter) adapter);
    }

    public void setOnItemDragNDropListener(OnItemDragNDropListener listener) {
        dragListener = listener;
    }

    public boolean isDragging() {
        return dragging;
    }

    private View viewAt(int position) {
        // getChildAt indexes visible children only, so this yields null for a position scrolled
        // off screen, and callbacks may then receive a null view.
        return getChildAt(position - getFirstVisiblePosition());
    }

    /**
     * True when the touch is on the drag handle of the row at position.
     */
    private boolean isOnHandle(int position, int x, int y) {
        View row = viewAt(position);
        if (row == null || dragAdapter == null)
            return false;
        View handle = row.findViewById(dragAdapter.getViewType());
        if (handle == null)
            return false;
        Rect r = new Rect();
        handle.getHitRect(r);
        View parent = (View) handle.getParent();
        // getHitRect is in the coordinates of the handle's parent; adding each ancestor's left and
        // top up to the row, then the row's own, gives list coordinates. Example: a handle at
        // (10,5) in a box at (200,0) in a row at top 120 becomes (210,125).
        while (parent != null && parent != row) {
            r.offset(parent.getLeft(), parent.getTop());
            parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
        }
        r.offset(row.getLeft(), row.getTop());
        return r.contains(x, y);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && dragAdapter != null) {
            int position = pointToPosition((int) ev.getX(), (int) ev.getY());
            // Positions below getHeaderViewsCount are header views and never start a drag;
            // returning true takes the gesture from the children, so the rest of it arrives in
            // onTouchEvent.
            if (position != INVALID_POSITION && position >= getHeaderViewsCount()
                    && isOnHandle(position, (int) ev.getX(), (int) ev.getY())) {
                startDrag(position);
                return true;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!dragging)
            return super.onTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                moveTo(pointToPosition((int) ev.getX(), (int) ev.getY()));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The lift position gets one last move before drop, so a quick release over
                // another row still counts.
                moveTo(pointToPosition((int) ev.getX(), (int) ev.getY()));
                drop();
                return true;
            default:
                return true;
        }
    }

    void startDrag(int position) {
        dragging = true;
        startPosition = currentPosition = position;
        dragId = getItemIdAtPosition(position);
        View view = viewAt(position);
        dragAdapter.onDragStart(this, view, position, dragId);
        if (dragListener != null)
            dragListener.onItemDrag(this, view, position, dragId);
    }

    /**
     * Moves the dragged item to position (ignored outside the items); one step per call.
     */
    void moveTo(int position) {
        int lastItem = getCount() - getFooterViewsCount() - 1;
        // Example: 12 entries with 1 header and 2 footers give lastItem 9, so only positions 1 to
        // 9 are accepted; the current position, a header, a footer or empty space does nothing.
        if (!dragging || position == INVALID_POSITION || position == currentPosition
                || position < getHeaderViewsCount() || position > lastItem)
            return;
        int previous = currentPosition;
        currentPosition = position;
        View view = viewAt(position);
        dragAdapter.onDragMove(this, view, previous, position, dragId);
        if (dragListener != null)
            dragListener.onItemMoved(this, view, position, previous, dragId);
        // invalidateViews rebuilds and redraws every row so the adapter's updated order shows.
        invalidateViews();
    }

    void drop() {
        if (!dragging)
            return;
        // dragging is cleared first, so a second drop or a late move is ignored.
        dragging = false;
        View view = viewAt(currentPosition);
        dragAdapter.onDragEnd(this, view, currentPosition, currentPosition, dragId);
        if (dragListener != null)
            dragListener.onItemDrop(this, view, startPosition, currentPosition, dragId);
        invalidateViews();
        startPosition = currentPosition = INVALID_POSITION;
    }
}
