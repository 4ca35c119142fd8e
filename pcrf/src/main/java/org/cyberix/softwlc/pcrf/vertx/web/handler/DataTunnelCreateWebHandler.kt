/*
 * Handles an HTTP request to add a route to a subscriber by sending a personal dataTunnelCreate
 * change-of-authorization command to bras.coa.executor.verticle with the delivery options given at
 * construction. The access point address and NAS address are taken from the request parameters and
 * are both mandatory; no JSON body is read. The executor's reply is passed to
 * HandlerUtilities.sendResponse together with the command, and a failed or timed-out send is
 * answered with a JSON error built from its cause.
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
import org.cyberix.softwlc.pcrf.common.cisco.CoaCmd
import org.cyberix.softwlc.pcrf.common.cisco.CoaType
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.vertx.web.handler.util.HandlerUtilities

/**
 * Класс для обратоки сообщения на добавление маршрута до абонента
 */
class DataTunnelCreateWebHandler(
        private val vertx: Vertx,
        private val coaDeliveryOptions: DeliveryOptions
) : Handler<RoutingContext> {
    private val PARS_DATA_TUNNEL_CREATE = arrayOf(
            JsonMsgLabel.ap_ip.name,
            JsonMsgLabel.nas_ip.name
    )
    /**
     * Both parameters are required, so the mandatory set is the whole list.
     */
    private val PARS_DATA_TUNNEL_CREATE_MANDATORY = PARS_DATA_TUNNEL_CREATE.toSet()

    private val logger = LoggerFactory.getLogger(this.javaClass)

    override fun handle(context: RoutingContext) {
        val request = context.request()
        val response = context.response()

        val command = JsonObject().put(JsonMsgLabel.command.name, PcrfCommand.sendBrasCoa.name)
                .put(JsonMsgLabel.subCommand.name, CoaCmd.dataTunnelCreate.name)
                .put(JsonMsgLabel.coa_type.name, CoaType.PERSONAL.name)

        //check parameters
        if (!HandlerUtilities.takeParametersFromRequest(command, request,
                PARS_DATA_TUNNEL_CREATE, PARS_DATA_TUNNEL_CREATE_MANDATORY, response)) {
            // Nothing is sent to the executor when the parameter check fails.
            return
        }

        vertx.eventBus().send<JsonObject>("bras.coa.executor.verticle", command, coaDeliveryOptions) {
            if (it.succeeded()) {
                HandlerUtilities.sendResponse(response, it.result().body(), command)
            } else {
                // checkJsonMessage turns the failure cause into the JSON returned to the client;
                // the same JSON is logged with the cause.
                val json = PcrfJsonTools.checkJsonMessage(it.cause())
                logger.error(json.encode(), it.cause())
                response.putHeader(HttpHeaders.CONTENT_TYPE, "application/json")
                        .end(json.encode())
            }
        }
    }
}
