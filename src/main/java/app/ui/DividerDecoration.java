/*
 * Draws a separator below each row of a vertical RecyclerView, and optionally one above the first
 * row. `getItemOffsets` reserves `height` pixels of space, and `onDraw` paints the divider
 * drawable into that same space, so the two must agree. The setters configure the divider before
 * it is attached: either a drawable with a height, or the height and background read from an
 * inflated layout.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A line between the rows of a vertical list. The divider is a drawable, or the height and
 * background of a layout given with setDividerRes (a layout whose root has a fixed height and a
 * background); without either it is a 1px light grey line. setDrawFirst adds one above the first
 * row, setDrawLast one below the last.
 */
public class DividerDecoration extends RecyclerView.ItemDecoration {
    /**
     * The context is used only by `setDividerRes`; without one, that call changes nothing.
     */
    private final Context context;
    private Drawable divider;
    /**
     * The height is in pixels, and it is used both as the reserved gap and as the drawn thickness.
     */
    private int height = 1;
    private boolean drawFirst;
    private boolean drawLast = true;

    public DividerDecoration() {
        this(null);
    }

    public DividerDecoration(Context context) {
        this.context = context;
        this.divider = new ColorDrawable(0x1F000000);
    }

    /** Takes the divider's height and background from a layout's root view. */
    public DividerDecoration setDividerRes(int layoutRes) {
        if (context != null) {
            try {
                // The view is inflated against a throwaway FrameLayout with attach set to false,
                // so its root gets layout params whose height can be read, but it is never added
                // to any view.
                View view = LayoutInflater.from(context).inflate(layoutRes, new FrameLayout(context), false);
                ViewGroup.LayoutParams lp = view.getLayoutParams();
                // MATCH_PARENT and WRAP_CONTENT are negative values, so only a fixed height is
                // taken.
                if (lp != null && lp.height > 0) {
                    height = lp.height;
                }
                if (view.getBackground() != null) {
                    divider = view.getBackground();
                }
            } catch (RuntimeException e) {
                // keep the plain line
            }
        }
        return this;
    }

    public DividerDecoration setDivider(Drawable drawable, int heightPx) {
        this.divider = drawable;
        // Zero or negative heights are raised to 1 px.
        this.height = Math.max(1, heightPx);
        return this;
    }

    public DividerDecoration setDrawFirst(boolean drawFirst) {
        this.drawFirst = drawFirst;
        return this;
    }

    public DividerDecoration setDrawLast(boolean drawLast) {
        this.drawLast = drawLast;
        return this;
    }

    private boolean hasLineBelow(int position, int count) {
        // NO_POSITION (-1), as for a child being removed, gets no line. Example with 5 items:
        // positions 0 to 3 always get a line, and position 4 gets one only when `drawLast` is set.
        return position >= 0 && (position < count - 1 || drawLast);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int count = state.getItemCount();
        // The space reserved here must match what `onDraw` paints, or rows overlap the line or
        // leave a blank gap.
        outRect.set(0, position == 0 && drawFirst ? height : 0, 0, hasLineBelow(position, count) ? height : 0);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // The line spans the list's width inside its left and right padding.
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        int count = state.getItemCount();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == 0 && drawFirst) {
                // The top line fills the top offset reserved above row 0.
                divider.setBounds(left, child.getTop() - height, right, child.getTop());
                divider.draw(c);
            }
            if (hasLineBelow(position, count)) {
                // The bottom line fills the bottom offset reserved below the child.
                divider.setBounds(left, child.getBottom(), right, child.getBottom() + height);
                divider.draw(c);
            }
        }
    }
}
