/*
 * Sends a user session's key and properties over the Vert.x event bus when the kafka config's
 * mcd.enabled flag is set. The flag is read on the first call and cached in object-wide state, so
 * later calls ignore their config until resetKafkaNotifications clears it. The RxJava and
 * reactivex variants pass their delegate to the core method. The returned Future follows the bus
 * reply, or completes at once when disabled.
 */
package org.cyberix.softwlc.pcrf.kafka

import io.vertx.core.Future
import io.vertx.core.Vertx
import io.vertx.core.json.JsonObject
import io.vertx.core.logging.Logger
import org.cyberix.softwlc.pcrf.common.PcrfConst
import org.cyberix.softwlc.pcrf.hazelcast.user.SessionKey
import org.cyberix.softwlc.pcrf.hazelcast.user.UserSessionValue
import io.vertx.rxjava.core.Vertx as RxVertx
import io.vertx.reactivex.core.Vertx as RxIoVertx

object VertxKafkaSendExtensions {

    // 0 - not yet read from config, 1 - enabled, 2 - disabled
    private var needToNotifyKafka: Int = 0

    /** Отсылает свойства сессии пользователя в Кафку */
    fun Vertx.notifyKafkaIfEnabled(
            sessionKey: SessionKey, userSessionValue: UserSessionValue, config: JsonObject, event: KafkaSessionEvent, logger: Logger
    ): Future<Void> {
        // A missing kafka section falls back to PcrfConst.KAFKA_DEFAULT, and a missing mcd.enabled
        // key counts as disabled.
        if (needToNotifyKafka == 0) {
            val kafkaConfig = config.getJsonObject("kafka", PcrfConst.KAFKA_DEFAULT);
            val enabled = kafkaConfig.getBoolean("mcd.enabled", false)
            needToNotifyKafka = if (enabled) 1 else 2
        }
        val res = Future.future<Void>()
        if (needToNotifyKafka == 1) {
            logger.debug("${event.eventMessage} $sessionKey@$userSessionValue. Notifying Kafka..")
            val keyJson = JsonObject(sessionKey.toMap())
            val sessionJson = JsonObject(userSessionValue.toMap())
            // Key fields are put over session fields, so on a shared name the session key's value
            // wins.
            val cmd = sessionJson.mergeIn(keyJson)
            // A send failure or a missing reply shows up as a failed result and fails res.
            this.eventBus().send<JsonObject>("mcdonalds.veticle", cmd) {
                if (it.succeeded()) {
                    logger.debug("Notified Kafka for $sessionKey, $userSessionValue")
                    res.complete()
                } else {
                    logger.error("Can't notify Kafka for $sessionKey, $userSessionValue", it.cause())
                    res.fail(it.cause())
                }
            }
        } else {
            // When disabled, the call succeeds immediately and nothing is sent.
            res.complete()
        }
        return res
    }

    /** Отсылает свойства сессии пользователя в Кафку */
    fun RxVertx.notifyKafkaIfEnabled(
        sessionKey: SessionKey, userSessionValue: UserSessionValue, config: JsonObject, event: KafkaSessionEvent, logger: Logger
    ): Future<Void> = this.delegate.notifyKafkaIfEnabled(sessionKey, userSessionValue, config, event, logger)

    fun RxIoVertx.notifyKafkaIfEnabled(
        sessionKey: SessionKey, userSessionValue: UserSessionValue, config: JsonObject, event: KafkaSessionEvent, logger: Logger
    ): Future<Void> = this.delegate.notifyKafkaIfEnabled(sessionKey, userSessionValue, config, event, logger)

    /**
     * Makes the next notify call read mcd.enabled again from its config.
     */
    fun resetKafkaNotifications() {
        needToNotifyKafka = 0
    }
}
