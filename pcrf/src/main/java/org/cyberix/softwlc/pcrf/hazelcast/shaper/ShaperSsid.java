package org.cyberix.softwlc.pcrf.hazelcast.shaper;

import java.util.Objects;

/**
 * Rates of one SSID under a shaper. Two instances are equal when they name the same SSID, so a
 * set keeps the first one added, the one of the most specific AP domain.
 */
public class ShaperSsid extends ShaperRates {

    private final String ssidName;
    private final String ssidDomain;
    // AP domain whose shaper gave these rates
    private final String apDomain;

    public ShaperSsid(String ssidName, String ssidDomain, String apDomain) {
        this.ssidName = ssidName;
        this.ssidDomain = ssidDomain;
        this.apDomain = apDomain;
    }

    public String getSsidName() {
        return ssidName;
    }

    public String getSsidDomain() {
        return ssidDomain;
    }

    public String getApDomain() {
        return apDomain;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ShaperSsid)) {
            return false;
        }
        ShaperSsid that = (ShaperSsid) o;
        return Objects.equals(ssidName, that.ssidName) && Objects.equals(ssidDomain, that.ssidDomain);
    }

    @Override
    public int hashCode() {
        return Objects.hash(ssidName, ssidDomain);
    }

    @Override
    public String toString() {
        return "ShaperSsid{ssidName=" + ssidName + ", ssidDomain=" + ssidDomain + ", apDomain=" + apDomain
                + ", " + super.toString() + '}';
    }
}
