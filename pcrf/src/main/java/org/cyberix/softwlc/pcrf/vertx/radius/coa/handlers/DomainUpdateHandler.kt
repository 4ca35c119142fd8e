package org.cyberix.softwlc.pcrf.vertx.radius.coa.handlers

import io.vertx.core.Vertx
import io.vertx.core.json.JsonObject
import io.vertx.core.logging.Logger
import net.jradius.dictionary.Attr_NASIPAddress
import net.jradius.dictionary.vsa_cisco.Attr_CiscoAVPair
import net.jradius.packet.CoARequest
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools
import org.cyberix.softwlc.pcrf.common.cisco.CoaCmd
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode.*
import org.cyberix.softwlc.pcrf.vertx.radius.coa.BrasCoaHandler

/**
 * Обработчик запросов на обновление доменов.
 */
class DomainUpdateHandler(vertx: Vertx) : BrasCoaHandler(vertx) {


    /**
     * Tunnel error codes are reported as their domain counterparts. Statuses missing from this map
     * are reported as they are.
     */
    private companion object {

        /** Замена кодов ошибок туннеля на соответствующие коды ошибок домена */
        val codeMap = mapOf(
                dataTunnelCanNotCreateTunnel to domainCanNotCreateTunnel,
                dataTunnelCanNotCreateSub to domainCanNotCreateSub,
                dataTunnelCanNotApplyQoS to domainCanNotApplyQoS
        )
    }

    /**
     * Собирает CoA запрос при помощи [messageBody] в зависимости от требуемой операции [getCoaCmd]
     * Возвращает CoA запрос типа [CoARequest] или ошибку типа [JsonObject]
     * *
     * [messageBody] тело json сообщения
     */
    override fun buildRequest(messageBody: JsonObject, logger: Logger): Any {
        val coa = CoARequest()
        coa.addAttribute(Attr_CiscoAVPair(CoaCmd.domainUpdate.cmd))
        coa.addAttribute(Attr_NASIPAddress(addr.hostAddress))

        // The avpair list is optional. Without it, the request carries only the command and the
        // NAS address. Each element is sent as its toString() text, so non-string elements go out
        // in their text form.
        messageBody.getJsonArray(JsonMsgLabel.avpair.name)?.let { avpair ->
            avpair.forEach { coa.addAttribute(Attr_CiscoAVPair(it.toString())) }
        }
        return coa
    }

    /**
     * Изменяет статус выполнения по коду ошибки возвращаемому bras
     * [json] тело ответа сервера
     * [status] текущий статус выполнения запроса
     * Возвращает новый статус выполнения операции [PcrfErrorCode]
     */
    override fun fillResult(json: JsonObject, status: PcrfErrorCode): PcrfErrorCode {
        // A listed status is written into json as message, code and key, then turned into success.
        // Any status not listed is returned unchanged.
        val result = when(status) {
            unknownCoaResponseStatus -> success
            domainUpdated,
            dataTunnelRadiusNotConfigured, dataTunnelBackupStatus,
            dataTunnelCanNotCreateTunnel, dataTunnelCanNotCreateSub,
            dataTunnelCanNotApplyQoS, domainRadiusNotConfigured ->
                run {
                // For example, dataTunnelCanNotApplyQoS is reported as domainCanNotApplyQoS, while
                // domainUpdated stays as it is.
                val s = codeMap[status] ?: status
                val nas = addr.hostAddress
                json.put(JsonMsgLabel.message.name, s.getMsg(null, nas))
                json.put(JsonMsgLabel.code.name, s.code)
                json.put(JsonMsgLabel.key.name, s.key)
                PcrfJsonTools.appendArgs(json, nas)
                    success
                }
            else -> status
        }
        return result
    }

    /**
     * Возвращает значение операции
     */
    override val coaCmd: CoaCmd get() {
        return CoaCmd.domainUpdate
    }

    /**
     * This value is also one of the statuses handled in fillResult, so it is reported and then
     * turned into success.
     */
    override val defaultSuccess: PcrfErrorCode get() = PcrfErrorCode.domainUpdated

}
