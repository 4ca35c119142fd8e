/*
 * Four script-selection modes. No behaviour is attached to them here.
 */
package org.cyberix.softwlc.pcrf.vertx.script.handler;

public enum SelectScriptMode {
    EVERYTHING,
    STRICT_SEARCH,
    DOMAIN_SCOPE,
    BY_TITLE;
}
