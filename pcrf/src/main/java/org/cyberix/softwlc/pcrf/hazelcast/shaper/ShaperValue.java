package org.cyberix.softwlc.pcrf.hazelcast.shaper;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Shaper of an AP domain. Values are set only while absent (null or 0), so merging the domain
 * first and then its parents keeps the most specific value of each rate and SSID.
 */
public class ShaperValue extends ShaperRates {

    private String apDomain;
    private final Set<ShaperSsid> ssids = new LinkedHashSet<>();

    public void setApDomainIfAbsent(String apDomain) {
        this.apDomain = this.apDomain == null ? apDomain : this.apDomain;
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
        setAverageDownIfAbsent(other.getAverageDown());
        setAverageUpIfAbsent(other.getAverageUp());
        setPeakDownIfAbsent(other.getPeakDown());
        setPeakUpIfAbsent(other.getPeakUp());
        other.ssids.forEach(this::addSsidIfAbsent);
    }

    public String getApDomain() {
        return apDomain;
    }

    public Set<ShaperSsid> getSsids() {
        return ssids;
    }

    @Override
    public String toString() {
        return "ShaperValue{apDomain=" + apDomain + ", " + super.toString() + ", ssids=" + ssids + '}';
    }
}
