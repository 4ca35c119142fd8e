/*
 * Holds one SSID's database identity plus the settings derived from its parameters, as a
 * Serializable value made only of primitives and Strings. security, type and id are fixed at
 * construction. Every other field starts at a default and changes through setters, as SsidLoader's
 * mergeParams does. toJson and toKeyJson render the state for messages, and equals and hashCode
 * compare every field.
 */
package org.cyberix.softwlc.pcrf.hazelcast.wireless;

import io.vertx.core.json.JsonObject;

import java.io.Serializable;
import java.util.Objects;

import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel;

public class SsidValue implements Serializable {
    private final int security;
    private final int type;
    private final int id;
    /**
     * Stays 0 unless a numeric radiusAcctPeriod parameter is set.
     */
    private int acctinterval = 0;
    /**
     * Stays null unless a vlanid parameter matches PcrfConst.VLAN_REG. A null string appears as
     * JSON null in toJson.
     */
    private String vlans = null;
    private String bridgeLocation = null;
    private String portalName = null;
    /**
     * Starts as tunnel, which TrafficMode maps to 1. This matches the default SsidLoader uses when
     * trafficModeVAP is missing.
     */
    private int tunnelMode = TrafficMode.tunnel.getNumber();
    /**
     * Starts as up, which VapStatus maps to 0.
     */
    private int vapStatus = VapStatus.up.getNumber();
    private boolean isSwitchCommunity = false;
    private boolean opt82Require = false;
    /**
     * Filled from the SSID table's status column, not from a parameter.
     */
    private int lockStatus = 0;
    /**
     * A String, not a number; it stays "1" unless a vrf parameter overrides it.
     */
    private String vrf = "1";
    /**
     * SsidLoader's pattern check keeps this within 0 to 7; it is 0 by default.
     */
    private int vlanPrio = 0;

    public SsidValue(int security, int type, int id) {
        this.security = security;
        this.type = type;
        this.id = id;
    }

    /**
     * Each field goes under the name of a JsonMsgLabel constant. The SSID name and domains are
     * added only by toKeyJson.
     */
    public JsonObject toJson() {
        return new JsonObject()
                .put(JsonMsgLabel.ssid_security.name(), security)
                .put(JsonMsgLabel.ssid_type.name(), type)
                .put(JsonMsgLabel.ssid_id.name(), id)
                .put(JsonMsgLabel.ssid_status.name(), lockStatus)
                .put(JsonMsgLabel.acctinterval.name(), acctinterval)
                .put(JsonMsgLabel.portal_name.name(), portalName)
                .put(JsonMsgLabel.vlan.name(), vlans)
                .put(JsonMsgLabel.tunnel_mode.name(), tunnelMode)
                .put(JsonMsgLabel.vap_status.name(), vapStatus)
                .put(JsonMsgLabel.switchCommunity.name(), isSwitchCommunity)
                .put(JsonMsgLabel.vrf.name(), vrf)
                .put(JsonMsgLabel.opt82Require.name(), opt82Require)
                .put(JsonMsgLabel.bridge_location.name(), bridgeLocation)
                .put(JsonMsgLabel.vlanPrio.name(), vlanPrio);
    }

    /**
     * Adds the key's name and domain to the toJson output as given, but writes a null AP domain as
     * an empty string.
     */
    public JsonObject toKeyJson(SsidKey key) {
        JsonObject result = toJson();
        result.put(JsonMsgLabel.ssid_name.name(), key.getSsid());
        result.put(JsonMsgLabel.ssid_domain.name(), key.getDomain());
        result.put(JsonMsgLabel.ap_domain.name(), key.getApDomain() == null ? "" : key.getApDomain());
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("SsidValue{");
        sb.append("security=").append(security).append(", ");
        sb.append("type=").append(type).append(", ");
        sb.append("id=").append(id).append(", ");
        sb.append("status=").append(lockStatus).append(", ");
        sb.append("acctinterval=").append(acctinterval).append(", ");
        sb.append("vlan=").append(vlans).append(", ");
        sb.append("bridgeLocation=").append(bridgeLocation).append(", ");
        sb.append("portalName=").append(portalName).append(", ");
        sb.append("tunnelMode=").append(tunnelMode).append(", ");
        sb.append("vapStatus=").append(vapStatus).append(", ");
        sb.append("switchCommunity=").append(isSwitchCommunity).append(", ");
        sb.append("vrf=").append(vrf).append(", ");
        sb.append("switchCommunity=").append(isSwitchCommunity).append(", ");
        sb.append("opt82Require=").append(opt82Require).append(", ");
        sb.append("vlanPrio=").append(vlanPrio);
        sb.append('}');
        return sb.toString();
    }

    public int getSecurity() {
        return security;
    }

    public int getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    public int getAcctinterval() {
        return acctinterval;
    }

    public void setAcctinterval(int acctinterval) {
        this.acctinterval = acctinterval;
    }

    public String getVlans() {
        return vlans;
    }

    public void setVlans(String vlans) {
        this.vlans = vlans;
    }

    public String getBridgeLocation() {
        return bridgeLocation;
    }

    public void setBridgeLocation(String bridgeLocation) {
        this.bridgeLocation = bridgeLocation;
    }

    public String getPortalName() {
        return portalName;
    }

    public void setPortalName(String portalName) {
        this.portalName = portalName;
    }

    public int getTunnelMode() {
        return tunnelMode;
    }

    /**
     * Takes the TrafficMode number, not the enum constant.
     */
    public void setTunnelMode(int tunnelMode) {
        this.tunnelMode = tunnelMode;
    }

    public int getVapStatus() {
        return vapStatus;
    }

    /**
     * Takes the VapStatus number, not the enum constant.
     */
    public void setVapStatus(int status) {
        vapStatus = status;
    }

    public boolean isSwitchCommunity() {
        return isSwitchCommunity;
    }

    public void setSwitchCommunity(boolean switchCommunity) {
        isSwitchCommunity = switchCommunity;
    }

    public int getLockStatus() {
        return lockStatus;
    }

    public void setLockStatus(int lockStatus) {
        this.lockStatus = lockStatus;
    }

    public void setVrf(String vrf) {
        this.vrf = vrf;
    }

    public String getVrf() {
        return vrf;
    }

    public boolean isOpt82Require() {
        return opt82Require;
    }

    public void setOpt82Require(boolean opt82Require) {
        this.opt82Require = opt82Require;
    }

    public int getVlanPrio() {
        return vlanPrio;
    }

    public void setVlanPrio(int vlanPrio) {
        this.vlanPrio = vlanPrio;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Comparing exact classes means an instance of a subclass never equals a SsidValue.
        if (other == null || other.getClass() != SsidValue.class) {
            return false;
        }
        SsidValue ssidValue = (SsidValue) other;
        return security == ssidValue.security &&
                type == ssidValue.type &&
                id == ssidValue.id &&
                acctinterval == ssidValue.acctinterval &&
                tunnelMode == ssidValue.tunnelMode &&
                vapStatus == ssidValue.vapStatus &&
                isSwitchCommunity == ssidValue.isSwitchCommunity &&
                opt82Require == ssidValue.opt82Require &&
                lockStatus == ssidValue.lockStatus &&
                vlanPrio == ssidValue.vlanPrio &&
                Objects.equals(vlans, ssidValue.vlans) &&
                Objects.equals(bridgeLocation, ssidValue.bridgeLocation) &&
                Objects.equals(portalName, ssidValue.portalName) &&
                Objects.equals(vrf, ssidValue.vrf);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals. A field added to one must be added to the other so that
        // equal values hash alike.
        return Objects.hash(
                security,
                type,
                id,
                acctinterval,
                vlans,
                bridgeLocation,
                portalName,
                tunnelMode,
                vapStatus,
                isSwitchCommunity,
                opt82Require,
                lockStatus,
                vrf,
                vlanPrio);
    }
}
