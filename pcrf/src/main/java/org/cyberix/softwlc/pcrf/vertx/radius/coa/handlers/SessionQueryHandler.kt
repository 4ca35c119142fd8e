/*
 * Sends a session-query CoA for a subscriber session and translates the NAS reply into a PCRF
 * status code. buildRequest first checks that session, nas_ip and vrf are all present, and reports
 * every missing one in a single error instead of stopping at the first. processResponse reads a
 * status out of the ACK's Cisco-AVPair attributes. fillResult leaves the result JSON as
 * processResponse filled it and returns the status unchanged.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.coa.handlers

import io.vertx.core.Vertx
import io.vertx.core.json.JsonObject
import io.vertx.core.logging.Logger

import net.jradius.dictionary.Attr_AcctSessionId
import net.jradius.dictionary.Attr_NASIPAddress
import net.jradius.dictionary.vsa_cisco.Attr_CiscoAVPair
import net.jradius.packet.CoAACK
import net.jradius.packet.CoANAK
import net.jradius.packet.CoARequest
import net.jradius.packet.RadiusResponse

import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools
import org.cyberix.softwlc.pcrf.common.cisco.CoaCmd
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode
import org.cyberix.softwlc.pcrf.vertx.radius.coa.BrasCoaHandler

class SessionQueryHandler (vertx: Vertx): BrasCoaHandler(vertx){
    override val coaCmd: CoaCmd
    get() = CoaCmd.sessionQuery

    private val SESSION_QUERY_VALUE = "subscriber:command=session-query"

    override fun buildRequest(messageBody: JsonObject, logger: Logger): Any? {
        val invalidParameters: List<JsonMsgLabel> = validateParameters(messageBody)
        if(invalidParameters.isEmpty()){
            val coa = CoARequest()

            coa.addAttribute(Attr_AcctSessionId(messageBody.getString(JsonMsgLabel.session.name)))
            // The NAS address is taken from the request body rather than from addr, which the
            // other handlers here use.
            coa.addAttribute(Attr_NASIPAddress(messageBody.getString(JsonMsgLabel.nas_ip.name)))
            val vrf = messageBody.getString(JsonMsgLabel.vrf.name)
            coa.addAttribute(Attr_CiscoAVPair(getVrfAvPair(vrf)))
            coa.addAttribute(Attr_CiscoAVPair(SESSION_QUERY_VALUE))
            logger.debug("SessionQuery CoA request: %s", coa)
            return coa
        }

        return PcrfJsonTools.toJsonObject(PcrfErrorCode.mandatoryParamNotFound, invalidParameters)
    }

    override fun fillResult(json: JsonObject, status: PcrfErrorCode): PcrfErrorCode {
        return status
    }

    /**
     * Checks keys in the fixed order session, nas_ip, vrf; with nas_ip and vrf missing the result
     * is [nas_ip, vrf]. Only null counts as missing, so an empty string passes.
     */
    private fun validateParameters(parameters: JsonObject): MutableList<JsonMsgLabel> {
        val list = mutableListOf<JsonMsgLabel>()

        val sessionId = parameters.getString(JsonMsgLabel.session.name)
        val nasIp = parameters.getString(JsonMsgLabel.nas_ip.name)
        val vrf = parameters.getString(JsonMsgLabel.vrf.name)
        validateParameter(sessionId, JsonMsgLabel.session, list)
        validateParameter(nasIp, JsonMsgLabel.nas_ip, list)
        validateParameter(vrf, JsonMsgLabel.vrf, list)
        return list
    }

    private fun validateParameter(parameter: String?, name: JsonMsgLabel, invalidList: MutableList<JsonMsgLabel>) {
        if(parameter == null){
            invalidList.add(name)
        }
    }

    /**
     * For vrf "1" this yields "subscriber:vrf=1"; vrf has no default in this handler.
     */
    private fun getVrfAvPair(vrf : String): String {
        return "subscriber:vrf=" + vrf
    }

    override fun processResponse(json: JsonObject, packet: RadiusResponse): PcrfErrorCode {
        logger.debug(packet)

        val nasIp = messageBody.getString(JsonMsgLabel.nas_ip.name)
        val vrf = messageBody.getString(JsonMsgLabel.vrf.name)
        val session = messageBody.getString(JsonMsgLabel.session.name)

        when(packet){
            is CoAACK -> {
                // The first Cisco-AVPair whose value PcrfErrorCode.parse recognizes decides the
                // result; later attributes are not read.
                if(packet.attributes != null) {
                    for (attribute in packet.attributes.attributeList) {
                        if (attribute.attributeName == "Cisco-AVPair") {
                            val value = attribute.value.toString()
                            val code = PcrfErrorCode.parse(value)
                            if (code != null) {
                                PcrfJsonTools.appendStatus(json, code, session, nasIp, vrf)
                                return code
                            }
                        }
                    }
                }
            }
            is CoANAK -> {
                // A NAK is treated as the session being in the wrong state, whatever attributes it
                // carries.
                PcrfJsonTools.appendStatus(json, PcrfErrorCode.sessionWrongStatus, session, nasIp, vrf)
                return PcrfErrorCode.sessionWrongStatus
            }
            else -> { }
        }
        // Reached for an ACK with no recognized AV-pair and for any reply that is neither ACK nor
        // NAK; the raw attribute list is appended for diagnosis.
        PcrfJsonTools.appendStatus(json, PcrfErrorCode.unknownCoaResponseStatus, packet.attributes?.attributeList)
        return PcrfErrorCode.unknownCoaResponseStatus
    }
}
