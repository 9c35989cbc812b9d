/*
 * A cursor adapter for a drag-and-drop list that reorders rows on screen while the cursor stays
 * unchanged. order maps each displayed position to a cursor row and is rebuilt as the identity on
 * construction and on each swapCursor. Drag callbacks shift order, and every per-row lookup goes
 * through it, including item ids. dropPosition marks the row being dragged, which getView draws
 * invisible so its slot stays empty.
 */
package app.ui;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import com.zenrirex.widget.DragNDropListView;
import com.zenrirex.widget.DragSortListener;

/**
 * An adapter that allows resorting content via drag and drop.
 */
public abstract class ReorderCursorAdapter extends SimpleCursorAdapter implements DragSortListener {
    
    public ReorderCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int viewType) {
        // Flags 0 turns off auto-requery and content observation, so new data arrives through
        // swapCursor.
        super(context, layout, c, from, to, 0);
        this.viewType = viewType;
        resetOrder();
        orderValid = true;
    }
    
    int viewType;
    /**
     * Is false only while swapCursor replaces the cursor and rebuilds order.
     */
    private boolean orderValid;
    private int[] order;
    private Integer dropPosition;

    @Override
    public int getViewType() {
        return viewType;
    }

    @Override
    public void onDragEnd(DragNDropListView listView, View itemView, int originalPosition, int newPosition, long id) {
        originalPosition -= listView.getHeaderViewsCount();
        newPosition -= listView.getHeaderViewsCount();
        // Takes the dragged row's entry out and reinserts it at newPosition by shifting the
        // entries in between. Order 0,1,2 dragged from 2 to 0 becomes 2,0,1.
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
    public void onDragMove(DragNDropListView listView, View itemView, int originalPosition, int newPosition, long id) {
        originalPosition -= listView.getHeaderViewsCount();
        newPosition -= listView.getHeaderViewsCount();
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
        // Records the dragged row's new slot so getView hides it until the drag ends.
        dropPosition = newPosition;
    }
    
    public int[] getOrder() {
        return order;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return super.getDropDownView(order[position], convertView, parent);
    }

    @Override
    public long getItemId(int position) {
        // Item ids requested while swapCursor is running use the raw position, because order still
        // describes the old cursor.
        if (!orderValid) {
            return super.getItemId(position);
        }
        return super.getItemId(order[position]);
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
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(order[position], convertView, parent);
        // A recycled view may have been hidden before, so every other row is set visible again.
        if (dropPosition != null && dropPosition == position) {
            view.setVisibility(View.INVISIBLE);
        } 
        else {
            view.setVisibility(View.VISIBLE);
        }
        return view;
    }    

    @Override
    public Cursor swapCursor(Cursor c) {
        // The superclass notifies observers during the swap, and they may ask for item ids before
        // order matches the new cursor.
        orderValid = false;
        Cursor result = super.swapCursor(c);
        order = null;
        resetOrder();
        orderValid = true;
        return result;
    }

    private void resetOrder() {
        Cursor newCursor = getCursor();
        order = new int[0];
        // moveToFirst is false for an empty cursor, which leaves order empty.
        if (newCursor != null && newCursor.moveToFirst()) {
            order = new int[newCursor.getCount()];
            for (int i = 0; i < order.length; i++) {
                order[i] = i;
            }
        }
    }
}
