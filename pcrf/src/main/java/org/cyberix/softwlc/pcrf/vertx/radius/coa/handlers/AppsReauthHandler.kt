/*
 * Builds a Cisco CoA request that asks the NAS to re-authorize a subscriber's applications, then
 * turns the reply status into a result for the caller. buildRequest returns either the finished
 * CoARequest or, when apps_id is missing or not a string, a mandatoryParamNotFound JSON object, so
 * whatever consumes its result must tell the two apart by type. fillResult reads apps_id again
 * from the handler's messageBody property and formats the outcome with it and the NAS address.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.coa.handlers

import io.vertx.core.Vertx
import io.vertx.core.json.JsonObject
import io.vertx.core.logging.Logger
import net.jradius.dictionary.Attr_NASIPAddress
import net.jradius.dictionary.vsa_cisco.Attr_CiscoAVPair
import net.jradius.packet.CoARequest
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools
import org.cyberix.softwlc.pcrf.common.cisco.CiscoAvPairPrefix
import org.cyberix.softwlc.pcrf.common.cisco.CoaCmd
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode
import org.cyberix.softwlc.pcrf.vertx.radius.coa.BrasCoaHandler

class AppsReauthHandler(vertx: Vertx) : BrasCoaHandler(vertx) {
    override fun buildRequest(messageBody: JsonObject, logger: Logger): Any? {
        val coa = CoARequest()

        coa.addAttribute(Attr_CiscoAVPair(CoaCmd.appsReauth.cmd))
        coa.addAttribute(Attr_NASIPAddress(addr.hostAddress))

        (messageBody.getValue(JsonMsgLabel.apps_id.name))
                .let {
                    when (it) {
                        is String -> coa.addAttribute(Attr_CiscoAVPair(CiscoAvPairPrefix.appsId.getMsg(it)))
                        else -> return PcrfJsonTools.toJsonObject(PcrfErrorCode.mandatoryParamNotFound, JsonMsgLabel.apps_id.name)
                    }
                }

        return coa
    }

    override fun fillResult(json: JsonObject, status: PcrfErrorCode) = when (status) {
        PcrfErrorCode.success, PcrfErrorCode.unknownCoaResponseStatus -> PcrfErrorCode.success

        PcrfErrorCode.subscriberAppsReauth, PcrfErrorCode.subscriberAppsNotReauth -> messageBody
                .getString(JsonMsgLabel.apps_id.name)
                .let {
                    val nas = addr.hostAddress
                    json.put(JsonMsgLabel.message.name, status.getMsg(null, it, nas))
                    PcrfJsonTools.appendArgs(json, it, nas)
                    PcrfErrorCode.success
                }

        else -> status
    }

    override val coaCmd get() = CoaCmd.appsReauth

    override val defaultSuccess get() = PcrfErrorCode.subscriberAppsReauth
}
