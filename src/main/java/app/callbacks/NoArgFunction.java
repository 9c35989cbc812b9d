package app.callbacks;

import app.functional.BaseFunction;

/**
 * Single-method callback that takes no arguments and returns a result object.
 */
public interface NoArgFunction extends BaseFunction {
    Object invoke();
}
