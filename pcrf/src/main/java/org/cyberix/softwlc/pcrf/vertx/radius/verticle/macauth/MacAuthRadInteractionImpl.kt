/*
 * Loads RADIUS check and reply attributes for a MAC-authentication request from SQL tables and
 * hands back futures. Each public method starts a metrics timer and runs one parameterized query
 * on the given connection. It then passes the rows either to checkProfileFuture from the delegated
 * rule engine or to appendProfile, which adds reply attributes to a RadiusResponse. Each method
 * returns its future at once, and the query's subscribe callbacks later complete or fail it.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle.macauth

import io.vertx.core.Future
import io.vertx.core.json.JsonArray
import io.vertx.core.json.JsonObject
import io.vertx.core.logging.LoggerFactory
import io.vertx.rxjava.ext.sql.SQLConnection

import net.jradius.exception.UnknownAttributeException
import net.jradius.packet.RadiusResponse
import net.jradius.packet.attribute.AttributeFactory

import org.cyberix.softwlc.pcrf.common.cisco.CiscoAccountInfoPrefix
import org.cyberix.softwlc.pcrf.vertx.metrics.MacAuthMetrics
import org.cyberix.softwlc.pcrf.vertx.radius.AuthResult
import org.intellij.lang.annotations.Language

/**
 * RadiusRuleInter calls are forwarded to ruleEngine through Kotlin delegation, so the
 * checkProfileFuture used below is ruleEngine's implementation.
 */
class MacAuthRadInteractionImpl(ruleEngine: RadiusRuleInter,
                                private val metrics: MacAuthMetrics)
    : MacAuthRadInteraction, RadiusRuleInter by ruleEngine {

    val logger = LoggerFactory.getLogger(MacAuthRadInteractionImpl::class.java)

    /**
     * Rows from GRP_CHECK go, with the request and this future, to checkProfileFuture, which is
     * left to settle the future; a query error fails it with a fixed message.
     */
    override fun checkGroup(conn: SQLConnection, params: JsonArray, request: JsonObject) =
            with(Future.future<AuthResult>()) {
                // On the success path the timer covers the query plus the checkProfileFuture call.
                val checkGroupTime = metrics.checkGroup().time()
                conn.rxQueryWithParams(GRP_CHECK, params).subscribe(
                        { rs ->
                            checkProfileFuture(rs.results, request, this)
                            checkGroupTime.stop()
                        },
                        {
                            logger.error("Error while load group check attributes for user $params of $request", it)
                            fail("Error while load group check attribute for user")
                        })
                this
            }

    /**
     * Same flow as checkGroup, but over the per-user rows of radcheck.
     */
    override fun checkUser(conn: SQLConnection, params: JsonArray, request: JsonObject) =
            with(Future.future<AuthResult>()) {
                val checkUserTime = metrics.checkUser().time()
                conn.rxQueryWithParams(USR_CHECK, params).subscribe(
                        {
                            checkProfileFuture(it.results, request, this)
                            checkUserTime.stop()
                        },
                        {
                            logger.error("Error while load user check attributes for user $params of $request", it)
                            fail("Error while load user check attributes for user")
                        })
                this
            }

    override fun checkCommon(conn: SQLConnection, params: JsonArray, request: JsonObject) =
            with(Future.future<AuthResult>()) {
                val checkCommonTime = metrics.checkCommon().time()
                conn.rxQueryWithParams(USR_COMMON, params).subscribe(
                        {
                            checkProfileFuture(it.results, request, this)
                            checkCommonTime.stop()
                        },
                        {
                            logger.error("Error while load user common attributes for user $params of $request", it)
                            fail("Error while load user common attributes for user")
                        })
                this
            }

    /**
     * Adds group reply attributes to accept; open is passed to appendProfile and decides whether
     * Cisco-Account-Info values are rewritten.
     */
    override fun appendGroup(conn: SQLConnection, params: JsonArray, accept: RadiusResponse, open: Boolean) =
            with(Future.future<Unit>()) {
                val appendGroupTime = metrics.appendGroup().time()
                conn.rxQueryWithParams(GRP_REPLY, params).subscribe(
                        {
                            appendProfile(it.results, accept, open, this)
                            appendGroupTime.stop()
                        },
                        {
                            logger.error("Error while load group reply attributes for user $params", it, params)
                            fail("Error while load group reply attributes for user")
                        })
                this
            }

    /**
     * Turns each row into a RADIUS attribute on response, then completes future even when no row
     * was added; this method never fails future.
     */
    override fun appendProfile(attrs: List<JsonArray>, response: RadiusResponse, open: Boolean, future: Future<Unit>) {
        // Rows must hold exactly attribute, op and value, matching the SELECT column lists below;
        // any other row is dropped silently.
        attrs.filter { it.size() == 3 }.forEach {
            val name = it.getString(0)
            val op = it.getString(1)
            val value = it.getString(2)
            try {
                when {
                    // A row with a null name or value is skipped, while a null op is still passed
                    // on.
                    name == null || value == null -> {
                        return@forEach
                    }
                    open -> {
                        val ra = AttributeFactory.newAttribute(name, value, op)
                        logger.debug("DB attr $it; RadiusAttribute $ra")
                        // Attributes with a type of 3000 or more are built but not added to the
                        // response.
                        if (ra.type < 3000) {
                            response.addAttribute(ra)
                        }
                    }
                    // For a non-open session the service prefix A is replaced with N
                    name == "Cisco-Account-Info" && value.startsWith(CiscoAccountInfoPrefix.A.name) -> {
                        if (value.length > 1){
                            val nService = "${CiscoAccountInfoPrefix.N.name}${value.substring(1)}"
                            response.addAttribute(AttributeFactory.newAttribute(name, nService, op))
                        } else {
                            logger.error("Invalid service value $it")
                        }

                    }
                    else -> {
                        val ra = AttributeFactory.newAttribute(name, value, op)
                        logger.debug("DB attr $it; RadiusAttribute $ra")
                        if (ra.type < 3000) {
                            response.addAttribute(ra)
                        }
                    }
                }
            } catch (una: UnknownAttributeException) {
                logger.error("Can't build RadiusAttribute for $it", una)
            }
        }
        future.complete()
    }

    /**
     * Does for the per-user rows of radreply what appendGroup does for group rows.
     */
    override fun appendUser(conn: SQLConnection, params: JsonArray, accept: RadiusResponse, open: Boolean) =
            with(Future.future<Unit>()) {
                val appendUserTime = metrics.appendUser().time()
                conn.rxQueryWithParams(USR_REPLY, params).subscribe(
                        { resultSet ->
                            appendProfile(resultSet.results, accept, open, this)
                            appendUserTime.stop()
                        },
                        {
                            logger.error("Error while load user attributes for user ${params}", it)
                            fail("Error while load user attributes for user")
                        })
                this
            }

    /**
     * Each query binds the username first and the domain second. The stored domain must equal the
     * second parameter as reversed by the database, so a parameter "cba" matches a stored "abc".
     */
    companion object REQUESTS {
        @Language("SQL")
        private const val USR_REPLY = """
            SELECT attribute, op, value FROM radreply
             WHERE username = ? AND domain = REVERSE(?)
        """

        /**
         * Group queries reach attributes through radusergroup, so a user in several groups gets
         * the rows of all of them, and a user in none gets no rows.
         */
        @Language("SQL")
        private const val GRP_REPLY = """
            SELECT g.attribute, g.op, g.value FROM radusergroup r
             JOIN radgroupreply g ON g.groupname=r.groupname
             WHERE r.username=? AND r.userdomain=REVERSE(?)
        """

        @Language("SQL")
        private const val USR_CHECK = """
            SELECT attribute, op, value FROM radcheck
             WHERE username = ? AND domain = REVERSE(?)
        """

        @Language("SQL")
        private const val GRP_CHECK = """
            SELECT g.attribute, g.op, g.value FROM radusergroup r
             join radgroupcheck g ON g.groupname=r.groupname
             WHERE r.username=? AND r.userdomain=REVERSE(?)
        """

        @Language("SQL")
        private const val USR_COMMON = """
            SELECT attribute, op, value FROM radcommon
             WHERE username = ? AND domain = REVERSE(?)
        """
    }
}
