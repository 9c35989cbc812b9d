/*
 * An immutable holder for zero or one value, with accessors like those of Optional. Presence is
 * decided by the factories: of rejects null, while ofNullable and empty share the one EMPTY
 * instance. Everywhere else, presence simply means value != null.
 */
package R;

import java.util.NoSuchElementException;

/**
 * A value that may be absent, usable where java.util.Optional is not (it is allowed to carry
 * null through Rx streams, which reject null items).
 */
public final class OptionalCompat<T> {

    /**
     * One shared instance for every type. The unchecked casts below can reuse it because it holds
     * no value.
     */
    private static final OptionalCompat<?> EMPTY = new OptionalCompat<>(null);

    private final T value;

    private OptionalCompat(T value) {
        this.value = value;
    }

    /**
     * Rejects null when the holder is created, rather than later when get is called.
     */
    public static <T> OptionalCompat<T> of(T value) {
        if (value == null) {
            throw new NullPointerException("value");
        }
        return new OptionalCompat<>(value);
    }

    @SuppressWarnings("unchecked")
    public static <T> OptionalCompat<T> ofNullable(T value) {
        return value == null ? (OptionalCompat<T>) EMPTY : new OptionalCompat<>(value);
    }

    @SuppressWarnings("unchecked")
    public static <T> OptionalCompat<T> empty() {
        return (OptionalCompat<T>) EMPTY;
    }

    public boolean isPresent() {
        return value != null;
    }

    /**
     * get on an empty holder throws NoSuchElementException, so callers check isPresent or use
     * orElse.
     */
    public T get() {
        if (value == null) {
            throw new NoSuchElementException("No value present");
        }
        return value;
    }

    public T orElse(T other) {
        return value != null ? value : other;
    }

    @Override
    public boolean equals(Object o) {
        // Equality goes by the held value, so any two empty holders are equal.
        return o instanceof OptionalCompat && AppUtils.nullSafeEquals(value, ((OptionalCompat<?>) o).value);
    }

    @Override
    public int hashCode() {
        // An empty holder gives 0, which keeps hashCode consistent with equals.
        return value == null ? 0 : value.hashCode();
    }

    @Override
    public String toString() {
        return value == null ? "OptionalCompat.empty" : "OptionalCompat[" + value + "]";
    }
}
