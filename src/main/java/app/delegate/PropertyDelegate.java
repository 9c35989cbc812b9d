package app.delegate;

import kotlin.reflect.KProperty;

/**
 * Supplies a property's value for a given owning object.
 */
public interface PropertyDelegate {
    /**
     * Gets the value of a property.
     *
     * @param property the property descriptor
     * @return the property value
     */
    Object getValue(Object thisRef, KProperty property);
}
