/*
 * Exposes two timers under the "MySqlTariffStorageVersion2." prefix, named tariff.connection and
 * tariff.select, and returns the same registered Timer on every call.
 */
package org.cyberix.softwlc.pcrf.vertx.metrics

import io.micrometer.core.instrument.MeterRegistry
import io.micrometer.core.instrument.Timer

class MySqlTariffStorageMetrics(registry: MeterRegistry) : MetricsBase(registry) {
    private val prefix: String = "MySqlTariffStorageVersion2."

    private val tariffMysqlConnection: Timer = registry.timer("${prefix}tariff.connection")
    private val tariffMysqlSelect: Timer = registry.timer("${prefix}tariff.select")

    fun tariffMysqlConnection(): Timer = tariffMysqlConnection
    fun tariffMysqlSelect(): Timer = tariffMysqlSelect
}
