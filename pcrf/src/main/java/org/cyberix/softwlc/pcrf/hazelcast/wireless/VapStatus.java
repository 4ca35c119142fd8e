/*
 * VAP states, each mapped to the integer that SsidValue keeps and outputs.
 */
package org.cyberix.softwlc.pcrf.hazelcast.wireless;

public enum VapStatus {
    up(0),
    down(1);

    private final int number;

    VapStatus(int number) {
        this.number = number;
    }

    public int getNumber() {
        return number;
    }
}
