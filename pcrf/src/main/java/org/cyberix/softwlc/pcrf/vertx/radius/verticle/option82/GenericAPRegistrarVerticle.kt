/*
 * Receives option 82 request data as JSON on the event bus and turns each valid request into a
 * register or update call to the registrar client for a generic access point. Each request is
 * checked, then looked up in three Hazelcast maps in order: the subnet for its NAS IP and L2
 * interface, then that subnet's SSID to see whether option 82 is required, then the cell for the
 * AP. An AP whose cell has no entry is queued in apSetToRegister and sent in batches, either by a
 * periodic timer or as soon as the queue reaches maxApsInQueue. An AP whose cell is known but
 * whose NAS MAC is not in the cell's set gets an update sent at once. APs already sent stay in a
 * self-evicting set for addedApCacheTtlMs so repeats are suppressed, and a local-only consumer
 * pages through the queue, that set and the cell map for inspection.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle.option82

import com.hazelcast.core.ExecutionCallback
import com.hazelcast.core.Hazelcast
import com.hazelcast.core.IMap
import io.reactivex.Observable
import io.vertx.core.CompositeFuture
import io.vertx.core.Future
import io.vertx.core.json.JsonArray
import io.vertx.core.json.JsonObject
import io.vertx.core.logging.Logger
import io.vertx.core.logging.LoggerFactory
import io.vertx.reactivex.core.AbstractVerticle
import io.vertx.reactivex.core.eventbus.Message
import org.cyberix.softwlc.hazelcast.common.DbConst
import org.cyberix.softwlc.hazelcast.mysql.SubnetKey
import org.cyberix.softwlc.hazelcast.mysql.SubnetValue
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools
import org.cyberix.softwlc.pcrf.common.PcrfCommand
import org.cyberix.softwlc.pcrf.common.PcrfConst
import org.cyberix.softwlc.pcrf.common.database.PcrfDatabase
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode
import org.cyberix.softwlc.pcrf.hazelcast.cell.CellKey
import org.cyberix.softwlc.pcrf.hazelcast.cell.CellPair
import org.cyberix.softwlc.pcrf.hazelcast.cell.CellValue
import org.cyberix.softwlc.pcrf.hazelcast.wireless.SsidKey
import org.cyberix.softwlc.pcrf.hazelcast.wireless.SsidValue
import org.cyberix.softwlc.pcrf.vertx.metrics.GenericAPRegistrarMetrics
import org.cyberix.softwlc.pcrf.vertx.metrics.PcrfMeterRegistries
import org.cyberix.softwlc.pcrf.vertx.tools.MacUtils
import java.util.concurrent.ConcurrentHashMap

class GenericAPRegistrarVerticle : AbstractVerticle() {
    private lateinit var logger: Logger
    private lateinit var subnetMap: IMap<SubnetKey, SubnetValue>
    private lateinit var ssidMap: IMap<SsidKey, SsidValue>
    private lateinit var cellMap: IMap<CellKey, CellValue>
    private lateinit var metrics: GenericAPRegistrarMetrics
    /**
     * APs waiting for the next batch registration; filled by scheduleGenericAPRegistration and
     * emptied by registerGenericAps.
     */
    private lateinit var apSetToRegister: MutableSet<GenericAp>
    /**
     * APs sent for registration or successfully updated within the last addedApCacheTtlMs; while
     * an AP is here, further requests for it are ignored.
     */
    private lateinit var registeredApSelfEvictingCache: MutableSet<GenericAp>
    /**
     * Queue size that triggers an immediate batch instead of waiting for the timer; read from
     * configuration in start.
     */
    private var maxApsInQueue = 0
    private var apRegisterIntervalMs = 0L
    private var addedApCacheTtlMs = 0L
    private lateinit var registrarClient: RegistrarClient

    override fun start(startFuture: Future<Void>) {
        logger = LoggerFactory.getLogger(GenericAPRegistrarVerticle::class.java)
        metrics = GenericAPRegistrarMetrics(PcrfMeterRegistries.get())
        // Uses the first Hazelcast instance already running in this JVM; if none exists, next()
        // throws and start fails.
        val hazelcast = Hazelcast.getAllHazelcastInstances().iterator().next()
        subnetMap = hazelcast.getMap(PcrfDatabase.subnets.name)
        ssidMap = hazelcast.getMap("mysqlSsid")
        cellMap = hazelcast.getMap("mysqlCell")

        apSetToRegister = ConcurrentHashMap.newKeySet<GenericAp>()
        registeredApSelfEvictingCache = ConcurrentHashMap.newKeySet<GenericAp>()

        // The whole option block falls back to the default object only when the key is absent;
        // individual missing keys are not filled in from the defaults.
        val registrarOptions = config().getJsonObject("generic.ap.registrar",
                PcrfConst.GENERIC_AP_REGISTRAR_OPTIONS_DEFAULT)
        logger.info("generic.ap.registrar.verticle configuration: ${registrarOptions.encodePrettily()}")
        maxApsInQueue = registrarOptions.getInteger("max_aps_in_queue")
        apRegisterIntervalMs = registrarOptions.getLong("ap_register_interval_ms")
        addedApCacheTtlMs = registrarOptions.getLong("added_ap_cache_ttl_ms")
        // The client is built from the same option block, so its settings live next to the queue
        // and cache settings.
        registrarClient = RegistrarClient(registrarOptions, vertx)

        // The periodic timer starts before the consumers are registered, so a batch run can happen
        // even if consumer registration later fails.
        registerByTimer()

        val deployGenericApRegistrar: Future<Void> = Future.future()
        // consumer accepts messages from the clustered event bus, so other nodes can feed requests
        // here.
        vertx.eventBus().consumer<JsonObject>("generic.ap.registrar.verticle") { executeRequest(it) }
                .completionHandler(deployGenericApRegistrar.completer())

        val deployCacheViewer: Future<Void> = Future.future()
        // localConsumer only receives messages sent from this node, which keeps the
        // cache-inspection commands local.
        vertx.eventBus().localConsumer<JsonObject>("generic.ap.registrar.verticle.caches") { executeCommand(it) }
                .completionHandler(deployCacheViewer.completer())

        // start completes only when both consumer registrations have completed; if either fails,
        // the deployment fails with that cause.
        CompositeFuture.all(deployGenericApRegistrar, deployCacheViewer).setHandler {
            if (it.succeeded()) {
                startFuture.complete()
                logger.error("Started. Version: ${javaClass.`package`.implementationVersion}")
            } else {
                logger.error("Error while open consumer for generic.ap.registrar.verticle", it.cause())
                startFuture.fail(it.cause())
            }
        }
    }

    /**
     * Dispatches an inspection command by the string in the command field. A missing or
     * unrecognised command fails the message with code 1.
     */
    private fun executeCommand(message: Message<JsonObject>) {
        val request = message.body()
        val command = request.getString(JsonMsgLabel.command.name)
        when (command) {
            PcrfCommand.getCellList.name -> getCellList(message)
            PcrfCommand.getAPQueueList.name -> getAPQueueList(message)
            PcrfCommand.getRegisteredAPList.name -> getRegisteredAPList(message)
            else -> unknownCommand(message)
        }
    }

    private fun unknownCommand(message: Message<JsonObject>) {
        logger.error("Unknown command passed")
        message.fail(1, "Unknown command passed")
    }

    private fun getRegisteredAPList(message: Message<JsonObject>) {
        val request = message.body()
        // offset defaults to DbConst.DEF_OFFSET and limit to DbConst.DEF_LIMIT when the request leaves
        // them out.
        val offset = request.getInteger(JsonMsgLabel.offset.name, DbConst.DEF_OFFSET)
        val limit = request.getInteger(JsonMsgLabel.limit.name, DbConst.DEF_LIMIT)

        val reply = JsonObject()
        PcrfJsonTools.appendStatus(reply, PcrfErrorCode.success)

        // Sorting happens before skip and take, so pages follow a stable order. For example, with
        // offset 10 and limit 5, entries 11 to 15 of the sorted set are returned. The set can
        // change between calls, so pages are not a consistent snapshot.
        Observable
                .fromIterable(this.registeredApSelfEvictingCache)
                .sorted()
                .skip(offset.toLong())
                .take(limit.toLong())
                .map { it.toJson() }
                .collect({ JsonArray() },
                        { array, a -> array.add(a) })
                .subscribe({
                    reply.put(JsonMsgLabel.amount.name, it.size())
                    reply.put(JsonMsgLabel.data.name, it)
                    reply.put(JsonMsgLabel.limit.name, limit)
                    reply.put(JsonMsgLabel.offset.name, offset)
                    logger.debug("getRegisteredAPList Reply: $reply")
                    message.reply(reply)
                }, {
                    logger.error("getRegisteredAPList Error: $it")
                    message.fail(1, it.message)
                })
    }

    /**
     * Same paging as getRegisteredAPList, but over the APs still waiting for the next batch.
     */
    private fun getAPQueueList(message: Message<JsonObject>) {
        val request = message.body()
        val offset = request.getInteger(JsonMsgLabel.offset.name, DbConst.DEF_OFFSET)
        val limit = request.getInteger(JsonMsgLabel.limit.name, DbConst.DEF_LIMIT)

        val reply = JsonObject()
        PcrfJsonTools.appendStatus(reply, PcrfErrorCode.success)

        Observable
                .fromIterable(this.apSetToRegister)
                .sorted()
                .skip(offset.toLong())
                .take(limit.toLong())
                .map { it.toJson() }
                .collect({ JsonArray() },
                        { array, a -> array.add(a) })
                .subscribe({
                    reply.put(JsonMsgLabel.amount.name, it.size())
                    reply.put(JsonMsgLabel.data.name, it)
                    reply.put(JsonMsgLabel.limit.name, limit)
                    reply.put(JsonMsgLabel.offset.name, offset)
                    logger.debug("getAPQueueList Reply: $reply")
                    message.reply(reply)
                }, {
                    logger.error("getAPQueueList Error: $it")
                    message.fail(1, it.message)
                })
    }

    private fun getCellList(message: Message<JsonObject>) {
        val request = message.body()
        // Offset and limit default in the same way as in getRegisteredAPList.
        val offset = request.getInteger(JsonMsgLabel.offset.name, DbConst.DEF_OFFSET)
        val limit = request.getInteger(JsonMsgLabel.limit.name, DbConst.DEF_LIMIT)

        val reply = JsonObject()
        PcrfJsonTools.appendStatus(reply, PcrfErrorCode.success)

        // Here skip and take run on the map's iteration order before sorting, so only the entries
        // inside each page are sorted. The entries are also read from the distributed map at call
        // time.
        Observable
                .fromIterable(this.cellMap.entries)
                .skip(offset.toLong())
                .take(limit.toLong())
                .map { CellPair(it.key, it.value) }
                .sorted()
                .map { it.toJson() }
                .collect({ JsonArray() },
                        { array, a -> array.add(a) })
                .subscribe({
                    reply.put(JsonMsgLabel.amount.name, it.size())
                    reply.put(JsonMsgLabel.data.name, it)
                    reply.put(JsonMsgLabel.limit.name, limit)
                    reply.put(JsonMsgLabel.offset.name, offset)
                    logger.debug("getCellList Reply: $reply")
                    message.reply(reply)
                }, {
                    logger.error("getCellList Error: $it")
                    message.fail(1, it.message)
                })

    }

    /**
     * The interval comes from ap_register_interval_ms; the timer is never cancelled, so it runs
     * for the verticle's lifetime.
     */
    private fun registerByTimer() {
        logger.info("Setting register AP periodic timer: $apRegisterIntervalMs ms.")
        vertx.setPeriodic(apRegisterIntervalMs) { registerGenericAps() }
    }

    /**
     * Sends every queued AP to the registrar, both on the timer and when the queue fills. The
     * batch moved into the local set by drainTo is what gets sent; if it is empty, nothing
     * happens.
     */
    private fun registerGenericAps() {
        val set = mutableSetOf<GenericAp>()
        apSetToRegister.drainTo(set)
        if (set.isNotEmpty()) {
            var list = set.map {
                // Each AP enters the TTL cache before its request completes, so it stays
                // suppressed for the TTL even when its registration fails.
                addGenericApToTtlCache(it)
                registrarClient.registerGenericAp(it)
            }

            // concat runs the requests one after another, and the success handler runs once per
            // response. A failed request does not stop the ones after it; the errors are reported
            // together at the end.
            Observable.concatDelayError(list.map { it.toObservable() })
                    .subscribe({
                        metrics.apRegistered()
                        logger.debug("Successfully sent request to add GenericAP")
                        // Receiving a response counts as registered in the metrics; the response
                        // body is only inspected for logging.
                        handleEmsNbiResponse(it.bodyAsString())
                    }, {
                        metrics.apFailedToRegister()
                        logger.error("Error occurred while trying to request registerGenericAp", it)
                    })
        } else {
            logger.debug("No GenericAP's to register")
        }
    }

    /**
     * Wraps the asynchronous Hazelcast lookup in a Vert.x future. A missing cell completes with
     * null rather than failing, which the caller treats as "register".
     */
    private fun lookupCellCache(genericAp: GenericAp): Future<CellValue> {
        val future = Future.future<CellValue>()
        val key = CellKey(genericAp.cell, genericAp.apDomain)
        cellMap.getAsync(key).andThen(object : ExecutionCallback<CellValue> {
            override fun onFailure(throwable: Throwable?) {
                future.fail(throwable)
            }

            override fun onResponse(cellValue: CellValue?) {
                future.complete(cellValue)
            }
        })
        return future
    }

    /**
     * An update is needed only when the cell does not yet list this NAS MAC and the AP was not
     * handled within the TTL. For example, a cell with MACs {A} and a request from MAC B not in
     * the cache leads to an update.
     */
    private fun isNeedToUpdateGenericAp(nasMacSet: Set<String>, genericAp: GenericAp) =
            !nasMacSet.contains(genericAp.nasMac) && !registeredApSelfEvictingCache.contains(genericAp)

    private fun isNeedToRegisterGenericAp(genericAp: GenericAp) = !registeredApSelfEvictingCache.contains(genericAp)

    /**
     * Only a newly added AP gets an eviction timer, so repeated adds do not stack timers. The
     * metric is refreshed both on add and on eviction.
     */
    private fun addGenericApToTtlCache(genericAp: GenericAp) {
        if (registeredApSelfEvictingCache.add(genericAp)) {
            metrics.setCachedCount(registeredApSelfEvictingCache.size)
            vertx.setTimer(addedApCacheTtlMs) {
                registeredApSelfEvictingCache.remove(genericAp)
                metrics.setCachedCount(registeredApSelfEvictingCache.size)
            }
        }
    }

    /**
     * The sender gets an empty reply at once, before any processing. Validation or lookup failures
     * are only logged and never reach the caller.
     */
    private fun executeRequest(message: Message<JsonObject>) {
        message.reply(JsonObject())
        logger.debug("Received RADIUS packet in JSON: ${message.body()}")

        getParametersFromRequest(message)
                .setHandler { paramsResult ->
                    if (paramsResult.succeeded()) {
                        val parameters = paramsResult.result()
                        logger.debug("Trying to register/update AP with following parameters: $parameters")
                        // Each compose step runs only if the previous one succeeded, so a missing
                        // subnet or SSID ends the chain. The failure then lands in the handler
                        // below.
                        findSubnet(parameters.nasIp, parameters.l2Interface)
                                .compose { isOpt82Required(it) }
                                .compose { scheduleGenericAPRegistration(it.first, it.second, parameters) }
                                .setHandler {
                                    if (it.succeeded()) {
                                        logger.debug("GenericAP params successfully processed: $parameters")
                                    } else {
                                        logger.error("Failed to schedule GenericAP registration/update: ${it.cause().message}")
                                    }
                                }
                    } else {
                        logger.warn("${paramsResult.cause().message}. Request: ${message.body()}")
                    }
                }
    }

    /**
     * Checks every required field and collects all the bad names before failing. For example, a
     * request without cell and with a bad nas_ip fails with "[cell, nas_ip]".
     */
    private fun getParametersFromRequest(message: Message<JsonObject>): Future<GenericApParameters> {
        val future = Future.future<GenericApParameters>()
        val parameters = message.body()
        if (parameters != null) {
            val invalids = mutableListOf<String>()
            if (parameters.getString(JsonMsgLabel.adslCircuitId.name) == null) invalids.add(JsonMsgLabel.adslCircuitId.name)
            if (parameters.getString(JsonMsgLabel.adslRemoteId.name) == null) invalids.add(JsonMsgLabel.adslRemoteId.name)
            if (parameters.getString(JsonMsgLabel.cell.name) == null) invalids.add(JsonMsgLabel.cell.name)
            if (parameters.getString(JsonMsgLabel.l2interface.name) == null) invalids.add(JsonMsgLabel.l2interface.name)

            // The value held in the Optional from MacUtils, not the raw called-station string, is
            // what becomes nasMac.
            val nasMac = MacUtils.getValidMac(parameters.getString(JsonMsgLabel.calledstationid.name))
            if (!nasMac.isPresent) invalids.add(JsonMsgLabel.calledstationid.name)

            if (!MacUtils.isValidIp(parameters.getString(JsonMsgLabel.nas_ip.name))) invalids.add(JsonMsgLabel.nas_ip.name)
            if (invalids.isNotEmpty()) {
                future.fail(Throwable("Some parameters are invalid: $invalids"))
            } else {
                future.complete(GenericApParameters(
                        parameters.getString(JsonMsgLabel.adslCircuitId.name),
                        parameters.getString(JsonMsgLabel.adslRemoteId.name),
                        parameters.getString(JsonMsgLabel.cell.name),
                        parameters.getString(JsonMsgLabel.l2interface.name),
                        nasMac.get(),
                        parameters.getString(JsonMsgLabel.nas_ip.name)))
            }
        } else {
            future.fail(Throwable("Null JsonObject parameters passed. All parameters invalid."))
        }

        return future
    }

    /**
     * Fails when the subnet map has no entry for the NAS IP and L2 interface pair, because an AP
     * cannot be placed without a subnet.
     */
    private  fun findSubnet(nasIp: String, l2Interface: String): Future<SubnetValue> {
        val future = Future.future<SubnetValue>()
        val key = SubnetKey(nasIp, l2Interface)

        subnetMap.getAsync(key).andThen(object : ExecutionCallback<SubnetValue> {
            override fun onFailure(error: Throwable) {
                future.fail(error)
            }

            override fun onResponse(subnetValue: SubnetValue?) {
                if (subnetValue != null) {
                    future.complete(subnetValue)
                } else {
                    future.fail(Throwable("SubnetValue is null. Can't queue up GenericAP. SubnetKey: $key"))
                }
            }
        })

        return future
    }

    /**
     * Looks up the SSID by the subnet's ssid, user domain and AP domain. It passes the subnet's
     * apDomain along with the flag, because the next step needs it to build the cell key.
     */
    private fun isOpt82Required(subnetValue: SubnetValue): Future<Pair<Boolean, String>> {
        val future = Future.future<Pair<Boolean, String>>()
        val key = SsidKey(subnetValue.ssid, subnetValue.userDomain, subnetValue.apDomain)

        ssidMap.getAsync(key).andThen(object : ExecutionCallback<SsidValue> {
            override fun onFailure(error: Throwable) {
                future.fail(error)
            }

            override fun onResponse(ssidValue: SsidValue?) {
                if (ssidValue != null) {
                    future.complete(Pair(ssidValue.isOpt82Require, subnetValue.apDomain))
                } else {
                    future.fail(Throwable("SsidValue is null. Can't queue up GenericAP. SsidKey: $key"))
                }
            }
        })

        return future
    }

    /**
     * Completes without doing anything when the SSID does not require option 82. Otherwise it
     * builds the AP and decides between update and queued registration from the cell lookup.
     */
    private fun scheduleGenericAPRegistration(
            isOpt82Required: Boolean,
            apDomain: String,
            parameters: GenericApParameters): Future<Unit> {
        val future = Future.future<Unit>()
        if (!isOpt82Required) {
            logger.debug("GenericAP registration is not required by SSID params")
            future.complete()
        } else {
            // The AP's option string joins the circuit and remote IDs. For example, "c1" and "r1"
            // give "c1-r1".
            val option = "${parameters.adslCircuitId}-${parameters.adslRemoteId}"
            val genericAp = GenericAp(
                    option,
                    parameters.cell,
                    parameters.nasMac,
                    apDomain)
            lookupCellCache(genericAp)
                    .setHandler {
                        if (it.succeeded()) {
                            val value = it.result()
                            if (value != null) {
                                val nasMacSet = value.nasMacSet
                                if (isNeedToUpdateGenericAp(nasMacSet, genericAp)) {
                                    logger.debug("Trying to update GenericAP: $genericAp, pid: ${value.pid}")
                                    updateGenericAp(value.pid, genericAp)
                                }
                            } else {
                                if (isNeedToRegisterGenericAp(genericAp)) {
                                    logger.debug("Scheduling GenericAP for register: $genericAp")
                                    apSetToRegister.add(genericAp)
                                    // The size check happens after adding. With maxApsInQueue 5,
                                    // the fifth queued AP triggers an immediate batch; with 0 or
                                    // 1, every new AP flushes the queue at once.
                                    if (apSetToRegister.size >= maxApsInQueue) {
                                        logger.debug("Registering all GenericAP's by Set size")
                                        registerGenericAps()
                                    }
                                }
                            }
                            // The future completes once the decision is made, not after the update
                            // or registration request finishes; those outcomes are only logged.
                            future.complete()
                        } else {
                            future.fail(it.cause())
                        }
                    }
        }
        return future
    }

    /**
     * Sends a single update for the cell's pid with this AP's NAS MAC. Unlike registration, the AP
     * is cached only after a successful response, so a failed update can be retried on the next
     * request.
     */
    private fun updateGenericAp(pid: Int, genericAp: GenericAp) {
        registrarClient.updateGenericAp(pid, genericAp.nasMac)
                .subscribe({
                    metrics.apUpdated()
                    logger.debug("Update GenericAP command successfully send for pid: $pid, nasMac: ${genericAp.nasMac}")
                    handleEmsNbiResponse(it.bodyAsString())
                    addGenericApToTtlCache(genericAp)
                }, {
                    metrics.apFailedToUpdate()
                    logger.error("Error while sending update GenericAP command to EMS-NBI: ", it)
                })
    }

    /**
     * A body containing the code-zero element is logged at debug level; any other body is logged
     * as an error. The outcome does not affect the metrics or the cache.
     */
    private fun handleEmsNbiResponse(response: String) {
        val logged = "Response from EMS-NBI: $response"
        if (response.contains("<code>0</code>")) {
            logger.debug(logged)
        } else {
            logger.error(logged)
        }
    }

    /**
     * Holds the validated request fields; nasMac is the value returned by MacUtils rather than the
     * raw input.
     */
    data class GenericApParameters(
            val adslCircuitId: String,
            val adslRemoteId: String,
            val cell: String,
            val l2Interface: String,
            val nasMac: String,
            val nasIp: String)

    /**
     * Empties the suppression set at once. Eviction timers still pending later remove entries that
     * are already gone, and they also refresh the cached-count metric.
     */
    fun clearAddedApsCache() = registeredApSelfEvictingCache.clear()
}
