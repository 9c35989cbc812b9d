package app.ranges

/** Returns the greater of two values. */
public fun maxOf(a: Int, b: Int): Int {
    return if (a >= b) a else b
}

/** Returns the greater of two values. */
public fun maxOf(a: Long, b: Long): Long {
    return if (a >= b) a else b
}

/** Returns the smaller of two values. */
public fun minOf(a: Int, b: Int): Int {
    return if (a <= b) a else b
}

/** Returns the smaller of two values. */
public fun minOf(a: Long, b: Long): Long {
    return if (a <= b) a else b
}

/** Restricts the value to be within the specified minimum and maximum values. */
public fun Int.coerceIn(minimumValue: Int, maximumValue: Int): Int {
    // Throws before clamping, e.g. 5.coerceIn(3, 1). With equal bounds that bound is returned;
    // 7.coerceIn(0, 5) is 5.
    if (minimumValue > maximumValue) throw IllegalArgumentException("Cannot coerce value to an empty range: maximum $maximumValue is less than minimum $minimumValue.")
    if (this < minimumValue) return minimumValue
    if (this > maximumValue) return maximumValue
    return this
}

/** Restricts the value to be within the specified minimum and maximum values. */
public fun Long.coerceIn(minimumValue: Long, maximumValue: Long): Long {
    if (minimumValue > maximumValue) throw IllegalArgumentException("Cannot coerce value to an empty range: maximum $maximumValue is less than minimum $minimumValue.")
    if (this < minimumValue) return minimumValue
    if (this > maximumValue) return maximumValue
    return this
}

/**
 * Returns a progression that goes over the same range with the given step.
 */
public infix fun IntProgression.step(step: Int): IntProgression {
    // The new step's sign is taken from the receiver, so (10 downTo 1) step 3 still counts down:
    // 10, 7, 4, 1.
    checkStepIsPositive(step > 0, step)
    return IntProgression.fromClosedRange(first, last, if (this.step > 0) step else -step)
}

/**
 * Returns a range from this value up to but excluding the specified [to] value.
 */
public infix fun Int.until(to: Int): IntRange {
    // For Int.MIN_VALUE, to - 1 would wrap to Int.MAX_VALUE and give a huge range. For example, 0
    // until 3 is 0..2, and 3 until 3 is 3..2, which is empty.
    if (to <= Int.MIN_VALUE) return IntRange.EMPTY
    return IntRange(this, to - 1)
}

/**
 * Returns a progression from this value down to the specified [to] value with the step -1.
 */
public infix fun Int.downTo(to: Int): IntProgression {
    // Empty when to is greater than this, e.g. 1 downTo 3.
    return IntProgression.fromClosedRange(this, to, -1)
}
