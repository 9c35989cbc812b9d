/*
 * Kotlin function type with four untyped arguments returning an untyped Object.
 */
package app.callbacks;

import kotlin.Function;

public interface FourArgFunction extends Function {
    Object invoke(Object a, Object b, Object c, Object d);
}
