/*
 * Text view that sets up AndroidX uniform auto-sizing once, at construction, with the text size
 * from its style and layout as the ceiling.
 */
package com.zenrirex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.TextViewCompat;

/**
 * TextView whose text size shrinks to fit its width and height (uniform auto-size between 8sp and
 * the size given in the layout).
 */
public class AutoFitTextView extends AppCompatTextView {

    public AutoFitTextView(Context context) {
        this(context, null);
    }

    public AutoFitTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public AutoFitTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Rounded sp from the resolved pixel size: 54 px at scaledDensity 3 is 18 sp, giving sizes
        // 8 to 18 sp in 1 sp steps. A very small layout size still yields at least 9 sp.
        int maxSp = Math.max(9, Math.round(getTextSize() / getResources().getDisplayMetrics().scaledDensity));
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this, 8, maxSp, 1, TypedValue.COMPLEX_UNIT_SP);
    }
}
