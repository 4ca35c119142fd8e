/*
 * Registers a consumer on the mcdonalds.veticle event-bus address and completes start once the
 * registration is done. The handler depends on the kafka config: McdKafkaHandler when mcd.enabled
 * is true, otherwise NopeHandler.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle.kafka

import io.vertx.core.Future
import io.vertx.core.json.JsonObject
import io.vertx.core.logging.Logger
import io.vertx.core.logging.LoggerFactory
import io.vertx.rxjava.core.AbstractVerticle
import org.cyberix.softwlc.pcrf.common.PcrfConst
import org.cyberix.softwlc.pcrf.vertx.metrics.KafkaMetrics

class McDonaldsVerticle(val metrics: KafkaMetrics) : AbstractVerticle() {
    private lateinit var logger: Logger

    override fun start(startFuture: Future<Void>?) {
        logger = LoggerFactory.getLogger(McDonaldsVerticle::class.java)
        // If there is no kafka section, PcrfConst.KAFKA_DEFAULT is used.
        val kafkaConfig = config().getJsonObject("kafka", PcrfConst.KAFKA_DEFAULT)
        // NopeHandler's topic is taken from producer.topic first, then the top-level topic, then
        // "mcd".
        val kafkaHandler = if (kafkaConfig.getBoolean("mcd.enabled", false)) McdKafkaHandler(vertx, kafkaConfig, metrics) else NopeHandler(kafkaConfig.getJsonObject("producer", JsonObject()).getString("topic", kafkaConfig.getString("topic", "mcd")))
        vertx.eventBus().consumer<JsonObject>("mcdonalds.veticle",  kafkaHandler).rxCompletionHandler()
                .subscribe({
                    logger.error("Started. Version: {${javaClass.`package`.implementationVersion}}")
                    startFuture?.complete()
                }, { startFuture?.fail(it) })
    }
}
