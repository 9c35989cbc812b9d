/*
 * Holds direct references to the views of a card layout whose root is a LinearLayout, so callers
 * read fields instead of repeating view lookups. The private constructor is reached only through
 * the static bind method. bind looks up each required child by resource ID and casts the root. It
 * either returns a binding with every field filled or throws, naming the first child it could not
 * find.
 */
package app.ui.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.zenrirex.widget.NoPaddingCardView;

public final class ActionCardBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final MaterialButton actionButton;

    @NonNull
    public final NoPaddingCardView topCard;

    @NonNull
    public final NoPaddingCardView bottomCard;

    @NonNull
    public final LinearLayout container;

    @NonNull
    public final TextView titleText;

    @NonNull
    public final TextView subtitleText;

    private ActionCardBinding(@NonNull LinearLayout rootView,
                                    @NonNull MaterialButton actionButton,
                                    @NonNull NoPaddingCardView topCard,
                                    @NonNull NoPaddingCardView bottomCard,
                                    @NonNull LinearLayout container,
                                    @NonNull TextView titleText,
                                    @NonNull TextView subtitleText) {
        this.rootView = rootView;
        this.actionButton = actionButton;
        this.topCard = topCard;
        this.bottomCard = bottomCard;
        this.container = container;
        this.titleText = titleText;
        this.subtitleText = subtitleText;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Lookups run in a fixed order and stop at the first null result. id is reassigned just before
     * each lookup, so on failure it holds the ID of the view that was missing. A root that is not
     * a LinearLayout fails at the cast with a ClassCastException rather than the missing-view
     * exception.
     */
    @NonNull
    public static ActionCardBinding bind(@NonNull View rootView) {
        int id;
        // The labeled block gives every failed lookup one shared exit: break skips the return and
        // falls through to the exception after the block.
        missingId: {
            id = 2131296372;
            MaterialButton actionButton = ViewBindings.findChildViewById(rootView, id);
            if (actionButton == null) {
                break missingId;
            }

            id = 2131296452;
            NoPaddingCardView topCard = ViewBindings.findChildViewById(rootView, id);
            if (topCard == null) {
                break missingId;
            }

            id = 2131296454;
            NoPaddingCardView bottomCard = ViewBindings.findChildViewById(rootView, id);
            if (bottomCard == null) {
                break missingId;
            }

            // container is the root itself cast to LinearLayout, not a looked-up child, so
            // container and getRoot() return the same object.
            LinearLayout container = (LinearLayout) rootView;

            id = 2131297263;
            TextView titleText = ViewBindings.findChildViewById(rootView, id);
            if (titleText == null) {
                break missingId;
            }

            id = 2131297273;
            TextView subtitleText = ViewBindings.findChildViewById(rootView, id);
            if (subtitleText == null) {
                break missingId;
            }

            return new ActionCardBinding((LinearLayout) rootView, actionButton, topCard,
                    bottomCard, container, titleText, subtitleText);
        }
        // getResourceName turns the numeric ID into its package:type/name form, which makes the
        // message point at the layout entry to check.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
