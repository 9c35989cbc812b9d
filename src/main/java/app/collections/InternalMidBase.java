/*
 * Package-private abstract subclass of InternalTierBase that declares no members.
 */
package app.collections;

abstract class InternalMidBase extends InternalTierBase {
}
