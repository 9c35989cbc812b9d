/*
 * Holds a vertical form and creates its FormBuilder on the first getBuilder call, passing itself;
 * later calls return that same builder, so every caller fills one form.
 */
package com.zenrirex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import app.form.FormBuilder;

/**
 * Vertical layout that holds a form; getBuilder gives the FormBuilder that fills it.
 */
public class FormLayout extends LinearLayout {
    private FormBuilder builder;

    public FormLayout(Context context) {
        this(context, null);
    }

    public FormLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public FormBuilder getBuilder() {
        if (builder == null)
            builder = new FormBuilder(this);
        return builder;
    }
}
