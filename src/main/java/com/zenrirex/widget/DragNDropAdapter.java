/*
 * Maps the drag callbacks of StickyDragListView onto shorter adapter-side names. A sticky-header
 * adapter implements onDragStart, onDragMove and onDragEnd, and the default onItemDrag* methods
 * forward each event to them unchanged, with the arguments in the same order.
 */
package com.zenrirex.widget;

import android.view.View;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Adapter of StickyDragListView (rows with sticky section headers): the list's drag callbacks arrive as onDragStart, onDragMove
 * and onDragEnd. getViewType gives the id of the drag handle inside each row.
 */
public interface DragNDropAdapter extends StickyListHeadersAdapter, StickyDragListView.OnItemDragNDropListener {
    int getViewType();

    /**
     * Id of the drag handle in each row; 0 disables dragging.
     */
    default int getDragHandleId() {
        // Unless overridden, the handle id is whatever getViewType returns, so an implementer
        // supplies it once, through getViewType.
        return getViewType();
    }

    void onDragStart(StickyDragListView listView, View itemView, int position, long id);

    void onDragMove(StickyDragListView listView, View itemView, View targetView, int originalPosition,
                    int previousPosition, int newPosition, long id);

    void onDragEnd(StickyDragListView listView, View itemView, int originalPosition, int newPosition, long id);

    @Override
    default void onItemDragStarted(StickyDragListView parent, View view, int position, long id) {
        onDragStart(parent, view, position, id);
    }

    @Override
    default void onItemDragMoved(StickyDragListView parent, View view, View targetView, int startPosition,
                                 int previousPosition, int newPosition, long id) {
        onDragMove(parent, view, targetView, startPosition, previousPosition, newPosition, id);
    }

    /**
     * Forwarding is one-to-one: startPosition arrives as originalPosition and endPosition as
     * newPosition, and nothing is filtered or reordered.
     */
    @Override
    default void onItemDragEnded(StickyDragListView parent, View view, int startPosition, int endPosition, long id) {
        onDragEnd(parent, view, startPosition, endPosition, id);
    }
}
