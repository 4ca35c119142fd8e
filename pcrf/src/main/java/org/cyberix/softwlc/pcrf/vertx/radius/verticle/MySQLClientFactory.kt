package org.cyberix.softwlc.pcrf.vertx.radius.verticle

import io.vertx.core.Vertx
import io.vertx.core.json.JsonObject
import io.vertx.ext.jdbc.JDBCClient

/**
 * The core-API flavour of [MySqlClientFactoryVersion2]: the same pool settings, the same shared
 * pool per dataSourceName, handed out as a core JDBCClient.
 */
class MySQLClientFactory {
    companion object {
        @JvmStatic
        fun createShared(vertx: Vertx, config: JsonObject, dataSourceName: String): JDBCClient =
                MySqlClientFactoryVersion2.createShared(io.vertx.rxjava.core.Vertx(vertx), config, dataSourceName).delegate
    }
}
