/*
 * Wraps a LinearLayout root and the MaterialButton inside it, so callers reach both through typed
 * fields after one call to bind. bind checks the button before building the object, so an instance
 * never holds a null view.
 */
package app.ui.binding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

public final class ButtonPanelBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton materialButton;

  @NonNull
  public final LinearLayout layout;

  private ButtonPanelBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton materialButton, @NonNull LinearLayout layout) {
    this.rootView = rootView;
    this.materialButton = materialButton;
    this.layout = layout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ButtonPanelBinding bind(@NonNull View rootView) {
    // A null result means the button is not under rootView, and the exception message then carries
    // the resource name of the id.
    MaterialButton materialButton = ViewBindings.findChildViewById(rootView, 2131296368);
    if (materialButton == null) {
      throw new NullPointerException("Missing required view with ID: ".concat(
              rootView.getResources().getResourceName(2131296368)));
    }

    // layout and the root are the same object, and the cast throws ClassCastException if the root
    // is not a LinearLayout.
    LinearLayout layout = (LinearLayout) rootView;

    return new ButtonPanelBinding((LinearLayout) rootView, materialButton, layout);
  }
}
