/*
 * Final unchecked exception whose message is the supplied reason.
 */
package core;

public final class StateException extends RuntimeException {
    public StateException(final String reason) {
        super(reason);
    }
}
