/*
 * Serves MAC authorization entries over the event bus. Each command message is dispatched by name,
 * withKey checks and normalizes its MAC and domain, and the resulting [mac, domain] array is bound
 * to the SQL statements in the companion. All database work goes through one shared JDBC client,
 * which start creates before the consumer is registered. update keeps the storage failure reply in
 * one place. macPost is an update followed, when no row matched, by an insert.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle.macauth

import io.vertx.core.Future
import io.vertx.core.json.JsonArray
import io.vertx.core.json.JsonObject
import io.vertx.core.logging.LoggerFactory
import io.vertx.rxjava.core.AbstractVerticle
import io.vertx.rxjava.core.eventbus.Message
import io.vertx.rxjava.ext.jdbc.JDBCClient

import java.time.Instant
import java.time.ZonedDateTime

import org.cyberix.softwlc.hazelcast.common.DbConst
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools
import org.cyberix.softwlc.pcrf.common.PcrfCommand
import org.cyberix.softwlc.pcrf.common.PcrfConst
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode
import org.cyberix.softwlc.pcrf.vertx.metrics.MacAuthMetrics
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.MySqlClientFactoryVersion2
import org.cyberix.softwlc.pcrf.vertx.tools.MacUtils
import org.intellij.lang.annotations.Language

/**
 * Commands on the macs table ("mac.auth.verticle.cmd"), keyed by MAC and user domain:
 * macGet, macPost (add or change an entry), macDelete, and accountAccept / accountReject, which
 * open the entry now or close it (its services come active, or inactive, at the next MAC auth).
 */
class MacAuthVerticleCmd(private val metrics: MacAuthMetrics) : AbstractVerticle() {

    private val logger = LoggerFactory.getLogger(MacAuthVerticleCmd::class.java)
    /**
     * Assigned in start before the consumer exists, so execute never sees it uninitialized.
     */
    private lateinit var pcrfMysqlClient: JDBCClient

    override fun start(startFuture: Future<Void>) {
        pcrfMysqlClient = MySqlClientFactoryVersion2.createShared(vertx,
                config().getJsonObject("sql.pcrf", DbConst.PCRF_DB_DEFAULT), "sql.pcrf")
        // completionHandler completes startFuture once registration is done, so deployment waits
        // for the consumer.
        vertx.eventBus().consumer<JsonObject>(PcrfConst.MAC_AUTH_VERTICLE_CMD) { execute(it) }
                .completionHandler(startFuture.completer())
    }

    private fun execute(message: Message<JsonObject>) {
        val json = message.body()
        // A missing command is null and falls to the else branch, which replies unexpectedCommand.
        val command = json.getString(JsonMsgLabel.command.name)
        when (command) {
            PcrfCommand.macGet.name -> withKey(message, json, JsonMsgLabel.user_domain) { params -> macGet(message, params) }
            // The entry comes nested under the mac label. An absent object becomes an empty one,
            // so macPost still runs and withKey decides the reply.
            PcrfCommand.macPost.name -> macPost(message, json.getJsonObject(JsonMsgLabel.mac.name) ?: JsonObject())
            // Replies success with the deleted row count, so deleting an absent entry still
            // succeeds, with a count of 0.
            PcrfCommand.macDelete.name -> withKey(message, json, JsonMsgLabel.user_domain) { params ->
                update(message, DELETE_MAC, params) { PcrfJsonTools.replyRxOk(message, PcrfErrorCode.success, it) }
            }
            PcrfCommand.accountAccept.name, PcrfCommand.accountReject.name ->
                withKey(message, json, JsonMsgLabel.service_domain) { params ->
                    val time = if (command == PcrfCommand.accountAccept.name) Instant.now().toString() else null
                    // The parameter order follows SET_LAST_ACTIVITY: the time first, then mac and
                    // domain for the WHERE.
                    update(message, SET_LAST_ACTIVITY, JsonArray().add(time).addAll(params)) {
                        // No matched row means the MAC has no entry for that domain, and this is
                        // reported as invalidValue on the mac.
                        if (it > 0) {
                            PcrfJsonTools.replyRxOk(message, PcrfErrorCode.success, params.getString(0), params.getString(1))
                        } else {
                            PcrfJsonTools.replyRxFail(PcrfErrorCode.invalidValue, message, null, logger,
                                    JsonMsgLabel.mac.name, params.getString(0))
                        }
                    }
                }
            else -> PcrfJsonTools.replyRxFail(PcrfErrorCode.unexpectedCommand, message, null, logger,
                    command, PcrfConst.MAC_AUTH_VERTICLE_CMD)
        }
    }

    /**
     * Runs block with [mac in database format, domain], or fails the message when one is missing.
     */
    private fun withKey(message: Message<JsonObject>, json: JsonObject, domainLabel: JsonMsgLabel, block: (JsonArray) -> Unit) {
        val mac = MacUtils.dbFormatMac(json.getString(JsonMsgLabel.mac.name))
        val domain = json.getString(domainLabel.name)
        // The MAC is checked before the domain, so a request missing both is answered about the
        // mac.
        when {
            // A MAC that dbFormatMac turns into null is reported with its raw text.
            mac == null -> PcrfJsonTools.replyRxFail(PcrfErrorCode.invalidValue, message, null, logger,
                    JsonMsgLabel.mac.name, json.getString(JsonMsgLabel.mac.name))
            domain == null -> PcrfJsonTools.replyRxFail(PcrfErrorCode.mandatoryParamNotFound, message, null, logger, domainLabel.name)
            else -> block(JsonArray().add(mac).add(domain))
        }
    }

    private fun macGet(message: Message<JsonObject>, params: JsonArray) {
        // The timer is stopped only in the success branch, so failed queries record no timing.
        val time = metrics.findMac().time()
        pcrfMysqlClient.queryWithParams(SELECT_MAC, params) {
            if (it.succeeded()) {
                time.stop()
                // An unknown key gives success with an empty data array and amount 0.
                val rows = JsonArray(it.result().rows.map { row -> row.withZonedDates() })
                message.reply(PcrfJsonTools.toJsonObject(PcrfErrorCode.success)
                        .put(JsonMsgLabel.data.name, rows).put(JsonMsgLabel.amount.name, rows.size()))
            } else {
                PcrfJsonTools.replyRxFail(PcrfErrorCode.mysqlStorageError, message, it.cause(), logger, "macs", it.cause().message)
            }
        }
    }

    /**
     * Changes the entry of the MAC and domain, or adds it when there is none. Dates are ISO-8601
     * with an offset, as macGet gives them.
     */
    private fun macPost(message: Message<JsonObject>, entry: JsonObject) {
        withKey(message, entry, JsonMsgLabel.user_domain) { key ->
            val expires = entry.getString(JsonMsgLabel.expires.name)
            // An absent expires gives null. Because UPDATE_MAC sets every column, posting without
            // expires clears a stored expiry, and the same holds for user_name and open_timeout.
            // Example: 12:00+02:00 is stored as an instant ending T10:00:00Z.
            val instant = try {
                expires?.let { ZonedDateTime.parse(it).toInstant().toString() }
            } catch (e: Exception) {
                PcrfJsonTools.replyRxFail(PcrfErrorCode.invalidValue, message, null, logger, JsonMsgLabel.expires.name, expires)
                // Leaves the lambda after the failure reply, so nothing is written.
                return@withKey
            }
            // The order matches the SET list of UPDATE_MAC and the last three columns of
            // INSERT_MAC.
            val values = JsonArray().add(entry.getString(JsonMsgLabel.user_name.name))
                    .add(entry.getValue(JsonMsgLabel.open_timeout.name)).add(instant)
            // copy leaves values and key unchanged, since addAll changes its receiver and both
            // arrays are reused for the insert.
            update(message, UPDATE_MAC, values.copy().addAll(key)) { updated ->
                if (updated > 0) {
                    PcrfJsonTools.replyRxOk(message, PcrfErrorCode.success, key.getString(0), key.getString(1))
                } else {
                    // The insert binds the key first, because INSERT_MAC lists mac and user_domain
                    // before the rest.
                    update(message, INSERT_MAC, key.copy().addAll(values)) {
                        PcrfJsonTools.replyRxOk(message, PcrfErrorCode.success, key.getString(0), key.getString(1))
                    }
                }
            }
        }
    }

    /**
     * Runs one statement and hands the affected row count to onDone. On failure it replies
     * mysqlStorageError itself and does not call onDone, so callers reply only on success.
     */
    private fun update(message: Message<JsonObject>, sql: String, params: JsonArray, onDone: (Int) -> Unit) {
        pcrfMysqlClient.updateWithParams(sql, params) {
            if (it.succeeded()) {
                onDone(it.result().updated)
            } else {
                PcrfJsonTools.replyRxFail(PcrfErrorCode.mysqlStorageError, message, it.cause(), logger, "macs", it.cause().message)
            }
        }
    }

    companion object {
        @Language("SQL")
        private const val SELECT_MAC = """
            SELECT mac, user_name, user_domain, open_timeout, expires, last_activity FROM macs
             WHERE mac = ? AND user_domain = ?
        """

        @Language("SQL")
        private const val UPDATE_MAC =
                "UPDATE macs SET user_name = ?, open_timeout = ?, expires = ? WHERE mac = ? AND user_domain = ?"

        @Language("SQL")
        private const val INSERT_MAC =
                "INSERT INTO macs (mac, user_domain, user_name, open_timeout, expires) VALUES (?, ?, ?, ?, ?)"

        @Language("SQL")
        private const val DELETE_MAC = "DELETE FROM macs WHERE mac = ? AND user_domain = ?"

        @Language("SQL")
        private const val SET_LAST_ACTIVITY = "UPDATE macs SET last_activity = ? WHERE mac = ? AND user_domain = ?"
    }
}
