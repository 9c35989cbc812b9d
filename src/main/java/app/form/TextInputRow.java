/*
 * Text field row built on EditTextFormRow. This class picks the layout and adds typed setters that
 * act on getEditText. The value read back is the field's current text, and change listeners are
 * handed to setTextListener.
 */
package app.form;

import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.util.Consumer;

import com.zenrirex.rblibv2.rbform.R;

/**
 * Plain text field row; the value is the field's text.
 */
public class TextInputRow extends EditTextFormRow {

    @Override
    public View createView(LayoutInflater layoutInflater, ViewGroup viewGroup, FormBuilder formBuilder) {
        return layoutInflater.inflate(R.layout.form_row_edittext, viewGroup, false);
    }

    /**
     * More than one line makes the field multi-line, growing to that many lines.
     */
    public TextInputRow setLines(int lines) {
        // Single-line mode is set first because it also changes the line counts; the next two
        // calls then set the height. Example: setLines(3) gives a multi-line field three lines
        // tall, while setLines(1) gives a single line.
        getEditText().setSingleLine(lines <= 1);
        getEditText().setMinLines(lines);
        getEditText().setLines(lines);
        return this;
    }

    public TextInputRow setOnValueChange(Consumer<String> listener) {
        // The listener receives the text as a String through setTextListener.
        setTextListener(listener);
        return this;
    }

    public TextInputRow setValue(String value) {
        setText(value);
        return this;
    }

    public String getValue() {
        return getEditText().getText().toString();
    }

    public TextInputRow setHint(CharSequence hint) {
        getEditText().setHint(hint);
        return this;
    }

    public TextInputRow setHint(int hintRes) {
        getEditText().setHint(hintRes);
        return this;
    }

    /** Lets the text wrap onto more lines (setLines sets how many show). */
    public TextInputRow setMultiLine() {
        // setInputType replaces the whole type, so any earlier class or flags, such as a number
        // type, are lost.
        getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        getEditText().setSingleLine(false);
        return this;
    }
}
