package adapters;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.binding.CardHeaderBinding;

import listadapter.ItemAdapter;
import listitem.AdapterItemBase;
import viewholder.ItemViewHolder;

import java.util.List;

/**
 * Plain text row built on the same card layout as the header row, but with a selectable holder and
 * no shading.
 */
public class TextItem2 extends AdapterItemBase {
    private final String text;

    public TextItem2(String text) {
        this.text = text;
    }

    @Override
    public int getLayoutId() {
        return 2131492935;
    }

    @Override
    public boolean equals(Object other) {
        // Items with equal text compare equal through their hash, and a null text falls back to
        // identity.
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
    public TextHolder createViewHolder(View view, ItemAdapter adapter) {
        return new TextHolder(view, adapter, true);
    }

    @Override
    public void bindViewHolder(ItemAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
        bind(adapter, (TextHolder) holder, position, payloads);
    }

    public void bind(ItemAdapter adapter, TextHolder holder, int position, List payloads) {
        holder.bindText(text, position);
    }

    public static class TextHolder extends ItemViewHolder {

        private CardHeaderBinding binding;

        public TextHolder(View itemView, ItemAdapter adapter, boolean selectable) {
            super(itemView, adapter, selectable);
            binding = CardHeaderBinding.bind(itemView);
        }

        public void bindText(String text, int pos) {
            // The position parameter is not used by this holder.
            binding.textView.setText(text);
        }
    }
}
