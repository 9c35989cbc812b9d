/*
 * Caches the views of a card whose root is a NoPaddingCardView: two image views, a relative
 * content layout and a title. bind is the only way to build an instance. It resolves each child by
 * resource ID in a fixed order and casts the root. It returns a fully populated binding, or it
 * throws as soon as one required child is missing.
 */
package app.ui.binding;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenrirex.widget.NoPaddingCardView;

public final class IconCardBinding implements ViewBinding {
    @NonNull
    private final NoPaddingCardView rootView;

    @NonNull
    public final AppCompatImageView iconLeft;

    @NonNull
    public final AppCompatImageView iconRight;

    @NonNull
    public final RelativeLayout contentLayout;

    @NonNull
    public final NoPaddingCardView cardView;

    @NonNull
    public final TextView titleText;

    private IconCardBinding(@NonNull NoPaddingCardView rootView,
                                    @NonNull AppCompatImageView iconLeft,
                                    @NonNull AppCompatImageView iconRight,
                                    @NonNull RelativeLayout contentLayout,
                                    @NonNull NoPaddingCardView cardView,
                                    @NonNull TextView titleText) {
        this.rootView = rootView;
        this.iconLeft = iconLeft;
        this.iconRight = iconRight;
        this.contentLayout = contentLayout;
        this.cardView = cardView;
        this.titleText = titleText;
    }

    @Override
    @NonNull
    public NoPaddingCardView getRoot() {
        return rootView;
    }

    /**
     * Each break leaves the labeled block with id still set to the lookup that just returned null,
     * so the exception after the block names that view. Views are not checked after the first
     * failure.
     */
    @NonNull
    public static IconCardBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = 2131296686;
            AppCompatImageView iconLeft = ViewBindings.findChildViewById(rootView, id);
            if (iconLeft == null) {
                break missingId;
            }

            id = 2131296688;
            AppCompatImageView iconRight = ViewBindings.findChildViewById(rootView, id);
            if (iconRight == null) {
                break missingId;
            }

            id = 2131296708;
            RelativeLayout contentLayout = ViewBindings.findChildViewById(rootView, id);
            if (contentLayout == null) {
                break missingId;
            }

            // cardView is the root cast to its card type, so it is the same object that getRoot()
            // returns and is never missing.
            NoPaddingCardView cardView = (NoPaddingCardView) rootView;

            id = 2131297139;
            TextView titleText = ViewBindings.findChildViewById(rootView, id);
            if (titleText == null) {
                break missingId;
            }

            return new IconCardBinding((NoPaddingCardView) rootView, iconLeft, iconRight,
                    contentLayout, cardView, titleText);
        }
        // The message is the fixed prefix followed by the resource entry name of the failed ID.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
