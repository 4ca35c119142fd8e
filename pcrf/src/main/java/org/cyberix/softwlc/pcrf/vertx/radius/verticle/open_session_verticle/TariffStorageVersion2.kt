/*
 * Asynchronous lookups of user state and of tariffs by name and domain, whose results arrive
 * through a Vert.x Future or AsyncResult handler rather than as return values.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle.open_session_verticle

import io.vertx.core.AsyncResult
import io.vertx.core.Future
import io.vertx.core.Handler
import io.vertx.core.json.JsonObject

import org.cyberix.softwlc.pcrf.vertx.radius.verticle.TariffWithAttributes

interface TariffStorageVersion2 {
    fun getUserState(user: String, domain: String, future: Future<Int>)

    fun getTariff(name: String?, domain: String?, tariffHandler: Handler<AsyncResult<JsonObject>>)
    fun getTariffWithAttributes(name: String, domain: String, tariffHandler: Handler<AsyncResult<TariffWithAttributes>>)
}
