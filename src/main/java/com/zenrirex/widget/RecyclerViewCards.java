/*
 * Extends RecyclerView for card lists: child and padding clipping are turned off so shadows can
 * draw into the padding, and the padding is rebuilt from a stored base whenever the size or the
 * requested padding changes. Flags adjust that base for wide-view centering and extra bottom or
 * top space, using 600 dp as the wide threshold and 16 dp as the unit. setUpVertical installs a
 * vertical list and an optional divider decoration drawn over the items from the theme's list
 * divider.
 */
package com.zenrirex.widget;

import R.AppUtils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Used for displaying card (elevation style) views in a good way that handles padding correctly (no
 * cutting off of drop shadows) and adds some additional feature like centered vertical lists.
 * Clipping is automatically disabled in the constructor.
 */
public class RecyclerViewCards extends RecyclerView {
    /**
     * Padding options read by applyPadding; each replaces or raises one side of the base padding.
     */
    private boolean extraBottomPadding, forceTopPadding, horizontalCentering;
    /**
     * Base padding, as requested by the caller or as found on first use; the computed padding is
     * never written back here, so the options do not pile up on repeated calls.
     */
    private Rect paddingRect;
    private boolean wideTopPadding;

    public RecyclerViewCards(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        // Disable clipping so cards don't get clipped by padding.
        disableClipping();
    }
    public RecyclerViewCards(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Disable clipping so cards don't get clipped by padding.
        disableClipping();
    }
    private void disableClipping() {
        // Disable clipping so cards don't get clipped by padding.
        setClipChildren(false);
        setClipToPadding(false);
    }
    /**
     * Runs on size changes and on every setPadding call; until the view has a width the padding is
     * left as it is.
     */
    private void applyPadding() {
        // Don't handle until the view has a width.
        if (getWidth() == 0) {
            return;
        }

        // Determine if this is a wide view.
        boolean isWideView = getWidth() > AppUtils.dpToPx(600, getContext());

        if (paddingRect == null) {
            paddingRect = new Rect(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
        }

        // Starts from the base every time, so recomputing after a resize gives the same result for
        // the same width.
        int left = paddingRect.left, right = paddingRect.right, top = paddingRect.top, bottom = paddingRect.bottom;

        // Wider views have more padding.
        int paddingSize = AppUtils.dpToPx(16, getContext());
        int doublePaddingSize = paddingSize * 2;
        int quadPaddingSize = paddingSize * 4;

        // Caller can request horizontal centering (wide views only).
        if (horizontalCentering && isWideView) {
            // Replaces the base sides rather than adding: with a 16 dp unit a wide view gets 64 dp
            // left and right.
            left = quadPaddingSize;
            right = left;
        }

        // Caller can request extra bottom padding (normal and wide views).
        if (extraBottomPadding) {
            // Also a replacement: the bottom becomes 32 dp whatever the base was.
            bottom = doublePaddingSize;
        }
        if (wideTopPadding && isWideView) {
            top = paddingRect.top + paddingSize;
        }

        // Caller can request forced top padding (normal and wide views).
        if (forceTopPadding) {
            // Same value as the wide-view case, so both flags together still add only 16 dp to the
            // base top.
            top = paddingRect.top + paddingSize;
        }

        // Calls the superclass directly, since this class's setPadding would overwrite the base
        // with the computed values.
        super.setPadding(left, top, right, bottom);
    }
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        applyPadding();
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        // Stores the request as the new base and derives the real padding from it.
        paddingRect = new Rect(left, top, right, bottom);

        applyPadding();
    }
    /**
     * Does nothing if a layout manager is already set, so a second call neither replaces it nor
     * adds another divider.
     */
    public void setUpVertical(boolean includeDivider) {
        // Set layout manager.
        if (getLayoutManager() == null) {
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
            setLayoutManager(linearLayoutManager);

            if (includeDivider) {
                this.addItemDecoration(
                    new DividerItemDecoration(getContext(), linearLayoutManager.getOrientation()));
            }
        }
    }

    //==============================================================================================
    // Nested Classes
    //==============================================================================================
    private static class DividerItemDecoration extends ItemDecoration {
        private static final int[] ATTRS = new int[] {
            android.R.attr.listDivider
        };

        DividerItemDecoration(Context context, int orientation) {
            final TypedArray a = context.obtainStyledAttributes(ATTRS);
            divider = a.getDrawable(0);
            // Without a theme divider the decoration stays installed, but onDrawOver draws
            // nothing.
            if (divider == null) {
                Log.w("DividerItem",
                        "@android:attr/listDivider was not set in the theme used for this "
                                + "DividerItemDecoration. Please set that attribute all call setDrawable()");
            }
            a.recycle();
            setOrientation(orientation);
        }


        private Drawable divider;

        private int orientation;
        private final Rect bounds = new Rect();

        /**
         * Draws one divider at the right edge of every child, including the last, across the
         * padded height; the canvas is clipped to the padding box and restored afterwards.
         */
        private void drawHorizontal(Canvas c, RecyclerView parent) {
            c.save();
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();
            c.clipRect(parent.getPaddingLeft(), top, parent.getWidth() - parent.getPaddingRight(), bottom);

            final int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                parent.getLayoutManager().getDecoratedBoundsWithMargins(child, bounds);
                // Translation is added so the divider follows items moving in animations.
                final int right = bounds.right + Math.round(child.getTranslationX());
                final int left = right - divider.getIntrinsicWidth();
                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
            c.restore();
        }

        private void drawVertical(Canvas c, RecyclerView parent) {
            c.save();
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();
            c.clipRect(left, parent.getPaddingTop(), right, parent.getHeight() - parent.getPaddingBottom());

            final int childCount = parent.getChildCount();
            // Stops before the last child, so no divider is drawn after the final visible item.
            for (int i = 0; i < childCount - 1; i++) {
                final View child = parent.getChildAt(i);
                parent.getDecoratedBoundsWithMargins(child, bounds);
                final int bottom = bounds.bottom + Math.round(child.getTranslationY());
                // The divider sits inside each item's bounds, ending at its bottom edge.
                final int top = bottom - divider.getIntrinsicHeight();
                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
            c.restore();
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // No space is reserved, so dividers are drawn over the items' edges rather than
            // between them.
            outRect.set(0, 0, 0, 0);
        }

        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
            if (parent.getLayoutManager() == null || divider == null) {
                return;
            }
            if (orientation == VERTICAL) {
                drawVertical(c, parent);
            }
            else {
                drawHorizontal(c, parent);
            }
        }

        public void setOrientation(int orientation) {
            // Accepts only RecyclerView's HORIZONTAL and VERTICAL constants.
            if (orientation != HORIZONTAL && orientation != VERTICAL) {
                throw new IllegalArgumentException(
                        "Invalid orientation. It should be either HORIZONTAL or VERTICAL");
            }
            this.orientation = orientation;
        }
    }
}
