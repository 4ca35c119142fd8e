package org.cyberix.softwlc.pcrf.vertx.radius.verticle.kafka

import io.vertx.core.Handler
import io.vertx.core.json.JsonObject
import io.vertx.rxjava.core.eventbus.Message

/**
 * Consumer of mcdonalds.veticle: a session as JSON in, a status reply out.
 */
interface KafkaHandler : Handler<Message<JsonObject>>
