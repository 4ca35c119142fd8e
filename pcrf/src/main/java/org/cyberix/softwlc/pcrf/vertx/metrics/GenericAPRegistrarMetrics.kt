/*
 * Meters the generic AP registrar. The four counters share the name "GenericAPRegistrar.ap" and
 * differ only in the action tag. The gauge reports whatever count the registrar last passed to
 * setCachedCount.
 */
package org.cyberix.softwlc.pcrf.vertx.metrics

import io.micrometer.core.instrument.Counter
import io.micrometer.core.instrument.MeterRegistry

import java.util.concurrent.atomic.AtomicInteger

/**
 * Registrations of generic APs: counters of registered/updated APs and failures, and a gauge of
 * the APs held in the registrar's cache.
 */
class GenericAPRegistrarMetrics(registry: MeterRegistry) : MetricsBase(registry) {
    private val prefix = "GenericAPRegistrar."

    private val registered: Counter = registry.counter("${prefix}ap", "action", "registered")
    private val updated: Counter = registry.counter("${prefix}ap", "action", "updated")
    private val failedToRegister: Counter = registry.counter("${prefix}ap", "action", "register.failed")
    private val failedToUpdate: Counter = registry.counter("${prefix}ap", "action", "update.failed")
    /**
     * The gauge reads this AtomicInteger, which starts at 0. registry.gauge returns the object it
     * was given, and this field keeps it referenced, so the gauge keeps reporting it.
     */
    private val cached: AtomicInteger = registry.gauge("${prefix}cached", AtomicInteger(0))!!

    fun apRegistered() = registered.increment()
    fun apUpdated() = updated.increment()
    fun apFailedToRegister() = failedToRegister.increment()
    fun apFailedToUpdate() = failedToUpdate.increment()
    fun setCachedCount(count: Int) = cached.set(count)
}
