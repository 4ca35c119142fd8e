/*
 * Registers Hazelcast cache metrics for each map configured on the first Hazelcast instance found
 * in the JVM, once bindTo is called with a registry.
 */
package org.cyberix.softwlc.pcrf.vertx.metrics

import com.hazelcast.core.Hazelcast

import io.micrometer.core.instrument.MeterRegistry
import io.micrometer.core.instrument.binder.MeterBinder
import io.micrometer.core.instrument.binder.cache.HazelcastCacheMetrics

class HazelcastMetrics : MeterBinder {
    /**
     * Read at construction, so a Hazelcast instance must already be running; with none, next()
     * throws NoSuchElementException.
     */
    private val hazelcast = Hazelcast.getAllHazelcastInstances().iterator().next()

    override fun bindTo(meterRegistry: MeterRegistry) {
        hazelcast.config.mapConfigs.forEach { entry ->
            HazelcastCacheMetrics.monitor(meterRegistry, hazelcast.getMap<Any, Any>(entry.key))
        }
    }

    companion object {
        private val pattern = "[^a-zA-Z0-9_]+".toRegex()
        private fun nameFilter(value: String): String = pattern.replace(value, "_")
    }
}
