/*
 * Declares what a host of form rows and sections must provide, with stateless helpers a host can
 * delegate to. Each helper builds a row or section and hands it to the host's own add methods, so
 * placement and inflation depend on that host's implementation.
 */
package app.form

import android.content.Context
import android.view.ViewGroup

interface FormContainer {
    // Adds rows and sections to this container
    fun addRowHere(row: FormRow): FormRow
    fun addSectionHere(section: FormSection): FormSection
    fun addSection(section: FormSection, parent: FormSection?): FormSection
    fun addRow(row: FormRow, section: FormSection?): FormRow
    fun addSection(title: CharSequence?): FormSection

    // Where to inflate added rows
    val inflateIntoLayout: ViewGroup

    // Determines default section type when adding by title
    val defaultSectionType: String

    /**
     * Shared implementations of the [FormContainer] helpers.
     */
    object SectionHostDefaults {
        /**
         * Reads the host's inflateIntoLayout; for a FormSectionSimple host this throws until
         * onBind has assigned that lateinit layout.
         */
        fun getContext(host: FormContainer): Context = host.inflateIntoLayout.context

        fun addRowNoSection(host: FormContainer, row: FormRow): FormRow = host.addRow(row, null)

        fun addSectionNoParent(host: FormContainer, section: FormSection): FormSection = host.addSection(section, null)

        fun addSectionByType(host: FormContainer, title: CharSequence?): FormSection {
            val type = host.defaultSectionType
            // Any type string other than the two matched names, including a misspelled one, falls
            // back to FormSectionSimple.
            val section: FormSection = when (type) {
                "FormSectionCard" -> FormLabeledSection()
                "FormSectionBox" -> FormBoxSection()
                else -> FormSectionSimple()
            }
            // The title is applied after the section is added; a FormSectionSimple only shows it
            // once onBind has found its label view.
            return host.addSectionHere(section).withTitle2(title)
        }

        fun addUntitledSection(host: FormContainer): FormSection = host.addSection(null as CharSequence?)

        fun addLabeledSpinnerRow(host: FormContainer, enumType: Class<*>? = null, forceRequireNotifyOnUserInteracts: Boolean = false): LabeledSpinnerRow {
            val row = LabeledSpinnerRow(forceRequireNotifyOnUserInteracts)
            // The cast holds only if addRowHere returns the row it was given; the same applies to
            // the helpers below.
            return host.addRowHere(row) as LabeledSpinnerRow
        }

        fun addMultilineRow(host: FormContainer): MultilineFormRow = host.addRowHere(MultilineFormRow()) as MultilineFormRow

        fun addLabeledEditTextRow(host: FormContainer): LabeledEditTextFormRow = host.addRowHere(LabeledEditTextFormRow()) as LabeledEditTextFormRow

        fun addSwitchRow(host: FormContainer): SwitchFormRow = host.addRowHere(SwitchFormRow()) as SwitchFormRow

        fun addChevronRow(host: FormContainer): ChevronFormRow = host.addRowHere(ChevronFormRow(true)) as ChevronFormRow

        fun addButtonRow(host: FormContainer): ButtonFormRow = host.addRowHere(ButtonFormRow()) as ButtonFormRow

        fun addStyledButtonRow(host: FormContainer): ButtonFormRow = host.addRowHere(ButtonFormRow(1)) as ButtonFormRow
    }
}
