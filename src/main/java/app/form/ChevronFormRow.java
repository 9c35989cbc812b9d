/*
 * A text row, in title or plain layout, with a trailing chevron image. It becomes clickable the
 * first time a click listener is set, unless the caller has already chosen with setArrowEnabled.
 */
package app.form;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrirex.rblibv2.rbform.R;

public class ChevronFormRow extends FormRow {
    private final boolean titleStyle;
    private TextView contentView;
    private ImageView chevronView;
    private boolean useCaret;
    private boolean arrowSet;

    public ChevronFormRow() {
        this(false);
    }

    public ChevronFormRow(boolean titleStyle) {
        this.titleStyle = titleStyle;
    }

    private void findViews() {
        contentView = (TextView) findViewById(R.id.tvContent);
        chevronView = (ImageView) findViewById(R.id.ivChevron);
    }

    @Override
    public View createView(LayoutInflater layoutInflater, ViewGroup viewGroup, FormBuilder formBuilder) {
        return layoutInflater.inflate(titleStyle ? R.layout.form_row_title : R.layout.form_row_text, viewGroup, false);
    }

    @Override
    public void onBind(FormBuilder formBuilder, View view, FormSection section) {
        super.onBind(formBuilder, view, null);
        findViews();

        // The row starts non-clickable; clickability is later switched through setClickable2 by
        // setArrowEnabled.
        view.setClickable(false);
    }

    @Override
    public FormRow setOnClickListener2(View.OnClickListener listener) {
        // arrowSet records an explicit setArrowEnabled call, so an earlier setArrowEnabled(false)
        // is not overridden when a listener is added.
        if (!arrowSet) {
            setArrowEnabled(true);
        }
        return super.setOnClickListener2(listener);
    }

    public ChevronFormRow setArrowEnabled(boolean enabled) {
        super.setClickable2(enabled);
        arrowSet = true;
        return this;
    }

    /**
     * The content setters need onBind first, because contentView is found there.
     */
    public ChevronFormRow setContentRes(int stringResId) {
        this.contentView.setText(stringResId);
        return this;
    }

    public ChevronFormRow setContentText(CharSequence text) {
        contentView.setText(text);
        return this;
    }

    public ChevronFormRow setChevronVisible(boolean visible) {
        // Does nothing when the layout has no chevron view.
        if (chevronView != null) {
            chevronView.setImageResource(useCaret ? R.drawable.rbform_spinner_caret_with_padding : R.drawable.rbform_chevron_with_padding);
            chevronView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        return this;
    }
}
