/*
 * Handles an accounting Start message by logging its body at debug level and replying on the same
 * event-bus message with PcrfErrorCode.success.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle.accounting

import io.vertx.core.json.JsonObject
import io.vertx.core.logging.LoggerFactory
import io.vertx.rxjava.core.eventbus.Message
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode

class StartStrategy : AccountingStrategy {
    private val logger = LoggerFactory.getLogger(StartStrategy::class.java)

    override fun handle(accounting: Message<JsonObject>) {
        logger.debug("Success Start to: {}", accounting.body())
        // The body is never inspected, so every Start payload gets a success reply.
        PcrfJsonTools.replyRxOk(accounting, PcrfErrorCode.success)
    }
}
