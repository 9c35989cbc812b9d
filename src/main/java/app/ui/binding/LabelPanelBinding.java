/*
 * Binds a RelativeLayout-rooted label: bind casts the root, finds one TextView under it and
 * returns both as fields. It throws a NullPointerException naming the id when the TextView is
 * absent.
 */
package app.ui.binding;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class LabelPanelBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout layout;

  @NonNull
  public final TextView textView;

  private LabelPanelBinding(@NonNull RelativeLayout rootView, @NonNull RelativeLayout layout,
      @NonNull TextView textView) {
    this.rootView = rootView;
    this.layout = layout;
    this.textView = textView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LabelPanelBinding bind(@NonNull View rootView) {
    // The cast runs before the lookup, so a root of the wrong type fails with ClassCastException
    // even when the TextView exists, and layout is the same object as the root.
    RelativeLayout layout = (RelativeLayout) rootView;

    TextView textView = ViewBindings.findChildViewById(rootView, 2131297139);
    if (textView == null) {
      throw new NullPointerException("Missing required view with ID: ".concat(
              rootView.getResources().getResourceName(2131297139)));
    }

    return new LabelPanelBinding((RelativeLayout) rootView, layout, textView);
  }
}
