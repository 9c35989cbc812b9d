/*
 * Binds the learning_plan_adjust layout, whose root view is itself the list.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

/** The views of learning_plan_adjust (LearningPlanAdjustFragment): its list is the root. */
public final class LearningPlanAdjustBinding implements ViewBinding {
    private final ListView rootView;
    public final ListView list_view;

    private LearningPlanAdjustBinding(ListView rootView) {
        this.rootView = rootView;
        // `list_view` and the root are the same ListView object.
        this.list_view = rootView;
    }

    @NonNull
    @Override
    public ListView getRoot() {
        return rootView;
    }

    @NonNull
    public static LearningPlanAdjustBinding bind(@NonNull View rootView) {
        if (!(rootView instanceof ListView)) {
            // A root that is not a ListView fails with the same exception type that bindings use
            // for a missing view.
            throw new NullPointerException("rootView is not the list");
        }
        return new LearningPlanAdjustBinding((ListView) rootView);
    }
}
