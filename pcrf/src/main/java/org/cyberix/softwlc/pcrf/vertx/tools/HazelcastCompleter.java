package org.cyberix.softwlc.pcrf.vertx.tools;

import com.hazelcast.core.ExecutionCallback;

import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;

/**
 * Completes a Vert.x handler (e.g. a Future) with the result of a Hazelcast async call.
 */
public class HazelcastCompleter<T> implements ExecutionCallback<T> {
    private final Handler<AsyncResult<T>> handler;

    public HazelcastCompleter(Handler<AsyncResult<T>> handler) {
        this.handler = handler;
    }

    @Override
    public void onResponse(T response) {
        handler.handle(Future.succeededFuture(response));
    }

    @Override
    public void onFailure(Throwable t) {
        handler.handle(Future.failedFuture(t));
    }
}
