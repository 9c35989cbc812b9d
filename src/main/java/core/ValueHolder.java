/*
 * Interface for any object that exposes a single untyped value through getValue.
 */
package core;

public interface ValueHolder {
	Object getValue();
}
