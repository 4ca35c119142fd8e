/*
 * Immutable key whose equality and hash cover all three fields together. Two keys built separately
 * from the same SSID, domain and AP domain therefore find the same map entry. It is Serializable,
 * so it can travel as a key of the distributed map.
 */
package org.cyberix.softwlc.pcrf.hazelcast.wireless;

import java.io.Serializable;
import java.util.Objects;

/**
 * Key of the mysqlSsid map: SSID name and domain, and the AP domain (may be null) whose SSID_LINK
 * parameters apply.
 */
public class SsidKey implements Serializable {

    private final String ssid;
    private final String domain;
    private final String apDomain;

    public SsidKey(String ssid, String domain, String apDomain) {
        this.ssid = ssid;
        this.domain = domain;
        this.apDomain = apDomain;
    }

    public String getSsid() {
        return ssid;
    }

    public String getDomain() {
        return domain;
    }

    public String getApDomain() {
        return apDomain;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SsidKey)) {
            return false;
        }
        SsidKey that = (SsidKey) o;
        // Objects.equals counts two nulls as equal, so keys that both have a null apDomain match.
        // A null AP domain and a non-null one give different keys.
        return Objects.equals(ssid, that.ssid) && Objects.equals(domain, that.domain)
                && Objects.equals(apDomain, that.apDomain);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields as equals, so equal keys hash alike; a null field adds 0 to
        // the hash.
        return Objects.hash(ssid, domain, apDomain);
    }

    @Override
    public String toString() {
        return "SsidKey{ssid=" + ssid + ", domain=" + domain + ", apDomain=" + apDomain + '}';
    }
}
