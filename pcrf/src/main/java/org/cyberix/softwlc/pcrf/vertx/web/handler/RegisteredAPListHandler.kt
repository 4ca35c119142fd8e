/*
 * Builds a getRegisteredAPList command from the optional offset and limit request parameters and
 * converts them to integers. It sends the command to the "generic.ap.registrar.verticle.caches"
 * address and returns the reply, or the failure, as JSON. The vertx instance and the logger come
 * from CyberixRoutingHandler.
 */
package org.cyberix.softwlc.pcrf.vertx.web.handler

import io.vertx.core.Vertx
import io.vertx.core.http.HttpHeaders
import io.vertx.core.json.JsonObject
import io.vertx.ext.web.RoutingContext

import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools
import org.cyberix.softwlc.pcrf.common.PcrfCommand
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.vertx.web.handler.util.HandlerUtilities
import org.cyberix.softwlc.pcrf.vertx.web.handlers.CyberixRoutingHandler

/**
 * Handler for processing of web request to get the list of registered AP
 */
class RegisteredAPListHandler(vertx: Vertx) : CyberixRoutingHandler(vertx) {
    private val PARS_REGISTERED_LIST = arrayOf(JsonMsgLabel.offset.name, JsonMsgLabel.limit.name)

    override fun handle(context: RoutingContext) {
        val request = context.request()
        val response = context.response()
        val command = JsonObject().put(JsonMsgLabel.command.name, PcrfCommand.getRegisteredAPList)
        // No mandatory set is passed, so both parameters are optional, and a false result ends
        // handling here.
        if (!HandlerUtilities.takeParametersFromRequest(command, request, PARS_REGISTERED_LIST, null, response))
            return
        // For example, offset "20" becomes the integer 20, limit "ten" is removed, and a parameter
        // that is absent stays absent.
        PARS_REGISTERED_LIST.forEach { n -> command.getString(n)?.let { v -> v.toIntOrNull()?.let { command.put(n, it) } ?: command.remove(n) } }

        // No delivery options are given, so the event bus defaults apply to this send.
        vertx.eventBus().send<JsonObject>("generic.ap.registrar.verticle.caches", command) {
            if(it.succeeded())
                response.putHeader(HttpHeaders.CONTENT_TYPE, "application/json; charset=utf-8").end(it.result().body().encode())
            else {
                val json = PcrfJsonTools.checkJsonMessage(it.cause())
                logger.error(json.encode(), it.cause())
                response.putHeader(HttpHeaders.CONTENT_TYPE, "application/json; charset=utf-8").end(json.encode())
            }
        }
    }


}
