/*
 * Binds a ScrollView root to its single required form child; bind either returns a binding holding
 * both views or throws, naming the missing ID.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenrirex.widget.FormLayout;

public final class FormScrollBinding implements ViewBinding {
    @NonNull
    private final ScrollView rootView;

    @NonNull
    public final FormLayout formLayout;

    private FormScrollBinding(@NonNull ScrollView rootView, @NonNull FormLayout formLayout) {
        this.rootView = rootView;
        this.formLayout = formLayout;
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static FormScrollBinding bind(@NonNull View rootView) {
        // With only one lookup no labeled block is needed, and a null result throws at once. A
        // root that is not a ScrollView passes this check and then fails at the cast with a
        // ClassCastException.
        int id = 2131296615;
        FormLayout formLayout = ViewBindings.findChildViewById(rootView, id);
        if (formLayout == null) {
            String missingId = rootView.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(missingId));
        }
        return new FormScrollBinding((ScrollView) rootView, formLayout);
    }
}
