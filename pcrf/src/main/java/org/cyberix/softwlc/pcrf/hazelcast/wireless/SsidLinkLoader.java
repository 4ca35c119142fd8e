/*
 * Finds the domain_name of an SSID linked to a given NAS by joining SSID_LINK to SSID on the SSID
 * name and NAS IP. load checks the key and both of its fields, opens a connection and hands it to
 * findDomainBySsidLink. loadAll calls load once per key, so each key gets its own connection. A
 * miss, a rejected key and a database error all end as null.
 */
package org.cyberix.softwlc.pcrf.hazelcast.wireless;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.cyberix.softwlc.hazelcast.mysql.MysqlLoader;
import org.cyberix.softwlc.pcrf.common.ems.WlConst;
import org.intellij.lang.annotations.Language;

public class SsidLinkLoader extends MysqlLoader<SsidLinkKey, String> {
    /**
     * Placeholder 1 is the SSID name and placeholder 2 the NAS IP, matching the setString order in
     * findDomainBySsidLink. If several links match, the first row returned wins.
     */
    @Language("sql")
    private static final String FIND_SERVICE_DOMAIN_BY_NAS_KEY_AND_SSID_NAME = "select s.domain_name " +
            "from SSID_LINK sl " +
            "join SSID s on s.id=sl.ssid_id " +
            "where s.name=? and sl.nas_ip=?";

    public SsidLinkLoader() {
        super("sql.wireless", WlConst.WIRELESS_DB_DEFAULT);
    }

    @Override
    public Map<SsidLinkKey, String> loadAll(Collection<SsidLinkKey> collection) {
        Map<SsidLinkKey, String> ssidLinkMap = new HashMap<>();
        for (SsidLinkKey ssidLinkKey : collection) {
            // Every key is put, with null when load rejects it, finds no link or fails, so the map
            // has one entry per distinct key.
            ssidLinkMap.put(ssidLinkKey, load(ssidLinkKey));
        }
        return ssidLinkMap;
    }

    @Override
    public String load(SsidLinkKey ssidLinkKey) {
        metricMiss();
        if (ssidLinkKey == null) {
            logger.error("Null key requested on try to load ssidLink");
            return null;
        }
        // Both key fields are required; a missing one is logged and gives null without opening a
        // connection.
        if (ssidLinkKey.getSsidName() == null) {
            logger.error("SSID NAME of SSID_LINK not found at {} on try to load SSID_LINK", ssidLinkKey);
            return null;
        }
        if (ssidLinkKey.getNasKey() == null) {
            logger.error("NAS IP of SSID_LINK not found at {} on try to load SSID_LINK", ssidLinkKey);
            return null;
        }
        try (Connection connection = this.getConnection()) {
            return findDomainBySsidLink(ssidLinkKey, connection);
        } catch (Exception e) {
            logger.error("Error while load SSID_LINK for '{}'. DB: {}", e, ssidLinkKey, connConfig);
        }
        return null;
    }

    @SuppressWarnings("WeakerAccess")
    private String findDomainBySsidLink(SsidLinkKey key, Connection connection) {
        try (PreparedStatement psSsidLink = connection.prepareStatement(FIND_SERVICE_DOMAIN_BY_NAS_KEY_AND_SSID_NAME)) {
            psSsidLink.setString(1, key.getSsidName());
            psSsidLink.setString(2, key.getNasKey());
            try (ResultSet rSsidLink = psSsidLink.executeQuery()) {
                if (rSsidLink.next()) {
                    return rSsidLink.getString(1);
                } else {
                    logger.debug("No SSID_LINK found by {}", key);
                    return null;
                }
            }
        } catch (Exception e) {
            logger.error("Error while load SSID_LINK for '{}'. DB: {}", e, key, connConfig);
        }
        return null;
    }

    @Override
    public Iterable<SsidLinkKey> loadAllKeys() {
        return null;
    }
}
