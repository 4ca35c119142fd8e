/*
 * Holds three Micrometer timers registered under the "CheckUserLimitation." prefix and hands them
 * out through getters, so every caller records into the same shared timers; the getter for the
 * session-count timer is named simUseMysqlSessionCount.
 */
package org.cyberix.softwlc.pcrf.vertx.metrics

import io.micrometer.core.instrument.MeterRegistry
import io.micrometer.core.instrument.Timer

class CheckUserLimitationMetrics(registry: MeterRegistry) : MetricsBase(registry) {
    private val prefix: String = "CheckUserLimitation."

    private val simUseMysqlUser: Timer = registry.timer("${prefix}sim.use.user")
    private val simUseMysqlGroup: Timer = registry.timer("${prefix}sim.use.group")
    private val simUseSessionCount: Timer = registry.timer("${prefix}sim.use.session.count")

    fun simUseMysqlUser(): Timer = simUseMysqlUser
    fun simUseMysqlGroup(): Timer = simUseMysqlGroup
    fun simUseMysqlSessionCount(): Timer = simUseSessionCount
}
