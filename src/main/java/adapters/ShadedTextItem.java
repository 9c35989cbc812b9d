/*
 * Shows one string as a header card in a flexible-adapter list and shades the card by its
 * position, so neighbouring rows alternate colours. The item supplies the text and position, and
 * its non-selectable holder sets the text and picks the even or odd row colour.
 */
package adapters;

import com.dormedex.digitallibrary.R;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.binding.CardHeaderBinding;

import androidx.core.content.ContextCompat;


import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.util.List;

public class ShadedTextItem extends AbstractFlexibleItem {
    private final String text;

    public ShadedTextItem(String text) {
        this.text = text;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.card_header;
    }

    @Override
    public boolean equals(Object other) {
        // Equality goes through hashCode, so two items with the same text compare equal. With null
        // text the inherited hash is used, so such an item matches only itself.
        return other instanceof ShadedTextItem && other.hashCode() == hashCode();
    }

    @Override
    public int hashCode() {
        if (text == null) {
            return super.hashCode();
        }
        return text.hashCode();
    }

    @Override
    public ShadedTextHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new ShadedTextHolder(view, adapter, false);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
        bind(adapter, (ShadedTextHolder) holder, position, payloads);
    }

    public void bind(FlexibleAdapter adapter, ShadedTextHolder holder, int position, List payloads) {
        holder.bindText(text, position);
    }

    public static class ShadedTextHolder extends FlexibleViewHolder {

        private CardHeaderBinding binding;

        public ShadedTextHolder(View itemView, FlexibleAdapter adapter, boolean selectable) {
            super(itemView, adapter, selectable);
            binding = CardHeaderBinding.bind(itemView);
        }

        public void bindText(String text, int pos) {
            binding.textView.setText(text);
            Context context = binding.getRoot().getContext();
            // The colour is chosen from the adapter position, e.g. positions 0 and 2 get
            // planRowEven and position 1 gets planRowOdd, so a row that moves changes colour on
            // rebind.
            if (pos % 2 == 0) {
                binding.cardView.setCardBackgroundColor(ContextCompat.getColor(context, R.color.planRowEven));
            } else {
                binding.cardView.setCardBackgroundColor(ContextCompat.getColor(context, R.color.planRowOdd));
            }
        }
    }
}
