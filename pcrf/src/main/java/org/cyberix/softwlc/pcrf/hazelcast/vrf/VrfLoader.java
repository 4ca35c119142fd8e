/*
 * Reads a VRF's secret and port from the vrf table by VRF name, for a MysqlLoader-based loader
 * keyed by that name. load opens a connection per call, while loadAll shares one connection across
 * all requested keys. Both run the single-row query in loadVrfValue. Failures are logged and
 * become null or a partial map instead of exceptions.
 */
package org.cyberix.softwlc.pcrf.hazelcast.vrf;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.cyberix.softwlc.hazelcast.common.DbConst;
import org.cyberix.softwlc.hazelcast.mysql.MysqlLoader;

public class VrfLoader extends MysqlLoader<String, VrfValue> {
    public VrfLoader() {
        super("sql.pcrf", DbConst.PCRF_DB_DEFAULT);
    }

    @Override
    public VrfValue load(String key) {
        // Counted before the null check, so a null key still records a miss.
        metricMiss();
        if (key == null) {
            logger.error("Null key requested on try to load vrf");
            return null;
        }
        try (Connection connection = this.getConnection()){
            return loadVrfValue(key, connection);
        } catch (Exception e) {
            logger.error("Error while load VRF for '{}'. DB: {}", e, key, connConfig);
        }
        return null;
    }

    @Override
    public Map<String, VrfValue> loadAll(Collection<String> keys) {
        Map<String, VrfValue> map = new HashMap<>();
        // If getConnection fails, the catch returns the empty map. A query failure for one key is
        // caught inside loadVrfValue, so the loop goes on and only that key is left out.
        try (Connection connection = this.getConnection()){
            for (String key : keys) {
                VrfValue vrfValue = loadVrfValue(key, connection);
                if (vrfValue != null) {
                    map.put(key, vrfValue);
                }
            }
        } catch (Exception e) {
            logger.error("Error while load all VRF. DB: {}", e, connConfig);
        }
        return map;
    }

    @SuppressWarnings("WeakerAccess")
    public VrfValue loadVrfValue(String key, Connection connection) {
        try (PreparedStatement ps = connection.prepareStatement("SELECT secret, port FROM vrf WHERE name=?")) {
            ps.setString(1, key);
            try (ResultSet resultSetVrf = ps.executeQuery()) {
                // Only the first row is read; any further rows with the same name are ignored.
                if (resultSetVrf.next()) {
                    String secret = resultSetVrf.getString(1);
                    // JDBC getInt yields 0 when the port column is SQL NULL.
                    int port = resultSetVrf.getInt(2);
                    return new VrfValue(secret, port);
                } else {
                    logger.debug("No VRF found by {}", key);
                    return null;
                }
            }
        } catch (Exception e) {
            logger.error("Error while load VRF for '{}'. DB: {}", e, key, connConfig);
        }
        return null;
    }

    @Override
    public Iterable<String> loadAllKeys() {
        return null;
    }

    @Override
    public void destroy() {
        logger.debug("Destroy!");
    }
}
