/*
 * Answers cache misses for NAS lookups by IP with one query on the EMS database, counting each
 * load as a miss. loadAll repeats load per IP and keeps only hits, so missing or failed IPs are
 * simply absent from its map.
 */
package org.cyberix.softwlc.hazelcast.mysql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.cyberix.softwlc.hazelcast.common.DbConst;

/**
 * Loader of the mysqlNas map: NAS IP to its domain, RADIUS secret and type, from the EMS table
 * CYBERIX_OBJ_NAS
 */
public class NasLoader extends MysqlLoader<String, NasValue> {

    /**
     * Only the first matching row is used.
     */
    private static final String LOAD_NAS_BY_IP = "SELECT domain, secret, type FROM CYBERIX_OBJ_NAS WHERE ip=?";

    public NasLoader() {
        super(DbConst.SQL_EMS, DbConst.EMS_DB_DEFAULT);
    }

    @Override
    public NasValue load(String ip) {
        // Counted before the key check, so rejected null or empty keys also count as misses.
        metricMiss();
        if (ip == null || ip.isEmpty()) {
            logger.error("Null key requested on try to load NAS");
            return null;
        }
        try (Connection connection = getConnection();
             PreparedStatement ps = connection.prepareStatement(LOAD_NAS_BY_IP)) {
            ps.setString(1, ip);
            try (ResultSet rs = ps.executeQuery()) {
                // Columns are read by position, so the SELECT must keep domain, secret, type in
                // the order NasValue takes them.
                if (rs.next()) {
                    return new NasValue(rs.getString(1), rs.getString(2), rs.getString(3));
                }
                logger.debug("No NAS found by {}", ip);
            }
        } catch (Exception e) {
            // Any failure, including a connection error, is logged and ends in null, the same
            // result as a NAS that is not found.
            logger.error("Error while load NAS for '{}'. DB: {}", e, ip, connConfig);
        }
        return null;
    }

    @Override
    public Map<String, NasValue> loadAll(Collection<String> ips) {
        Map<String, NasValue> map = new HashMap<>();
        for (String ip : ips) {
            NasValue nas = load(ip);
            if (nas != null) {
                map.put(ip, nas);
            }
        }
        return map;
    }

    @Override
    public Iterable<String> loadAllKeys() {
        return null;
    }
}
