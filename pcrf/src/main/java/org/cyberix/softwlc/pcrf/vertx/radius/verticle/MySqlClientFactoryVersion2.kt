package org.cyberix.softwlc.pcrf.vertx.radius.verticle

import io.vertx.core.json.JsonObject
import io.vertx.rxjava.core.Vertx
import io.vertx.rxjava.ext.jdbc.JDBCClient

/**
 * Maps the url, user and max_pool_size config keys to HikariCP settings. The config is copied, so
 * the caller's object is left unchanged.
 */
class MySqlClientFactoryVersion2 {
    companion object {
        @JvmStatic
        fun createShared(vertx: Vertx,
                         config: JsonObject,
                         dataSourceName: String
        ): JDBCClient {
            val c = config.copy()
                    .put("provider_class", "io.vertx.ext.jdbc.spi.impl.HikariCPDataSourceProvider")
                    .put("driver_class", "com.mysql.jdbc.Driver")
                    .put("jdbcUrl", config.getString("url"))
                    .put("username", config.getString("user"))
                    .put("maximumPoolSize", config.getInteger("max_pool_size"))
                    .put("minimumIdle", 1) // keep at least one idle connection in the pool
                    .put("connectionTimeout", 10000) // throw an exception if no connection is available within 10s
                    .put("validationTimeout", 3000) // throw an exception if the connection is not validated in 3s
                    .put("datasource", JsonObject()
                            .put("cachePrepStmts", "true")
                            .put("prepStmtCacheSize", "250")
                            .put("prepStmtCacheSqlLimit", "2048"))

            // Clients created with the same dataSourceName share one pool.
            return JDBCClient.createShared(vertx, c, dataSourceName)
        }
    }
}
