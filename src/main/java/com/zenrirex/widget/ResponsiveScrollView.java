/*
 * Scroll view that records when a fling starts and treats it as ended based on later scroll
 * changes.
 */
package com.zenrirex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * A ScrollView that tracks scroll and fling state.
 */
public class ResponsiveScrollView extends ScrollView {
    /**
     * Set after each fling call and cleared in onScrollChanged.
     */
    private boolean flinging;

    public interface ScrollListener {
    }

    public ResponsiveScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public ResponsiveScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    @Override
    public void fling(int velocityY) {
        super.fling(velocityY);

        flinging = true;
    }
    public ScrollListener getListener() {
        return null;
    }
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        getListener();

        // Fling stopped, reached the end or returned to the top.
        if (flinging && (Math.abs(t - oldt) < 2 || t >= getMeasuredHeight() || t == 0)) {
            getListener();
            flinging = false;
        }
    }
    @Override
    public void requestChildFocus(View child, View focused) {
        // Passes the child itself as the focused view to the superclass.
        super.requestChildFocus(child, child);
    }
    public void setListener(ScrollListener listener) {
    }
}
