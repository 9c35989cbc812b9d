/*
 * Shows a single string as a list row: the item holds the text and its holder only writes that
 * text into the card's text view.
 */
package adapters;

import com.dormedex.digitallibrary.R;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.binding.CardHeaderBinding;


import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.util.List;

/**
 * Plain text row built on a copy of the header row's card layout (its own, so its holder is never
 * handed a header's), but with a selectable holder and no shading.
 */
public class TextItem2 extends AbstractFlexibleItem {
    private final String text;

    public TextItem2(String text) {
        this.text = text;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.card_text;
    }

    @Override
    public boolean equals(Object other) {
        // Equality goes through hashCode, so two items with the same text compare equal. With null
        // text the inherited hash is used, so such an item matches only itself.
        return other instanceof TextItem2 && other.hashCode() == hashCode();
    }

    @Override
    public int hashCode() {
        if (text == null) {
            return super.hashCode();
        }
        return text.hashCode();
    }

    @Override
    public TextHolder createViewHolder(View view, FlexibleAdapter adapter) {
        // Created selectable, so the adapter's selection mode can apply to these rows.
        return new TextHolder(view, adapter, true);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
        bind(adapter, (TextHolder) holder, position, payloads);
    }

    public void bind(FlexibleAdapter adapter, TextHolder holder, int position, List payloads) {
        holder.bindText(text, position);
    }

    public static class TextHolder extends FlexibleViewHolder {

        /**
         * The header's binding class is bound to this row's layout, so card_text must provide the
         * views CardHeaderBinding looks up.
         */
        private CardHeaderBinding binding;

        public TextHolder(View itemView, FlexibleAdapter adapter, boolean selectable) {
            super(itemView, adapter, selectable);
            binding = CardHeaderBinding.bind(itemView);
        }

        public void bindText(String text, int pos) {
            binding.textView.setText(text);
        }
    }
}
