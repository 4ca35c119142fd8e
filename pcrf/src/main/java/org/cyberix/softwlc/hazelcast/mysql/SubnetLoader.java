/*
 * Maps a NAS address and location pair to subnet details from the subnets table in the PCRF
 * database: access point domain and id, SSID, user domain and MAC. load checks the key, fetches
 * one row and does not return an entry without ap_domain. loadAll runs the same lookup for many
 * keys over one connection. Both go through loadSubnet, which catches its own errors and returns
 * null.
 */
package org.cyberix.softwlc.hazelcast.mysql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.cyberix.softwlc.hazelcast.common.DbConst;
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel;

/**
 * Loader for {@code subnets} table
 */
public class SubnetLoader extends MysqlLoader<SubnetKey, SubnetValue> {
    /**
     * There is no ORDER BY, and loadSubnet reads only the first row if several rows share the
     * pair.
     */
    public static final String SELECT_SUBNET_BY_NASIP_AND_LOCATION =
            "SELECT ap_domain, ap_id, ssid_name, user_domain, mac" + " FROM subnets WHERE nas_ip=? AND location=?";

    public SubnetLoader() {
        super(DbConst.PCRF_DB, DbConst.PCRF_DB_DEFAULT);
    }

    @Override
    public SubnetValue load(SubnetKey key) {
        metricMiss();
        if (key == null) {
            logger.error("Null key requested on try to load subnet");
            return null;
        }
        // Both key fields are bound as query parameters, so each must be present before a
        // connection is taken.
        if (key.getNas() == null) {
            logger.error("Mandatory param '{}' not found at subnet key {} on try to load subnet",
                    JsonMsgLabel.nas_ip.name(), key);
            return null;
        }
        if (key.getIntf() == null) {
            logger.error("Mandatory param '{}' not found at subnet key {} on try to load subnet",
                    JsonMsgLabel.location.name(), key);
            return null;
        }
        try (Connection connection = getConnection()) {
            SubnetValue subnetValue = loadSubnet(key, connection);
            if (subnetValue != null) {
                // Returning null keeps the entry out of the map, so a later access calls load
                // again and picks up ap_domain once it is filled in.
                if (subnetValue.getApDomain() == null) {
                    logger.debug("Mandatory param '{}' not found at subnet value {}. Reload it later.",
                            JsonMsgLabel.ap_domain.name(), key);
                    return null;
                }
                return subnetValue;
            }
        } catch (Exception e) {
            logger.error("Error while load Subnet for '{}'. DB: {}", e, key, connConfig);
        }
        return null;
    }

    @Override
    public Map<SubnetKey, SubnetValue> loadAll(Collection<SubnetKey> keys) {
        // One connection serves all keys. Because loadSubnet catches its own errors, a failing key
        // is just left out and the rest still load. Entries here skip the null checks and the
        // ap_domain rule that load applies.
        Map<SubnetKey, SubnetValue> map = new HashMap<>();
        try (Connection connection = getConnection()) {
            for (SubnetKey key : keys) {
                SubnetValue net = loadSubnet(key, connection);
                if (net != null) {
                    map.put(key, net);
                }
            }
        } catch (Exception e) {
            logger.error("Error while load all Subnets. DB: {}", e, connConfig);
        }
        return map;
    }

    /**
     * Returns null both when no row matches and when the query fails, so callers cannot tell the
     * two apart.
     */
    private SubnetValue loadSubnet(SubnetKey key, Connection connection) {
        try (PreparedStatement psSubnet = connection.prepareStatement(SELECT_SUBNET_BY_NASIP_AND_LOCATION)) {
            psSubnet.setString(1, key.getNas());
            psSubnet.setString(2, key.getIntf());
            try (ResultSet rSubnet = psSubnet.executeQuery()) {
                if (rSubnet.next()) {
                    String apDomain = rSubnet.getString(1);
                    String apId = rSubnet.getString(2);
                    String ssid = rSubnet.getString(3);
                    String userDomain = rSubnet.getString(4);
                    String mac = rSubnet.getString(5);
                    SubnetValue subnetValue = new SubnetValue(apDomain, apId, ssid, userDomain);
                    // mac is set through a setter rather than the constructor.
                    subnetValue.setMac(mac);
                    return subnetValue;
                }
                logger.debug("No Subnet found by {}", key);
            }
        } catch (Exception e) {
            logger.error("Error while load Subnet for '{}'. DB: {}", e, key, connConfig);
        }
        return null;
    }

    @Override
    public Iterable<SubnetKey> loadAllKeys() {
        // A null here means no keys are preloaded into the map.
        return null;
    }

    @Override
    public void destroy() {
        super.destroy();
    }
}
