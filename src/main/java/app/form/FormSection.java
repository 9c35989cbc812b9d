/*
 * Base section: a row that also acts as a container. Every add method hands the work back to the
 * builder that bound this section, and the "here" variants pass this section as the parent. A
 * section must be bound before anything is added to it, or getBuilder is null.
 */
package app.form;

import android.view.ViewGroup;

/**
 * A row that holds rows: rows added to a section go into its inflateIntoLayout. Subclasses
 * (FormSectionSimple, FormLabeledSection, FormBoxSection) give the layout and the title view.
 */
public abstract class FormSection extends FormRow implements FormContainer {

    @Override
    public abstract ViewGroup getInflateIntoLayout();

    /**
     * Sets (or, for null or empty text, hides) the section's title; works once the section is
     * bound.
     */
    public abstract FormSection withTitle2(CharSequence title);

    @Override
    public FormRow addRowHere(FormRow row) {
        // The new row is inflated into this section's getInflateIntoLayout.
        return getBuilder().addRow(row, this);
    }

    @Override
    public FormSection addSectionHere(FormSection section) {
        return getBuilder().addSection(section, this);
    }

    @Override
    public FormSection addSection(FormSection section, FormSection parent) {
        return getBuilder().addSection(section, parent);
    }

    @Override
    public FormRow addRow(FormRow row, FormSection section) {
        return getBuilder().addRow(row, section);
    }

    @Override
    public FormSection addSection(CharSequence title) {
        return FormContainer.SectionHostDefaults.INSTANCE.addSectionByType(this, title);
    }

    @Override
    public String getDefaultSectionType() {
        // Nested sections share the builder's default, so setDefaultSectionType affects them too.
        return getBuilder().getDefaultSectionType();
    }
}
