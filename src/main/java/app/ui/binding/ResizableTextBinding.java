/*
 * Caches the views of a layout with a LinearLayout root: a custom button, an inner linear layout
 * and an auto-resizing text view. bind resolves the three children by resource ID in that order.
 * It casts the root and returns the binding, or it throws naming the first ID whose lookup
 * returned null.
 */
package app.ui.binding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenrirex.widget.AutoButton;
import com.zenrirex.widget.AutoResizeTextView;

public final class ResizableTextBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final AutoButton actionButton;

    @NonNull
    public final LinearLayout contentLayout;

    @NonNull
    public final AutoResizeTextView textView;

    private ResizableTextBinding(@NonNull LinearLayout rootView,
                                    @NonNull AutoButton actionButton,
                                    @NonNull LinearLayout contentLayout,
                                    @NonNull AutoResizeTextView textView) {
        this.rootView = rootView;
        this.actionButton = actionButton;
        this.contentLayout = contentLayout;
        this.textView = textView;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ResizableTextBinding bind(@NonNull View rootView) {
        // id is assigned before each lookup, so when a break leaves the labeled block it still
        // holds the ID of the view that was missing.
        int id;
        missingId: {
            id = 2131296414;
            AutoButton actionButton = ViewBindings.findChildViewById(rootView, id);
            if (actionButton == null) {
                break missingId;
            }

            id = 2131296715;
            LinearLayout contentLayout = ViewBindings.findChildViewById(rootView, id);
            if (contentLayout == null) {
                break missingId;
            }

            id = 2131297284;
            AutoResizeTextView textView = ViewBindings.findChildViewById(rootView, id);
            if (textView == null) {
                break missingId;
            }

            // The root is cast to LinearLayout only after all three children are found, so a wrong
            // root type surfaces as a ClassCastException here.
            return new ResizableTextBinding((LinearLayout) rootView, actionButton, contentLayout,
                    textView);
        }
        // The resource name replaces the numeric ID in the message, naming the layout entry that
        // was not found.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
