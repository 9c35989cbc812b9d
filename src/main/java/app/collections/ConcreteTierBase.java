/*
 * Public abstract subclass of package-private IntermediateTierBase; declares no members.
 */
package app.collections;

public abstract class ConcreteTierBase extends IntermediateTierBase {
}
