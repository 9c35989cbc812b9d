/*
 * Sets text and hides the view when the text is null or empty; shows a dialog only when no visible
 * fragment holds the tag.
 */
package view

import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

fun TextView.setTextOrHide(text: CharSequence?) {
    setText(text)
    visibility = if (text != null && text.isNotEmpty()) View.VISIBLE else View.GONE
}

fun DialogFragment.showIfNotShown(manager: FragmentManager, tag: String) {
    if (manager.findFragmentByTag(tag)?.isVisible != true) {
        show(manager, tag)
    }
}
