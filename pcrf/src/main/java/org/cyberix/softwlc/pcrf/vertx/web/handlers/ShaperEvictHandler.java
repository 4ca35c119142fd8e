/*
 * Route handler that reads the required name request parameter and forwards a shaperEvictLocal
 * command with that name to the shaper.verticle.local event-bus address. It writes the reply back
 * as JSON. A missing or empty name is answered at once with a 404 mandatoryParamNotFound error
 * naming the parameter, and nothing is sent on the bus.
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
 * Удалению существующих правил шейпирования.
 * 
 *
 */
public class ShaperEvictHandler extends CyberixRoutingHandler {

	/**
	 * Конструктор.
	 * 
	 * @param vertx
	 *            {@link Vertx}
	 */
	public ShaperEvictHandler(Vertx vertx) {
		super(vertx);
	}

	/** {@inheritDoc} */
	@Override
	public void handle(RoutingContext event) {
		HttpServerRequest request = event.request();
		HttpServerResponse response = event.response();
		JsonObject command = new JsonObject().put(JsonMsgLabel.command.name(), PcrfCommand.shaperEvictLocal.name());
		String name = request.getParam(JsonMsgLabel.name.name());

		if (name == null || name.isEmpty()) {
			responseError(response, HttpResponseStatus.NOT_FOUND, PcrfErrorCode.mandatoryParamNotFound, null,
					JsonMsgLabel.name.name());
			// Return here because responseError has already ended the response, and a second end
			// would fail.
			return;
		}

		command.put(JsonMsgLabel.name.name(), name);

		// On success the reply body is cast to JsonObject and encoded as the response. On failure
		// PcrfJsonTools.checkJsonMessage turns the cause into a JSON body, which is logged with
		// the cause and then written back with the JSON content type.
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
