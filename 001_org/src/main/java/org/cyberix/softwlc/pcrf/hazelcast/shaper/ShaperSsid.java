package org.cyberix.softwlc.pcrf.hazelcast.shaper;

import java.io.Serializable;
import java.util.Objects;

/**
 * Rates of one SSID under a shaper. Two instances are equal when they name the same SSID, so a
 * set keeps the first one added, the one of the most specific AP domain.
 */
public class ShaperSsid implements Serializable {

    private final String ssidName;
    private final String ssidDomain;
    // AP domain whose shaper gave these rates
    private final String apDomain;
    // 0 means not set
    private long averageDown;
    private long averageUp;
    private long peakDown;
    private long peakUp;

    public ShaperSsid(String ssidName, String ssidDomain, String apDomain) {
        this.ssidName = ssidName;
        this.ssidDomain = ssidDomain;
        this.apDomain = apDomain;
    }

    public void setAverageDownIfAbsent(long averageDown) {
        this.averageDown = this.averageDown == 0 ? averageDown : this.averageDown;
    }

    public void setAverageUpIfAbsent(long averageUp) {
        this.averageUp = this.averageUp == 0 ? averageUp : this.averageUp;
    }

    public void setPeakDownIfAbsent(long peakDown) {
        this.peakDown = this.peakDown == 0 ? peakDown : this.peakDown;
    }

    public void setPeakUpIfAbsent(long peakUp) {
        this.peakUp = this.peakUp == 0 ? peakUp : this.peakUp;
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

    public long getAverageDown() {
        return averageDown;
    }

    public long getAverageUp() {
        return averageUp;
    }

    public long getPeakDown() {
        return peakDown;
    }

    public long getPeakUp() {
        return peakUp;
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
                + ", averageDown=" + averageDown + ", averageUp=" + averageUp + ", peakDown=" + peakDown
                + ", peakUp=" + peakUp + '}';
    }
}
