package org.cyberix.softwlc.hazelcast.radius;

import net.jradius.packet.AccessAccept;
import net.jradius.packet.AccessChallenge;
import net.jradius.packet.AccessReject;
import net.jradius.packet.AccessResponse;

/**
 * Authorization state of a session (sessions.auth_status): the RADIUS code of the answer to its
 * Access-Request, or DISCONNECTED once the PCRF has disconnected it.
 */
public enum SessionAuthState {
    ACCEPTED(2, AccessAccept.class),
    REJECTED(3, AccessReject.class),
    CHALLENGE(11, AccessChallenge.class),
    DISCONNECTED(40, null);

    private final int number;
    private final Class<? extends AccessResponse> responseClass;

    SessionAuthState(int number, Class<? extends AccessResponse> responseClass) {
        this.number = number;
        this.responseClass = responseClass;
    }

    public int getNumber() {
        return number;
    }

    /**
     * The state an answer of this class gives; an unknown answer counts as rejected.
     */
    public static SessionAuthState getByClass(Class<? extends AccessResponse> responseClass) {
        for (SessionAuthState state : values()) {
            if (state.responseClass != null && state.responseClass.isAssignableFrom(responseClass)) {
                return state;
            }
        }
        return REJECTED;
    }
}
