/*
 * Takes session data from event-bus messages and publishes it to a Kafka topic through a circuit
 * breaker. The init block builds the producer settings from the "producer" config section, filling
 * in defaults and always setting string serializers. It builds the breaker options from
 * "circuit.breaker" and ties breaker state changes and fallbacks to metrics. handle answers the
 * sender before anything is published. processKafkaMessage then runs sendKafkaMessage inside the
 * breaker, and the producer callback completes or fails the breaker's future.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle.kafka

import io.vertx.circuitbreaker.CircuitBreaker
import io.vertx.circuitbreaker.CircuitBreakerOptions
import io.vertx.circuitbreaker.CircuitBreakerState
import io.vertx.circuitbreaker.OpenCircuitException
import io.vertx.circuitbreaker.TimeoutException
import io.vertx.core.Future
import io.vertx.core.Handler
import io.vertx.core.json.JsonObject
import io.vertx.core.logging.LoggerFactory
import io.vertx.kafka.client.producer.KafkaProducer
import io.vertx.kafka.client.producer.KafkaProducerRecord
import io.vertx.kotlin.core.json.get
import io.vertx.rxjava.core.Vertx
import io.vertx.rxjava.core.eventbus.Message

import org.apache.kafka.common.serialization.StringSerializer
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools
import org.cyberix.softwlc.pcrf.common.PcrfConst
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode
import org.cyberix.softwlc.pcrf.hazelcast.user.SessionKey
import org.cyberix.softwlc.pcrf.hazelcast.user.UserSessionValue
import org.cyberix.softwlc.pcrf.kafka.McdMessage
import org.cyberix.softwlc.pcrf.vertx.metrics.KafkaMetrics

class McdKafkaHandler(val vertx: Vertx, kafkaConfig: JsonObject, val metrics: KafkaMetrics) : KafkaHandler {
    private val logger = LoggerFactory.getLogger(McdKafkaHandler::class.java)

    private val producer: KafkaProducer<String, String>

    private val circuitBreaker: CircuitBreaker
    private val topic: String

    init {
        val circuitBreakerConfig = kafkaConfig.get<JsonObject>("circuit.breaker")

        val producerKafkaConfig = kafkaConfig.get<JsonObject>("producer")

        // Copies each producer entry into a string map, using toString, so numeric config values
        // become strings for the producer.
        val prodConfig = producerKafkaConfig.fold(hashMapOf<String, String>(), { m, t ->
            m.put(t.key, t.value.toString())
            m
        })
        // putIfAbsent keeps any value already in config, so these defaults apply only to missing
        // keys.
        prodConfig.putIfAbsent("bootstrap.servers", "localhost:9092")
        prodConfig.putIfAbsent("linger.ms", "100")
        prodConfig.putIfAbsent("acks", "1")
        prodConfig.putIfAbsent("max.block.ms", "30000")
        prodConfig.putIfAbsent("request.timeout.ms", "14000")
        prodConfig.putIfAbsent("delivery.timeout.ms", "30000")
        prodConfig.putIfAbsent("retries","1")
        // Serializers are set with put, so they replace any configured value; the producer always
        // sends String keys and values.
        prodConfig.put("key.serializer", StringSerializer::class.java.name)
        prodConfig.put("value.serializer", StringSerializer::class.java.name)

        logger.debug("Producer config: $prodConfig")


        val circuitBreakerOptions = CircuitBreakerOptions()
        // Any missing key falls back to its PcrfConst default.
        circuitBreakerOptions.maxFailures = circuitBreakerConfig.getInteger("max.failures", PcrfConst.KAFKA_CIRCUIT_BREAKER_MAX_FAILURES)
        circuitBreakerOptions.timeout = circuitBreakerConfig.getLong("timeout.ms", PcrfConst.KAFKA_CIRCUIT_BREAKER_TIMEOUT_MS)
        circuitBreakerOptions.resetTimeout = circuitBreakerConfig.getLong("reset.ms", PcrfConst.KAFKA_CIRCUIT_BREAKER_RESET_TIME_MS)
        // With this on, the fallback runs on failed or timed-out operations as well as when the
        // circuit is open.
        circuitBreakerOptions.isFallbackOnFailure = true
        logger.debug("CIRCUIT-BREAKER options: $circuitBreakerConfig")
        circuitBreaker = CircuitBreaker.create("kafka-circuit-breaker", vertx.delegate, circuitBreakerOptions)
        // Each fallback counts under one of three metrics according to the exception type. The
        // exception itself is returned as the fallback value.
        circuitBreaker.fallback { res ->
            if (res is OpenCircuitException) {
                metrics.fallbackOpen()
            } else if (res is TimeoutException) {
                metrics.fallbackTimeout()
            } else {
                metrics.fallback()
            }
            logger.debug("Circuit breaker fallback with ${res.localizedMessage}")
            res
        }
        circuitBreaker.halfOpenHandler {
            metrics.halfOpen()
            logger.warn("Circuit breaker is half open now")
        }
        circuitBreaker.openHandler {
            metrics.open()
            logger.warn("Circuit breaker is open now")
        }
        circuitBreaker.closeHandler {
            metrics.closed()
            logger.warn("Circuit breaker is closed now")
        }
        // The topic is looked up in the producer section first, then at top level, and defaults to
        // "mcd".
        topic = producerKafkaConfig.getString("topic", kafkaConfig.getString("topic", "mcd"))
        producer = KafkaProducer.create(vertx.delegate, prodConfig)
        producer?.exceptionHandler {
            logger.error("Kafka send error: ${it.localizedMessage}")
        }
    }

    override fun handle(message: Message<JsonObject>) {
        val body = message.body()
        // A null key gets failure code 1 and nothing is published.
        val key = SessionKey.fromMap(body.map)

        if (key != null) {
            val usv = UserSessionValue()
            usv.setFromJson(body, logger)
            // The reply goes out before publishing, so the sender gets success whatever Kafka
            // later does.
            message.reply(PcrfJsonTools.toJsonObject(PcrfErrorCode.success))
            processKafkaMessage(key, usv) ?: return
        } else {
            logger.error("Unknown session key at $body")
            message.fail(1, "Unknown session key")
        }
    }

    /**
     * Creates a fresh future, lets the breaker drive it through executeAndReport, and returns it.
     * The send completes the same future.
     */
    fun processKafkaMessage(key: SessionKey, usv: UserSessionValue) = Future.future<Any>().apply {
        circuitBreaker.executeAndReport(this, Handler { f -> sendKafkaMessage(key, usv, f) })
    }

    fun sendKafkaMessage(key: SessionKey, usv: UserSessionValue, breakerFuture: Future<Any>) {
        val message = McdMessage(key, usv)
        // The record carries only the topic and the JSON value, with no record key.
        val record = KafkaProducerRecord.create<String, String>(topic, message.toJson())

        // The label is used only in log lines. For example, 3 gives "interim" and 7 gives "Unknown
        // 7".
        val status = when (usv.acctStatus) {
            1 -> "start"
            2 -> "stop"
            3 -> "interim"
            else -> "Unknown ${usv.acctStatus}"
        }
        producer.send(record) { result ->
            if (result.succeeded()) {
                metrics.success()
                logger.debug("Sent $status to Kafka $message: ${result.result().toJson()}")
                // tryComplete leaves the future untouched if the breaker has already settled it.
                // Otherwise it completes it with the record metadata as JSON.
                breakerFuture.tryComplete(result.result().toJson())
            } else {
                metrics.fail()
                logger.error("Error send $status to Kafka: $message", result.cause())
                // Failing this future is what lets the breaker count failures and open; after the
                // breaker timeout it has already failed it.
                breakerFuture.tryFail(result.cause()) // Inform circuit breaker about the error too
            }
        }
    }
    /**
     * Reads the breaker's current state on each access.
     */
    val circuitBreakerState: CircuitBreakerState?
        get() = circuitBreaker.state()
}
