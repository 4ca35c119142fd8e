/*
 * Implements the MAC-record checks. Each one reads a single field from the record JSON and returns
 * a Vert.x future that completes with the value or fails. A missing or empty user name, a missing
 * expiry or an unparsable expiry also answers the event-bus message with a reject built by the
 * inherited createRejectPacket before the future fails. checkLastActivity never replies, and it
 * completes with null when the field is absent.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle.macauth

import io.vertx.core.Future
import io.vertx.core.json.JsonObject
import io.vertx.core.logging.LoggerFactory
import io.vertx.rxjava.core.eventbus.Message
import java.time.ZonedDateTime
import net.jradius.packet.RadiusPacket
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.vertx.radius.VertxRadiusC
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.trylib.Try

class MacAuthValidateImpl : MacAuthValidation {

    private val logger = LoggerFactory.getLogger(MacAuthValidateImpl::class.java)

    override fun checkUserName(message: Message<RadiusPacket>, maco: JsonObject): Future<String> {
        val future = Future.future<String>()
        // An empty name counts as missing: "" becomes null and takes the reject branch.
        val userName = maco.getString(JsonMsgLabel.user_name.name)?.run {
            if (isNotEmpty()) this else null
        }

        if (userName != null)
            future.complete(userName)
        else {
            logger.error("User name not found by query {}: {}", maco)
            message.reply(createRejectPacket(message.body()), VertxRadiusC.RADIUS_DELIV)
            future.fail("User name not found")
        }

        return future
    }

    override fun checkExpires(message: Message<RadiusPacket>, maco: JsonObject): Future<String> {
        val future = Future.future<String>()
        // Only presence is checked here. The string is parsed later, in checkOpenTimeout.
        val expires = maco.getString(JsonMsgLabel.expires.name)

        if (expires != null)
            future.complete(expires)
        else {
            logger.error("Expire date not found", maco)
            message.reply(createRejectPacket(message.body()), VertxRadiusC.RADIUS_DELIV)
            future.fail("expires is null")
        }

        return future
    }

    override fun checkOpenTimeout(message: Message<RadiusPacket>, expires: String, maco: JsonObject, now: ZonedDateTime, authMacOpenTimeout: Long): Future<Long> {
        val future = Future.future<Long>()
        // The record's own open_timeout takes priority, and authMacOpenTimeout is the fallback
        // when the key is absent. For example, no key with a default of 600 yields 600.
        val timeout = maco.getLong(JsonMsgLabel.open_timeout.name, authMacOpenTimeout)

        // Try captures a parse exception. The first fold lambda handles that failure, and the
        // second receives the parsed date.
        Try { ZonedDateTime.parse(expires) }
                .fold(
                        {
                            logger.error("Illegal expire date: {}", it, maco)
                            message.reply(createRejectPacket(message.body()), VertxRadiusC.RADIUS_DELIV)
                            future.fail("Exception while parse")
                        },
                        {
                            // An expired entry fails the future without sending a reply. An expiry
                            // exactly equal to now is not before it, so it passes.
                            if (it.isBefore(now)) {
                                logger.debug("MAC entry has expired now {}: {}", now, maco)
                                future.fail("Mac entry has expired now") }
                            else
                                future.complete(timeout)
                        })

        return future
    }

    override fun checkLastActivity(mac: JsonObject): Future<ZonedDateTime> {
        val future = Future.future<ZonedDateTime>()
        val activities = mac.getString(JsonMsgLabel.last_activity.name)

        // A missing last_activity does not fail the future. It completes with null, so callers
        // receive a null date.
        if (activities == null) {
            logger.error("Last activity date not found by query {}: {}", mac)
            future.complete(null)
        }
        else {
            // A present but unparsable value fails the future, with no reply to any message.
            Try { ZonedDateTime.parse(activities) }
                    .fold(
                            { logger.error("Illegal last_activity date: {}", it, mac)

                                future.fail("Illegal last_activity date:") }
                            , { future.complete(it) })
        }

        return future
    }
}
