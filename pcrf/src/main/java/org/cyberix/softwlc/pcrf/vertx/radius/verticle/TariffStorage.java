/*
 * Asynchronous lookups keyed by user name and domain. Each lookup delivers a tariff JSON object, a
 * TariffWithAttributes or an integer user state through a Vert.x handler.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle;

import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.json.JsonObject;

public interface TariffStorage {

    void getTariff(String userName, String domain, Handler<AsyncResult<JsonObject>> handler);

    void getTariffWithAttributes(String userName, String domain, Handler<AsyncResult<TariffWithAttributes>> handler);

    void getUserState(String userName, String domain, Handler<AsyncResult<Integer>> handler);

}
