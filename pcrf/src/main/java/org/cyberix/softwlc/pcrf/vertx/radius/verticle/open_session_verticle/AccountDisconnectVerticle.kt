/*
 * Turns disconnect commands into CoA disconnects. execute resolves the command and builds a
 * Hazelcast predicate from the request values named in FILTERS. The matching entries of the
 * sessions map are read on a worker thread. disconnect then sends one CoA per entry and gathers
 * every answer into one reply. The map, logger and delivery options are set in start before the
 * consumer is registered. The protected helpers and the overridable address and execute let a
 * subclass change only how sessions are chosen.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle.open_session_verticle

import com.hazelcast.core.Hazelcast
import com.hazelcast.core.IMap
import com.hazelcast.query.Predicate
import com.hazelcast.query.Predicates

import io.vertx.core.Future
import io.vertx.core.eventbus.DeliveryOptions
import io.vertx.core.json.JsonArray
import io.vertx.core.json.JsonObject
import io.vertx.core.logging.Logger
import io.vertx.core.logging.LoggerFactory
import io.vertx.rxjava.core.AbstractVerticle
import io.vertx.rxjava.core.eventbus.Message

import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools
import org.cyberix.softwlc.pcrf.common.PcrfCommand
import org.cyberix.softwlc.pcrf.common.PcrfConst
import org.cyberix.softwlc.pcrf.common.cisco.CoaCmd
import org.cyberix.softwlc.pcrf.common.cisco.CoaType
import org.cyberix.softwlc.pcrf.common.database.PcrfDatabase
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode
import org.cyberix.softwlc.pcrf.hazelcast.user.SessionKey
import org.cyberix.softwlc.pcrf.hazelcast.user.UserSessionValue
import org.cyberix.softwlc.pcrf.vertx.tools.MacUtils

import rx.Observable
import rx.Single

/**
 * Disconnects the sessions of the sessions map a command selects, one Disconnect-Request each
 * through bras.coa.executor.verticle:
 * - accountDisconnect: the sessions of user_name, user_domain and mac (those given), or, with
 *   single=true or none of them, the one session nas_ip/vrf/session; remove_mac=true also deletes
 *   the MAC of user_domain from the MAC authorization;
 * - accountIpDisconnect: the sessions with that framedipaddress;
 * - accountDomainDisconnect: the sessions of user_domain;
 * - accountSsidDisconnect: the sessions of ssid_name in user_domain.
 *
 * The reply is success with the result of each disconnect, or sessionToCoaNotFound.
 */
open class AccountDisconnectVerticle : AbstractVerticle() {

    /**
     * Commands missing here are answered unexpectedCommand. Each value string is passed to
     * Predicates.equal as an attribute name.
     */
    companion object {
        /**
         * Per command: message label → the UserSessionValue attribute it selects sessions by.
         */
        private val FILTERS = mapOf(
                PcrfCommand.accountDisconnect to mapOf(JsonMsgLabel.user_name to "name",
                        JsonMsgLabel.user_domain to "domain", JsonMsgLabel.mac to "mac"),
                PcrfCommand.accountIpDisconnect to mapOf(JsonMsgLabel.framedipaddress to "framedIpAddress"),
                PcrfCommand.accountDomainDisconnect to mapOf(JsonMsgLabel.user_domain to "domain"),
                PcrfCommand.accountSsidDisconnect to mapOf(JsonMsgLabel.ssid_name to "acctSsid",
                        JsonMsgLabel.user_domain to "domain"))
    }

    /**
     * Set in start; protected so that subclasses read the same logger and map.
     */
    protected lateinit var logger: Logger
    protected lateinit var userMap: IMap<SessionKey, UserSessionValue>
    /**
     * Applied to every CoA send in disconnect.
     */
    private lateinit var coaDeliveryOptions: DeliveryOptions

    /**
     * Overridden by subclasses. It is read in start, after construction, so the override decides
     * where the consumer listens.
     */
    protected open val address = PcrfConst.ACCOUNT_DISCONNECT_VERTICLE

    override fun start(startFuture: Future<Void>?) {
        logger = LoggerFactory.getLogger(javaClass)
        // Uses the first Hazelcast instance in the JVM; with none, next() throws and start fails.
        userMap = Hazelcast.getAllHazelcastInstances().iterator().next().getMap(PcrfDatabase.sessions.name)
        coaDeliveryOptions = PcrfConst.coaDeliveryOptions(config())
        // startFuture may be null, so it is completed or failed only when given.
        vertx.eventBus().consumer<JsonObject>(address) { execute(it) }
                .rxCompletionHandler()
                .subscribe({
                    logger.info("Started. Version: {${this.javaClass.`package`.implementationVersion}}")
                    startFuture?.complete()
                }, {
                    startFuture?.fail(it)
                })
    }

    protected open fun execute(message: Message<JsonObject>) {
        val body = message.body()
        val commandStr = body.getString(JsonMsgLabel.command.name)
        // A name that matches no PcrfCommand gives null, and FILTERS[null] is null.
        val command = PcrfCommand.values().find { it.name == commandStr }
        val filters = FILTERS[command]
                ?: return PcrfJsonTools.replyRxFail(PcrfErrorCode.unexpectedCommand, message, null, logger, commandStr, address)
        // the mac of a session is kept in the database format
        val values = filters.keys.associateWith { label ->
            body.getString(label.name)?.let { if (label == JsonMsgLabel.mac) MacUtils.dbFormatMac(it) ?: it else it }
        }
        // values holds each label's request value, with an unrecognized MAC kept as written.
        // missing lists the labels that have no value. accountDisconnect simply leaves them out of
        // the predicate; for the other commands any missing label is an error.
        val missing = values.filterValues { it == null }.keys
        if (command == PcrfCommand.accountDisconnect) {
            // Only the string "true" triggers the removal. It is sent without waiting, before any
            // sessions are looked up.
            if (body.getString(JsonMsgLabel.remove_mac.name) == "true") removeMac(body)
            // single=true, or no selecting label at all, falls back to the one session key, so an
            // empty predicate is never built here.
            if (body.getString(JsonMsgLabel.single.name) == "true" || missing.size == values.size) {
                val nasIp = body.getString(JsonMsgLabel.nas_ip.name)
                val session = body.getString(JsonMsgLabel.session.name)
                if (nasIp == null || session == null) {
                    return PcrfJsonTools.replyRxFail(PcrfErrorCode.mandatoryParamNotFound, message, null, logger,
                            if (nasIp == null) JsonMsgLabel.nas_ip.name else JsonMsgLabel.session.name)
                }
                // vrf defaults to "1", as the accounting verticle does when storing, so the keys
                // match.
                val key = SessionKey(nasIp, body.getString(JsonMsgLabel.vrf.name, "1"), session)
                // The session may be absent from the map. The pair then holds null and a
                // disconnect is still sent by key, so this path never replies
                // sessionToCoaNotFound.
                selectSessions { listOf(key to userMap[key]) }.subscribe({ disconnect(message, it) }, { fail(message, it) })
                return
            }
        } else if (missing.isNotEmpty()) {
            // Reports only the first missing label.
            return PcrfJsonTools.replyRxFail(PcrfErrorCode.mandatoryParamNotFound, message, null, logger, missing.first().name)
        }
        // Keeps the given values and renames their labels to attributes. Example:
        // accountDisconnect with user_name and user_domain but no mac gives only the name and
        // domain equalities.
        val predicate = sessionsWith(values.filterValues { it != null }.mapKeys { filters.getValue(it.key) })
        selectSessions { userMap.entrySet(predicate).map { it.key to it.value } }.subscribe({ disconnect(message, it) }, { fail(message, it) })
    }

    /**
     * The sessions whose attributes equal the values given.
     */
    @Suppress("UNCHECKED_CAST")
    protected fun sessionsWith(attributes: Map<String, String?>): Predicate<SessionKey, UserSessionValue> =
            Predicates.and(*attributes.map { Predicates.equal(it.key, it.value) }.toTypedArray()) as Predicate<SessionKey, UserSessionValue>

    /**
     * Reads the sessions off the event loop, since the map may go to its store.
     */
    protected fun selectSessions(select: () -> List<Pair<SessionKey, UserSessionValue?>>): Single<List<Pair<SessionKey, UserSessionValue?>>> =
            vertx.rxExecuteBlocking { it.complete(select()) }

    /**
     * Any selection error is replied as mysqlStorageError, naming the sessions map.
     */
    protected fun fail(message: Message<JsonObject>, t: Throwable) =
            PcrfJsonTools.replyRxFail(PcrfErrorCode.mysqlStorageError, message, t, logger, PcrfDatabase.sessions.name, t.message)

    /**
     * Sends a disconnect for each session and replies once every one has answered.
     */
    protected fun disconnect(message: Message<JsonObject>, sessions: List<Pair<SessionKey, UserSessionValue?>>) {
        // Reached only when the selection returned no pairs; the single key path always passes
        // one.
        if (sessions.isEmpty()) {
            return PcrfJsonTools.replyRxDebug(message, PcrfErrorCode.sessionToCoaNotFound, logger, CoaCmd.disconnect.name)
        }
        // flatMap sends every request at once and toList waits for each answer, so results follow
        // answer order, not session order.
        Observable.from(sessions)
                .flatMap { (key, session) ->
                    val command = JsonObject()
                            .put(JsonMsgLabel.command.name, PcrfCommand.sendBrasCoa.name)
                            .put(JsonMsgLabel.subCommand.name, CoaCmd.disconnect.name)
                            .put(JsonMsgLabel.coa_type.name, CoaType.PERSONAL.name)
                            .mergeIn(JsonObject(key.toMap()))
                    // The stored MAC, in RADIUS format, is added only when the entry exists and
                    // has one.
                    session?.mac?.let { command.put(JsonMsgLabel.callingstationid.name, MacUtils.radiusFormatMac(it)) }
                    // A failed or timed-out send is turned into a JSON result by checkJsonMessage,
                    // so one failure does not fail the reply. amount equals the session count.
                    vertx.eventBus().rxSend<JsonObject>(PcrfConst.BRAS_COA_EXECUTOR_VERTICLE, command, coaDeliveryOptions)
                            .map { it.body() }
                            .onErrorReturn { PcrfJsonTools.checkJsonMessage(it) }
                            .toObservable()
                }
                .toList()
                .subscribe { results ->
                    message.reply(PcrfJsonTools.toJsonObject(PcrfErrorCode.success)
                            .put(JsonMsgLabel.data.name, JsonArray(results))
                            .put(JsonMsgLabel.amount.name, results.size))
                }
    }

    /**
     * Sends macDelete with the raw mac and user_domain. MacAuthVerticleCmd normalizes the mac, and
     * the outcome here is only logged.
     */
    private fun removeMac(body: JsonObject) {
        val command = JsonObject()
                .put(JsonMsgLabel.command.name, PcrfCommand.macDelete.name)
                .put(JsonMsgLabel.mac.name, body.getString(JsonMsgLabel.mac.name))
                .put(JsonMsgLabel.user_domain.name, body.getString(JsonMsgLabel.user_domain.name))
        vertx.eventBus().rxSend<JsonObject>(PcrfConst.MAC_AUTH_VERTICLE_CMD, command)
                .subscribe({ logger.debug("MAC removed: {}", it.body()) }, { logger.error("Can't remove MAC {}", it, command) })
    }
}
