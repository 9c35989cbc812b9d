/*
 * Renders one filter option as a card in a FlexibleAdapter list and writes the user's choice into
 * a MutableLiveData that the chips of one filter share. Binding hands the option, optional icon
 * and LiveData to the view holder, which sets the label and icon, derives the checkmark from the
 * LiveData and installs a click handler. In single-select mode the LiveData holds the chosen
 * option value itself. In multi-select mode it holds a JSON array of chosen values, which is
 * decoded, toggled and re-encoded on each click.
 */
package adapters;

import com.dormedex.digitallibrary.R;

import app.form.FilterOption;

import R.CursorJsonUtils;
import R.AppUtils;

import android.content.Context;
import android.view.View;

import androidx.lifecycle.MutableLiveData;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.TransitionManager;

import app.style.GsonHolder;
import app.ui.binding.IconCardBinding;


import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.util.ArrayList;
import java.util.List;

public class FilterChipItem extends AbstractFlexibleItem {

	private final FilterOption option;
	private final Integer iconRes;
	/**
	 * Holds either a plain option value or a JSON string list, depending on multiSelect, and is
	 * shared with the other chips of the same filter.
	 */
	private final MutableLiveData selection;
	private final boolean multiSelect;

	/**
	 * The three-argument form always builds a single-select chip.
	 */
	public FilterChipItem (final FilterOption option, final Integer iconRes, final MutableLiveData selection) {
		this.option = option;
		this.iconRes = iconRes;
		this.selection = selection;
		this.multiSelect = false;
	}

	@Override
	public int getLayoutRes () {
		return R.layout.icon_card;
	}

	@Override
	public boolean equals (final Object o) {
		// Equality rests on the hash alone, so two chips with the same option value count as the
		// same item for the adapter.
		return (o instanceof FilterChipItem && o.hashCode () == this.hashCode());
	}

	@Override
	public int hashCode () {
		// Without an option the superclass hash is used, so such a chip does not match chips built
		// from an option.
		if (this.option == null) return super.hashCode();
		else return this.option.getValue ().hashCode ();
	}

	@Override
	public void bindViewHolder (final FlexibleAdapter adapter, final RecyclerView.ViewHolder holder, final int position, final List payloads) {
		this.bindHolder (adapter, (FilterChipViewHolder) holder, position, payloads);
	}

	public void bindHolder (final FlexibleAdapter adapter, final FilterChipViewHolder holder, final int position, final List payloads) {
		holder.bindChip (this.option, this.iconRes, this.selection, this.multiSelect);
	}

	@Override
	public FilterChipViewHolder createViewHolder (final View view, final FlexibleAdapter adapter) {
		return new FilterChipViewHolder (view, adapter, false);
	}

	public FilterChipItem (final FilterOption option, final Integer iconRes, final MutableLiveData selection, final boolean multiSelect) {
		this.option = option;
		this.iconRes = iconRes;
		this.selection = selection;
		this.multiSelect = multiSelect;
	}

	public static class FilterChipViewHolder extends FlexibleViewHolder {

		private IconCardBinding binding;

		public FilterChipViewHolder (final View itemView, final FlexibleAdapter adapter, final boolean compactMode) {
			super (itemView, adapter, compactMode);
			binding = IconCardBinding.bind(itemView);
		}

		/**
		 * Multi-select example: the stored value is ["a","b"]; clicking "b" removes it and stores
		 * ["a"], while clicking "c" stores ["a","b","c"]. If decoding yields null, the toggle
		 * starts from an empty list. In single-select mode setValue is skipped when the value
		 * already matches, so tapping the selected chip neither clears it nor notifies observers.
		 */
		private static void onChipClicked (final boolean multiSelect, final MutableLiveData selection, final FilterOption option, final View view) {
			if (multiSelect) {
				List<String> selected = CursorJsonUtils.fromJsonList (GsonHolder.getGson (), String.class, (String) selection.getValue ());
				if (selected == null) selected = new ArrayList<> ();
				if (selected.contains (option.getValue ())) selected.remove (option.getValue ());
				else selected.add (option.getValue ());
				selection.setValue (CursorJsonUtils.toJsonOrNull (GsonHolder.getGson (), selected));
			} else {
				if (!AppUtils.nullSafeEquals (selection.getValue (), option.getValue ())) {
					selection.setValue (option.getValue ());
				}
			}
		}

		public void bindChip (final FilterOption option, final Integer iconRes, final MutableLiveData selection, final boolean multiSelect) {
			final Context ctx = binding.getRoot ().getContext ();

			binding.titleText.setText (option.getLabel (ctx));

			// hide or show the icon
			if (iconRes != null) {
				binding.iconRight.setVisibility(View.VISIBLE);
				binding.iconRight.setImageResource(iconRes);
			} else {
				binding.iconRight.setVisibility(View.GONE);
			}

			// animate the change in background/text color
			TransitionManager.beginDelayedTransition (binding.contentLayout);

			// hide or show the checkmark
			final boolean checked;
			// The checked state is read from the LiveData only at bind time, and the click handler
			// does not touch the views, so the checkmarks follow a click only when the adapter
			// rebinds the chips.
			if (multiSelect) {
				List<String> selected = CursorJsonUtils.fromJsonList (GsonHolder.getGson (), String.class, (String) selection.getValue ());
				checked = selected != null && selected.contains (option.getValue ());
			} else {
				checked = AppUtils.nullSafeEquals (selection.getValue (), option.getValue ());
			}
			// INVISIBLE rather than GONE keeps the checkmark's space, so the label does not shift
			// when the chip is toggled.
			binding.iconLeft.setVisibility(checked ? View.VISIBLE : View.INVISIBLE);

			// add and update the click behavior
			binding.contentLayout.setOnClickListener (view -> onChipClicked (multiSelect, selection, option, view));
		}

	}

}
