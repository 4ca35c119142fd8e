/*
 * Looks up a user's tariff group, that group's domain and its RADIUS session parameters in MySQL,
 * and also reads a per-user state value, all asynchronously through an RxJava JDBC client. Each
 * public call borrows a pooled connection, runs one or two parameterized queries one after the
 * other, closes the connection and only then reports to the caller's handler or future. Connection
 * wait and the first select are timed into the metrics object. Domains are stored reversed, so the
 * SQL applies REVERSE to the domain going in and coming out.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle.open_session_verticle

import io.vertx.core.AsyncResult
import io.vertx.core.Future
import io.vertx.core.Handler
import io.vertx.core.json.JsonArray
import io.vertx.core.json.JsonObject
import io.vertx.core.logging.Logger
import io.vertx.ext.sql.ResultSet
import io.vertx.rxjava.ext.jdbc.JDBCClient
import io.vertx.rxjava.ext.sql.SQLConnection
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode
import org.cyberix.softwlc.pcrf.vertx.metrics.MySqlTariffStorageMetrics
import org.cyberix.softwlc.pcrf.vertx.metrics.util.TimerSampleTime
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.TariffWithAttributes
import org.cyberix.softwlc.pcrf.vertx.tools.SqlTools
import org.intellij.lang.annotations.Language

/**
 * Асинхронный доступ  к хранилищу ТПО в MySQL
 *
 */
class MySqlTariffStorageVersion2(val mysql: JDBCClient, val logger: Logger, val metrics: MySqlTariffStorageMetrics) :
    TariffStorageVersion2 {

    /**
     * A null name or domain fails the handler at once, without asking the pool for a connection.
     */
    override fun getTariff(name: String?, domain: String?, tariffHandler: Handler<AsyncResult<JsonObject>>) {
        if (name != null && domain != null) {
            val params = JsonArray().add(name).add(domain)
            // Started before the connection request, so the recorded sample covers the wait for a
            // pooled connection.
            val getConnTime = TimerSampleTime()
            mysql.rxGetConnection()
                .subscribe({ conn ->
                    getConnTime.record(metrics.tariffMysqlConnection())
                    // The open connection is handed on here, and getTariffDomain or
                    // getTariffResults must close it on every path.
                    getTariffDomain(conn, params, tariffHandler)
                }, { error ->
                    PcrfJsonTools.replyFail(PcrfErrorCode.mysqlStorageError, null, error, logger, "radius",
                        error?.message ?: "UNKNOWN")
                    // replyFail reports the storage error code first, and then the caller's
                    // handler receives the original throwable.
                    tariffHandler.handle(Future.failedFuture(error))
                })
        } else {
            tariffHandler.handle(Future.failedFuture("User name or user domain not found"))
        }
    }

    private fun getTariffDomain(
        conn: SQLConnection,
        params: JsonArray,
        tariffHandler: Handler<AsyncResult<JsonObject>>
    ) {
        val tariffSelectTime = TimerSampleTime()
        // The params array holds username at index 0 and domain at index 1, matching the two
        // placeholders in GET_TARIFF_DOMAIN.
        conn.rxQueryWithParams(GET_TARIFF_DOMAIN, params).subscribe({ res ->
            tariffSelectTime.record(metrics.tariffMysqlSelect())
            // No row means the user belongs to no group, which is treated as success rather than
            // an error.
            if (res?.results != null && res.results.isNotEmpty()) {
                getTariffResults(conn, res, tariffHandler)
            } else {
                // The handler runs inside the close callback, so the caller hears back only after
                // the connection has been released.
                SqlTools.closeRx(conn, logger, Handler {
                    logger.debug("Tariff not found by {}. Use user domain.", params)
                    // The result carries only tariff_domain, set to the caller's own domain from
                    // params index 1, and has no tariff key.
                    tariffHandler.handle(
                        Future.succeededFuture(
                            JsonObject().put(JsonMsgLabel.tariff_domain.name,
                                params.getValue(1))
                        )
                    )
                })
            }
        }, { error ->
            SqlTools.closeRx(conn, logger, Handler {
                logger.error(
                    "Error while get tariff of {}: {}. Use user domain.",
                    error, params, error?.message ?: "UNKNOWN"
                )
                // A failed select fails the handler, unlike the empty-result case above.
                tariffHandler.handle(Future.failedFuture(error))
            })
        })
    }

    /**
     * Column 0 is the group name and column 1 is the domain, already un-reversed by the select.
     * The group name is then used as tariff_code to load the rows from TARIFF_PARAMS.
     */
    internal fun getTariffResults(
        conn: SQLConnection,
        res: ResultSet,
        tariffHandler: Handler<AsyncResult<JsonObject>>
    ) {
        logger.debug("Get tariff results: {}", res.results)
        val obj = JsonObject()
        obj.put(JsonMsgLabel.tariff.name, res.results[0].getString(0))
        obj.put(JsonMsgLabel.tariff_domain.name, res.results[0].getString(1))
        val serviceParams = JsonArray().add(res.results[0].getString(0))
        logger.debug("Getting service params: {}", serviceParams)
        val single = conn.rxQueryWithParams(GET_TARIFF_PROPERTIES, serviceParams)
        // doAfterTerminate closes the connection after either success or error, so neither branch
        // below closes it itself.
        single.doAfterTerminate { conn.close() }
            .subscribe({ serRes ->
                if (serRes != null && serRes.results != null && serRes.results.isNotEmpty()) {
                    logger.debug("Result: " + serRes.results)
                    buildResult(obj, serRes.results)
                    logger.debug("Closing mysql session")
                    tariffHandler.handle(Future.succeededFuture(obj))
                    logger.debug("Closed")
                } else {
                    // A tariff with no parameter rows fails the whole lookup, even though the name
                    // and domain were found.
                    tariffHandler.handle(Future.failedFuture("results is null"))
                }
            }, { tr ->
                tariffHandler.handle(Future.failedFuture(tr))
            })
    }

    /**
     * Fills the given object in place and returns it. Rows whose name is null or not one of the
     * three are skipped. The value column must be a decimal string, so a row ("Session-Timeout",
     * "3600") puts session_timeout = 3600L.
     */
    internal fun buildResult(jsonObject: JsonObject, results: List<JsonArray>): JsonObject {
        for (row in results) {
            val attribName = row.getString(0)
            if (attribName != null) {
                when (attribName) {
                    "Acct-Interim-Interval" -> {
                        jsonObject.put(JsonMsgLabel.acctinterval.name, row.getString(1).toInt())
                    }
                    "Session-Timeout" -> {
                        jsonObject.put(JsonMsgLabel.session_timeout.name, row.getString(1).toLong())
                    }
                    "Idle-Timeout" -> {
                        jsonObject.put(JsonMsgLabel.idle_timeout.name, row.getString(1).toLong())
                    }
                }
            }
        }
        return jsonObject
    }

    /**
     * Needs no null check, because Kotlin's non-null parameter types already rule null out.
     */
    override fun getTariffWithAttributes(name: String, domain: String,
                                         tariffHandler: Handler<AsyncResult<TariffWithAttributes>>) {
        val params = JsonArray().add(name).add(domain)
        val getConnTime = TimerSampleTime()
        mysql.rxGetConnection()
            .subscribe({ conn ->
                getConnTime.record(metrics.tariffMysqlConnection())
                val tariffSelectTime = TimerSampleTime()
                conn.rxQueryWithParams(GET_TARIFF_DOMAIN, params)
                    .subscribe({ res ->
                        tariffSelectTime.record(metrics.tariffMysqlSelect())
                        val result = TariffWithAttributes()
                        if (res?.results != null && res.results.isNotEmpty()) {
                            result.tariff = res.results[0].getString(0)
                            result.tariffDomain = res.results[0].getString(1)
                            // The attribute lookup is keyed by group name and the group's domain,
                            // not the user's domain. GET_TARIFF_ATTRIBUTES reverses that domain
                            // again to match storage.
                            val attrParams = JsonArray().add(result.tariff).add(result.tariffDomain)
                            getTariffAttributes(conn, attrParams, result, tariffHandler)
                        } else {
                            logger.debug("Tariff not found by {}. Use user domain.", params)
                            // With no group, only tariffDomain is set, and the tariff and timeouts
                            // keep whatever defaults TariffWithAttributes gives them.
                            result.tariffDomain = domain
                            SqlTools.closeRx(conn, logger, Handler {
                                tariffHandler.handle(Future.succeededFuture(result))
                            })
                        }
                    }, { tr ->
                        logger.error(
                            "Error while get tariff of {}: {}. Use user domain.",
                            tr, params, tr?.message ?: "UNKNOWN"
                        )
                        SqlTools.closeRx(conn, logger, Handler {
                            tariffHandler.handle(Future.failedFuture(tr))
                        })
                    })
            }, { error ->
                PcrfJsonTools.replyFail(PcrfErrorCode.mysqlStorageError, null, error, logger, "radius",
                    error?.message ?: "UNKNOWN")
                tariffHandler.handle(Future.failedFuture(error))
            })

    }

    /**
     * Only Session-Timeout and Acct-Interim-Interval are read. When several rows share a name, the
     * last one wins. The connection is closed on both outcomes.
     */
    internal fun getTariffAttributes(
        conn: SQLConnection,
        attrParams: JsonArray,
        result: TariffWithAttributes,
        tariffHandler: Handler<AsyncResult<TariffWithAttributes>>
    ) {
        conn.rxQueryWithParams(GET_TARIFF_ATTRIBUTES, attrParams)
            .subscribe({ res ->
                for (row in res.results) {
                    val attributeName = row.getString(0)
                    val value = row.getString(1)

                    if ("Session-Timeout" == attributeName) {
                        result.sessionTimeout = java.lang.Long.parseLong(value)
                    } else if ("Acct-Interim-Interval" == attributeName) {
                        result.acctInterval = Integer.parseInt(value)
                    }
                }
                SqlTools.closeRx(conn, logger, Handler {
                    tariffHandler.handle(Future.succeededFuture(result))
                })
            }, { error ->
                logger.error("Error while querying tariff attributes:" + attrParams + ' ', error)
                // On error, the close is not chained to the handler, so the failure is reported
                // without waiting for the close to finish.
                SqlTools.closeRx(conn, logger)
                tariffHandler.handle(Future.failedFuture(error))
            })
    }

    /**
     * Completes the future with the first column parsed as an Int, or with -1 when there is no row
     * or the row has no columns.
     */
    override fun getUserState(user: String, domain: String, future: Future<Int>) {
        mysql.rxGetConnection()
            .subscribe({ conn ->
                conn.rxQueryWithParams(GET_USER_STATE, JsonArray().add(user).add(domain))
                    .subscribe({ res ->
                        SqlTools.closeRx(conn, logger, Handler {
                            if (res.results.isEmpty()) {
                                // -1 stands for "no state stored" for this user and domain.
                                future.complete(-1)
                            } else {
                                // Because GET_USER_STATE has limit 1, the mapped list holds
                                // exactly one element, which is what single() expects.
                                res.results.map { row -> if (row.size() > 0) row.getString(0).toInt() else -1 }
                                    .single()
                                    .let { future.complete(it) }
                            }
                        })
                    }, { error ->
                        SqlTools.closeRx(conn, logger)
                        // A query failure fails the future with the query's throwable.
                        future.fail(error)
                    })
            }, { error ->
                logger.error("Can't get users state, user=$user domain=$domain", error)
                // Only a failure to get a connection is logged here, and the query-failure path
                // above does not log.
                future.fail(error)
            })
    }

    companion object Requests {
        /**
         * Compares userdomain with the reversed input and reverses groupdomain back for output,
         * returning at most one (group, domain) row.
         */
        @Language("SQL")
        private const val GET_TARIFF_DOMAIN = """
            SELECT groupname, REVERSE(groupdomain)
             from radusergroup where username=? and userdomain=REVERSE(?) limit 1
        """

        /**
         * The subquery resolves the tariff id from tariff_code, so a code with no TARIFF row
         * returns no parameter rows.
         */
        @Language("SQL")
        private const val GET_TARIFF_PROPERTIES = """
            select param_name, param_value from TARIFF_PARAMS WHERE parent_id=(select id from TARIFF where
             tariff_code=?)
        """

        /**
         * Restricts the result to the two attributes that getTariffAttributes parses, for one
         * group in one reversed domain.
         */
        @Language("SQL")
        private const val GET_TARIFF_ATTRIBUTES = """
            select attribute, value from radgroupreply
             where attribute in ('Acct-Interim-Interval', 'Session-Timeout')
              and groupname = ? and domain = REVERSE(?)
        """

        /**
         * Reads a single user-state attribute from radreply for the user and the reversed domain,
         * returning at most one row.
         */
        @Language("SQL")
        private const val GET_USER_STATE = """
           select value from radreply where username = ? and domain = REVERSE(?) and attribute = 'Cyberix-User-State' limit 1
        """

    }
}
