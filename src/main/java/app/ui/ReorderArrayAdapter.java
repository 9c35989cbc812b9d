/*
 * An array adapter that lets a drag-and-drop list reorder its rows without moving the underlying
 * items. order maps each displayed position to an index in the adapter's item list and starts as
 * the identity. Drag callbacks rearrange order, and getView, getDropDownView, getItemViewType and
 * isEnabled all read through it. Adding and clearing throw, which keeps the item count equal to
 * the length of order, since order is built only once, in the constructor.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.zenrirex.widget.DragNDropListView;
import com.zenrirex.widget.DragSortListener;

import java.util.Collection;
import java.util.List;

/**
 * An adapter that allows resorting content via drag and drop.
 */
public abstract class ReorderArrayAdapter extends ArrayAdapter implements DragSortListener {
    
    int viewType;

    public ReorderArrayAdapter(Context context, int resource, List objects, int viewType) {
        super(context, resource, objects);
        this.viewType = viewType;
        resetOrder();
    }
    
    /**
     * order[displayPosition] is the index of the underlying item, and getOrder exposes it so
     * callers can read the final arrangement.
     */
    private int[] order;
    private Integer dropPosition;

    @Override
    public int getViewType() {
        return viewType;
    }    
    
    @Override
    public void add(Object object) {
        throw new UnsupportedOperationException("Not implemented, use swapitems");
    }

    @Override
    public void addAll(Collection collection) {
        throw new UnsupportedOperationException("Not implemented, use swapitems");
    }
    
    @Override
    public void onDragEnd(DragNDropListView listView, View itemView, int originalPosition, int newPosition, long id) {
        // The list reports positions that include its header views, while order is indexed from
        // the first adapter row.
        originalPosition -= listView.getHeaderViewsCount();
        newPosition -= listView.getHeaderViewsCount();
        // Shifts the entries between the two positions by one and puts the dragged entry at
        // newPosition. With order 0,1,2,3, a drag from 0 to 2 gives 1,2,0,3, and a drag from 3 to
        // 1 gives 0,3,1,2.
        int actual = order[originalPosition];
        if (originalPosition < newPosition) {
            while (originalPosition < newPosition) {
                order[originalPosition] = order[originalPosition + 1];
                ++originalPosition;
            }
        } 
        else if (newPosition < originalPosition) {
            while (originalPosition > newPosition) {
                order[originalPosition] = order[originalPosition - 1];
                --originalPosition;
            }
        }
        order[newPosition] = actual;
        dropPosition = null;
    }

    @Override
    public void onDragStart(DragNDropListView listView, View itemView, int position, long id) {
        dropPosition = position;
    }

    @Override
    public void clear() {
        throw new UnsupportedOperationException("Not implemented, use swapitems");
    }

    @Override
    public void onDragMove(DragNDropListView listView, View itemView, int originalPosition, int newPosition, long id) {
        originalPosition -= listView.getHeaderViewsCount();
        newPosition -= listView.getHeaderViewsCount();
        // Applies the same single shift as onDragEnd each time the dragged row passes another,
        // then records where it now sits.
        int actual = order[originalPosition];
        if (originalPosition < newPosition) {
            while (originalPosition < newPosition) {
                order[originalPosition] = order[originalPosition + 1];
                ++originalPosition;
            }
        } 
        else if (newPosition < originalPosition) {
            while (originalPosition > newPosition) {
                order[originalPosition] = order[originalPosition - 1];
                --originalPosition;
            }
        }
        order[newPosition] = actual;
        dropPosition = newPosition;
    }
    
    public int[] getOrder() {
        // Returns the array itself, so later drags keep changing what the caller holds.
        return order;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return super.getDropDownView(order[position], convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The superclass renders the item at the mapped index, so the rows shown follow the
        // dragged order.
        return super.getView(order[position], convertView, parent);
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(order[position]);
    }

    @Override
    public boolean isEnabled(int position) {
        return super.isEnabled(order[position]);
    }

    @Override
    public void addAll(Object... items) {
        throw new UnsupportedOperationException("Not implemented, use swapitems");
    }

    private void resetOrder() {
        // Zero items gives an empty array; otherwise each position maps to itself.
        order = new int[0];
        if (getCount() > 0) {
            order = new int[getCount()];
            for(int i = 0; i < order.length; i++) {
                order[i] = i;
            }
        }
    }
}
