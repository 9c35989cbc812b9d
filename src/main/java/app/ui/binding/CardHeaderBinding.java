/*
 * Binds a card-rooted layout: bind looks up a RelativeLayout and a TextView by id under the given
 * root. It exposes them as final fields, together with the root cast to NoPaddingCardView. The
 * lookups run in a fixed order and stop at the first missing view, which is reported by resource
 * name in a NullPointerException.
 */
package app.ui.binding;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenrirex.widget.NoPaddingCardView;

public final class CardHeaderBinding implements ViewBinding {
  @NonNull
  private final NoPaddingCardView rootView;

  @NonNull
  public final RelativeLayout relativeLayout;

  @NonNull
  public final NoPaddingCardView cardView;

  @NonNull
  public final TextView textView;

  private CardHeaderBinding(@NonNull NoPaddingCardView rootView,
      @NonNull RelativeLayout relativeLayout, @NonNull NoPaddingCardView cardView,
      @NonNull TextView textView) {
    this.rootView = rootView;
    this.relativeLayout = relativeLayout;
    this.cardView = cardView;
    this.textView = textView;
  }

  @Override
  @NonNull
  public NoPaddingCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static CardHeaderBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be named in the error.
    int id;
    // A failed lookup breaks out of this labelled block to the throw below, so only a full set of
    // views reaches the return inside it.
    missingId: {
      id = 2131296708;
      RelativeLayout relativeLayout = ViewBindings.findChildViewById(rootView, id);
      if (relativeLayout == null) {
        break missingId;
      }

      // cardView is the root itself rather than a child, so it needs no null check, but the cast
      // fails with ClassCastException if the root has another type.
      NoPaddingCardView cardView = (NoPaddingCardView) rootView;

      id = 2131297139;
      TextView textView = ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      return new CardHeaderBinding((NoPaddingCardView) rootView, relativeLayout, cardView, textView);
    }
    // id still holds the value from the lookup that failed: when the TextView is missing it is
    // 2131297139, and that id's resource name fills the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
