/*
 * Stand-in for FlexibleAdapter's item interface (see eu.davidea.flexibleadapter.FlexibleAdapter).
 */
package eu.davidea.flexibleadapter.items;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.util.List;

/**
 * Declares only four of the library interface's methods, leaving out others such as isEnabled and
 * isHidden.
 */
public interface IFlexible<VH extends RecyclerView.ViewHolder> {
    boolean isSelectable();

    int getLayoutRes();

    VH createViewHolder(View view, FlexibleAdapter<IFlexible> adapter);

    void bindViewHolder(FlexibleAdapter<IFlexible> adapter, VH holder, int position, List<Object> payloads);
}
