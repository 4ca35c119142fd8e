/*
 * Builds a CoA request asking the NAS to reauthorize a subscriber session's services, optionally
 * limited to one named service. buildRequest returns either the packet or a JSON error for a
 * missing vrf or session. fillResult then turns the reauth-related statuses into a readable
 * message with session, vrf and NAS arguments.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.coa.handlers

import io.vertx.core.Vertx
import io.vertx.core.json.JsonObject
import io.vertx.core.logging.Logger
import io.vertx.kotlin.core.json.get

import net.jradius.dictionary.Attr_AcctSessionId
import net.jradius.dictionary.Attr_NASIPAddress
import net.jradius.dictionary.vsa_cisco.Attr_CiscoAVPair
import net.jradius.packet.CoARequest

import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools
import org.cyberix.softwlc.pcrf.common.cisco.CiscoAvPairPrefix
import org.cyberix.softwlc.pcrf.common.cisco.CoaCmd
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode
import org.cyberix.softwlc.pcrf.vertx.radius.coa.BrasCoaHandler

class ServicesReauthHandler(vertx: Vertx): BrasCoaHandler(vertx) {
    override val coaCmd: CoaCmd
        get() = CoaCmd.servicesReauth
    override val defaultSuccess: PcrfErrorCode
        get() = PcrfErrorCode.subscriberServicesReauth

    override fun buildRequest(messageBody: JsonObject, logger: Logger): Any {
        val coa = CoARequest()
        coa.addAttribute(Attr_CiscoAVPair(coaCmd.cmd))
        coa.addAttribute(Attr_NASIPAddress(addr.hostAddress))

        // vrf falls back to "1" when absent; only a non-string value reaches the vrf error.
        val vrf = messageBody.getValue(JsonMsgLabel.vrf.name,"1")
        if(vrf is String){
            coa.addAttribute(Attr_CiscoAVPair(CiscoAvPairPrefix.vrf.getMsg(vrf)))

            // Unlike vrf, session has no default, so a missing key returns the session error.
            val session = messageBody.get<Any>(JsonMsgLabel.session.name)
            if(session is String){
                coa.addAttribute(Attr_AcctSessionId(session))

                // service_name is optional: null or empty sends no service pair, so the request
                // covers the session without naming a service.
                val serviceName = messageBody.getString(JsonMsgLabel.service_name.name)
                if(!serviceName.isNullOrEmpty()){
                    coa.addAttribute(Attr_CiscoAVPair(CiscoAvPairPrefix.serviceName.getMsg(serviceName)))
                }
                return coa
            }
            return PcrfJsonTools.toJsonObject(PcrfErrorCode.mandatoryParamNotFound, JsonMsgLabel.session.name)
        }
        return PcrfJsonTools.toJsonObject(PcrfErrorCode.mandatoryParamNotFound, JsonMsgLabel.vrf.name)
    }

    /**
     * Four reauth outcomes, including session-not-found and unauthenticated, get a message and
     * arguments and map to success; success and unknownCoaResponseStatus pass through as success;
     * any other code is returned as is.
     */
    override fun fillResult(json: JsonObject, status: PcrfErrorCode): PcrfErrorCode {
        when(status){
            PcrfErrorCode.success,
            PcrfErrorCode.unknownCoaResponseStatus -> {}
            PcrfErrorCode.subscriberServicesReauth,
            PcrfErrorCode.subscriberSessionNotFound,
            PcrfErrorCode.subscriberSessionUnauth,
            PcrfErrorCode.subscriberServicesNotReauth -> {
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
