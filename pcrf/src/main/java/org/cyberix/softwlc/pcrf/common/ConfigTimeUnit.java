package org.cyberix.softwlc.pcrf.common;

/**
 * Units of periods in the configuration, with their length in minutes.
 */
public enum ConfigTimeUnit {
    M(1),
    H(60),
    D(24 * 60);

    private final int min;

    ConfigTimeUnit(int min) {
        this.min = min;
    }

    public int getMin() {
        return min;
    }
}
