/*
 * A sequence with no values, kept as one shared instance. Skipping any count returns that same
 * empty instance.
 */
package app.sequence;

import java.util.Collections;
import java.util.Iterator;


/**
 * A sequence without any values.
 */
final class EmptySequence implements Sequence, SlicedSequence
{
    public static final EmptySequence INSTANCE = new EmptySequence();

    private EmptySequence()
    {
    }

    @Override
    public EmptySequence skip(final int n)
    {
        return INSTANCE;
    }

    @Override
    public Iterator iterator()
    {
        return Collections.emptyIterator();
    }
}
