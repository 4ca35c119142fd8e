package org.cyberix.softwlc.pcrf.vertx.periodictariffs.radiusnbi.commands;

import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.json.JsonObject;

import org.cyberix.radius.nbi.RadiusNbiServicePortType;

/**
 * Defines a command that decides from a message body whether it applies, then calls the Radius NBI
 * port and reports the outcome through an async handler. The "command" key names the command.
 */
public interface NbiCommand<T> {
    String KEY_COMMAND = "command";
    boolean messageMatches(JsonObject messageBody);
    void handleMessage(RadiusNbiServicePortType api, JsonObject input, Handler<AsyncResult<T>> handler);

    /**
     * Fallback for when no command matches. It is never asked to match, so messageMatches throws.
     * handleMessage fails with the requested name, or with a placeholder when "command" is
     * missing.
     */
    static NbiCommand<Void> notFound() {
        return new NbiCommand<Void>() {
            @Override public boolean messageMatches(JsonObject messageBody) {throw new UnsupportedOperationException();}
            @Override public void handleMessage(RadiusNbiServicePortType api, JsonObject input, Handler<AsyncResult<Void>> handler) {
                handler.handle(
                        Future.failedFuture(
                                "Radius NBI command not found: " + input.getString(KEY_COMMAND, "Field command name not specified")));
            }
        };
    }
}
