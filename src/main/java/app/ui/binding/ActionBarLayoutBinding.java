/*
 * Wraps an inflated action-bar view tree and resolves its three required children once, so callers
 * reach them through final fields instead of repeated lookups. bind is the only way to get an
 * instance; it checks the children in a fixed order and throws on the first one that is absent.
 */
package app.ui.binding;

import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenrirex.widget.AutoButton;
import com.zenrirex.widget.AutoFitTextView;

public final class ActionBarLayoutBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Same object as rootView: bind passes the one cast root for both arguments, so this field never
   * points to a separate child.
   */
  @NonNull
  public final RelativeLayout container;

  @NonNull
  public final Button actionButton;

  @NonNull
  public final AutoButton secondaryButton;

  @NonNull
  public final AutoFitTextView titleText;

  private ActionBarLayoutBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout container, @NonNull Button actionButton,
      @NonNull AutoButton secondaryButton, @NonNull AutoFitTextView titleText) {
    this.rootView = rootView;
    this.container = container;
    this.actionButton = actionButton;
    this.secondaryButton = secondaryButton;
    this.titleText = titleText;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActionBarLayoutBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the error below can name the first missing view.
    int id;
    // Breaking out of this label skips the return and lands on the error path, with id still
    // holding the lookup that failed.
    missingId: {
      // This cast runs before any lookup, so a root that is not a RelativeLayout fails with
      // ClassCastException rather than the missing-view error.
      RelativeLayout container = (RelativeLayout) rootView;

      id = 2131297206;
      Button actionButton = ViewBindings.findChildViewById(rootView, id);
      if (actionButton == null) {
        break missingId;
      }

      id = 2131297215;
      AutoButton secondaryButton = ViewBindings.findChildViewById(rootView, id);
      if (secondaryButton == null) {
        break missingId;
      }

      id = 2131297236;
      AutoFitTextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      return new ActionBarLayoutBinding((RelativeLayout) rootView, container, actionButton,
          secondaryButton, titleText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
