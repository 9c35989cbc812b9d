package app.sequence;

import java.util.Iterator;

import coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.Unit;

/**
 * Base class for objects that operate on sequences
 */
public abstract class SequenceOperation
{
    /**
     * Passes the suspended marker through unchanged so the caller can suspend; any other result
     * from processIterator is replaced by Unit.INSTANCE.
     */
    public final Object runOnSequence(final Sequence sequence, final Continuation completion)
    {
        final Object result = processIterator(sequence.iterator(), completion);
        return result == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? result : Unit.INSTANCE;
    }

    public abstract Object processItem(Object item, Continuation completion);

    public abstract Object processIterator(Iterator iterator, Continuation completion);
}
