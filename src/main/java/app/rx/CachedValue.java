package app.rx;

import app.reactive.core.Observable;
import app.reactive.subjects.ValueSubject;
import app.store.StoredValue;
import R.OptionalCompat;

/**
 * Keeps a stored value and a subject in step, so observers see every put.
 */
public class CachedValue {
    private final StoredValue store;
    private final ValueSubject subject;

    public CachedValue(StoredValue store, Object seed) {
        this.store = store;
        Object value = store.get();
        // A missing stored value is replaced by the seed, which is also written back.
        if (value == null) {
            store.set(seed);
            value = seed;
        }
        // Values are wrapped in OptionalCompat so that null can be emitted.
        this.subject = ValueSubject.withValue(OptionalCompat.ofNullable(value));
    }

    public Observable observable() {
        return subject;
    }

    /**
     * Store first, then emit, so subscribers reading the store see the new value.
     */
    public void put(Object value) {
        store.set(value);
        subject.emit(OptionalCompat.ofNullable(value));
    }
}
