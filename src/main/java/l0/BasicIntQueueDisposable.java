/*
 * Gives RxJava queue-fusion classes an AtomicInteger for their state and a final offer that
 * throws, leaving polling and the rest to subclasses.
 */
package l0;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Queue base whose offer always throws, so callers can only take values from subclasses.
 */
public abstract class BasicIntQueueDisposable extends AtomicInteger implements io.reactivex.rxjava3.operators.QueueDisposable
{
    // Offering values is not supported by this queue
    @Override
    public final boolean offer(Object value)
    {
        throw new UnsupportedOperationException("Should not be called");
    }
}
