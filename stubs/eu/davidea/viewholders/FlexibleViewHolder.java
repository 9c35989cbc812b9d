/*
 * Stand-in for FlexibleAdapter's view holder (see eu.davidea.flexibleadapter.FlexibleAdapter):
 * keeps its adapter and hears of drag states.
 */
package eu.davidea.viewholders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import eu.davidea.flexibleadapter.FlexibleAdapter;

public abstract class FlexibleViewHolder extends RecyclerView.ViewHolder {
    protected final FlexibleAdapter mAdapter;

    public FlexibleViewHolder(View view, FlexibleAdapter adapter) {
        this(view, adapter, false);
    }

    public FlexibleViewHolder(View view, FlexibleAdapter adapter, boolean stickyHeader) {
        super(view);
        // The stickyHeader argument is ignored here, whereas the library wraps a sticky header's
        // view in a FrameLayout.
        mAdapter = adapter;
    }

    public void onActionStateChanged(int position, int actionState) {
    }

    public void onItemReleased(int position) {
    }
}
