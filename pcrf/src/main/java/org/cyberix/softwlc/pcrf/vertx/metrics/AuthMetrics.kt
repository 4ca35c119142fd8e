/*
 * Gives RADIUS packets Micrometer meters. A caller takes an overall sample from received() and a
 * part sample from a typed *Received, then passes both to the typed *Processed. So every packet is
 * counted twice in "<prefix>received": once as "total" and once under its type. Meters are looked
 * up by name and tags on each call, so equal tags reuse one meter.
 */
package org.cyberix.softwlc.pcrf.vertx.metrics

import io.micrometer.core.instrument.MeterRegistry
import io.micrometer.core.instrument.Timer

/**
 * Access-Requests of AuthVerticle: "Auth.received" counts them by type, "Auth.processed" times
 * them by type and result. Each typed *Processed also stops the overall sample of the packet
 * under type "total".
 */
class AuthMetrics(registry: MeterRegistry) : PacketMetrics(registry, "Auth.") {
    /**
     * Only starts a sample, with no counter. Only getNasFromCacheProcessed stops it, into
     * "Auth.nas.cache" tagged by result.
     */
    fun getNasFromCacheStarted(): Timer.Sample = Timer.start(registry)
    fun getNasFromCacheProcessed(sample: Timer.Sample, success: Boolean) {
        sample.stop(registry.timer("${prefix}nas.cache", RESULT, result(success)))
    }

    fun ciscoReceived(): Timer.Sample = start("cisco")
    fun ciscoProcessed(success: Boolean, overall: Timer.Sample, part: Timer.Sample) = stop("cisco", success, overall, part)
    fun serviceReceived(): Timer.Sample = start("service")
    fun serviceProcessed(success: Boolean, overall: Timer.Sample, part: Timer.Sample) = stop("service", success, overall, part)
    fun scriptReceived(): Timer.Sample = start("script")
    fun scriptProcessed(success: Boolean, overall: Timer.Sample, part: Timer.Sample) = stop("script", success, overall, part)
    fun macReceived(): Timer.Sample = start("mac")
    fun macProcessed(success: Boolean, overall: Timer.Sample, part: Timer.Sample) = stop("mac", success, overall, part)
    fun userReceived(): Timer.Sample = start("user")
    fun userProcessed(success: Boolean, overall: Timer.Sample, part: Timer.Sample) = stop("user", success, overall, part)
    fun ottXauthReceived(): Timer.Sample = start("ott.xauth")
    fun ottXauthProcessed(success: Boolean, overall: Timer.Sample, part: Timer.Sample) = stop("ott.xauth", success, overall, part)
    fun ipShaperReceived(): Timer.Sample = start("ip.shaper")
    fun ipShaperProcessed(success: Boolean, overall: Timer.Sample, part: Timer.Sample) = stop("ip.shaper", success, overall, part)
    fun officeShaperReceived(): Timer.Sample = start("office.shaper")
    fun officeShaperProcessed(success: Boolean, overall: Timer.Sample, part: Timer.Sample) = stop("office.shaper", success, overall, part)

}

/**
 * Packets counted in "<prefix>received" by type and timed in "<prefix>processed" by type and
 * result; a typed part also stops the packet's overall sample under type "total".
 */
abstract class PacketMetrics(protected val registry: MeterRegistry, protected val prefix: String) : MetricsBase(registry) {
    /**
     * A typed *Processed already stops the overall sample under "total". So processed() suits only
     * packets that have no typed part; otherwise "total" is timed twice.
     */
    fun received(): Timer.Sample = start(TOTAL)
    fun processed(success: Boolean, sample: Timer.Sample) = stop(TOTAL, success, sample)

    /**
     * Each call increments the counter tagged type=<type> and returns a fresh sample on the
     * registry's clock.
     */
    protected fun start(type: String): Timer.Sample {
        registry.counter("${prefix}received", TYPE, type).increment()
        return Timer.start(registry)
    }

    private fun stop(type: String, success: Boolean, sample: Timer.Sample) {
        sample.stop(registry.timer("${prefix}processed", TYPE, type, RESULT, result(success)))
    }

    /**
     * Stops the part first and then the overall sample, both with the same result. A failed part
     * therefore also marks the whole packet as "error".
     */
    protected fun stop(type: String, success: Boolean, overall: Timer.Sample, part: Timer.Sample) {
        stop(type, success, part)
        stop(TOTAL, success, overall)
    }
}

internal const val TOTAL = "total"
internal const val TYPE = "type"
internal const val RESULT = "result"

/**
 * true gives "success", false gives "error".
 */
internal fun result(success: Boolean) = if (success) "success" else "error"
