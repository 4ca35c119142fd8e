package org.cyberix.softwlc.pcrf.common.cisco;

/**
 * The CoA commands sent to the BRAS, with the Cisco-AVPair that names each one.
 */
public enum CoaCmd {
    accountLoggon("account-logon"),
    activateService("activate-service"),
    deactivateService("deactivate-service"),
    servicesReauth("reauthenticate"),
    filtersReauth("filters-reauthenticate"),
    appsReauth("apps-reauthenticate"),
    dataTunnelCreate("data-tunnel-create"),
    dataTunnelUpLocation("data-tunnel-update-location"),
    domainUpdate("domain-update"),
    sessionQuery("session-query"),
    disconnect("account-logoff");

    private final String cmd;

    CoaCmd(String command) {
        this.cmd = CiscoAvPairPrefix.command.getMsg(command);
    }

    /**
     * The Cisco-AVPair value of the command, e.g. "subscriber:command=session-query".
     */
    public String getCmd() {
        return cmd;
    }
}
