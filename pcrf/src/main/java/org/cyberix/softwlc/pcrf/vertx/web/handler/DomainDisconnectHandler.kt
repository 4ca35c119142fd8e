/*
 * Validates the user_domain field of a JSON request body and then sends an accountDomainDisconnect
 * command to the "account.disconnect.verticle" event bus address. The verticle's reply, or its
 * failure, becomes the HTTP response. Each check sends an error response and returns at once, so
 * only a string accepted by DomainTools.isValidDomain reaches the bus.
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
import org.cyberix.softwlc.hazelcast.tools.DomainTools
import org.cyberix.softwlc.pcrf.common.PcrfCommand
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel.user_domain
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode

/**
 * Handler of the REST request that sends a domain disconnect command to the account disconnect verticle
 */
class DomainDisconnectHandler(private val vertx: Vertx,
                              private val coaDeliveryOptions: DeliveryOptions) : Handler<RoutingContext> {
    private val logger = LoggerFactory.getLogger(javaClass)
    override fun handle(context: RoutingContext) {
        val response = context.response()
        val body = runCatching { context.bodyAsJson }.getOrNull() // an empty or non-JSON body throws
        if (body == null) {
            PcrfJsonTools.sendErrorResponse(response, PcrfErrorCode.mandatoryParamNotFound, logger, user_domain.name)
            return
        }
        // getValue with a null default returns the raw value, so a missing key and an explicit
        // JSON null both end as mandatoryParamNotFound, and the type is checked on its own below.
        val domain = body.getValue(user_domain.name, null)
                ?: return PcrfJsonTools.sendErrorResponse(response, PcrfErrorCode.mandatoryParamNotFound, logger, user_domain.name)
        if (domain !is String)
            // For a body such as {"user_domain": 5}, the wrongType error carries the rejected
            // value 5.
            return PcrfJsonTools.sendErrorResponse(response, PcrfErrorCode.wrongType, logger, user_domain.name, domain)
        if (!DomainTools.isValidDomain(domain))
            return PcrfJsonTools.sendErrorResponse(response, PcrfErrorCode.invalidValue, logger, user_domain.name, domain)
        val command = JsonObject()
        command.put(JsonMsgLabel.command.name, PcrfCommand.accountDomainDisconnect.name)
        command.put(user_domain.name, domain)
        // The response for a valid domain is ended only inside this reply handler, and the send
        // uses the delivery options given to the constructor.
        vertx.eventBus().send<JsonObject>("account.disconnect.verticle", command, coaDeliveryOptions) { cmdr ->
            if (cmdr.succeeded())
                response.putHeader(HttpHeaders.CONTENT_TYPE, "application/json; charset=utf-8").end(cmdr.result().body().encode())
            else {
                // A failed send is turned into a JSON message, logged with its cause and returned
                // as the response body.
                val json = PcrfJsonTools.checkJsonMessage(cmdr.cause())
                logger.error(json.encode(), cmdr.cause())
                response.putHeader(HttpHeaders.CONTENT_TYPE, "application/json; charset=utf-8").end(json.encode())
            }
        }
    }
}
