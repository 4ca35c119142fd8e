/*
 * Disconnects a user's other sessions. It selects every sessions-map entry with the given name and
 * domain, drops the one key to keep, and hands the rest to the inherited disconnect, which replies
 * sessionToCoaNotFound when none are left.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle.open_session_verticle

import io.vertx.core.json.JsonObject
import io.vertx.rxjava.core.eventbus.Message

import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools
import org.cyberix.softwlc.pcrf.common.PcrfConst
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode
import org.cyberix.softwlc.pcrf.hazelcast.user.SessionKey

/**
 * Disconnects every session of user_name@user_domain but the one nas_ip/vrf/session, as
 * AccountDisconnectVerticle does, and replies the same way.
 */
class DisconnectOtherSessionsVerticle : AccountDisconnectVerticle() {

    override val address = PcrfConst.DISCONNECT_OTHER_SESSIONS_VERTICE

    override fun execute(message: Message<JsonObject>) {
        val body = message.body()
        val userName = body.getString(JsonMsgLabel.user_name.name)
        val userDomain = body.getString(JsonMsgLabel.user_domain.name)
        if (userName == null || userDomain == null) {
            return PcrfJsonTools.replyRxFail(PcrfErrorCode.mandatoryParamNotFound, message, null, logger,
                    if (userName == null) JsonMsgLabel.user_name.name else JsonMsgLabel.user_domain.name)
        }
        // nas_ip and session are not checked. vrf defaults to "1", and found keys are compared
        // with SessionKey's equals.
        val kept = SessionKey(body.getString(JsonMsgLabel.nas_ip.name), body.getString(JsonMsgLabel.vrf.name, "1"),
                body.getString(JsonMsgLabel.session.name))
        val predicate = sessionsWith(mapOf("name" to userName, "domain" to userDomain))
        // The kept key is filtered out on the worker thread, after the map query.
        selectSessions { userMap.entrySet(predicate).filter { it.key != kept }.map { it.key to it.value } }
                .subscribe({ disconnect(message, it) }, { fail(message, it) })
    }
}
