package org.cyberix.softwlc.pcrf.vertx.radius.verticle.macauth

import net.cyrevia.packet.AccessAccept
import net.cyrevia.packet.AccessReject
import net.cyrevia.packet.AccountingRequest
import net.cyrevia.packet.AccountingResponse
import net.cyrevia.packet.CoAACK
import net.cyrevia.packet.CoANAK
import net.cyrevia.packet.CoARequest
import net.cyrevia.packet.RadiusPacket
import net.cyrevia.packet.RadiusResponse

interface GenerateResponsePackets {
    /**
     * Создание пакета отрицания.
     */
    fun createRejectPacket(pack: RadiusPacket): RadiusResponse {
        // The reply type mirrors the request type. RADIUS accounting has no negative reply, so
        // accounting gets an AccountingResponse either way. Anything that is not accounting or CoA
        // is answered as an Access request.
        val packet: RadiusResponse = when (pack) {
            is AccountingRequest -> AccountingResponse()
            is CoARequest        -> CoANAK()
            else                 -> AccessReject()
        }
        // The client matches a reply to its request by this identifier.
        packet.identifier = pack.identifier

        return packet
    }

    /**
     * Создание пакета одобрения.
     */
    fun createAcceptPacket(request: RadiusPacket): RadiusResponse {
        val packet: RadiusResponse = when (request) {
            is AccountingRequest -> AccountingResponse()
            is CoARequest        -> CoAACK()
            else                 -> AccessAccept()
        }
        packet.identifier = request.identifier

        return packet
    }
}
