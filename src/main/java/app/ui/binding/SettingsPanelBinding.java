/*
 * Gives typed access to a settings form rooted in a LinearLayout: ten RadioButtons, a RadioGroup,
 * five AppCompatButtons, fifteen Spinners, four nested LinearLayouts and four TextViews. inflate
 * creates the layout from a fixed layout resource and passes it to bind. bind finds every view by
 * a fixed id in a set order and fills the final fields through the private constructor. Because
 * bind throws on the first missing view, a returned instance never has a null field, and callers
 * can use the fields without checks.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class SettingsPanelBinding implements ViewBinding {
  /**
   * This is the inflated or supplied root: getRoot returns it, and it is the parent searched by
   * every lookup in bind.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RadioButton radioButton1;

  @NonNull
  public final RadioButton radioButton2;

  @NonNull
  public final RadioButton radioButton3;

  @NonNull
  public final RadioButton radioButton4;

  @NonNull
  public final RadioButton radioButton5;

  @NonNull
  public final RadioButton radioButton6;

  @NonNull
  public final RadioButton radioButton7;

  /**
   * radioGroup is bound like any other view, and this class does not link it to the RadioButton
   * fields.
   */
  @NonNull
  public final RadioGroup radioGroup;

  @NonNull
  public final RadioButton radioButton8;

  @NonNull
  public final RadioButton radioButton9;

  @NonNull
  public final RadioButton radioButton10;

  @NonNull
  public final AppCompatButton button1;

  @NonNull
  public final Spinner spinner1;

  @NonNull
  public final Spinner spinner2;

  @NonNull
  public final Spinner spinner3;

  @NonNull
  public final Spinner spinner4;

  @NonNull
  public final AppCompatButton button2;

  @NonNull
  public final Spinner spinner5;

  @NonNull
  public final LinearLayout layout1;

  @NonNull
  public final AppCompatButton button3;

  @NonNull
  public final Spinner spinner6;

  @NonNull
  public final Spinner spinner7;

  @NonNull
  public final Spinner spinner8;

  @NonNull
  public final Spinner spinner9;

  @NonNull
  public final AppCompatButton button4;

  @NonNull
  public final Spinner spinner10;

  @NonNull
  public final AppCompatButton button5;

  @NonNull
  public final Spinner spinner11;

  @NonNull
  public final LinearLayout layout2;

  @NonNull
  public final TextView textView1;

  @NonNull
  public final Spinner spinner12;

  @NonNull
  public final LinearLayout layout3;

  @NonNull
  public final TextView textView2;

  @NonNull
  public final Spinner spinner13;

  @NonNull
  public final Spinner spinner14;

  @NonNull
  public final LinearLayout layout4;

  @NonNull
  public final TextView textView3;

  @NonNull
  public final Spinner spinner15;

  @NonNull
  public final TextView textView4;

  /**
   * The constructor is private so that bind is the only source of instances. It stores the root
   * and the 39 views in the order bind passes them, and it does no checks of its own.
   */
  private SettingsPanelBinding(@NonNull LinearLayout rootView, @NonNull RadioButton radioButton1,
      @NonNull RadioButton radioButton2, @NonNull RadioButton radioButton3,
      @NonNull RadioButton radioButton4, @NonNull RadioButton radioButton5,
      @NonNull RadioButton radioButton6, @NonNull RadioButton radioButton7,
      @NonNull RadioGroup radioGroup, @NonNull RadioButton radioButton8,
      @NonNull RadioButton radioButton9, @NonNull RadioButton radioButton10,
      @NonNull AppCompatButton button1, @NonNull Spinner spinner1, @NonNull Spinner spinner2,
      @NonNull Spinner spinner3, @NonNull Spinner spinner4, @NonNull AppCompatButton button2,
      @NonNull Spinner spinner5, @NonNull LinearLayout layout1, @NonNull AppCompatButton button3,
      @NonNull Spinner spinner6, @NonNull Spinner spinner7, @NonNull Spinner spinner8,
      @NonNull Spinner spinner9, @NonNull AppCompatButton button4, @NonNull Spinner spinner10,
      @NonNull AppCompatButton button5, @NonNull Spinner spinner11, @NonNull LinearLayout layout2,
      @NonNull TextView textView1, @NonNull Spinner spinner12, @NonNull LinearLayout layout3,
      @NonNull TextView textView2, @NonNull Spinner spinner13, @NonNull Spinner spinner14,
      @NonNull LinearLayout layout4, @NonNull TextView textView3, @NonNull Spinner spinner15,
      @NonNull TextView textView4) {
    this.rootView = rootView;
    this.radioButton1 = radioButton1;
    this.radioButton2 = radioButton2;
    this.radioButton3 = radioButton3;
    this.radioButton4 = radioButton4;
    this.radioButton5 = radioButton5;
    this.radioButton6 = radioButton6;
    this.radioButton7 = radioButton7;
    this.radioGroup = radioGroup;
    this.radioButton8 = radioButton8;
    this.radioButton9 = radioButton9;
    this.radioButton10 = radioButton10;
    this.button1 = button1;
    this.spinner1 = spinner1;
    this.spinner2 = spinner2;
    this.spinner3 = spinner3;
    this.spinner4 = spinner4;
    this.button2 = button2;
    this.spinner5 = spinner5;
    this.layout1 = layout1;
    this.button3 = button3;
    this.spinner6 = spinner6;
    this.spinner7 = spinner7;
    this.spinner8 = spinner8;
    this.spinner9 = spinner9;
    this.button4 = button4;
    this.spinner10 = spinner10;
    this.button5 = button5;
    this.spinner11 = spinner11;
    this.layout2 = layout2;
    this.textView1 = textView1;
    this.spinner12 = spinner12;
    this.layout3 = layout3;
    this.textView2 = textView2;
    this.spinner13 = spinner13;
    this.spinner14 = spinner14;
    this.layout4 = layout4;
    this.textView3 = textView3;
    this.spinner15 = spinner15;
    this.textView4 = textView4;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Creates the layout and binds it in one step. Each call inflates a new view tree, so two calls
   * give two bindings over separate views.
   */
  @NonNull
  public static SettingsPanelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false lets the inflater use parent's layout params for the
    // root without adding it, and the adding happens below only on request.
    View root = inflater.inflate(2131492920, parent, false);
    // When attachToParent is true, the root joins parent as its last child before any lookup runs.
    // When it is false, the caller must add the root wherever it is needed.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts a root built elsewhere. The root must be a LinearLayout and must contain every id
   * below, or the method throws.
   */
  @NonNull
  public static SettingsPanelBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be named in the error.
    int id;
    // The labelled block is the single failure exit: each null result breaks to the throw after
    // it, so there is one error path rather than one per lookup.
    missingId: {
      // The lookups are not in strict id order, because this first id, 2131296399, is larger than
      // the next three. Reordering the steps changes which missing view is reported first, but not
      // the result when all the views are present.
      id = 2131296399;
      RadioButton radioButton1 = ViewBindings.findChildViewById(rootView, id);
      if (radioButton1 == null) {
        break missingId;
      }

      id = 2131296375;
      RadioButton radioButton2 = ViewBindings.findChildViewById(rootView, id);
      if (radioButton2 == null) {
        break missingId;
      }

      id = 2131296376;
      RadioButton radioButton3 = ViewBindings.findChildViewById(rootView, id);
      if (radioButton3 == null) {
        break missingId;
      }

      id = 2131296377;
      RadioButton radioButton4 = ViewBindings.findChildViewById(rootView, id);
      if (radioButton4 == null) {
        break missingId;
      }

      id = 2131296384;
      RadioButton radioButton5 = ViewBindings.findChildViewById(rootView, id);
      if (radioButton5 == null) {
        break missingId;
      }

      id = 2131296389;
      RadioButton radioButton6 = ViewBindings.findChildViewById(rootView, id);
      if (radioButton6 == null) {
        break missingId;
      }

      id = 2131296390;
      RadioButton radioButton7 = ViewBindings.findChildViewById(rootView, id);
      if (radioButton7 == null) {
        break missingId;
      }

      // The RadioGroup is looked up between radioButton7 and radioButton8 with its own id, and a
      // null group stops the search just as a missing button does.
      id = 2131296391;
      RadioGroup radioGroup = ViewBindings.findChildViewById(rootView, id);
      if (radioGroup == null) {
        break missingId;
      }

      id = 2131296392;
      RadioButton radioButton8 = ViewBindings.findChildViewById(rootView, id);
      if (radioButton8 == null) {
        break missingId;
      }

      id = 2131296393;
      RadioButton radioButton9 = ViewBindings.findChildViewById(rootView, id);
      if (radioButton9 == null) {
        break missingId;
      }

      id = 2131296394;
      RadioButton radioButton10 = ViewBindings.findChildViewById(rootView, id);
      if (radioButton10 == null) {
        break missingId;
      }

      // From here, buttons and spinners come in runs of consecutive ids: button1 is at 2131296474
      // and spinner1 to spinner4 take the next four. Each view still needs its own null check.
      id = 2131296474;
      AppCompatButton button1 = ViewBindings.findChildViewById(rootView, id);
      if (button1 == null) {
        break missingId;
      }

      id = 2131296475;
      Spinner spinner1 = ViewBindings.findChildViewById(rootView, id);
      if (spinner1 == null) {
        break missingId;
      }

      id = 2131296476;
      Spinner spinner2 = ViewBindings.findChildViewById(rootView, id);
      if (spinner2 == null) {
        break missingId;
      }

      id = 2131296477;
      Spinner spinner3 = ViewBindings.findChildViewById(rootView, id);
      if (spinner3 == null) {
        break missingId;
      }

      id = 2131296478;
      Spinner spinner4 = ViewBindings.findChildViewById(rootView, id);
      if (spinner4 == null) {
        break missingId;
      }

      id = 2131296509;
      AppCompatButton button2 = ViewBindings.findChildViewById(rootView, id);
      if (button2 == null) {
        break missingId;
      }

      id = 2131296510;
      Spinner spinner5 = ViewBindings.findChildViewById(rootView, id);
      if (spinner5 == null) {
        break missingId;
      }

      // layout1 sits between the second and third button runs, and its id, 2131296719, is the one
      // reported if this nested LinearLayout is absent.
      id = 2131296719;
      LinearLayout layout1 = ViewBindings.findChildViewById(rootView, id);
      if (layout1 == null) {
        break missingId;
      }

      id = 2131296797;
      AppCompatButton button3 = ViewBindings.findChildViewById(rootView, id);
      if (button3 == null) {
        break missingId;
      }

      id = 2131296798;
      Spinner spinner6 = ViewBindings.findChildViewById(rootView, id);
      if (spinner6 == null) {
        break missingId;
      }

      id = 2131296799;
      Spinner spinner7 = ViewBindings.findChildViewById(rootView, id);
      if (spinner7 == null) {
        break missingId;
      }

      id = 2131296800;
      Spinner spinner8 = ViewBindings.findChildViewById(rootView, id);
      if (spinner8 == null) {
        break missingId;
      }

      id = 2131296801;
      Spinner spinner9 = ViewBindings.findChildViewById(rootView, id);
      if (spinner9 == null) {
        break missingId;
      }

      id = 2131296802;
      AppCompatButton button4 = ViewBindings.findChildViewById(rootView, id);
      if (button4 == null) {
        break missingId;
      }

      id = 2131296803;
      Spinner spinner10 = ViewBindings.findChildViewById(rootView, id);
      if (spinner10 == null) {
        break missingId;
      }

      // From button5 to textView4 the ids run without gaps from 2131297123 to 2131297135, one for
      // each of the 13 views. Each local's type must match the view at its id, because a mismatch
      // throws ClassCastException at the assignment.
      id = 2131297123;
      AppCompatButton button5 = ViewBindings.findChildViewById(rootView, id);
      if (button5 == null) {
        break missingId;
      }

      id = 2131297124;
      Spinner spinner11 = ViewBindings.findChildViewById(rootView, id);
      if (spinner11 == null) {
        break missingId;
      }

      id = 2131297125;
      LinearLayout layout2 = ViewBindings.findChildViewById(rootView, id);
      if (layout2 == null) {
        break missingId;
      }

      id = 2131297126;
      TextView textView1 = ViewBindings.findChildViewById(rootView, id);
      if (textView1 == null) {
        break missingId;
      }

      id = 2131297127;
      Spinner spinner12 = ViewBindings.findChildViewById(rootView, id);
      if (spinner12 == null) {
        break missingId;
      }

      id = 2131297128;
      LinearLayout layout3 = ViewBindings.findChildViewById(rootView, id);
      if (layout3 == null) {
        break missingId;
      }

      id = 2131297129;
      TextView textView2 = ViewBindings.findChildViewById(rootView, id);
      if (textView2 == null) {
        break missingId;
      }

      id = 2131297130;
      Spinner spinner13 = ViewBindings.findChildViewById(rootView, id);
      if (spinner13 == null) {
        break missingId;
      }

      id = 2131297131;
      Spinner spinner14 = ViewBindings.findChildViewById(rootView, id);
      if (spinner14 == null) {
        break missingId;
      }

      id = 2131297132;
      LinearLayout layout4 = ViewBindings.findChildViewById(rootView, id);
      if (layout4 == null) {
        break missingId;
      }

      id = 2131297133;
      TextView textView3 = ViewBindings.findChildViewById(rootView, id);
      if (textView3 == null) {
        break missingId;
      }

      id = 2131297134;
      Spinner spinner15 = ViewBindings.findChildViewById(rootView, id);
      if (spinner15 == null) {
        break missingId;
      }

      id = 2131297135;
      TextView textView4 = ViewBindings.findChildViewById(rootView, id);
      if (textView4 == null) {
        break missingId;
      }

      // The arguments follow the constructor's parameter order exactly. Many of them share a type,
      // so swapping two spinners would still compile and would bind each field to the other's
      // view.
      return new SettingsPanelBinding((LinearLayout) rootView, radioButton1, radioButton2,
          radioButton3, radioButton4, radioButton5, radioButton6, radioButton7, radioGroup,
          radioButton8, radioButton9, radioButton10, button1, spinner1, spinner2, spinner3, spinner4,
          button2, spinner5, layout1, button3, spinner6, spinner7, spinner8, spinner9, button4,
          spinner10, button5, spinner11, layout2, textView1, spinner12, layout3, textView2, spinner13,
          spinner14, layout4, textView3, spinner15, textView4);
    }
    // Worked case: if spinner12 is missing, id is 2131297127 when the break happens, and the
    // message is the fixed prefix followed by that id's resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
