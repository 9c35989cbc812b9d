// Stand-in for androidx.viewbinding:viewbinding (ViewBindings helper), which no registry serves
// here as a usable artifact. Same package and behaviour as the library's.
package androidx.viewbinding;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.IdRes;
import androidx.annotation.Nullable;

/** Utility methods for generated view bindings. */
public final class ViewBindings {

    private ViewBindings() {
    }

    /**
     * Like findViewById but skips the view itself: looks only among the descendants of rootView.
     * Returns null when rootView is not a ViewGroup or no child has the id.
     */
    @Nullable
    @SuppressWarnings("unchecked")
    public static <T extends View> T findChildViewById(View rootView, @IdRes int id) {
        if (!(rootView instanceof ViewGroup)) {
            return null;
        }
        final ViewGroup rootViewGroup = (ViewGroup) rootView;
        final int childCount = rootViewGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final T view = rootViewGroup.getChildAt(i).findViewById(id);
            if (view != null) {
                return view;
            }
        }
        return null;
    }
}
