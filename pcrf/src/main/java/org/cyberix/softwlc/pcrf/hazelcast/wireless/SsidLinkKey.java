/*
 * Immutable two-part key for SSID link entries. It is compared and hashed on the SSID name and the
 * NAS key together, so lookups built from the same pair reach the same entry.
 */
package org.cyberix.softwlc.pcrf.hazelcast.wireless;

import java.io.Serializable;
import java.util.Objects;

/**
 * Key of the mysqlSsidLink map: SSID name and the key SSID_LINK.nas_ip holds (the AP domain)
 */
public class SsidLinkKey implements Serializable {

    private final String ssidName;
    private final String nasKey;

    public SsidLinkKey(String ssidName, String nasKey) {
        this.ssidName = ssidName;
        this.nasKey = nasKey;
    }

    public String getSsidName() {
        return ssidName;
    }

    public String getNasKey() {
        return nasKey;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SsidLinkKey)) {
            return false;
        }
        SsidLinkKey that = (SsidLinkKey) o;
        // Both fields must match, nulls included, and position matters: ("a", "b") and ("b", "a")
        // are different keys.
        return Objects.equals(ssidName, that.ssidName) && Objects.equals(nasKey, that.nasKey);
    }

    @Override
    public int hashCode() {
        return Objects.hash(ssidName, nasKey);
    }

    @Override
    public String toString() {
        return "SsidLinkKey{ssidName=" + ssidName + ", nasKey=" + nasKey + '}';
    }
}
