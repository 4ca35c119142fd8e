/*
 * Serves HTTP requests for the list of base-station cells. handle puts a getCellList command
 * together with any offset and limit parameters, sends it to generic.ap.registrar.verticle.caches
 * and writes the reply body back as UTF-8 JSON. When the send fails, the JSON derived from the
 * failure cause is written instead and the cause is logged.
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
 * Класс для обработки запроса на получение списка сот базовых станций
 */
class CellListHandler(vertx: Vertx) : CyberixRoutingHandler(vertx) {
    private val PARS_CELL_LIST = arrayOf(
            JsonMsgLabel.offset.name,
            JsonMsgLabel.limit.name
    )

    override fun handle(context: RoutingContext) {
        val request = context.request()
        val response = context.response()

        val command = JsonObject().put(JsonMsgLabel.command.name, PcrfCommand.getCellList)

        //check parameters
        if (!HandlerUtilities.takeParametersFromRequest(command, request, PARS_CELL_LIST, null, response)) {
            return
        }
        // Paging values become integers: "0" turns into 0, while a non-numeric value like "ten" is
        // removed, so the registrar sees either an integer or no key.
        PARS_CELL_LIST.forEach { n -> command.getString(n)?.let { v -> v.toIntOrNull()?.let { command.put(n, it) } ?: command.remove(n) } }

        vertx.eventBus().send<JsonObject>("generic.ap.registrar.verticle.caches", command) {
            if (it.succeeded()) {
                response.putHeader(HttpHeaders.CONTENT_TYPE, "application/json; charset=utf-8")
                        .end(it.result().body().encode())
            } else {
                val json = PcrfJsonTools.checkJsonMessage(it.cause())
                logger.error(json.encode(), it.cause())
                response.putHeader(HttpHeaders.CONTENT_TYPE, "application/json; charset=utf-8")
                        .end(json.encode())
            }
        }
    }
}
