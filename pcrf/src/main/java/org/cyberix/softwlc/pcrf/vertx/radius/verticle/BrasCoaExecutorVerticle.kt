/*
 * Fronts CoA work and its log on the event bus; the cluster and local addresses both lead to
 * execute, which dispatches by command. sendBrasCoa resolves the targets and runs sendCoa for each
 * in turn, and sendCoa wraps one BrasCoaHandler between insertCoaLog and completeCoaLog. getCoaLog
 * pages the log using COA_LOG_FILTERS and readCoaLogEntry, and a timer runs clearCoaLog. NAS and
 * VRF data come from Hazelcast maps, and the ESR list lives in a volatile field that loadEsrList
 * replaces whole.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle

import com.hazelcast.core.Hazelcast
import com.hazelcast.core.IMap

import io.vertx.core.Future
import io.vertx.core.json.JsonArray
import io.vertx.core.json.JsonObject
import io.vertx.core.logging.Logger
import io.vertx.core.logging.LoggerFactory
import io.vertx.rxjava.core.AbstractVerticle
import io.vertx.rxjava.core.eventbus.Message
import io.vertx.rxjava.ext.jdbc.JDBCClient
import io.vertx.rxjava.ext.sql.SQLConnection

import java.net.InetAddress
import java.sql.Timestamp
import java.time.OffsetDateTime

import org.cyberix.softwlc.hazelcast.common.DbConst
import org.cyberix.softwlc.hazelcast.mysql.NasValue
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools
import org.cyberix.softwlc.pcrf.common.ConfigTimeUnit
import org.cyberix.softwlc.pcrf.common.PcrfCommand
import org.cyberix.softwlc.pcrf.common.PcrfConst
import org.cyberix.softwlc.pcrf.common.cisco.CoaCmd
import org.cyberix.softwlc.pcrf.common.cisco.CoaType
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode
import org.cyberix.softwlc.pcrf.hazelcast.vrf.VrfValue
import org.cyberix.softwlc.pcrf.vertx.metrics.BrasCoaMetrics
import org.cyberix.softwlc.pcrf.vertx.metrics.PcrfMeterRegistries
import org.cyberix.softwlc.pcrf.vertx.radius.coa.BrasCoaHandler
import org.cyberix.softwlc.pcrf.vertx.radius.coa.CoaFilter
import org.cyberix.softwlc.pcrf.vertx.radius.coa.handlers.AccountLoggonHandler
import org.cyberix.softwlc.pcrf.vertx.radius.coa.handlers.AppsReauthHandler
import org.cyberix.softwlc.pcrf.vertx.radius.coa.handlers.DataTunnelCreateHandler
import org.cyberix.softwlc.pcrf.vertx.radius.coa.handlers.DataTunnelUpdateLocationHandler
import org.cyberix.softwlc.pcrf.vertx.radius.coa.handlers.DisconnectHandler
import org.cyberix.softwlc.pcrf.vertx.radius.coa.handlers.DomainUpdateHandler
import org.cyberix.softwlc.pcrf.vertx.radius.coa.handlers.FiltersReauthHandler
import org.cyberix.softwlc.pcrf.vertx.radius.coa.handlers.ServiceActivateHandler
import org.cyberix.softwlc.pcrf.vertx.radius.coa.handlers.ServiceDeactivateHandler
import org.cyberix.softwlc.pcrf.vertx.radius.coa.handlers.ServicesReauthHandler
import org.cyberix.softwlc.pcrf.vertx.radius.coa.handlers.SessionQueryHandler

import rx.Observable
import rx.Single

/**
 * Sends CoA and Disconnect requests to the NAS (sendBrasCoa, one BrasCoaHandler per subCommand),
 * logs each exchange in the coalog tables and answers the CoA log, the ESR list and the VRFs.
 *
 * A PERSONAL CoA goes to its nas_ip. A BRAS CoA (coa_type BRAS) without nas_ip goes to every ESR
 * of the ESR list, read from the EMS NAS table at start and on reloadEsrList.
 */
class BrasCoaExecutorVerticle : AbstractVerticle() {

    companion object {
        /**
         * One BrasCoaMetrics on the shared registry, exposed to Java as a static getter.
         */
        @JvmStatic
        val metrics = BrasCoaMetrics(PcrfMeterRegistries.get())

        /**
         * loadEsrList reads ip, domain and secret by index, so the column order must stay as it
         * is.
         */
        const val SELECT_ESR_LIST = "SELECT ip, domain, secret, type FROM CYBERIX_OBJ_NAS WHERE type=?"
        /**
         * id must stay first and the remaining columns must follow COA_LOG_LABELS, because
         * readCoaLogEntry maps them by position.
         */
        const val SELECT_COALOG = "SELECT id, command, subCommand, coa_type, nas_ip, session, vrf, node_id, ap_ip, " +
                "filter_id, service_name, apps_id, queued_date, complete_date, message_key, message, code FROM coalog"
        /**
         * Gets the same WHERE clause as the page query, so total counts every matching row, not
         * just those on the page.
         */
        const val COUNT_COALOG = "SELECT COUNT(id) FROM coalog"

        /**
         * getCoaLog filter → condition on coalog; queued_date is a day, the other two are bounds.
         */
        private val COA_LOG_FILTERS = mapOf(
                JsonMsgLabel.nas_ip.name to "nas_ip=?",
                JsonMsgLabel.subCommand.name to "subCommand=?",
                JsonMsgLabel.queued_date.name to "DATE(queued_date)=?",
                CoaFilter.queued_start.name to "queued_date>=?",
                CoaFilter.queued_finish.name to "queued_date<=?",
                JsonMsgLabel._id.name to "id=?",
                JsonMsgLabel.node_id.name to "node_id=?")

        /**
         * coalog columns after id, in SELECT_COALOG order, as the labels of a log entry.
         */
        private val COA_LOG_LABELS = listOf(JsonMsgLabel.command, JsonMsgLabel.subCommand, JsonMsgLabel.coa_type,
                JsonMsgLabel.nas_ip, JsonMsgLabel.session, JsonMsgLabel.vrf, JsonMsgLabel.node_id, JsonMsgLabel.ap_ip,
                JsonMsgLabel.filter_id, JsonMsgLabel.service_name, JsonMsgLabel.apps_id, JsonMsgLabel.queued_date,
                JsonMsgLabel.complete_date, JsonMsgLabel.key, JsonMsgLabel.message, JsonMsgLabel.code)
    }

    private lateinit var logger: Logger
    /**
     * NAS data by IP. sendCoa reads it for the secret and passes it to the handler.
     */
    private lateinit var nasMap: IMap<String, NasValue>
    /**
     * VRFs by name, read by getVrf and getLruVrfList.
     */
    private lateinit var vrfMap: IMap<String, VrfValue>
    /**
     * PCRF database, holding the coalog tables and their child tables.
     */
    private lateinit var pcrfMysqlClient: JDBCClient
    /**
     * EMS database, used only by loadEsrList.
     */
    private lateinit var emsMysqlClient: JDBCClient
    private lateinit var coaConfig: JsonObject
    /**
     * UUID of the local Hazelcast member, written into each coalog row as node_id.
     */
    private lateinit var nodeId: String

    /**
     * The map is replaced whole and never changed in place, so a reader sees either the old list
     * or the new one. It stays empty until the first successful load.
     */
    @Volatile
    private var esrList: Map<String, NasValue> = emptyMap()

    override fun start(startFuture: Future<Void>?) {
        logger = LoggerFactory.getLogger(BrasCoaExecutorVerticle::class.java)
        val hazelcast = Hazelcast.getAllHazelcastInstances().iterator().next()
        nasMap = hazelcast.getMap(DbConst.MYSQL_NAS)
        vrfMap = hazelcast.getMap(DbConst.MYSQL_VRF)
        nodeId = hazelcast.cluster.localMember.uuid
        coaConfig = config().getJsonObject(PcrfConst.BRAS_COA, PcrfConst.BRAS_COA_DEFAULT)
        pcrfMysqlClient = MySqlClientFactoryVersion2.createShared(vertx,
                config().getJsonObject(DbConst.PCRF_DB, DbConst.PCRF_DB_DEFAULT), DbConst.PCRF_DB)
        emsMysqlClient = MySqlClientFactoryVersion2.createShared(vertx,
                config().getJsonObject(DbConst.SQL_EMS, DbConst.EMS_DB_DEFAULT), DbConst.SQL_EMS)

        // setPeriodic takes milliseconds, so the configured LOG_CLEAN_PERIOD is multiplied by
        // PcrfConst.MS.
        vertx.setPeriodic(PcrfConst.MS * coaConfig.getInteger(PcrfConst.LOG_CLEAN_PERIOD, PcrfConst.LOG_CLEAN_PERIOD_DEFAULT).toLong()) {
            clearCoaLog()
        }

        val bus = vertx.eventBus()
        // Start completes once both consumers are registered and the ESR load has ended. A failed
        // registration fails the start.
        Observable.merge(
                bus.consumer<JsonObject>(PcrfConst.BRAS_COA_EXECUTOR_VERTICLE) { execute(it) }.rxCompletionHandler().toObservable(),
                bus.localConsumer<JsonObject>(PcrfConst.BRAS_COA_EXECUTOR_VERTICLE_LOCAL) { execute(it) }.rxCompletionHandler().toObservable(),
                // without the EMS database the ESR list stays empty until reloadEsrList
                loadEsrList().toObservable().onErrorResumeNext {
                    logger.error("Can't load the ESR list", it)
                    Observable.empty()
                })
                .toCompletable()
                .subscribe({
                    logger.info("Started. Version: {${this.javaClass.`package`.implementationVersion}}")
                    startFuture?.complete()
                }, {
                    startFuture?.fail(it)
                })
    }

    private fun execute(message: Message<JsonObject>) {
        val commandStr = message.body().getString(JsonMsgLabel.command.name)
        // An unknown or missing command name makes valueOf throw and is answered with
        // unknownCommand. Known commands this verticle doesn't serve reach the else branch with
        // unexpectedCommand.
        val command = try {
            PcrfCommand.valueOf(commandStr)
        } catch (e: Exception) {
            return PcrfJsonTools.replyRxFail(PcrfErrorCode.unknownCommand, message, null, logger, commandStr)
        }
        when (command) {
            PcrfCommand.sendBrasCoa -> sendBrasCoa(message)
            PcrfCommand.getCoaLog -> getCoaLog(message)
            // Answered from the cached list, with no database query.
            PcrfCommand.getEsrList -> message.reply(listReply(esrList.map { it.value.toIpJson(it.key) }))
            // The reply waits for the reload. On failure the previous list stays, since esrList is
            // set only on success.
            PcrfCommand.reloadEsrList -> loadEsrList().subscribe({ PcrfJsonTools.replyRxOk(message, PcrfErrorCode.success) },
                    { PcrfJsonTools.replyRxFail(PcrfErrorCode.mysqlStorageError, message, it, logger, DbConst.SQL_EMS, it.message) })
            PcrfCommand.getVrf -> getVrf(message)
            // Sorted by name so the list comes back in a stable order.
            PcrfCommand.getLruVrfList -> message.reply(listReply(vrfMap.entries.sortedBy { it.key }.map { vrfToJson(it.key, it.value) }))
            else -> PcrfJsonTools.replyRxFail(PcrfErrorCode.unexpectedCommand, message, null, logger, commandStr, message.address())
        }
    }

    /**
     * A success envelope whose amount is the size of data. getCoaLog adds the paging fields to it.
     */
    private fun listReply(data: List<JsonObject>): JsonObject =
            PcrfJsonTools.toJsonObject(PcrfErrorCode.success)
                    .put(JsonMsgLabel.data.name, JsonArray(data))
                    .put(JsonMsgLabel.amount.name, data.size)

    private fun vrfToJson(name: String, vrf: VrfValue): JsonObject = JsonObject()
            .put(JsonMsgLabel.name.name, name)
            .put(JsonMsgLabel.secret.name, vrf.secret)
            .put(JsonMsgLabel.port.name, vrf.port)

    /**
     * A missing name gives mandatoryParamNotFound, and a name not in the map gives invalidValue.
     */
    private fun getVrf(message: Message<JsonObject>) {
        val name = message.body().getString(JsonMsgLabel.name.name)
                ?: return PcrfJsonTools.replyRxFail(PcrfErrorCode.mandatoryParamNotFound, message, null, logger, JsonMsgLabel.name.name)
        val vrf = vrfMap[name]
                ?: return PcrfJsonTools.replyRxFail(PcrfErrorCode.invalidValue, message, null, logger, JsonMsgLabel.name.name, name)
        message.reply(PcrfJsonTools.toJsonObject(PcrfErrorCode.success).put(JsonMsgLabel.data.name, vrfToJson(name, vrf)))
    }

    /**
     * The ESRs (NAS type ESR) of the EMS NAS table, by IP.
     */
    private fun loadEsrList(): Single<Map<String, NasValue>> =
            emsMysqlClient.rxQueryWithParams(SELECT_ESR_LIST, JsonArray().add(NasValue.NAS_TYPE_ESR))
                    .map { rs -> rs.results.associate { it.getString(0) to NasValue(it.getString(1), it.getString(2), it.getString(3)) } }
                    .doOnSuccess {
                        // Set only after a successful query. When an IP appears twice, the last
                        // row wins.
                        esrList = it
                        logger.info("ESR list loaded: {}", it.keys)
                    }

    /**
     * Builds a new handler for every CoA, because setParams gives each one its own reply future
     * and target. The when covers every CoaCmd, and only the Disconnect handler also gets the
     * event bus.
     */
    private fun newHandler(cmd: CoaCmd): BrasCoaHandler = when (cmd) {
        CoaCmd.accountLoggon -> AccountLoggonHandler(vertx.delegate)
        CoaCmd.activateService -> ServiceActivateHandler(vertx.delegate)
        CoaCmd.deactivateService -> ServiceDeactivateHandler(vertx.delegate)
        CoaCmd.servicesReauth -> ServicesReauthHandler(vertx.delegate)
        CoaCmd.filtersReauth -> FiltersReauthHandler(vertx.delegate)
        CoaCmd.appsReauth -> AppsReauthHandler(vertx.delegate)
        CoaCmd.dataTunnelCreate -> DataTunnelCreateHandler(vertx.delegate)
        CoaCmd.dataTunnelUpLocation -> DataTunnelUpdateLocationHandler(vertx.delegate)
        CoaCmd.domainUpdate -> DomainUpdateHandler(vertx.delegate)
        CoaCmd.sessionQuery -> SessionQueryHandler(vertx.delegate)
        CoaCmd.disconnect -> DisconnectHandler(vertx.eventBus(), vertx.delegate)
    }

    /**
     * One target answers with its result (failing the message when the handler failed); several
     * (a BRAS CoA to the ESR list) with success and the result of each.
     */
    private fun sendBrasCoa(message: Message<JsonObject>) {
        val body = message.body()
        val subCommand = body.getString(JsonMsgLabel.subCommand.name)
        // The subCommand must match a CoaCmd name exactly. A missing or unknown one is answered
        // with unknownCommand.
        val cmd = CoaCmd.values().find { it.name == subCommand }
                ?: return PcrfJsonTools.replyRxFail(PcrfErrorCode.unknownCommand, message, null, logger, subCommand)
        val nasIp = body.getString(JsonMsgLabel.nas_ip.name)
        // nas_ip takes priority over coa_type, so a BRAS CoA with nas_ip goes to that one NAS. A
        // non-BRAS CoA without nas_ip has no target.
        val targets = when {
            nasIp != null -> listOf(nasIp)
            body.getString(JsonMsgLabel.coa_type.name) == CoaType.BRAS.name -> esrList.keys.toList()
            else -> emptyList()
        }
        // Also reached for a BRAS CoA while the ESR list is empty.
        if (targets.isEmpty()) {
            return PcrfJsonTools.replyRxFail(PcrfErrorCode.mandatoryParamNotFound, message, null, logger, JsonMsgLabel.nas_ip.name)
        }
        // concatMap sends to the targets one after another, in list order. Each send gets its own
        // copy of the body carrying that target's nas_ip.
        Observable.from(targets)
                .concatMap { sendCoa(cmd, body.copy().put(JsonMsgLabel.nas_ip.name, it)).toObservable() }
                .toList()
                .subscribe({ results ->
                    if (results.size > 1) {
                        // With several targets the reply is success even when some of them failed;
                        // each result keeps its own code.
                        message.reply(listReply(results.map { it.second }))
                    } else if (results[0].first) {
                        message.reply(results[0].second)
                    } else {
                        val result = results[0].second
                        // Uses the result's own code when it has one and coaRequestFailed
                        // otherwise. The failure text is the whole result JSON.
                        message.fail(result.getInteger(JsonMsgLabel.code.name, PcrfErrorCode.coaRequestFailed.code), result.encode())
                    }
                }, {
                    // nasIp is the request's own value here, so it is null for a CoA sent to the
                    // ESR list.
                    PcrfJsonTools.replyRxFail(PcrfErrorCode.coaRequestFailed, message, it, logger, nasIp, it.message)
                })
    }

    /**
     * Sends one CoA to the NAS of json's nas_ip, with its secret (coa.secret for an unknown NAS or
     * one without a secret), logging it as queued before and complete after. Emits whether the
     * handler succeeded and its result.
     */
    private fun sendCoa(cmd: CoaCmd, json: JsonObject): Single<Pair<Boolean, JsonObject>> {
        val nasIp = json.getString(JsonMsgLabel.nas_ip.name)
        // node_id and queued_date go only into the log copy. json, which the handler receives,
        // stays without them.
        val logJson = json.copy()
                .put(JsonMsgLabel.node_id.name, nodeId)
                .put(JsonMsgLabel.queued_date.name, OffsetDateTime.now().toString())
        // The CoA is sent only after the log insert ends, whether it produced an id or a null.
        return insertCoaLog(logJson)
                .flatMap { coalogId ->
                    Single.create<Pair<Boolean, JsonObject>> { subscriber ->
                        try {
                            val nas = nasMap[nasIp]
                            val secret = nas?.secret?.takeIf { it.isNotEmpty() }
                                    ?: coaConfig.getString(PcrfConst.COA_SECRET, PcrfConst.COA_SECRET_DEFAULT)
                            val replyFuture = Future.future<JsonObject>()
                            val handler = newHandler(cmd)
                            // getByName can throw on a bad address. The catch below turns that
                            // into a failed result instead of an error.
                            handler.setParams(replyFuture, json, InetAddress.getByName(nasIp),
                                    coaConfig.getInteger(PcrfConst.REMOTE_COA_PORT, PcrfConst.REMOTE_COA_PORT_DEFAULT), secret,
                                    coaConfig.getInteger(PcrfConst.COA_TIMEOUT, PcrfConst.COA_TIMEOUT_DEFAULT),
                                    coaConfig.getInteger(PcrfConst.COA_ATTEMPTS, PcrfConst.COA_ATTEMPTS_DEFAULT),
                                    nas ?: NasValue(null, secret, null))
                            // Success is read from replyFuture rather than from res. res.result()
                            // is used as the result JSON either way.
                            handler.handle { res -> subscriber.onSuccess(Pair(!replyFuture.failed(), res.result())) }
                        } catch (e: Exception) {
                            // Errors while preparing the CoA still yield a result. It carries
                            // complete_date, so completeCoaLog records when the failure happened.
                            logger.error("CoA {} to {} failed", e, cmd, nasIp)
                            subscriber.onSuccess(Pair(false, PcrfJsonTools.toJsonObject(PcrfErrorCode.coaRequestFailed, nasIp, e.message)
                                    .put(JsonMsgLabel.complete_date.name, OffsetDateTime.now().toString())))
                        }
                    }.flatMap { result -> completeCoaLog(coalogId, result.second).map { result } }
                }
    }

    /**
     * Writes the coalog row of a queued CoA with its AV-pairs and service list. Emits its id, or
     * null when the log can't be written: the CoA is sent all the same.
     */
    private fun insertCoaLog(logJson: JsonObject): Single<Long?> =
            pcrfMysqlClient.rxGetConnection().flatMap { conn ->
                CoaLogStorageTools.insertCoalogTemplate(conn, logJson)
                        .flatMap { insertResult ->
                            val coalogId = insertResult.keys.getLong(0)
                            // The child rows need the generated id, so the template row goes
                            // first, then the AV-pairs, then the service list. All three run on
                            // one connection, which is closed when the chain ends.
                            CoaLogStorageTools.insertAvPairs(logJson, coalogId, conn)
                                    .flatMap { CoaLogStorageTools.insertCoalogServiceList(logJson, coalogId, conn) }
                                    .map { coalogId }
                        }
                        .doAfterTerminate { conn.close() }
                        .toSingle()
            }.map<Long?> { it }.onErrorReturn {
                // Any failure, including failing to get a connection, yields a null id instead of
                // an error.
                logger.error("Can't write the CoA log of {}", it, logJson)
                null
            }

    /**
     * Puts the result of the CoA into its coalog row: complete date, key, message, code and args.
     */
    private fun completeCoaLog(coalogId: Long?, result: JsonObject): Single<Unit> {
        // There is no row to update when the insert failed.
        if (coalogId == null) return Single.just(Unit)
        // The parameters are positional, so their order must match UPDATE_COALOG_RESULT: complete
        // date, key, message, code, then the id.
        val params = JsonArray()
                .add(sqlDate(result.getString(JsonMsgLabel.complete_date.name)))
                .add(result.getString(JsonMsgLabel.key.name))
                .add(result.getString(JsonMsgLabel.message.name))
                .add(result.getInteger(JsonMsgLabel.code.name))
                .add(coalogId)
        // The result update runs before the args insert, both on one connection that is closed
        // after them.
        return pcrfMysqlClient.rxGetConnection().flatMap { conn ->
            conn.rxUpdateWithParams(CoaLogStorageTools.UPDATE_COALOG_RESULT, params).toObservable()
                    .flatMap { CoaLogStorageTools.insertCoalogArgs(result, coalogId, conn) }
                    .doAfterTerminate { conn.close() }
                    .toSingle()
        }.map { Unit }.onErrorReturn {
            // Failures are logged and swallowed, so the CoA reply never depends on the log.
            logger.error("Can't write the CoA result of log {}", it, coalogId)
        }
    }

    /**
     * An ISO date with offset as the coalog tables hold dates, the way CoaLogStorageTools writes
     * queued_date; now when absent.
     */
    private fun sqlDate(isoDate: String?): String =
            Timestamp.from(isoDate?.let { OffsetDateTime.parse(it).toInstant() } ?: OffsetDateTime.now().toInstant()).toString()

    /**
     * The CoA log entries matching the filters of GET_COA_LOG_PARS, newest first, a page of limit
     * from offset, each with its args, service list and AV-pairs.
     */
    private fun getCoaLog(message: Message<JsonObject>) {
        val request = message.body()
        // When absent, the page size and start fall back to DbConst.DEF_LIMIT and DEF_OFFSET.
        val limit = request.getInteger(JsonMsgLabel.limit.name, DbConst.DEF_LIMIT)
        val offset = request.getInteger(JsonMsgLabel.offset.name, DbConst.DEF_OFFSET)
        // Only filters present in the request are used, kept in COA_LOG_FILTERS order. That one
        // order fixes both the conditions and the parameters.
        val filters = COA_LOG_FILTERS.filterKeys { request.getValue(it) != null }
        // For example, nas_ip and queued_start give " WHERE nas_ip=? AND queued_date>=?".
        val where = if (filters.isEmpty()) "" else filters.values.joinToString(" AND ", " WHERE ")
        // Every value is bound as a string, so an _id of 42 is bound as "42".
        val params = JsonArray(filters.keys.map { request.getValue(it).toString() })

        // The page and the count share one connection, which is closed when the zip ends.
        // concatMap reads the entries one by one, keeping the id DESC order.
        pcrfMysqlClient.rxGetConnection().flatMap { conn ->
            conn.rxQueryWithParams("$SELECT_COALOG$where ORDER BY id DESC LIMIT ? OFFSET ?", params.copy().add(limit).add(offset))
                    .toObservable()
                    .flatMap { Observable.from(it.results) }
                    .concatMap { row -> readCoaLogEntry(row, conn) }
                    .toList()
                    .zipWith(conn.rxQueryWithParams("$COUNT_COALOG$where", params).toObservable()) { data, count ->
                        listReply(data)
                                .put(JsonMsgLabel.limit.name, limit)
                                .put(JsonMsgLabel.offset.name, offset)
                                .put(JsonMsgLabel.total.name, count.results[0].getLong(0))
                    }
                    .doAfterTerminate { conn.close() }
                    .toSingle()
        }.subscribe({ message.reply(it) }, {
            PcrfJsonTools.replyRxFail(PcrfErrorCode.mysqlStorageError, message, it, logger, DbConst.PCRF_DB, it.message)
        })
    }

    private fun readCoaLogEntry(row: JsonArray, conn: SQLConnection): Observable<JsonObject> {
        val coalogId = row.getLong(0)
        val entry = JsonObject().put(JsonMsgLabel._id.name, coalogId)
        // Row column i+1 goes under label i: column 1 to command, column 13 (message_key) to key,
        // column 16 to code.
        COA_LOG_LABELS.forEachIndexed { i, label -> entry.put(label.name, row.getValue(i + 1)) }
        val id = JsonArray().add(coalogId)
        // Queries by the coalog id and gathers the first column of every row into a JSON array.
        val column = { sql: String -> conn.rxQueryWithParams(sql, id).map { rs -> JsonArray(rs.results.map { it.getValue(0) }) }.toObservable() }
        // The three child queries for the same id are joined into one entry.
        return Observable.zip(column(CoaLogStorageTools.SELECT_COALOG_ARGS),
                column(CoaLogStorageTools.SELECT_COALOG_SERVICE_LIST),
                column(CoaLogStorageTools.SELECT_COALOG_AVPAIRS)) { args, services, avpairs ->
            entry.put(JsonMsgLabel.args.name, args)
                    .put(JsonMsgLabel.service_list.name, services)
                    .put(JsonMsgLabel.avpair.name, avpairs)
        }
    }

    /**
     * Deletes the CoA log older than log.store.period (a period in a ConfigTimeUnit).
     */
    private fun clearCoaLog() {
        val storePeriod = coaConfig.getJsonObject(PcrfConst.LOG_STORE_PERIOD, PcrfConst.LOG_STORE_PERIOD_DEFAULT)
        // The store period in minutes is the period times the unit's min, with unit D when none is
        // given. For example, period 30 with a unit whose min is 60 gives 1800 minutes.
        val minutes = storePeriod.getInteger(PcrfConst.PERIOD, PcrfConst.PERIOD_DEFAULT).toLong() *
                ConfigTimeUnit.valueOf(storePeriod.getString(PcrfConst.UNIT, ConfigTimeUnit.D.name)).min
        // Timestamp.toString renders the cutoff in the JVM's default zone, the same way sqlDate
        // renders its dates.
        val cutoff = Timestamp.from(OffsetDateTime.now().minusMinutes(minutes).toInstant()).toString()
        // CLEAR_COALOG takes the cutoff as two parameters, so it is added twice.
        pcrfMysqlClient.rxUpdateWithParams(CoaLogStorageTools.CLEAR_COALOG, JsonArray().add(cutoff).add(cutoff))
                .subscribe({ logger.debug("CoA log before {} cleared: {} rows", cutoff, it.updated) },
                        { logger.error("Can't clear the CoA log", it) })
    }
}
