package app.callbacks;

import app.functional.BaseFunction;

/**
 * Single-method callback taking one argument and returning a result object.
 */
public interface OneArgFunction extends BaseFunction {
    Object invoke(Object arg);
}
