/*
 * Callback resumed with an untyped result, exposing its coroutine context.
 */
package coroutines;

import kotlin.coroutines.CoroutineContext;

public interface CoroutineContinuation {
    void resumeWith(Object paramObject);

    CoroutineContext getContext();
}
