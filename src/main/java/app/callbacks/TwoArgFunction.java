package app.callbacks;

import app.functional.BaseFunction;

/**
 * Single-method callback taking two arguments and returning a result object.
 */
public interface TwoArgFunction extends BaseFunction {
    Object invoke(Object a, Object b);
}
