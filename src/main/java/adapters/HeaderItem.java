/*
 * Provides a non-selectable header row with text and an action button for a FlexibleAdapter list.
 * After binding, the item and its holder point at each other. That lets refresh() redraw the
 * holder in place after headerText changes, without a rebind through the adapter.
 */
package adapters;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.binding.ResizableTextBinding;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.util.List;

public class HeaderItem extends AbstractFlexibleItem {

	/**
	 * Mutable: set it, then call refresh() to update the visible row; a null value leaves the text
	 * the view already shows.
	 */
	public String headerText;
	private HeaderViewHolder holder;
	public final String headerKey;
	public final HeaderListener listener;

	public HeaderItem (final String headerKey, final HeaderListener listener) {
		this.headerKey = headerKey;
		this.listener = listener;
	}

	@Override
	public boolean isSelectable() {
		return false;
	}

	@Override
	public int getLayoutRes() {
		return 2131492942;
	}

	@Override
	public boolean equals (final Object o) {
		return (o instanceof HeaderItem && o.hashCode () == this.hashCode());
	}

	@Override
	public int hashCode () {
		// Identity comes from headerKey alone, so two headers with the same key are treated as one
		// item by the adapter.
		return ("library_header_" + this.headerKey).hashCode ();
	}

	@Override
	public void bindViewHolder (final FlexibleAdapter adapter, final RecyclerView.ViewHolder holder, final int position, final List payloads) {
		bindHolder (adapter, (HeaderViewHolder) holder, position, payloads);
	}

	public void bindHolder (final FlexibleAdapter adapter, final HeaderViewHolder holder, final int position, final List payloads) {
		// The holder is filled first, then the item it showed before loses its back-reference, so
		// a later refresh() on that item cannot redraw a holder that now shows this header.
		holder.bindItem (this);
		// detach the item previously bound to this holder
		if (holder.boundItem != null) holder.boundItem.holder = null;
		this.holder = holder;
		holder.boundItem = this;
	}

	@Override
	public HeaderViewHolder createViewHolder (final View view, final FlexibleAdapter adapter) {
		return new HeaderViewHolder (view, adapter, false);
	}

	public void refresh () {
		// Does nothing while the item is not bound to a holder.
		if (this.holder != null) this.holder.bindItem (this);
	}

	public static class HeaderViewHolder extends FlexibleViewHolder {

		HeaderItem boundItem;
		ResizableTextBinding binding;
		public HeaderViewHolder (final View itemView, final FlexibleAdapter adapter, final boolean compactMode) {
			super (itemView, adapter, compactMode);
			binding = ResizableTextBinding.bind(itemView);
		}

		private void onHeaderClicked (final HeaderItem item, final View view) {
			// The listener receives the action button, not the view passed to the click handler.
			item.listener.onClick(binding.actionButton);
		}

		public void bindItem (final HeaderItem item) {
			if (item.headerText != null) binding.textView.setText (item.headerText);
				// Without a listener no handler is set, so any handler from an earlier bind of
				// this holder stays in place.
				if (item.listener != null) binding.actionButton.setOnClickListener (view -> onHeaderClicked (item, view));
		}
	}

	public interface HeaderListener {
		void onClick (View view);
	}

}
