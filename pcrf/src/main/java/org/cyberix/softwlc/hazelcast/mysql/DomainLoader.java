/*
 * Resolves a domain path to its region number by reading domain parameters from the EMS database.
 * When the domain itself has no usable region_id, it walks up the parent chain. load runs one
 * query for the domain, matched by the MD5 of the path, then repeats a by-id query for each
 * ancestor on the same connection until a region_id parses. Any failure, or no region found,
 * yields null, so nothing is stored for that key. loadAll calls load per key, and no keys are
 * preloaded.
 */
package org.cyberix.softwlc.hazelcast.mysql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.cyberix.softwlc.hazelcast.common.DbConst;

/**
 * Class for load Domain
 */
public class DomainLoader extends MysqlLoader<String, DomainValue> {

    public static final String ENVIRONMENT_PREFIX = "REPLICATOR";

    private final static String LOAD_DOMAIN =
            "select a.parentId, b.param_name, b.param_value "
            + "from DOMAINS a left join DOMAIN_PARAMS b on a.id=b.domain_id "
            + "where a.pathMD5 = MD5(?)";

    private final static String LOAD_PARENT =
            " select a.parentId, b.param_name, b.param_value "
            + "from DOMAINS a left join DOMAIN_PARAMS b on a.id=b.domain_id "
            + "where a.id=?";

    public DomainLoader() {
        super(DbConst.SQL_EMS, DbConst.EMS_DB_DEFAULT);
    }

    /**
     * Basic load.
     */
    @Override
    public DomainValue load(String key) {
        // metricMiss runs before the key check, so rejected keys reach it too.
        metricMiss();
        if (key == null || key.isEmpty()) {
            logger.error("Null key requested on try to load domain");
            return null;
        }
        try (Connection connection = getConnection()) {
            // Stays 0 when no domain row matches, which skips the parent walk and ends in null.
            int parent = 0;

            try (PreparedStatement ps = connection.prepareStatement(LOAD_DOMAIN)) {
                ps.setString(1, key);
                try (ResultSet rs = ps.executeQuery()) {
                    // The left join gives one row per parameter, or one row with null name and
                    // value for a domain without parameters. Every row carries the same parentId,
                    // so parent is set either way.
                    while (rs.next()) {
                        parent = rs.getInt(1);

                        if ("region_id".equals(rs.getString(2))) {
                            try {
                                String regionId = rs.getString(3);
                                int region = Integer.parseInt(regionId);
                                return new DomainValue(region);
                            } catch (Exception ex) {
                                logger.error("Invalid region_id value {} of domain {}", rs.getString(3), key);
                            }
                        }

                    }
                }
            } catch (Exception e) {
                logger.error("Error while load domain params for '{}'. DB: {}", e, key, connConfig);
                return null;
            }

            // One prepared statement serves the whole walk, with the id rebound on each pass.
            try (PreparedStatement pps = connection.prepareStatement(LOAD_PARENT)) {
                // Each pass moves one level up, so the nearest ancestor with a valid region_id
                // wins. An id met before means the chain is a cycle, which ends the walk.
                Set<Integer> visited = new HashSet<>();
                // Example: the path's domain has no region_id and parentId 7, and domain 7 has
                // region_id "12", so the first pass returns DomainValue(12). A parentId of 0 or
                // below ends the walk with null.
                while (parent > 0 && visited.add(parent)) {
                    int cur = parent;
                    pps.setInt(1, parent);
                    parent = 0; // a missing parent row ends the walk
                    try (ResultSet prs = pps.executeQuery()) {
                        while (prs.next()) {
                            parent = prs.getInt(1);

                            if ("region_id".equals(prs.getString(2))) {
                                try {
                                    String regionId = prs.getString(3);
                                    int region = Integer.parseInt(regionId);
                                    return new DomainValue(region);
                                } catch (Exception ex) {
                                    logger.error("Invalid region_id value {} of domain id {}", prs.getString(3), cur);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                logger.error("Error while load parent domain params for '{}', parent {}. DB: {}", e, key, parent, connConfig);
                return null;
            }

        } catch (Exception e) {
            logger.error("Error while load domain by key {}", e, key);
        }
        return null;
    }

    /**
     * Loads every requested domain one by one
     */
    @Override
    public Map<String, DomainValue> loadAll(Collection<String> keys) {
        Map<String, DomainValue> map = new HashMap<>();
        // Each key goes through load, which borrows its own pooled connection, so n keys mean n
        // separate borrowings.
        for (String key : keys) {
            // Keys without a value are left out, since a map loader may not return null values.
            DomainValue value = load(key);
            if (value != null) {
                map.put(key, value);
            }
        }
        return map;
    }

    /**
     * Keys are not preloaded
     */
    @Override
    public Iterable<String> loadAllKeys() {
        // A null from a Hazelcast loadAllKeys means nothing is loaded up front; entries arrive
        // only through load when a key is accessed.
        return null;
    }

}
