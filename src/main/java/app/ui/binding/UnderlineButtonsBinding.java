/*
 * Binds a LinearLayout-rooted group of three MaterialButtonUnderline views, a NoPaddingCardView
 * and a Spinner. bind looks each one up by id under the root in a fixed order and passes them with
 * the root to the private constructor. Either all five child fields are set, or a
 * NullPointerException names the first id not found.
 */
package app.ui.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenrirex.widget.MaterialButtonUnderline;
import com.zenrirex.widget.NoPaddingCardView;

public final class UnderlineButtonsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButtonUnderline underlineButton1;

  @NonNull
  public final MaterialButtonUnderline underlineButton2;

  @NonNull
  public final MaterialButtonUnderline underlineButton3;

  /**
   * In CardHeaderBinding the card is the root, but here it is a child found by its own id.
   */
  @NonNull
  public final NoPaddingCardView cardView;

  @NonNull
  public final Spinner spinner;

  private UnderlineButtonsBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButtonUnderline underlineButton1,
      @NonNull MaterialButtonUnderline underlineButton2,
      @NonNull MaterialButtonUnderline underlineButton3, @NonNull NoPaddingCardView cardView,
      @NonNull Spinner spinner) {
    this.rootView = rootView;
    this.underlineButton1 = underlineButton1;
    this.underlineButton2 = underlineButton2;
    this.underlineButton3 = underlineButton3;
    this.cardView = cardView;
    this.spinner = spinner;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static UnderlineButtonsBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be named in the error.
    int id;
    // A null at any step breaks to the shared throw and skips the later lookups, so only the first
    // missing view is reported, even when several are absent.
    missingId: {
      id = 2131296369;
      MaterialButtonUnderline underlineButton1 = ViewBindings.findChildViewById(rootView, id);
      if (underlineButton1 == null) {
        break missingId;
      }

      id = 2131296372;
      MaterialButtonUnderline underlineButton2 = ViewBindings.findChildViewById(rootView, id);
      if (underlineButton2 == null) {
        break missingId;
      }

      id = 2131296388;
      MaterialButtonUnderline underlineButton3 = ViewBindings.findChildViewById(rootView, id);
      if (underlineButton3 == null) {
        break missingId;
      }

      // The result is assigned to a NoPaddingCardView variable, so a view of another type at this
      // id throws ClassCastException here rather than the NullPointerException below.
      id = 2131296456;
      NoPaddingCardView cardView = ViewBindings.findChildViewById(rootView, id);
      if (cardView == null) {
        break missingId;
      }

      id = 2131296863;
      Spinner spinner = ViewBindings.findChildViewById(rootView, id);
      if (spinner == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only at this point, and it is the object that getRoot
      // returns.
      return new UnderlineButtonsBinding((LinearLayout) rootView, underlineButton1, underlineButton2,
          underlineButton3, cardView, spinner);
    }
    // Worked case: with the spinner missing, id is 2131296863, and the message is the fixed prefix
    // followed by that id's resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
