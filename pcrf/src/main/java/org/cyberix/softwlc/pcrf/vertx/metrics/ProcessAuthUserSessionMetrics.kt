/*
 * Holds five timers under the "ProcessAuthUserSession." prefix: the user's tariff, interval and
 * MAC update, plus setting and getting the user map. Each getter returns the same Timer registered
 * at construction, so all callers record into shared meters.
 */
package org.cyberix.softwlc.pcrf.vertx.metrics

import io.micrometer.core.instrument.MeterRegistry
import io.micrometer.core.instrument.Timer

class ProcessAuthUserSessionMetrics(registry: MeterRegistry) : MetricsBase(registry) {
    private val prefix = "ProcessAuthUserSession."

    private val authUserTariff: Timer = registry.timer("${prefix}auth.user.tariff")
    private val authUserInterval: Timer = registry.timer("${prefix}auth.user.interval")
    private val authUserMacUpdate: Timer = registry.timer("${prefix}auth.user.mac.update")

    private val userMapSet: Timer = registry.timer("${prefix}user.map.set")
    private val userMapGet: Timer = registry.timer("${prefix}user.map.get")

    fun authUserTariff(): Timer = authUserTariff
    fun authUserInterval(): Timer = authUserInterval
    fun userMapSet(): Timer = userMapSet
    fun userMapGet(): Timer = userMapGet
    fun authUserMacUpdate(): Timer = authUserMacUpdate
}
