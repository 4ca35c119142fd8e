/*
 * Exercises service-auth, service accounting and script stepping against SQL and Hazelcast. Setup
 * fills the service table with attribute rows for services basic, a and b, and fills PCRF_SCRIPTS
 * so that script tv steps through a, b and again. It registers a fake CoA consumer that records
 * every message in COAS, deploys five verticles, and waits until the scripts have loaded into the
 * local shared map. All tests share the cluster and COAS, and each test uses its own subscribers
 * (alice, bob, dave, carol) so that their quota rows do not collide.
 */
package org.cyberix.softwlc.pcrf.vertx.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import io.vertx.core.DeploymentOptions;
import io.vertx.core.json.JsonObject;
import io.vertx.core.logging.Logger;
import io.vertx.core.logging.LoggerFactory;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import net.jradius.dictionary.Attr_UserName;
import net.jradius.dictionary.vsa_cisco.Attr_CiscoAVPair;
import net.jradius.dictionary.vsa_cyberix.Attr_CyberixDomain;
import net.jradius.packet.AccessAccept;
import net.jradius.packet.AccessReject;
import net.jradius.packet.AccessRequest;
import net.jradius.packet.RadiusPacket;
import net.jradius.packet.attribute.AttributeFactory;
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools;
import org.cyberix.softwlc.pcrf.TestCluster;
import org.cyberix.softwlc.pcrf.hazelcast.user.SessionKey;
import org.cyberix.softwlc.pcrf.hazelcast.user.UserSessionValue;
import org.cyberix.softwlc.pcrf.vertx.periodictariffs.TimeVerticle;
import org.cyberix.softwlc.pcrf.vertx.radius.VertxRadiusC;
import org.cyberix.softwlc.pcrf.vertx.radius.codec.RadiusPacketCodec;
import org.cyberix.softwlc.pcrf.vertx.script.verticle.ScriptRequestVerticle;
import org.cyberix.softwlc.pcrf.vertx.service.servicerequestverticle.ServiceRequestVerticle;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Service profiles basic (quotas with a cron reset), a and b; script tv = a, b, again.
 */
public class ServiceVerticlesTest {
    /**
     * Passed to parsePacketToJson when replies are decoded.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ServiceVerticlesTest.class);
    /**
     * Filled on the event-loop thread and read on the test thread, hence a copy-on-write list.
     */
    private static final List<JsonObject> COAS = new CopyOnWriteArrayList<>();
    private static TestCluster support;

    @BeforeClass
    public static void start() throws Exception {
        // The dictionary must be loaded before any RADIUS attributes are built.
        AttributeFactory.loadAttributeDictionary("net.jradius.dictionary.AttributeDictionaryImpl");
        support = new TestCluster(true);
        support.script("radius");
        // The columns are service name, domain stored reversed via REVERSE, attribute, operator
        // and value; "basic" gets three AVPairs plus a Session-Timeout.
        String service = "INSERT INTO service VALUES (?, REVERSE('example.org'), ?, ?, ?)";
        support.update(service, "basic", "Cisco-AVPair", "+=", "subscriber:quota-time=3600");
        support.update(service, "basic", "Cisco-AVPair", "+=", "subscriber:quota-volume=100000");
        support.update(service, "basic", "Cisco-AVPair", "+=", "subscriber:quota-cron-reset=0 0 0 * * ?");
        support.update(service, "basic", "Session-Timeout", ":=", "1800");
        support.update(service, "a", "Cisco-AVPair", "+=", "subscriber:quota-time=600");
        support.update(service, "b", "Cisco-AVPair", "+=", "subscriber:quota-time=7200");
        // The last column is the step index, 0 to 2, which fixes the order tv walks through.
        String step = "INSERT INTO PCRF_SCRIPTS VALUES ('tv', 'example.org', ?, ?)";
        support.update(step, "a", 0);
        support.update(step, "b", 1);
        support.update(step, "again", 2);
        // The codec lets RadiusPacket objects travel over the event bus.
        support.vertx.eventBus().registerCodec(new RadiusPacketCodec());
        // Replying with an empty object lets the sender's request complete.
        support.vertx.eventBus().<JsonObject>consumer("bras.coa.executor.verticle", m -> {
            COAS.add(m.body());
            m.reply(new JsonObject());
        });
        support.deploy(new ServiceStorageVerticle(), new DeploymentOptions());
        support.deploy(new TimeVerticle(), new DeploymentOptions());
        support.deploy(new ServiceRequestVerticle(), new DeploymentOptions());
        support.deploy(new ServiceAcctVerticle(), new DeploymentOptions());
        support.deploy(new ScriptRequestVerticle(), new DeploymentOptions());
        // Waits until the local map holds one entry, so script requests do not race the loader.
        TestCluster.await(() -> support.vertx.sharedData().getLocalMap("PCRF_SCRIPTS").size(), 1);
    }

    @AfterClass
    public static void stop() throws Exception {
        support.close();
    }

    /**
     * The service name goes in User-Name and the subscriber in a Cisco-AVPair, next to the
     * service-auth command.
     */
    private static RadiusPacket auth(String address, String service, String user) throws Exception {
        AccessRequest request = new AccessRequest();
        request.addAttribute(new Attr_UserName(service));
        request.addAttribute(new Attr_CyberixDomain("example.org"));
        request.addAttribute(new Attr_CiscoAVPair("subscriber:command=service-auth"));
        request.addAttribute(new Attr_CiscoAVPair("subscriber:user=" + user));
        return support.request(address, request, VertxRadiusC.RADIUS_DELIV);
    }

    /**
     * column returns one element per row, so comparing with List.of(x) also asserts that there is
     * exactly one row.
     */
    private static List<Object> quotaTime(String user, String service) throws Exception {
        return support.column("SELECT quota_time FROM services WHERE user_name=? AND service_name=?",
                user, service);
    }

    @Test
    public void serviceAuthAnswersQuotasAndCreatesTheQuotaRow() throws Exception {
        RadiusPacket reply = auth("service.request.verticle", "basic", "alice");
        assertTrue(reply instanceof AccessAccept);
        JsonObject json = PcrfJsonTools.parsePacketToJson(reply, LOGGER);
        // These values come from basic's AVPairs and Session-Timeout, read back from the
        // Access-Accept.
        assertEquals(3600L, (long) json.getLong("quota_time"));
        assertEquals(100000L, (long) json.getLong("quota_volume"));
        assertNotNull(json.getString("quota_cron"));
        assertEquals(1800L, (long) json.getLong("session_timeout"));
        // Service-auth creates the quota row with the full 3600.
        assertEquals(List.of(3600L), quotaTime("alice", "basic"));
        // quota_cron later than NOW() shows the next reset time was stored from the cron.
        assertEquals(1, support.column("SELECT id FROM services WHERE user_name='alice' "
                + "AND service_domain='example.org' AND quota_volume=100000 AND quota_cron > NOW()").size());
        // A service with no rows is rejected.
        assertTrue(auth("service.request.verticle", "gold", "alice") instanceof AccessReject);
    }

    @Test
    public void serviceStopDeductsAndSendsCoaWhenTheQuotaRunsOut() throws Exception {
        support.hazelcast.getMap("sessions").put(new SessionKey("127.0.0.1", "1", "p1"),
                new UserSessionValue("bob", "example.org", null));
        // bob is at step 0 of tv, so accounting for "tv" lands on service a.
        support.sql("INSERT INTO scripts(title, user_name, domain, step) VALUES ('tv', 'bob', 'example.org', 0)");
        support.sql("INSERT INTO services(user_name, user_domain, service_name, service_domain, quota_time, "
                + "quota_volume) VALUES ('bob', 'example.org', 'a', 'example.org', 50, 1000)");
        // With quota_time 50 and quota_volume 1000, a stop reporting 20 s and 300 octets leaves 30
        // and 700.
        JsonObject stop = new JsonObject().put("subscriberCommand", "service-auth").put("acct_status", 2)
                .put("parent_session_id", "p1").put("nas_ip", "127.0.0.1").put("vrf", "1").put("service_name", "tv")
                .put("session_time", 20L).put("output_octets_64", 300L);
        support.request("service.acct.verticle", stop, new io.vertx.core.eventbus.DeliveryOptions());
        assertEquals(List.of(30L), quotaTime("bob", "a"));
        assertEquals(List.of(700L), support.column("SELECT quota_volume FROM services WHERE user_name='bob'"));
        // Quota is still left, so no CoA is sent.
        assertTrue(COAS.isEmpty());

        // The put changes stop in place. 100 s is more than the remaining 30, and quota_time ends
        // at 0 rather than -70, which triggers the CoA.
        support.request("service.acct.verticle", stop.put("session_time", 100L), new io.vertx.core.eventbus.DeliveryOptions());
        assertEquals(List.of(0L), quotaTime("bob", "a"));
        // The CoA is sent asynchronously, so the test waits for it.
        assertEquals(1, (int) TestCluster.await(COAS::size, 1));
        JsonObject coa = COAS.get(0);
        assertEquals("servicesReauth", coa.getString("subCommand"));
        assertEquals("p1", coa.getString("session"));
        assertEquals("tv", coa.getString("service_name"));

        // a plain service, not a script, whose quota runs out gets the same CoA
        support.hazelcast.getMap("sessions").put(new SessionKey("127.0.0.1", "1", "p2"),
                new UserSessionValue("dave", "example.org", null));
        support.sql("INSERT INTO services(user_name, user_domain, service_name, service_domain, quota_time, "
                + "quota_volume) VALUES ('dave', 'example.org', 'b', 'example.org', 50, 1000)");
        // dave has no scripts row, so the plain service b is charged directly; the copy keeps stop
        // unchanged.
        support.request("service.acct.verticle", stop.copy().put("parent_session_id", "p2").put("service_name", "b"),
                new io.vertx.core.eventbus.DeliveryOptions());
        assertEquals(List.of(0L), quotaTime("dave", "b"));
        // COAS still holds p1's CoA, so only messages for session p2 are kept.
        assertEquals(List.of("b"), TestCluster.await(() -> COAS.stream().filter(c -> "p2".equals(c.getString("session")))
                .map(c -> c.getString("service_name")).collect(Collectors.toList()), List.of("b")));
    }

    @Test
    public void scriptGoesOnToTheNextServiceWhenTheQuotaRunsOut() throws Exception {
        // The first auth of tv for carol starts at step 0, service a, with quota 600; afterwards a
        // row for b already exists with 7200.
        RadiusPacket first = auth("script.request.verticle", "tv", "carol");
        assertEquals(600L, (long) PcrfJsonTools.parsePacketToJson(first, LOGGER).getLong("quota_time"));
        assertEquals(List.of(7200L), quotaTime("carol", "b"));

        // Exhausting a directly in SQL forces the script on.
        support.sql("UPDATE services SET quota_time=0 WHERE user_name='carol' AND service_name='a'");
        // With a at 0, the same request is answered by the next step, b.
        RadiusPacket second = auth("script.request.verticle", "tv", "carol");
        assertTrue(second instanceof AccessAccept);
        assertEquals(7200L, (long) PcrfJsonTools.parsePacketToJson(second, LOGGER).getLong("quota_time"));
        // The new step is stored asynchronously, so the test waits for it.
        assertEquals(List.of(1), TestCluster.await(() -> support.column(
                "SELECT step FROM scripts WHERE user_name='carol'"), List.of(1)));
        // the exhausted service is reset for the next round of the script
        assertEquals(List.of(600L), TestCluster.await(() -> quotaTime("carol", "a"), List.of(600L)));
    }
}
