package enums

import java.io.Serializable

/** Implementing class for enumeration entries.
 * @param [entries] an array containing all the enum entries in their order of declaration.
 */
internal class EnumEntriesList<E : Enum<E>>(private val entries: Array<E>) : AbstractList<E>(), EnumEntries<E>, Serializable {

    override val size: Int get() = entries.size

    override fun get(index: Int): E {
        // Throws IndexOutOfBoundsException if index is not a valid index.
        if (index < 0 || index >= entries.size) throw IndexOutOfBoundsException("index: $index, size: ${entries.size}")
        return entries[index]
    }

    override fun contains(element: E): Boolean {
        // The element's ordinal gives its slot, making lookup constant time; the identity check
        // rejects elements absent from this array.
        return entries.getOrNull(element.ordinal) === element
    }

    override fun indexOf(element: E): Int {
        val ordinal = element.ordinal
        return if (entries.getOrNull(ordinal) !== element) -1 else ordinal
    }

    /**
     * Each entry occurs once, so first and last index are equal.
     */
    override fun lastIndexOf(element: E): Int = indexOf(element)
}
