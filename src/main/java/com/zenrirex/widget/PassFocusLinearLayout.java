/*
 * Forwards a click on the whole layout to one child. An EditText, or the EditText inside a
 * TextInputLayout, gets focus from touch and the soft keyboard, and any other child gets
 * performClick; after that the caller's listener runs. The target comes from the focusId
 * attribute, from the first direct child of one of the listed input or button types, from addView
 * with a matching id, or from setFocusChild. setOnClickListener only stores the listener, so the
 * forwarding listener installed by the constructor stays attached.
 */
package com.zenrirex.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.textfield.TextInputLayout;
import com.zenrirex.rblibv2.rbform.R;

public class PassFocusLinearLayout extends LinearLayout {

    /**
     * -1 means no target id; it is also the default passed to getResourceId.
     */
    private int focusId = -1;
    private View focusView;
    private OnClickListener clickListener;

    public PassFocusLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
        setupClickListener();
    }

    private void setupClickListener() {
        // Installed through super so that the overridden setOnClickListener does not just store
        // it.
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A missing or disabled target skips forwarding, but the stored listener still
                // runs, with this layout as v.
                if (focusView != null && focusView.isEnabled()) {
                    if (focusView instanceof EditText) {
                        focusView.requestFocusFromTouch();
                        InputMethodManager imm = (InputMethodManager) (getContext().getSystemService(Context.INPUT_METHOD_SERVICE));
                        imm.showSoftInput(focusView, 0);
                    } else if (focusView instanceof TextInputLayout) {
                        View editText = ((TextInputLayout) focusView).getEditText();
                        if (editText != null && editText.isEnabled()) {
                            editText.requestFocusFromTouch();
                            InputMethodManager imm = (InputMethodManager) (getContext().getSystemService(Context.INPUT_METHOD_SERVICE));
                            imm.showSoftInput(editText, 0);
                        }
                    } else {
                        focusView.performClick();
                    }
                }
                if (clickListener != null) {
                    clickListener.onClick(v);
                }
            }
        });
    }

    private void readAttributes(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.PassFocusLinearLayout);
        focusId = a.getResourceId(R.styleable.PassFocusLinearLayout_focusId, -1);
        a.recycle();
    }

    @Override
    public void addView(View child) {
        super.addView(child);
        // A child added in code replaces focusView when its id matches focusId.
        if (focusId != -1 && child.getId() == focusId) {
            focusView = child;
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (focusId == -1) {
            // Scans the children in index order and takes the first match.
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child instanceof EditText ||
                        child instanceof Spinner ||
                        child instanceof Switch ||
                        child instanceof SwitchCompat ||
                        child instanceof Button ||
                        child instanceof ImageButton ||
                        child instanceof TextInputLayout) {
                    focusView = child;
                    break;
                }
            }
        } else {
            // findViewById also searches nested descendants, unlike the type scan, which checks
            // direct children only.
            focusView = findViewById(focusId);
        }
    }

    public void setFocusChild(@NonNull View focusChild) {
        // A child without an id stores View.NO_ID, which is -1, so a later onFinishInflate goes
        // back to the type scan and addView matching stays off.
        focusId = focusChild.getId();
        focusView = focusChild;
    }

    @Override
    public void setOnClickListener(@Nullable OnClickListener l) {
        clickListener = l;
    }
}
