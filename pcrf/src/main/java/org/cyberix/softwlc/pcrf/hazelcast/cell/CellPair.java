package org.cyberix.softwlc.pcrf.hazelcast.cell;

import io.vertx.core.json.JsonObject;

import java.util.Comparator;

/**
 * Entry of the mysqlCell map, ordered by AP domain, then cell
 */
public class CellPair implements Comparable<CellPair> {

    private static final Comparator<CellKey> ORDER = Comparator
            .comparing(CellKey::getApDomain, Comparator.nullsFirst(Comparator.<String>naturalOrder()))
            .thenComparing(CellKey::getCell, Comparator.nullsFirst(Comparator.<String>naturalOrder()));

    private final CellKey key;
    private final CellValue value;

    public CellPair(CellKey key, CellValue value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public int compareTo(CellPair o) {
        return ORDER.compare(key, o.key);
    }

    /**
     * The key fields together with the value fields
     */
    public JsonObject toJson() {
        JsonObject json = key.toJson();
        return value == null ? json : json.mergeIn(value.toJson());
    }
}
