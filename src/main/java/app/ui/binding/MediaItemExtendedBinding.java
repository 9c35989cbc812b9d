/*
 * Caches the views of a richer list item with a RelativeLayout root. Compared with the plain media
 * item, it has one image view instead of two, plus a vertical content column and a footer text.
 * bind looks up all twelve children by resource ID in a fixed order and stops at the first one
 * that returns null. When all are present, it casts the root and builds the binding through the
 * private constructor. Several IDs here have the same values as those in the plain media item
 * binding.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenrirex.widget.AspectRatioImageView;
import com.zenrirex.widget.AutoButton;

public final class MediaItemExtendedBinding implements ViewBinding {
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final AutoButton actionButton;

    @NonNull
    public final AspectRatioImageView thumbnail;

    @NonNull
    public final ImageView icon;

    @NonNull
    public final AppCompatImageView badgeIcon;

    @NonNull
    public final LinearLayout contentColumn;

    @NonNull
    public final ProgressBar progressBar;

    @NonNull
    public final TextView titleText;

    @NonNull
    public final TextView subtitleText;

    @NonNull
    public final TextView detailText;

    @NonNull
    public final TextView footerText;

    @NonNull
    public final AutoButton secondaryButton;

    @NonNull
    public final RelativeLayout contentLayout;

    /**
     * Parameter order must match the argument order in bind's return statement. Many parameters
     * share the TextView or ImageView type, so a misordered argument would compile and silently
     * bind the wrong view.
     */
    private MediaItemExtendedBinding(@NonNull RelativeLayout rootView,
                                    @NonNull AutoButton actionButton,
                                    @NonNull AspectRatioImageView thumbnail,
                                    @NonNull ImageView icon,
                                    @NonNull AppCompatImageView badgeIcon,
                                    @NonNull LinearLayout contentColumn,
                                    @NonNull ProgressBar progressBar,
                                    @NonNull TextView titleText,
                                    @NonNull TextView subtitleText,
                                    @NonNull TextView detailText,
                                    @NonNull TextView footerText,
                                    @NonNull AutoButton secondaryButton,
                                    @NonNull RelativeLayout contentLayout) {
        this.rootView = rootView;
        this.actionButton = actionButton;
        this.thumbnail = thumbnail;
        this.icon = icon;
        this.badgeIcon = badgeIcon;
        this.contentColumn = contentColumn;
        this.progressBar = progressBar;
        this.titleText = titleText;
        this.subtitleText = subtitleText;
        this.detailText = detailText;
        this.footerText = footerText;
        this.secondaryButton = secondaryButton;
        this.contentLayout = contentLayout;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static MediaItemExtendedBinding bind(@NonNull View rootView) {
        // id is set just before each lookup and breaks out on null, so the exception after the
        // block reports exactly the view that was not found. Views after it in the sequence are
        // never looked up.
        int id;
        missingId: {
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
            ImageView icon = ViewBindings.findChildViewById(rootView, id);
            if (icon == null) {
                break missingId;
            }

            id = 2131296679;
            AppCompatImageView badgeIcon = ViewBindings.findChildViewById(rootView, id);
            if (badgeIcon == null) {
                break missingId;
            }

            // The content column lookup sits between the badge icon and the progress bar, so a
            // missing column is reported only when the four views before it exist.
            id = 2131296702;
            LinearLayout contentColumn = ViewBindings.findChildViewById(rootView, id);
            if (contentColumn == null) {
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

            // The footer text is the one extra text view over the plain media item. It is checked
            // after the detail text, which shapes which ID the error names when both are absent.
            id = 2131297153;
            TextView footerText = ViewBindings.findChildViewById(rootView, id);
            if (footerText == null) {
                break missingId;
            }

            id = 2131297299;
            AutoButton secondaryButton = ViewBindings.findChildViewById(rootView, id);
            if (secondaryButton == null) {
                break missingId;
            }

            id = 2131297306;
            RelativeLayout contentLayout = ViewBindings.findChildViewById(rootView, id);
            if (contentLayout == null) {
                break missingId;
            }

            // The root is cast here, after every child lookup. A non-RelativeLayout root fails
            // with a ClassCastException only once all twelve children have been found.
            return new MediaItemExtendedBinding((RelativeLayout) rootView, actionButton, thumbnail,
                    icon, badgeIcon, contentColumn, progressBar, titleText, subtitleText, detailText,
                    footerText, secondaryButton, contentLayout);
        }
        // getResourceName converts the failed ID to its package:type/name form for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
