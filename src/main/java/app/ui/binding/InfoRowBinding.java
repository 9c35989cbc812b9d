/*
 * Holds the views of a row layout with a RelativeLayout root: an icon, an inner linear layout, a
 * divider and two text views. The static bind resolves them one at a time by resource ID. It
 * returns a binding only if all five are present, and it casts the root to RelativeLayout when it
 * builds the result.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class InfoRowBinding implements ViewBinding {
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final ImageView icon;

    @NonNull
    public final LinearLayout infoLayout;

    @NonNull
    public final View divider;

    @NonNull
    public final TextView titleText;

    @NonNull
    public final TextView valueText;

    private InfoRowBinding(@NonNull RelativeLayout rootView, @NonNull ImageView icon,
                                    @NonNull LinearLayout infoLayout, @NonNull View divider,
                                    @NonNull TextView titleText, @NonNull TextView valueText) {
        this.rootView = rootView;
        this.icon = icon;
        this.infoLayout = infoLayout;
        this.divider = divider;
        this.titleText = titleText;
        this.valueText = valueText;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static InfoRowBinding bind(@NonNull View rootView) {
        // id carries the current lookup's resource ID out of the labeled block, so the thrown
        // message can name the view that was absent.
        int id;
        missingId: {
            id = 2131296687;
            ImageView icon = ViewBindings.findChildViewById(rootView, id);
            if (icon == null) {
                break missingId;
            }

            id = 2131296714;
            LinearLayout infoLayout = ViewBindings.findChildViewById(rootView, id);
            if (infoLayout == null) {
                break missingId;
            }

            id = 2131297195;
            // divider is typed as a plain View, so any view type with this ID satisfies the
            // lookup; only a null result fails.
            View divider = ViewBindings.findChildViewById(rootView, id);
            if (divider == null) {
                break missingId;
            }

            id = 2131297281;
            TextView titleText = ViewBindings.findChildViewById(rootView, id);
            if (titleText == null) {
                break missingId;
            }

            id = 2131297282;
            TextView valueText = ViewBindings.findChildViewById(rootView, id);
            if (valueText == null) {
                break missingId;
            }

            return new InfoRowBinding((RelativeLayout) rootView, icon, infoLayout, divider,
                    titleText, valueText);
        }
        // This point is reached only through a break; a successful bind returns inside the block.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
