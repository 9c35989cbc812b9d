/*
 * Defines the key and the display text of an item shown in a spinner row. The label is built from
 * a Context.
 */
package app.form;

import android.content.Context;

/**
 * An item a form row can select: a key (value) and the text shown for it.
 */
public interface SelectableItem {
    String getValue();

    String getLabel(Context context);
}
