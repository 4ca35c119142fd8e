/*
 * Sends one RADIUS CoA or Disconnect request to a BRAS and reports the outcome twice: on the reply
 * future and through the handler passed to handle. setParams must run before handle, because
 * handle and its helpers read the lateinit fields that setParams fills. The value returned by the
 * subclass's buildRequest picks the path. An AccountingRequest is sent through an asynchronous
 * RADIUS client, while a JsonObject is treated as an error that is already formed. Any other
 * value, or a thrown exception, becomes a coaRequestFailed error. Each path updates the executor
 * verticle's metrics and hands the result handler a succeeded future, with any failure carried
 * inside the JSON status.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.coa

import io.vertx.core.AsyncResult
import io.vertx.core.Future
import io.vertx.core.Handler
import io.vertx.core.Vertx
import io.vertx.core.json.JsonObject
import io.vertx.core.logging.Logger
import io.vertx.core.logging.LoggerFactory
import io.vertx.ext.radius.client.impl.RadiusClientAsync

import java.net.InetAddress
import java.time.OffsetDateTime

import net.jradius.packet.AccountingRequest
import net.jradius.packet.CoAACK
import net.jradius.packet.DisconnectACK
import net.jradius.packet.RadiusResponse

import org.cyberix.softwlc.hazelcast.mysql.NasValue
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools
import org.cyberix.softwlc.pcrf.common.cisco.CoaCmd
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.BrasCoaExecutorVerticle
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.RadiusVerticle

/**
 * Subclasses supply the command, build the request packet and decide how a status code is written
 * into the result JSON.
 */
abstract class BrasCoaHandler(val vertx: Vertx) {

    protected var logger: Logger = LoggerFactory.getLogger(BrasCoaHandler::class.java)

    lateinit var replyFuture: Future<JsonObject>
    lateinit var messageBody: JsonObject
    lateinit var addr: InetAddress
    protected var port: Int = 0
    protected lateinit var secret: String
    private var timeouts: Int = 0
    private var attempts: Int = 0

    abstract val coaCmd: CoaCmd

    protected open val defaultSuccess: PcrfErrorCode
        get() = PcrfErrorCode.success

    /**
     * timeouts and attempts are later passed to sendReceive, with attempts reduced by one there.
     */
    fun setParams(future: Future<JsonObject>, messageBody: JsonObject,
                  addr: InetAddress, port: Int, secret: String, timeouts: Int, attempts: Int,
                  nas: NasValue) {
        this.replyFuture = future
        this.messageBody = messageBody
        this.addr = addr
        this.port = port
        this.secret = secret
        this.timeouts = timeouts
        this.attempts = attempts
        this.nas = nas
    }

    protected lateinit var nas: NasValue

    /**
     * Основной метод обработки
     * @param resultHandler - Асинхронный обработчик
     */
    fun handle(resultHandler: Handler<AsyncResult<JsonObject>>) {
        try {
            logger.debug("Try to send CoA to {}:{}", addr, port)
            // The runtime type of what the subclass returns selects the branch below. A null
            // result falls into the last branch.
            val coa = buildRequest(messageBody, logger)

            if (coa is JsonObject)
                processJsonCase(replyFuture, resultHandler, coa)
            else if (coa is AccountingRequest)
                processAccountingRequestCase(replyFuture, resultHandler, coa)
            else {
                logger.info("Unknown result for {}: {}", null, javaClass.name, coa)
                resultHandler.handle(Future.succeededFuture(processError(
                        "Unknown result class obj = $coa from ${javaClass.name}", PcrfErrorCode.coaRequestFailed)))
            }
        } catch (e: Exception) {
            logger.info(e.message)
            resultHandler.handle(Future.succeededFuture(processError(e, PcrfErrorCode.coaRequestFailed)))
            // Runs only after the handler has been given the error result, so a subclass reacts to
            // the exception last.
            postProcessException(e)
        }
    }

    protected open fun postProcessException(exception: Exception) {}

    abstract fun buildRequest(messageBody: JsonObject, logger: Logger): Any?
    abstract fun fillResult(json: JsonObject, status: PcrfErrorCode): PcrfErrorCode

    /**
     * Scans the attributes for the first Cisco-AVPair whose value PcrfErrorCode.parse recognises.
     * That code's key and numeric code go into json with a matching status, and the code is
     * returned. Pairs that don't parse are skipped: if there are two pairs and only the second
     * parses, the second one decides.
     */
    open fun processResponse(json: JsonObject, packet: RadiusResponse): PcrfErrorCode {
        logger.info(packet)
        if (packet.attributes != null) {
            for (attr in packet.attributes.attributeList) {
                if (attr.attributeName != null && attr.value != null && attr.attributeName == "Cisco-AVPair") {
                    val value = attr.value.toString()
                    val successCode = PcrfErrorCode.parse(value)

                    if (successCode != null) {
                        json.put(JsonMsgLabel.key.name, successCode.key)
                        json.put(JsonMsgLabel.code.name, successCode.code)
                        PcrfJsonTools.appendStatus(json, successCode)
                        return successCode
                    }
                }
            }
        }

        // Reached when no pair parses, and then the whole attribute list, if any, is attached to
        // the status.
        PcrfJsonTools.appendStatus(json, PcrfErrorCode.unknownCoaResponseStatus, packet.attributes?.attributeList)
        return PcrfErrorCode.unknownCoaResponseStatus
    }

    /**
     * Builds an error result, stamps it with the completion time and settles the reply future. An
     * Exception fails the future with the encoded JSON. A String or any other value completes it
     * normally, with the BRAS host address and, for a string, the text added as detail.
     */
    private fun processError(obj: Any? = "Coa request failed", code: PcrfErrorCode): JsonObject {
        val result = JsonObject()
        BrasCoaExecutorVerticle.metrics.typeError(coaCmd)
        result.put(JsonMsgLabel.complete_date.name, OffsetDateTime.now().toString())
        if (obj is Exception) {
            result.mergeIn(PcrfJsonTools.appendStatus(messageBody, code, obj, obj.message))
            replyFuture.fail(result.encode())
        } else if (obj is String) {
            result.mergeIn(PcrfJsonTools.appendStatus(messageBody, code, addr.hostAddress, obj))
            replyFuture.complete(result)
        } else {
            result.mergeIn(PcrfJsonTools.appendStatus(messageBody, code, addr.hostAddress))
            replyFuture.complete(result)
        }

        return result
    }

    /**
     * A JsonObject from buildRequest counts as a failure. The reply future fails with its message
     * field, while the handler gets a copy that also carries a completion date.
     */
    private fun processJsonCase(localFuture: Future<JsonObject>, resultHandler: Handler<AsyncResult<JsonObject>>, coa: JsonObject) {
        val result = JsonObject()
        BrasCoaExecutorVerticle.metrics.typeError(coaCmd)
        result.mergeIn(coa)
        result.put(JsonMsgLabel.complete_date.name, OffsetDateTime.now().toString())
        localFuture.fail(coa.getString(JsonMsgLabel.message.name))
        resultHandler.handle(Future.succeededFuture(result))
    }

    private fun processAccountingRequestCase(replyFuture: Future<JsonObject>, resultHandler: Handler<AsyncResult<JsonObject>>, coa: AccountingRequest) {
        val destination = addr.hostAddress
        // 1812 is the client's port for Access-Requests; a CoA or Disconnect request, being an
        // accounting request, goes to the configured port.
        val destPort = 1812
        val originatingPort = port
        val client = RadiusClientAsync(vertx, destination, secret, destPort, originatingPort)

        // This copy with the same attributes is used only for the size check against the secret;
        // the packet sent is coa itself.
        val request = AccountingRequest()
        request.addAttributes(coa.attributes)
        if (!RadiusVerticle.validatePacketSize(request, secret)) {
            logger.info("Buffer overflow error, AccountRequest: $request")
            resultHandler.handle(Future.succeededFuture(processError("Buffer overflow error", PcrfErrorCode.coaRequestFailed)))
            return
        }
        logger.debug("Send CoA to {}: {}", addr.hostAddress, coa)
        BrasCoaExecutorVerticle.metrics.coaRequestSend()
        // With attempts set to 3, the client is given 2. The client is closed before the response
        // is handled, and res.result() is null when the exchange failed.
        client.sendReceive(coa, attempts - 1, timeouts) { res ->
            BrasCoaExecutorVerticle.metrics.coaResponseReceived()
            client.close {
                handleResponse(replyFuture, res.result(), resultHandler)
            }
        }
    }

    /**
     * A non-null packet completes the reply future even when it is not an ACK. Only the metrics
     * separate an ACK (processed) from other replies (error). fillResult receives the code found
     * by processResponse, which may be unknownCoaResponseStatus.
     */
    private fun handleResponse(replyFuture: Future<JsonObject>, packet: RadiusResponse?, resultHandler: Handler<AsyncResult<JsonObject>>) {
        var result = JsonObject()

        if (packet != null) {
            logger.debug(packet)
            val successCode = processResponse(result, packet)
            result.put(JsonMsgLabel.complete_date.name, OffsetDateTime.now().toString())

            if (packet is CoAACK || packet is DisconnectACK) {
                BrasCoaExecutorVerticle.metrics.typeProcessed(coaCmd)
            } else {
                BrasCoaExecutorVerticle.metrics.typeError(coaCmd)
            }

            fillResult(result, successCode)
            replyFuture.complete(result)
        } else {
            logger.info("No Coa Response")
            // processError completes the reply future here, since the argument is a string, and
            // returns the noCoaResponse result for the handler.
            result = processError("No Coa Response", PcrfErrorCode.noCoaResponse)
        }

        resultHandler.handle(Future.succeededFuture(result))
    }
}
