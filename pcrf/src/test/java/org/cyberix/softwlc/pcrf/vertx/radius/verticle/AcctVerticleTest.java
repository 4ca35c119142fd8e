/*
 * Runs the accounting path end to end on one TestCluster node. The startup deploys the session,
 * radacct-store, quota, expiry, Kafka and close-session verticles, and AcctVerticle last, then
 * registers the NAS secret for 127.0.0.1. The tests send Accounting-Requests over UDP and wait for
 * each Accounting-Response. They then check the Hazelcast sessions map, the SQL sessions, radacct,
 * radcheck and radstat tables, and the replies of the session and SSID commands on the event bus.
 * All tests share the node and the map, so each uses its own session ids.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hazelcast.core.IMap;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.time.OffsetDateTime;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import net.jradius.packet.AccountingRequest;
import net.jradius.packet.AccountingResponse;
import net.jradius.packet.PacketFactory;
import net.jradius.packet.RadiusFormat;
import net.jradius.packet.RadiusPacket;
import net.jradius.packet.attribute.AttributeFactory;
import org.cyberix.softwlc.hazelcast.mysql.NasValue;
import org.cyberix.softwlc.hazelcast.radius.SessionAuthState;
import org.cyberix.softwlc.pcrf.TestCluster;
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode;
import org.cyberix.softwlc.pcrf.hazelcast.user.SessionKey;
import org.cyberix.softwlc.pcrf.hazelcast.user.UserSessionStore;
import org.cyberix.softwlc.pcrf.hazelcast.user.UserSessionValue;
import org.cyberix.softwlc.pcrf.hazelcast.wireless.SsidKey;
import org.cyberix.softwlc.pcrf.hazelcast.wireless.SsidValue;
import org.cyberix.softwlc.pcrf.vertx.metrics.KafkaMetrics;
import org.cyberix.softwlc.pcrf.vertx.metrics.MySqlTariffStorageMetrics;
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.kafka.McDonaldsVerticle;
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.open_session_verticle.OpenSessionVerticleLocal;
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.open_session_verticle.ProcessAcctLoginUserSessionVerticle;
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.open_session_verticle.ProcessGetUserSessionListVerticle;
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.open_session_verticle.UpdateSessionVerticle;
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.open_session_verticle.StartAndAuthUserSessionVerticle;
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.open_session_verticle.maplisteners.EntryExpiredListenerVerticle;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Accounting as a NAS sends it: Accounting-Requests over UDP to AcctVerticle, answered only after
 * the session verticles, the radacct store and the quota update have replied.
 */
public class AcctVerticleTest {
    /**
     * The same secret is used for the NAS entry in the map and for signing every request in
     * send().
     */
    private static final String SECRET = "testing123";
    private static TestCluster node;
    /**
     * Backed by the SQL sessions table; the tests check that a set() shows up as a row there and
     * that closing removes both.
     */
    private static IMap<SessionKey, UserSessionValue> sessions;
    private static int port;

    @BeforeClass
    public static void start() throws Exception {
        AttributeFactory.loadAttributeDictionary("net.jradius.dictionary.AttributeDictionaryImpl");
        node = new TestCluster(true, "sessions", UserSessionStore.class.getName());
        node.script("radius");
        // The socket only finds a free UDP port. It is closed before AcctVerticle binds that port.
        try (DatagramSocket free = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        // ClickHouse is off, so radacct rows go to MySQL only.
        JsonObject config = node.config.copy().put("acct.verticle.instance.port", port).put("acct.address", "127.0.0.1")
                .put("accounting.options", new JsonObject().put("use_mysql", true).put("use_clickhouse", false)
                        .put("max_queue_load", 1).put("batch_interval_ms", 60000));
        // Keyed by the source IP the test's packets come from (loopback), so AcctVerticle can find
        // the secret to check and sign with.
        node.hazelcast.getMap("mysqlNas").put("127.0.0.1", new NasValue("root", SECRET, NasValue.NAS_TYPE_WEP));
        sessions = node.hazelcast.getMap("sessions");
        MySqlTariffStorageMetrics metrics = new MySqlTariffStorageMetrics(new SimpleMeterRegistry());
        node.deploy(new StartAndAuthUserSessionVerticle(metrics), config);
        node.deploy(new ProcessAcctLoginUserSessionVerticle(metrics), config);
        node.deploy(new AcctDbStoreVerticle(new RadAcctBuildQueryImpl()), config);
        node.deploy(new UpdateQuotaVerticle(), config);
        node.deploy(new EntryExpiredListenerVerticle(), config);
        node.deploy(new McDonaldsVerticle(new KafkaMetrics(new SimpleMeterRegistry())), config);
        node.deploy(new OpenSessionVerticleLocal(), config);
        node.deploy(new UpdateSessionVerticle(), config);
        node.deploy(new ProcessGetUserSessionListVerticle(), config);
        node.deploy(new AcctDbStoreVerticleCmd(), config);
        node.deploy(new AcctDbStoreVerticleLocal(), config);
        // A one-second session check period lets CloseSessionVerticle remove stopped sessions
        // within the tests' ten-second waits.
        node.deploy(new CloseSessionVerticle(), config.copy().put("session.storage", new JsonObject().put("session.check.period.s", 1)));
        // AcctVerticle is deployed last, so every address it calls is already listening when the
        // first datagram arrives.
        node.deploy(new AcctVerticle(), config);
    }

    @AfterClass
    public static void stop() throws Exception {
        node.close();
    }

    @Test
    public void startInterimStopOpenUpdateCloseTheSessionAndStopExhaustingTheLimitDeactivates() throws Exception {
        // A limit of 3000 bytes; the Stop below reports 1500 in and 5000 out, over the limit, so
        // alice must end up deactivated.
        node.update("INSERT INTO radreply(username, domain, attribute, op, value) VALUES ('alice', REVERSE('example.org'), 'Cyberix-Traffic-Limit', ':=', '3000')");
        node.update("INSERT INTO radstat(username, userdomain, deactivated) VALUES ('alice', REVERSE('example.org'), 0)");
        // The key is NAS IP, vrf "1" and Acct-Session-Id, matching the requests sent from
        // 127.0.0.1.
        SessionKey key = new SessionKey("127.0.0.1", "1", "s1");

        account("Start", "s1", 0, 0, 0);
        UserSessionValue started = sessions.get(key);
        assertEquals("alice", started.getName());
        assertEquals(SessionAuthState.ACCEPTED.getNumber(), (int) started.getAuthStatus());

        account("Interim-Update", "s1", 1000, 2000, 30);
        assertEquals(2000, sessions.get(key).getApSessionBytes().getOutputoctets());
        // Acct status 3 after the interim update, with the octet counters copied into the SQL
        // sessions row.
        assertEquals(new JsonArray().add(3).add(1000).add(2000),
                node.query("SELECT acct_status, ap_bytes_input_octets_64, ap_bytes_output_octets_64 FROM sessions WHERE session = 's1'").get(0));

        account("Stop", "s1", 1500, 5000, 60);
        // The domain is stored reversed ("gro.elpmaxe"), and the MAC is stored in upper-case dash
        // form.
        assertEquals(new JsonArray().add("alice").add("gro.elpmaxe").add(1500).add(5000).add("AA-BB-CC-DD-EE-01"),
                node.query("SELECT username, domain, acctinputoctets, acctoutputoctets, callingstationid FROM radacct WHERE acctsessionid = 's1'").get(0));
        assertEquals(new JsonArray().add("true"),
                node.query("SELECT value FROM radcheck WHERE username = 'alice' AND attribute = 'Cyberix-User-Deactivated'").get(0));
        assertEquals(new JsonArray().add(1), node.query("SELECT deactivated + 0 FROM radstat WHERE username = 'alice'").get(0));
    }

    @Test
    public void expiredSessionIsStoredAsStopAndRemoved() throws Exception {
        SessionKey key = new SessionKey("127.0.0.1", "1", "s2");
        // Bob's session is written straight into the map with a two-second TTL, so expiry, not a
        // Stop packet, has to produce the radacct row.
        UserSessionValue session = new UserSessionValue("bob", "example.org", null);
        session.setAuthStatus(SessionAuthState.ACCEPTED.getNumber());
        session.setAcctStatus(3);
        session.setStartDate(OffsetDateTime.now().minusMinutes(1));
        session.getApSessionBytes().setOutputoctets(700);
        sessions.set(key, session, 2, TimeUnit.SECONDS);
        assertEquals(1, node.query("SELECT id FROM sessions WHERE session = 's2'").size());

        // Up to 30 seconds for the expiry listener to store a Stop with terminate cause
        // "Pcrf-Expired" and the 700 output octets.
        assertTrue(TestCluster.await(30, () -> !node.query("SELECT radacctid FROM radacct WHERE acctsessionid = 's2'").isEmpty()));
        assertEquals(new JsonArray().add("bob").add(700).add("Pcrf-Expired"),
                node.query("SELECT username, acctoutputoctets, acctterminatecause FROM radacct WHERE acctsessionid = 's2'").get(0));
        assertTrue(TestCluster.await(10, () -> node.query("SELECT id FROM sessions WHERE session = 's2'").isEmpty()));
        assertEquals(null, sessions.get(key));
    }

    @Test
    public void serviceStopIsAnsweredAfterServiceAccounting() throws Exception {
        CompletableFuture<JsonObject> service = new CompletableFuture<>();
        node.vertx.eventBus().<JsonObject>consumer("service.acct.verticle", m -> {
            service.complete(m.body());
            m.reply(new JsonObject());
        });
        // A Stop with the service-auth AVPair is routed to "service.acct.verticle". send() returns
        // only after the Accounting-Response, so the short one-second wait shows the service
        // accounting happened before the answer.
        send(new String[][]{{"Acct-Status-Type", "Stop"}, {"User-Name", "svc1"}, {"Acct-Session-Id", "s4"},
                {"NAS-IP-Address", "127.0.0.1"}, {"Cisco-AVPair", "subscriber:command=service-auth"}});
        assertEquals("svc1", service.get(1, TimeUnit.SECONDS).getString("service_name"));
    }

    @Test
    public void sessionStatCountsByTypeAndStoppedSessionIsClosed() throws Exception {
        UserSessionValue accepted = new UserSessionValue("dan", "stat.org", null);
        accepted.setAuthStatus(SessionAuthState.ACCEPTED.getNumber());
        accepted.setLastActivity(OffsetDateTime.now());
        // s5 is accepted and recently active; s6 below is accepted but has acct status 2, so it is
        // a stopped session for CloseSessionVerticle to close.
        sessions.set(new SessionKey("127.0.0.1", "1", "s5"), accepted);
        UserSessionValue stopped = new UserSessionValue("dan", "stat.org", null);
        stopped.setAuthStatus(SessionAuthState.ACCEPTED.getNumber());
        stopped.setAcctStatus(2);
        SessionKey stoppedKey = new SessionKey("127.0.0.1", "1", "s6");
        sessions.set(stoppedKey, stopped);

        // Counts only the "active" and "rejected" types for sessions whose user_domain is
        // stat.org; only one of dan's two sessions counts as active.
        JsonObject data = new JsonObject().put("type", new JsonArray().add("active").add("rejected"))
                .put("avpair", new JsonArray().add("user_domain=stat.org"));
        JsonObject counts = request("open.session.verticle.local",
                new JsonObject().put("command", "getUserSessionStat").put("data", data)).getJsonObject("data");
        assertEquals(1, (int) counts.getInteger("active"));
        assertEquals(0, (int) counts.getInteger("rejected"));

        // Within ten seconds the stopped s6 must be gone from both the table and the map, while s5
        // stays.
        assertTrue(TestCluster.await(10, () -> node.query("SELECT id FROM sessions WHERE session = 's6'").isEmpty()));
        assertEquals(null, sessions.get(stoppedKey));
        assertEquals(1, node.query("SELECT id FROM sessions WHERE session = 's5'").size());
    }

    @Test
    public void sessionUpdateListAndSsidCacheCommands() throws Exception {
        SessionKey key = new SessionKey("127.0.0.1", "1", "s7");
        UserSessionValue erin = new UserSessionValue("erin", "list.org", null);
        erin.setAuthStatus(SessionAuthState.ACCEPTED.getNumber());
        erin.setLastActivity(OffsetDateTime.now());
        sessions.set(key, erin);
        // Only the fields under "args" change; here auth_status becomes DISCONNECTED.
        request("update.session.verticle", new JsonObject().put("nas_ip", "127.0.0.1").put("session", "s7")
                .put("args", new JsonObject().put("auth_status", SessionAuthState.DISCONNECTED.getNumber())));
        assertEquals(SessionAuthState.DISCONNECTED.getNumber(), (int) sessions.get(key).getAuthStatus());
        JsonObject list = request("process.get.user.session.list.verticle", new JsonObject().put("user_name", "erin"));
        assertEquals(1L, (long) list.getLong("total"));
        assertEquals("s7", list.getJsonArray("data").getJsonObject(0).getString("session"));
        // The partial domain ".org" still finds erin's one session.
        assertEquals(1L, (long) request("process.get.user.session.list.verticle",
                new JsonObject().put("user_name", "erin").put("user_domain", ".org")).getLong("total"));

        IMap<SsidKey, SsidValue> ssids = node.hazelcast.getMap("mysqlSsid");
        ssids.put(new SsidKey("guest", "list.org", "ap1.root"), new SsidValue(0, 0, 1));
        // lruSsid lists the cached SSID entries, so the entry just put is the first.
        assertEquals("guest", request("acct.db.store.verticle.local", new JsonObject().put("command", "lruSsid"))
                .getJsonArray("data").getJsonObject(0).getString("ssid_name"));
        // Eviction by SSID name and domain empties the map, as it held only this entry.
        request("acct.db.store.verticle.cmd", new JsonObject().put("command", "evictSsid").put("ssid_name", "guest")
                .put("ssid_domain", "list.org"));
        assertTrue(ssids.isEmpty());
    }

    @Test
    public void disabledKafkaAnswersSo() throws Exception {
        // Kafka is not configured for this node, so the reply carries the disabledKafka code; the
        // address is spelled as the verticle registers it.
        JsonObject reply = request("mcdonalds.veticle", new JsonObject().put("nas_ip", "127.0.0.1").put("session", "s3"));
        assertEquals(PcrfErrorCode.disabledKafka.getCode(), (int) reply.getInteger("code"));
    }

    /**
     * Blocks for at most ten seconds; a failed reply fails the future, so get throws and the test
     * fails.
     */
    private static JsonObject request(String address, JsonObject body) throws Exception {
        CompletableFuture<JsonObject> reply = new CompletableFuture<>();
        node.vertx.eventBus().<JsonObject>send(address, body, r -> {
            if (r.succeeded()) reply.complete(r.result().body()); else reply.completeExceptionally(r.cause());
        });
        return reply.get(10, TimeUnit.SECONDS);
    }

    /**
     * Sends one Accounting-Request of alice@example.org and asserts the Accounting-Response.
     */
    private static void account(String status, String session, long in, long out, long time) throws Exception {
        send(new String[][]{{"Acct-Status-Type", status}, {"User-Name", "alice"}, {"Cyberix-Domain", "example.org"},
                {"Acct-Session-Id", session}, {"NAS-IP-Address", "127.0.0.1"}, {"Calling-Station-Id", "aa:bb:cc:dd:ee:01"},
                {"Acct-Input-Octets", "" + in}, {"Acct-Output-Octets", "" + out}, {"Acct-Session-Time", "" + time}});
    }

    private static void send(String[][] attributes) throws Exception {
        AccountingRequest request = new AccountingRequest();
        // A random identifier from 0 to 255, checked against the response so a stray answer is not
        // taken for this one.
        request.setIdentifier((int) (Math.random() * 256));
        for (String[] attribute : attributes) {
            request.addAttribute(AttributeFactory.newAttribute(attribute[0], attribute[1], "="));
        }
        ByteBuffer buffer = ByteBuffer.allocate(4096);
        RadiusFormat.getInstance().packPacket(request, SECRET, buffer, true);
        try (DatagramSocket nas = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // A 20-second receive timeout makes a missing response fail with
            // SocketTimeoutException instead of hanging.
            nas.setSoTimeout(20000);
            // After packing, the buffer position equals the packet length.
            nas.send(new DatagramPacket(buffer.array(), buffer.position(), InetAddress.getLoopbackAddress(), port));
            DatagramPacket answer = new DatagramPacket(new byte[4096], 4096);
            nas.receive(answer);
            // Only the received length is parsed, not the whole 4096-byte array.
            RadiusPacket response = PacketFactory.parseUDP(ByteBuffer.wrap(answer.getData(), 0, answer.getLength()), false);
            assertTrue(response instanceof AccountingResponse);
            assertEquals(request.getIdentifier(), response.getIdentifier());
        }
    }
}
