/*
 * Shows a title and a summary line, and treats a non-empty summary as the field's value. Each
 * setter stores its text and also writes it to the view once the view exists, so onBind replays
 * text set before binding. Clicks go through FormRow's stored listener and clickable flag.
 */
package app.form;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenrirex.rblibv2.rbform.R;

/**
 * Preference-like row: a title and a summary showing the value. A field has a value while its
 * summary is not empty. Title, summary and click settings made before binding are applied when
 * the row is bound.
 */
public class FormField extends FormRow {
    private TextView titleView;
    private TextView summaryView;
    private CharSequence title;
    private CharSequence summary;

    @Override
    public View createView(LayoutInflater layoutInflater, ViewGroup viewGroup, FormBuilder formBuilder) {
        return layoutInflater.inflate(R.layout.form_row_field, viewGroup, false);
    }

    @Override
    public void onBind(FormBuilder formBuilder, View view, FormSection section) {
        super.onBind(formBuilder, view, section);
        // Both views come from form_row_field. FormRow.findViewById returns null before binding,
        // which is why setTitle and setSummary check for null.
        titleView = (TextView) findViewById(R.id.tvLabel);
        summaryView = (TextView) findViewById(R.id.tvContent);
        // Replays text set before binding. If nothing was set, the null title hides the title
        // view.
        setTitle(title);
        setSummary(summary);
    }

    public FormField setTitle(CharSequence title) {
        this.title = title;
        if (titleView != null) {
            titleView.setText(title);
            // A null or empty title is hidden rather than shown as a blank line. The summary view
            // stays visible either way.
            titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        }
        return this;
    }

    public FormField setSummary(CharSequence summary) {
        this.summary = summary;
        if (summaryView != null)
            summaryView.setText(summary);
        return this;
    }

    public CharSequence getSummary() {
        return summary;
    }

    public boolean hasValue() {
        // A summary of "" counts as no value, the same as null.
        return !TextUtils.isEmpty(summary);
    }

    public FormField setClickable(boolean clickable) {
        setClickable2(clickable);
        return this;
    }

    public FormField setOnClickListener(View.OnClickListener listener) {
        setOnClickListener2(listener);
        return this;
    }
}
