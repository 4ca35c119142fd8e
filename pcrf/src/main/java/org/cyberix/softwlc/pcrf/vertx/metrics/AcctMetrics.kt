/*
 * Counts and times accounting packets through PacketMetrics. Each *Received counts the packet
 * under its type and starts a part sample, and the matching *Processed stops both that sample and
 * the packet's overall one.
 */
package org.cyberix.softwlc.pcrf.vertx.metrics

import io.micrometer.core.instrument.MeterRegistry
import io.micrometer.core.instrument.Timer

/**
 * Accounting-Requests of AcctVerticle, counted and timed like [AuthMetrics] under "Acct.".
 */
class AcctMetrics(registry: MeterRegistry) : PacketMetrics(registry, "Acct.") {
    fun serviceReceived(): Timer.Sample = start("service")
    fun serviceProcessed(success: Boolean, overall: Timer.Sample, part: Timer.Sample) = stop("service", success, overall, part)
    fun userReceived(): Timer.Sample = start("user")
    fun userProcessed(success: Boolean, overall: Timer.Sample, part: Timer.Sample) = stop("user", success, overall, part)
}
