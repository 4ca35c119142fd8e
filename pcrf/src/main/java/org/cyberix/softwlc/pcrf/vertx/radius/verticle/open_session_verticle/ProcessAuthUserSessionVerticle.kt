/*
 * Handles RADIUS authentication events from the event bus by merging each request into the user's
 * session record in the shared Hazelcast sessions map. Control passes through several steps:
 * execute validates the message and looks up the tariff in MySQL. The tariff callback starts an
 * async map read, bridged into a Vert.x future. handlerFutureUser then applies the tariff, auth
 * status and subnet data, and statusAccepted stores the record before replying. start must run
 * first, because the lateinit maps, tariff storage, MySQL clients and interval settings used by
 * every later step are assigned there.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle.open_session_verticle

import com.hazelcast.core.ExecutionCallback
import com.hazelcast.core.Hazelcast
import com.hazelcast.core.HazelcastInstance
import com.hazelcast.core.IMap

import io.vertx.core.AsyncResult
import io.vertx.core.CompositeFuture
import io.vertx.core.json.JsonObject
import io.vertx.core.logging.LoggerFactory
import io.vertx.rxjava.core.Future
import io.vertx.rxjava.core.eventbus.Message

import java.time.OffsetDateTime

import org.cyberix.softwlc.hazelcast.common.DbConst
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools
import org.cyberix.softwlc.hazelcast.radius.SessionAuthState
import org.cyberix.softwlc.pcrf.common.PcrfConst
import org.cyberix.softwlc.pcrf.common.database.PcrfDatabase
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode
import org.cyberix.softwlc.pcrf.hazelcast.user.SessionKey
import org.cyberix.softwlc.pcrf.hazelcast.user.UserSessionValue
import org.cyberix.softwlc.pcrf.vertx.metrics.MySqlTariffStorageMetrics
import org.cyberix.softwlc.pcrf.vertx.metrics.ProcessAuthUserSessionMetrics
import org.cyberix.softwlc.pcrf.vertx.metrics.util.TimerSampleTime
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.MySqlClientFactoryVersion2
import org.cyberix.softwlc.pcrf.vertx.tools.MacUtils

import rx.functions.Action1

class ProcessAuthUserSessionVerticle(val metrics: ProcessAuthUserSessionMetrics, private val mysqlStorageMetrics: MySqlTariffStorageMetrics) : ProcessUserVerticle() {

    /**
     * Cluster-wide session store keyed by NAS IP, VRF and session id; both reads in execute and
     * writes in statusAccepted go through it asynchronously.
     */
    private lateinit var userMap: IMap<SessionKey, UserSessionValue>
    private lateinit var tariffStorage: TariffStorageVersion2


    override fun start() {
        logger = LoggerFactory.getLogger(ProcessAuthUserSessionVerticle::class.java)

        // Shared clients are assigned to fields inherited from ProcessUserVerticle; if the
        // "radius" or "sql.pcrf" config objects are missing, the default settings from the
        // constants are used.
        radiusMysqlClient = MySqlClientFactoryVersion2.createShared(vertx, config().getJsonObject("radius", PcrfConst.RADIUS_DB_DEFAULT), "radius")
        pcrfMysqlClient = MySqlClientFactoryVersion2.createShared(vertx, config().getJsonObject("sql.pcrf", DbConst.PCRF_DB_DEFAULT), "sql.pcrf")

        tariffStorage = MySqlTariffStorageVersion2(radiusMysqlClient, logger, mysqlStorageMetrics)

        // Reuses the first Hazelcast instance already running in this JVM; with none started,
        // next() throws NoSuchElementException and the verticle fails to start.
        val hazelcast: HazelcastInstance = Hazelcast.getAllHazelcastInstances().iterator().next()

        userMap = hazelcast.getMap(PcrfDatabase.sessions.name)

        subnetMap = hazelcast.getMap(PcrfDatabase.subnets.name)


        mysqlSsidMap = hazelcast.getMap("mysqlSsid")
        mysqlTariffMap = hazelcast.getMap("mysqlTariff")
        mysqlNasMap = hazelcast.getMap("mysqlNas")

        // Interval settings fall back to defaults both when the "session.storage" object is absent
        // and when an individual key is missing from it.
        val configs = config().getJsonObject("session.storage", PcrfConst.SESSION_STORAGE_DEFAULT)
        defaultIntervalS = configs.getInteger("default.interval.s", PcrfConst.DEFAULT_INTERVAL_S_DEFAULT)
        intervalNumberExpired = configs.getInteger("interval.number.expired", PcrfConst.INTERVAL_NUMBER_EXPIRED_DEFAULT)


        vertx.eventBus().consumer<JsonObject>("process.auth.user.session.verticle") { it -> execute(it) }

        logger.error("Started. Version: {${javaClass.`package`.implementationVersion}}")
    }



    fun execute(message: Message<JsonObject>) {
        val json = message.body()

        logger.debug("Process authUserSession: {}", json)

        // A message missing required fields gets an incompletePacket failure reply, and no tariff
        // lookup or map access takes place.
        if (PcrfJsonTools.validateForActiveUserName(json)) {
            val processAuthUserSchema = ProcessAuthUserSchema.create(json)

            val tariffTime = TimerSampleTime()
            // The callback runs whether the tariff lookup succeeded or failed; tr carries either
            // outcome, and tariffSucceed ignores a failed one.
            tariffStorage.getTariff(processAuthUserSchema.userName, processAuthUserSchema.userDomain){ tr ->
                tariffTime.record(metrics.authUserTariff())
                val key = processAuthUserSchema.sessionKey
                val futureUser = Future.future<UserSessionValue?>()
                // getUserCallback turns a Hazelcast read failure into a null result, so futureUser
                // always completes successfully and processing continues with the request-built
                // session.
                userMap.getAsync(key).andThen(getUserCallback(futureUser))
                handlerFutureUser(processAuthUserSchema, futureUser, tr, message, json)
            }
        } else {
            PcrfJsonTools.replyRxFail(PcrfErrorCode.incompletePacket,
                    message, null, logger, "auth_status, nas_ip, session or vrf")
        }
    }


    private fun handlerFutureUser(processAuthUserSchema: ProcessAuthUserSchema,
                                  futureUser: Future<UserSessionValue?>,
                                  tr: AsyncResult<JsonObject>,
                                  message: Message<JsonObject>,  json: JsonObject){
        val userGetTime = TimerSampleTime()
        // Starts as the session value built from the request and is replaced by the stored value
        // when the map already holds this key.
        var usv = processAuthUserSchema.userSessionValue
        val futureUserSession = Future.future<Unit>()

        futureUser.rxSetHandler().subscribe(Action1<UserSessionValue?> { userValue ->
            userGetTime.record(metrics.userMapGet())
            userValue?.let { value ->
                usv = value
            }
            // The tariff is applied to whichever value was chosen, so a stored session gets fresh
            // tariff data on every authentication.
            tariffSucceed(usv, tr)

            logger.debug("Get authUserSession: {}", usv)

            futureUserSession.complete()
        }, Action1<Throwable> {
            logger.error("can't get user from map " + processAuthUserSchema.sessionKey)
            futureUserSession.complete()
        })

        // Runs on both the success and error paths, so auth status and auth time from the request
        // always overwrite the session's values.
        futureUserSession.setHandler({ _ ->
            usv.authStatus = processAuthUserSchema.status
            usv.authDate = processAuthUserSchema.time

            // The handler ignores the lookup's outcome, so a failed subnet lookup does not stop
            // the reply.
            lookupApDomainAndSsidInSubnet(processAuthUserSchema.subnetKey, usv).setHandler({
                // Only an ACCEPTED status leads to a map write; other statuses reply success
                // without storing the updated session.
                if (processAuthUserSchema.status == SessionAuthState.ACCEPTED.number) {
                    statusAccepted(message, json, usv, processAuthUserSchema.time)
                } else {
                    PcrfJsonTools.replyRxOk(message, PcrfErrorCode.success)
                }
                // The MAC update starts once the reply is under way, and its failure is only
                // logged, so it never changes what the caller receives.
                val macTime = TimerSampleTime()
                updateMacLastActivity(processAuthUserSchema.time, processAuthUserSchema.callingStationId, processAuthUserSchema.userDomain).setHandler({ macResult ->
                    if (macResult.succeeded()) {
                        macTime.record(metrics.authUserMacUpdate())
                    } else {
                        logger.error("""Can't update mac last activity for ${processAuthUserSchema.sessionKey}; details: time: ${processAuthUserSchema.time},
                            callingStationId: ${processAuthUserSchema.callingStationId},
                        user_domain: ${processAuthUserSchema.userDomain}""".trimIndent())
                    }
                })
            })
        })
    }

    /**
     * A failed or null tariff result leaves the session untouched; tariff and tariffDomain are
     * overwritten even when their keys are absent, while the three numeric fields change only when
     * present.
     */
    private fun tariffSucceed(usv: UserSessionValue, tr: AsyncResult<JsonObject>){
        if (tr.succeeded() && tr.result() != null) {
            val tariffJson = tr.result()
            usv.tariff = tariffJson?.getString(JsonMsgLabel.tariff.name)
            usv.tariffDomain = tariffJson?.getString(JsonMsgLabel.tariff_domain.name)
            tariffJson?.getLong(JsonMsgLabel.session_timeout.name)?.let { usv.sessionTimeout = it }
            tariffJson?.getLong(JsonMsgLabel.idle_timeout.name)?.let { usv.idleTimeout = it }
            tariffJson?.getInteger(JsonMsgLabel.acctinterval.name)?.let { usv.acctinterval = it }
        }
    }


    /**
     * Fills the session from the request, runs the cache lookups, and writes the session to the
     * map; the reply waits for the whole sequence.
     */
    internal fun statusAccepted(message: Message<JsonObject>,
                                json: JsonObject,
                                usv: UserSessionValue,
                                time: OffsetDateTime) {
        val nas_ip = json.getString(JsonMsgLabel.nas_ip.name)
        val userDomain = json.getString(JsonMsgLabel.user_domain.name)
        val key = SessionKey(nas_ip,
                json.getString(JsonMsgLabel.vrf.name, "1"),
                json.getString(JsonMsgLabel.session.name))

        val frmMac = MacUtils.getValidMac(json)

        // Name and domain always come from the request, replacing any stored values.
        usv.name = json.getString(JsonMsgLabel.user_name.name)
        usv.domain = json.getString(JsonMsgLabel.user_domain.name)

        json.getString(JsonMsgLabel.calledstationid.name)?.let { usv.calledStationId = it }

        usv.lastActivity = time

        // only a positive session timeout from the request overrides the stored one
        json.getLong(JsonMsgLabel.session_timeout.name)
                ?.let { if (it > 0L) { it } else null }
                ?.let { usv.sessionTimeout = it }

        // Only a session with no accounting status yet gets status 1; an existing status is kept.
        if (usv.acctStatus == null) {
            usv.acctStatus = 1
        }

        val futures = mutableListOf<io.vertx.core.Future<*>>()


        // An acctinterval in the request wins; otherwise a cache lookup is added to the futures
        // that must finish before the write.
        val acctInterval = json.getInteger(JsonMsgLabel.acctinterval.name)
        if (acctInterval != null) {
            usv.acctinterval = acctInterval

        } else {
            logger.debug("Acct interval not present in the request. Looking up in caches {}", json)
            val intervalTime = TimerSampleTime()
            val lookUpAcctIntervalFuture = lookUpAcctInterval(json, userDomain, usv)
            futures.add(lookUpAcctIntervalFuture)
            intervalTime.record(metrics.authUserInterval())
        }


        // A MAC already on the session is kept; the request's MAC only fills an empty field.
        if (usv.mac == null && frmMac != null) {
            usv.mac = frmMac
        }

        // The start date is set once, on the first accepted authentication, and later
        // authentications keep it.
        usv.startDate = usv.startDate ?: time


        val lookUpDomainFuture = lookupApDomainInNAS(nas_ip, usv)
        futures.add(lookUpDomainFuture)

        val lookUpAdvertisingFuture = lookupAdvertising(usv.name, usv.domain, usv)
        futures.add(lookUpAdvertisingFuture)


        usv.nasPortType = json.getString(JsonMsgLabel.nasporttype.name)
        usv.nasPortId = json.getString(JsonMsgLabel.nasportid.name)

        val userMapSet = TimerSampleTime()
        // Every lookup must succeed before the write happens; if any one fails, nothing is stored
        // and the caller gets errorWhileProcessAuth.
        CompositeFuture.all(futures).setHandler({
            if (it.succeeded()) {
                logger.debug("Cache authUserSession {}: {}", key, usv)
                userMap.setAsync(key, usv).andThen(processReply(message, userMapSet, key))
            } else {
                logger.error("Can't process auth: " + key)
                PcrfJsonTools.replyRxFail(PcrfErrorCode.errorWhileProcessAuth,
                        message, it.cause(),
                        logger,
                        "lookUp domain and acctinterval $key")
            }
        })
    }

    /**
     * Ties the reply to the map write, so success is reported only after the session is stored,
     * and a write failure is reported as errorWhileProcessAuth.
     */
    private fun processReply(message: Message<JsonObject>, userMapSet: TimerSampleTime, key: SessionKey) = object : ExecutionCallback<Void> {
        override fun onFailure(t: Throwable?) {
            logger.error("Can't process cache for " + key)
            PcrfJsonTools.replyRxFail(PcrfErrorCode.errorWhileProcessAuth,
                    message, t,
                    logger,
                    "saving to mysql: " + key)
        }

        override fun onResponse(response: Void?) {
            userMapSet.record(metrics.userMapSet())
            logger.debug("Cache successfully " + key)
            PcrfJsonTools.replyRxOk(message, PcrfErrorCode.success)
        }
    }

    /**
     * Adapts Hazelcast's callback to the Vert.x future; a missing entry and a failed read both
     * complete it with null.
     */
    private fun getUserCallback(future: Future<UserSessionValue?>) = object : ExecutionCallback<UserSessionValue> {
        override fun onFailure(t: Throwable?) {
            logger.error("Can't get user from map")
            future.complete(null)
        }

        override fun onResponse(response: UserSessionValue?) {
            future.complete(response)
        }
    }


}
