/*
 * Package-private abstract subclass of InternalMidBase that declares no members.
 */
package app.collections;

abstract class InternalLeafBase extends InternalMidBase {
}
