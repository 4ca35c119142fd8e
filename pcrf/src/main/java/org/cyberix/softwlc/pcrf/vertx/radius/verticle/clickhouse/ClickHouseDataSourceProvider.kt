package org.cyberix.softwlc.pcrf.vertx.radius.verticle.clickhouse

import io.vertx.core.json.JsonObject
import io.vertx.ext.jdbc.spi.DataSourceProvider
import java.util.concurrent.TimeUnit
import javax.sql.DataSource
import org.cyberix.softwlc.pcrf.common.PcrfConst
import ru.yandex.clickhouse.BalancedClickhouseDataSource
import ru.yandex.clickhouse.settings.ClickHouseProperties

/**
 * Data source of ClickHouseClientFactory: the ClickHouse JDBC driver's balanced data source over
 * the hosts of "url", with "user_name" and "user_password", which checks every
 * "actualization_period_ms" which hosts answer.
 */
class ClickHouseDataSourceProvider : DataSourceProvider {

    override fun getDataSource(config: JsonObject): DataSource {
        val default = PcrfConst.CLICKHOUSE_CONFIG_DEFAULT
        val properties = ClickHouseProperties()
        properties.user = config.getString("user_name", default.getString("user_name"))
        properties.password = config.getString("user_password", default.getString("user_password"))
        val period = config.getInteger("actualization_period_ms", default.getInteger("actualization_period_ms"))
        return BalancedClickhouseDataSource(config.getString("url", default.getString("url")), properties)
                .scheduleActualization(period, TimeUnit.MILLISECONDS)
    }

    // No pool: the driver opens an HTTP connection per JDBC connection.
    override fun maximumPoolSize(dataSource: DataSource, config: JsonObject): Int = -1

    override fun close(dataSource: DataSource) {
    }
}
