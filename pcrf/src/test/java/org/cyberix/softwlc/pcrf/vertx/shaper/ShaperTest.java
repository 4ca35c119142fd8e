/*
 * Tests the shaper, which answers RADIUS requests with rate attributes for an AP domain. Values
 * from the domain's own row and its parent domains are merged, and a matching SSID row takes
 * precedence when Called-Station-Id names an SSID. TestCluster is built with the shaper map name
 * and the loader class name, and the shapers and ssid_shapers rows are seeded before deploy. One
 * ShaperCached instance is shared by the command and RADIUS verticles, so both read the same
 * cache. The second test checks that cached entries go stale until they are evicted, either by the
 * shaperChanged command or directly on the Hazelcast map.
 */
package org.cyberix.softwlc.pcrf.vertx.shaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.vertx.core.DeploymentOptions;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.json.JsonObject;

import net.jradius.dictionary.Attr_CalledStationId;
import net.jradius.dictionary.vsa_cyberix.Attr_CyberixAPDomain;
import net.jradius.dictionary.vsa_cyberix.Attr_CyberixDomain;
import net.jradius.dictionary.vsa_huawei.Attr_HWInputCommittedInformationRate;
import net.jradius.dictionary.vsa_huawei.Attr_HWInputPeakInformationRate;
import net.jradius.dictionary.vsa_huawei.Attr_HWOutputCommittedInformationRate;
import net.jradius.dictionary.vsa_huawei.Attr_HWOutputPeakInformationRate;
import net.jradius.dictionary.vsa_wispr.Attr_WISPrBandwidthMinUp;
import net.jradius.packet.AccessAccept;
import net.jradius.packet.AccessReject;
import net.jradius.packet.AccessRequest;
import net.jradius.packet.RadiusPacket;
import net.jradius.packet.attribute.AttributeFactory;

import org.cyberix.softwlc.pcrf.TestCluster;
import org.cyberix.softwlc.pcrf.vertx.radius.VertxRadiusC;
import org.cyberix.softwlc.pcrf.vertx.radius.codec.RadiusPacketCodec;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ShaperTest {
    private static TestCluster cluster;

    @BeforeClass
    public static void start() throws Exception {
        AttributeFactory.loadAttributeDictionary("net.jradius.dictionary.AttributeDictionaryImpl");
        cluster = new TestCluster(true, ShaperCached.SHAPER_MAP, "org.cyberix.softwlc.pcrf.hazelcast.shaper.ShaperLoader");
        // example.org sets average_up 1000 and average_down 2000, and its child
        // office1.example.org sets average_up 500 and peak_down 8000. example.net and
        // office2.example.net are used only by the eviction test, so test order does not matter.
        cluster.sql("INSERT INTO shapers(id, ap_domain, average_up, average_down) VALUES (1, 'example.org', 1000, 2000)",
                "INSERT INTO shapers(id, ap_domain, average_up, peak_down) VALUES (2, 'office1.example.org', 500, 8000)",
                "INSERT INTO shapers(id, ap_domain, average_down) VALUES (3, 'example.net', 2000)",
                "INSERT INTO shapers(id, ap_domain, average_up) VALUES (4, 'office2.example.net', 100)",
                "INSERT INTO ssid_shapers(shaper_id, ssid_name, ssid_domain, average_down) VALUES (2, 'Guest', 'example.org', 300)");
        // The codec lets RadiusPacket objects travel over the event bus.
        cluster.vertx.eventBus().registerCodec(new RadiusPacketCodec());
        // as ManagerVerticles.deployShapers does
        ShaperCached cached = new ShaperCached();
        cluster.deploy(cached, new DeploymentOptions());
        cluster.deploy(new ShaperCommandVerticle(cached), new DeploymentOptions());
        cluster.deploy(new ShaperRadiusVerticle(cached), new DeploymentOptions());
    }

    @AfterClass
    public static void stop() throws Exception {
        cluster.close();
    }

    /**
     * The user domain is added only with a Called-Station-Id, whose part after the colon names the
     * SSID.
     */
    private static RadiusPacket shaperRequest(String apDomain, String calledStationId) throws Exception {
        AccessRequest request = new AccessRequest();
        request.addAttribute(new Attr_CyberixAPDomain(apDomain));
        if (calledStationId != null) {
            request.addAttribute(new Attr_CalledStationId(calledStationId));
            request.addAttribute(new Attr_CyberixDomain("example.org"));
        }
        return cluster.request("shaper.verticle", request, VertxRadiusC.RADIUS_DELIV);
    }

    @Test
    public void ipShaperGetsTheRatesOfItsApDomainMergedOverTheParents() throws Exception {
        RadiusPacket reply = shaperRequest("office1.example.org", null);
        assertTrue(reply instanceof AccessAccept);
        // Merge trace: input CIR 500 comes from the child, output CIR 2000 from the parent
        // example.org, and output PIR 8000 from the child.
        assertEquals(500L, reply.getAttributeValue(Attr_HWInputCommittedInformationRate.TYPE));
        assertEquals(2000L, reply.getAttributeValue(Attr_HWOutputCommittedInformationRate.TYPE));
        assertEquals(8000L, reply.getAttributeValue(Attr_HWOutputPeakInformationRate.TYPE));
        // Neither row sets peak_up, so input PIR is absent.
        assertNull(reply.getAttributeValue(Attr_HWInputPeakInformationRate.TYPE));
        // 500000 equals the merged average_up of 500 times 1000.
        assertEquals(500000L, reply.getAttributeValue(Attr_WISPrBandwidthMinUp.TYPE));

        // the SSID's own rate comes before the AP domain's
        reply = shaperRequest("office1.example.org", "AA-BB-CC-DD-EE-FF:Guest");
        // The Guest/example.org row's average_down of 300 replaces 2000, while input CIR still
        // comes from the AP domain.
        assertEquals(300L, reply.getAttributeValue(Attr_HWOutputCommittedInformationRate.TYPE));
        assertEquals(500L, reply.getAttributeValue(Attr_HWInputCommittedInformationRate.TYPE));

        // No row exists for other.net or its parents, so the request is rejected.
        assertTrue(shaperRequest("other.net", null) instanceof AccessReject);
    }

    /**
     * office2.example.net sets only average_up, so average_down comes from its parent example.net.
     */
    private static long averageDown(String apDomain) throws Exception {
        JsonObject reply = cluster.request("shaper.verticle.local",
                new JsonObject().put("command", "shaperGet").put("name", apDomain), new DeliveryOptions());
        return reply.getJsonObject("data").getLong("average_down");
    }

    @Test
    public void changedShaperIsEvictedFromTheCache() throws Exception {
        assertEquals(2000L, averageDown("office2.example.net"));
        cluster.sql("UPDATE shapers SET average_down = 2500 WHERE ap_domain = 'example.net'");
        // The database change is not seen yet, because the merged value is served from the cache.
        assertEquals(2000L, averageDown("office2.example.net"));

        // Code 0 is success. Evicting the parent example.net also refreshes office2.example.net,
        // as the next assertion shows.
        JsonObject reply = cluster.request("shaper.verticle.json",
                new JsonObject().put("command", "shaperChanged").put("ap_domain", "example.net"), new DeliveryOptions());
        assertEquals(0, (int) reply.getInteger("code"));
        assertEquals(2500L, averageDown("office2.example.net"));

        // an eviction on another node reaches this node's cache through the map
        cluster.sql("UPDATE shapers SET average_down = 2600 WHERE ap_domain = 'example.net'");
        cluster.hazelcast.getMap(ShaperCached.SHAPER_MAP).evict("office2.example.net");
        // The local cache learns of the map eviction asynchronously, so the value is polled for up
        // to 5 s before the final assertion.
        long deadline = System.currentTimeMillis() + 5000;
        while (averageDown("office2.example.net") != 2600L && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertEquals(2600L, averageDown("office2.example.net"));
    }
}
