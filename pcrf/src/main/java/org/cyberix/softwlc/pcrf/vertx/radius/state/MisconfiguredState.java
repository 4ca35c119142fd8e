package org.cyberix.softwlc.pcrf.vertx.radius.state;

/**
 * A request that can't be served because the NAS, AP or SSID data it needs is missing or wrong:
 * the NAS gets a reject instead of silence.
 */
public class MisconfiguredState extends RuntimeException {

    public MisconfiguredState(String message) {
        super(message);
    }

    public MisconfiguredState(Throwable cause) {
        super(cause);
    }
}
