package org.cyberix.softwlc.pcrf.vertx.radius.coa;

/**
 * Filters of the CoA log request besides the JSON labels: the range of the queued date.
 */
public enum CoaFilter {
    queued_start,
    queued_finish
}
