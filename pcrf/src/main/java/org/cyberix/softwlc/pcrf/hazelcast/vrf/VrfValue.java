package org.cyberix.softwlc.pcrf.hazelcast.vrf;

import java.io.Serializable;

/**
 * Row of the vrf table: CoA secret and port of a VRF
 */
public class VrfValue implements Serializable {

    private final String secret;
    private final int port;

    public VrfValue(String secret, int port) {
        this.secret = secret;
        this.port = port;
    }

    public String getSecret() {
        return secret;
    }

    public int getPort() {
        return port;
    }

    @Override
    public String toString() {
        // the secret is masked so it never ends up in logs
        return "VrfValue{secret=" + (secret == null ? "null" : "****") + ", port=" + port + '}';
    }
}
