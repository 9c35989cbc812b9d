/*
 * Attaches one throwable to another as suppressed by calling Throwable.addSuppressed through
 * reflection. It also supplies a per-thread random source as a fallback. The method lookup runs
 * once, in the shared SuppressedMethods instance. Where Throwable has no such method, the lookup
 * yields null and addSuppressed does nothing.
 */
package exceptions

import app.random.PerThreadRandomSource
import app.random.Random2
import java.lang.reflect.Method

abstract class SuppressionStrategy {

    open fun addSuppressed(cause: Throwable, exception: Throwable) {
        try {
            val method = SuppressedMethods.instance.addSuppressedMethod

            method?.invoke(cause, exception)
        } catch (next: Throwable) {
            throw next
        }
    }

    open fun createFallback(): Random2 = PerThreadRandomSource()

    private class SuppressedMethods {
        // Reflective lookups; null where Throwable has no such method.
        val addSuppressedMethod: Method?
        val getSuppressedMethod: Method?

        init {
            val methods = Throwable::class.java.methods
            // Matches only the overload that takes a single Throwable parameter.
            addSuppressedMethod = methods
                .firstOrNull { it.name == "addSuppressed" && it.parameterTypes.singleOrNull() == Throwable::class.java }
            getSuppressedMethod = methods
                .firstOrNull { it.name == "getSuppressed" }
        }

        companion object {
            val instance = SuppressedMethods()
        }
    }
}
