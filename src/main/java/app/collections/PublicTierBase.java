/*
 * Public abstract subclass of ExtendedRootBase that declares no members.
 */
package app.collections;

public abstract class PublicTierBase extends ExtendedRootBase {
}
