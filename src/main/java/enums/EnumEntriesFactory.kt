/*
 * Wraps an enum's entries array, in declaration order, as EnumEntries.
 */
package enums

object EnumEntriesFactory {

    public fun <E : Enum<E>> create(entries: Array<E>): EnumEntries<E> = EnumEntriesList(entries)
    
}
