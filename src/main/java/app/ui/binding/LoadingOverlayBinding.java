/*
 * Holds the views of an overlay whose root is a FrameLayout: a progress bar and two text views.
 * bind resolves the children by resource ID and returns a binding only when all of them exist.
 * Otherwise it throws, naming the first missing ID.
 */
package app.ui.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class LoadingOverlayBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final ProgressBar progressBar;

    @NonNull
    public final TextView titleText;

    @NonNull
    public final FrameLayout container;

    @NonNull
    public final TextView messageText;

    private LoadingOverlayBinding(@NonNull FrameLayout rootView,
                                    @NonNull ProgressBar progressBar, @NonNull TextView titleText,
                                    @NonNull FrameLayout container, @NonNull TextView messageText) {
        this.rootView = rootView;
        this.progressBar = progressBar;
        this.titleText = titleText;
        this.container = container;
        this.messageText = messageText;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static LoadingOverlayBinding bind(@NonNull View rootView) {
        // If the progress bar lookup fails, id still holds its ID when control jumps past the
        // return, so the title and message lookups never run.
        int id;
        missingId: {
            id = 2131296930;
            ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
            if (progressBar == null) {
                break missingId;
            }

            id = 2131296932;
            TextView titleText = ViewBindings.findChildViewById(rootView, id);
            if (titleText == null) {
                break missingId;
            }

            // container is the root cast to FrameLayout, so it is the same object as getRoot() and
            // cannot be missing.
            FrameLayout container = (FrameLayout) rootView;

            id = 2131296934;
            TextView messageText = ViewBindings.findChildViewById(rootView, id);
            if (messageText == null) {
                break missingId;
            }

            return new LoadingOverlayBinding((FrameLayout) rootView, progressBar, titleText,
                    container, messageText);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
