package app.reflect

fun TypeToken.cast(value: Any?): Any {
    // When isInstance rejects the value, the exception message names rawType.
    if (!isInstance(value)) throw ClassCastException("Value cannot be cast to $rawType")
    return value as Any
}
