/*
 * Package-private abstract class with no members and no declared superclass.
 */
package app.collections;

abstract class HiddenHelperBase {
}
