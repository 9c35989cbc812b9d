/*
 * Button that turns on AndroidX uniform auto-sizing in its constructor. The upper bound is the
 * text size already resolved from the button style and layout attributes.
 */
package com.zenrirex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.widget.TextViewCompat;

/**
 * Button whose label shrinks to fit the button (uniform auto-size from 8sp up to the layout's text
 * size).
 */
public class AutoButton extends AppCompatButton {

    public AutoButton(Context context) {
        this(context, null);
    }

    public AutoButton(Context context, AttributeSet attrs) {
        this(context, attrs, androidx.appcompat.R.attr.buttonStyle);
    }

    public AutoButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Converts the pixel size back to sp, e.g. 42 px at scaledDensity 3 gives 14 sp. The floor
        // of 9 keeps the maximum above the 8 sp minimum, so the 1 sp steps always have a range.
        int maxSp = Math.max(9, Math.round(getTextSize() / getResources().getDisplayMetrics().scaledDensity));
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this, 8, maxSp, 1, TypedValue.COMPLEX_UNIT_SP);
    }
}
