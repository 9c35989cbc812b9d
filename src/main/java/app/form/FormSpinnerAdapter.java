/*
 * Spinner adapter over a list of FilterOption items that can reserve position 0 for an empty
 * choice. The closed spinner shows that choice with emptyText, while the dropdown shows it as a
 * bare tagged View. Every other position shows the option's label and, when the layout has a
 * second text view, its subtitle. Item and dropdown layouts fall back to defaults on first use
 * when not set.
 */
package app.form;

import R.AppUtils;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.zenrirex.rblibv2.rbform.R;

import java.util.List;

public class FormSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {
    private static final int defaultItemLayout = R.layout.form_simple_spinner_item_end_aligned;
    private static final int defaultDropdownLayout = R.layout.form_simple_spinner_dropdown_item;
    /**
     * When true every position shifts by one: position 0 is the empty choice and position n maps
     * to items[n-1].
     */
    private final boolean hasEmptyItem;
    private List items;
    /**
     * -1 means unset; getView and getDropDownView replace it with the default the first time they
     * run.
     */
    private int itemLayout = -1;
    private int dropdownLayout = -1;
    private String emptyText;
    private boolean allowMultiline;

    public FormSpinnerAdapter(List items, boolean hasEmptyItem) {
        this.items = items;
        this.hasEmptyItem = hasEmptyItem;
    }

    private View buildView(int position, View convertView, ViewGroup parent, int layoutResId, boolean isDropdown) {
        boolean isEmptyView = false;
        if (hasEmptyItem) {
            // The placeholder is recognised by its tag, so it can be reused for position 0 and
            // refused for real rows.
            isEmptyView = convertView != null && AppUtils.nullSafeEquals(convertView.getTag(), "emptyview");
            if (position == 0 && isDropdown) {
                if (isEmptyView) {
                    return convertView;
                } else {
                    convertView = new View(parent.getContext());
                    convertView.setTag("emptyview");
                    return convertView;
                }
            } else if (isEmptyView) {
                // The placeholder has no text views, so a real row must inflate a fresh layout
                // instead of reusing it.
                convertView = null;
            }
        }
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
        }
        TextView text1 = convertView.findViewById(android.R.id.text1);
        TextView text2 = convertView.findViewById(android.R.id.text2);

        if (allowMultiline) {
            text1.setSingleLine(false);
            text1.setMaxLines(Integer.MAX_VALUE);
        }

        if (hasEmptyItem && position == 0) {
            if (emptyText != null) {
                text1.setText(emptyText);
            } else {
                text1.setText("");
            }
            if (text2 != null) {
                text2.setVisibility(View.GONE);
            }
        } else {
            FilterOption fo = getItem(position);
            text1.setText(getItem(position).getLabel(parent.getContext()));
            if (text2 != null) {
                String subtitle = fo.getSubtitle(parent.getContext());
                // An empty or null subtitle hides the second line; Option's own getSubtitle
                // returns null, so its rows show one line.
                if (!TextUtils.isEmpty(subtitle)) {
                    text2.setVisibility(View.VISIBLE);
                    text2.setText(subtitle);
                } else {
                    text2.setVisibility(View.GONE);
                }
            }
        }
        return convertView;
    }

    @Override
    public FilterOption getItem(int position) {
        // Example with the empty item and three items: getCount is 4, getItem(0) is null,
        // getItem(1) is items[0] and getItem(3) is items[2].
        if (hasEmptyItem && position == 0) return null;
        if (items == null) return null;

        return (FilterOption) items.get(hasEmptyItem ? position - 1 : position);
    }

    public FormSpinnerAdapter setDropdownLayout(int dropdownLayout) {
        this.dropdownLayout = dropdownLayout;
        return this;
    }

    public FormSpinnerAdapter setItemLayout(int itemLayout) {
        this.itemLayout = itemLayout;
        return this;
    }

    @Override
    public int getCount() {
        int count = AppUtils.sizeOf(items);
        if (hasEmptyItem) {
            count++;
        }
        return count;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (dropdownLayout == -1) {
            dropdownLayout = defaultDropdownLayout;
        }
        return buildView(position, convertView, parent, dropdownLayout, true);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they do not follow an item when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (itemLayout == -1) {
            itemLayout = defaultItemLayout;
        }

        return buildView(position, convertView, parent, itemLayout, false);
    }
}
