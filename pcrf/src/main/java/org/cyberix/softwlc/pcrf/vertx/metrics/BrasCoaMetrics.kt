package org.cyberix.softwlc.pcrf.vertx.metrics

import io.micrometer.core.instrument.MeterRegistry

import org.cyberix.softwlc.pcrf.common.cisco.CoaCmd

/**
 * Counters of the CoA requests sent to the NAS by BrasCoaHandler: per command the processed (ACK)
 * and failed ones, told apart by the "result" tag, and all requests sent and responses received.
 */
class BrasCoaMetrics(private val registry: MeterRegistry) : MetricsBase(registry) {
    private val prefix: String = "BrasCoa."

    fun typeProcessed(cmd: CoaCmd) = registry.counter("${prefix}type", "cmd", cmd.name, "result", "processed").increment()
    fun typeError(cmd: CoaCmd) = registry.counter("${prefix}type", "cmd", cmd.name, "result", "error").increment()

    fun coaRequestSend() = requestSend.increment()
    private val requestSend = registry.counter("${prefix}request", "type", "send")

    fun coaResponseReceived() = responseReceived.increment()
    private val responseReceived = registry.counter("${prefix}response", "type", "received")
}
