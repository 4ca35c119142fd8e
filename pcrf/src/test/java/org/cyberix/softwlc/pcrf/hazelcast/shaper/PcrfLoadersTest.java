/*
 * Tests loaders that read the pcrf database: shapers merged along the domain hierarchy, subnets
 * keyed by NAS IP and location, and VRFs. Each test inserts rows into its own tables of the shared
 * database, binds a loader to the sql.pcrf section with db.init, then calls load; a key with no
 * matching row gives null.
 */
package org.cyberix.softwlc.pcrf.hazelcast.shaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;
import java.util.Map;

import org.cyberix.softwlc.TestDb;
import org.cyberix.softwlc.hazelcast.mysql.SubnetKey;
import org.cyberix.softwlc.hazelcast.mysql.SubnetLoader;
import org.cyberix.softwlc.hazelcast.mysql.SubnetValue;
import org.cyberix.softwlc.pcrf.hazelcast.vrf.VrfLoader;
import org.cyberix.softwlc.pcrf.hazelcast.vrf.VrfValue;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Loaders of the maps read from the PCRF database
 */
public class PcrfLoadersTest {
    /**
     * Created once for the class; its tests write to different tables, so their rows never meet.
     */
    private static TestDb db;

    @BeforeClass
    public static void createDb() throws Exception {
        db = new TestDb("pcrf");
    }

    @Test
    public void shaperOfDomainMergedOverItsParents() throws Exception {
        db.exec("INSERT INTO shapers(id, ap_domain, average_down, average_up, peak_down, peak_up) VALUES"
                + " (1, 'root', 100, 50, 200, NULL), (2, 'site.root', 10, NULL, NULL, NULL)");
        db.exec("INSERT INTO ssid_shapers(shaper_id, ssid_name, ssid_domain, average_down) VALUES"
                + " (1, 'guest', 'svc.root', 1), (1, 'iot', 'svc.root', 3), (2, 'guest', 'svc.root', 5)");
        ShaperLoader loader = db.init(new ShaperLoader(), "sql.pcrf");

        // ap.site.root has no row, so its nearest parent site.root supplies the shaper, and fields
        // unset there come from root. average_down 10 is site.root's own, average_up 50 and
        // peak_down 200 are root's, and peak_up, NULL in both, reads 0.
        ShaperValue shaper = loader.load("ap.site.root");
        assertEquals("site.root", shaper.getApDomain());
        assertEquals(10, shaper.getAverageDown());
        assertEquals(50, shaper.getAverageUp());
        assertEquals(200, shaper.getPeakDown());
        assertEquals(0, shaper.getPeakUp());
        Map<String, Long> ssids = new HashMap<>();
        // Keyed by name and domain: guest is taken from site.root (5) over root's 1, while iot
        // exists only under root.
        shaper.getSsids().forEach(s -> ssids.put(s.getSsidName() + "@" + s.getApDomain(), s.getAverageDown()));
        assertEquals(Map.of("guest@site.root", 5L, "iot@root", 3L), ssids);
        assertNull(loader.load("other"));
    }

    @Test
    public void subnetOfNasLocationLoadedOnceItHasApDomain() throws Exception {
        db.exec("INSERT INTO subnets(nas_ip, location, ap_domain, ap_id, ssid_name, user_domain, mac) VALUES"
                + " ('10.0.0.1', 'ge0', 'ap.root', 'NODE.1', 'guest', 'users.root', 'aa:bb:cc:dd:ee:ff'),"
                + " ('10.0.0.1', 'ge1', NULL, 'NODE.2', 'guest', 'users.root', NULL)");
        SubnetLoader loader = db.init(new SubnetLoader(), "sql.pcrf");

        SubnetValue subnet = loader.load(new SubnetKey("10.0.0.1", "ge0"));
        assertEquals("ap.root", subnet.getApDomain());
        assertEquals("NODE.1", subnet.getApId());
        assertEquals("guest", subnet.getSsid());
        assertEquals("users.root", subnet.getUserDomain());
        assertEquals("aa:bb:cc:dd:ee:ff", subnet.getMac());
        // The ge1 row has no ap_domain, so it loads as null.
        assertNull(loader.load(new SubnetKey("10.0.0.1", "ge1")));
    }

    @Test
    public void vrfGivesSecretAndPort() throws Exception {
        db.exec("INSERT INTO vrf(name, secret, port) VALUES ('v1', 'coa-secret', 3799)");
        VrfLoader loader = db.init(new VrfLoader(), "sql.pcrf");

        VrfValue vrf = loader.load("v1");
        assertEquals("coa-secret", vrf.getSecret());
        assertEquals(3799, vrf.getPort());
        assertNull(loader.load("v2"));
    }
}
