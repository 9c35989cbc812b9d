/*
 * Kotlin function type with three untyped arguments returning an untyped Object.
 */
package app.callbacks;

import kotlin.Function;

public interface ThreeArgFunction extends Function {
    Object invoke(Object a, Object b, Object c);
}
