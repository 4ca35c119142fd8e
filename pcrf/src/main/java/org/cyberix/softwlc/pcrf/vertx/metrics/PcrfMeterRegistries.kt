/*
 * Creates the process-wide Prometheus registry for PCRF meters. It tags that registry and the
 * Hazelcast map-loader registry with application=PCRF, adds both to Micrometer's global composite
 * and binds JVM and system metrics to the PCRF registry. All of this runs once, on first access to
 * the object.
 */
package org.cyberix.softwlc.pcrf.vertx.metrics

import io.micrometer.core.instrument.MeterRegistry
import io.micrometer.core.instrument.Metrics
import io.micrometer.core.instrument.binder.jvm.ClassLoaderMetrics
import io.micrometer.core.instrument.binder.jvm.JvmGcMetrics
import io.micrometer.core.instrument.binder.jvm.JvmMemoryMetrics
import io.micrometer.core.instrument.binder.jvm.JvmThreadMetrics
import io.micrometer.core.instrument.binder.system.FileDescriptorMetrics
import io.micrometer.core.instrument.binder.system.ProcessorMetrics
import io.micrometer.core.instrument.binder.system.UptimeMetrics
import io.micrometer.prometheus.PrometheusConfig
import io.micrometer.prometheus.PrometheusMeterRegistry

import org.cyberix.softwlc.hazelcast.metrics.MapLoaderMetrics

object PcrfMeterRegistries {
    private var pcrfMeterRegistry: PrometheusMeterRegistry = PrometheusMeterRegistry(PrometheusConfig.DEFAULT)
    private var hazelcastMeterRegistry: PrometheusMeterRegistry = MapLoaderMetrics.METRIC_REGISTRY

    init {
        // Common tags must be set before the binders below register meters, because Micrometer
        // applies them only to meters registered afterward.
        initRegistries()
        ClassLoaderMetrics().bindTo(pcrfMeterRegistry)
        JvmMemoryMetrics().bindTo(pcrfMeterRegistry)
        JvmThreadMetrics().bindTo(pcrfMeterRegistry)
        JvmGcMetrics().bindTo(pcrfMeterRegistry)
        ProcessorMetrics().bindTo(pcrfMeterRegistry)

        FileDescriptorMetrics().bindTo(pcrfMeterRegistry)
        UptimeMetrics().bindTo(pcrfMeterRegistry)
    }

    private fun initRegistries() {
        pcrfMeterRegistry.config().commonTags("application", "PCRF")
        hazelcastMeterRegistry.config().commonTags("application", "PCRF")

        Metrics.addRegistry(pcrfMeterRegistry)
        Metrics.addRegistry(hazelcastMeterRegistry)
    }

    /**
     * Returns only the PCRF registry; the Hazelcast map-loader meters can be reached through
     * Metrics.globalRegistry.
     */
    fun get(): MeterRegistry = pcrfMeterRegistry
}
