package org.cyberix.softwlc.pcrf.vertx.radius.coa.handlers

import io.vertx.core.Vertx
import io.vertx.core.json.JsonObject
import io.vertx.core.logging.Logger
import net.jradius.dictionary.Attr_NASIPAddress
import net.jradius.dictionary.vsa_cisco.Attr_CiscoAVPair
import net.jradius.packet.CoARequest
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools
import org.cyberix.softwlc.pcrf.common.cisco.CiscoAvPairPrefix
import org.cyberix.softwlc.pcrf.common.cisco.CoaCmd
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode.*
import org.cyberix.softwlc.pcrf.vertx.radius.coa.BrasCoaHandler

/**
 * Обработчик на переавторизацию абонента на BRAS
 * Данные в CoA запросе будут иметь вид:
 * [CiscoAvPairPrefix.filterId]=XXX
 */
class FiltersReauthHandler(vertx: Vertx) : BrasCoaHandler(vertx) {

    /**
     * Собирает CoA запрос при помощи [messageBody] в зависимости от требуемой операции [getCoaCmd]
     * @return CoA запрос типа [CoARequest] или ошибку типа [JsonObject]
     * [messageBody] тело json сообщения
     */
    override fun buildRequest(messageBody: JsonObject, logger: Logger): Any {
        val coa = CoARequest()
        coa.addAttribute(Attr_CiscoAVPair(CoaCmd.filtersReauth.cmd))
        coa.addAttribute(Attr_NASIPAddress(addr.hostAddress))

        // If filter_id is absent or not a string (for example a number), an error JsonObject is
        // returned in place of the request, and the attributes added so far are dropped.
        val filterIdValue = messageBody.getValue(JsonMsgLabel.filter_id.name)
        if (filterIdValue !is String) {
            return PcrfJsonTools.toJsonObject(mandatoryParamNotFound, JsonMsgLabel.filter_id.name)
        }
        coa.addAttribute(Attr_CiscoAVPair(CiscoAvPairPrefix.filterId.getMsg(filterIdValue)))

        return coa
    }

    /**
     * Изменяет статус выполнения по коду ошибки возвращаемому bras
     * [json] тело ответа сервера
     * [status] текущий статус выполнения запроса
     * @return новый статус выполнения операции [PcrfErrorCode]
     */
    override fun fillResult(json: JsonObject, status: PcrfErrorCode): PcrfErrorCode {
        val result = when (status) {
            // Both success and unknownCoaResponseStatus end as success and write nothing into
            // json.
            success, unknownCoaResponseStatus -> success
            subscriberFiltersReauth, subscriberFiltersNotReauth -> {
                // This reads messageBody from the handler, not from a parameter. The filter id and
                // NAS address are passed in the same order to getMsg and appendArgs.
                val filterId = messageBody.getString(JsonMsgLabel.filter_id.name)
                val nas = addr.hostAddress
                json.put(JsonMsgLabel.message.name, status.getMsg(null, filterId, nas))
                PcrfJsonTools.appendArgs(json, filterId, nas)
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
    override val coaCmd get() = CoaCmd.filtersReauth

    override val defaultSuccess get() = subscriberFiltersReauth

}
