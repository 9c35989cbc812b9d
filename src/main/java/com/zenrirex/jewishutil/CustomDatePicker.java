/*
 * Wraps a platform DatePicker in a frame and forwards its date changes, as Gregorian year, 0-based
 * month and day, to the one DateChangeListener given to init. A quiet flag lets setDate move the
 * picker without a report, so code that copies a date in from another picker doesn't get the
 * change echoed back. The getters read the wrapped picker directly.
 */
package com.zenrirex.jewishutil;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.DatePicker;
import android.widget.FrameLayout;

/**
 * Gregorian date picker page (month 0-based, as Calendar) that reports each change to one
 * listener, like the Hebrew picker it pairs with.
 */
public class CustomDatePicker extends FrameLayout {

    public interface DateChangeListener {
        void onDateChanged(CustomDatePicker view, int year, int monthOfYear, int dayOfMonth);
    }

    private final DatePicker picker;
    private DateChangeListener listener;
    /**
     * True only while setDate runs; the init callback checks it and drops the change it would
     * otherwise report.
     */
    private boolean quiet;

    public CustomDatePicker(Context context) {
        this(context, null);
    }

    public CustomDatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        picker = new DatePicker(context);
        addView(picker, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void init(int year, int monthOfYear, int dayOfMonth, DateChangeListener listener) {
        this.listener = listener;
        picker.init(year, monthOfYear, dayOfMonth, (view, y, m, d) -> {
            // Reads this.listener when a change arrives, so a later init's listener is the one
            // called; before any init no callback is registered and nothing is reported.
            if (!quiet && this.listener != null) this.listener.onDateChanged(this, y, m, d);
        });
    }

    /** Moves the picker without telling the listener. */
    public void setDate(int year, int monthOfYear, int dayOfMonth) {
        quiet = true;
        try {
            picker.updateDate(year, monthOfYear, dayOfMonth);
        } finally {
            // finally clears the flag even if updateDate throws, so later user changes are still
            // reported.
            quiet = false;
        }
    }

    public int getYear() {
        return picker.getYear();
    }

    public int getMonth() {
        return picker.getMonth();
    }

    public int getDayOfMonth() {
        return picker.getDayOfMonth();
    }
}
