/*
 * Builds a Cisco CoA request that asks the NAS to create a data tunnel for an access point
 * identified by its IP, and maps the NAS reply status onto a caller result. buildRequest sends the
 * access point address as Framed-IP-Address. When ap_ip is absent or not a string, it returns a
 * mandatoryParamNotFound JSON object in place of a request. fillResult reads ap_ip again from the
 * handler's messageBody property, so it relies on the same body that built the request.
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

/**
 * Create datatunnel for access point
 */
class DataTunnelCreateHandler(vertx: Vertx) : BrasCoaHandler(vertx) {
    override fun buildRequest(messageBody: JsonObject, logger: Logger): Any {
        val coa = CoARequest()
        coa.addAttribute(Attr_CiscoAVPair(CoaCmd.dataTunnelCreate.cmd))
        coa.addAttribute(Attr_NASIPAddress(addr.hostAddress))

        messageBody
                .getValue(JsonMsgLabel.ap_ip.name).let {
                    when (it) {
                        is String -> coa.addAttribute(Attr_FramedIPAddress(it))
                        else -> return PcrfJsonTools.toJsonObject(PcrfErrorCode.mandatoryParamNotFound, JsonMsgLabel.ap_ip.name)
                    }
                }
        return coa
    }

    override fun fillResult(json: JsonObject, status: PcrfErrorCode) = when (status) {
        PcrfErrorCode.unknownCoaResponseStatus -> PcrfErrorCode.success

        // Unlike the other handlers here, plain success also gets a formatted message. Every
        // tunnel outcome in this group is returned as success, including failures to create the
        // tunnel or subscriber or to apply QoS, and the real status is carried in message and
        // args.
        PcrfErrorCode.success,
        PcrfErrorCode.dataTunnelCreated, PcrfErrorCode.dataTunnelCanNotCreateTunnel, PcrfErrorCode.dataTunnelCanNotCreateSub, PcrfErrorCode.dataTunnelCanNotApplyQoS -> {
            val nas = addr.hostAddress
            val apIp = messageBody.getString(JsonMsgLabel.ap_ip.name)
            json.put(JsonMsgLabel.message.name, status.getMsg(null, apIp, nas))
            PcrfJsonTools.appendArgs(json, apIp, nas)
            PcrfErrorCode.success
        }

        // These two statuses concern the NAS itself, so only its address is passed to getMsg and
        // appendArgs.
        PcrfErrorCode.dataTunnelRadiusNotConfigured, PcrfErrorCode.dataTunnelBackupStatus -> {
            val nas = addr.hostAddress
            json.put(JsonMsgLabel.message.name, status.getMsg(null, nas))
            PcrfJsonTools.appendArgs(json, nas)
            PcrfErrorCode.success
        }

        else -> status
    }

    override val coaCmd get() = CoaCmd.dataTunnelCreate

    override val defaultSuccess get() = PcrfErrorCode.dataTunnelCreated
}
