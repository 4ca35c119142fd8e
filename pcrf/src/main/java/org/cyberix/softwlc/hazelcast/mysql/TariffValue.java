/*
 * Serializable holder for one tariff's settings as built by TariffLoader: domain, simultaneous-use
 * count, interim accounting interval and a map from state number to session timeout. toJson and
 * toCodeJson render the same fields, and toCodeJson also adds the tariff code passed in. Both
 * build the timeout part through timeoutsJson.
 */
package org.cyberix.softwlc.hazelcast.mysql;

import io.vertx.core.json.JsonObject;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel;

/**
 * TARIFF table wrapper
 */
public class TariffValue implements Serializable {

    /**
     * Stays 0 when the parameter is absent or fails to parse in TariffLoader.
     */
    private int simuse = 0;
    private int acctinterval = 0;
    /**
     * A TreeMap keeps state numbers in ascending order, so timeoutsJson and toString list them in
     * that order.
     */
    private Map<Integer, Long> stateTimeouts = new TreeMap<>();

    private String domain;

    public int getSimuse() {
        return simuse;
    }

    public void setSimuse(int simuse) {
        this.simuse = simuse;
    }

    public int getAcctinterval() {
        return acctinterval;
    }

    public void setAcctinterval(int acctinterval) {
        this.acctinterval = acctinterval;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    /**
     * Returns the live map, not a copy; TariffLoader fills it through this getter.
     */
    public Map<Integer, Long> getStateTimeouts() {
        return stateTimeouts;
    }

    public void setStateTimeouts(Map<Integer, Long> stateTimeouts) {
        this.stateTimeouts = stateTimeouts;
    }

    public JsonObject toJson() {
        return (new JsonObject().
                put(JsonMsgLabel.domain.name(), domain).
                put(JsonMsgLabel.stateTimeouts.name(),timeoutsJson()).
                put(JsonMsgLabel.acctinterval.name(), acctinterval).
                put(JsonMsgLabel.simuse.name(), simuse));
    }

    public JsonObject toCodeJson(String tariff) {
        return (new JsonObject().
                put(JsonMsgLabel.tariff.name(), tariff).
                put(JsonMsgLabel.stateTimeouts.name(), timeoutsJson()).
                put(JsonMsgLabel.domain.name(), domain).
                put(JsonMsgLabel.acctinterval.name(), acctinterval).
                put(JsonMsgLabel.simuse.name(), simuse));
    }

    public JsonObject timeoutsJson() {
        JsonObject timeouts = new JsonObject();
        // JSON object keys are strings, so integer state numbers are converted: {3=600} becomes
        // {"3":600}.
        stateTimeouts.forEach((k, v) -> timeouts.put(String.valueOf(k), v));
        return timeouts;
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("TariffValue{");
        sb.append("simuse=").append(simuse);
        sb.append(", acctinterval=").append(acctinterval);
        sb.append(", stateTimeouts=").append(stateTimeouts);
        sb.append(", domain='").append(domain).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
