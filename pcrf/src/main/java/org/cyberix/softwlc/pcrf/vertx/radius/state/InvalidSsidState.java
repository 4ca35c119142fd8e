package org.cyberix.softwlc.pcrf.vertx.radius.state;

/**
 * An SSID that refuses the user (locked, or option 82 missing); the message is the status JSON.
 */
public class InvalidSsidState extends RuntimeException {

    public InvalidSsidState(String message) {
        super(message);
    }
}
