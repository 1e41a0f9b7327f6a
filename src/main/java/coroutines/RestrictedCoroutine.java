/*
 * A coroutine base that allows only the empty context. The constructor rejects any non-null
 * continuation whose context is not the EmptyContext.instance object, and getContext always
 * reports that same instance.
 */
package coroutines;

import app.context.Continuation;
import app.context.CoroutineContext;
import app.context.EmptyContext;

public abstract class RestrictedCoroutine extends AbstractCoroutine {
    public RestrictedCoroutine(Continuation continuation) {
        super(continuation);
        if (continuation != null && continuation.getContext() != EmptyContext.instance) {
            throw new IllegalArgumentException("Coroutines with restricted suspension must have EmptyCoroutineContext");
        }
    }

    @Override
    public final CoroutineContext getContext() {
        return EmptyContext.instance;
    }
}
