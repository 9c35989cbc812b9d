/*
 * Package-private abstract subclass of RootTierBase that declares no members.
 */
package app.collections;

abstract class IntermediateTierBase extends RootTierBase {
}
