/*
 * Collects the views of a FrameLayout-rooted control layout: five TextViews, two ImageButtons, a
 * LinearLayout and a TableLayout. bind resolves each one by a fixed integer id under the root, in
 * ascending id order, and hands them all to the private constructor, so an instance exists only
 * when every view was found. The first lookup that returns null ends the search and becomes a
 * NullPointerException naming that id's resource.
 */
package app.ui.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ControlBarBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView textView1;

  @NonNull
  public final ImageButton imageButton1;

  @NonNull
  public final ImageButton imageButton2;

  @NonNull
  public final TextView textView2;

  @NonNull
  public final TextView textView3;

  @NonNull
  public final LinearLayout layout;

  @NonNull
  public final TableLayout tableLayout;

  @NonNull
  public final TextView textView4;

  @NonNull
  public final TextView textView5;

  /**
   * The constructor is private, so bind is the only way to get an instance, and bind has already
   * checked that each argument is non-null.
   */
  private ControlBarBinding(@NonNull FrameLayout rootView, @NonNull TextView textView1,
      @NonNull ImageButton imageButton1, @NonNull ImageButton imageButton2,
      @NonNull TextView textView2, @NonNull TextView textView3, @NonNull LinearLayout layout,
      @NonNull TableLayout tableLayout, @NonNull TextView textView4, @NonNull TextView textView5) {
    this.rootView = rootView;
    this.textView1 = textView1;
    this.imageButton1 = imageButton1;
    this.imageButton2 = imageButton2;
    this.textView2 = textView2;
    this.textView3 = textView3;
    this.layout = layout;
    this.tableLayout = tableLayout;
    this.textView4 = textView4;
    this.textView5 = textView5;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    // Returns the same FrameLayout passed to bind, and every child field is a view found inside
    // it.
    return rootView;
  }

  @NonNull
  public static ControlBarBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be named in the error.
    int id;
    // Each step writes id before its lookup, so on a break the variable names exactly the view
    // that was not found, and no later lookups run.
    missingId: {
      id = 2131296374;
      TextView textView1 = ViewBindings.findChildViewById(rootView, id);
      if (textView1 == null) {
        break missingId;
      }

      id = 2131296379;
      ImageButton imageButton1 = ViewBindings.findChildViewById(rootView, id);
      if (imageButton1 == null) {
        break missingId;
      }

      id = 2131296381;
      ImageButton imageButton2 = ViewBindings.findChildViewById(rootView, id);
      if (imageButton2 == null) {
        break missingId;
      }

      id = 2131296387;
      TextView textView2 = ViewBindings.findChildViewById(rootView, id);
      if (textView2 == null) {
        break missingId;
      }

      id = 2131296395;
      TextView textView3 = ViewBindings.findChildViewById(rootView, id);
      if (textView3 == null) {
        break missingId;
      }

      id = 2131296703;
      LinearLayout layout = ViewBindings.findChildViewById(rootView, id);
      if (layout == null) {
        break missingId;
      }

      id = 2131296811;
      TableLayout tableLayout = ViewBindings.findChildViewById(rootView, id);
      if (tableLayout == null) {
        break missingId;
      }

      // textView4 and textView5 use adjacent ids of the same type, so swapping them here would
      // still compile but would bind each field to the other's view.
      id = 2131297267;
      TextView textView4 = ViewBindings.findChildViewById(rootView, id);
      if (textView4 == null) {
        break missingId;
      }

      id = 2131297268;
      TextView textView5 = ViewBindings.findChildViewById(rootView, id);
      if (textView5 == null) {
        break missingId;
      }

      // The cast to FrameLayout throws ClassCastException if the root is some other view type,
      // even after all nine children were found.
      return new ControlBarBinding((FrameLayout) rootView, textView1, imageButton1, imageButton2,
          textView2, textView3, layout, tableLayout, textView4, textView5);
    }
    // This line is reached only through a break. getResourceName turns the failing id into its
    // resource name, and it throws Resources.NotFoundException itself if the resources do not know
    // the id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
