/*
 * Stand-in for FlexibleAdapter (eu.davidea:flexible-adapter): the only published build on Maven
 * Central is compiled for Java 21 and does not load on these Java 17 machines. This keeps the
 * members the app calls: a RecyclerView adapter over items that make their own view holders,
 * scrollable headers at the top, data-set updates and long-press reordering reported to an
 * OnItemMoveListener (items whose isSelectable() is true may be dragged).
 */
package eu.davidea.flexibleadapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FlexibleAdapter<T extends IFlexible> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnActionStateListener {
        void onActionStateChanged(RecyclerView.ViewHolder viewHolder, int actionState);
    }

    public interface OnItemMoveListener extends OnActionStateListener {
        boolean shouldMoveItem(int fromPosition, int toPosition);

        void onItemMove(int fromPosition, int toPosition);
    }

    private final List<T> headers = new ArrayList<>();
    private final List<T> items = new ArrayList<>();
    private OnItemMoveListener moveListener;
    private ItemTouchHelper touchHelper;
    private RecyclerView recyclerView;

    public FlexibleAdapter(List<T> items) {
        if (items != null) this.items.addAll(items);
    }

    public FlexibleAdapter<T> addListener(Object listener) {
        if (listener instanceof OnItemMoveListener) {
            moveListener = (OnItemMoveListener) listener;
            // Any listener that is not an OnItemMoveListener is dropped here, and dragging is on
            // as soon as a move listener arrives; the library takes further listener types and
            // needs setLongPressDragEnabled(true) before items can be dragged.
            attachTouchHelper();
        }
        return this;
    }

    public final boolean addScrollableHeader(T header) {
        if (headers.contains(header)) return false;
        headers.add(header);
        notifyItemInserted(headers.size() - 1);
        return true;
    }

    /**
     * The flag is not stored, so it changes nothing here, unlike the library, where true shows the
     * headers when the list is first loaded.
     */
    public FlexibleAdapter<T> setDisplayHeadersAtStartUp(boolean display) {
        return this;
    }

    /**
     * The flag is not stored, so headers never stick here, unlike the library, where true keeps
     * the current header pinned at the top.
     */
    public FlexibleAdapter<T> setStickyHeaders(boolean sticky) {
        return this;
    }

    public void updateDataSet(List<T> newItems) {
        items.clear();
        if (newItems != null) items.addAll(newItems);
        notifyDataSetChanged();
    }

    public T getItem(int position) {
        if (position < 0 || position >= getItemCount()) return null;
        return position < headers.size() ? headers.get(position) : items.get(position - headers.size());
    }

    @Override
    public int getItemCount() {
        return headers.size() + items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getLayoutRes();
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        for (int i = 0; i < getItemCount(); i++) {
            T item = getItem(i);
            if (item.getLayoutRes() == viewType) return item.createViewHolder(view, (FlexibleAdapter) this);
        }
        throw new IllegalStateException("no item for layout " + viewType);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Payloads are always an empty list here, so a notifyItemChanged call with a payload
        // reaches the item as a full bind.
        getItem(position).bindViewHolder((FlexibleAdapter) this, holder, position, Collections.emptyList());
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        attachTouchHelper();
    }

    private void attachTouchHelper() {
        if (moveListener == null || recyclerView == null || touchHelper != null) return;
        touchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
            @Override
            public int getMovementFlags(@NonNull RecyclerView rv, @NonNull RecyclerView.ViewHolder holder) {
                T item = getItem(holder.getBindingAdapterPosition());
                int drag = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.START | ItemTouchHelper.END;
                // Dragging is decided by isSelectable() here, whereas the library asks the item's
                // isDraggable().
                return item != null && item.isSelectable() ? makeMovementFlags(drag, 0) : 0;
            }

            @Override
            public boolean onMove(@NonNull RecyclerView rv, @NonNull RecyclerView.ViewHolder from, @NonNull RecyclerView.ViewHolder to) {
                return moveItem(from.getBindingAdapterPosition(), to.getBindingAdapterPosition());
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder holder, int direction) {
            }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder holder, int actionState) {
                super.onSelectedChanged(holder, actionState);
                if (holder instanceof FlexibleViewHolder) {
                    ((FlexibleViewHolder) holder).onActionStateChanged(holder.getBindingAdapterPosition(), actionState);
                }
                moveListener.onActionStateChanged(holder, actionState);
            }

            @Override
            public void clearView(@NonNull RecyclerView rv, @NonNull RecyclerView.ViewHolder holder) {
                super.clearView(rv, holder);
                if (holder instanceof FlexibleViewHolder) {
                    ((FlexibleViewHolder) holder).onItemReleased(holder.getBindingAdapterPosition());
                }
            }
        });
        touchHelper.attachToRecyclerView(recyclerView);
    }

    /** Moves an item (not a header) when the listener allows it; the listener hears of the move. */
    public boolean moveItem(int fromPosition, int toPosition) {
        if (fromPosition < headers.size() || toPosition < headers.size() || moveListener == null
                || !moveListener.shouldMoveItem(fromPosition, toPosition)) return false;
        moveListener.onItemMove(fromPosition, toPosition);
        Collections.swap(items, fromPosition - headers.size(), toPosition - headers.size());
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }
}
