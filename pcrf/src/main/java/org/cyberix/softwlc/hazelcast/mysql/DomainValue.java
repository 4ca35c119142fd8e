package org.cyberix.softwlc.hazelcast.mysql;

import io.vertx.core.json.JsonObject;

import java.io.Serializable;

import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel;

/**
 * Class that holds Domain values
 */
public class DomainValue implements Serializable {

    // Number of region received from DB
    private final int regionId;

    /**
     * Simple constructor
     * @param regionId region number fetched from DB
     */
    public DomainValue(int regionId) {
        // Not range-checked; any int parsed from region_id is accepted.
        this.regionId = regionId;
    }

    /**
     * Get region number as JSON
     * @return JSON with region number
     */
    public JsonObject toJson() {
        // The value stays numeric in the JSON, e.g. {"region_id":5}.
        return new JsonObject().put(JsonMsgLabel.region_id.name(), regionId);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("DomainValue{");
        sb.append("region_id=").append(regionId);
        sb.append('}');
        return sb.toString();
    }

    public int getRegionId() {
        return regionId;
    }
}
