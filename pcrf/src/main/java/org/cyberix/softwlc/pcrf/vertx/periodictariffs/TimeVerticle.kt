/*
 * Turns a cron expression from the event bus into its next fire time. processMessage checks the
 * command and quota_cron, nextTime tries each parser in PARSERS on the trimmed spec, and the
 * result is formatted with FORMATTER. Every failure is answered through PcrfJsonTools.replyRxFail
 * with its own error code. The parsers and the formatter are companion values shared by all
 * instances.
 */
package org.cyberix.softwlc.pcrf.vertx.periodictariffs

import com.cronutils.model.CronType
import com.cronutils.model.definition.CronDefinitionBuilder
import com.cronutils.model.time.ExecutionTime
import com.cronutils.parser.CronParser
import io.vertx.core.Future
import io.vertx.core.json.JsonObject
import io.vertx.core.logging.Logger
import io.vertx.core.logging.LoggerFactory
import io.vertx.rxjava.core.AbstractVerticle
import io.vertx.rxjava.core.eventbus.Message
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools
import org.cyberix.softwlc.pcrf.common.PcrfCommand
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode

/**
 * Answers getNextTime on "time.veticle": the next time after now that the quota cron of a
 * service profile (Quartz, or else Unix syntax) fires, in the JVM's zone, as
 * {quota_cron: "MM/dd/yyyy - HH:mm:ss Z"}, e.g. "05/10/2018 - 14:30:32 +0300".
 */
class TimeVerticle : AbstractVerticle() {
    private lateinit var logger: Logger

    companion object {
        private val FORMATTER: DateTimeFormatter = DateTimeFormatter.ofPattern("MM/dd/yyyy - HH:mm:ss Z")
        /**
         * Order matters because Quartz is tried first. A six-field spec such as "0 30 14 * * ?"
         * parses only as Quartz, and a five-field one such as "30 14 * * *" falls through to Unix.
         */
        private val PARSERS = listOf(CronType.QUARTZ, CronType.UNIX)
                .map { CronParser(CronDefinitionBuilder.instanceDefinitionFor(it)) }

        /**
         * The next fire time of the cron after the given time, or null when it never fires again.
         */
        private fun nextTime(cronSpec: String, after: ZonedDateTime): ZonedDateTime? {
            // Keeps the first parse error, the Quartz one, to throw when no parser accepts the
            // spec.
            var error: IllegalArgumentException? = null
            for (parser in PARSERS) {
                try {
                    val cron = parser.parse(cronSpec.trim()).validate()
                    // Returns at the first parser that accepts. A valid cron with no later fire
                    // time gives null, not an error.
                    return ExecutionTime.forCron(cron).nextExecution(after).orElse(null)
                } catch (e: IllegalArgumentException) {
                    error = error ?: e
                }
            }
            // Reached only after both parsers threw, so error is set.
            throw error!!
        }
    }

    override fun start(startFuture: Future<Void>) {
        logger = LoggerFactory.getLogger(TimeVerticle::class.java)
        // The start future completes only once the consumer is registered, so deployment succeeds
        // only when requests can be answered.
        vertx.eventBus().consumer<JsonObject>("time.veticle") { processMessage(it) }.completionHandler {
            if (it.succeeded()) {
                logger.error("Started. Version: {}", javaClass.`package`.implementationVersion)
                startFuture.complete()
            } else {
                logger.error("Error while open consumer {}", it.cause(), "time.veticle")
                startFuture.fail(it.cause())
            }
        }
    }

    private fun processMessage(message: Message<JsonObject>) {
        val request = message.body()
        val command = request.getString(JsonMsgLabel.command.name)
        // Any other command, a missing one included, is refused with unexpectedCommand.
        if (command != PcrfCommand.getNextTime.name) {
            return PcrfJsonTools.replyRxFail(PcrfErrorCode.unexpectedCommand, message, null, logger, command, "time.veticle")
        }
        val cronSpec = request.getString(JsonMsgLabel.quota_cron.name)
        // Refuses a missing, empty or whitespace-only spec before any parsing.
        if (cronSpec.isNullOrBlank()) {
            return PcrfJsonTools.replyRxFail(PcrfErrorCode.mandatoryParamNotFound, message, null, logger, JsonMsgLabel.quota_cron.name)
        }
        // A parse error becomes invalidValue with the exception as cause. A spec that never fires
        // again gets the same code without a cause.
        val next = try {
            nextTime(cronSpec, ZonedDateTime.now())
        } catch (e: IllegalArgumentException) {
            return PcrfJsonTools.replyRxFail(PcrfErrorCode.invalidValue, message, e, logger, JsonMsgLabel.quota_cron.name, cronSpec)
        }
        if (next == null) {
            return PcrfJsonTools.replyRxFail(PcrfErrorCode.invalidValue, message, null, logger, JsonMsgLabel.quota_cron.name, cronSpec)
        }
        logger.debug("Next time of '{}' for {}: {}", cronSpec, request.getString(JsonMsgLabel.user_domain.name), next)
        // The reply holds only quota_cron. Its offset is the one of ZonedDateTime.now() in the
        // JVM's default zone, which nextTime carries over.
        message.reply(JsonObject().put(JsonMsgLabel.quota_cron.name, FORMATTER.format(next)))
    }
}
