/*
 * Builds a single-line text prompt in an AlertDialog. newInstance puts the title and starting text
 * in the fragment arguments. The result callback is set afterwards with setOnSubmit and is held
 * only in a field. OK passes the trimmed text to that callback, and Cancel just dismisses the
 * dialog.
 */
package com.dormedex.digitallibrary;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.util.Consumer;
import androidx.fragment.app.DialogFragment;

/**
 * Asks for one line of text (a plan's new title or dedication): a title, a text field holding the
 * current value, OK and Cancel. OK hands the text to the submit listener.
 */
public class TextInputDialogFragment extends DialogFragment {
    private static final String ARG_TITLE = "title";
    private static final String ARG_VALUE = "value";

    private Consumer<String> onSubmit;

    public static TextInputDialogFragment newInstance(String title, String value) {
        TextInputDialogFragment fragment = new TextInputDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_VALUE, value);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns the fragment so that newInstance(...).setOnSubmit(...) can be chained before the
     * dialog is shown.
     */
    public TextInputDialogFragment setOnSubmit(Consumer<String> onSubmit) {
        this.onSubmit = onSubmit;
        return this;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Falls back to an empty Bundle, so a fragment built without newInstance shows an empty
        // title and field instead of failing.
        Bundle args = getArguments() == null ? new Bundle() : getArguments();
        final EditText input = new EditText(requireContext());
        input.setSingleLine(true);
        input.setText(args.getString(ARG_VALUE));
        // The whole current value is selected on focus, so typing replaces it.
        input.setSelectAllOnFocus(true);
        return new AlertDialog.Builder(requireContext())
                .setTitle(args.getString(ARG_TITLE))
                .setView(input)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // a fragment recreated after process death has no listener: nothing to hand to
                    if (onSubmit != null) {
                        // Leading and trailing blanks are trimmed, so an entry of only spaces is
                        // passed on as an empty string.
                        onSubmit.accept(input.getText().toString().trim());
                    }
                })
                .create();
    }
}
