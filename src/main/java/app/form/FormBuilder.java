/*
 * Builds a form into one host ViewGroup and keeps a list of every row it has added. Each row or
 * section goes through addRow, which inflates it into the target container, attaches it, binds it
 * and records it. Sections are rows whose own container receives their children. The root section
 * is created lazily from the layout spec's title, and the "here" methods target it, so
 * getRootSection has to run first if rows added "here" are meant to sit inside it. clearAll and
 * forgetRow keep the row list and the root reference in step with removals.
 */
package app.form;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Builds a form inside one layout (a FormLayout): rows and sections are created, added to the
 * layout of the section they belong to, and bound. Rows added "here" go into the root section
 * once getRootSection was called, otherwise straight into the layout.
 */
public class FormBuilder implements FormContainer {
    /**
     * Container used for rows that have no section, and the source of getContext.
     */
    private final ViewGroup layout;
    private final FormLayoutSpec layoutSpec = new FormLayoutSpec();
    private final List<FormRow> rows = new ArrayList<>();
    private FormSection rootSection;
    /**
     * Type name that getDefaultSectionType returns when a section is added by title only.
     */
    private String defaultSectionType = "FormSectionSimple";

    public FormBuilder(ViewGroup layout) {
        this.layout = layout;
    }

    public Context getContext() {
        return layout.getContext();
    }

    public FormLayoutSpec getLayoutSpec() {
        return layoutSpec;
    }

    /**
     * The section rows are added to by default; created on first call with the spec's title.
     */
    public FormSection getRootSection() {
        if (rootSection == null) {
            // The root gets a null parent, so it goes straight into the host layout. It is bound
            // before its title is set, which withTitle2 needs.
            rootSection = addSection(new FormSectionSimple(), null);
            // A non-zero resource id wins over the plain title. setTitleRes and setTitle clear
            // each other, so only one of them is set at a time.
            if (layoutSpec.getTitleRes() != 0)
                rootSection.withTitle2(getContext().getText(layoutSpec.getTitleRes()));
            else
                rootSection.withTitle2(layoutSpec.getTitle());
        }
        return rootSection;
    }

    /**
     * Removes every row and section; the next getRootSection builds a new root.
     */
    public void clearAll() {
        // The views go first, then the bookkeeping, so a later getRootSection adds a fresh root
        // into an empty layout.
        layout.removeAllViews();
        rows.clear();
        rootSection = null;
    }

    public List<FormRow> getRows() {
        // A read-only view over the live list: later additions and removals show through it.
        return Collections.unmodifiableList(rows);
    }

    void forgetRow(FormRow row) {
        rows.remove(row);
        // Removing the root resets it, so the next getRootSection builds a new one instead of
        // adding into a detached section.
        if (row == rootSection)
            rootSection = null;
    }

    /**
     * Adds a spinner row for items of the given type to the current section; its items are set
     * with setItems. hasEmptyItem makes it notify only selections the user makes.
     */
    public LabeledSpinnerRow findRowOfType(Class<? extends SelectableItem> itemType, boolean hasEmptyItem) {
        // hasEmptyItem becomes the row's forceRequireNotifyOnUserInteracts flag. Whether the list
        // gets an empty first entry is decided later, by setItems.
        return (LabeledSpinnerRow) addRowHere(new LabeledSpinnerRow(hasEmptyItem));
    }

    public TextInputRow addTextField() {
        return (TextInputRow) addRowHere(new TextInputRow());
    }

    @Override
    public FormRow addRowHere(FormRow row) {
        // Before getRootSection has run, rootSection is null and the row lands directly in the
        // host layout.
        return addRow(row, rootSection);
    }

    @Override
    public FormSection addSectionHere(FormSection section) {
        return addSection(section, rootSection);
    }

    @Override
    public FormSection addSection(FormSection section, FormSection parent) {
        return (FormSection) addRow(section, parent);
    }

    /**
     * Inflates the row into the section's layout (the builder's layout without a section), adds
     * it there and binds it.
     */
    @Override
    public FormRow addRow(FormRow row, FormSection section) {
        // Rows inside a section go into that section's content container. For labeled and box
        // sections this is the inner layContent view, not the section's own root view.
        ViewGroup target = section != null ? section.getInflateIntoLayout() : layout;
        // The inflater comes from the target's context. createView must not attach the view itself
        // (the inflate calls pass false), because addView follows.
        View view = row.createView(LayoutInflater.from(target.getContext()), target, this);
        target.addView(view);
        // Binding runs after addView, so during onBind the view already has its parent and lookups
        // by id work. The section is recorded again once binding is done.
        row.onBind(this, view, section);
        row.setSection(section);
        rows.add(row);
        return row;
    }

    @Override
    public FormSection addSection(CharSequence title) {
        // Delegates to the shared default in FormContainer, with this builder as the host.
        return FormContainer.SectionHostDefaults.INSTANCE.addSectionByType(this, title);
    }

    @Override
    public ViewGroup getInflateIntoLayout() {
        return layout;
    }

    @Override
    public String getDefaultSectionType() {
        return defaultSectionType;
    }

    /**
     * "FormSectionCard", "FormSectionBox" or anything else for the simple section.
     */
    public FormBuilder setDefaultSectionType(String type) {
        // Returns the builder so the call can be chained while the form is configured.
        this.defaultSectionType = type;
        return this;
    }
}
