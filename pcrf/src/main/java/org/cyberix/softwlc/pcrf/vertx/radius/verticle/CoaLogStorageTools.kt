/*
 * Logs a CoA request, given as JSON, to SQL: one coalog row, then child rows in coalog_args,
 * coalog_avpairs and coalog_service_list keyed by that row's generated id. insertFullCoalog
 * borrows a pooled connection, inserts the parent row through insertCoalogTemplate, reads the
 * generated key, then runs the three child batches one after another on that same connection. Each
 * child helper emits a single null item when its array is missing or empty, so the flatMap chain
 * still moves on to the next step.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle

import io.vertx.core.json.JsonArray
import io.vertx.core.json.JsonObject
import io.vertx.ext.sql.UpdateResult
import io.vertx.rxjava.ext.jdbc.JDBCClient
import io.vertx.rxjava.ext.sql.SQLConnection
import java.sql.Timestamp
import java.time.ZoneOffset
import java.time.ZonedDateTime
import org.cyberix.softwlc.pcrf.common.cisco.CoaType
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import rx.Observable

class CoaLogStorageTools {
    companion object {
        /**
         * The twelve placeholders are bound by position, so the order of the adds in
         * insertCoalogTemplate must match this column list.
         */
        val INSERT_COALOG_PREPARED =
                """INSERT INTO coalog(command, subCommand, coa_type, nas_ip, session, vrf, node_id, ap_ip, filter_id, service_name, apps_id, queued_date)
VALUES(?,?,?,?,?,?,?,?,?,?,?,?)"""
        /**
         * Child-table statements take coalog_id first, so each batch row built below starts with
         * the parent id.
         */
        const val INSERT_COALOG_AVPAIR = "INSERT INTO coalog_avpairs(coalog_id, avpair) VALUES(?,?)"
        const val INSERT_COALOG_SERVICE_LIST = "INSERT INTO coalog_service_list(coalog_id, service) VALUES(?,?)"
        const val INSERT_COALOG_ARGS = "INSERT INTO coalog_args(coalog_id, arg, arg_number) VALUES(?,?,?)"
        const val UPDATE_COALOG_RESULT = "UPDATE coalog SET complete_date=?, message_key=?, message=?, code=? WHERE id=?"
        const val SELECT_COALOG_ARGS = "SELECT arg FROM coalog_args WHERE coalog_id=? ORDER BY arg_number ASC"
        const val SELECT_COALOG_SERVICE_LIST = "SELECT service FROM coalog_service_list WHERE coalog_id=?"
        const val SELECT_COALOG_AVPAIRS = "SELECT avpair FROM coalog_avpairs WHERE coalog_id=?"
        /**
         * A row is deleted if either date is older than its cutoff; a row with a NULL
         * complete_date can still go through the queued_date test.
         */
        const val CLEAR_COALOG = "DELETE FROM coalog WHERE queued_date < ? OR complete_date < ?"

        fun insertCoalogTemplate(sqlConnection: SQLConnection, coaJson: JsonObject) : Observable<UpdateResult> {
            val command = coaJson.getString(JsonMsgLabel.command.name)
            val subCommand = coaJson.getString(JsonMsgLabel.subCommand.name)
            // Only when the key is absent does coa_type fall back to PERSONAL.
            val coaType = coaJson.getString(JsonMsgLabel.coa_type.name, CoaType.PERSONAL.name)
            val nasIp = coaJson.getString(JsonMsgLabel.nas_ip.name)
            val session = coaJson.getString(JsonMsgLabel.session.name)
            val vrf = coaJson.getString(JsonMsgLabel.vrf.name)
            val nodeId = coaJson.getString(JsonMsgLabel.node_id.name)
            val apIp = coaJson.getString(JsonMsgLabel.ap_ip.name)
            val filterId = coaJson.getString(JsonMsgLabel.filter_id.name)
            val serviceName = coaJson.getString(JsonMsgLabel.service_name.name)
            val appsId = coaJson.getString(JsonMsgLabel.apps_id.name)
            // The text is parsed as an ISO zoned date-time, so a bad value throws here, before any
            // Observable exists. Only the instant survives: Timestamp.toString renders it in the
            // JVM default zone. A missing key uses the current time.
            val queuedDate = coaJson.getString(JsonMsgLabel.queued_date.name)?.let {
                Timestamp(ZonedDateTime.parse(it).withZoneSameInstant(ZoneOffset.UTC).toInstant().toEpochMilli()).toString()
            } ?: Timestamp(ZonedDateTime.now().withZoneSameInstant(ZoneOffset.UTC).toInstant().toEpochMilli()).toString()

            val sqlInsertCoaLogParams = JsonArray()
            sqlInsertCoaLogParams
                    .add(command)
                    .add(subCommand)
                    .add(coaType)
                    .add(nasIp)
                    .add(session)
                    .add(vrf)
                    .add(nodeId)
                    .add(apIp)
                    .add(filterId)
                    .add(serviceName)
                    .add(appsId)
                    .add(queuedDate)

            // The UpdateResult carries the generated keys that insertFullCoalog reads to get the
            // parent id.
            return sqlConnection.rxUpdateWithParams(INSERT_COALOG_PREPARED, sqlInsertCoaLogParams).toObservable()
        }

        /**
         * The inner return leaves the function with the batch Observable. A null or empty
         * service_list falls through to the null item. The result lists one update count per batch
         * row.
         */
        fun insertCoalogServiceList (coaJson: JsonObject, coalogId: Long, conn: SQLConnection) : Observable<List<Int>> {
            return coaJson.getJsonArray(JsonMsgLabel.service_list.name)?.let { serviceList ->
                serviceList.takeIf { !it.isEmpty }?.let {
                    // Each service is bound as its string form, giving rows like (coalogId,
                    // service).
                    val sqlBatchParams = serviceList.map { JsonArray().add(coalogId).add(it.toString()) }.toList()
                    return conn.rxBatchWithParams(INSERT_COALOG_SERVICE_LIST, sqlBatchParams).toObservable()
                }
            } ?: Observable.just(null)
        }

        fun insertAvPairs (coaJson: JsonObject, coalogId: Long, conn: SQLConnection) : Observable<List<Int>> {
            return coaJson.getJsonArray(JsonMsgLabel.avpair.name)?.let { avPairs ->
                avPairs.takeIf { !it.isEmpty }?.let {
                    // AV pairs are stored as text, one row per array element, in array order.
                    val sqlBatchParams = avPairs.map { JsonArray().add(coalogId).add(it.toString()) }.toList()
                    return conn.rxBatchWithParams(INSERT_COALOG_AVPAIR, sqlBatchParams).toObservable()
                }
            } ?: Observable.just(null)
        }

        fun insertCoalogArgs (coaJson: JsonObject, coalogId: Long, conn: SQLConnection) : Observable<List<Int>> {
            return coaJson.getJsonArray(JsonMsgLabel.args.name)?.let { args ->
                args.takeIf { !it.isEmpty }?.let {
                    // Args are bound as their text (an arg may be a JSON array, such as the
                    // attributes of an unknown answer). With the index added next, arg_number
                    // starts at 0.
                    val sqlBatchParams = args.map { JsonArray().add(coalogId).add(it?.toString()) }.toList()
                    // the position of each argument is stored as arg_number
                    sqlBatchParams.forEachIndexed { index, jsonArray -> jsonArray.add(index) }
                    // For args ["a", "b"] and id 7, the batch is (7, "a", 0) and (7, "b", 1).
                    // SELECT_COALOG_ARGS reads them back in that order through arg_number.
                    return conn.rxBatchWithParams(INSERT_COALOG_ARGS, sqlBatchParams).toObservable()
                }
            } ?: Observable.just(null)
        }

        /**
         * The connection is closed once the chain completes or fails. An error in any step stops
         * the later steps, and the error reaches the subscriber.
         */
        fun insertFullCoalog(pcrfMysqlClient: JDBCClient, coaJson: JsonObject) : Observable<List<Int>> {
            return pcrfMysqlClient.rxGetConnection().toObservable()
                    .flatMap { conn ->
                        insertCoalogTemplate(conn, coaJson).flatMap { insertResult ->
                            val coalogId = insertResult.keys.getLong(0)
                            // The steps run in sequence, so the result is the service-list step's
                            // counts, or a null item when there are no services.
                            insertCoalogArgs(coaJson, coalogId, conn)
                                    .flatMap { insertAvPairs(coaJson, coalogId, conn) }
                                    .flatMap { insertCoalogServiceList(coaJson, coalogId, conn) }
                        }.doAfterTerminate { conn.close() }
                    }
        }
    }
}
