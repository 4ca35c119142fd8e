/*
 * Keeps the sessions map current from accounting packets. execute reads the stored entry
 * asynchronously and passes it through login when it is new or gets its first name. store then
 * copies the packet's values onto it and writes it back with a TTL. Each step is a Vert.x future
 * composed after the last, so a failure anywhere is answered errorWhileProcessAcct and only full
 * success is answered success. The clients, caches and interval settings are assigned in start
 * before the consumer is registered, so every message finds them set.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle.open_session_verticle

import com.hazelcast.core.Hazelcast
import com.hazelcast.core.IMap
import io.vertx.core.Future
import io.vertx.core.json.JsonObject
import io.vertx.core.logging.LoggerFactory
import io.vertx.rxjava.core.eventbus.Message
import java.time.OffsetDateTime
import java.util.concurrent.TimeUnit
import org.cyberix.softwlc.hazelcast.common.DbConst
import org.cyberix.softwlc.hazelcast.mysql.SubnetKey
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools
import org.cyberix.softwlc.hazelcast.radius.SessionAuthState
import org.cyberix.softwlc.pcrf.common.PcrfConst
import org.cyberix.softwlc.pcrf.common.database.PcrfDatabase
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode
import org.cyberix.softwlc.pcrf.hazelcast.user.SessionKey
import org.cyberix.softwlc.pcrf.hazelcast.user.UserSessionL2
import org.cyberix.softwlc.pcrf.hazelcast.user.UserSessionValue
import org.cyberix.softwlc.pcrf.kafka.KafkaSessionEvent
import org.cyberix.softwlc.pcrf.kafka.VertxKafkaSendExtensions.notifyKafkaIfEnabled
import org.cyberix.softwlc.pcrf.vertx.metrics.MySqlTariffStorageMetrics
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.MySqlClientFactoryVersion2
import org.cyberix.softwlc.pcrf.vertx.tools.HazelcastCompleter
import org.cyberix.softwlc.pcrf.vertx.tools.MacUtils

/**
 * Consumer of process.acct.login.user.session.verticle (command acctUserSession): every user
 * accounting packet that is not a Start with a user name from a non-BRAS NAS. It opens the session
 * of an unknown key, logs in (tariff, ACCEPTED) a session that gets its first user name, and brings
 * the status, activity and counters up to date. The entry lives acctinterval x
 * interval.number.expired seconds, so a session whose interims stop coming expires.
 */
class ProcessAcctLoginUserSessionVerticle(private val metrics: MySqlTariffStorageMetrics) : ProcessUserVerticle() {
    /**
     * Reads tariffs through the radius database client.
     */
    private lateinit var tariffStorage: TariffStorageVersion2
    private lateinit var userMap: IMap<SessionKey, UserSessionValue>

    /**
     * Registers the consumer last, after every client, map and interval it reads is set. There is
     * no start future, so deployment does not wait for the registration.
     */
    override fun start() {
        logger = LoggerFactory.getLogger(ProcessAcctLoginUserSessionVerticle::class.java)
        radiusMysqlClient = MySqlClientFactoryVersion2.createShared(vertx,
                config().getJsonObject("radius", PcrfConst.RADIUS_DB_DEFAULT), "radius")
        pcrfMysqlClient = MySqlClientFactoryVersion2.createShared(vertx,
                config().getJsonObject("sql.pcrf", DbConst.PCRF_DB_DEFAULT), "sql.pcrf")
        tariffStorage = MySqlTariffStorageVersion2(radiusMysqlClient, logger, metrics)

        // Uses the first Hazelcast instance in the JVM.
        val hazelcast = Hazelcast.getAllHazelcastInstances().iterator().next()
        userMap = hazelcast.getMap(PcrfDatabase.sessions.name)
        mysqlSsidMap = hazelcast.getMap("mysqlSsid")
        mysqlTariffMap = hazelcast.getMap("mysqlTariff")
        mysqlNasMap = hazelcast.getMap("mysqlNas")
        subnetMap = hazelcast.getMap(PcrfDatabase.subnets.name)

        val session = config().getJsonObject(PcrfConst.SESSION_STORAGE, PcrfConst.SESSION_STORAGE_DEFAULT)
        // Together with the session's acctinterval, these give the TTL used in store.
        defaultIntervalS = session.getInteger(PcrfConst.DEFAULT_INTERVAL_S, PcrfConst.DEFAULT_INTERVAL_S_DEFAULT)
        intervalNumberExpired = session.getInteger(PcrfConst.INTERVAL_NUMBER_EXPIRED, PcrfConst.INTERVAL_NUMBER_EXPIRED_DEFAULT)

        vertx.eventBus().consumer<JsonObject>("process.acct.login.user.session.verticle") { execute(it) }
        logger.error("Started. Version: {" + this::class.java.`package`.implementationVersion + "}")
    }

    private fun execute(message: Message<JsonObject>) {
        val json = message.body()
        val nasIp = json.getString(JsonMsgLabel.nas_ip.name)
        val sessionId = json.getString(JsonMsgLabel.session.name)
        // Both are part of the SessionKey; without them the packet is refused with
        // incompletePacket.
        if (nasIp == null || sessionId == null) {
            PcrfJsonTools.replyRxFail(PcrfErrorCode.incompletePacket, message, null, logger, "nas_ip or session")
            return
        }
        // vrf defaults to "1", matching the disconnect verticles that look sessions up by key.
        val key = SessionKey(nasIp, json.getString(JsonMsgLabel.vrf.name, "1"), sessionId)
        val stored = Future.future<UserSessionValue?>()
        userMap.getAsync(key).andThen(HazelcastCompleter(stored))
        stored.compose { usv ->
            val userName = json.getString(JsonMsgLabel.user_name.name)
            when {
                // && binds before ||, so login runs for an unknown key, or for a stored entry
                // without a name when the packet has a non-empty user_name. A named entry never
                // logs in again, even when a later packet carries another name.
                usv == null || usv.name == null && !userName.isNullOrEmpty() ->
                    login(json, usv ?: UserSessionValue(null, json.getString(JsonMsgLabel.user_domain.name),
                            json.getString(JsonMsgLabel.l2interface.name)), userName)
                else -> Future.succeededFuture(usv)
            }
        }.compose { usv -> store(key, json, usv) }.setHandler { res ->
            if (res.succeeded()) {
                PcrfJsonTools.replyRxOk(message, PcrfErrorCode.success)
            } else {
                PcrfJsonTools.replyRxFail(PcrfErrorCode.errorWhileProcessAcct, message, res.cause(), logger, "acct user session $key")
            }
        }
    }

    /**
     * A new session, or one that gets its first user name: a named one is accepted with the tariff
     * of the user (a failed tariff lookup leaves the tariff out), then the cache lookups fill AP
     * domain, SSID, interval and advertising.
     */
    private fun login(json: JsonObject, usv: UserSessionValue, userName: String?): Future<UserSessionValue> {
        val tariff = Future.future<Void>()
        // An unnamed new session gets no tariff and no ACCEPTED state, but still goes through the
        // lookups.
        if (userName.isNullOrEmpty()) {
            tariff.complete()
        } else {
            usv.name = userName
            // The packet's domain replaces the stored one only when present.
            json.getString(JsonMsgLabel.user_domain.name)?.let { usv.domain = it }
            usv.authStatus = SessionAuthState.ACCEPTED.number
            usv.authDate = OffsetDateTime.now()
            tariffStorage.getTariff(usv.name, usv.domain) { tr ->
                tr.result()?.takeIf { tr.succeeded() }?.let {
                    usv.tariff = it.getString(JsonMsgLabel.tariff.name)
                    usv.tariffDomain = it.getString(JsonMsgLabel.tariff_domain.name)
                    // Timeouts and the interval are overwritten only when the tariff carries them.
                    it.getLong(JsonMsgLabel.session_timeout.name)?.let { timeout -> usv.sessionTimeout = timeout }
                    it.getLong(JsonMsgLabel.idle_timeout.name)?.let { timeout -> usv.idleTimeout = timeout }
                    it.getInteger(JsonMsgLabel.acctinterval.name)?.let { interval -> usv.acctinterval = interval }
                }
                tariff.complete()
            }
        }
        val nasIp = json.getString(JsonMsgLabel.nas_ip.name)
        // The lookups run in this order, each only after the previous one succeeds. Arguments such
        // as usv.domain are read when the step runs, after the earlier steps.
        return tariff.compose { lookupApDomainAndSsidInSubnet(SubnetKey(nasIp, json.getString(JsonMsgLabel.l2interface.name)), usv) }
                .compose { lookupApDomainInNAS(nasIp, usv) }
                .compose { lookUpAcctInterval(json, usv.domain, usv) }
                .compose { lookupAdvertising(usv.name, usv.domain, usv) }
                .map { usv }
    }

    private fun store(key: SessionKey, json: JsonObject, usv: UserSessionValue): Future<Void> {
        val now = OffsetDateTime.now()
        // acct_status 2 is the RADIUS Stop. When the status is absent it is null, and the packet
        // is treated as not a Stop.
        val status = json.getInteger(JsonMsgLabel.acct_status.name)
        usv.acctStatus = status
        usv.lastActivity = now
        // Fields are overwritten only when the packet has them, so a packet that omits one keeps
        // the stored value.
        json.getLong(JsonMsgLabel.session_time.name)?.let { usv.acctSessionTime = it }
        json.getString(JsonMsgLabel.framedipaddress.name)?.let { usv.framedIpAddress = it }
        json.getString(JsonMsgLabel.framedprotocol.name)?.let { usv.framedProtocol = it }
        json.getString(JsonMsgLabel.calledstationid.name)?.let { usv.calledStationId = it }
        json.getString(JsonMsgLabel.ssid_name.name)?.let { usv.acctSsid = it }
        json.getString(JsonMsgLabel.nasportid.name)?.let { usv.nasPortId = it }
        json.getString(JsonMsgLabel.nasporttype.name)?.let { usv.nasPortType = it }
        // Set only while usv.mac is null, so the first packet that yields a MAC fixes it.
        if (usv.mac == null) usv.mac = MacUtils.getValidMac(json)
        json.getString(JsonMsgLabel.connectinfo.name)?.let {
            // A Stop's connectinfo goes to connectInfoStop; otherwise only the first value is
            // kept, as connectInfoStart.
            if (status == 2) usv.connectInfoStop = it else if (usv.connectInfoStart == null) usv.connectInfoStart = it
        }
        val l2interface = json.getString(JsonMsgLabel.l2interface.name)
        // Counters go to a per-l2interface entry, created on first use, or to apSessionBytes when
        // the packet has no l2interface.
        val counters = if (l2interface != null) usv.l2interfaceSession.getOrPut(l2interface) { UserSessionL2() } else usv.apSessionBytes
        counters.setFromJson(json)
        if (usv.startDate == null) usv.startDate = now
        // A stopped session stays in the map with stopDate set until its TTL ends.
        if (status == 2) usv.stopDate = now

        val future = Future.future<Void>()
        // Example: acctinterval 300 and intervalNumberExpired 3 give 900 s. Each packet rewrites
        // the entry, so the TTL restarts with every interim. toLong makes the product a Long.
        val ttl = (usv.acctinterval ?: defaultIntervalS).toLong() * intervalNumberExpired
        logger.debug("Caching user session {}:{} for {} s", key, usv, ttl)
        userMap.setAsync(key, usv, ttl, TimeUnit.SECONDS).andThen(HazelcastCompleter(future))
        return future.map<Void> {
            // The Kafka stop event, if enabled, is sent only after the write succeeded and only
            // for a Stop.
            if (status == 2) vertx.notifyKafkaIfEnabled(key, usv, config(), KafkaSessionEvent.SESSION_STOPPED, logger)
            null
        }
    }
}
