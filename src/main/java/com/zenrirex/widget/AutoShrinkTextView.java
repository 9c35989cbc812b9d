/*
 * Auto-resizing text view that turns off growing right after construction. Fitting can then only
 * lower the text below the ceiling taken from the layout or from setTextSize.
 */
package com.zenrirex.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * AutoResizeTextView that only shrinks: the text never grows past the size it was given.
 */
public class AutoShrinkTextView extends AutoResizeTextView {

    public AutoShrinkTextView(Context context) {
        this(context, null);
    }

    public AutoShrinkTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public AutoShrinkTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setAllowGrow(false);
    }
}
