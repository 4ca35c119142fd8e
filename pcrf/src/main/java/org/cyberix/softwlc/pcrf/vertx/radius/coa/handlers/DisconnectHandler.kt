/*
 * Sends a RADIUS Disconnect-Request for one subscriber session and handles the NAS reply.
 * buildRequest identifies the session by Acct-Session-Id plus an optional Calling-Station-Id, and
 * for a NAS flagged to use VRF it also adds the NAS address and a VRF AV pair. processResponse
 * turns a NAK into notDisconnected and any other reply into disconnected. On disconnected, it also
 * posts an updateSession command with the DISCONNECTED auth status over the event bus.
 * processResponse and fillResult both read session and vrf again from the handler's messageBody
 * property, with vrf defaulting to "1".
 */
package org.cyberix.softwlc.pcrf.vertx.radius.coa.handlers

import io.vertx.core.Vertx
import io.vertx.core.json.JsonObject
import io.vertx.core.logging.Logger
import io.vertx.rxjava.core.eventbus.EventBus
import net.jradius.dictionary.Attr_AcctSessionId
import net.jradius.dictionary.Attr_CallingStationId
import net.jradius.dictionary.Attr_NASIPAddress
import net.jradius.dictionary.vsa_cisco.Attr_CiscoAVPair
import net.jradius.exception.RadiusSecurityException
import net.jradius.packet.DisconnectNAK
import net.jradius.packet.DisconnectRequest
import net.jradius.packet.RadiusResponse
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools
import org.cyberix.softwlc.hazelcast.radius.SessionAuthState
import org.cyberix.softwlc.pcrf.common.PcrfCommand
import org.cyberix.softwlc.pcrf.common.cisco.CiscoAvPairPrefix
import org.cyberix.softwlc.pcrf.common.cisco.CoaCmd
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode
import org.cyberix.softwlc.pcrf.vertx.radius.coa.BrasCoaHandler

class DisconnectHandler(private val eventBus: EventBus,
                        vertx: Vertx) : BrasCoaHandler(vertx) {

    override fun buildRequest(messageBody: JsonObject, logger: Logger): Any {
        val coa = DisconnectRequest()

        // mod hack cisco
        if (nas.isUseVrf) {

            // NAS-IP-Address and the VRF pair are added only on this branch, so a NAS without VRF
            // gets neither. The vrf value defaults to "1" when absent. A non-string vrf returns a
            // mandatoryParamNotFound JSON object before the session is even checked.
            coa.addAttribute(Attr_NASIPAddress(addr.hostAddress))
            messageBody.getValue(JsonMsgLabel.vrf.name, "1").let {
                when (it) {
                    is String -> coa.addAttribute(Attr_CiscoAVPair(CiscoAvPairPrefix.vrf.getMsg(it)))
                    else -> return PcrfJsonTools.toJsonObject(PcrfErrorCode.mandatoryParamNotFound, JsonMsgLabel.vrf.name)
                }
            }
        }

        (messageBody.getValue(JsonMsgLabel.session.name))
                .let {
                    when (it) {
                        is String -> {
                            coa.addAttribute(Attr_AcctSessionId(it))
                            // Calling-Station-Id is optional: when it is missing or not a string,
                            // the request is still built without it and only a warning is logged.
                            messageBody.getValue(JsonMsgLabel.callingstationid.name).let {
                                when (it) {
                                    is String -> coa.addAttribute(Attr_CallingStationId(it))
                                    else -> logger.warn("Calling-Station-Id attribute will not send {}. Request ", messageBody)
                                }
                            }
                        }
                        else -> return PcrfJsonTools.toJsonObject(PcrfErrorCode.mandatoryParamNotFound, JsonMsgLabel.session.name)
                    }
                }

        return coa
    }

    override fun processResponse(json: JsonObject,
                                 packet: RadiusResponse): PcrfErrorCode {

        val nas = addr.hostAddress
        val vrf = messageBody.getString(JsonMsgLabel.vrf.name, "1")
        val session = messageBody.getString(JsonMsgLabel.session.name)

        // Any response other than DisconnectNAK counts as a disconnect. For example, an ACK for
        // session "s1" with no vrf in the body appends the disconnected status with args s1, 1 and
        // the NAS address.
        val status = if (packet is DisconnectNAK) {
            logger.error(packet)
            PcrfErrorCode.notDisconnected.also{ PcrfJsonTools.appendStatus(json, it, session, vrf, nas)}
        }
        else {
            PcrfErrorCode.disconnected.also{ PcrfJsonTools.appendStatus(json, it, session, vrf, nas)
                val sessionMessage = JsonObject()
                        .put(JsonMsgLabel.command.name, PcrfCommand.updateSession.name)
                        .put(JsonMsgLabel.nas_ip.name, nas)
                        .put(JsonMsgLabel.vrf.name, vrf)
                        .put(JsonMsgLabel.session.name, session)
                val args = JsonObject()
                args.put(JsonMsgLabel.auth_status.name, SessionAuthState.DISCONNECTED.number)
                sessionMessage.put(JsonMsgLabel.args.name, args)

                // The message goes to the "update.session.verticle" address and no reply is
                // awaited, so the returned status does not depend on the update succeeding.
                eventBus.send("update.session.verticle", sessionMessage)
            }
        }
        return status
    }

    override fun postProcessException(exception: Exception) {
        if (exception is RadiusSecurityException) {
            val nasType = nas.type
            // An extra hint is logged only for a RadiusSecurityException from a NAS whose type is
            // non-null and starts with WEP or WOP; for other exceptions this override does
            // nothing.
            if (nasType != null && (nasType.startsWith("WEP") || nasType.startsWith("WOP"))) {
                logger.error("Possibility of a known issue with WEP/WOP version 1.9 generating wrong RADIUS Authenticator")
            }
        }
    }

    override fun fillResult(json: JsonObject, status: PcrfErrorCode) = when (status) {
        PcrfErrorCode.success, PcrfErrorCode.unknownCoaResponseStatus -> PcrfErrorCode.success

        PcrfErrorCode.disconnected, PcrfErrorCode.notDisconnected -> {
            val nas = addr.hostAddress
            val vrf = messageBody.getString(JsonMsgLabel.vrf.name, "1")
            val session = messageBody.getString(JsonMsgLabel.session.name)
            json.put(JsonMsgLabel.message.name, status.getMsg(null, session, vrf, nas))
            PcrfJsonTools.appendArgs(json, session, vrf, nas)
            PcrfErrorCode.success
        }

        else -> status
    }

    override val coaCmd get() = CoaCmd.disconnect

    override val defaultSuccess get() = PcrfErrorCode.disconnected
}
