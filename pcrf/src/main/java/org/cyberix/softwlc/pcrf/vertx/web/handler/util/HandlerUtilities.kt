package org.cyberix.softwlc.pcrf.vertx.web.handler.util

import io.vertx.core.http.HttpHeaders
import io.vertx.core.http.HttpServerRequest
import io.vertx.core.http.HttpServerResponse
import io.vertx.core.json.JsonArray
import io.vertx.core.json.JsonObject
import io.vertx.core.logging.Logger
import io.vertx.core.logging.LoggerFactory

import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools.appendStatus
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools.checkJsonMessage
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode

/**
 * Handler utilities. Implements some tools for REST handler response forming
 *
 */

object HandlerUtilities {

    /**
     * Logger
     */
    private val logger: Logger = LoggerFactory.getLogger(this.javaClass.name)

    /**
     * Take parameters from request and put them to command json
     * @param command json message, where content will be placed
     * @param request http request
     * @param parameters list of request parameter names. Will be searched and placed to result json
     * @param mandatory optional list of mandatory request parameters names. If parameter is mandatory the method will be finished with error when not found in request
     * @param response http response. If not all mandatory parameters will be found in request method will send error response to the client
     * @return true if all extracted correctly otherwise returns false
     */
    fun takeParametersFromRequest(command: JsonObject, request: HttpServerRequest,
                                  parameters: Array<String>, mandatory: Set<String>?, response: HttpServerResponse): Boolean {
        // Stops at the first missing mandatory name. Parameters copied before it stay in command,
        // so command may be partly filled when false is returned.
        parameters.forEach { name ->
            val parameter = request.getParam(name)
            // An empty query value counts as missing. A missing optional parameter is skipped
            // rather than stored as null.
            if (parameter.isNullOrEmpty()) {
                if (isMandatory(mandatory, name)) {
                    val errorMessage = JsonObject()
                    appendStatus(errorMessage, PcrfErrorCode.mandatoryParamNotFound, name)
                    logger.error(errorMessage)
                    // The response is ended here, so a caller that gets false must not write to it
                    // again.
                    response.end(errorMessage.encode())
                    return false
                }
            } else {
                // Query values are always stored as strings.
                command.put(name, parameter)
            }
        }
        return true
    }

    /**
     * Take parameters from request and put them to command json
     * @param command json message, where content will be placed
     * @param request json request, parameters will be searched there
     * @param parameters list of request parameter names. Will be searched and placed to result json
     * @param mandatory optional list of mandatory request parameters names. If parameter is mandatory the method will be finished with error when not found in request
     * @param response http response. If not all mandatory parameters will be found in request method will send error response to the client
     * @return true if all extracted correctly otherwise returns false
     */
    fun takeParametersFromRequest(command: JsonObject, request: JsonObject,
                                  parameters: Array<String>, mandatory: Set<String>?, response: HttpServerResponse): Boolean {
        parameters.forEach { name ->
            val parameter = request.getValue(name)
            // Only null or an empty string counts as missing. Values such as 0, false or an empty
            // array have non-empty text and pass.
            if (parameter == null || parameter.toString().isEmpty()) {
                if (isMandatory(mandatory, name)) {
                    val errorMessage = JsonObject()
                    appendStatus(errorMessage, PcrfErrorCode.mandatoryParamNotFound, name)
                    logger.error(errorMessage)
                    response.end(errorMessage.encode())
                    return false
                }
            } else {
                // The value keeps its JSON type, unlike the query-parameter overload.
                command.put(name, parameter)
            }
        }
        return true
    }

    /**
     * Check if parameter is mandatory
     * @param mandatory mandatory parameter list
     * @param parameterName name which should be checked
     * @return true if is mandatory parameter otherwise return false
     */
    fun isMandatory(mandatory: Set<String>?, parameterName: String): Boolean {
        // A null set means no parameter is mandatory.
        return mandatory?.let { mandatory.contains(parameterName) } ?: false
    }

    /**
     * Method sends response to the client and handles the message
     * @param response http response builder
     * @param result query result
     * @param command source command, which generated result
     */
    fun sendResponse(response: HttpServerResponse, result: JsonObject?, command: JsonObject){
        // Any field missing from the result falls back to the success default. A result holding
        // only args is therefore reported as success.
        result?.let {
            val jsonReply = JsonObject()
            // args defaults to an empty array. It is both echoed back and used to fill the default
            // success message.
            val args = result.getJsonArray(JsonMsgLabel.args.name, JsonArray())
            jsonReply.put(JsonMsgLabel.key.name, result.getString(JsonMsgLabel.key.name, PcrfErrorCode.success.key))
            jsonReply.put(JsonMsgLabel.message.name, result.getString(JsonMsgLabel.message.name, PcrfErrorCode.success.getMsg(null, args.toList().toTypedArray())))
            jsonReply.put(JsonMsgLabel.code.name, result.getInteger(JsonMsgLabel.code.name, PcrfErrorCode.success.code))
            jsonReply.put(JsonMsgLabel.args.name, args)
            response.putHeader(HttpHeaders.CONTENT_TYPE, "application/json; charset=utf-8").end(jsonReply.encode())
        }?: run {
            // A null result becomes an error reply whose text carries the encoded source command,
            // so the failing request shows in the log.
            val errorResponse = checkJsonMessage(Throwable("Command resulted in null: ${command.encode()}"))
            logger.error(errorResponse.encode())
            response.putHeader(HttpHeaders.CONTENT_TYPE, "application/json").end(errorResponse.encode())
        }
    }
}
