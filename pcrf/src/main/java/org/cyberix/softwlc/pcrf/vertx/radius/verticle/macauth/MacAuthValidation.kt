/*
 * Declares the MAC-record validation steps implemented by MacAuthValidateImpl. Extending
 * GenerateResponsePackets gives implementers createRejectPacket for answering the message. The
 * expiry string returned by checkExpires is the input that checkOpenTimeout parses.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle.macauth

import io.vertx.core.Future
import io.vertx.core.json.JsonObject
import io.vertx.rxjava.core.eventbus.Message
import java.time.ZonedDateTime
import net.jradius.packet.RadiusPacket

interface MacAuthValidation: GenerateResponsePackets {
    /**
     * Проверка имени пользователя.
     */
    fun checkUserName(message: Message<RadiusPacket>, maco: JsonObject): Future<String>

    /**
     * Проверка окончания действия записи MAC
     */
    fun checkExpires(message: Message<RadiusPacket>, maco: JsonObject): Future<String>

    /**
     * Проверка таймаута открытой сессии
     */
    fun checkOpenTimeout(message: Message<RadiusPacket>, expires: String, maco: JsonObject, now: ZonedDateTime, authMacOpenTimeout: Long): Future<Long>

    /**
     * Проверка даты последней активности
     */
    fun checkLastActivity(mac: JsonObject): Future<ZonedDateTime>
}
