package org.cyberix.softwlc.pcrf.hazelcast.shaper;

import java.io.Serializable;

/**
 * The four rates of a shaper or of one of its SSIDs. A rate is set only while absent (0), so
 * filling from the most specific AP domain first keeps its rates.
 */
public abstract class ShaperRates implements Serializable {

    private long averageDown;
    private long averageUp;
    private long peakDown;
    private long peakUp;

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
    public String toString() {
        return "averageDown=" + averageDown + ", averageUp=" + averageUp + ", peakDown=" + peakDown + ", peakUp=" + peakUp;
    }
}
