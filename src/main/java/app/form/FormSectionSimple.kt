/*
 * A plain form section that inflates its own layout, offers a content area for child rows and
 * shows an optional title. onBind must run before rows are added or a title is set, since it
 * assigns the content layout and finds the label views.
 */
package app.form

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.zenrirex.rblibv2.rbform.R

class FormSectionSimple : FormSection() {

    private var labelView: TextView? = null
    private var subtitleView: TextView? = null

    override lateinit var inflateIntoLayout: LinearLayout

    override fun createView(inflater: LayoutInflater, container: ViewGroup, formBuilder: FormBuilder): View {
        return inflater.inflate(R.layout.form_labeled_section_simple, container, false)
    }

    override fun onBind(formBuilder: FormBuilder, v: View, parentSection: FormSection?) {
        super.onBind(formBuilder, v, parentSection)

        // Reading inflateIntoLayout before this assignment throws, because the property is
        // lateinit.
        inflateIntoLayout = findView(R.id.layContent) as LinearLayout

        labelView = findView(R.id.tvLabel) as TextView?
        subtitleView = findView(R.id.tvSubtitle) as TextView?

        // Both labels start hidden; withTitle2() shows the label when it has text
        labelView?.visibility = View.GONE
        subtitleView?.visibility = View.GONE
    }

    override fun withTitle2(label: CharSequence?): FormSectionSimple {
        labelView?.text = label
        labelView?.visibility = if (label.isNullOrEmpty()) View.GONE else View.VISIBLE
        return this
    }

    companion object
}
