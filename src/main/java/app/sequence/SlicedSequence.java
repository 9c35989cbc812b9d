package app.sequence;

/**
 * A {@link Sequence} that supports {@link #skip}.
 */
public interface SlicedSequence extends Sequence
{
    /**
     * Returns a sequence that leaves out the first N values.
     */
    public Sequence skip(int N);
}
