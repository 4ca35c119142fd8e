/*
 * Shared string constants for script handling: a table name, a split pattern matching `@`, and a
 * marker.
 */
package org.cyberix.softwlc.pcrf.vertx.script.handler;

public final class ScriptsConst {

    private ScriptsConst() {
    }

    public static final String PCRF_SCRIPTS_TABLE = "PCRF_SCRIPTS";

    public static final String SPLIT_REGEX = "[@]";

    public static final String AGAIN_MARKER = "again";

}
