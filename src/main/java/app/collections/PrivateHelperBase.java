/*
 * Package-private abstract subclass of ProtectedRootBase that declares no members.
 */
package app.collections;

abstract class PrivateHelperBase extends ProtectedRootBase {
}
