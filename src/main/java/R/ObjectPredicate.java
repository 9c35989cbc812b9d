/*
 * A one-method test used by the CollectionUtils searches.
 */
package R;

/**
 * A test on one item, for {@link CollectionUtils}.
 */
public interface ObjectPredicate<T> {
    boolean test(T item);
}
