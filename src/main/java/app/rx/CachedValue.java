/*
 * Makes a preference observable: a BehaviorSubject gives each new subscriber the current value at
 * once and then every later put. The constructor stores the seed when the preference holds null,
 * and put writes the store before emitting.
 */
package app.rx;

import app.prefs.AbstractPreference;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import R.OptionalCompat;

public class CachedValue {
    private final AbstractPreference store;
    private final BehaviorSubject<OptionalCompat<Object>> subject;

    public CachedValue(AbstractPreference store, Object seed) {
        this.store = store;
        Object value = store.get();
        if (value == null) {
            store.set(seed);
            value = seed;
        }
        // Wrapped in OptionalCompat because RxJava subjects cannot emit null; a null seed becomes
        // an empty optional.
        this.subject = BehaviorSubject.createDefault(OptionalCompat.ofNullable(value));
    }

    public Observable<OptionalCompat<Object>> observable() {
        return subject;
    }

    public void put(Object value) {
        store.set(value);
        subject.onNext(OptionalCompat.ofNullable(value));
    }
}
