/*
 * Route handler that reads the required name request parameter, sends a shaperGet command carrying
 * it to the shaper.verticle.local event-bus address, and returns the reply as JSON. An absent or
 * empty name gets a 404 response with the mandatoryParamNotFound code, and the bus is never
 * called.
 */
package org.cyberix.softwlc.pcrf.vertx.web.handlers;

import io.netty.handler.codec.http.HttpResponseStatus;
import io.vertx.core.Vertx;
import io.vertx.core.http.HttpHeaders;
import io.vertx.core.http.HttpServerRequest;
import io.vertx.core.http.HttpServerResponse;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools;
import org.cyberix.softwlc.pcrf.common.PcrfCommand;
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel;
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode;

/**
 * Получения правил из шейпера.
 * 
 *
 */
public class ShaperGetHandler extends CyberixRoutingHandler {

	/**
	 * Конструктор.
	 * 
	 * @param vertx
	 *            {@link Vertx}
	 */
	public ShaperGetHandler(Vertx vertx) {
		super(vertx);
	}

	/** {@inheritDoc} */
	@Override
	public void handle(RoutingContext event) {
		HttpServerRequest request = event.request();
		HttpServerResponse response = event.response();
		JsonObject command = new JsonObject().put(JsonMsgLabel.command.name(), PcrfCommand.shaperGet.name());
		String name = request.getParam(JsonMsgLabel.name.name());

		if (name == null || name.isEmpty()) {
			responseError(response, HttpResponseStatus.NOT_FOUND, PcrfErrorCode.mandatoryParamNotFound, null,
					JsonMsgLabel.name.name());
			// responseError has already ended the response, so handling must stop here.
			return;
		}

		command.put(JsonMsgLabel.name.name(), name);

		// A successful reply body must be a JsonObject, since it is cast before encoding. A failed
		// send has its cause converted by PcrfJsonTools.checkJsonMessage into a JSON body, which
		// is logged along with the cause and sent as the response.
		vertx.eventBus().send("shaper.verticle.local", command, cmdr -> {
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
