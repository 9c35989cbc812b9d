/*
 * Stand-in for FlexibleAdapter's header item (see eu.davidea.flexibleadapter.FlexibleAdapter):
 * an item that is not selected or dragged.
 */
package eu.davidea.flexibleadapter.items;

import androidx.recyclerview.widget.RecyclerView;

public abstract class AbstractHeaderItem<VH extends RecyclerView.ViewHolder> extends AbstractFlexibleItem<VH> {
    public AbstractHeaderItem() {
        mSelectable = false;
    }
}
