package app.callbacks;

import app.functional.BaseFunction;

/**
 * Single-method callback taking three arguments and returning a result object.
 */
public interface ThreeArgFunction extends BaseFunction {
    Object invoke(Object a, Object b, Object c);
}
