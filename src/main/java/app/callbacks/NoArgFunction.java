/*
 * Kotlin function type taking no arguments and returning an untyped Object.
 */
package app.callbacks;

import kotlin.Function;

public interface NoArgFunction extends Function {
    Object invoke();
}
