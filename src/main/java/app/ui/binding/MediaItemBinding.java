/*
 * Caches the views of a list item whose root is a RelativeLayout. It holds two custom buttons, an
 * aspect-ratio thumbnail, three image views, a progress bar, three text views and an inner
 * relative layout. bind is the only way to build an instance. It resolves all eleven children by
 * resource ID in a fixed order and stops at the first one missing. Only after every lookup
 * succeeds does it cast the root and hand all views to the private constructor.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenrirex.widget.AspectRatioImageView;
import com.zenrirex.widget.AutoButton;

public final class MediaItemBinding implements ViewBinding {
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final AutoButton actionButton;

    @NonNull
    public final AspectRatioImageView thumbnail;

    @NonNull
    public final ImageView icon1;

    @NonNull
    public final ImageView icon2;

    @NonNull
    public final AppCompatImageView badgeIcon;

    @NonNull
    public final ProgressBar progressBar;

    @NonNull
    public final TextView titleText;

    @NonNull
    public final TextView subtitleText;

    @NonNull
    public final TextView detailText;

    @NonNull
    public final AutoButton secondaryButton;

    @NonNull
    public final RelativeLayout contentLayout;

    /**
     * The arguments are stored in the same order that bind passes them. A change to one side must
     * keep the positions aligned, because several parameters share a type and a swap would still
     * compile.
     */
    private MediaItemBinding(@NonNull RelativeLayout rootView,
                                    @NonNull AutoButton actionButton,
                                    @NonNull AspectRatioImageView thumbnail,
                                    @NonNull ImageView icon1,
                                    @NonNull ImageView icon2,
                                    @NonNull AppCompatImageView badgeIcon,
                                    @NonNull ProgressBar progressBar,
                                    @NonNull TextView titleText,
                                    @NonNull TextView subtitleText,
                                    @NonNull TextView detailText,
                                    @NonNull AutoButton secondaryButton,
                                    @NonNull RelativeLayout contentLayout) {
        this.rootView = rootView;
        this.actionButton = actionButton;
        this.thumbnail = thumbnail;
        this.icon1 = icon1;
        this.icon2 = icon2;
        this.badgeIcon = badgeIcon;
        this.progressBar = progressBar;
        this.titleText = titleText;
        this.subtitleText = subtitleText;
        this.detailText = detailText;
        this.secondaryButton = secondaryButton;
        this.contentLayout = contentLayout;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static MediaItemBinding bind(@NonNull View rootView) {
        // Every lookup reassigns id first and breaks on null, so id always names the view that
        // failed. One missing child stops the search, and later children are not checked.
        int id;
        missingId: {
            // Each lookup resolves by ID alone. The assignment to a typed local then casts the
            // found view, so a view with the right ID but an incompatible class fails with a
            // ClassCastException instead of the missing-view message.
            id = 2131296521;
            AutoButton actionButton = ViewBindings.findChildViewById(rootView, id);
            if (actionButton == null) {
                break missingId;
            }

            id = 2131296657;
            AspectRatioImageView thumbnail = ViewBindings.findChildViewById(rootView, id);
            if (thumbnail == null) {
                break missingId;
            }

            id = 2131296658;
            ImageView icon1 = ViewBindings.findChildViewById(rootView, id);
            if (icon1 == null) {
                break missingId;
            }

            id = 2131296663;
            ImageView icon2 = ViewBindings.findChildViewById(rootView, id);
            if (icon2 == null) {
                break missingId;
            }

            id = 2131296679;
            AppCompatImageView badgeIcon = ViewBindings.findChildViewById(rootView, id);
            if (badgeIcon == null) {
                break missingId;
            }

            id = 2131296930;
            ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
            if (progressBar == null) {
                break missingId;
            }

            id = 2131297139;
            TextView titleText = ViewBindings.findChildViewById(rootView, id);
            if (titleText == null) {
                break missingId;
            }

            id = 2131297140;
            TextView subtitleText = ViewBindings.findChildViewById(rootView, id);
            if (subtitleText == null) {
                break missingId;
            }

            id = 2131297141;
            TextView detailText = ViewBindings.findChildViewById(rootView, id);
            if (detailText == null) {
                break missingId;
            }

            id = 2131297299;
            AutoButton secondaryButton = ViewBindings.findChildViewById(rootView, id);
            if (secondaryButton == null) {
                break missingId;
            }

            id = 2131297306;
            // The inner layout is the last lookup, so an absent inner layout is reported only when
            // all ten earlier views were found.
            RelativeLayout contentLayout = ViewBindings.findChildViewById(rootView, id);
            if (contentLayout == null) {
                break missingId;
            }

            // The root is cast to RelativeLayout only here, after all children are confirmed. A
            // root of another type therefore passes every lookup and then fails with a
            // ClassCastException.
            return new MediaItemBinding((RelativeLayout) rootView, actionButton, thumbnail,
                    icon1, icon2, badgeIcon, progressBar, titleText, subtitleText, detailText,
                    secondaryButton, contentLayout);
        }
        // The exception text is the fixed prefix joined to the package:type/name of the missing
        // ID.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
