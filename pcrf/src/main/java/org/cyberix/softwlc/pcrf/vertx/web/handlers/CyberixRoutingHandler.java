/*
 * Base for HTTP route handlers that keeps the Vertx instance for event-bus calls and a logger, and
 * gives subclasses one way to answer with a JSON error body. responseError builds that body with
 * PcrfJsonTools.appendStatus, sets the given HTTP status and the JSON content type, and ends the
 * response. It then logs the message built from the error code and its arguments, with the
 * throwable when one is given.
 */
package org.cyberix.softwlc.pcrf.vertx.web.handlers;

import io.netty.handler.codec.http.HttpResponseStatus;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.http.HttpHeaders;
import io.vertx.core.http.HttpServerResponse;
import io.vertx.core.json.JsonObject;
import io.vertx.core.logging.Logger;
import io.vertx.core.logging.LoggerFactory;
import io.vertx.ext.web.RoutingContext;

import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools;
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode;

/**
 * Абстрактный обработчик.
 * 
 */
public abstract class CyberixRoutingHandler implements Handler<RoutingContext> {

	public static final String APPLICATION_JSON_UTF8 = "application/json; charset=utf-8";
	protected final Vertx vertx;
	protected final Logger logger;

	/**
	 * Конструтор.
	 */
	public CyberixRoutingHandler(Vertx vertx) {
		this.vertx = vertx;
		// The logger is named after this base class rather than getClass(), so every subclass logs
		// under the same name.
		logger = LoggerFactory.getLogger(CyberixRoutingHandler.class);
	}

	/**
	 * Формирует ответ.
	 *
	 * @param response {@link HttpServerResponse}
	 * @param status {@link HttpResponseStatus}
	 * @param code {@link PcrfErrorCode}
	 * @param e {@link Throwable}
	 * @param args {@link Object[]}
	 */
	protected void responseError(HttpServerResponse response, HttpResponseStatus status, PcrfErrorCode code, Throwable e,
			Object... args) {

		JsonObject reply = new JsonObject();
		PcrfJsonTools.appendStatus(reply, code, args);
		response.setStatusCode(status.code()).putHeader(HttpHeaders.CONTENT_TYPE,
				APPLICATION_JSON_UTF8).end(reply.encode());
		
		if(e != null) {
			logger.error(code.getMsg(null, args), e);
		} else {
			logger.error(code.getMsg(null, args));
		}
	}
}
