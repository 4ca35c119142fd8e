/*
 * Counts OTT events at two levels. The received, processed and error names each have a total
 * series and a loggon series, and the loggon methods raise both. received() and error() raise only
 * the totals.
 */
package org.cyberix.softwlc.pcrf.vertx.metrics

import io.micrometer.core.instrument.Counter
import io.micrometer.core.instrument.MeterRegistry

class OttMetrics(registry: MeterRegistry) : MetricsBase(registry) {
    private val prefix = "OttMetrics."

    fun received() = received.increment()
    fun error() = error.increment()
    private val received: Counter = registry.counter(prefix + "received", "received", "total")
    private val processed: Counter = registry.counter(prefix + "processed", "processed", "total")
    private val error: Counter = registry.counter(prefix + "error", "error", "total")

    fun loggonReceived() {
        received.increment()
        loggonReceived.increment()
    }

    /**
     * For example, one accepted loggon adds one to OttMetrics.processed{processed=loggon.accepted}
     * and one to {processed=total}, so summing over the tag counts it twice. Here the total series
     * is raised only by this method.
     */
    fun loggonProcessed(accept: Boolean) {
        if (accept) loggonAccepted.increment() else loggonRejected.increment()
        processed.increment()
    }

    fun loggonError() {
        loggonError.increment()
        error.increment()
    }

    private val loggonReceived: Counter = registry.counter(prefix + "received", "received", "loggon")
    private val loggonAccepted: Counter = registry.counter(prefix + "processed", "processed", "loggon.accepted")
    private val loggonRejected: Counter = registry.counter(prefix + "processed", "processed", "loggon.rejected")
    private val loggonError: Counter = registry.counter(prefix + "error", "error", "loggon")
}
