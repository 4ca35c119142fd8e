/*
 * Meters the FreeRADIUS REST calls. Each *Received counts the call in "<name>.received" by type
 * and starts a sample, and the matching *Processed stops it into its own timer.
 */
package org.cyberix.softwlc.pcrf.vertx.metrics

import io.micrometer.core.instrument.MeterRegistry
import io.micrometer.core.instrument.Timer

/**
 * FreeRADIUS REST calls, counted and timed under "<name>.auth" and "<name>.postauth".
 */
class FreeradiusMetrics(private val registry: MeterRegistry, name: String) : MetricsBase(registry) {
    private val prefix = "$name."

    fun authReceived(): Timer.Sample = start("auth")
    fun authProcessed(sample: Timer.Sample) {
        sample.stop(registry.timer("${prefix}auth"))
    }

    fun postauthReceived(): Timer.Sample = start("postauth")
    /**
     * Tags by "accept" or "reject", not by result()'s success/error; the auth timer has no result
     * tag.
     */
    fun postauthProcessed(accepted: Boolean, sample: Timer.Sample) {
        sample.stop(registry.timer("${prefix}postauth", RESULT, if (accepted) "accept" else "reject"))
    }

    private fun start(type: String): Timer.Sample {
        registry.counter("${prefix}received", TYPE, type).increment()
        return Timer.start(registry)
    }
}
