package org.cyberix.softwlc.pcrf.common.cisco;

/**
 * Prefixes of the Cisco-AVPair values the PCRF exchanges with the BRAS and between its own
 * verticles, in the BRAS style "subscriber:name=value".
 */
public enum CiscoAvPairPrefix {
    command("subscriber:command="),
    user("subscriber:user="),
    serviceName("subscriber:service-name="),
    vrf("subscriber:vrf="),
    quotaTime("subscriber:quota-time="),
    quotaVolume("subscriber:quota-volume="),
    quotaCronReset("subscriber:quota-cron-reset="),
    filterId("subscriber:filter-id="),
    appsId("subscriber:apps-id=");

    private final String prefix;

    CiscoAvPairPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getPrefix() {
        return prefix;
    }

    /**
     * The AV-pair value carrying v, e.g. vrf.getMsg(5) is "subscriber:vrf=5".
     */
    public String getMsg(Object v) {
        return prefix + v;
    }
}
