/*
 * Search helpers that take an ObjectPredicate and treat a null collection as empty instead of
 * throwing. filter, findFirst and indexOfMatch walk the items in iteration order, and the
 * single-result searches stop at the first match. The remaining methods are thin wrappers.
 */
package R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Null-safe list searches and filters. A null list behaves as an empty one.
 */
public abstract class CollectionUtils {

    /**
     * The items that pass, in their original order; an empty list (never null) when none do.
     */
    public static <T> ArrayList<T> filter(Collection<T> items, ObjectPredicate<? super T> predicate) {
        ArrayList<T> result = new ArrayList<>();
        if (items == null) {
            return result;
        }
        for (T item : items) {
            // The predicate is called only when there is an item, so a null predicate fails only
            // on a non-empty collection.
            if (predicate.test(item)) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Index of the first item that passes, or -1.
     */
    public static <T> int indexOfMatch(List<T> items, ObjectPredicate<? super T> predicate) {
        if (items == null) {
            return -1;
        }
        // Uses get(i) rather than an iterator because the result is a position.
        for (int i = 0; i < items.size(); i++) {
            if (predicate.test(items.get(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The first item that passes, or null.
     */
    public static <T> T findFirst(Collection<T> items, ObjectPredicate<? super T> predicate) {
        if (items == null) {
            return null;
        }
        for (T item : items) {
            if (predicate.test(item)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Gives the same result as findFirst.
     */
    public static <T> T find(Collection<T> items, ObjectPredicate<? super T> predicate) {
        return findFirst(items, predicate);
    }

    public static int size(Collection<?> items) {
        return items == null ? 0 : items.size();
    }

    public static boolean safeEquals(Object first, Object second) {
        // Leaves the null handling to AppUtils.nullSafeEquals.
        return AppUtils.nullSafeEquals(first, second);
    }
}
