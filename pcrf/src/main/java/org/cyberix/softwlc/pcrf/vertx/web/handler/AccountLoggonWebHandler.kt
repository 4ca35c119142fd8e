/*
 * Handles an HTTP request to log a subscriber account in by sending a personal accountLoggon
 * change-of-authorization command to bras.coa.executor.verticle. The body must be JSON carrying
 * session, user name, password, vrf, domain and NAS address, all of them mandatory; they are
 * copied into the command next to command, subCommand and coa_type. The executor's reply goes to
 * the client through HandlerUtilities.sendResponse. An unparsable or absent body and a failed send
 * each end the response with a JSON error.
 */
package org.cyberix.softwlc.pcrf.vertx.web.handler

import io.vertx.core.Vertx
import io.vertx.core.eventbus.DeliveryOptions
import io.vertx.core.http.HttpHeaders
import io.vertx.core.json.JsonObject
import io.vertx.core.logging.LoggerFactory
import io.vertx.ext.web.RoutingContext
import io.vertx.core.Handler
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools
import org.cyberix.softwlc.pcrf.common.PcrfCommand
import org.cyberix.softwlc.pcrf.common.cisco.CoaCmd
import org.cyberix.softwlc.pcrf.common.cisco.CoaType
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode
import org.cyberix.softwlc.pcrf.vertx.web.handler.util.HandlerUtilities

/**
 * Класс для обратоки сообщения на аутентификацию абонента
 */
class AccountLoggonWebHandler(
        private val vertx: Vertx,
        private val coaDeliveryOptions: DeliveryOptions
) : Handler<RoutingContext> {
    private val PARS_ACCOUNT_LOGGON = arrayOf(
            JsonMsgLabel.session.name,
            JsonMsgLabel.user_name.name,
            JsonMsgLabel.user_password.name,
            JsonMsgLabel.vrf.name,
            JsonMsgLabel.domain.name,
            JsonMsgLabel.nas_ip.name
    )
    /**
     * Every listed parameter is mandatory, so the same names serve as both the list and the
     * required set.
     */
    private val PARS_ACCOUNT_LOGGON_MANDATORY = PARS_ACCOUNT_LOGGON.toSet()

    private val logger = LoggerFactory.getLogger(this.javaClass)

    override fun handle(context: RoutingContext) {
        val response = context.response()

        val command = JsonObject().put(JsonMsgLabel.command.name, PcrfCommand.sendBrasCoa.name)
                .put(JsonMsgLabel.subCommand.name, CoaCmd.accountLoggon.name)
                .put(JsonMsgLabel.coa_type.name, CoaType.PERSONAL.name)

        //check body
        try {
            // Read only to see whether parsing throws; a body that is not valid JSON ends here
            // with receivedNonJsonBody.
            context.bodyAsJson
        } catch (ignore: Exception) {
            //send error to client
            val json = PcrfJsonTools.errorToJson(null, PcrfErrorCode.receivedNonJsonBody)
            logger.error(json.encode())
            response.putHeader(HttpHeaders.CONTENT_TYPE, "application/json")
                    .end(json.encode())
            return
        }

        //check parameters and body
        context.bodyAsJson
                ?.also {
                    // Because also is inline, the return below leaves handle itself, and the
                    // command is never sent.
                    if (!HandlerUtilities.takeParametersFromRequest(command, it,
                            PARS_ACCOUNT_LOGGON, PARS_ACCOUNT_LOGGON_MANDATORY, response)) {
                        return
                    }
                }
                ?.takeIf {
                    // takeIf runs this block only for its side effect: the return after the send
                    // leaves handle, so control reaches the code below only when bodyAsJson
                    // returned null.
                    vertx.eventBus().send<JsonObject>("bras.coa.executor.verticle", command, coaDeliveryOptions) {
                        if (it.succeeded()) {
                            // sendResponse also gets the command, which holds the client's
                            // parameters as well as the result body.
                            HandlerUtilities.sendResponse(response, it.result().body(), command)
                        } else {
                            val json = PcrfJsonTools.checkJsonMessage(it.cause())
                            logger.error(json.encode(), it.cause())
                            response.putHeader(HttpHeaders.CONTENT_TYPE, "application/json")
                                    .end(json.encode())
                        }
                    }
                    //request sent, the reply is handled by the callback
                    return
                }

        //send error to client
        val json = PcrfJsonTools.errorToJson(null, PcrfErrorCode.receivedNonJsonBody)
        // Reached only for a null JSON body, which is answered the same way as a non-JSON one.
        logger.error(json.encode())
        response.putHeader(HttpHeaders.CONTENT_TYPE, "application/json")
                .end(json.encode())
    }
}
