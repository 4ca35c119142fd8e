/*
 * Decides whether a RADIUS request may proceed on an SSID by checking the SSID's lock flag and
 * whether Option 82 circuit and remote IDs are required and present. The four-argument check
 * writes a status into a caller-supplied response; the Future form builds its own response, runs
 * that check, then completes or fails from the stored code.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle

import io.vertx.core.Future
import io.vertx.core.json.JsonObject
import io.vertx.core.logging.Logger

import kotlin.Unit

import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode
import org.cyberix.softwlc.pcrf.hazelcast.wireless.SsidKey
import org.cyberix.softwlc.pcrf.hazelcast.wireless.SsidValue
import org.cyberix.softwlc.pcrf.vertx.radius.state.InvalidSsidState

object AuthUtils {

    /**
     * True when either the circuit ID key or the remote ID key is absent, so both keys must be
     * present for false.
     */
    fun option82IsNotPresent(radiusAttributes: JsonObject): Boolean =
            !radiusAttributes.containsKey(JsonMsgLabel.adslCircuitId.name)
                    || !radiusAttributes.containsKey(JsonMsgLabel.adslRemoteId.name)

    /**
     * Branches are tested in order, so a locked SSID reports ssidIsLocked even when Option 82 is
     * also missing.
     */
    fun checkSsidStatus(ssidKey: SsidKey, ssidValue: SsidValue, response: JsonObject, request: JsonObject, logger: Logger? = null) {
        when {
            ssidValue.lockStatus == 1 -> {
                logger?.debug("SSID is in locked status {}", ssidValue)
                PcrfJsonTools.appendStatus(response, PcrfErrorCode.ssidIsLocked, ssidKey.ssid, ssidKey.domain)
            }
            ssidValue.isOpt82Require && option82IsNotPresent(request) -> {
                logger?.debug("SSID requires opt82, but it's not present in request. SSID: {}, Request: {}", ssidValue, request)
                PcrfJsonTools.appendStatus(response, PcrfErrorCode.ssidRequireOpt82, ssidKey.ssid, ssidKey.domain)
            }
            else -> {
                logger?.debug("SSID is not locked, Option 82 is present or not required {}", request.encode())
                PcrfJsonTools.appendStatus(response, PcrfErrorCode.success)
            }
        }
    }

    fun checkSsidStatus(ssidKey: SsidKey, ssidValue: SsidValue, request: JsonObject, logger: Logger? = null): Future<Unit> {
        val future = Future.future<Unit>()
        val response = JsonObject()

        checkSsidStatus(ssidKey, ssidValue, response, request, logger)

        // If no code was stored, the default makes the check count as success.
        val result = response.getInteger(JsonMsgLabel.code.name, PcrfErrorCode.success.code)

        future.apply {
            // The failure carries the encoded response, so the error code and SSID details travel
            // with it.
            if (result == PcrfErrorCode.success.code) complete() else fail(InvalidSsidState(response.encode()))
        }
        return future
    }
}
