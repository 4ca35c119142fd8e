/*
 * Route handler that looks up one entry by the required name request parameter by sending a getVrf
 * command to the bras.coa.executor.verticle.local event-bus address, and writes the reply as JSON.
 * When name is missing or empty it replies 404 with mandatoryParamNotFound and sends nothing on
 * the bus.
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
 * Получения информации о vrf.
 * 
 *
 */
public class VrfGetHandler extends CyberixRoutingHandler {

	/**
	 * Конструктор.
	 * 
	 * @param vertx
	 *            {@link Vertx}
	 */
	public VrfGetHandler(Vertx vertx) {
		super(vertx);
	}

	/** {@inheritDoc} */
	@Override
	public void handle(RoutingContext event) {
		HttpServerRequest request = event.request();
		HttpServerResponse response = event.response();
		JsonObject command = new JsonObject().put(JsonMsgLabel.command.name(), PcrfCommand.getVrf.name());
		String name = request.getParam(JsonMsgLabel.name.name());

		if (name == null || name.isEmpty()) {
			responseError(response, HttpResponseStatus.NOT_FOUND, PcrfErrorCode.mandatoryParamNotFound, null,
					JsonMsgLabel.name.name());
			// Stop here, because responseError has already ended the response.
			return;
		}

		command.put(JsonMsgLabel.name.name(), name);

		// A successful reply is cast to JsonObject and written as is. A failure's cause goes
		// through PcrfJsonTools.checkJsonMessage to become a JSON body, which is logged together
		// with the cause and then written back with the JSON content type.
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
