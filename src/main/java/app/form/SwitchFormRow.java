/*
 * A form row built from the switch layout, holding a lockable switch and a description text that
 * are found after binding.
 */
package app.form;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenrirex.rblibv2.rbform.R;
import com.zenrirex.widget.LockableSwitch;

public class SwitchFormRow extends FormRow {
    /**
     * Package-visible, and null until onBind runs findViews.
     */
    LockableSwitch switchView;
    TextView descriptionView;

    private void findViews() {
        switchView = (LockableSwitch) findViewById(R.id.switch1);
        descriptionView = (TextView) findViewById(R.id.tvDescription);
    }

    @Override
    public View createView(LayoutInflater layoutInflater, ViewGroup viewGroup, FormBuilder formBuilder) {
        return layoutInflater.inflate(R.layout.form_row_switch, viewGroup, false);
    }

    @Override
    public void onBind(FormBuilder formBuilder, View view, FormSection section) {
        super.onBind(formBuilder, view, null);
        findViews();
    }

    /**
     * Must be called after onBind.
     */
    public SwitchFormRow setSwitchText(String text) {
        switchView.setText(text);
        return this;
    }
}
