/*
 * Answers every event-bus message with the disabledKafka error code and the configured topic, and
 * publishes nothing.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle.kafka

import io.vertx.core.json.JsonObject
import io.vertx.core.logging.LoggerFactory
import io.vertx.rxjava.core.eventbus.Message

import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode

class NopeHandler(private val topic: String) : KafkaHandler {
    private val logger = LoggerFactory.getLogger(McdKafkaHandler::class.java)
    override fun handle(event: Message<JsonObject>) {
        logger.debug("Kafka disabled")
        // The reply includes the topic so the sender can see which topic is disabled.
        event.reply(PcrfJsonTools.toJsonObject(PcrfErrorCode.disabledKafka, topic))
    }
}
