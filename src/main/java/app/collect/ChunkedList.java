/*
 * Appends items into a chain of fixed-size arrays and walks them in order until a callback asks to
 * stop. Each chunk has one extra slot holding the link to the next chunk, so adding never copies
 * earlier items.
 */
package app.collect;

import io.reactivex.rxjava3.functions.Predicate;

public class ChunkedList {
    /**
     * Counts items in the tail chunk only, not in the whole list, and restarts at 1 when a new
     * chunk begins.
     */
    int size;
    final int chunkSize;
    final Object[] head;
    Object[] tail;

    public interface ItemPredicate extends Predicate {
        boolean test(Object obj);
    }

    public ChunkedList(int i) {
        this.chunkSize = i;
        Object[] objArr = new Object[i + 1];
        this.head = objArr;
        this.tail = objArr;
    }

    public void add(Object obj) {
        int i = this.chunkSize;
        int i2 = this.size;
        // With chunkSize 4, the fifth add finds size 4, links a new chunk and stores the item at
        // its index 0.
        if (i2 == i) {
            // The last slot of a full chunk links to the next chunk.
            Object[] objArr = new Object[i + 1];
            this.tail[i] = objArr;
            this.tail = objArr;
            i2 = 0;
        }
        this.tail[i2] = obj;
        this.size = i2 + 1;
    }

    public void forEachWhile(ItemPredicate itemPredicate) {
        Object[] objArr = this.head;
        int i = this.chunkSize;
        while (objArr != null) {
            for (int i2 = 0; i2 < i; i2++) {
                Object obj = objArr[i2];
                // An empty slot marks the end of the last chunk's items, and that chunk's link
                // slot is still null, so the outer loop ends too.
                if (obj == null) {
                    break;
                } else if (itemPredicate.test(obj)) {
                    return;
                }
            }
            objArr = (Object[]) objArr[i];
        }
    }
}
