/*
 * Provides a boxed variant of the labeled section. Only the inflated layout differs, so the
 * content container and the title view are found by the inherited bind.
 */
package app.form;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenrirex.rblibv2.rbform.R;

/**
 * Section drawn as an outlined box with its title inside, above the rows; it binds as
 * FormLabeledSection does, from its own layout.
 */
public class FormBoxSection extends FormLabeledSection {

    @Override
    public View createView(LayoutInflater layoutInflater, ViewGroup viewGroup, FormBuilder formBuilder) {
        return layoutInflater.inflate(R.layout.form_box_section, viewGroup, false);
    }
}
