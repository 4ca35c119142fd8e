/*
 * Tests SsidLoader and SsidLinkLoader against one shared fixture: SSID guest of svc.root with its
 * own parameters, and link 7 tying it to site.root with extended parameters that override them.
 */
package org.cyberix.softwlc.pcrf.hazelcast.wireless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.cyberix.softwlc.TestDb;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Loaders of the maps read from the wireless database
 */
public class WirelessLoadersTest {
    private static TestDb db;

    @BeforeClass
    public static void createDb() throws Exception {
        db = new TestDb("wireless");
        db.exec("INSERT INTO SSID(id, name, domain_name, security, ssidtype, status) VALUES (1, 'guest', 'svc.root', 1, 2, 1)");
        db.exec("INSERT INTO SSID_PARAMS VALUES (1, 'vlanid', '10'), (1, 'vrf', '5'), (1, 'radiusAcctPeriod', '120'),"
                + " (1, 'trafficModeVAP', 'local')");
        // nas_ip holds the domain site.root, the AP domain that the link applies to.
        db.exec("INSERT INTO SSID_LINK(id, ssid_id, nas_ip) VALUES (7, 1, 'site.root')");
        db.exec("INSERT INTO SSID_EXTENDED VALUES (7, 'vlanid', '20'), (7, 'opt82Require', 'true')");
    }

    @Test
    public void ssidParametersInheritedFromLinkOfNearestParentDomain() throws Exception {
        SsidLoader loader = db.init(new SsidLoader(), "sql.wireless");

        // ap.site.root has no link, so its parent site.root's link applies. vlanid 20 and
        // opt82Require come from SSID_EXTENDED, while vrf, the accounting period and the traffic
        // mode fall back to SSID_PARAMS.
        SsidValue linked = loader.load(new SsidKey("guest", "svc.root", "ap.site.root"));
        assertEquals("20", linked.getVlans());
        assertTrue(linked.isOpt82Require());
        assertEquals("5", linked.getVrf());
        assertEquals(120, linked.getAcctinterval());
        assertEquals(TrafficMode.local.getNumber(), linked.getTunnelMode());
        assertEquals(1, linked.getLockStatus());
        assertEquals(2, linked.getType());

        // no link along other.root: the SSID's own parameters
        SsidValue plain = loader.load(new SsidKey("guest", "svc.root", "other.root"));
        assertEquals("10", plain.getVlans());
        assertFalse(plain.isOpt82Require());
        assertNull(loader.load(new SsidKey("guest", "other.root", null)));
    }

    @Test
    public void ssidLinkGivesServiceDomainOfSsidLinkedToApDomain() throws Exception {
        SsidLinkLoader loader = db.init(new SsidLinkLoader(), "sql.wireless");

        assertEquals("svc.root", loader.load(new SsidLinkKey("guest", "site.root")));
        // There is no parent walk here: only the exact AP domain site.root finds the link.
        assertNull(loader.load(new SsidLinkKey("guest", "ap.site.root")));
    }
}
