/*
 * Answers one MAC-authentication Access-Request through a chain of futures. process gets a MAC,
 * lookupDomain resolves a domain and findMac loads the macs row. authorize then runs the
 * validation checks one inside another and works out whether the entry is open. checkRules takes
 * one radius DB connection and runs the common, group and user checks, then Simultaneous-Use, then
 * builds the Accept. Each step either replies and stops, or passes control on; storeSession runs
 * only after an Accept has been sent. The DB clients, subnetMap and the two settings are set in
 * start and only read afterwards.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle.macauth

import com.hazelcast.core.ExecutionCallback
import com.hazelcast.core.Hazelcast
import com.hazelcast.core.IMap

import io.vertx.core.Future
import io.vertx.core.json.JsonArray
import io.vertx.core.json.JsonObject
import io.vertx.core.logging.LoggerFactory
import io.vertx.rxjava.core.AbstractVerticle
import io.vertx.rxjava.core.eventbus.Message
import io.vertx.rxjava.ext.jdbc.JDBCClient
import io.vertx.rxjava.ext.sql.SQLConnection

import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZonedDateTime

import net.jradius.dictionary.Attr_UserName
import net.jradius.dictionary.vsa_cisco.Attr_CiscoAccountInfo
import net.jradius.packet.AccessChallenge
import net.jradius.packet.RadiusPacket
import net.jradius.packet.RadiusResponse

import org.cyberix.softwlc.hazelcast.common.DbConst
import org.cyberix.softwlc.hazelcast.mysql.SubnetKey
import org.cyberix.softwlc.hazelcast.mysql.SubnetValue
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools
import org.cyberix.softwlc.hazelcast.radius.SessionAuthState
import org.cyberix.softwlc.pcrf.common.PcrfCommand
import org.cyberix.softwlc.pcrf.common.PcrfConst
import org.cyberix.softwlc.pcrf.common.cisco.CiscoAccountInfoPrefix
import org.cyberix.softwlc.pcrf.common.database.PcrfDatabase
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode
import org.cyberix.softwlc.pcrf.vertx.metrics.MacAuthMetrics
import org.cyberix.softwlc.pcrf.vertx.radius.AuthResult
import org.cyberix.softwlc.pcrf.vertx.radius.VertxRadiusC
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.MySqlClientFactoryVersion2
import org.cyberix.softwlc.pcrf.vertx.tools.MacUtils
import org.intellij.lang.annotations.Language

/**
 * Authorizes a device by its MAC ("mac.auth.verticle", an Access-Request in, the answer out):
 * - no entry in macs for the MAC and the user domain (Cyberix-Domain, else the subnet of the NAS),
 *   or an expired one: Access-Challenge, the device has to log in on the portal;
 * - the user of the entry passes the check rules (radcommon, radgroupcheck, radcheck) and the
 *   Simultaneous-Use limit: Access-Accept with User-Name and the reply attributes (radgroupreply,
 *   radreply), and the session is stored as after an accepted login;
 * - anything else: Access-Reject.
 * An entry active within its open_timeout (auth.mac.open.timeout.s by default) is open and gets
 * its services active; otherwise they come inactive, with the welcome service active.
 */
class MacAuthVerticle(private val validation: MacAuthValidation,
                      private val radInteraction: MacAuthRadInteraction,
                      private val metrics: MacAuthMetrics) : AbstractVerticle() {

    private val logger = LoggerFactory.getLogger(MacAuthVerticle::class.java)
    private lateinit var pcrfMysqlClient: JDBCClient
    private lateinit var radiusMysqlClient: JDBCClient
    private lateinit var subnetMap: IMap<SubnetKey, SubnetValue>
    /**
     * These defaults hold until start overwrites them from the config.
     */
    private var authMacOpenTimeout: Long = PcrfConst.AUTH_MAC_OPEN_TIMEOUT_S_DEFAULT
    private var welcomeService: String = PcrfConst.AUTH_MAC_WELCOME_SERVICE_DEFAULT

    override fun start(startFuture: Future<Void>) {
        // createShared keys its pool by the data source name, so every instance using "sql.pcrf"
        // or "radius" shares one pool.
        pcrfMysqlClient = MySqlClientFactoryVersion2.createShared(vertx,
                config().getJsonObject("sql.pcrf", DbConst.PCRF_DB_DEFAULT), "sql.pcrf")
        radiusMysqlClient = MySqlClientFactoryVersion2.createShared(vertx,
                config().getJsonObject("radius", PcrfConst.RADIUS_DB_DEFAULT), "radius")
        // Uses the first Hazelcast instance in this JVM; iterator().next() throws if none is
        // running.
        subnetMap = Hazelcast.getAllHazelcastInstances().iterator().next().getMap(PcrfDatabase.subnets.name)
        authMacOpenTimeout = config().getLong(PcrfConst.AUTH_MAC_OPEN_TIMEOUT_S, PcrfConst.AUTH_MAC_OPEN_TIMEOUT_S_DEFAULT)
        welcomeService = config().getString(PcrfConst.AUTH_MAC_WELCOME_SERVICE, PcrfConst.AUTH_MAC_WELCOME_SERVICE_DEFAULT)

        // The start future completes only once the consumer registration has completed.
        vertx.eventBus().consumer<RadiusPacket>(PcrfConst.MAC_AUTH_VERTICLE) { process(it) }
                .completionHandler(startFuture.completer())
    }

    private fun process(message: Message<RadiusPacket>) {
        val request = message.body()
        val json = PcrfJsonTools.parsePacketToJson(request, logger)
        // A valid MAC attribute is preferred; otherwise user_name is tried in DB MAC format. Only
        // when both give null is the request rejected outright.
        val mac = MacUtils.getValidMac(json) ?: MacUtils.dbFormatMac(json.getString(JsonMsgLabel.user_name.name))
        if (mac == null) {
            logger.debug("No MAC in mac auth request {}", json)
            reply(message, validation.createRejectPacket(request))
            return
        }
        lookupDomain(json).compose { domain ->
            if (domain == null) Future.succeededFuture(null) else findMac(mac, domain)
        }.setHandler {
            // result() is null on failure, so the failed case has to be tested before the null
            // case.
            val maco = it.result()
            when {
                // A failed subnet or macs lookup rejects the device, while a missing entry
                // challenges it.
                it.failed() -> reply(message, validation.createRejectPacket(request))
                maco == null -> {
                    logger.debug("MAC {} is unknown: {}", mac, json)
                    reply(message, createChallengePacket(request))
                }
                else -> authorize(message, json.put(JsonMsgLabel.mac.name, mac), maco)
            }
        }
    }

    /**
     * The user domain of the request, else that of the subnet the NAS serves.
     */
    private fun lookupDomain(json: JsonObject): Future<String?> {
        val future = Future.future<String?>()
        val domain = json.getString(JsonMsgLabel.user_domain.name)
        if (domain != null) {
            // A domain in the request completes the future at once, and the subnet lookup and its
            // timer are skipped.
            future.complete(domain)
            return future
        }
        val time = metrics.retrieveSubnet().time()
        // The subnet is keyed by the NAS IP and the L2 interface; an unknown subnet yields a null
        // domain.
        val key = SubnetKey(json.getString(JsonMsgLabel.nas_ip.name), json.getString(JsonMsgLabel.l2interface.name))
        subnetMap.getAsync(key).andThen(object : ExecutionCallback<SubnetValue> {
            override fun onResponse(response: SubnetValue?) {
                // The timer is stopped only on success, so failed lookups do not enter the subnet
                // metric.
                time.stop()
                future.complete(response?.userDomain)
            }

            override fun onFailure(t: Throwable) {
                logger.error("Can't find subnet {}", t, key)
                future.fail(t)
            }
        })
        return future
    }

    private fun findMac(mac: String, domain: String): Future<JsonObject?> {
        val future = Future.future<JsonObject?>()
        val time = metrics.findMac().time()
        // The parameter order (mac, domain) matches the placeholders of SELECT_MAC.
        pcrfMysqlClient.queryWithParams(SELECT_MAC, JsonArray().add(mac).add(domain)) {
            if (it.succeeded()) {
                time.stop()
                // Only the first row is used; no row gives null and so a Challenge.
                future.complete(it.result().rows.firstOrNull()?.withZonedDates())
            } else {
                logger.error("Can't find MAC {}@{}", it.cause(), mac, domain)
                future.fail(it.cause())
            }
        }
        return future
    }

    private fun authorize(message: Message<RadiusPacket>, json: JsonObject, maco: JsonObject) {
        val request = message.body()
        // now is taken once, so the expiry, open-timeout and open checks all compare against the
        // same instant.
        val now = ZonedDateTime.now()
        val domain = maco.getString(JsonMsgLabel.user_domain.name)
        // Each check is given the message itself. When one fails, this method sends no reply of
        // its own at that point.
        validation.checkUserName(message, maco).setHandler { userName ->
            if (userName.failed()) {
                return@setHandler
            }
            validation.checkExpires(message, maco).setHandler { expires ->
                if (expires.failed()) {
                    return@setHandler
                }
                // The expires value from the previous check is passed on together with the default
                // open timeout; on success the future yields the timeout in seconds used below.
                validation.checkOpenTimeout(message, expires.result(), maco, now, authMacOpenTimeout).setHandler { timeout ->
                    if (timeout.failed()) {
                        // a date that doesn't parse is rejected by the check itself
                        if (runCatching { ZonedDateTime.parse(expires.result()).isBefore(now) }.getOrDefault(false)) {
                            reply(message, createChallengePacket(request))
                        }
                        return@setHandler
                    }
                    validation.checkLastActivity(maco).setHandler { last ->
                        if (last.failed()) {
                            reply(message, validation.createRejectPacket(request))
                        } else {
                            // The entry is open when last activity plus the timeout is after now.
                            // With last activity 10:00:00, timeout 600 and now 10:05, 10:10 is
                            // after now, so it is open; a null last activity is never open.
                            val open = last.result()?.plusSeconds(timeout.result())?.isAfter(now) ?: false
                            checkRules(message, json, userName.result(), domain, open)
                        }
                    }
                }
            }
        }
    }

    private fun checkRules(message: Message<RadiusPacket>, json: JsonObject, userName: String, domain: String, open: Boolean) {
        val request = message.body()
        // A single connection serves all the checks and the attribute appends, and it is closed in
        // the final handler on every path that obtained it.
        radiusMysqlClient.getConnection { c ->
            if (c.failed()) {
                logger.error("Can't get radius connection for {}@{}", c.cause(), userName, domain)
                reply(message, validation.createRejectPacket(request))
                return@getConnection
            }
            val conn = c.result()
            val params = JsonArray().add(userName).add(domain)
            // The checks run in order, and each runs only while the previous result is
            // AuthResult.contin. Any other result skips the rest, turns into false at the
            // Simultaneous-Use step and ends in a Reject.
            radInteraction.checkCommon(conn, params, json)
                    .compose { next(it) { radInteraction.checkGroup(conn, params, json) } }
                    .compose { next(it) { radInteraction.checkUser(conn, params, json) } }
                    .compose { if (it == AuthResult.contin) checkSimUse(json, userName, domain) else Future.succeededFuture(false) }
                    .compose { allowed -> if (allowed) accept(conn, params, request, userName, open) else Future.succeededFuture<RadiusResponse>(null) }
                    .setHandler {
                        // The connection is closed before replying, whatever the outcome.
                        conn.close()
                        val response = it.result()
                        // A null response covers both a failed chain and a refusal; in the refusal
                        // case it.cause() is null.
                        if (response == null) {
                            logger.debug("Reject MAC {} of {}@{}: {}", json.getString(JsonMsgLabel.mac.name), userName, domain, it.cause())
                            reply(message, validation.createRejectPacket(request))
                        } else {
                            reply(message, response)
                            // The session is stored only after the Accept has been sent.
                            storeSession(json, userName, domain)
                        }
                    }
        }
    }

    /**
     * Runs the next check only on AuthResult.contin; otherwise the earlier result is passed
     * through unchanged.
     */
    private fun next(result: AuthResult, check: () -> Future<AuthResult>): Future<AuthResult> =
            if (result == AuthResult.contin) check() else Future.succeededFuture(result)

    /**
     * False when the user has reached the Simultaneous-Use limit; an unanswered check does not
     * refuse the device.
     */
    private fun checkSimUse(json: JsonObject, userName: String, domain: String): Future<Boolean> {
        val future = Future.future<Boolean>()
        val time = metrics.simUse().time()
        val check = JsonObject().put(JsonMsgLabel.command.name, PcrfCommand.checkSimultaneous.name)
                .put(JsonMsgLabel.user_name.name, userName).put(JsonMsgLabel.user_domain.name, domain)
                .put(JsonMsgLabel.callingstationid.name, json.getString(JsonMsgLabel.mac.name))
        // The request is answered by whatever consumer is registered at this address; its reply
        // body carries the code.
        vertx.eventBus().send<JsonObject>("check.user.limitation.verticle", check) {
            time.stop()
            // A failed send, or a reply without a code, gives null, and null counts as allowed;
            // only a code other than success refuses.
            val code = if (it.succeeded()) it.result().body().getInteger(JsonMsgLabel.code.name) else null
            if (it.failed()) {
                logger.error("Sim-Use check failed for {}@{}", it.cause(), userName, domain)
            }
            future.complete(code == null || code == PcrfErrorCode.success.code)
        }
        return future
    }

    private fun accept(conn: SQLConnection, params: JsonArray, request: RadiusPacket, userName: String, open: Boolean): Future<RadiusResponse> {
        val accept = validation.createAcceptPacket(request)
        accept.addAttribute(Attr_UserName(userName))
        // A closed entry gets the welcome service activated through an A-prefixed account-info
        // attribute. This is added before the group and user reply attributes, which are told
        // whether the entry is open.
        if (!open) {
            accept.addAttribute(Attr_CiscoAccountInfo("${CiscoAccountInfoPrefix.A.name}$welcomeService"))
        }
        // The group attributes are appended before the user ones; map returns the same accept
        // packet, now carrying both.
        return radInteraction.appendGroup(conn, params, accept, open)
                .compose { radInteraction.appendUser(conn, params, accept, open) }
                .map { accept }
    }

    /**
     * Stores the session as FreeradiusVerticle does after an accepted login.
     */
    private fun storeSession(json: JsonObject, userName: String, domain: String) {
        // Built from a copy of the request JSON, which already carries the MAC, marked ACCEPTED
        // and given the entry's user name and domain.
        val session = json.copy().put(JsonMsgLabel.command.name, PcrfCommand.authUserSession.name)
                .put(JsonMsgLabel.auth_status.name, SessionAuthState.ACCEPTED.number)
                .put(JsonMsgLabel.user_name.name, userName).put(JsonMsgLabel.user_domain.name, domain)
        // If the session fails the active-user-name validation, it is not stored, and nothing is
        // logged here.
        if (!PcrfJsonTools.validateForActiveUserName(session)) {
            return
        }
        val time = metrics.authSessionRequest().time()
        // Fire and forget: the RADIUS reply has already gone out, so a failure is only logged.
        vertx.eventBus().send<JsonObject>("process.auth.user.session.verticle", session) {
            time.stop()
            if (it.failed()) {
                logger.error("Can't store the session of {}@{}", it.cause(), userName, domain)
            }
        }
    }

    private fun createChallengePacket(request: RadiusPacket): RadiusResponse {
        val challenge = AccessChallenge()
        // The identifier is copied from the request, as RADIUS requires for the NAS to match the
        // answer to its request.
        challenge.identifier = request.identifier
        return challenge
    }

    private fun reply(message: Message<RadiusPacket>, response: RadiusResponse) {
        // Every answer goes through the same delivery options, VertxRadiusC.RADIUS_DELIV.
        message.reply(response, VertxRadiusC.RADIUS_DELIV)
    }

    companion object {
        /**
         * The SQL is matched on mac and user_domain, the two parameters passed by findMac.
         */
        @Language("SQL")
        private const val SELECT_MAC = """
            SELECT user_name, user_domain, open_timeout, expires, last_activity FROM macs
             WHERE mac = ? AND user_domain = ?
        """
    }
}

/**
 * The dates of a macs row with this machine's offset: the MySQL driver hands DATETIME over as
 * local date-time, while the entry checks read ISO-8601 with an offset.
 */
internal fun JsonObject.withZonedDates(): JsonObject {
    // Only expires and last_activity are converted; a missing value is skipped.
    for (label in listOf(JsonMsgLabel.expires, JsonMsgLabel.last_activity)) {
        val value = getString(label.name) ?: continue
        // A value without an offset gets the system zone's offset at that moment. A value that
        // already has an offset fails LocalDateTime.parse and is left as it is.
        runCatching { LocalDateTime.parse(value).atZone(ZoneId.systemDefault()).toOffsetDateTime().toString() }
                .onSuccess { put(label.name, it) }
    }
    // The same row object is returned, changed in place.
    return this
}
