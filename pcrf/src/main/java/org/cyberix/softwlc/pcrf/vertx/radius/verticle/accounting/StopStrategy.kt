/*
 * Turns a stop or an expiry into one radacct row and replies to the sender. handle either builds
 * the session from the message itself or loads it asynchronously from userMap. store merges the
 * session into the message and may fetch the SSID entry. push then hands the same argument array
 * to every writer. Hazelcast callbacks arrive on Hazelcast threads, so every continuation that
 * goes on to write is posted back onto the verticle context with runOnContext.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle.accounting

import com.hazelcast.core.ExecutionCallback
import com.hazelcast.core.IMap
import io.vertx.core.json.JsonObject
import io.vertx.core.logging.LoggerFactory
import io.vertx.rxjava.core.Context
import io.vertx.rxjava.core.eventbus.Message
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools
import org.cyberix.softwlc.pcrf.common.PcrfCommand
import org.cyberix.softwlc.pcrf.common.PcrfConst
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode
import org.cyberix.softwlc.pcrf.hazelcast.user.SessionKey
import org.cyberix.softwlc.pcrf.hazelcast.user.UserSessionValue
import org.cyberix.softwlc.pcrf.hazelcast.wireless.SsidKey
import org.cyberix.softwlc.pcrf.hazelcast.wireless.SsidValue
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.RadAcctBuildQuery
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.accounting.writer.AccountingWriter
import rx.Completable

/**
 * Writes a radacct row for an Accounting Stop, or for a session that expired without one
 * (storeExpiredSession, which carries the session itself). Values the message lacks come from the
 * stored session, the SSID security and type from the mysqlSsid cache. Replies once every writer
 * has queued the row (or written its batch). Cache answers come back on the verticle's context.
 */
class StopStrategy(private val context: Context,
                   private val queryBuilder: RadAcctBuildQuery,
                   private val userMap: IMap<SessionKey, UserSessionValue>,
                   private val mysqlSsidMap: IMap<SsidKey, SsidValue>,
                   private val writers: List<AccountingWriter>) : AccountingStrategy {
    /**
     * Logs under StopStrategy's own name; it is also passed to the reply and session-parsing
     * helpers so their errors appear here too.
     */
    private val logger = LoggerFactory.getLogger(StopStrategy::class.java)

    override fun handle(accounting: Message<JsonObject>) {
        // The body is copied, so the later merges and puts never change the received message.
        val json = accounting.body().copy()
        if (json.getString(JsonMsgLabel.command.name) == PcrfCommand.storeExpiredSession.name) {
            val session = UserSessionValue()
            session.setFromJson(json, logger)
            // put overwrites any terminate cause the expired session carried with the PCRF expiry
            // cause.
            json.put(JsonMsgLabel.acctterminatecause.name, PcrfConst.PCRF_EXPIRED_TERMINATE_CAUSE)
            // An expired session is stored straight away, without looking it up in userMap.
            store(accounting, json, session)
            return
        }
        // vrf defaults to "1" when the message has none; nas_ip and session are taken as they are,
        // even if null.
        val key = SessionKey(json.getString(JsonMsgLabel.nas_ip.name), json.getString(JsonMsgLabel.vrf.name, "1"),
                json.getString(JsonMsgLabel.session.name))
        userMap.getAsync(key).andThen(object : ExecutionCallback<UserSessionValue> {
            override fun onResponse(session: UserSessionValue?) =
                    context.runOnContext { store(accounting, json, session ?: UserSessionValue()) }

            override fun onFailure(t: Throwable) =
                    PcrfJsonTools.replyRxFail(PcrfErrorCode.errorWhileProcessAcct, accounting, t, logger, "load session $key")
        })
    }

    private fun store(accounting: Message<JsonObject>, json: JsonObject, session: UserSessionValue) {
        // This runs before the SSID key is built, so a message without ssid_name can take it from
        // the session's acctSsid.
        fillFromSession(json, session)
        val ssidKey = SsidKey(json.getString(JsonMsgLabel.ssid_name.name), json.getString(JsonMsgLabel.user_domain.name),
                json.getString(JsonMsgLabel.ap_domain.name))
        // The cache is queried only when both the key's ssid and its domain are non-null;
        // otherwise the row goes out without SSID security and type.
        val ssid = if (ssidKey.ssid != null && ssidKey.domain != null) mysqlSsidMap.getAsync(ssidKey) else null
        if (ssid == null) {
            push(accounting, json, session)
            return
        }
        ssid.andThen(object : ExecutionCallback<SsidValue> {
            override fun onResponse(value: SsidValue?) {
                // A cache miss gives null and leaves both fields unset. A hit overwrites any
                // values the message had.
                value?.toJson()?.let {
                    json.put(JsonMsgLabel.ssid_security.name, it.getValue(JsonMsgLabel.ssid_security.name))
                    json.put(JsonMsgLabel.ssid_type.name, it.getValue(JsonMsgLabel.ssid_type.name))
                }
                context.runOnContext { push(accounting, json, session) }
            }

            override fun onFailure(t: Throwable) {
                // A failed SSID lookup still writes the row.
                logger.error("Can't get SSID {}, stored without its security and type", t, ssidKey)
                context.runOnContext { push(accounting, json, session) }
            }
        })
    }

    private fun push(accounting: Message<JsonObject>, json: JsonObject, session: UserSessionValue) {
        val args = queryBuilder.appendArgs(json, session)
        // Completable.merge subscribes to every writer at once and completes only after all of
        // them complete, or errors on the first error, so exactly one reply is sent. An empty
        // writer list completes at once and replies success.
        Completable.merge(writers.map { it.push(args) })
                .subscribe({ PcrfJsonTools.replyRxOk(accounting, PcrfErrorCode.success) },
                        { PcrfJsonTools.replyRxFail(PcrfErrorCode.errorWhileProcessAcct, accounting, it, logger, "store accounting") })
    }

    /**
     * Puts what the session knows under the accounting labels the message lacks: the session's own
     * labels, its SSID, session time, MAC and the counters of its L2 interface (or of the AP).
     */
    private fun fillFromSession(json: JsonObject, session: UserSessionValue) {
        // putIfAbsent makes the message's own values win. getMap is the JsonObject's backing map,
        // so these puts change json itself.
        session.toMap().forEach { (label, value) -> json.getMap().putIfAbsent(label, value) }
        // The counters of the session's current L2 interface are used; if there are none for it,
        // the AP-level counters are used.
        val bytes = session.l2interfaceSession[session.l2interface] ?: session.apSessionBytes
        // Null session values are skipped, so those labels stay absent unless the message supplied
        // them.
        mapOf(JsonMsgLabel.ssid_name to session.acctSsid,
                JsonMsgLabel.session_time to session.acctSessionTime,
                JsonMsgLabel.callingstationid to session.mac,
                JsonMsgLabel.input_octets_64 to bytes.inputoctets,
                JsonMsgLabel.output_octets_64 to bytes.outputoctets,
                JsonMsgLabel.inputpacketsdrop to bytes.inputpacketsdrop,
                JsonMsgLabel.outputpacketsdrop to bytes.outputpacketsdrop,
                JsonMsgLabel.inputbytesdrop to bytes.inputbytesdrop,
                JsonMsgLabel.outputbytesdrop to bytes.outputbytesdrop,
                JsonMsgLabel.outputpacketlost to bytes.outputpacketlost)
                .forEach { (label, value) -> if (value != null) json.getMap().putIfAbsent(label.name, value) }
    }
}
