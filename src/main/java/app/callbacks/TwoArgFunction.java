/*
 * Kotlin function type taking two untyped arguments and returning an Object.
 */
package app.callbacks;

import kotlin.Function;

public interface TwoArgFunction extends Function {
    Object invoke(Object a, Object b);
}
