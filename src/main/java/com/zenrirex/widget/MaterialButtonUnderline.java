/*
 * Underlines a borderless MaterialButton's label by setting a paint flag once in the constructor;
 * both shorter constructors route there with the borderless button style.
 */
package com.zenrirex.widget;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.google.android.material.button.MaterialButton;

/**
 * Text-style MaterialButton whose label is underlined, like a link.
 */
public class MaterialButtonUnderline extends MaterialButton {

    public MaterialButtonUnderline(Context context) {
        this(context, null);
    }

    public MaterialButtonUnderline(Context context, AttributeSet attrs) {
        this(context, attrs, com.google.android.material.R.attr.borderlessButtonStyle);
    }

    public MaterialButtonUnderline(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // OR-ing keeps the flags already set on the paint and only adds the underline.
        setPaintFlags(getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }
}
