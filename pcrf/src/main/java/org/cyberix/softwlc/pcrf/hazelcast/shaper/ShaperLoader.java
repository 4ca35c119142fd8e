/*
 * Loads traffic-shaping limits for an access-point domain from MySQL as the read side of a
 * Hazelcast map keyed by domain. load and loadAll open one connection and pass each key to
 * loadSummaryShaper. It walks from the domain up through its parents, reading each level's row
 * from shapers and that row's per-SSID rows from ssid_shapers, and merges them into one
 * ShaperValue. A summary whose apDomain is still null means no level had a shaper, so load returns
 * null and loadAll leaves the key out.
 */
package org.cyberix.softwlc.pcrf.hazelcast.shaper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.cyberix.softwlc.hazelcast.common.DbConst;
import org.cyberix.softwlc.hazelcast.mysql.MysqlLoader;
import org.cyberix.softwlc.hazelcast.tools.DomainTools;

public class ShaperLoader extends MysqlLoader<String, ShaperValue> {

    /**
     * The id links this row to its ssid_shapers entries, and the four rates are read below by
     * column position 2 to 5.
     */
    public static final String LOAD_SHAPER =
        "SELECT id, average_down, average_up, peak_down, peak_up FROM shapers WHERE ap_domain = ?";

    public static final String LOAD_SSID_SHAPERS =
        "    SELECT ssid_name, ssid_domain, average_down, average_up, peak_down, peak_up\n" +
        "    FROM ssid_shapers WHERE shaper_id = ?\n";


    public ShaperLoader() {
        super("sql.pcrf", DbConst.PCRF_DB_DEFAULT);
    }

    @Override
    public void destroy() {
    }

    @Override
    public ShaperValue load(String key) {
        // Every call counts as a miss, including a null key that returns at once.
        metricMiss();

        if (key == null) {
            logger.error("Null key requested on try to load shaper");
            return null;
        }

        // Errors from any level of the walk, including the IllegalStateException thrown by
        // loadSingleDomainShaper, end up here and give null, the same result as a domain with no
        // shaper.
        try (Connection con = getConnection()) {
            ShaperValue summary = loadSummaryShaper(key, con);
            if (summary.getApDomain() == null) {
                logger.debug("No shaper found for '{}'", key);
                return null;
            }

            return summary;
        }
        catch (Exception e) {
            logger.error("Failed to load shaper", e);
        }
        return null;
    }

    @Override
    public Map<String, ShaperValue> loadAll(Collection<String> keys) {
        Map<String, ShaperValue> map = new HashMap<>();

        try (Connection con = getConnection()) {
            // Each key counts one miss, null or not. An exception on any key ends the loop, and
            // the map returned holds only the keys loaded before it. For keys "x", null, "y",
            // where y has no shaper at any level, the result holds only x.
            for (String apDomain : keys) {
                metricMiss();

                if (apDomain == null) {
                    logger.error("Null key requested on try to load shaper");
                    continue;
                }

                ShaperValue shaperValue = loadSummaryShaper(apDomain, con);
                if (shaperValue.getApDomain() != null) {
                    map.put(apDomain, shaperValue);
                }
            }
        } catch (Exception e) {
            logger.error("Failed to load all shapers", e);
        }
        return map;
    }

    @Override
    public Iterable<String> loadAllKeys() {
        return null;
    }

    /**
     * Returns null when the domain has no row in shapers; if the query finds several rows, only
     * the first is used.
     */
    private ShaperValue loadSingleDomainShaper(String apDomain, Connection con) {
        try (PreparedStatement ps = con.prepareStatement(LOAD_SHAPER)) {
            ps.setString(1, apDomain);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    int shaperId = rs.getInt(1);
                    long averageDownVal = rs.getLong(2);
                    long averageUpVal = rs.getLong(3);
                    long peakDownVal = rs.getLong(4);
                    long peakUpVal = rs.getLong(5);

                    ShaperValue shaperValue = new ShaperValue();
                    shaperValue.setApDomainIfAbsent(apDomain);
                    shaperValue.setAverageDownIfAbsent(averageDownVal);
                    shaperValue.setAverageUpIfAbsent(averageUpVal);
                    shaperValue.setPeakDownIfAbsent(peakDownVal);
                    shaperValue.setPeakUpIfAbsent(peakUpVal);

                    // The SSID rows are attached to this level's value, before loadSummaryShaper
                    // merges the levels together.
                    Set<ShaperSsid> ssidShapers = loadSsidShapers(shaperId, apDomain, con);
                    ssidShapers.forEach(shaperValue::addSsidIfAbsent);

                    return shaperValue;
                }
            }
        } catch (Exception e) {
            // Query errors are thrown on, so a failed level is not skipped as if it had no shaper.
            logger.error("Failed to load shaper by key {}", e, apDomain);
            throw new IllegalStateException("Failed to load shaper by key " + apDomain, e);
        }

        return null;
    }

    /**
     * Read errors are logged and not thrown, so the shaper still loads with the SSID rows read
     * before the failure, possibly none. Each SSID shaper records the AP domain it was loaded
     * under.
     */
    private Set<ShaperSsid> loadSsidShapers(int shaperId, String apDomain, Connection con) {
        Set<ShaperSsid> ssidShapers = new HashSet<>();
        try (PreparedStatement ps = con.prepareStatement(LOAD_SSID_SHAPERS)) {
            ps.setInt(1, shaperId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String ssidNameVal = rs.getString(1);
                    String ssidDomainVal = rs.getString(2);
                    long averageDownVal = rs.getLong(3);
                    long averageUpVal = rs.getLong(4);
                    long peakDownVal = rs.getLong(5);
                    long peakUpVal = rs.getLong(6);

                    ShaperSsid ssidShaper = new ShaperSsid(ssidNameVal, ssidDomainVal, apDomain);
                    ssidShaper.setAverageDownIfAbsent(averageDownVal);
                    ssidShaper.setAverageUpIfAbsent(averageUpVal);
                    ssidShaper.setPeakDownIfAbsent(peakDownVal);
                    ssidShaper.setPeakUpIfAbsent(peakUpVal);
                    ssidShapers.add(ssidShaper);
                }
            }
        } catch (Exception e) {
            logger.error("Failed to load SSID shapers by shaper id {}", e, shaperId);
        }

        return ssidShapers;
    }

    // Merges the shapers of the domain and all of its parent domains
    private ShaperValue loadSummaryShaper(String apDomain, Connection con) {
        // The domain itself is merged first, then each parent in turn, until getParentDomain
        // returns null. A level without a row is skipped, but the walk still goes on to its
        // parent.
        ShaperValue summary = new ShaperValue();

        String domain = apDomain;
        while (domain != null) {
            ShaperValue shaperValue = loadSingleDomainShaper(domain, con);
            if (shaperValue != null) {
                summary.merge(shaperValue);
            }
            domain = DomainTools.getParentDomain(domain);
        }

        return summary;
    }
}
