package adapters;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.dormedex.digitallibrary.R;

import app.ui.binding.LabelPanelBinding;

import java.util.List;

public class TextItem3 extends Z.b_2
{
    private final String text;

    public TextItem3(String text)
    {
        this.text = text;
    }

    @Override
    public int c()
    {
        return R.layout.panel_label_with_padding;
    }

    @Override
    public boolean equals(Object o)
    {
        // Equality rests on hash codes, so two items with the same text compare equal; different
        // texts whose hashes collide also compare equal.
        return o instanceof TextItem3 && o.hashCode() == hashCode();
    }

    @Override
    public int hashCode()
    {
        if (text == null)
        {
            // With null text, the identity hash is used, so two null-text items are never equal.
            return super.hashCode();
        }

        return text.hashCode();
    }

    @Override
    public void o(W.b_2 adapter,RecyclerView.ViewHolder holder,int position,List payload)
    {
        bindHolder(adapter,(TextItemHolder) holder,position,payload);
    }

    public void bindHolder(W.b_2 adapter,TextItemHolder vh,int position,List payload)
    {
        vh.bindText(text);
    }

    @Override
    public TextItemHolder k(View v,W.b_2 adapter)
    {
        // Holders from this item are always created with isReversed false.
        return new TextItemHolder(v,adapter,false);
    }

    public static class TextItemHolder extends b0.b_2
    {
        LabelPanelBinding binding;

        public TextItemHolder(View v,W.b_2 adapter,boolean isReversed)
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
