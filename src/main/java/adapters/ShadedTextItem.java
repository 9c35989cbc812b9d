package adapters;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.binding.CardHeaderBinding;

import theme.ThemeColors;

import listadapter.ItemAdapter;
import listitem.AdapterItem;
import viewholder.ItemViewHolder;

import java.util.List;

/**
 * Header row whose card background alternates with the row's position in the list.
 */
public class ShadedTextItem extends AdapterItem {
    private final String text;

    public ShadedTextItem(String text) {
        this.text = text;
    }

    @Override
    public int getLayoutId() {
        return 2131492934;
    }

    @Override
    public boolean equals(Object other) {
        // Equality uses the text's hash, so two items with equal text count as the same item.
        // Texts that happen to share a hash would also compare equal.
        return other instanceof ShadedTextItem && other.hashCode() == hashCode();
    }

    @Override
    public int hashCode() {
        if (text == null) {
            // With null text the identity hash is used, so such an item only equals itself.
            return super.hashCode();
        }
        return text.hashCode();
    }

    @Override
    public ShadedTextHolder createViewHolder(View view, ItemAdapter adapter) {
        return new ShadedTextHolder(view, adapter, false);
    }

    @Override
    public void bindViewHolder(ItemAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
        bind(adapter, (ShadedTextHolder) holder, position, payloads);
    }

    public void bind(ItemAdapter adapter, ShadedTextHolder holder, int position, List payloads) {
        holder.bindText(text, position);
    }

    public static class ShadedTextHolder extends ItemViewHolder {

        private CardHeaderBinding binding;

        public ShadedTextHolder(View itemView, ItemAdapter adapter, boolean selectable) {
            super(itemView, adapter, selectable);
            binding = CardHeaderBinding.bind(itemView);
        }

        public void bindText(String text, int pos) {
            binding.textView.setText(text);
            Context context = binding.getRoot().getContext();
            // Even positions use the even-row color and odd positions the odd-row color, counting
            // from the top of the adapter, not within a section.
            if (pos % 2 == 0) {
                binding.cardView.setCardBackgroundColor(ThemeColors.getEvenRowColor(context));
            } else {
                binding.cardView.setCardBackgroundColor(ThemeColors.getOddRowColor(context));
            }
        }
    }
}
