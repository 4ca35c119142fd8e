package org.cyberix.softwlc.hazelcast.mysql;

import io.vertx.core.json.JsonObject;

import java.io.Serializable;
import java.util.Objects;

import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel;

/**
 * Row of the subnets table: AP domain and id, SSID and user domain of a NAS location
 */
public class SubnetValue implements Serializable {

    private final String apDomain;
    private final String apId;
    private final String ssid;
    private final String userDomain;
    /**
     * Queried by attribute name "mac" in map predicates.
     */
    private String mac;

    public SubnetValue(String apDomain, String apId, String ssid, String userDomain) {
        this.apDomain = apDomain;
        this.apId = apId;
        this.ssid = ssid;
        this.userDomain = userDomain;
    }

    public String getApDomain() {
        return apDomain;
    }

    public String getApId() {
        return apId;
    }

    public String getSsid() {
        return ssid;
    }

    public String getUserDomain() {
        return userDomain;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    /**
     * @param cached value held in the map
     * @return true when this value differs from the cached one, so the row must be updated
     */
    public boolean isNew(SubnetValue cached) {
        return !Objects.equals(apDomain, cached.apDomain) || !Objects.equals(apId, cached.apId)
                || !Objects.equals(ssid, cached.ssid) || !Objects.equals(userDomain, cached.userDomain);
    }

    public JsonObject toJson() {
        return new JsonObject()
                .put(JsonMsgLabel.ap_domain.name(), apDomain)
                .put(JsonMsgLabel.ap_id.name(), apId)
                .put(JsonMsgLabel.ssid_name.name(), ssid)
                .put(JsonMsgLabel.user_domain.name(), userDomain)
                .put(JsonMsgLabel.mac.name(), mac);
    }

    /**
     * toJson with the key's NAS IP and location
     */
    public JsonObject toKeyJson(SubnetKey key) {
        return toJson()
                .put(JsonMsgLabel.nas_ip.name(), key.getNas())
                .put(JsonMsgLabel.location.name(), key.getIntf());
    }

    @Override
    public String toString() {
        return "SubnetValue{apDomain=" + apDomain + ", apId=" + apId + ", ssid=" + ssid
                + ", userDomain=" + userDomain + ", mac=" + mac + '}';
    }
}
