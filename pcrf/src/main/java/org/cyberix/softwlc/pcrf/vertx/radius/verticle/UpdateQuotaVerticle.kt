/*
 * Handles accounting messages from the event bus address "acct.update.quota.verticle", and only
 * for stop records subtracts the reported output octets and session time from the user's traffic
 * and work-time limits in radreply. After both updates it counts exhausted limit rows and
 * Cyberix-User-State rows. If a limit is exhausted and no state row exists, it marks the user
 * deactivated in radcheck and radstat. Each database step starts only after the previous one
 * succeeds, chained with flatMap or nested subscribe callbacks, and every path ends in the single
 * handler that storeData receives.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle

import io.vertx.core.AsyncResult
import io.vertx.core.Future
import io.vertx.core.Handler
import io.vertx.core.json.JsonArray
import io.vertx.core.json.JsonObject
import io.vertx.core.logging.Logger
import io.vertx.core.logging.LoggerFactory
import io.vertx.rxjava.core.AbstractVerticle
import io.vertx.rxjava.core.eventbus.Message
import io.vertx.rxjava.ext.jdbc.JDBCClient

import java.util.stream.Stream

import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools
import org.cyberix.softwlc.pcrf.common.PcrfConst
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode
import org.intellij.lang.annotations.Language

/**
 * Verticle that is responsible for updating quota information in radius db.
 */
class UpdateQuotaVerticle : AbstractVerticle() {

    /**
     * Assigned in start; lateinit, so reading it before start throws.
     */
    internal lateinit var logger: Logger

    /**
     * Created in start from the "radius" config object; every query and update in this class goes
     * through it.
     */
    private lateinit var radiusDb: JDBCClient

    companion object {
        /**
         * The stored value is cast to a number before subtracting, so '1000000' minus 250000
         * octets leaves 750000. The domain column holds the domain reversed, so REVERSE(?) lets
         * the request pass the plain domain, e.g. "example.com" matches "moc.elpmaxe".
         */
        @Language("SQL")
        private const val TRAFFIC_LIMIT_SQL =
            """
            UPDATE radreply
             SET value = CAST(value AS DECIMAL(65, 0)) - ?
              WHERE username = ? AND domain = REVERSE(?)
               AND attribute = 'Cyberix-Traffic-Limit';
        """

        /**
         * Placeholders are used seconds, user name and domain, in that order, matching paramsTime.
         * There is no explicit cast here, unlike the traffic update.
         */
        @Language("SQL")
        private const val TIME_LIMIT_SQL =
            """
            UPDATE radreply
             SET value = value - ?
              WHERE username = ? AND domain = REVERSE(?)
               AND attribute = 'Cyberix-Work-Time-Limit';
        """

        /**
         * A user with neither limit row counts 0 and is never deactivated; one row at 0 or below
         * counts 1 and is enough.
         */
        @Language("SQL")
        private const val LIMIT_OVER_SQL =
            """
            SELECT count(*) FROM radreply
             WHERE username = ? AND domain = REVERSE(?)
              AND (attribute = 'Cyberix-Traffic-Limit' OR attribute = 'Cyberix-Work-Time-Limit')
               AND value <= 0;
        """

        /**
         * Any Cyberix-User-State row, whatever its value, exempts the user from deactivation.
         */
        @Language("SQL")
        private const val USER_ROLE_SQL =
            """
            SELECT count(*) FROM radreply
             WHERE username = ? AND domain = REVERSE(?)
              AND attribute = 'Cyberix-User-State';
        """

        /**
         * If the insert hits an existing unique key, the row is rewritten to the same values, so a
         * repeated deactivation does not fail.
         */
        @Language("SQL")
        private const val RADCHECK_DEACT_SQL =
            """
            INSERT INTO radcheck(username, domain, attribute, op, value)
             VALUES (?, REVERSE(?), 'Cyberix-User-Deactivated', '==', 'true')
              ON DUPLICATE KEY UPDATE op = '==', value = 'true';
        """

        /**
         * radstat names its domain column userdomain, still stored reversed.
         */
        @Language("SQL")
        private const val RADSTAT_DEACT_SQL =
            """
            UPDATE radstat SET deactivated = 1
             WHERE username = ?
              AND userdomain = REVERSE(?);
        """
    }

    /**
     * The consumer is registered only after radiusDb is set, so no message can reach
     * updateQuotaInDb before the client exists.
     */
    override fun start() {
        logger = LoggerFactory.getLogger(UpdateQuotaVerticle::class.java)
        // Falls back to PcrfConst.RADIUS_DB_DEFAULT when the config has no "radius" object.
        val radc = config().getJsonObject("radius", PcrfConst.RADIUS_DB_DEFAULT)

        radiusDb = MySqlClientFactoryVersion2.createShared(vertx, radc, "radius")

        vertx.eventBus().consumer<JsonObject>("acct.update.quota.verticle") { updateQuotaInDb(it) }

        logger.error("Started. Version: {" + this::class.java.`package`.implementationVersion + "}")
    }

    /**
     * Non-stop records are acknowledged with success at once and never touch the database.
     */
    private fun updateQuotaInDb(msg: Message<JsonObject>) {
        if (isStopStatus(msg)) {
            storeData(msg, Handler { res ->
                if (res.succeeded()) {
                    PcrfJsonTools.replyRxOk(msg, PcrfErrorCode.success)
                } else {
                    PcrfJsonTools.replyRxFail(
                        PcrfErrorCode.errorWhileProcessAcct, msg, res.cause(),
                        logger, "update quota in db"
                    )
                }
            })
        } else {
            PcrfJsonTools.replyRxOk(msg, PcrfErrorCode.success)
        }
    }

    /**
     * Acct-Status-Type 2 is Stop; a missing status or any other value gives false.
     */
    private fun isStopStatus(msg: Message<JsonObject>): Boolean {
        val request = msg.body()
        val status = request.getInteger(JsonMsgLabel.acct_status.name)
        return status != null && status == 2
    }

    /**
     * Invalid requests report success to the handler, so the sender still gets an OK reply.
     */
    private fun storeData(msg: Message<JsonObject>, handler: Handler<AsyncResult<Void>>) {
        val request = msg.body()
        logger.debug("Try to process: {}", request)

        val requestParams = RequestParams(
            request.getString(JsonMsgLabel.user_name.name),
            request.getString(JsonMsgLabel.user_domain.name),
            request.getLong(JsonMsgLabel.output_octets_64.name),
            request.getLong(JsonMsgLabel.session_time.name)
        )

        if (!requestParams.validate()) {
            handler.handle(Future.succeededFuture())
            return
        }

        // Each array's order must match the placeholders of its SQL statement.
        val paramsTraffic = JsonArray()
            .add(requestParams.trafficUsed)
            .add(requestParams.userName)
            .add(requestParams.domain)

        val paramsTime = JsonArray()
            .add(requestParams.timeUsed)
            .add(requestParams.userName)
            .add(requestParams.domain)

        val limitOverParams = JsonArray()
            .add(requestParams.userName)
            .add(requestParams.domain)

        // The update counts are ignored, so a user without limit rows passes through unchanged. A
        // failure in any of the three steps lands in the single error callback below, whose
        // message always names LIMIT_OVER_SQL.
        radiusDb.rxUpdateWithParams(TRAFFIC_LIMIT_SQL, paramsTraffic)
            .flatMap {
                radiusDb.rxUpdateWithParams(TIME_LIMIT_SQL, paramsTime)
            }
            .flatMap {
                radiusDb.rxQueryWithParams(LIMIT_OVER_SQL, limitOverParams)
            }
            .subscribe({ limitOverRes ->

                val results = limitOverRes.results
                queryProperties(results, requestParams, handler)

            }, {
                handler.handle(
                    Future.failedFuture(
                        Exception("can't select limit sql\n" +
                                "request=$LIMIT_OVER_SQL\nparams=$limitOverParams", it)
                    )
                )
            })
    }

    private fun queryProperties(
        limitSet: List<JsonArray>,
        requestParams: RequestParams,
        handler: Handler<AsyncResult<Void>>
    ) {
        // count(*) returns one row, e.g. [1] when one limit is exhausted, giving true; the empty
        // check only covers a result with no rows.
        val isLimitOver = if (limitSet.isNotEmpty()) limitSet[0].getInteger(0) > 0
        else false

        val userRoleParams = JsonArray()
            .add(requestParams.userName)
            .add(requestParams.domain)

        // The role query runs whether or not a limit is over, and only its row count is used.
        radiusDb.rxQueryWithParams(USER_ROLE_SQL, userRoleParams)
            .subscribe({

                val roleSet = it.results
                val isSpecialRole = if (roleSet.isNotEmpty()) roleSet[0].getInteger(0) > 0
                else false

                isNotSpecialRole(isLimitOver, isSpecialRole, requestParams, handler)

            }, {
                handler.handle(
                    Future.failedFuture(
                        "can't select user_role,\n" +
                                "request=$USER_ROLE_SQL,\nparams=$userRoleParams"
                    )
                )
            })
    }

    private fun isNotSpecialRole(
        isLimitOver: Boolean,
        isSpecialRole: Boolean,
        requestParams: RequestParams,
        handler: Handler<AsyncResult<Void>>
    ) {
        // Deactivation needs an exhausted limit and no Cyberix-User-State row.
        if (isLimitOver && !isSpecialRole) {
            logger.debug("User limit reached. Deactivating in database")

            val radCheckDeactParams = JsonArray()
                .add(requestParams.userName)
                .add(requestParams.domain)

            // radcheck is written before radstat; if the radcheck insert fails, radstat is left
            // untouched, but if radstat fails afterwards the radcheck row stays.
            radiusDb.rxUpdateWithParams(RADCHECK_DEACT_SQL, radCheckDeactParams)
                .flatMap {
                    val radstatDeactParams = JsonArray()
                        .add(requestParams.userName)
                        .add(requestParams.domain)
                    radiusDb.rxUpdateWithParams(RADSTAT_DEACT_SQL, radstatDeactParams)
                }
                .subscribe({

                    logger.debug("User successfully deactivated")
                    handler.handle(Future.succeededFuture())

                }, {
                    handler.handle(
                        Future.failedFuture(
                            "can't insert in radstat" +
                                    "\nrequest=" + RADSTAT_DEACT_SQL +
                                    "\nparams=" + it
                        )
                    )
                })
        } else {
            handler.handle(Future.succeededFuture())
        }
    }

    /**
     * Declared inner so validate can use the outer class's logger.
     */
    inner class RequestParams(
        val userName: String?,
        val domain: String?,
        val trafficUsed: Long?,
        val timeUsed: Long?
    ) {
        // Logs every missing field; returns false if any was missing, and the caller then answers.
        fun validate(): Boolean {
            var validate = true
            val check0 = Pair(userName, JsonMsgLabel.user_name.name)
            val check1 = Pair(domain, JsonMsgLabel.user_domain.name)
            val check2 = Pair(trafficUsed, JsonMsgLabel.output_octets_64.name)
            val check3 = Pair(timeUsed, JsonMsgLabel.session_time.name)
            // Every pair is checked instead of returning at the first null, so each missing field
            // gets its own warning.
            Stream.of(check0, check1, check2, check3)
                .filter { it.first == null }
                .forEach {
                    logger.warn("No ${it.second} at packet. Say OK.")
                    validate = false
                }
            return validate
        }

    }
}
