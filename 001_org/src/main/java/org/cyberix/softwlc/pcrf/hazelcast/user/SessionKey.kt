package org.cyberix.softwlc.pcrf.hazelcast.user

import java.io.Serializable
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel

/**
 * Key of the sessions map: NAS (BRAS) IP, VRF and the accounting session id.
 */
data class SessionKey(val brasIp: String?, val vrf: String?, val sessionId: String?) : Serializable {

    /**
     * The key as message fields nas_ip, vrf and session.
     */
    fun toMap(): Map<String, Any?> = mapOf(
            JsonMsgLabel.nas_ip.name to brasIp,
            JsonMsgLabel.vrf.name to vrf,
            JsonMsgLabel.session.name to sessionId)

    companion object {
        /**
         * Reads the fields written by [toMap]; a missing vrf is "1", as in the verticles.
         * Null when nas_ip or session is missing.
         */
        @JvmStatic
        fun fromMap(map: Map<String, Any?>): SessionKey? {
            val nasIp = map[JsonMsgLabel.nas_ip.name]?.toString() ?: return null
            val session = map[JsonMsgLabel.session.name]?.toString() ?: return null
            return SessionKey(nasIp, map[JsonMsgLabel.vrf.name]?.toString() ?: "1", session)
        }
    }
}
