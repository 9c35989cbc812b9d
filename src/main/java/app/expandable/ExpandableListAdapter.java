/*
 * Keeps the visible rows in one flat list in depth-first order and edits it in place as nodes open
 * or close. expand inserts a node's visible subtree right after it, collapse counts and removes
 * that same run, and both renumber the rows from the node on and notify the RecyclerView.
 * addItems, clearItems and insertItem notify nothing, so callers refresh the view themselves.
 */
package app.expandable;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * A RecyclerView adapter over a tree of nodes shown as a flat list: a node's children follow it
 * while it is expanded. Positions are positions in the visible list; each visible node is told its
 * position through setIndex.
 */
public abstract class ExpandableListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /** One row of the tree. getChildren may return null for a leaf. */
    public interface Node {
        List getChildren();

        void setIndex(int position);

        void setExpanded(boolean expanded);

        boolean isExpanded();
    }

    private final ArrayList<Node> items = new ArrayList<>();

    public Node getItem(int position) {
        // Out-of-range positions give null, which expand, collapse and toggle treat as nothing to
        // do.
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /** Appends nodes at the top level, with the visible descendants of those already expanded. */
    public void addItems(List nodes) {
        if (nodes == null) {
            return;
        }
        for (Object node : nodes) {
            items.add((Node) node);
            addVisibleChildren((Node) node, items.size());
        }
        reindex(0);
    }

    public void clearItems() {
        items.clear();
    }

    public void insertItem(int position, Node node) {
        items.add(position, node);
        // Only the node itself is inserted, not its children, even when it is already expanded.
        reindex(position);
    }

    /** Shows the children of the node at position (and theirs, where already expanded). */
    public void expand(int position) {
        Node node = getItem(position);
        if (node == null || node.isExpanded()) {
            return;
        }
        // The flag is set first because addVisibleChildren returns 0 for a collapsed node.
        node.setExpanded(true);
        int count = addVisibleChildren(node, position + 1);
        reindex(position);
        if (count > 0) {
            notifyItemRangeInserted(position + 1, count);
        }
        notifyItemChanged(position);
    }

    /** Hides every descendant of the node at position. */
    public void collapse(int position) {
        Node node = getItem(position);
        if (node == null || !node.isExpanded()) {
            return;
        }
        // Counted while the node is still expanded; clearing the flag first would make the count 0
        // and remove nothing.
        int count = countVisibleChildren(node);
        for (int i = 0; i < count; i++) {
            // Each removal pulls the next row up to position + 1; e.g. a node at 3 with two
            // children, the first open with one child, removes rows 4 to 6.
            items.remove(position + 1);
        }
        node.setExpanded(false);
        reindex(position);
        if (count > 0) {
            notifyItemRangeRemoved(position + 1, count);
        }
        notifyItemChanged(position);
    }

    public void toggle(int position) {
        Node node = getItem(position);
        if (node == null) {
            return;
        }
        if (node.isExpanded()) {
            collapse(position);
        } else {
            expand(position);
        }
    }

    private int addVisibleChildren(Node node, int at) {
        List children = node.getChildren();
        if (!node.isExpanded() || children == null) {
            return 0;
        }
        int added = 0;
        for (Object child : children) {
            items.add(at + added, (Node) child);
            added++;
            // The recursion inserts the child's open subtree after it and returns its size, so the
            // next sibling lands past it.
            added += addVisibleChildren((Node) child, at + added);
        }
        return added;
    }

    private int countVisibleChildren(Node node) {
        List children = node.getChildren();
        if (!node.isExpanded() || children == null) {
            return 0;
        }
        int count = 0;
        for (Object child : children) {
            count += 1 + countVisibleChildren((Node) child);
        }
        return count;
    }

    private void reindex(int from) {
        for (int i = Math.max(from, 0); i < items.size(); i++) {
            items.get(i).setIndex(i);
        }
    }
}
