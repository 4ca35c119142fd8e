package org.cyberix.softwlc.pcrf.common.database;

/**
 * Tables of the OTT database.
 */
public enum OttDatabase {
    xauth
}
