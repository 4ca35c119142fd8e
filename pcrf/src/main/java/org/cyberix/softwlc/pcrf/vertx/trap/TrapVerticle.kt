/*
 * Answers event-bus commands sent to the address trap.verticle.cmd. start registers a consumer and
 * completes the start future only once registration is reported, so deployment fails if the
 * consumer cannot be opened. processMessage reads the command field and routes trapApExists to a
 * handler that forwards the trap's data to subnets.verticle as a checkMacSubnet request, then
 * relays the answer to the original sender. Any other command is failed.
 */
package org.cyberix.softwlc.pcrf.vertx.trap

import io.vertx.core.AbstractVerticle
import io.vertx.core.Future
import io.vertx.core.eventbus.Message
import io.vertx.core.json.JsonObject
import io.vertx.core.logging.LoggerFactory
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools
import org.cyberix.softwlc.pcrf.common.PcrfCommand
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode

class TrapVerticle : AbstractVerticle() {

    private val logger = LoggerFactory.getLogger(TrapVerticle::class.java)

    override fun start(startFuture: Future<Void>) {

        val eventBus = vertx.eventBus()
        // Every incoming message is handed to processMessage; the reply is made later, inside the
        // chosen branch, not here.
        eventBus.consumer<JsonObject>("trap.verticle.cmd") { message ->
            processMessage(message)
        }.completionHandler { event ->
            if (event.succeeded()) {
                logger.error("Started. Version: {}", this.javaClass.`package`.implementationVersion)
                startFuture.complete()
            } else {
                logger.error("Error while open consumer {}", event.cause(), "trap.verticle.cmd")
                startFuture.fail(event.cause())
            }
        }

    }

    private fun processMessage(message: Message<JsonObject>) {
        val request = message.body()
        val commandStr = request.getString(JsonMsgLabel.command.name)

        // The match is on enum names, so a message with no command field (null) falls to the else
        // branch.
        when (commandStr) {
            PcrfCommand.trapApExists.name -> trapApExists(message)
            else -> {
                val reply = JsonObject()
                PcrfJsonTools.appendStatus(reply, PcrfErrorCode.unexpectedCommand, commandStr, "trap.verticle.cmd")
                logger.error(reply.encodePrettily())
                // The failure code is the numeric code of unexpectedCommand and the failure
                // message is the compact JSON status, so the sender gets both.
                message.fail(PcrfErrorCode.unexpectedCommand.code, reply.encode())
            }
        }
    }

    private fun trapApExists(message: Message<JsonObject>) {
        // A null body or a missing data object yields an empty object, and the forwarded request
        // then carries only the command.
        val trap = message.body()?.getJsonObject(JsonMsgLabel.data.name) ?: JsonObject()
        // mergeIn copies the entries into a fresh object, so setting command below leaves the
        // received data untouched; any command key in the trap data is overwritten.
        val request = JsonObject()
                .mergeIn(trap)
                .put(JsonMsgLabel.command.name, PcrfCommand.checkMacSubnet.name)

        logger.debug("Send {}", request)

        // The reply body from subnets.verticle is passed back unchanged; a failure or timeout
        // there is reported to the original sender under subnetCheckError.
        vertx.eventBus().send<JsonObject>("subnets.verticle", request) {
            if (it.succeeded()) {
                message.reply(it.result().body())
            } else {
                PcrfJsonTools.replyFail(PcrfErrorCode.subnetCheckError, message, it.cause(), logger)
            }
        }

    }

}
