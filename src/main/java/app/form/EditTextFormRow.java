/*
 * Base for form rows that hold an EditText with id etContent. Subclasses supply the layout, and a
 * single text watcher forwards each change to an optional string listener.
 */
package app.form;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import androidx.core.util.Consumer;

import com.zenrirex.rblibv2.rbform.R;

import R.AppLog;

public abstract class EditTextFormRow extends FormRow {
    private EditText editText;
    private TextWatcher textWatcher;
    private Consumer<String> textListener;

    @Override
    public void onBind(FormBuilder formBuilder, View view, FormSection section) {
        super.onBind(formBuilder, view, null);
        this.editText = (EditText) findViewById(R.id.etContent);
    }

    public EditText getEditText() {
        return editText;
    }

    public EditTextFormRow setMinLines(int minLines) {
        editText.setMinLines(minLines);
        return this;
    }

    public EditTextFormRow setText(CharSequence text) {
        editText.setText(text);
        return this;
    }

    /**
     * At most one watcher is attached at a time. Swapping one non-null listener for another only
     * replaces the field the watcher reads, passing null detaches and drops the watcher, and a
     * later non-null listener attaches a fresh one. Must be called after onBind.
     */
    public EditTextFormRow setTextListener(Consumer<String> listener) {
        textListener = listener;
        if (listener == null && textWatcher != null) {
            editText.removeTextChangedListener(textWatcher);
            textWatcher = null;
        } else if (listener != null && textWatcher == null) {
            textWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (textListener != null) {
                        try {
                            // Listener exceptions are logged instead of propagating out of the
                            // text change.
                            textListener.accept(s.toString());
                        } catch (Exception ex) {
                            AppLog.logException(ex);
                        }
                    }
                }
            };
            editText.addTextChangedListener(textWatcher);
        }
        return this;
    }
}
