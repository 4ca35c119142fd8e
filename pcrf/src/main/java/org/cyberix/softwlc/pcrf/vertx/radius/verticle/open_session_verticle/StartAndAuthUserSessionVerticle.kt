/*
 * Handles event-bus requests that start and authorise a RADIUS user session. Each message on
 * "start.and.auth.user.session.verticle" is validated and parsed into a ProcessAuthUserSchema. It
 * is then merged with any session already cached in the Hazelcast sessions map under the NAS IP,
 * VRF and session id. The user's tariff is loaded from MySQL through the tariff storage and
 * applied to the session, then subnet, NAS, accounting-interval and advertising lookups run in
 * sequence before the session is written back and the sender gets a success or failure reply. When
 * the tariff carries no session timeout, a timer re-reads the user state five seconds later to
 * derive one from the portal tariff.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle.open_session_verticle

import com.hazelcast.core.ExecutionCallback
import com.hazelcast.core.Hazelcast
import com.hazelcast.core.IMap

import io.vertx.core.AsyncResult
import io.vertx.core.CompositeFuture
import io.vertx.core.Future
import io.vertx.core.json.JsonObject
import io.vertx.core.logging.LoggerFactory
import io.vertx.rxjava.core.eventbus.Message

import java.time.OffsetDateTime
import java.util.concurrent.TimeUnit

import org.cyberix.softwlc.hazelcast.common.DbConst
import org.cyberix.softwlc.hazelcast.mysql.SubnetKey
import org.cyberix.softwlc.hazelcast.mysql.TariffValue
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools
import org.cyberix.softwlc.hazelcast.radius.SessionAuthState
import org.cyberix.softwlc.pcrf.common.PcrfConst
import org.cyberix.softwlc.pcrf.common.database.PcrfDatabase
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode
import org.cyberix.softwlc.pcrf.hazelcast.user.SessionKey
import org.cyberix.softwlc.pcrf.hazelcast.user.UserSessionValue
import org.cyberix.softwlc.pcrf.vertx.metrics.MySqlTariffStorageMetrics
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.MySqlClientFactoryVersion2
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.TariffWithAttributes
import org.cyberix.softwlc.pcrf.vertx.tools.HazelcastCompleter
import org.cyberix.softwlc.pcrf.vertx.tools.MacUtils

/**
 * Receives the tariff storage metrics object and hands it to MySqlTariffStorageVersion2 in start;
 * the MySQL clients, cache maps and interval settings it uses are all assigned in start, so start
 * must run before any message is handled.
 */
class StartAndAuthUserSessionVerticle
(private val metrics: MySqlTariffStorageMetrics) : ProcessUserVerticle() {
    // Created in start over the radius MySQL client; supplies tariffs by user name and domain and,
    // in waitNbi, the user state.
    private lateinit var tariffStorage: TariffStorageVersion2
    // Hazelcast map of cached sessions keyed by NAS IP, VRF and session id; read at the start of
    // processAuth, written by setUsv and rewritten with a TTL by waitNbi.
    private lateinit var userMap: IMap<SessionKey, UserSessionValue>

    // Immutable snapshot of one request, built only through create so every field is parsed and
    // normalised the same way; time is taken once, so auth date, last activity and a new start
    // date in initUsv all share the same instant.
    class ProcessAuthUserSchema private constructor(
            val time: OffsetDateTime,
            val nasIp: String,
            val status: Int = 0,
            val userName: String,
            val userDomain: String,
            val l2Interface: String?,
            val callingStationId: String?,
            val vrf: String,
            val sessionId: String,
            val calledStationId: String?,
            val acctSsid: String?,
            val nasPortId: String?,
            val nasPortType: String?,
            val sessionTimeOut: Long?,
            val json: JsonObject) {

        // Null when the calling station id is absent or empty, otherwise the id reformatted by
        // MacUtils.dbFormatMac.
        val macIfExists: String?
            get() = if (callingStationId != null && !callingStationId.isEmpty()) MacUtils.dbFormatMac(callingStationId) else null

        // These getters build a new object on each access; sessionKey must match the key the
        // session is cached under, so processAuth and waitNbi both take it from here.
        val sessionKey: SessionKey
            get() = SessionKey(nasIp, vrf, sessionId)

        // Fallback session value used by processAuth when nothing is cached or the lookup fails;
        // only name, domain and L2 interface are set, and initUsv adds the rest.
        val userSessionValue: UserSessionValue
            get() = UserSessionValue(userName, userDomain, l2Interface)

        // Key for the subnet lookup, built from the NAS IP and L2 interface.
        val subnetKey: SubnetKey
            get() = SubnetKey(nasIp, l2Interface)

        companion object {

            // status is always ACCEPTED whatever the request holds. vrf defaults to "1" when
            // missing, and a non-positive session timeout is dropped: session_timeout 0 or -5
            // gives null, while 3600 stays 3600.
            fun create(json: JsonObject): ProcessAuthUserSchema {
                val nasIp = json.getString(JsonMsgLabel.nas_ip.name)
                val status = SessionAuthState.ACCEPTED.number
                val userName = json.getString(JsonMsgLabel.user_name.name)
                val userDomain = json.getString(JsonMsgLabel.user_domain.name)
                val l2Interface = json.getString(JsonMsgLabel.l2interface.name)
                val callingStationId = json.getString(JsonMsgLabel.callingstationid.name)
                val vrf = json.getString(JsonMsgLabel.vrf.name, "1")
                val sessionId = json.getString(JsonMsgLabel.session.name)
                val calledStationId = getCalledStationIdIfValid(json)
                val acctSsid = json.getString(JsonMsgLabel.ssid_name.name)
                val nasPortId = json.getString(JsonMsgLabel.nasportid.name)
                val nasPortType = json.getString(JsonMsgLabel.nasporttype.name)
                val sessionTimeOut = json.getLong(JsonMsgLabel.session_timeout.name)
                return ProcessAuthUserSchema(OffsetDateTime.now(), nasIp, status, userName, userDomain, l2Interface, callingStationId, vrf, sessionId, calledStationId, acctSsid, nasPortId, nasPortType, sessionTimeOut?.takeIf { it > 0 }, json)
            }

            private fun getCalledStationIdIfValid(json: JsonObject): String? {
                // An empty called station id is treated as absent, so it becomes null rather than
                // an empty string.
                return json.getString(JsonMsgLabel.calledstationid.name)?.takeIf { !it.isEmpty() }
            }
        }
    }

    override fun start() {
        logger = LoggerFactory.getLogger(StartAndAuthUserSessionVerticle::class.java)

        // Each MySQL client is created through createShared under the name "radius" or "sql.pcrf",
        // falling back to the default config when the key is absent.
        val radius = config().getJsonObject("radius", PcrfConst.RADIUS_DB_DEFAULT)
        radiusMysqlClient = MySqlClientFactoryVersion2.createShared(vertx, radius, "radius")

        val pcrf = config().getJsonObject("sql.pcrf", DbConst.PCRF_DB_DEFAULT)
        pcrfMysqlClient = MySqlClientFactoryVersion2.createShared(vertx, pcrf, "sql.pcrf")

        tariffStorage = MySqlTariffStorageVersion2(radiusMysqlClient, logger, metrics)

        // Uses whichever Hazelcast instance the iterator yields first; if no instance is running
        // in this JVM, next() throws and the verticle fails to start.
        val hazelcast = Hazelcast.getAllHazelcastInstances()!!.iterator()!!.next()
        userMap = hazelcast.getMap(PcrfDatabase.sessions.name)
        mysqlSsidMap = hazelcast.getMap("mysqlSsid")
        mysqlTariffMap = hazelcast.getMap("mysqlTariff")
        mysqlNasMap = hazelcast.getMap("mysqlNas")
        subnetMap = hazelcast.getMap(PcrfDatabase.subnets.name)

        val session = config().getJsonObject("session.storage", PcrfConst.SESSION_STORAGE_DEFAULT)
        defaultIntervalS = session.getInteger("default.interval.s", PcrfConst.DEFAULT_INTERVAL_S_DEFAULT)
        intervalNumberExpired = session.getInteger("interval.number.expired", PcrfConst.INTERVAL_NUMBER_EXPIRED_DEFAULT)

        // Registered last, after every client and map is assigned, so the handler never reaches an
        // uninitialised lateinit field.
        vertx.eventBus().consumer<JsonObject>("start.and.auth.user.session.verticle") { event ->
            this@StartAndAuthUserSessionVerticle.execute(event)
        }
        logger.error("Started. Version: {" + this::class.java.`package`.implementationVersion + "}")
    }


    // Requires nas_ip, session, user_name and user_domain; name and domain must also be non-empty,
    // while nas_ip and session may be empty strings. vrf is not checked because create falls back
    // to "1".
    private fun validate(json: JsonObject): Boolean {
        val nasIp = json.getString(JsonMsgLabel.nas_ip.name)
        val session = json.getString(JsonMsgLabel.session.name)
        val userName = json.getString(JsonMsgLabel.user_name.name)
        val userDomain = json.getString(JsonMsgLabel.user_domain.name)
        return !(nasIp == null || session == null ||
                userName == null || userDomain == null ||
                userDomain.isEmpty() || userName.isEmpty())
    }

    // Adapts the Hazelcast get callback to a Vert.x future; both a missing entry and a failed
    // lookup fail the future, which processAuth then recovers into a fresh session value.
    private fun getUserCallback(future: Future<UserSessionValue>) = object : ExecutionCallback<UserSessionValue> {
            override fun onResponse(userSessionValue: UserSessionValue?) {
                if (userSessionValue != null) {
                    future.complete(userSessionValue)
                } else {
                    future.fail("user is null, set default")
                }
            }

            override fun onFailure(throwable: Throwable?) {
                logger.debug("can't get user from map, set default")
                future.fail("can't get user from map, set default")
            }
        }

    // Invalid requests get an incompletePacket failure reply, and no tariff or cache work is done.
    private fun execute(message: Message<JsonObject>) {
        val clientRequest = message.body()!!
        logger.debug("Process StartAndAuthUserSessionVerticle: {}", clientRequest)
        if (validate(clientRequest)) {
            val schema = ProcessAuthUserSchema.create(clientRequest)
            processAuth(message, schema)
        } else {
            PcrfJsonTools.replyRxFail(PcrfErrorCode.incompletePacket, message, null, logger, "nas_ip, sessionId, vrf, user_name or user_domain")
        }
    }

    // Overwrites request-derived fields on a cached or fresh session. startDate keeps an existing
    // value so a repeated auth does not reset it, and acctStatus becomes 1 only when unset. The
    // session timeout set here can be replaced by processTariff, which runs next.
    fun initUsv(usvOut: UserSessionValue, schema: ProcessAuthUserSchema) {
        usvOut.setMac(schema.macIfExists)
        usvOut.setCalledStationId(schema.calledStationId)
        usvOut.setAcctSsid(schema.acctSsid)
        usvOut.setAuthDate(schema.time)
        usvOut.setAuthStatus(schema.status)
        usvOut.setLastActivity(schema.time)
        usvOut.setStartDate(if (usvOut.startDate == null) schema.time else usvOut.startDate)
        usvOut.setNasPortId(schema.nasPortId)
        usvOut.setNasPortType(schema.nasPortType)
        usvOut.setSessionTimeout(schema.sessionTimeOut)
        usvOut.setAcctStatus(usvOut.getAcctStatus() ?: 1)
    }

    // The tariff callback runs whether or not the lookup succeeded, and processTariff checks the
    // result. The lookups are chained with compose, so each starts only after the previous one
    // succeeds; the first failure skips the rest, including setUsv, and leads to an
    // errorWhileProcessAuth reply.
    private fun processAuth(message: Message<JsonObject>, schema: ProcessAuthUserSchema) {
        val key = schema.sessionKey
        // получаем тариф из базы
        tariffStorage.getTariffWithAttributes(schema.userName, schema.userDomain) { tr ->
            val futureUser = Future.future<UserSessionValue>()
            userMap.getAsync(key).andThen(getUserCallback(futureUser))
            // recover turns any failed user lookup into a new value from the request, so asyncUsv
            // always succeeds and its result is the session to update.
            futureUser.recover { Future.succeededFuture(schema.userSessionValue) }.setHandler { asyncUsv ->
                val usv = asyncUsv.result()
                initUsv(usv, schema)
                // Tariff fields are applied before the lookup chain, so the value stored by setUsv
                // carries them.
                processTariff(usv, schema, tr)
                lookupApDomainAndSsidInSubnet(schema.subnetKey, usv)
                        .compose { lookupApDomainInNAS(schema.nasIp, usv) }
                        .compose { lookUpAcctInterval(schema.json, schema.userDomain, usv) }
                        .compose { lookupAdvertising(schema.userName, schema.userDomain, usv) }
                        .compose { setUsv(key, usv) }
                        .setHandler { asyncResult ->
                            if (asyncResult.succeeded()) {
                                PcrfJsonTools.replyRxOk(message, PcrfErrorCode.success)
                            } else {
                                PcrfJsonTools.replyRxFail(PcrfErrorCode.errorWhileProcessAuth, message, asyncResult.cause(), logger, "start and auth user sessionId")
                            }
                        }
            }
        }
    }

    // Bridges Hazelcast setAsync to a Vert.x future whose failure reaches processAuth's failure
    // reply; the entry is stored without the TTL that waitNbi later applies with putTransient.
    fun setUsv(key: SessionKey, usv: UserSessionValue): Future<Void> {
        val future = Future.future<Void>()
        logger.debug("Caching user session $key:$usv")
        userMap.setAsync(key, usv).andThen(object : ExecutionCallback<Void> {
            override fun onResponse(aVoid: Void?) {
                future.complete(aVoid)
            }

            override fun onFailure(throwable: Throwable?) {
                logger.error("Failed to cache user session because of $throwable")
                future.fail(throwable)
            }
        })
        return future
    }

    // Leaves the session unchanged when the tariff lookup failed or returned null. A tariff
    // session timeout overrides the request one; when it is null but a tariff name exists, waitNbi
    // is scheduled instead. acctInterval is copied only when positive: 300 is set, while 0 keeps
    // the current value.
    fun processTariff(usvOut: UserSessionValue, schema: ProcessAuthUserSchema, tr: AsyncResult<TariffWithAttributes>): UserSessionValue {
        if (tr.succeeded() && tr.result() != null) {
            val result = tr.result()
            usvOut.setTariff(result.tariff)
            usvOut.setTariffDomain(result.getTariffDomain())
            if (result.getSessionTimeout() != null) {
                usvOut.setSessionTimeout(result.getSessionTimeout())
            } else if (result.tariff != null) {
                waitNbi(schema, result)
            }
            if (result.acctInterval != null && result.acctInterval > 0) usvOut.setAcctinterval(result.acctInterval)
        }
        return usvOut
    }

    // Fires five seconds after authorisation, by which time setUsv is expected to have cached the
    // session. Loads the user state, the portal tariff named by result.tariff and the cached
    // session in parallel; CompositeFuture.all fails if any of them fails, and then only the error
    // is logged.
    private fun waitNbi(schema: ProcessAuthUserSchema, result: TariffWithAttributes) {
        vertx.setTimer(5000) { id ->
            logger.debug("Scanning portal tariff timeout for {}@{}, sessionId: {}", schema.userName, schema.userDomain, schema.sessionId)
            CompositeFuture.all(
                    // load user state
                    Future.future<Int> { f ->
                        tariffStorage.getUserState(schema.userName, schema.userDomain, f)
                    },
                    // load portal data
                    Future.future<TariffValue> { f ->
                        mysqlTariffMap.getAsync(result.tariff).andThen(HazelcastCompleter<TariffValue>(f))
                    },
                    // load session data
                    Future.future<UserSessionValue> { f ->
                        userMap.getAsync(schema.sessionKey).andThen(HazelcastCompleter<UserSessionValue>(f))
                    })
                    .setHandler { res ->
                        if (res.failed()) logger.error("Failed to load the state timeout of {}@{}", res.cause(), schema.userName, schema.userDomain)
                        res.map { fut ->
                        Future.future<Void> { f ->
                            val state = fut.resultAt<Int>(0)
                            val tariff = fut.resultAt<TariffValue>(1)
                            val session = fut.resultAt<UserSessionValue>(2)
                            logger.debug("User state loaded: state: {}, tariff: {}, sessionId: {}", state, tariff, session)

                            // The state number picks the timeout from the tariff's stateTimeouts
                            // map; for example, state 2 with {2=600} sets sessionTimeout to 600,
                            // and the session is stored again with a TTL from computeTTLSeconds. A
                            // missing piece or unmapped state is only logged, and the cache stays
                            // as setUsv left it.
                            if (state != null && tariff != null && tariff.stateTimeouts.containsKey(state) && session != null) {
                                session.sessionTimeout = tariff.stateTimeouts[state]
                                userMap.putTransient(schema.sessionKey, session, session.computeTTLSeconds(), TimeUnit.SECONDS)
                            }  else {
                                logger.error("User {}@{} has tariff state index that greater than states count in portal tariff {}-{}. Request {}", schema.userName, schema.userDomain, result.tariff, tariff, schema.json)

                            }
                        }
                    } }
        }
    }
}
