package org.cyberix.softwlc.pcrf.vertx.metrics

import io.micrometer.core.instrument.MeterRegistry
import io.micrometer.core.instrument.Timer

/**
 * Accounting-Requests of AcctVerticle, counted and timed like [AuthMetrics] under "Acct.".
 */
class AcctMetrics(private val registry: MeterRegistry) : MetricsBase(registry) {
    private val prefix = "Acct."

    fun received(): Timer.Sample = start(TOTAL)
    fun processed(success: Boolean, sample: Timer.Sample) = stop(TOTAL, success, sample)

    fun serviceReceived(): Timer.Sample = start("service")
    fun serviceProcessed(success: Boolean, overall: Timer.Sample, part: Timer.Sample) = stop("service", success, overall, part)
    fun userReceived(): Timer.Sample = start("user")
    fun userProcessed(success: Boolean, overall: Timer.Sample, part: Timer.Sample) = stop("user", success, overall, part)

    private fun start(type: String): Timer.Sample {
        registry.counter("${prefix}received", TYPE, type).increment()
        return Timer.start(registry)
    }

    private fun stop(type: String, success: Boolean, sample: Timer.Sample) {
        sample.stop(registry.timer("${prefix}processed", TYPE, type, RESULT, result(success)))
    }

    private fun stop(type: String, success: Boolean, overall: Timer.Sample, part: Timer.Sample) {
        stop(type, success, part)
        stop(TOTAL, success, overall)
    }
}
