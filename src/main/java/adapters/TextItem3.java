/*
 * Shows one string in the label_panel layout as a FlexibleAdapter list item. The item keeps the
 * text and passes it to TextItemHolder when it is bound.
 */
package adapters;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.dormedex.digitallibrary.R;

import app.ui.binding.LabelPanelBinding;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.util.List;

public class TextItem3 extends AbstractFlexibleItem
{
    private final String text;

    public TextItem3(String text)
    {
        this.text = text;
    }

    @Override
    public int getLayoutRes()
    {
        return R.layout.label_panel;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof TextItem3 && o.hashCode() == hashCode();
    }

    @Override
    public int hashCode()
    {
        if (text == null)
        {
            return super.hashCode();
        }

        // The text is the item's identity, so two TextItem3 objects with the same text compare
        // equal. Null text falls back to the identity-based hash.
        return text.hashCode();
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter,RecyclerView.ViewHolder holder,int position,List payload)
    {
        // The cast holds because holders for this item come from createViewHolder.
        bindHolder(adapter,(TextItemHolder) holder,position,payload);
    }

    public void bindHolder(FlexibleAdapter adapter,TextItemHolder vh,int position,List payload)
    {
        vh.bindText(text);
    }

    @Override
    public TextItemHolder createViewHolder(View v,FlexibleAdapter adapter)
    {
        return new TextItemHolder(v,adapter,false);
    }

    public static class TextItemHolder extends FlexibleViewHolder
    {
        LabelPanelBinding binding;

        public TextItemHolder(View v,FlexibleAdapter adapter,boolean isReversed)
        {
            super(v,adapter,isReversed);

            binding = LabelPanelBinding.bind(v);
        }

        public void bindText(String text)
        {
            binding.textView.setText(text);
        }
    }
}
