/*
 * Handles event-bus requests that name a subscriber session by NAS IP, VRF and session id, and
 * triggers a services reauthorization for that session only when its user has a scheduled quota
 * time that is not yet past. processMessage validates the request and chains three Vert.x futures:
 * getUserFromMap reads the session from a Hazelcast map, checkUser asks the PCRF database for the
 * user's quota_cron times, and sendReauthToBrasCoaExecutor forwards a CoA command over the event
 * bus. resultHandler turns the chain's outcome into a single reply. The map, JDBC client and
 * delivery options are shared fields set once in start, before the consumer is registered.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle

import com.hazelcast.core.ExecutionCallback
import com.hazelcast.core.Hazelcast
import com.hazelcast.core.IMap
import io.vertx.core.AsyncResult
import io.vertx.core.Future
import io.vertx.core.Handler
import io.vertx.core.eventbus.DeliveryOptions
import io.vertx.core.impl.NoStackTraceThrowable
import io.vertx.core.json.JsonArray
import io.vertx.core.json.JsonObject
import io.vertx.core.logging.Logger
import io.vertx.core.logging.LoggerFactory
import io.vertx.rxjava.core.AbstractVerticle
import io.vertx.rxjava.core.eventbus.Message
import io.vertx.rxjava.ext.jdbc.JDBCClient
import java.time.OffsetDateTime
import org.cyberix.softwlc.hazelcast.common.DbConst
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools
import org.cyberix.softwlc.pcrf.common.PcrfCommand
import org.cyberix.softwlc.pcrf.common.PcrfConst
import org.cyberix.softwlc.pcrf.common.cisco.CoaCmd
import org.cyberix.softwlc.pcrf.common.database.PcrfDatabase
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode
import org.cyberix.softwlc.pcrf.hazelcast.user.SessionKey
import org.cyberix.softwlc.pcrf.hazelcast.user.UserSessionValue
import rx.Observable
import rx.Single

@Deprecated("Отключена и не используется")
class CronServiceReauthVerticle : AbstractVerticle() {
    private lateinit var logger: Logger
    /**
     * Distributed session store keyed by NAS IP, VRF and session id; it is only read here.
     */
    private lateinit var userMap: IMap<SessionKey, UserSessionValue>
    /**
     * Options for the CoA request, including its reply timeout, built from the verticle config.
     */
    private lateinit var coaDeliveryOptions: DeliveryOptions

    /**
     * Shared client registered under the name "sql.pcrf", so other verticles using that name reuse
     * the same pool.
     */
    private lateinit var pcrfMysqlClient: JDBCClient

    companion object {
        /**
         * Binds two parameters in order, user name then domain; rows with a null quota_cron never
         * come back.
         */
        const val SELECT_CRON_QUOTA = "SELECT quota_cron FROM services WHERE user_name=? AND user_domain=? AND quota_cron IS NOT NULL"
    }


    /**
     * The map and client are assigned before the consumer is registered, so processMessage never
     * meets an uninitialized lateinit field; startFuture settles only when the registration has
     * completed.
     */
    override fun start(startFuture: Future<Void>) {
        logger = LoggerFactory.getLogger(CronServiceReauthVerticle::class.java)

        // Подключение к Hazelcast
        val hazelcast = Hazelcast.getAllHazelcastInstances().iterator().next()
        // Needs a Hazelcast instance already running in this JVM; with none, next() on the empty
        // iterator throws and deployment fails.
        userMap = hazelcast.getMap<SessionKey, UserSessionValue>(PcrfDatabase.sessions.name)

        // Создаем подключение к БД
        val jsonObject = config().getJsonObject("sql.pcrf", DbConst.PCRF_DB_DEFAULT)
        pcrfMysqlClient = MySqlClientFactoryVersion2.createShared(vertx, jsonObject, "sql.pcrf")
        coaDeliveryOptions = PcrfConst.coaDeliveryOptions(config())

        // Создаем обработчик событий
        vertx.eventBus().consumer<JsonObject>("cron.service.reauth.verticle", { message -> processMessage(message) }).completionHandler { r ->
            if (r.succeeded()) {
                startFuture.complete()
                logger.error("Started. Version: {}", this.javaClass.`package`.implementationVersion)
            } else {
                startFuture.fail(r.cause())
                logger.error("Failed to deploy CronServiceReauthVerticle")
            }
        }
    }


    fun processMessage(message: Message<JsonObject>) {
        val obj = message.body()
        if (obj != null) {
            val nasIp = obj.getString(JsonMsgLabel.nas_ip.name)
            // A missing vrf defaults to "1"; nas_ip and session have no default.
            val vrf = obj.getString(JsonMsgLabel.vrf.name, "1")
            val session = obj.getString(JsonMsgLabel.session.name)

            // A null or empty nas_ip or session is answered at once with mandatoryParamNotFound
            // naming the field, and no map or database lookup runs.
            if (nasIp.isNullOrEmpty())
                return PcrfJsonTools.replyRxFail(PcrfErrorCode.mandatoryParamNotFound, message, null, logger, JsonMsgLabel.nas_ip.name)
            if (session.isNullOrEmpty())
                return PcrfJsonTools.replyRxFail(PcrfErrorCode.mandatoryParamNotFound, message, null, logger, JsonMsgLabel.session.name)

            val sessionKey = SessionKey(nasIp, vrf, session)
            // Each compose runs only if the previous step succeeded; the first failure skips the
            // rest and goes straight to resultHandler.
            getUserFromMap(sessionKey)
                    .compose { usv -> checkUser(sessionKey, usv) }
                    .compose { sendReauthToBrasCoaExecutor(sessionKey) }
                    .setHandler(resultHandler(message, sessionKey))
        } else {
            PcrfJsonTools.replyRxFail(PcrfErrorCode.incompletePacket, message, null, logger, "body")
        }
    }


    /**
     * Adapts Hazelcast's callback-based async get into a Vert.x Future so it can start the compose
     * chain.
     */
    private fun getUserFromMap(sessionKey: SessionKey): Future<UserSessionValue> {
        val future: Future<UserSessionValue> = Future.future()
        userMap.getAsync(sessionKey).andThen(getUserNameAndDomain(future))
        return future
    }


    private fun getUserNameAndDomain(future: Future<UserSessionValue>) = object : ExecutionCallback<UserSessionValue> {
        override fun onFailure(t: Throwable?) {
            logger.debug("Can't get user from map")
            future.fail(t)
        }

        // An absent entry fails with a plain string, which Vert.x wraps in NoStackTraceThrowable;
        // resultHandler treats that as a normal "not reauthorized" answer.
        override fun onResponse(response: UserSessionValue?) {
            if (response != null) {
                future.complete(response)
                logger.debug("Found : $response")
            } else
                future.fail("UserSessionValue not found")
        }
    }


    /**
     * Succeeds only if at least one quota_cron row for the user is at or after the current time;
     * every other outcome fails the future.
     */
    internal fun checkUser(sessionKey: SessionKey, usv: UserSessionValue): Future<Void> {
        val future: Future<Void> = Future.future()

        val name = usv.name
        val domain = usv.domain
        val sqlParams = JsonArray().add(name).add(domain)

        // Rows are parsed one by one and reduced with OR. Example: one past time and one future
        // time give false || true = true. No rows means switchIfEmpty supplies false.
        pcrfMysqlClient.rxQueryWithParams(SELECT_CRON_QUOTA, sqlParams)
                .toObservable()
                .filter { it.results != null && !it.results.isEmpty() }
                .flatMap { Observable.from(it.results) }
                .flatMapSingle { arr ->
                    val now = OffsetDateTime.now()
                    val quotaCron = arr.getString(0)
                    // Expects ISO offset date-time text; a value that does not parse makes the
                    // stream error, so the request gets an error reply instead of "not
                    // reauthorized".
                    val offsetParsedTime = OffsetDateTime.parse(quotaCron)
                    logger.debug("Cron time: $offsetParsedTime")
                    Single.just(offsetParsedTime.isAfter(now) || offsetParsedTime.isEqual(now))
                }
                .switchIfEmpty(Observable.just(false))
                .reduce(false) { a, b -> a || b }
                .subscribe({ isCron ->
                    if (isCron) {
                        logger.debug("User with key $sessionKey and value $usv is Cron")
                        future.complete()
                    } else {
                        logger.debug("User with $sessionKey and value $usv is NOT Cron")
                        // Plain-string failure, so it becomes NoStackTraceThrowable and an
                        // OK-style "not reauthorized" reply.
                        future.fail("User is not cron")
                    }
                }) { error ->
                    logger.warn("Error accessing DB when check user for Cron")
                    future.fail(error)
                }

        return future
    }


    /**
     * Completes with the same session key on any reply from the executor and ignores the reply's
     * body; a send failure or timeout fails the future.
     */
    internal fun sendReauthToBrasCoaExecutor(sessionKey: SessionKey): Future<SessionKey> {
        val future: Future<SessionKey> = Future.future()
        val vrf = sessionKey.vrf
        val nasIp = sessionKey.brasIp
        val session = sessionKey.sessionId

        val bus = vertx.eventBus()
        val obj = JsonObject()
        obj.put(JsonMsgLabel.command.name, PcrfCommand.sendBrasCoa.name)
        obj.put(JsonMsgLabel.subCommand.name, CoaCmd.servicesReauth.name)
        obj.put(JsonMsgLabel.nas_ip.name, nasIp)
        obj.put(JsonMsgLabel.session.name, session)
        obj.put(JsonMsgLabel.vrf.name, vrf)
        bus.rxSend<JsonObject>("bras.coa.executor.verticle", obj, coaDeliveryOptions)
                .subscribe({ future.complete(sessionKey) }) { error -> future.fail(error) }
        return future
    }


    /**
     * Maps the chain's outcome to one of three replies: success, expected refusal or error.
     */
    private fun resultHandler(message: Message<JsonObject>, sessionKey: SessionKey): Handler<AsyncResult<SessionKey>> {
        return Handler { asyncResult ->
            val session = sessionKey.sessionId
            val vrf = sessionKey.vrf
            val nasIp = sessionKey.brasIp
            if (asyncResult.succeeded())
                PcrfJsonTools.replyRxOk(message, PcrfErrorCode.subscriberServicesReauth, session, vrf, nasIp)
            else {
                val res = asyncResult.cause()
                // Failures created from plain strings, such as a missing session or a user without
                // a pending quota time, take this branch. Database, parse and event-bus errors
                // fall through to the error reply and are logged.
                if (res is NoStackTraceThrowable)
                    PcrfJsonTools.replyRxOk(message, PcrfErrorCode.subscriberServicesNotReauth, session, vrf, nasIp)
                else {
                    PcrfJsonTools.replyRxFail(PcrfErrorCode.subscriberServicesNotReauth, message, res, logger, session, vrf, nasIp)
                    logger.error(message, res)
                }
            }
        }
    }
}
