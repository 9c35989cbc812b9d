/*
 * Kotlin function type taking one untyped argument and returning an Object.
 */
package app.callbacks;

import kotlin.Function;

public interface OneArgFunction extends Function {
    Object invoke(Object arg);
}
