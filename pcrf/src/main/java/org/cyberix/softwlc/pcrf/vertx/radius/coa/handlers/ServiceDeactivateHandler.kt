/*
 * Builds a CoA request that removes the listed services from a subscriber session on the NAS, then
 * turns the NAS reply into a status in the JSON result. buildRequest returns either the packet or
 * a JSON error that names the first missing field among vrf, session and service_list.
 * processResponse records whether the services were deactivated, and fillResult then adds a
 * readable message and arguments for those two outcomes.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.coa.handlers

import io.vertx.core.Vertx
import io.vertx.core.json.JsonArray
import io.vertx.core.json.JsonObject
import io.vertx.core.logging.Logger

import net.jradius.dictionary.Attr_AcctSessionId
import net.jradius.dictionary.Attr_NASIPAddress
import net.jradius.dictionary.vsa_cisco.Attr_CiscoAVPair
import net.jradius.packet.CoANAK
import net.jradius.packet.CoARequest
import net.jradius.packet.RadiusResponse

import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools
import org.cyberix.softwlc.pcrf.common.cisco.CiscoAvPairPrefix
import org.cyberix.softwlc.pcrf.common.cisco.CoaCmd
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode
import org.cyberix.softwlc.pcrf.vertx.radius.coa.BrasCoaHandler

class ServiceDeactivateHandler(vertx: Vertx): BrasCoaHandler(vertx) {
    override val coaCmd: CoaCmd
        get() = CoaCmd.deactivateService
    override val defaultSuccess: PcrfErrorCode
        get() = PcrfErrorCode.serviceDeactivated

    override fun buildRequest(messageBody: JsonObject, logger: Logger): Any {
        val coa = CoARequest()
        coa.addAttribute(Attr_CiscoAVPair(coaCmd.cmd))
        coa.addAttribute(Attr_NASIPAddress(addr.hostAddress))

        // When vrf is absent it defaults to "1", so only a value that is present but not a string
        // reaches the vrf error below.
        val vrf = messageBody.getValue(JsonMsgLabel.vrf.name,"1")

        if(vrf is String) {
            coa.addAttribute(Attr_CiscoAVPair(CiscoAvPairPrefix.vrf.getMsg(vrf)))

            val session = messageBody.getValue(JsonMsgLabel.session.name)
            if(session is String){
                coa.addAttribute(Attr_AcctSessionId(session))

                val services = messageBody.getJsonArray(JsonMsgLabel.service_list.name)
                // An empty array still yields a request, just with no service-name AV-pairs; each
                // element adds one pair.
                if(services is JsonArray){
                    for(t in services.list){
                        coa.addAttribute(Attr_CiscoAVPair(CiscoAvPairPrefix.serviceName.getMsg(t)))
                    }
                    return coa
                }
                return PcrfJsonTools.toJsonObject(PcrfErrorCode.mandatoryParamNotFound, JsonMsgLabel.service_list.name)
            }
            return PcrfJsonTools.toJsonObject(PcrfErrorCode.mandatoryParamNotFound, JsonMsgLabel.session.name)
        }
        return PcrfJsonTools.toJsonObject(PcrfErrorCode.mandatoryParamNotFound, JsonMsgLabel.vrf.name)
    }

    /**
     * Only a CoA-NAK counts as failure; any other reply is recorded as serviceDeactivated, yet
     * success is what gets returned.
     */
    override fun processResponse(json: JsonObject, packet: RadiusResponse): PcrfErrorCode {
        val nas = addr.hostAddress
        // messageBody here is a property, not the buildRequest parameter; the same "1" default
        // keeps the recorded vrf in line with the one the request sent.
        val vrf = messageBody.getString(JsonMsgLabel.vrf.name,"1")
        val session = messageBody.getString(JsonMsgLabel.session.name)
        val status: PcrfErrorCode

        return if(packet is CoANAK){
            logger.error(packet)
            status = PcrfErrorCode.serviceNotDeactivated
            PcrfJsonTools.appendStatus(json, status, session, vrf, nas)
            status
        }else{
            status = PcrfErrorCode.serviceDeactivated
            PcrfJsonTools.appendStatus(json, status, session, vrf, nas)
            PcrfErrorCode.success
        }
    }

    /**
     * success and unknownCoaResponseStatus add nothing; the two deactivation codes get a message
     * built from session, vrf and NAS address and then map to success; any other code is returned
     * unchanged.
     */
    override fun fillResult(json: JsonObject, status: PcrfErrorCode): PcrfErrorCode {
        when(status){
            PcrfErrorCode.success,
            PcrfErrorCode.unknownCoaResponseStatus -> {}
            PcrfErrorCode.serviceDeactivated,
            PcrfErrorCode.serviceNotDeactivated
                -> {
                val nas = addr.hostAddress
                val vrf = messageBody.getString(JsonMsgLabel.vrf.name,"1")
                val session = messageBody.getString(JsonMsgLabel.session.name)

                json.put(JsonMsgLabel.message.name, status.getMsg(null, session, vrf, nas))
                PcrfJsonTools.appendArgs(json, session, vrf, nas)
            }
            else -> return status
        }
        return PcrfErrorCode.success
    }

}
