/*
 * Answers local event-bus requests about the sessions and tariffs held in Hazelcast maps. start
 * binds the maps of the first Hazelcast instance in the JVM and reads the expiry settings from
 * config. Only after that does it register the consumer, so the lateinit fields are always set
 * before any message arrives. Each message goes to execute, which picks a handler by its command
 * field and runs it on a worker thread. getUserSessionStat narrows the sessions with a
 * SessionFilter query and counts them per requested state, while getLruUserSessionList sorts and
 * pages every entry.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle.open_session_verticle

import com.hazelcast.core.Hazelcast
import com.hazelcast.core.IMap
import com.hazelcast.query.Predicate
import io.vertx.core.Future
import io.vertx.core.json.JsonArray
import io.vertx.core.json.JsonObject
import io.vertx.core.logging.Logger
import io.vertx.core.logging.LoggerFactory
import io.vertx.rxjava.core.AbstractVerticle
import io.vertx.rxjava.core.eventbus.Message
import java.time.OffsetDateTime
import org.cyberix.softwlc.hazelcast.common.DbConst
import org.cyberix.softwlc.hazelcast.mysql.TariffValue
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools
import org.cyberix.softwlc.hazelcast.radius.SessionAuthState
import org.cyberix.softwlc.pcrf.common.PcrfCommand
import org.cyberix.softwlc.pcrf.common.PcrfConst
import org.cyberix.softwlc.pcrf.common.database.PcrfDatabase
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode
import org.cyberix.softwlc.pcrf.hazelcast.user.SessionKey
import org.cyberix.softwlc.pcrf.hazelcast.user.UserSessionValue

/**
 * The field names are JsonMsgLabel constant names, so renaming a constant changes the key read.
 */
internal val PARS_GET_SESSION_STAT = arrayOf(
    JsonMsgLabel.ap_domain.name,
    JsonMsgLabel.ap_id.name,
    JsonMsgLabel.ssid_name.name,
    JsonMsgLabel.user_name.name,
    JsonMsgLabel.user_domain.name,
    JsonMsgLabel.nas_ip.name,
    JsonMsgLabel.mac.name,
    JsonMsgLabel.tariff.name,
    JsonMsgLabel.tariff_domain.name
)

/**
 * Local consumer of open.session.verticle.local (REST): session statistics, the sessions and the
 * tariffs held in memory, and tariff eviction.
 */
class OpenSessionVerticleLocal : AbstractVerticle() {
    private lateinit var logger: Logger
    private lateinit var userMap: IMap<SessionKey, UserSessionValue>
    private lateinit var mysqlTariffMap: IMap<String, TariffValue>
    // Together with intervalNumberExpired, this sets the "expired" test: a session is expired once
    // lastActivity plus (acctinterval or this value) times intervalNumberExpired seconds lies
    // before now. For example, 60 s and 3 give 180 s.
    private var defaultIntervalS: Int = PcrfConst.DEFAULT_INTERVAL_S_DEFAULT
    private var intervalNumberExpired: Int = PcrfConst.INTERVAL_NUMBER_EXPIRED_DEFAULT

    override fun start(startFuture: Future<Void>) {
        logger = LoggerFactory.getLogger(OpenSessionVerticleLocal::class.java)
        // Throws NoSuchElementException if no Hazelcast instance exists yet, so one must be
        // started before this verticle is deployed.
        val hazelcast = Hazelcast.getAllHazelcastInstances().iterator().next()
        userMap = hazelcast.getMap(PcrfDatabase.sessions.name)
        mysqlTariffMap = hazelcast.getMap("mysqlTariff")
        // A missing storage object falls back to the default object, and a missing key inside it
        // falls back to its own default.
        val session = config().getJsonObject(PcrfConst.SESSION_STORAGE, PcrfConst.SESSION_STORAGE_DEFAULT)
        defaultIntervalS = session.getInteger(PcrfConst.DEFAULT_INTERVAL_S, PcrfConst.DEFAULT_INTERVAL_S_DEFAULT)
        intervalNumberExpired = session.getInteger(PcrfConst.INTERVAL_NUMBER_EXPIRED, PcrfConst.INTERVAL_NUMBER_EXPIRED_DEFAULT)
        // A local consumer gets only messages sent within this JVM. startFuture completes only
        // once the registration has finished.
        vertx.eventBus().localConsumer<JsonObject>(PcrfConst.OPEN_SESSION_VERTICLE_LOCAL) { execute(it) }
                .rxCompletionHandler()
                .subscribe({
                    logger.error("Started. Version: {${javaClass.`package`.implementationVersion}}")
                    startFuture.complete()
                }, { startFuture.fail(it) })
    }

    // The ordered flag is false, so concurrent requests may run in parallel on workers and their
    // replies may come back in any order.
    private fun execute(message: Message<JsonObject>) {
        val request = message.body()
        val command = request.getString(JsonMsgLabel.command.name)
        // The map calls block, so the reply is built on a worker thread.
        vertx.executeBlocking<JsonObject>({ future ->
            future.complete(when (command) {
                // A missing data object becomes an empty one, which gives no filters and no types,
                // so the counts come back empty.
                PcrfCommand.getUserSessionStat.name -> getUserSessionStat(request.getJsonObject(JsonMsgLabel.data.name, JsonObject()))
                PcrfCommand.getLruUserSessionList.name -> getLruUserSessionList(request)
                // The total counts every stored entry, closed sessions included.
                PcrfCommand.getLruUserSessionListTotal.name -> PcrfJsonTools.toJsonObject(PcrfErrorCode.success)
                        .put(JsonMsgLabel.total.name, userMap.size)
                PcrfCommand.getLruTariff.name -> JsonArray(mysqlTariffMap.entries.map { it.value.toCodeJson(it.key) }).let {
                    PcrfJsonTools.toJsonObject(PcrfErrorCode.success).put(JsonMsgLabel.amount.name, it.size()).put(JsonMsgLabel.data.name, it)
                }
                PcrfCommand.evictTariff.name -> {
                    // Each element's string form is used as the key. Hazelcast evict drops only
                    // the in-memory entry, absent keys are ignored, and an empty or missing array
                    // still replies success.
                    request.getJsonArray(JsonMsgLabel.tariff.name, JsonArray()).forEach { mysqlTariffMap.evict(it.toString()) }
                    PcrfJsonTools.toJsonObject(PcrfErrorCode.success)
                }
                else -> null
            })
        }, false, { res ->
            when {
                // An exception thrown by a handler ends up here with its cause.
                res.failed() -> PcrfJsonTools.replyRxFail(PcrfErrorCode.unknownInternalServerError, message, res.cause(), logger, command)
                // A null result means no branch matched the command, including when the command is
                // missing.
                res.result() == null -> PcrfJsonTools.replyRxFail(PcrfErrorCode.unexpectedCommand, message, null, logger, command, PcrfConst.OPEN_SESSION_VERTICLE_LOCAL)
                else -> message.reply(res.result())
            }
        })
    }

    /**
     * Counts the sessions of each requested type among those matching the filters: the
     * PARS_GET_SESSION_STAT keys of data and its avpair items "name=value".
     */
    private fun getUserSessionStat(data: JsonObject): JsonObject {
        val filters = HashMap<String, String>()
        // Each item is split at its first '=', so "a=b=c" gives key "a" and value "b=c". Items
        // without '=' are dropped.
        data.getJsonArray(JsonMsgLabel.avpair.name, JsonArray()).forEach { pair ->
            pair.toString().split("=", limit = 2).takeIf { it.size == 2 }?.let { filters[it[0]] = it[1] }
        }
        // These top-level values are applied after the avpair values, so they override an avpair
        // filter with the same name.
        PARS_GET_SESSION_STAT.forEach { name -> data.getValue(name)?.let { filters[name] = it.toString() } }
        // Avpair names outside PARS_GET_SESSION_STAT are removed, so they never take part in the
        // filter.
        filters.keys.retainAll(PARS_GET_SESSION_STAT)
        val sessions = userMap.values(SessionFilter(filters))
        // Taken once, so every "expired" test in this request compares against the same instant.
        val now = OffsetDateTime.now()
        val counts = JsonObject()
        // An unknown type gets a null test and is left out of the reply. A repeated type writes
        // the same key again with the same count.
        data.getJsonArray(JsonMsgLabel.type.name, JsonArray()).forEach { type ->
            val test: ((UserSessionValue) -> Boolean)? = when (type) {
                "opened" -> { s -> s.acctStatus != 2 }
                "active" -> { s -> s.authStatus == SessionAuthState.ACCEPTED.number && s.acctStatus != 2 }
                "accepted" -> { s -> s.authStatus == SessionAuthState.ACCEPTED.number }
                "rejected" -> { s -> s.authStatus == SessionAuthState.REJECTED.number }
                "expired" -> { s -> s.acctStatus != 2 && s.lastActivity?.plusSeconds(
                        (s.acctinterval ?: defaultIntervalS).toLong() * intervalNumberExpired)?.isBefore(now) == true }
                "closed_await_delete" -> { s -> s.acctStatus == 2 }
                "total_stored" -> { _ -> true }
                else -> null
            }
            test?.let { counts.put(type.toString(), sessions.count(it)) }
        }
        return PcrfJsonTools.toJsonObject(PcrfErrorCode.success).put(JsonMsgLabel.data.name, counts)
    }

    private fun getLruUserSessionList(request: JsonObject): JsonObject {
        // Every entry is loaded and sorted on each call, so the paging is stable across calls
        // while the map is unchanged.
        val items = userMap.entries.sortedWith(compareBy({ it.key.brasIp }, { it.key.vrf }, { it.key.sessionId }))
                .map { it.value.toKeyJson(it.key) }
        val limit = request.getInteger(JsonMsgLabel.limit.name, DbConst.DEF_LIMIT)
        val offset = request.getInteger(JsonMsgLabel.offset.name, DbConst.DEF_OFFSET)
        // With 10 items, offset 8 and limit 5, two items are returned, giving amount 2 and total
        // 10. A negative offset or limit makes drop or take throw, which leads to the failure
        // reply.
        val data = JsonArray(items.drop(offset).take(limit))
        return PcrfJsonTools.toJsonObject(PcrfErrorCode.success)
                .put(JsonMsgLabel.limit.name, limit)
                .put(JsonMsgLabel.offset.name, offset)
                .put(JsonMsgLabel.amount.name, data.size())
                .put(JsonMsgLabel.total.name, items.size)
                .put(JsonMsgLabel.data.name, data)
    }

    /**
     * Sessions whose labels (key included) equal the filter values; ssid_name is the session's
     * acctssid.
     */
    private class SessionFilter(private val filters: Map<String, String>) : Predicate<SessionKey, UserSessionValue> {
        override fun apply(entry: MutableMap.MutableEntry<SessionKey, UserSessionValue>): Boolean {
            // On a name present in both maps, the value's label wins over the key's.
            val labels = entry.key.toMap() + entry.value.toMap()
            // With no filters, all returns true and every session matches. A label that is absent
            // never equals a filter value.
            return filters.all { (name, value) ->
                labels[if (name == JsonMsgLabel.ssid_name.name) JsonMsgLabel.acctssid.name else name]?.toString() == value
            }
        }
    }
}
