/*
 * Times the steps of MAC authentication. Each timer is registered once at construction under a
 * "MacAuth." name, with a tag naming the step. Every accessor wraps the shared timer in a new
 * TimerMeasurer on each call, so callers get a fresh object while recordings collect in the same
 * timer.
 */
package org.cyberix.softwlc.pcrf.vertx.metrics

import io.micrometer.core.instrument.MeterRegistry

import org.cyberix.softwlc.pcrf.vertx.metrics.util.TimerMeasurer

class MacAuthMetrics(registry: MeterRegistry) : MetricsBase(registry) {
    private val prefix: String = "MacAuth."

    fun retrieveSubnet(): TimerMeasurer = TimerMeasurer(retrieveSubnet)
    private val retrieveSubnet = registry.timer("${prefix}retrieve", "retrievable", "subnet")

    fun findMac(): TimerMeasurer = TimerMeasurer(findMac)
    private val findMac = registry.timer("${prefix}find", "findable", "mac")

    fun simUse(): TimerMeasurer = TimerMeasurer(simUse)
    private val simUse = registry.timer("${prefix}request", "request", "sim.use")

    /**
     * MacAuth.check holds three timers told apart only by the checkable tag (common, group, user).
     * A new step under an existing name should reuse that name's tag key, because the Prometheus
     * registry expects one set of keys per name.
     */
    fun checkCommon(): TimerMeasurer = TimerMeasurer(checkCommon)
    private val checkCommon = registry.timer("${prefix}check", "checkable", "common")

    fun checkGroup(): TimerMeasurer = TimerMeasurer(checkGroup)
    private val checkGroup = registry.timer("${prefix}check", "checkable", "group")

    fun checkUser(): TimerMeasurer = TimerMeasurer(checkUser)
    private val checkUser = registry.timer("${prefix}check", "checkable", "user")

    fun appendGroup(): TimerMeasurer = TimerMeasurer(appendGroup)
    private val appendGroup = registry.timer("${prefix}append", "appendable", "group")

    fun appendUser(): TimerMeasurer = TimerMeasurer(appendUser)
    private val appendUser = registry.timer("${prefix}append", "appendable", "user")

    fun authSessionRequest(): TimerMeasurer = TimerMeasurer(authSessionRequest)
    private val authSessionRequest = registry.timer("${prefix}request", "request", "auth.session")

}
