package org.cyberix.softwlc.pcrf.hazelcast.shaper;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Shaper of an AP domain. Values are set only while absent (null or 0), so merging the domain
 * first and then its parents keeps the most specific value of each rate and SSID.
 */
public class ShaperValue implements Serializable {

    private String apDomain;
    private long averageDown;
    private long averageUp;
    private long peakDown;
    private long peakUp;
    private final Set<ShaperSsid> ssids = new LinkedHashSet<>();

    public void setApDomainIfAbsent(String apDomain) {
        this.apDomain = this.apDomain == null ? apDomain : this.apDomain;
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

    /**
     * Adds the SSID shaper unless one for the same SSID is already there
     */
    public void addSsidIfAbsent(ShaperSsid ssid) {
        ssids.add(ssid);
    }

    /**
     * Fills what is still absent here from the other (parent) shaper
     */
    public void merge(ShaperValue other) {
        setApDomainIfAbsent(other.apDomain);
        setAverageDownIfAbsent(other.averageDown);
        setAverageUpIfAbsent(other.averageUp);
        setPeakDownIfAbsent(other.peakDown);
        setPeakUpIfAbsent(other.peakUp);
        other.ssids.forEach(this::addSsidIfAbsent);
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

    public Set<ShaperSsid> getSsids() {
        return ssids;
    }

    @Override
    public String toString() {
        return "ShaperValue{apDomain=" + apDomain + ", averageDown=" + averageDown + ", averageUp=" + averageUp
                + ", peakDown=" + peakDown + ", peakUp=" + peakUp + ", ssids=" + ssids + '}';
    }
}
