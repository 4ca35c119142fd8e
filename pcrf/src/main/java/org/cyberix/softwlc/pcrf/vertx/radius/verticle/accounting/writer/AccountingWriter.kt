/*
 * Buffers accounting rows in memory and writes them to the database as one batch insert. push
 * queues a row and starts a flush once the queue reaches queueSizeLimit. The public write drains
 * the queue, so callers can also flush on their own schedule. Each flush takes a connection, runs
 * insertQuery from the delegated RadAcctBuildQuery, then closes the connection.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle.accounting.writer

import io.vertx.core.json.JsonArray
import io.vertx.rxjava.ext.jdbc.JDBCClient
import io.vertx.core.logging.LoggerFactory
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.RadAcctBuildQuery
import rx.Completable
import rx.Single
import java.util.ArrayList
import java.util.concurrent.BlockingQueue
import java.util.concurrent.LinkedBlockingQueue

class AccountingWriter(private val queryBuilder: RadAcctBuildQuery,
                       private val client: JDBCClient,
                       val name: String,
                       private val queueSizeLimit: Int) : RadAcctBuildQuery by queryBuilder {
    private val logger = LoggerFactory.getLogger(AccountingWriter::class.java)
    /**
     * This queue has no capacity bound. Only push's flush trigger keeps it from growing.
     */
    private val accountingQueue: BlockingQueue<JsonArray> = LinkedBlockingQueue()

    private fun write(list: List<JsonArray>): Single<List<Int>> {
        logger.debug("Store accounting batch in $name $list")

        return client.rxGetConnection()
                .flatMap { conn ->
                    conn.rxBatchWithParams(insertQuery, list)
                            .doAfterTerminate { conn.close() }
                }
    }

    /**
     * drainTo moves every queued row into a fresh list. An empty list completes at once and never
     * opens a connection.
     */
    fun write() = ArrayList<JsonArray>()
            .apply { accountingQueue.drainTo(this) }
            .takeIf { it.isNotEmpty() }
            ?.let { write(it).toCompletable() }
            ?: Completable.complete()

    fun push(packet: JsonArray): Completable = packet
            .apply { accountingQueue += this }
            .run { logger.debug("[$name] Current queue size is: ${accountingQueue.size}.") }
            .takeIf { accountingQueue.size >= queueSizeLimit }
            ?.let {
                logger.debug("[$name] Accounting writing process initiated by queue size limit.")
                write()
            }
            ?: Completable.complete()
                    .also { logger.debug("[$name] Packet successfully added to queue.") }
}
