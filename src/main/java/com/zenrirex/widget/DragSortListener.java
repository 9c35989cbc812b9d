/*
 * Receives the drag steps of DragNDropListView in order: onDragStart once, onDragMove for each row
 * change and onDragEnd once on release. Each call carries the dragged item's id, taken when the
 * drag began.
 */
package com.zenrirex.widget;

import android.view.View;

/**
 * Adapter side of DragNDropListView: the list reports each step of a drag so the adapter can
 * reorder what it shows. getViewType gives the id of the drag handle inside each row.
 */
public interface DragSortListener {
    /**
     * The list looks up this view id inside each row to find the drag handle.
     */
    int getViewType();

    void onDragStart(DragNDropListView listView, View itemView, int position, long id);

    /**
     * One step: the dragged item moved from originalPosition to newPosition (list positions,
     * header views included).
     */
    void onDragMove(DragNDropListView listView, View itemView, int originalPosition, int newPosition, long id);

    /**
     * The item was dropped; the list passes the position it was dropped at as both positions,
     * since every step was already reported through onDragMove.
     */
    void onDragEnd(DragNDropListView listView, View itemView, int originalPosition, int newPosition, long id);
}
