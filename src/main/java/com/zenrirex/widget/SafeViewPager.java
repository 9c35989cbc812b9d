/*
 * Wraps ViewPager's touch, click and fake-drag entry points so any Exception thrown by the
 * superclass is logged through AppLog and swallowed instead of propagating. Methods that return a
 * boolean report false after a caught exception, meaning the touch was not handled, no click
 * happened or no fake drag started.
 */
package com.zenrirex.widget;

import R.AppLog;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A {@link ViewPager} that catches and logs exceptions thrown while handling touches, clicks and
 * fake drags.
 */
public class SafeViewPager extends ViewPager {
    public SafeViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean beginFakeDrag() {
        try {
            return super.beginFakeDrag();
        }
        catch (Exception e) {
            AppLog.logException(e);
        }

        // Returning false tells the caller no fake drag began.
        return false;
    }
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        try {
            return super.dispatchTouchEvent(ev);
        }
        catch (Exception e) {
            AppLog.logException(e);
        }

        // False tells the parent this pager did not consume the event.
        return false;
    }
    @Override
    public void endFakeDrag() {
        try {
            super.endFakeDrag();
        }
        catch (Exception e) {
            // These return nothing, so a failure shows only in the log.
            AppLog.logException(e);
        }
    }
    @Override
    public void fakeDragBy(float xOffset) {
        try {
            super.fakeDragBy(xOffset);
        }
        catch (Exception e) {
            AppLog.logException(e);
        }
    }
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        }
        catch (Exception e) {
            AppLog.logException(e);
        }

        // After an exception the pager does not take over the touch stream.
        return false;
    }
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        }
        catch (Exception e) {
            AppLog.logException(e);
        }

        return false;
    }
    @Override
    public boolean performClick() {
        try {
            return super.performClick();
        }
        catch (Exception e) {
            AppLog.logException(e);
        }

        return false;
    }
}
