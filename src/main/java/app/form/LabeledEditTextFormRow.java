/*
 * An edit-text row with a label, inflated from the labeled layout; the label is found after the
 * base class has bound the EditText.
 */
package app.form;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenrirex.rblibv2.rbform.R;

public class LabeledEditTextFormRow extends EditTextFormRow {
    private TextView label;

    private void findViews() {
        this.label = (TextView) findViewById(R.id.tvLabel);
    }

    @Override
    public View createView(LayoutInflater layoutInflater, ViewGroup viewGroup, FormBuilder formBuilder) {
        return layoutInflater.inflate(R.layout.form_row_labeled_edittext, viewGroup, false);
    }

    @Override
    public void onBind(FormBuilder formBuilder, View view, FormSection section) {
        super.onBind(formBuilder, view, section);
        findViews();
    }

    /**
     * Call after onBind; the label is null until then.
     */
    public LabeledEditTextFormRow setLabel(String labelText) {
        this.label.setText(labelText);
        return this;
    }
}
