package org.cyberix.softwlc.pcrf.vertx.radius.verticle.macauth

import io.vertx.core.Future
import io.vertx.core.json.JsonArray
import io.vertx.core.json.JsonObject
import org.cyberix.softwlc.pcrf.vertx.radius.AuthResult

/**
 * Checks rows (attribute, op, value) of a RADIUS check profile against a request and completes
 * the future with the first result other than contin, or contin.
 */
interface RadiusRuleInter {
    fun checkProfileFuture(attrs: List<JsonArray>, request: JsonObject, future: Future<AuthResult>)
}
