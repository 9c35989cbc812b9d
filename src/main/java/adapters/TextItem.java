package adapters;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.binding.ButtonPanelBinding;

import store.DataStore;

import itemadapter.ItemAdapter;
import items.AdapterItem;
import viewholders.ItemViewHolder;

import java.util.List;

public class TextItem extends AdapterItem {

	/**
	 * A single shared store instance, used for every text item.
	 */
	public static DataStore tracker = DataStore.getInstance();

	public final String key;
	private final String text;

	public TextItem (final String id, final String text) {
		this.key = id;
		this.text = text;
	}

	@Override
	public int getLayoutId () {
		return 2131492929;
	}

	@Override
	public boolean equals (final Object o) {
		return (o instanceof TextItem && o.hashCode () == this.hashCode());
	}

	@Override
	public int hashCode () {
		// key must be non-null; items with the same key are treated as equal.
		return this.key.hashCode ();
	}

	@Override
	public void bindViewHolder (final ItemAdapter adapter, final RecyclerView.ViewHolder holder, final int position, final List payloads) {
		bindHolder (adapter, (TextViewHolder) holder, position, payloads);
	}

	public void bindHolder (final ItemAdapter adapter, final TextViewHolder holder, final int position, final List payloads) {
		holder.bindText (this.key, this.text);
	}

	@Override
	public TextViewHolder createViewHolder (final View view, final ItemAdapter adapter) {
		return new TextViewHolder (view, adapter, false);
	}


	public static class TextViewHolder extends ItemViewHolder {

		ButtonPanelBinding binding;

		public TextViewHolder (final View itemView, final ItemAdapter adapter, final boolean compactMode) {
			super (itemView, adapter, compactMode);
			binding = ButtonPanelBinding.bind(itemView);
		}

		private static void onTextClicked (final String id, final View view) {
			tracker.markOpened (id);
		}

		public void bindText (final String id, final String text) {
			binding.materialButton.setText (text);
			binding.materialButton.setOnClickListener (view -> onTextClicked (id, view));
		}

	}

}
