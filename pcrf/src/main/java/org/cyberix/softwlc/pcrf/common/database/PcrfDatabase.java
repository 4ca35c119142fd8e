package org.cyberix.softwlc.pcrf.common.database;

/**
 * Names of the PCRF's Hazelcast structures and tables.
 */
public enum PcrfDatabase {
    sessions,
    subnets,
    services,
    periodic
}
