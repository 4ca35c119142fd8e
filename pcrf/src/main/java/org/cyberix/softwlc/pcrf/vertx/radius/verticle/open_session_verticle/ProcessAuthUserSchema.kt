package org.cyberix.softwlc.pcrf.vertx.radius.verticle.open_session_verticle

import io.vertx.core.json.JsonObject
import java.time.OffsetDateTime
import org.cyberix.softwlc.hazelcast.mysql.SubnetKey
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.hazelcast.user.SessionKey
import org.cyberix.softwlc.pcrf.hazelcast.user.UserSessionValue

/**
 * формат сообщений процедур проверки авторизации пользователя исходящего из обработчика RADIUS.
 * Обработчик подставляет значения в поля по процедуре авторизации.
 * @param [time] Указывается при создании объекта.
 * @param [nasIp] IP-адрес сервера доступа.
 * @param [status] Статус авторизации.
 * @param [userName] Имя пользователя.
 * @param [userDomain] Домен пользователя.
 * @param [l2interface] Идентификатор интерфейса на оборудовании с COA.
 * @param [callingStationId] MAC-адрес оборудования абонента.
 * @param [vrf] Идентификатор маршрутизации пользователя.
 * @param [session] Идентификатор сессии.
 */
internal class ProcessAuthUserSchema private constructor(
    val time: OffsetDateTime,
    val nasIp: String,
    val status: Int = 0,
    val userName: String,
    val userDomain: String?,
    val l2interface: String?,
    val callingStationId: String?,
    val vrf: String,
    val session: String

) {
    /**
     * Задает значение UserSessionValue на основе параметров сообщения.
     */
    val userSessionValue get() = UserSessionValue(
        userName,
        userDomain,
        l2interface
    )

    /**
     * Задает значение ключом сессии пользователя исходя из параметров, указанных в конструкторе.
     */
    val sessionKey get() = SessionKey(
        nasIp,
        vrf,
        session
    )

    /**
     * Ключ подсети по адресу сервера доступа и интерфейсу.
     */
    val subnetKey get() = SubnetKey(
        nasIp,
        l2interface
    )

    /**
     * The constructor is private, so instances come only from create on a JsonObject.
     */
    companion object {
        /**
         *
         * Метод создания объекта класса.
         * @param [json] json-сообщение, из которого идет извлечение указанных полей
         * @return - объект класса с извлеченными полями.
         */
        fun create(json: JsonObject): ProcessAuthUserSchema {

            // The time is taken when the message is parsed, not read from the message.
            val time = OffsetDateTime.now()

            val nasIp = json.getString(JsonMsgLabel.nas_ip.name)
            // auth_status must be present: the Integer is unboxed into the Int status, so a
            // missing field throws NullPointerException.
            val status = json.getInteger(JsonMsgLabel.auth_status.name)
            val userName = json.getString(JsonMsgLabel.user_name.name)
            val userDomain = json.getString(JsonMsgLabel.user_domain.name)
            val l2interface = json.getString(JsonMsgLabel.l2interface.name)
            val callingStationId = json.getString(JsonMsgLabel.callingstationid.name)
            // Without a vrf field the value "1" is used, so vrf always enters SessionKey non-null
            // and such sessions share vrf "1".
            val vrf = json.getString(JsonMsgLabel.vrf.name, "1")
            val session = json.getString(JsonMsgLabel.session.name)


            // create always passes status, so its default of 0 never applies here.
            return ProcessAuthUserSchema(
                time,
                nasIp,
                status,
                userName,
                userDomain,
                l2interface,
                callingStationId,
                vrf,
                session
            )
        }
    }
}
