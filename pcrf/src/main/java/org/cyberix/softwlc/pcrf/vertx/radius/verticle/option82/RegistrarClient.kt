package org.cyberix.softwlc.pcrf.vertx.radius.verticle.option82

import io.reactivex.Single
import io.vertx.core.json.JsonObject
import io.vertx.core.logging.LoggerFactory
import io.vertx.ext.web.client.WebClientOptions
import io.vertx.reactivex.core.Vertx
import io.vertx.reactivex.core.buffer.Buffer
import io.vertx.reactivex.ext.web.client.HttpResponse
import io.vertx.reactivex.ext.web.client.WebClient
import org.cyberix.softwlc.pcrf.common.PcrfConst
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel

/**
 * Client of the EMS northbound service, where generic APs found by option 82 are registered.
 * The service answers a result body holding "<code>0</code>" on success.
 */
class RegistrarClient(options: JsonObject, vertx: Vertx) {
    private val logger = LoggerFactory.getLogger(RegistrarClient::class.java)
    private val client: WebClient

    init {
        val host = options.getString(PcrfConst.AP_REGISTRAR_HOST)
        val port = options.getInteger(PcrfConst.AP_REGISTRAR_PORT)
        client = WebClient.create(vertx, WebClientOptions().setDefaultHost(host).setDefaultPort(port))
        logger.info("EMS-NBI client is initialized at $host:$port")
    }

    /**
     * Asks the EMS to create the AP of an unknown cell
     */
    fun registerGenericAp(ap: GenericAp): Single<HttpResponse<Buffer>> {
        logger.debug("Registering GenericAP at EMS-NBI: $ap")
        return client.post(REGISTER_PATH).rxSendJsonObject(ap.toJson())
    }

    /**
     * Asks the EMS to add a NAS MAC to the AP (pid) of a known cell
     */
    fun updateGenericAp(pid: Int, nasMac: String): Single<HttpResponse<Buffer>> {
        logger.debug("Updating GenericAP at EMS-NBI: pid $pid, nasMac $nasMac")
        return client.post(UPDATE_PATH).rxSendJsonObject(JsonObject()
                .put(JsonMsgLabel.pid.name, pid)
                .put(JsonMsgLabel.nasMac.name, nasMac))
    }

    companion object {
        const val REGISTER_PATH = "/ems-nbi/generic-ap/register"
        const val UPDATE_PATH = "/ems-nbi/generic-ap/update"
    }
}

/**
 * Moves every element of this set into target and returns how many were moved. Each element is
 * removed as it is copied, so one added meanwhile stays for the next drain.
 */
fun <T> MutableSet<T>.drainTo(target: MutableCollection<T>): Int {
    var count = 0
    val iterator = iterator()
    while (iterator.hasNext()) {
        target.add(iterator.next())
        iterator.remove()
        count++
    }
    return count
}
