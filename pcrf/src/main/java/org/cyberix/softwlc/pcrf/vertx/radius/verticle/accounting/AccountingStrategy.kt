package org.cyberix.softwlc.pcrf.vertx.radius.verticle.accounting

import io.vertx.core.json.JsonObject
import io.vertx.rxjava.core.eventbus.Message

/**
 * Handles one accounting message of AcctDbStoreVerticle and replies to it.
 */
interface AccountingStrategy {
    fun handle(accounting: Message<JsonObject>)
}
