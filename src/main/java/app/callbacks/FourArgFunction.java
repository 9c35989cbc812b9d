package app.callbacks;

import app.functional.BaseFunction;

/**
 * Single-method callback taking four arguments and returning a result object.
 */
public interface FourArgFunction extends BaseFunction {
    Object invoke(Object a, Object b, Object c, Object d);
}
