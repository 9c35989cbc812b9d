/*
 * Stand-in for FlexibleAdapter's base item (see eu.davidea.flexibleadapter.FlexibleAdapter).
 */
package eu.davidea.flexibleadapter.items;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Items start selectable, and every subclass must define equals.
 */
public abstract class AbstractFlexibleItem<VH extends RecyclerView.ViewHolder> implements IFlexible<VH> {
    protected boolean mSelectable = true;

    @Override
    public boolean isSelectable() {
        return mSelectable;
    }

    public void setSelectable(boolean selectable) {
        mSelectable = selectable;
    }

    @Override
    public abstract boolean equals(Object o);
}
