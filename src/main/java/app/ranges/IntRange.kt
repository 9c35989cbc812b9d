package app.ranges

/**
 * A range of values of type `Int`.
 */
public class IntRange(start: Int, endInclusive: Int) : IntProgression(start, endInclusive, 1), ClosedRange<Int> {
        override val start: Int get() = first
        override val endInclusive: Int get() = last

        /**
         * Both ends are inclusive. The result is always false for an empty range.
         */
        override fun contains(value: Int): Boolean = first <= value && value <= last

    /**
     * Checks whether the range is empty.
     *
     * The range is empty if its start value is greater than the end value.
     */
        override fun isEmpty(): Boolean = first > last

        /**
         * All empty ranges are equal whatever their bounds, so 1..0 equals 5..2. hashCode returns
         * -1 for every empty range to match.
         */
        override fun equals(other: Any?): Boolean =
                other is app.ranges.IntRange && (isEmpty() && other.isEmpty() ||
                        first == other.first && last == other.last)

        override fun hashCode(): Int =
                if (isEmpty()) -1 else (31 * first + last)

        override fun toString(): String = "$first..$last"

        companion object {
                /** An empty range of values of type Int. */
                public val EMPTY: app.ranges.IntRange = app.ranges.IntRange(1, 0)
        }
}
