/*
 * An item a spinner can show with a label, a subtitle and a stored value.
 */
package app.form;

import android.content.Context;

public interface FilterOption extends SelectableItem {
    String getSubtitle(Context context);

    String getValue();

    String getLabel(Context context);
}
