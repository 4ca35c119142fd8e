/*
 * Builds a Cisco CoA request that tells the NAS to update the location of an access point's data
 * tunnel, and converts the reply status into a caller result. The request carries the command
 * pair, the NAS address, the access point IP as Framed-IP-Address, and then any extra AV pairs
 * supplied by the caller. A missing or non-string ap_ip yields a mandatoryParamNotFound JSON
 * object in place of the request. fillResult later reads ap_ip again from the handler's
 * messageBody property.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.coa.handlers

import io.vertx.core.Vertx
import io.vertx.core.json.JsonObject
import io.vertx.core.logging.Logger
import net.jradius.dictionary.Attr_FramedIPAddress
import net.jradius.dictionary.Attr_NASIPAddress
import net.jradius.dictionary.vsa_cisco.Attr_CiscoAVPair
import net.jradius.packet.CoARequest
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools
import org.cyberix.softwlc.pcrf.common.cisco.CoaCmd
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode
import org.cyberix.softwlc.pcrf.vertx.radius.coa.BrasCoaHandler

class DataTunnelUpdateLocationHandler(vertx: Vertx) : BrasCoaHandler(vertx) {
    override fun buildRequest(messageBody: JsonObject, logger: Logger): Any {
        val coa = CoARequest()
        coa.addAttribute(Attr_CiscoAVPair(CoaCmd.dataTunnelUpLocation.cmd))
        coa.addAttribute(Attr_NASIPAddress(addr.hostAddress))
        messageBody
                .getValue(JsonMsgLabel.ap_ip.name).let {
                    when (it) {
                        is String -> coa.addAttribute(Attr_FramedIPAddress(it))
                        else -> return PcrfJsonTools.toJsonObject(PcrfErrorCode.mandatoryParamNotFound, JsonMsgLabel.ap_ip.name)
                    }
                }
        // The avpair array is optional. When present, each element is converted with toString and
        // appended as its own Cisco AV pair in array order, so two entries add two attributes
        // after Framed-IP-Address.
        messageBody.getJsonArray(JsonMsgLabel.avpair.name)?.let {
            for (i in it)
                coa.addAttribute(Attr_CiscoAVPair(i.toString()))
        }
        return coa
    }

    override fun fillResult(json: JsonObject, status: PcrfErrorCode) = when (status) {
        PcrfErrorCode.success, PcrfErrorCode.unknownCoaResponseStatus -> PcrfErrorCode.success

        PcrfErrorCode.dataTunnelUpdatedLocation, PcrfErrorCode.dataTunnelNotUpdateLocation -> {
            val nas = addr.hostAddress
            val apIp = messageBody.getString(JsonMsgLabel.ap_ip.name)
            json.put(JsonMsgLabel.message.name, status.getMsg(null, apIp, nas))
            PcrfJsonTools.appendArgs(json, apIp, nas)
            PcrfErrorCode.success
        }

        // NAS-level statuses are formatted with the NAS address alone and are still reported as
        // success.
        PcrfErrorCode.dataTunnelRadiusNotConfigured, PcrfErrorCode.dataTunnelBackupStatus -> {
            val nas = addr.hostAddress
            json.put(JsonMsgLabel.message.name, status.getMsg(null, nas))
            PcrfJsonTools.appendArgs(json, nas)
            PcrfErrorCode.success
        }

        else -> status
    }

    override val coaCmd get() = CoaCmd.dataTunnelUpLocation

    override val defaultSuccess get() = PcrfErrorCode.dataTunnelUpdatedLocation

}
