package app.sequence;

import java.util.Iterator;

/**
 * A sequence that returns values from an iterator.
 */
public interface Sequence
{
    /**
     * Returns an iterator over the values of this sequence.
     */
    Iterator iterator();
}
