/*
 * Adapts two consumers to Hazelcast's ExecutionCallback, so the result or the failure of an
 * asynchronous call goes to a lambda rather than to a named callback class.
 */
package org.cyberix.softwlc.pcrf.hazelcast.utils;

import com.hazelcast.core.ExecutionCallback;

import java.util.function.Consumer;

/**
 * An ExecutionCallback made of two lambdas.
 */
public class FunctionalExecutionCallback<T> implements ExecutionCallback<T> {
    private final Consumer<T> onResponse;
    private final Consumer<Throwable> onFailure;

    /**
     * Neither consumer is checked for null here; a null one fails only when its outcome arrives.
     */
    public FunctionalExecutionCallback(Consumer<T> onResponse, Consumer<Throwable> onFailure) {
        this.onResponse = onResponse;
        this.onFailure = onFailure;
    }

    @Override
    public void onResponse(T response) {
        onResponse.accept(response);
    }

    @Override
    public void onFailure(Throwable t) {
        onFailure.accept(t);
    }
}
