/*
 * Identifies a cell entry by a cell name and an AP domain. equals and hashCode use exactly these
 * two strings, nulls included, so equal keys hash alike and find the same map entry. toJson writes
 * the same pair under the cell and ap_domain labels.
 */
package org.cyberix.softwlc.pcrf.hazelcast.cell;

import io.vertx.core.json.JsonObject;

import java.io.Serializable;
import java.util.Objects;

import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel;

/**
 * Key of the mysqlCell map: cell and AP domain
 */
public class CellKey implements Serializable {

    private final String cell;
    private final String apDomain;

    public CellKey(String cell, String apDomain) {
        this.cell = cell;
        this.apDomain = apDomain;
    }

    public String getCell() {
        return cell;
    }

    public String getApDomain() {
        return apDomain;
    }

    /**
     * @return true when both parts are non-empty
     */
    public boolean isValid() {
        // A key such as ("c1", "") fails here, even though equals and hashCode accept it like any
        // other key.
        return cell != null && !cell.isEmpty() && apDomain != null && !apDomain.isEmpty();
    }

    public JsonObject toJson() {
        return new JsonObject()
                .put(JsonMsgLabel.cell.name(), cell)
                .put(JsonMsgLabel.ap_domain.name(), apDomain);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CellKey)) {
            return false;
        }
        CellKey that = (CellKey) o;
        // Objects.equals treats two null parts as equal.
        return Objects.equals(cell, that.cell) && Objects.equals(apDomain, that.apDomain);
    }

    @Override
    public int hashCode() {
        return Objects.hash(cell, apDomain);
    }

    @Override
    public String toString() {
        return "CellKey{cell=" + cell + ", apDomain=" + apDomain + '}';
    }
}
