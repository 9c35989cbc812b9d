/*
 * Edit text that drops focus on two signals. One is the back key, seen before the input method
 * handles it; the other is the done editor action, after the normal handling has run.
 */
package com.zenrirex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * EditText that gives up its focus when the keyboard is closed with back or the done action, so
 * the cursor does not stay in a field nobody is typing in.
 */
public class ClearFocusEditText extends AppCompatEditText {

    public ClearFocusEditText(Context context) {
        this(context, null);
    }

    public ClearFocusEditText(Context context, AttributeSet attrs) {
        this(context, attrs, androidx.appcompat.R.attr.editTextStyle);
    }

    public ClearFocusEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Acts only on ACTION_UP, so one press clears focus once. The event still goes to super,
        // and this view does not consume it.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
            clearFocus();
        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    public void onEditorAction(int actionCode) {
        // Super runs first, so the done action is handled while the field still has focus.
        super.onEditorAction(actionCode);
        if (actionCode == EditorInfo.IME_ACTION_DONE)
            clearFocus();
    }
}
