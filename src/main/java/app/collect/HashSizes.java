/*
 * Rounds up to a power of two: 16 stays 16, and 17 becomes 32.
 */
package app.collect;

public abstract class HashSizes {
    public static int tableSizeFor(int i) {
        return 1 << (32 - Integer.numberOfLeadingZeros(i - 1));
    }
}
