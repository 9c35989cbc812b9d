/*
 * Exposes the COROUTINE_SUSPENDED marker through a static accessor for callers.
 */
package intrinsics;

abstract class IntrinsicsKt extends IntrinsicsBase {

    public static Object getCoroutineSuspended() {
        return CoroutineSingletons.COROUTINE_SUSPENDED;
    }

}
