/*
 * Callback that supplies its coroutine context and accepts a resumption value.
 */
package coroutines;

import kotlin.coroutines.CoroutineContext;

public interface Continuation<T> {

    CoroutineContext getContext();

    void resumeWith(Object obj);

}
