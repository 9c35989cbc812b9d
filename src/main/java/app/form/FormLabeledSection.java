/*
 * Inflates a section whose children go into an inner content layout and whose title sits in a
 * separate label view. The label starts hidden at bind and shows only once withTitle2 gets
 * non-empty text. A call to withTitle2 before binding changes nothing, since the title is not
 * stored.
 */
package app.form;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenrirex.rblibv2.rbform.R;

/**
 * Section drawn as a card, its title above the card.
 */
public class FormLabeledSection extends FormSection {
    private ViewGroup content;
    private TextView labelView;

    @Override
    public View createView(LayoutInflater layoutInflater, ViewGroup viewGroup, FormBuilder formBuilder) {
        return layoutInflater.inflate(R.layout.form_labeled_section, viewGroup, false);
    }

    @Override
    public void onBind(FormBuilder formBuilder, View view, FormSection section) {
        super.onBind(formBuilder, view, section);
        // Rows added to this section are inflated into this container through
        // getInflateIntoLayout, so it stays null until bind.
        content = (ViewGroup) findViewById(R.id.layContent);
        labelView = (TextView) findViewById(R.id.tvLabel);
        // Hidden at bind, so a section without a title takes no space.
        labelView.setVisibility(View.GONE);
    }

    @Override
    public ViewGroup getInflateIntoLayout() {
        return content;
    }

    @Override
    public FormLabeledSection withTitle2(CharSequence title) {
        if (labelView != null) {
            labelView.setText(title);
            labelView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        }
        return this;
    }
}
