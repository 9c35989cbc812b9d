/*
 * Caches the views of a plan-item card whose root is a NoPaddingCardView: a custom checkbox, a
 * relative layout and two text views. bind looks each of them up by resource ID and casts the
 * root. It returns a populated binding, or it throws naming the first required view that could not
 * be found.
 */
package app.ui.binding;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenrirex.widget.LearningPlanCheckbox;
import com.zenrirex.widget.NoPaddingCardView;

public final class LearningPlanItemBinding implements ViewBinding {
    @NonNull
    private final NoPaddingCardView rootView;

    @NonNull
    public final LearningPlanCheckbox checkbox;

    @NonNull
    public final RelativeLayout layout;

    @NonNull
    public final NoPaddingCardView cardView;

    @NonNull
    public final TextView titleText;

    @NonNull
    public final TextView subtitleText;

    private LearningPlanItemBinding(@NonNull NoPaddingCardView rootView,
                                    @NonNull LearningPlanCheckbox checkbox,
                                    @NonNull RelativeLayout layout,
                                    @NonNull NoPaddingCardView cardView,
                                    @NonNull TextView titleText,
                                    @NonNull TextView subtitleText) {
        this.rootView = rootView;
        this.checkbox = checkbox;
        this.layout = layout;
        this.cardView = cardView;
        this.titleText = titleText;
        this.subtitleText = subtitleText;
    }

    @Override
    @NonNull
    public NoPaddingCardView getRoot() {
        return rootView;
    }

    @NonNull
    public static LearningPlanItemBinding bind(@NonNull View rootView) {
        // Lookups run checkbox, layout, title, subtitle. If several views are missing, only the
        // first in that order is reported.
        int id;
        missingId: {
            id = 2131296468;
            LearningPlanCheckbox checkbox = ViewBindings.findChildViewById(rootView, id);
            if (checkbox == null) {
                break missingId;
            }

            id = 2131296708;
            RelativeLayout layout = ViewBindings.findChildViewById(rootView, id);
            if (layout == null) {
                break missingId;
            }

            // cardView is the root cast to its card type, so it is identical to getRoot() and
            // needs no lookup or null check.
            NoPaddingCardView cardView = (NoPaddingCardView) rootView;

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

            return new LearningPlanItemBinding((NoPaddingCardView) rootView, checkbox, layout,
                    cardView, titleText, subtitleText);
        }
        // The ID is resolved to its resource name so the failure names a layout entry rather than
        // a bare number.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
