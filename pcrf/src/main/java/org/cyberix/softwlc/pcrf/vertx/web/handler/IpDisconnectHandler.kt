/*
 * Validates the framedipaddress field of a JSON request body and sends an accountIpDisconnect
 * command to the "account.disconnect.verticle" event bus address. The verticle's reply, or its
 * failure, is written as the HTTP response. Checks run in order: presence, then string type, then
 * MacUtils.isValidIp. Each failed check sends one error response through PcrfJsonTools, and the
 * nested else branches keep later steps from running.
 */
package org.cyberix.softwlc.pcrf.vertx.web.handler

import io.vertx.core.Handler
import io.vertx.core.Vertx
import io.vertx.core.eventbus.DeliveryOptions
import io.vertx.core.http.HttpHeaders
import io.vertx.core.json.JsonObject
import io.vertx.core.logging.LoggerFactory
import io.vertx.ext.web.RoutingContext

import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools
import org.cyberix.softwlc.pcrf.common.PcrfCommand
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel.framedipaddress
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode
import org.cyberix.softwlc.pcrf.vertx.tools.MacUtils

/**
 * Handler of the REST request that sends an IP disconnect command to the account disconnect verticle
 */
class IpDisconnectHandler(private val vertx: Vertx,
                          private val coaDeliveryOptions: DeliveryOptions) : Handler<RoutingContext> {
    private val logger = LoggerFactory.getLogger(javaClass)
    override fun handle(context: RoutingContext) {
        val response = context.response()
        val body = runCatching { context.bodyAsJson }.getOrNull() // an empty or non-JSON body throws
        if (body == null) {
            PcrfJsonTools.sendErrorResponse(response, PcrfErrorCode.mandatoryParamNotFound, logger, framedipaddress.name)
            return
        }
        // A missing key and a JSON null both give null here, and so the same
        // mandatoryParamNotFound error.
        val ip = body.getValue(framedipaddress.name, null)
        if (ip == null) PcrfJsonTools.sendErrorResponse(response, PcrfErrorCode.mandatoryParamNotFound, logger, framedipaddress.name)
        else {
            // A non-string value such as 10 is passed as it is into the wrongType error.
            if (ip !is String) PcrfJsonTools.sendErrorResponse(response, PcrfErrorCode.wrongType, logger, framedipaddress.name, ip)
            else {
                // Only a string accepted by MacUtils.isValidIp gets past this step, and the
                // rejected string is passed into the invalidValue error.
                if (!MacUtils.isValidIp(ip))
                    PcrfJsonTools.sendErrorResponse(response, PcrfErrorCode.invalidValue, logger, framedipaddress.name, ip)
                else {
                    val command = JsonObject()
                    command.put(JsonMsgLabel.command.name, PcrfCommand.accountIpDisconnect.name)
                    command.put(framedipaddress.name, ip)
                    // The success response is written only inside this reply handler, so the HTTP
                    // request stays open until the verticle answers or the send fails under the
                    // given delivery options.
                    vertx.eventBus().send<JsonObject>("account.disconnect.verticle", command, coaDeliveryOptions) { cmdr ->
                        if (cmdr.succeeded()) response.putHeader(HttpHeaders.CONTENT_TYPE, "application/json; charset=utf-8").end(cmdr.result().body().encode())
                        else {
                            // A failed send is turned into a JSON message, logged with its cause
                            // and returned as the body.
                            val json = PcrfJsonTools.checkJsonMessage(cmdr.cause())
                            logger.error(json.encode(), cmdr.cause())
                            response.putHeader(HttpHeaders.CONTENT_TYPE, "application/json; charset=utf-8").end(json.encode())
                        }
                    }
                }
            }
        }
    }
}
