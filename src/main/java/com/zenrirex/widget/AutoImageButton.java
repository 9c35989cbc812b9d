/*
 * Image button that, at construction, scales its image with FIT_CENTER and lets its bounds follow
 * the drawable's proportions.
 */
package com.zenrirex.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

/**
 * Image button that scales its image to fit inside the button, keeping the aspect ratio.
 */
public class AutoImageButton extends AppCompatImageButton {

    public AutoImageButton(Context context) {
        this(context, null);
    }

    public AutoImageButton(Context context, AttributeSet attrs) {
        this(context, attrs, androidx.appcompat.R.attr.imageButtonStyle);
    }

    public AutoImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // FIT_CENTER fits the whole image inside the view without changing its ratio.
        // adjustViewBounds lets a wrap_content side take the drawable's aspect.
        setScaleType(ScaleType.FIT_CENTER);
        setAdjustViewBounds(true);
    }
}
