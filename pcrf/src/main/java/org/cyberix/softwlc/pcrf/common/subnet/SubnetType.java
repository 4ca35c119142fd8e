package org.cyberix.softwlc.pcrf.common.subnet;

/**
 * Kinds of subnets (subnets.subnet_type): bound to an AP MAC by hand, or added from an AP.
 */
public enum SubnetType {
    MAC_STATIC(1),
    AP_DYNAMIC(2);

    private final int number;

    SubnetType(int number) {
        this.number = number;
    }

    public int getNumber() {
        return number;
    }
}
