/*
 * Traffic modes for a VAP, each with the integer that SsidValue stores.
 */
package org.cyberix.softwlc.pcrf.hazelcast.wireless;

public enum TrafficMode {
    tunnel(1),
    local(0);

    private final int number;

    TrafficMode(int number) {
        this.number = number;
    }

    public int getNumber() {
        return number;
    }
}
