/*
 * NullPointerException subtype that carries only a description message supplied by the caller.
 */
package core;

public class NullValueException extends NullPointerException {
	public NullValueException(String description) {
		super(description);
	}
}
