package org.cyberix.softwlc.pcrf.vertx.web;

/**
 * JSON keys of the system and Hazelcast statistics pages; the key is the constant's name.
 */
public enum PcrfSystemProp {
    version,
    time,
    java_memmory,
    java,
    system,
    vertx,
    hazelcast,
    default_timezone,
    date_time,
    vendor,
    title,
    cpu,
    clustered,
    name,
    local,
    state,
    members,
    cluster,
    group,
    maps
}
