package org.cyberix.softwlc.pcrf.vertx.radius.coa.handlers

import io.vertx.core.Vertx
import io.vertx.core.json.JsonArray
import io.vertx.core.json.JsonObject
import io.vertx.core.logging.Logger
import net.jradius.dictionary.Attr_AcctSessionId
import net.jradius.dictionary.Attr_NASIPAddress
import net.jradius.dictionary.vsa_cisco.Attr_CiscoAVPair
import net.jradius.packet.CoANAK
import net.jradius.packet.CoARequest
import net.jradius.packet.RadiusResponse
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools
import org.cyberix.softwlc.pcrf.common.cisco.CiscoAvPairPrefix
import org.cyberix.softwlc.pcrf.common.cisco.CoaCmd
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode.*
import org.cyberix.softwlc.pcrf.vertx.radius.coa.BrasCoaHandler

/**
 * Обработчик запросов на активацию сервиса пользователя при помощи CoA запросов на BRAS
 * Данные в CoA запросе будут иметь вид:
 * [CiscoAvPairPrefix.vrf]=XXX
 * [CiscoAvPairPrefix.serviceName]=<service#1>
 * [CiscoAvPairPrefix.serviceName]=<service#2>
 * ...
 */
class ServiceActivateHandler(vertx: Vertx) : BrasCoaHandler(vertx) {

    /**
     * Собирает CoA запрос при помощи [messageBody] в зависимости от требуемой операции [getCoaCmd]
     * @return CoA запрос типа [CoARequest] или ошибку типа [JsonObject]
     * [messageBody] тело json сообщения
     */
    override fun buildRequest(messageBody: JsonObject, logger: Logger): Any {
        val coa = CoARequest()
        coa.addAttribute(Attr_CiscoAVPair(CoaCmd.activateService.cmd))
        coa.addAttribute(Attr_NASIPAddress(addr.hostAddress))

        // vrf falls back to "1" only when it is absent. A value of any other type is rejected. The
        // checks run in the order vrf, session, service_list, and only the first failure is
        // reported.
        val vrf = messageBody.getValue(JsonMsgLabel.vrf.name, "1")
        if (vrf !is String) {
            return PcrfJsonTools.toJsonObject(mandatoryParamNotFound, JsonMsgLabel.vrf.name)
        }
        coa.addAttribute(Attr_CiscoAVPair(CiscoAvPairPrefix.vrf.getMsg(vrf)))

        val session = messageBody.getValue(JsonMsgLabel.session.name)
        if (session !is String) {
            return PcrfJsonTools.toJsonObject(mandatoryParamNotFound, JsonMsgLabel.session.name)
        }
        coa.addAttribute(Attr_AcctSessionId(session))

        val services = messageBody.getJsonArray(JsonMsgLabel.service_list.name)
        // A missing or null service_list makes this check fail.
        if (services !is JsonArray) {
            return PcrfJsonTools.toJsonObject(mandatoryParamNotFound, JsonMsgLabel.service_list.name)
        }
        // One serviceName pair is added per element, in list order. An empty list gives a request
        // with no service pairs.
        services.list.forEach { coa.addAttribute(Attr_CiscoAVPair(CiscoAvPairPrefix.serviceName.getMsg(it))) }

        return coa
    }

    /**
     * A CoANAK is logged and reported as serviceNotActivated with session, vrf and NAS address.
     * Any other response counts as serviceActivated with no arguments.
     */
    override fun processResponse(json: JsonObject, packet: RadiusResponse): PcrfErrorCode {
        val result = if (packet is CoANAK) {
            logger.error(packet)
            val status = serviceNotActivated
            val nas = addr.hostAddress
            // The same "1" default as in buildRequest keeps the reported vrf equal to the one
            // sent.
            val vrf = messageBody.getString(JsonMsgLabel.vrf.name, "1")
            val session = messageBody.getString(JsonMsgLabel.session.name)
            PcrfJsonTools.appendStatus(json, status, session, vrf, nas)
            status
        } else {
            PcrfJsonTools.appendStatus(json, serviceActivated)
            serviceActivated
        }
        return result
    }

    /**
     * Изменяет статус выполнения по коду ошибки возвращаемому bras
     *
     * @param json тело ответа сервера
     * @param status текущий статус выполнения запроса
     * @return новый статус выполнения операции [PcrfErrorCode]
     */
    override fun fillResult(json: JsonObject, status: PcrfErrorCode): PcrfErrorCode {
        val result = when (status) {
            success, unknownCoaResponseStatus -> success
            // The argument order session, vrf, NAS address must match the status message and the
            // appendStatus call in processResponse.
            serviceActivated, serviceNotActivated -> {
                val nas = addr.hostAddress
                val vrf = messageBody.getString(JsonMsgLabel.vrf.name, "1")
                val session = messageBody.getString(JsonMsgLabel.session.name)
                json.put(JsonMsgLabel.message.name, status.getMsg(null, session, vrf, nas))
                PcrfJsonTools.appendArgs(json, session, vrf, nas)
                success
            }
            else -> status
        }
        return result
    }

    /**
     * Возвращает значение операции в перечислении [CoaCmd]
     * @return значение типа [CoaCmd]
     */
    override val coaCmd get() = CoaCmd.activateService

    override val defaultSuccess: PcrfErrorCode get() = serviceActivated

}
