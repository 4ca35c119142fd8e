/*
 * Route handler with no request parameters that sends a getLruVrfList command to the
 * bras.coa.executor.verticle.local event-bus address and writes the reply back as JSON.
 */
package org.cyberix.softwlc.pcrf.vertx.web.handlers;

import io.vertx.core.Vertx;
import io.vertx.core.http.HttpHeaders;
import io.vertx.core.http.HttpServerResponse;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools;
import org.cyberix.softwlc.pcrf.common.PcrfCommand;
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel;

/**
 * Получения информации о vrf для lru.
 * 
 *
 */
public class VrfLruHandler extends CyberixRoutingHandler {

	/**
	 * Конструктор.
	 * 
	 * @param vertx
	 *            {@link Vertx}
	 */
	public VrfLruHandler(Vertx vertx) {
		super(vertx);
	}

	/** {@inheritDoc} */
	@Override
	public void handle(RoutingContext event) {
		// Only the response is needed, because the command takes nothing from the request.
		HttpServerResponse response = event.response();
		JsonObject command = new JsonObject().put(JsonMsgLabel.command.name(), PcrfCommand.getLruVrfList.name());

		// A failed send is turned into a JSON body by PcrfJsonTools.checkJsonMessage, logged with
		// the cause, and still returned as the response body.
		vertx.eventBus().send("bras.coa.executor.verticle.local", command, cmdr -> {
			if (cmdr.succeeded()) {
				response.putHeader(HttpHeaders.CONTENT_TYPE, CyberixRoutingHandler.APPLICATION_JSON_UTF8)
						.end(((JsonObject) cmdr.result().body()).encode());
			} else {
				JsonObject json = PcrfJsonTools.checkJsonMessage(cmdr.cause());
				logger.error(json.encode(), cmdr.cause());
				response.putHeader(HttpHeaders.CONTENT_TYPE, CyberixRoutingHandler.APPLICATION_JSON_UTF8)
						.end(json.encode());
			}
		});
	}
}
