/*
 * Turns the nas_ip, session and vrf request parameters into a PERSONAL sessionQuery CoA command
 * under sendBrasCoa. It sends that command to the "bras.coa.executor.verticle" address. A
 * successful reply goes, together with the command that was sent, to
 * HandlerUtilities.sendResponse. A failure is logged and returned as JSON.
 */
package org.cyberix.softwlc.pcrf.vertx.web.handler

import io.vertx.core.Handler
import io.vertx.core.Vertx
import io.vertx.core.eventbus.DeliveryOptions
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
 * Handler of the REST request that sends a session query CoA to the BRAS CoA executor verticle
 */
class SessionQueryWebHandler(private val vertx: Vertx,
                             private val coaDeliveryOptions: DeliveryOptions) : Handler<RoutingContext> {
    private val PARS_SESSION_QUERY = arrayOf(JsonMsgLabel.nas_ip.name,
            JsonMsgLabel.session.name, JsonMsgLabel.vrf.name)
    /**
     * The required set is the whole parameter list, so all three parameters are mandatory.
     */
    private val PARS_SESSION_QUERY_MANDATORY = PARS_SESSION_QUERY.toSet()
    private val logger = LoggerFactory.getLogger(javaClass)

    override fun handle(context: RoutingContext) {
        val request = context.request()
        val response = context.response()
        val command = JsonObject()
                .put(JsonMsgLabel.command.name, PcrfCommand.sendBrasCoa.name)
                .put(JsonMsgLabel.subCommand.name, CoaCmd.sessionQuery.name)
                .put(JsonMsgLabel.coa_type.name, CoaType.PERSONAL)
        // The command is given to takeParametersFromRequest to be filled from the request, and a
        // false result stops handling before anything is sent on the bus.
        if (!HandlerUtilities.takeParametersFromRequest(command, request, PARS_SESSION_QUERY, PARS_SESSION_QUERY_MANDATORY, response)) return

        vertx.eventBus().send<JsonObject>("bras.coa.executor.verticle", command, coaDeliveryOptions) {
            if (it.succeeded())
                HandlerUtilities.sendResponse(response, it.result().body(), command)
            else {
                val json = PcrfJsonTools.checkJsonMessage(it.cause())
                logger.error(json.encode(), it.cause())
                // The error path sets a plain application/json Content-Type without the charset
                // used by the other handlers.
                response.putHeader("Content-Type", "application/json").end(json.encode())
            }
        }
    }
}
