/*
 * Routes each accounting message to one of three strategies and flushes the writers those
 * strategies feed. start builds the writers from the merged accounting options, creates the
 * strategies and only then registers the consumer and the flush timer. process picks a strategy
 * per message. writeAll flushes every writer together, both on the timer and at stop.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle

import com.hazelcast.core.Hazelcast
import io.vertx.core.Future
import io.vertx.core.json.JsonObject
import io.vertx.core.logging.Logger
import io.vertx.core.logging.LoggerFactory
import io.vertx.rxjava.core.AbstractVerticle
import io.vertx.rxjava.core.eventbus.Message
import org.cyberix.softwlc.pcrf.common.PcrfCommand
import org.cyberix.softwlc.pcrf.common.PcrfConst
import org.cyberix.softwlc.pcrf.common.database.PcrfDatabase
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.accounting.AccountingStrategy
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.accounting.InterimStrategy
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.accounting.StartStrategy
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.accounting.StopStrategy
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.accounting.writer.AccountingWriter
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.clickhouse.ClickHouseClientFactory
import rx.Completable

/**
 * Consumer of acct.db.store.verticle: the accounting messages of AcctVerticle and the expired
 * sessions of EntryExpiredListenerVerticle. A Stop (acct_status 2) or an expired session becomes a
 * radacct row, written in batches to MySQL (accounting.options.use_mysql, DB "radius") and to
 * ClickHouse (use_clickhouse, config "clickhouse"): a batch goes out when max_queue_load rows are
 * queued, every batch_interval_ms, and on stop.
 */
class AcctDbStoreVerticle(private val queryBuilder: RadAcctBuildQuery) : AbstractVerticle() {
    private lateinit var logger: Logger
    /**
     * One writer per enabled store, so zero to two. It is filled only in start, before the stop
     * strategy and the timer get it.
     */
    private val writers = ArrayList<AccountingWriter>()
    private lateinit var start: AccountingStrategy
    private lateinit var interim: AccountingStrategy
    private lateinit var stop: AccountingStrategy

    override fun start(startFuture: Future<Void>) {
        logger = LoggerFactory.getLogger(AcctDbStoreVerticle::class.java)
        val hazelcast = Hazelcast.getAllHazelcastInstances().iterator().next()
        val defaults = PcrfConst.ACCOUNTING_OPTIONS_DEFAULT
        // Keys in the config override the defaults one by one. The copy leaves the shared default
        // object unchanged.
        val options = defaults.copy().mergeIn(config().getJsonObject(PcrfConst.ACCOUNTING_OPTIONS, JsonObject()))
        // Every writer gets the same queue limit.
        val queueLimit = options.getInteger(JsonMsgLabel.max_queue_load.name)
        if (options.getBoolean(JsonMsgLabel.use_mysql.name)) {
            val radius = MySqlClientFactoryVersion2.createShared(vertx,
                    config().getJsonObject("radius", PcrfConst.RADIUS_DB_DEFAULT), "radius")
            writers.add(AccountingWriter(queryBuilder, radius, "mysql", queueLimit))
        }
        if (options.getBoolean(JsonMsgLabel.use_clickhouse.name)) {
            val clickhouse = ClickHouseClientFactory.createNonShared(vertx,
                    config().getJsonObject("clickhouse", PcrfConst.CLICKHOUSE_CONFIG_DEFAULT))
            writers.add(AccountingWriter(queryBuilder, clickhouse, "clickhouse", queueLimit))
        }
        start = StartStrategy()
        interim = InterimStrategy()
        // Only StopStrategy is given the writers and the Hazelcast maps. So only Stops and expired
        // sessions reach the batches.
        stop = StopStrategy(vertx.orCreateContext, queryBuilder, hazelcast.getMap(PcrfDatabase.sessions.name),
                hazelcast.getMap("mysqlSsid"), writers)
        // writeAll already logs errors per writer, so this subscriber ignores them, and a failed
        // flush doesn't stop the timer.
        vertx.setPeriodic(options.getLong(JsonMsgLabel.batch_interval_ms.name)) { writeAll().subscribe({}, {}) }

        // The start future completes only after the consumer is registered and fails if
        // registration fails.
        vertx.eventBus().consumer<JsonObject>("acct.db.store.verticle") { process(it) }
                .rxCompletionHandler()
                .subscribe({
                    logger.error("Started. Version: {${javaClass.`package`.implementationVersion}}")
                    startFuture.complete()
                }, { startFuture.fail(it) })
    }

    /**
     * Flushes whatever is still queued before undeploy completes. An error from any writer fails
     * the stop future.
     */
    override fun stop(stopFuture: Future<Void>) {
        writeAll().subscribe({ stopFuture.complete() }, { stopFuture.fail(it) })
    }

    private fun process(message: Message<JsonObject>) {
        val body = message.body()
        // storeExpiredSession takes priority over acct_status. Otherwise 1 goes to Start, 2 to
        // Stop, and any other value, a missing one included, to Interim.
        val strategy = if (body.getString(JsonMsgLabel.command.name) == PcrfCommand.storeExpiredSession.name) stop
        else when (body.getInteger(JsonMsgLabel.acct_status.name)) {
            1 -> start
            2 -> stop
            else -> interim
        }
        strategy.handle(message)
    }

    /**
     * Runs every writer's flush at once and logs each failure with the writer's name. The merged
     * Completable fails with the first error.
     */
    private fun writeAll(): Completable = Completable.merge(writers.map { writer ->
        writer.write().doOnError { logger.error("Failed to write accounting batch to {}", it, writer.name) }
    })
}
