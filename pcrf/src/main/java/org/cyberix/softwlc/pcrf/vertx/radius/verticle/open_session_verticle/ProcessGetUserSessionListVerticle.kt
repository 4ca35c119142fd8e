/*
 * Serves event-bus requests for a filtered, paged list of user sessions stored in the PCRF MySQL
 * database. On start it creates a shared JDBC client and registers a consumer; each request is
 * reduced to a filter clause built from allowed request keys. One connection then runs the paged
 * select, attaches layer-2 sessions to each row, and runs a count with the same filter. Both steps
 * write into one reply object that already holds limit and offset, and the connection is closed
 * before the message is answered or failed.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle.open_session_verticle

import io.vertx.core.Future
import io.vertx.core.json.JsonArray
import io.vertx.core.json.JsonObject
import io.vertx.core.logging.Logger
import io.vertx.core.logging.LoggerFactory
import io.vertx.rxjava.core.AbstractVerticle
import io.vertx.rxjava.core.eventbus.Message
import io.vertx.rxjava.ext.jdbc.JDBCClient
import io.vertx.rxjava.ext.sql.SQLConnection

import org.cyberix.softwlc.hazelcast.common.DbConst
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools
import org.cyberix.softwlc.pcrf.common.PcrfConst
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode
import org.cyberix.softwlc.pcrf.hazelcast.user.SessionKey
import org.cyberix.softwlc.pcrf.hazelcast.user.UserSessionStorageTools
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.MySqlClientFactoryVersion2
import org.cyberix.softwlc.pcrf.vertx.tools.SqlTools

import rx.Observable

class ProcessGetUserSessionListVerticle : AbstractVerticle() {

    private lateinit var logger: Logger

    private lateinit var pcrfMysqlClient: JDBCClient

    override fun start(startFuture: Future<Void>?) {
        logger = LoggerFactory.getLogger(ProcessGetUserSessionListVerticle::class.java)

        // Uses the "sql.pcrf" config object, or the DbConst default when that key is absent.
        pcrfMysqlClient = MySqlClientFactoryVersion2.createShared(vertx,
                config().getJsonObject("sql.pcrf", DbConst.PCRF_DB_DEFAULT), "sql.pcrf")
        vertx.eventBus().consumer<JsonObject>("process.get.user.session.list.verticle") {
            execute(it)
        }
                .rxCompletionHandler()
                .subscribe({
                    // Deployment completes only after the consumer registration has completed. A
                    // registration error fails the start future instead.
                    logger.error("Started. Version: {" + javaClass.`package`.implementationVersion + "}")
                    startFuture?.complete()
                }, {
                    startFuture?.fail(it)
                })
    }

    private fun execute(message: Message<JsonObject>) {
        val request = message.body()

        // Missing limit or offset keys fall back to the DbConst defaults.
        val limit = request.getInteger(JsonMsgLabel.limit.name, DbConst.DEF_LIMIT)
        val offset = request.getInteger(JsonMsgLabel.offset.name, DbConst.DEF_OFFSET)

        //from request
        val paramValueMap = getParamStringValueMap(request)
        // The same filter string follows "FROM sessions" in both queries, so the total and the
        // page count the same rows.
        val filtersFromRequest = SqlTools.createQueryFiltersFromMap(paramValueMap)

        // Has no LIMIT or OFFSET, so it yields the number of all matching rows, not the size of
        // the page.
        val countSessionsQuery = "SELECT COUNT(id) FROM sessions $filtersFromRequest"

        // getSessions reads columns 0 to 3 of each row by index as id, nas_ip, vrf and session, so
        // their position in this list must stay fixed.
        val loadSessionsQuery = StringBuilder("""
            SELECT id, nas_ip, vrf, session, user_name, user_domain, l2interface, tariff, tariff_domain, ap_domain, auth_status, acct_status, 
            mac, acctinterval, session_timeout, last_activity, start_date, stop_date, auth_date,
            acctsessiontime, calledstationid, framedipaddress, framedprotocol, nasportid, nasporttype,
            acctssid, connectinfoStart, connectinfoStop, subscriber_version, advertising,
            ap_bytes_input_octets_64,ap_bytes_output_octets_64,ap_bytes_inputpacketsdrop,
            ap_bytes_outputpacketsdrop,ap_bytes_inputbytesdrop,ap_bytes_outputbytesdrop,
            ap_bytes_outputpacketlost, idle_timeout FROM sessions
        """)
                .append(filtersFromRequest)
                .append(" LIMIT $limit OFFSET $offset")
                .toString()

        //to reply
        val reply = JsonObject()
        // Echoes the paging values actually used. A request without them gets the defaults back.
        reply.put(JsonMsgLabel.limit.name, limit)
        reply.put(JsonMsgLabel.offset.name, offset)

        // countSessions runs only after getSessions succeeds, through compose, on the same
        // connection. A failed load skips the count and goes straight to the handler.
        pcrfMysqlClient.rxGetConnection()
                .subscribe({ conn ->
                    getSessions(reply, loadSessionsQuery, conn)
                            .compose({ rep ->
                                countSessions(rep, countSessionsQuery, conn)
                            })
                            .setHandler { sessionsResult ->
                                SqlTools.closeRx(conn, logger)
                                // The connection is closed first in both outcomes. Only then is
                                // the caller answered.
                                if (sessionsResult.succeeded()) {
                                    message.reply(sessionsResult.result())
                                } else {
                                    // Failure replies carry the storage error code and the cause's
                                    // message.
                                    message.fail(PcrfErrorCode.mysqlStorageError.code, sessionsResult.cause().localizedMessage)
                                }
                            }
                }, { t ->
                    logger.error("Failed to get connection to cyberix_pcrf db", t)
                    message.fail(PcrfErrorCode.mysqlStorageError.code, t.localizedMessage)
                })
    }

    /**
     * Drops null values and any key not listed in GET_USER_SESSION_LIST_PARS. The values left are
     * turned into strings for the filter builder.
     */
    private fun getParamStringValueMap(request: JsonObject) =
            request.map
                    .filter { it.value != null }
                    .filter { PcrfConst.GET_USER_SESSION_LIST_PARS.contains(it.key) }
                    .map { Pair(it.key, it.value.toString()) }
                    .toMap()

    internal fun getSessions(reply: JsonObject, loadSessionsQuery: String,
                             connection: SQLConnection): Future<JsonObject> {
        val future = Future.future<JsonObject>()

        connection.rxQuery(loadSessionsQuery)
                .toObservable()
                .filter { it.results != null && it.results.isNotEmpty() }
                .flatMap { rs -> Observable.from(rs.results) }
                .filter { it != null && !it.isEmpty }
                .flatMap { resArray ->
                    // row columns: id, nas_ip, vrf, session, ...
                    val nasIp = resArray.getString(1)
                    // nas_ip, vrf and session form the SessionKey used to key each row in the JSON
                    // response.
                    val vrf = resArray.getString(2)
                    val sessionId = resArray.getString(3)
                    // Carries the row id for the layer-2 lookup, along with the key and the mapped
                    // session.
                    Observable.just(Triple(resArray.getLong(0), SessionKey(nasIp, vrf, sessionId),
                            UserSessionStorageTools.mapResultArrayToSession(resArray)))
                }
                .flatMap { triple ->
                    //load l2session
                    val id = triple.first
                    val sessionValue = triple.third
                    // A layer-2 session list replaces the session's list only when it is
                    // non-empty. If the lookup emits nothing, switchIfEmpty passes the triple
                    // through unchanged.
                    UserSessionStorageTools.rxLoadL2SessionsBySessionId(id, connection)
                            .toObservable()
                            .map { l2Sessions ->
                                if (!l2Sessions.isNullOrEmpty()) {
                                    sessionValue.l2interfaceSession = l2Sessions
                                }
                                triple
                            }
                            .switchIfEmpty(Observable.just(triple))
                }
                .map { sessionTriple ->
                    //create json to response
                    val key = sessionTriple.second
                    val session = sessionTriple.third
                    // Each session becomes a JSON object keyed by its SessionKey.
                    session.toKeyJson(key)
                }
                .toList()
                .switchIfEmpty(Observable.just(emptyList<JsonObject>()))
                .subscribe({ sessionList ->
                    PcrfJsonTools.appendStatus(reply, PcrfErrorCode.success)
                    // With no rows, the reply still reports success, with amount 0 and an empty
                    // data array.
                    if (sessionList.isEmpty()) {
                        reply.put(JsonMsgLabel.amount.name, 0)
                        reply.put(JsonMsgLabel.data.name, JsonArray())
                    } else {
                        PcrfJsonTools.appendStatus(reply, PcrfErrorCode.success)
                        // amount is the page size, not the total. For example, limit 20 over 135
                        // matches gives amount 20, while total later becomes 135.
                        reply.put(JsonMsgLabel.amount.name, sessionList.size)
                        reply.put(JsonMsgLabel.data.name, JsonArray(sessionList))
                    }
                    // Completes with the same reply object it was given. This lets countSessions
                    // add to it.
                    future.complete(reply)
                }, { t ->
                    future.fail("Failed to load user sessions from db ${t.localizedMessage}")
                })

        return future
    }

    /**
     * Adds total to the reply and completes with it. A query error fails the future with a
     * message, which execute turns into a storage error reply.
     */
    internal fun countSessions(reply: JsonObject, countQuery: String,
                               connection: SQLConnection): Future<JsonObject> {
        val future = Future.future<JsonObject>()
        connection.rxQuerySingle(countQuery)
                .subscribe({ resultArray ->
                    val count = resultArray.takeIf { !it.isEmpty }?.getLong(0) ?: 0L

                    reply.put(JsonMsgLabel.total.name, count)

                    future.complete(reply)
                }, { t ->
                    future.fail("Failed to count sessions in db: ${t.localizedMessage}")
                })
        // Returned still pending; it completes when the query callback runs.
        return future
    }
}
