/*
 * A form row showing one button, with a layout chosen by a style number and the button looked up
 * after binding.
 */
package app.form;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zenrirex.rblibv2.rbform.R;

public class ButtonFormRow extends FormRow {
    private final int style;
    private Button button;

    public ButtonFormRow() {
        this(0);
    }

    /**
     * Style 1 selects the borderless layout, 2 the outlined one, and 0 or any other value the
     * plain button layout.
     */
    public ButtonFormRow(int style) {
        this.style = style;
    }

    private void bindViews() {
        button = (Button) findViewById(R.id.btn1);
    }

    @Override
    public View createView(LayoutInflater layoutInflater, ViewGroup viewGroup, FormBuilder formBuilder) {
        return layoutInflater.inflate(getLayoutId(formBuilder), viewGroup, false);
    }

    @Override
    public void onBind(FormBuilder formBuilder, View view, FormSection section) {
        super.onBind(formBuilder, view, null);

        bindViews();
    }

    protected int getLayoutId(FormBuilder formBuilder) {
        switch (style) {
            case 1:
                return R.layout.form_button_borderless;
            case 2:
                return R.layout.form_button_outlined;
            case 0:
            default:
                return R.layout.form_button;
        }
    }

    /**
     * Requires onBind to have run, since the button field is null before bindViews.
     */
    public ButtonFormRow setButtonText(String text) {
        button.setText(text);
        return this;
    }
}
