/*
 * Holds the views of a list screen whose root is a LinearLayout: four radio buttons, a list view
 * and a header that is wrapped in its own nested binding. bind resolves each child by resource ID
 * in order and throws, naming the first one missing. inflate builds the layout from a layout
 * resource, optionally attaches it to a parent and then delegates to bind.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class RadioListBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final RadioButton option1;

    @NonNull
    public final RadioButton option2;

    @NonNull
    public final RadioButton option3;

    @NonNull
    public final RadioButton option4;

    /**
     * The header is stored as the nested binding object rather than the raw view, so callers reach
     * the header's children through it.
     */
    @NonNull
    public final ActionBarLayoutBinding header;

    @NonNull
    public final ListView list;

    private RadioListBinding(@NonNull LinearLayout rootView,
                                    @NonNull RadioButton option1, @NonNull RadioButton option2,
                                    @NonNull RadioButton option3, @NonNull RadioButton option4,
                                    @NonNull ActionBarLayoutBinding header, @NonNull ListView list) {
        this.rootView = rootView;
        this.option1 = option1;
        this.option2 = option2;
        this.option3 = option3;
        this.option4 = option4;
        this.header = header;
        this.list = list;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static RadioListBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = 2131296410;
            RadioButton option1 = ViewBindings.findChildViewById(rootView, id);
            if (option1 == null) {
                break missingId;
            }

            id = 2131296440;
            RadioButton option2 = ViewBindings.findChildViewById(rootView, id);
            if (option2 == null) {
                break missingId;
            }

            id = 2131296442;
            RadioButton option3 = ViewBindings.findChildViewById(rootView, id);
            if (option3 == null) {
                break missingId;
            }

            id = 2131296443;
            RadioButton option4 = ViewBindings.findChildViewById(rootView, id);
            if (option4 == null) {
                break missingId;
            }

            id = 2131296667;
            // The header is found as a plain View and then passed to ActionBarLayoutBinding.bind.
            // The list lookup runs only after that nested bind returns.
            View header = ViewBindings.findChildViewById(rootView, id);
            if (header == null) {
                break missingId;
            }
            ActionBarLayoutBinding headerBinding = ActionBarLayoutBinding.bind(header);

            id = 2131296740;
            ListView list = ViewBindings.findChildViewById(rootView, id);
            if (list == null) {
                break missingId;
            }

            return new RadioListBinding((LinearLayout) rootView, option1, option2, option3,
                    option4, headerBinding, list);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    /**
     * This is the only entry point here that creates views; bind only reads an existing tree. When
     * attachToParent is true, parent must be non-null, because parent.addView is called on it
     * directly.
     */
    @NonNull
    public static RadioListBinding inflate(@NonNull LayoutInflater inflater,
                                                     @Nullable ViewGroup parent, boolean attachToParent) {
        // The layout is inflated with attach set to false so that inflate returns the new root
        // rather than the parent. Inflating with attach set to true would hand the parent to bind.
        // Attaching is then done by addView when requested.
        View root = inflater.inflate(2131493180, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }
}
