/*
 * Handles an HTTP request whose JSON body must carry ssid_name and user_domain, and forwards an
 * SSID disconnect command for them over the Vert.x event bus. The body is parsed first, then each
 * field is checked for presence, then for String type, then against SSID_PATTERN or isValidDomain.
 * The first check that fails sends an error response and stops. When all checks pass, a command
 * object is sent to "account.disconnect.verticle" using coaDeliveryOptions. Its reply, or the
 * failure cause turned into JSON, is written back as the HTTP body.
 */
package org.cyberix.softwlc.pcrf.vertx.web.handler

import io.vertx.core.Handler
import io.vertx.core.Vertx
import io.vertx.core.eventbus.DeliveryOptions
import io.vertx.core.http.HttpHeaders
import io.vertx.core.json.JsonObject
import io.vertx.core.logging.Logger
import io.vertx.core.logging.LoggerFactory
import io.vertx.ext.web.RoutingContext

import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools.checkJsonMessage
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools.sendErrorResponse
import org.cyberix.softwlc.hazelcast.tools.DomainTools.isValidDomain
import org.cyberix.softwlc.pcrf.common.PcrfCommand
import org.cyberix.softwlc.pcrf.common.PcrfConst.SSID_PATTERN
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode

/**
 * Ssid disconnect handler. Processes SSID disconnect POST-requests, handles incoming request content and checks json message.
 *
 * Handler input message example:
 * {
 *      "user_domain":"pcrf"
 *      "ssid_name":"SSID_1"
 * }
 *
 * @param vertx vertx. Need to use eventBus communication
 * @param coaDeliveryOptions coa delivery options. Used for communication with other verticles
 *
 */

class SsidDisconnectHandler(
        private val vertx: Vertx,
        private val coaDeliveryOptions: DeliveryOptions
) : Handler<RoutingContext> {
    /**
     * Logger
     */
    val logger: Logger = LoggerFactory.getLogger(this.javaClass)


    /**
     * This method process the request
     * @param context routing context
     */
    override fun handle(context: RoutingContext) {

        // Forming request-response
        val response = context.response()

        // try get json message
        runCatching { context.getBodyAsJson() }.getOrNull()?.let { body -> // an empty or non-JSON body throws
            body.getValue(JsonMsgLabel.ssid_name.name, null)?.let { ssid_name ->

                body.getValue(JsonMsgLabel.user_domain.name, null)?.let { user_domain ->
                    when {
                        // The branches are tried in order and only the first that matches answers,
                        // so {"ssid_name":5,"user_domain":7} reports a wrongType error for
                        // ssid_name only.
                        ssid_name !is String ->
                            // Return with bad request
                            sendErrorResponse(response, PcrfErrorCode.wrongType, logger, JsonMsgLabel.ssid_name.name, ssid_name)
                        // Both type checks come before the pattern and domain checks, which need
                        // String values; in the later branches the values are smart-cast to
                        // String.
                        user_domain !is String ->
                            sendErrorResponse(response, PcrfErrorCode.wrongType, logger, JsonMsgLabel.user_domain.name, user_domain)
                        // matches() requires the whole ssid_name to fit SSID_PATTERN, not just
                        // part of it.
                        !SSID_PATTERN.matcher(ssid_name).matches() ->
                            sendErrorResponse(response, PcrfErrorCode.invalidValue, logger, JsonMsgLabel.ssid_name.name, ssid_name)
                        !isValidDomain(user_domain) ->
                            sendErrorResponse(response, PcrfErrorCode.invalidValue, logger, JsonMsgLabel.user_domain.name, user_domain)
                        else -> {
                            // Forward the disconnect command to the account disconnect verticle and relay its reply
                            vertx.eventBus().send<JsonObject>("account.disconnect.verticle", JsonObject().apply {
                                // The command name tells the receiving verticle which operation to
                                // run on the two validated values that follow.
                                put(JsonMsgLabel.command.name, PcrfCommand.accountSsidDisconnect.name)
                                put(JsonMsgLabel.ssid_name.name, ssid_name)
                                put(JsonMsgLabel.user_domain.name, user_domain)
                            }, coaDeliveryOptions){ cmdr ->
                                if(cmdr.succeeded()){
                                    // On success the reply body is re-encoded and sent to the
                                    // client unchanged.
                                    response.putHeader(HttpHeaders.CONTENT_TYPE, "application/json; charset=utf-8").end(cmdr.result().body().encode())
                                } else{
                                    // A failed send, such as a reply timeout under the delivery
                                    // options, is turned into a JSON status object by
                                    // checkJsonMessage.
                                    val jsonReply = checkJsonMessage(cmdr.cause())
                                    // Logs the JSON status along with the original cause, keeping
                                    // its stack trace.
                                    logger.error(jsonReply.encode(), cmdr.cause())
                                    // The failure is still answered with a JSON body, and no
                                    // status code is set here, so the response keeps the default
                                    // HTTP status.
                                    response.putHeader(HttpHeaders.CONTENT_TYPE, "application/json; charset=utf-8").end(jsonReply.encode())
                                }
                            } ?: sendErrorResponse(response, PcrfErrorCode.mandatoryParamNotFound, logger, JsonMsgLabel.user_domain.name)
                        }
                    }
                } ?: sendErrorResponse(response, PcrfErrorCode.mandatoryParamNotFound, logger, JsonMsgLabel.user_domain.name)
            } ?: sendErrorResponse(response, PcrfErrorCode.mandatoryParamNotFound, logger, JsonMsgLabel.ssid_name.name)
        } ?: sendErrorResponse(response, PcrfErrorCode.incompletePacket, logger, "SSID and domain")
    }
}
