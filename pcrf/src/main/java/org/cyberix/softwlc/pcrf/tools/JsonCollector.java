/*
 * Stream collector that gathers elements into a Vert.x JsonArray. Each stream, or each parallel
 * part, gets a fresh array, and elements are appended in encounter order. The accumulated array
 * itself is the result.
 */
package org.cyberix.softwlc.pcrf.tools;

import io.vertx.core.json.JsonArray;

import java.util.Collections;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collector;

/**
 * Collects a stream into a JsonArray.
 */
public class JsonCollector implements Collector<Object, JsonArray, JsonArray> {

    @Override
    public Supplier<JsonArray> supplier() {
        return JsonArray::new;
    }

    @Override
    public BiConsumer<JsonArray, Object> accumulator() {
        return JsonArray::add;
    }

    @Override
    public BinaryOperator<JsonArray> combiner() {
        // addAll appends the right array's items to the left one and returns the left, so parallel
        // parts join in order.
        return JsonArray::addAll;
    }

    @Override
    public Function<JsonArray, JsonArray> finisher() {
        return Function.identity();
    }

    @Override
    public Set<Characteristics> characteristics() {
        // IDENTITY_FINISH lets streams skip the finisher. The collector is not marked CONCURRENT,
        // so each parallel part keeps its own array.
        return Collections.singleton(Characteristics.IDENTITY_FINISH);
    }
}
