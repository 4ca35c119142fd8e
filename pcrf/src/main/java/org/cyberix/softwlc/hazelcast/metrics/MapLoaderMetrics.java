package org.cyberix.softwlc.hazelcast.metrics;

import io.micrometer.prometheus.PrometheusConfig;
import io.micrometer.prometheus.PrometheusMeterRegistry;

/**
 * Counters of the Hazelcast map loaders, tagged with the map name under "cache".
 */
public interface MapLoaderMetrics {

    /**
     * Shared by all loaders and their connection pools.
     */
    PrometheusMeterRegistry METRIC_REGISTRY = new PrometheusMeterRegistry(PrometheusConfig.DEFAULT);

    /**
     * @param name metric field, e.g. "misses"
     * @return full metric name
     */
    static String field(String name) {
        return "hazelcast.maploader." + name;
    }

    /**
     * @return name of the map the loader serves
     */
    String getMapName();

    /**
     * Counts one load from the database.
     */
    default void metricMiss() {
        METRIC_REGISTRY.counter(field("misses"), "cache", getMapName()).increment();
    }

    /**
     * Counts one write to the database.
     */
    default void metricStore() {
        METRIC_REGISTRY.counter(field("stores"), "cache", getMapName()).increment();
    }
}
