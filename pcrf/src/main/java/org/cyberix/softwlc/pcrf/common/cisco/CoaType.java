package org.cyberix.softwlc.pcrf.common.cisco;

/**
 * Whom a CoA addresses: the BRAS as a whole, or one subscriber session.
 */
public enum CoaType {
    BRAS,
    PERSONAL
}
