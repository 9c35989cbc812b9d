package app.callbacks;

import app.functional.BaseFunction;

/**
 * Marker type over BaseFunction; it declares no method of its own.
 */
public interface TimeoutCallback extends BaseFunction {
}
