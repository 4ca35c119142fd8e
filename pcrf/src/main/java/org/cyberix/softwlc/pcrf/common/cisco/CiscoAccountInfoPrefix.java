package org.cyberix.softwlc.pcrf.common.cisco;

/**
 * One-letter prefixes of a Cisco-Account-Info service value ("A" + service name): A activates
 * the service at logon, N names it without activating it.
 */
public enum CiscoAccountInfoPrefix {
    A,
    N
}
