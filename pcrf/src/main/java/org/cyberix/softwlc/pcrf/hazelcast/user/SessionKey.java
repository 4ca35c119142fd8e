package org.cyberix.softwlc.pcrf.hazelcast.user;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel;

/**
 * Key of the sessions map: NAS (BRAS) IP, VRF and the accounting session id. Parts may be null;
 * UserSessionStore rejects such keys.
 */
public class SessionKey implements Serializable {

    private final String brasIp;
    private final String vrf;
    private final String sessionId;

    public SessionKey(String brasIp, String vrf, String sessionId) {
        this.brasIp = brasIp;
        this.vrf = vrf;
        this.sessionId = sessionId;
    }

    public String getBrasIp() {
        return brasIp;
    }

    public String getVrf() {
        return vrf;
    }

    public String getSessionId() {
        return sessionId;
    }

    /**
     * The key as message fields nas_ip, vrf and session
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(JsonMsgLabel.nas_ip.name(), brasIp);
        map.put(JsonMsgLabel.vrf.name(), vrf);
        map.put(JsonMsgLabel.session.name(), sessionId);
        return map;
    }

    /**
     * Reads the fields written by toMap; a missing vrf is "1", as in the verticles.
     *
     * @return null when nas_ip or session is missing
     */
    public static SessionKey fromMap(Map<String, ?> map) {
        Object nasIp = map.get(JsonMsgLabel.nas_ip.name());
        Object session = map.get(JsonMsgLabel.session.name());
        if (nasIp == null || session == null) {
            return null;
        }
        Object vrf = map.get(JsonMsgLabel.vrf.name());
        return new SessionKey(nasIp.toString(), vrf == null ? "1" : vrf.toString(), session.toString());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SessionKey)) {
            return false;
        }
        SessionKey that = (SessionKey) o;
        return Objects.equals(brasIp, that.brasIp) && Objects.equals(vrf, that.vrf)
                && Objects.equals(sessionId, that.sessionId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(brasIp, vrf, sessionId);
    }

    @Override
    public String toString() {
        return "SessionKey{brasIp=" + brasIp + ", vrf=" + vrf + ", sessionId=" + sessionId + '}';
    }
}
