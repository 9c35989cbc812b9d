/*
 * Base for every form row: it holds the bound view, the owning builder and section, and the click
 * and visibility settings. Each setter stores its value and applies it at once when a view is
 * bound. onBind replays the stored values, so setters may be called before or after binding.
 * remove detaches the view and unregisters the row from its builder.
 */
package app.form;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * One row of a form. The builder asks the row for its view (createView), adds it to the section's
 * layout and then binds it (onBind); the row's views can be looked up only from then on. Click
 * and visibility settings made before binding are kept and applied when the row is bound.
 */
public abstract class FormRow {
    private View view;
    private FormBuilder builder;
    private FormSection section;
    private View.OnClickListener clickListener;
    /**
     * Null means no choice was made, so the view keeps its own clickable state.
     */
    private Boolean clickable;
    /**
     * Rows are shown by default. Hidden rows use GONE, so they take no space.
     */
    private boolean visible = true;

    public abstract View createView(LayoutInflater layoutInflater, ViewGroup viewGroup, FormBuilder formBuilder);

    public void onBind(FormBuilder formBuilder, View view, FormSection section) {
        this.builder = formBuilder;
        this.view = view;
        this.section = section;
        if (clickListener != null)
            view.setOnClickListener(clickListener);
        if (clickable != null)
            view.setClickable(clickable);
        // Always written, so a row hidden before binding is GONE from the start.
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * The builder records the section here; rows pass null up to onBind, so the section cannot come
     * from there.
     */
    void setSection(FormSection section) {
        this.section = section;
    }

    public boolean isBound() {
        return view != null;
    }

    public View getView() {
        return view;
    }

    public FormBuilder getBuilder() {
        return builder;
    }

    public FormSection getSection() {
        return section;
    }

    public Context getContext2() {
        // After remove the view is gone but the builder is kept, so the builder's context is used.
        // The result is null only before binding.
        return view != null ? view.getContext() : builder != null ? builder.getContext() : null;
    }

    /**
     * Null before onBind or when the row's view has no such child.
     */
    public View findViewById(int id) {
        return view == null ? null : view.findViewById(id);
    }

    public View findView(int id) {
        return findViewById(id);
    }

    public FormRow setOnClickListener2(View.OnClickListener listener) {
        clickListener = listener;
        if (view != null)
            view.setOnClickListener(listener);
        // setOnClickListener makes the view clickable; an explicit choice is kept.
        if (view != null && clickable != null)
            view.setClickable(clickable);
        return this;
    }

    public FormRow setClickable2(boolean clickable) {
        this.clickable = clickable;
        if (view != null)
            view.setClickable(clickable);
        return this;
    }

    public FormRow setVisible(boolean visible) {
        this.visible = visible;
        if (view != null)
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        return this;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Takes the row's view out of its layout and the row out of the builder.
     */
    public void remove() {
        // Only a ViewGroup parent can drop the view. A view with no parent is simply released.
        if (view != null && view.getParent() instanceof ViewGroup)
            ((ViewGroup) view.getParent()).removeView(view);
        if (builder != null)
            builder.forgetRow(this);
        // Clearing the view makes isBound false, makes findViewById return null, and turns later
        // setters into stored-only changes.
        view = null;
    }
}
