/*
 * Abstract subclass of CursorUtils that adds no members of its own.
 */
package core;

public abstract class AbstractRecord extends CursorUtils {
}
