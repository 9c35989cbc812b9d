/*
 * A HashMap copy whose get returns one fixed default for keys that are missing or hold null.
 */
package app.collections;

import java.util.HashMap;
import java.util.Map;

/**
 * A copy of a map that answers a fixed default value for a key it does not hold (or holds as
 * null), so link parameters can be read without null checks.
 */
public class DefaultedMap<K, V> extends HashMap<K, V> {
    private final V defaultValue;

    public DefaultedMap(Map<? extends K, ? extends V> map, V defaultValue) {
        // A null source gives an empty copy. The map is copied, so later changes to the source do
        // not show here.
        super(map != null ? map : new HashMap<K, V>());
        this.defaultValue = defaultValue;
    }

    @Override
    public V get(Object key) {
        V value = super.get(key);
        // Only get is overridden, so containsKey and getOrDefault still see the real contents. For
        // example, with default "" a missing key reads as "".
        return value != null ? value : defaultValue;
    }

    public V getDefaultValue() {
        return defaultValue;
    }
}
