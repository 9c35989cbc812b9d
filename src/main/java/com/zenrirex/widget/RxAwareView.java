/*
 * Keeps an attached flag in step with the window and runs release on every detach, which disposes
 * the subscription when one is set. Attaching calls resumePending, and release is public so
 * callers can also run it directly.
 */
package com.zenrirex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.prolificinteractive.materialcalendarview.d_2;

import java.util.ArrayList;

import reactive.ReactiveSubscription;

public class RxAwareView extends View {
    /**
     * True between onAttachedToWindow and onDetachedFromWindow.
     */
    private boolean attached;
    private ReactiveSubscription subscription;
    final private ArrayList pendingItems = new ArrayList<>();

    public RxAwareView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }
    public RxAwareView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    private void resumePending() {
        if (pendingItems.size() > 0) {
            for (Object pendingItem : pendingItems) {
                d_2.a(pendingItem);
                throw null;
            }
        }
    }
    public void release() {
        if (pendingItems.size() > 0) {
            for (Object pendingItem : pendingItems) {
                d_2.a(pendingItem);
                throw null;
            }
        }

        // Disposed on each release call while the field is set.
        if (subscription != null) {
            subscription.dispose();
        }
    }
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        resumePending();
    }
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;

        // Detaching always runs release after the flag is cleared.
        release();
    }
}
