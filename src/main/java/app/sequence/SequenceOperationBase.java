/*
 * Abstract SequenceScope subclass that adds no members of its own.
 */
package app.sequence;

public abstract class SequenceOperationBase extends SequenceScope
{
}
