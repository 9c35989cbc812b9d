/*
 * A multi-line edit-text row inside a TextInputLayout. Its hint setters write to the floating hint
 * while that is enabled and to the EditText otherwise.
 */
package app.form;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.textfield.TextInputLayout;
import com.zenrirex.rblibv2.rbform.R;

public class MultilineFormRow extends EditTextFormRow {
    private TextInputLayout textInputLayout;

    private void findViews() {
        textInputLayout = (TextInputLayout) findViewById(R.id.textInputLayout);
    }

    @Override
    public View createView(LayoutInflater layoutInflater, ViewGroup viewGroup, FormBuilder formBuilder) {
        return layoutInflater.inflate(R.layout.form_row_edittext_multiline, viewGroup, false);
    }

    @Override
    public void onBind(FormBuilder formBuilder, View view, FormSection section) {
        super.onBind(formBuilder, view, section);
        findViews();
    }

    /**
     * Routing follows the layout's current setting, so a hint set before disableFloatingHint is
     * moved across by that call, while one set afterwards goes straight to the EditText.
     */
    public MultilineFormRow setHintRes(int resId) {
        if (textInputLayout.isHintEnabled()) {
            textInputLayout.setHint(getContext2().getString(resId));
        } else {
            getEditText().setHint(resId);
        }
        return this;
    }

    public MultilineFormRow setHint2(CharSequence hint) {
        if (textInputLayout.isHintEnabled()) {
            textInputLayout.setHint(hint);
        } else {
            getEditText().setHint(hint);
        }
        return this;
    }

    /**
     * Turns the floating hint off and copies any existing hint to the EditText so it stays
     * visible.
     */
    public MultilineFormRow disableFloatingHint() {
        textInputLayout.setHintEnabled(false);
        textInputLayout.setHintAnimationEnabled(false);
        CharSequence hint = textInputLayout.getHint();
        if (textInputLayout.getHint() != null) {
            getEditText().setHint(hint);
        }
        return this;
    }
}
