/*
 * Maps an incoming RADIUS request to its reply type and copies the request identifier into the
 * reply. These are default methods, so any implementer, such as MacAuthValidation, inherits them.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle.macauth

import net.jradius.packet.AccessAccept
import net.jradius.packet.AccessReject
import net.jradius.packet.AccountingRequest
import net.jradius.packet.AccountingResponse
import net.jradius.packet.CoAACK
import net.jradius.packet.CoANAK
import net.jradius.packet.CoARequest
import net.jradius.packet.RadiusPacket
import net.jradius.packet.RadiusResponse

interface GenerateResponsePackets {
    /**
     * Создание пакета отрицания.
     */
    fun createRejectPacket(pack: RadiusPacket): RadiusResponse {
        // Accounting requests get an AccountingResponse here, just as in createAcceptPacket. CoA
        // gets CoANAK, and every other packet gets AccessReject.
        val packet: RadiusResponse = when (pack) {
            is AccountingRequest -> AccountingResponse()
            is CoARequest        -> CoANAK()
            else                 -> AccessReject()
        }
        // Copying the identifier lets the RADIUS client match this reply to its request.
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
