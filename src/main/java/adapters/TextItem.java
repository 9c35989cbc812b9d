/*
 * Shows a keyed text as a button in a FlexibleAdapter list and reports taps to a shared DataStore.
 * The key serves both as the item's adapter identity and as the id passed to markOpened on click.
 */
package adapters;

import com.dormedex.digitallibrary.R;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.binding.ButtonPanelBinding;

import events.DataStore;


import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.util.List;

public class TextItem extends AbstractFlexibleItem {

	/**
	 * One DataStore instance, fetched when the class loads and shared by every TextItem.
	 */
	public static DataStore tracker = DataStore.getInstance();

	public final String key;
	private final String text;

	public TextItem (final String id, final String text) {
		this.key = id;
		this.text = text;
	}

	@Override
	public int getLayoutRes() {
		return R.layout.button_panel;
	}

	@Override
	public boolean equals (final Object o) {
		return (o instanceof TextItem && o.hashCode () == this.hashCode());
	}

	@Override
	public int hashCode () {
		// Identity is the key alone, so a change of text does not make a different item; the key
		// must not be null.
		return this.key.hashCode ();
	}

	@Override
	public void bindViewHolder (final FlexibleAdapter adapter, final RecyclerView.ViewHolder holder, final int position, final List payloads) {
		bindHolder (adapter, (TextViewHolder) holder, position, payloads);
	}

	public void bindHolder (final FlexibleAdapter adapter, final TextViewHolder holder, final int position, final List payloads) {
		holder.bindText (this.key, this.text);
	}

	@Override
	public TextViewHolder createViewHolder (final View view, final FlexibleAdapter adapter) {
		return new TextViewHolder (view, adapter, false);
	}


	public static class TextViewHolder extends FlexibleViewHolder {

		ButtonPanelBinding binding;

		public TextViewHolder (final View itemView, final FlexibleAdapter adapter, final boolean compactMode) {
			super (itemView, adapter, compactMode);
			binding = ButtonPanelBinding.bind(itemView);
		}

		private static void onTextClicked (final String id, final View view) {
			tracker.markOpened (id);
		}

		public void bindText (final String id, final String text) {
			binding.materialButton.setText (text);
			// The listener captures the id at bind time, so a recycled holder reports the item it
			// currently shows.
			binding.materialButton.setOnClickListener (view -> onTextClicked (id, view));
		}

	}

}
