/*
 * Builds a non-shared JDBC client from a copy of the config with provider_class set to the
 * ClickHouse data source provider, so the caller's config is not modified.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle.clickhouse

import io.vertx.core.json.JsonObject
import io.vertx.rxjava.core.Vertx
import io.vertx.rxjava.ext.jdbc.JDBCClient

class ClickHouseClientFactory {
    companion object {
        fun createNonShared(vertx: Vertx, config: JsonObject): JDBCClient {
            val c = config.copy().put("provider_class", "org.cyberix.softwlc.pcrf.vertx.radius.verticle.clickhouse.ClickHouseDataSourceProvider")
            return JDBCClient.createNonShared(vertx, c)
        }
    }
}
