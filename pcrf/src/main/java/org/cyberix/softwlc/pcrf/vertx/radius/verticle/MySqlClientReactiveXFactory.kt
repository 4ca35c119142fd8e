/*
 * Builds a shared Vert.x RxJava JDBC client for MySQL backed by a HikariCP pool. It copies the
 * caller's config and adds the pool and driver settings. The url, user and max_pool_size entries
 * are read from the caller's config and renamed to the keys the pool expects, while the caller's
 * own object stays unchanged.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle

import io.vertx.core.json.JsonObject
import io.vertx.reactivex.core.Vertx
import io.vertx.reactivex.ext.jdbc.JDBCClient

class MySqlClientReactiveXFactory {
    companion object {
        @JvmStatic
        fun createShared(vertx: Vertx, config: JsonObject, dataSourceName: String): JDBCClient =
            config.copy()
                    .put("provider_class", "io.vertx.ext.jdbc.spi.impl.HikariCPDataSourceProvider")
                    .put("driver_class", "com.mysql.jdbc.Driver")
                    .put("jdbcUrl", config.getString("url"))
                    .put("username", config.getString("user"))
                    .put("maximumPoolSize", config.getInteger("max_pool_size"))
                    .put("minimumIdle", 1)
                    .put("connectionTimeout", 10000)
                    .put("validationTimeout", 3000)
                    .put("datasource",
                            JsonObject()
                                    .put("cachePrepStmts", "true")
                                    .put("prepStmtCacheSize", "250")
                                    .put("prepStmtCacheSqlLimit", "2048"))
                    .let {
                        // Clients created with the same dataSourceName share one data source, so
                        // the settings built here matter only for the first call that uses a given
                        // name.
                        JDBCClient.createShared(vertx, it, dataSourceName)
                    }
    }
}
