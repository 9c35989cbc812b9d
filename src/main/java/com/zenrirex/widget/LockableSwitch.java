/*
 * Keeps the lock in one flag that both overrides read, so clearing it restores normal behaviour at
 * once.
 */
package com.zenrirex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.SwitchCompat;

/**
 * Switch that can be locked: while locked, taps and toggle() leave it as it is; setChecked from
 * code still works.
 */
public class LockableSwitch extends SwitchCompat {
    private boolean locked;

    public LockableSwitch(Context context) {
        this(context, null);
    }

    public LockableSwitch(Context context, AttributeSet attrs) {
        this(context, attrs, androidx.appcompat.R.attr.switchStyle);
    }

    public LockableSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Only moves are swallowed, so the thumb cannot be dragged; downs and ups still reach the
        // switch, and the resulting click calls toggle, which is ignored while locked.
        if (locked && ev.getActionMasked() == MotionEvent.ACTION_MOVE)
            return true;
        return super.onTouchEvent(ev);
    }

    @Override
    public void toggle() {
        if (!locked)
            super.toggle();
    }
}
