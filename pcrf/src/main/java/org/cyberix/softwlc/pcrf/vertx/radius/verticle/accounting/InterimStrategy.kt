package org.cyberix.softwlc.pcrf.vertx.radius.verticle.accounting

import io.vertx.core.json.JsonObject
import io.vertx.core.logging.LoggerFactory
import io.vertx.rxjava.core.eventbus.Message
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode

class InterimStrategy : AccountingStrategy {
    private val logger = LoggerFactory.getLogger(InterimStrategy::class.java)

    /**
     * Interim and any other non-Start/Stop records are not written either: the session keeps the
     * counters, and the Stop writes them.
     */
    override fun handle(accounting: Message<JsonObject>) {
        logger.debug("Success acct status {} to: {}", accounting.body().getValue(JsonMsgLabel.acct_status.name), accounting.body())
        PcrfJsonTools.replyRxOk(accounting, PcrfErrorCode.success)
    }
}
