package app.reflect

import kotlin.reflect.KClass

fun KClass<*>.cast(value: Any?): Any {
    // When isInstance rejects the value, the exception message names the class.
    if (!isInstance(value)) throw ClassCastException("Value cannot be cast to $qualifiedName")
    return value as Any
}
