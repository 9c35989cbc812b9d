/*
 * Keeps its own item list for a drag-and-drop list and reorders rows through order, which maps
 * each displayed position to an index in items. swapItems is the only way to load items: it
 * replaces them, rebuilds order as the identity and refreshes the list. Drag callbacks shift order
 * as the row moves, and onDragEnd skips the shift when the moves have already placed the row.
 * getItem reads through order, while getView hands the display position and a visibility to
 * getItemView.
 */
package app.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zenrirex.widget.DragNDropAdapter;
import com.zenrirex.widget.StickyDragListView;

import java.util.ArrayList;
import java.util.Collection;

/**
 * An adapter that allows resorting content via drag and drop.
 */
public abstract class ReorderListAdapter extends BaseAdapter implements DragNDropAdapter {
    
    public ReorderListAdapter(int viewType) {
        this.viewType = viewType;
        this.items = new ArrayList();
        resetOrder();
    }
    
    int viewType;
    private boolean orderValid;
    private int[] order;
    private Integer dropPosition;
    private ArrayList items;
    
    public abstract View getItemView(int position, View convertView, ViewGroup parent, int visibility);

    @Override
    public int getViewType() {
        return viewType;
    }
    
	@Override
	public void onDragEnd(StickyDragListView listView, View itemView, int originalPosition, int newPosition, long id) {
        // When the last move left the dragged row at newPosition, shifting again would move it a
        // second time.
        if (dropPosition != null && dropPosition == newPosition) {
            // The move callbacks have already arranged order for this drop.
            dropPosition = null;
            return;
        }
        // Positions are used directly here, with no header adjustment. Order 0,1,2,3 dragged from
        // 1 to 3 becomes 0,2,3,1.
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
	public void onDragMove(StickyDragListView listView, View itemView, View view1, int originalPosition, int newPosition,
			int i2, long id) {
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
        // Marks the slot the dragged row now occupies; getView hides that slot and onDragEnd
        // compares against it.
        dropPosition = newPosition;
	}

	@Override
	public void onDragStart(StickyDragListView listView, View itemView, int position, long id) {
        dropPosition = position;
	}
    
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return super.getDropDownView(order[position], convertView, parent);
	}

	@Override
	public Object getItem(int position) {
		// Maps the display position through order, so getItemView can call getItem(position) to
		// get the item for the dragged arrangement.
		return this.items == null ? null : this.items.get(order[position]);
	}

	@Override
	public int getItemViewType(int position) {
		return super.getItemViewType(order[position]);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int visibility = View.VISIBLE;
        if (dropPosition != null && dropPosition == position) {
        	// INVISIBLE keeps the row's space, which leaves a gap where the dragged row will land.
        	visibility = View.INVISIBLE;
        } 
        return getItemView(position, convertView, parent, visibility);
	}
	
	@Override
	public boolean isEnabled(int position) {
		return super.isEnabled(order[position]);
	}
	
	/**
	 * Swap in new items and reset order. Will refresh list.
	 */
	public void swapItems(Collection items) {
		this.clearItems();
		if (items != null) {
			for (Object item : items) {
				this.addItem(item);
			}
		}
		// order is rebuilt after the items change so that its length matches getCount().
		this.orderValid = false;
		this.order = null;
		this.resetOrder();
		this.orderValid = true;
        // Redraws the list with the new items in the order they were given.
        this.notifyDataSetChanged();
	}
	
	private void addItem(Object object) {
		this.items.add(object);
	}
	
	private void clearItems() {
		this.items.clear();
	}
	
    private void resetOrder() {
        order = new int[0];
        if (getCount() > 0) {
            order = new int[getCount()];
            for(int i = 0; i < order.length; i++) {
                order[i] = i;
            }
        }
    }
}
