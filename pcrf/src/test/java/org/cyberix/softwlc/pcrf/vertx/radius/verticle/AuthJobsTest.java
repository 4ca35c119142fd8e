/*
 * Drives AuthVerticle the way a NAS would, with signed UDP Access-Requests and Status-Server, and
 * drives FreeradiusVerticle the way FreeRADIUS would, over HTTP. It also sends the MAC commands
 * over the event bus. setUp creates a fresh database with Flyway and the stub SQL and seeds the
 * MAC, check, reply, xauth and session rows. It then starts an isolated Hazelcast member with the
 * NAS entry, an AAA peer on a Vert.x datagram socket, and the verticles, with AuthVerticle last.
 * Tests that change shared Hazelcast entries put them back in finally blocks, because all tests
 * share this state.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hazelcast.config.Config;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;

import io.micrometer.core.instrument.simple.SimpleMeterRegistry;
import io.vertx.core.AsyncResult;
import io.vertx.core.DeploymentOptions;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.json.JsonObject;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.jradius.packet.AccessAccept;
import net.jradius.packet.AccessChallenge;
import net.jradius.packet.AccessReject;
import net.jradius.packet.AccessRequest;
import net.jradius.packet.PacketFactory;
import net.jradius.packet.RadiusFormat;
import net.jradius.packet.RadiusPacket;
import net.jradius.packet.RadiusResponse;
import net.jradius.packet.StatusServer;
import net.jradius.packet.attribute.AttributeFactory;
import net.jradius.util.MessageAuthenticator;
import net.jradius.util.RadiusUtils;

import org.cyberix.softwlc.hazelcast.mysql.NasValue;
import org.cyberix.softwlc.hazelcast.radius.SessionAuthState;
import org.cyberix.softwlc.pcrf.hazelcast.user.SessionKey;
import org.cyberix.softwlc.pcrf.hazelcast.user.UserSessionValue;
import org.cyberix.softwlc.pcrf.hazelcast.wireless.SsidLinkKey;
import org.cyberix.softwlc.pcrf.vertx.metrics.CheckUserLimitationMetrics;
import org.cyberix.softwlc.pcrf.vertx.metrics.MacAuthMetrics;
import org.cyberix.softwlc.pcrf.vertx.metrics.MySqlTariffStorageMetrics;
import org.cyberix.softwlc.pcrf.vertx.metrics.ProcessAuthUserSessionMetrics;
import org.cyberix.softwlc.pcrf.vertx.radius.RadiusRuleEngine;
import org.cyberix.softwlc.pcrf.vertx.radius.codec.DatagramCodec;
import org.cyberix.softwlc.pcrf.vertx.radius.codec.RadiusPacketCodec;
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.macauth.MacAuthRadInteractionImpl;
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.macauth.MacAuthValidateImpl;
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.macauth.MacAuthVerticle;
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.macauth.MacAuthVerticleCmd;
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.open_session_verticle.CheckUserLimitationVerticle;
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.open_session_verticle.ProcessAuthUserSessionVerticle;
import org.flywaydb.core.Flyway;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The RADIUS authentication jobs end to end: a NAS (this test) sends datagrams to AuthVerticle on
 * 127.0.0.1, which routes them to the MAC auth, the proxy (towards an AAA peer played by this
 * test) and the xauth check; FreeRADIUS's REST calls go to FreeradiusVerticle. One MariaDB
 * database holds the PCRF, RADIUS and OTT tables.
 */
public class AuthJobsTest {
    /**
     * A local MySQL-protocol server reached as root with an empty password.
     */
    private static final String SERVER = "jdbc:mysql://127.0.0.1:3306/";
    private static final String NAS_SECRET = "nas-secret";
    private static final String AAA_SECRET = "aaa-secret";
    /**
     * The timestamp makes the name unique per run. It also serves as the Hazelcast instance and
     * group name, so parallel runs neither share a database nor join each other's cluster.
     */
    private static final String DB = "auth_test_" + System.currentTimeMillis();

    private static HazelcastInstance hazelcast;
    private static Vertx vertx;
    private static int authPort;
    private static int restPort;
    /**
     * Written by the AAA handler on an event-loop thread and read by the test thread, hence
     * volatile.
     */
    private static volatile RadiusPacket aaaRequest;

    @BeforeClass
    public static void setUp() throws Exception {
        sql(SERVER, "CREATE DATABASE " + DB);
        Flyway.configure().dataSource(SERVER + DB, "root", "").load().migrate();
        for (String file : new String[]{"../stubs/sql/radius.sql", "../stubs/sql/ott.sql"}) {
            // Removes whole-line "--" comments, then splits on ";" at line end; sql() skips the
            // blank pieces this leaves.
            sql(SERVER + DB, new String(Files.readAllBytes(Paths.get(file))).replaceAll("(?m)^--.*$", "").split(";\\s*(\n|$)"));
        }
        // Alice's MAC passes her Calling-Station-Id rule, and bob's MAC meets a deactivation rule.
        // Dave is limited to one session and already has one, which the REST /auth test hits.
        // Carol has an xauth password.
        sql(SERVER + DB,
                "INSERT INTO macs (mac, user_name, user_domain, open_timeout, expires, last_activity) VALUES"
                        + " ('aa:bb:cc:dd:ee:01', 'alice', 'd.test', 3600, NOW() + INTERVAL 1 DAY, NOW()),"
                        + " ('aa:bb:cc:dd:ee:02', 'bob', 'd.test', 3600, NOW() + INTERVAL 1 DAY, NOW())",
                "INSERT INTO radcheck (username, domain, attribute, op, value) VALUES"
                        + " ('alice', REVERSE('d.test'), 'Calling-Station-Id', '==', 'AA-BB-CC-DD-EE-01'),"
                        + " ('bob', REVERSE('d.test'), 'Cyberix-User-Deactivated', '==', 'true'),"
                        + " ('dave', REVERSE('d.test'), 'Simultaneous-Use', ':=', '1')",
                "INSERT INTO radreply (username, domain, attribute, op, value) VALUES"
                        + " ('alice', REVERSE('d.test'), 'Session-Timeout', '=', '1800')",
                "INSERT INTO xauth VALUES ('carol', 'secret')",
                "INSERT INTO sessions (nas_ip, vrf, session, user_name, user_domain, auth_status, mac)"
                        + " VALUES ('127.0.0.1', '1', 's-dave', 'dave', 'd.test', 2, 'aa:aa:aa:aa:aa:aa')");

        Config config = new Config().setInstanceName(DB).setProperty("hazelcast.phone.home.enabled", "false");
        config.getGroupConfig().setName(DB);
        config.getNetworkConfig().setPort(15701).setPortCount(200);
        config.getNetworkConfig().getInterfaces().setEnabled(true).addInterface("127.0.0.1");
        config.getNetworkConfig().getJoin().getMulticastConfig().setEnabled(false);
        config.getNetworkConfig().getJoin().getTcpIpConfig().setEnabled(false);
        hazelcast = Hazelcast.newHazelcastInstance(config);
        // The NAS type starts as WEP; the Cisco test switches it and then restores this value.
        hazelcast.getMap("mysqlNas").put("127.0.0.1", new NasValue("root", NAS_SECRET, "WEP"));

        AttributeFactory.loadAttributeDictionary("net.jradius.dictionary.AttributeDictionaryImpl");
        vertx = Vertx.vertx();
        // Registered so RadiusPacket and datagram objects can travel on the event bus between the
        // verticles.
        vertx.eventBus().registerCodec(new RadiusPacketCodec());
        vertx.eventBus().registerCodec(new DatagramCodec());

        // The AAA peer: accepts every request but the user "mute"'s with a Reply-Message, signed
        // with its own secret.
        io.vertx.core.datagram.DatagramSocket aaa = vertx.createDatagramSocket();
        aaa.handler(packet -> {
            try {
                RadiusPacket request = PacketFactory.parseUDP(ByteBuffer.wrap(packet.data().getBytes()), false);
                aaaRequest = request;
                // Not answering "mute" makes ProxyVerticle run out of its single attempt with a
                // two-second timeout, which the rejection test relies on.
                if ("mute".equals(request.getAttributeValue("User-Name").toString())) {
                    return;
                }
                RadiusResponse accept = new AccessAccept();
                accept.setIdentifier(request.getIdentifier());
                accept.addAttribute(AttributeFactory.newAttribute("Reply-Message", "via aaa", "="));
                // Signed with the AAA secret against the request's authenticator. exchange() then
                // checks that the answer reaching the NAS is signed with the NAS secret instead.
                accept.generateAuthenticator(request.getAuthenticator(), AAA_SECRET);
                aaa.send(Buffer.buffer(pack(accept, AAA_SECRET)), packet.sender().port(), packet.sender().host(), r -> { });
            } catch (Exception e) {
                // The handler cannot throw checked exceptions, so parse or pack errors are
                // wrapped.
                throw new IllegalStateException(e);
            }
        });
        // Listening on port 0 and reading the bound port back gives a free port for the aaa.auth
        // and aaa.acct settings.
        int aaaPort = TestAwait.<io.vertx.core.datagram.DatagramSocket>await(h -> aaa.listen(0, "127.0.0.1", h)).localAddress().port();

        // Both sockets are opened only to find free ports and are closed before the verticles bind
        // them.
        try (DatagramSocket s = new DatagramSocket(0); ServerSocket t = new ServerSocket(0)) {
            authPort = s.getLocalPort();
            restPort = t.getLocalPort();
        }
        // One database serves the radius, sql.pcrf and sql.ott configs, with a pool of four
        // connections.
        JsonObject db = new JsonObject().put("url", SERVER + DB).put("user", "root").put("password", "").put("max_pool_size", 4);
        JsonObject conf = new JsonObject().put("auth.address", "127.0.0.1").put("auth.port", authPort)
                .put("aaa.host", "127.0.0.1").put("aaa.secret", AAA_SECRET).put("aaa.auth.port", aaaPort)
                .put("aaa.acct.port", aaaPort).put("aaa.attempts", 1).put("aaa.timeout", 2).put("aaa.rest.port", restPort)
                .put("radius", db).put("sql.pcrf", db).put("sql.ott", db);
        SimpleMeterRegistry registry = new SimpleMeterRegistry();
        MacAuthMetrics macMetrics = new MacAuthMetrics(registry);
        deploy(new MacAuthVerticle(new MacAuthValidateImpl(), new MacAuthRadInteractionImpl(new RadiusRuleEngine(), macMetrics), macMetrics), conf);
        deploy(new MacAuthVerticleCmd(macMetrics), conf);
        deploy(new CheckUserLimitationVerticle(new CheckUserLimitationMetrics(registry)), conf);
        deploy(new ProcessAuthUserSessionVerticle(new ProcessAuthUserSessionMetrics(registry), new MySqlTariffStorageMetrics(registry)), conf);
        deploy(new OttVerticle(), conf);
        deploy(new FreeradiusVerticle(), conf);
        TestAwait.<String>await(h -> vertx.deployVerticle(new ProxyVerticle("n1"), new DeploymentOptions().setConfig(conf).setWorker(true), h));
        // AuthVerticle comes last, so every address it routes to is listening before it takes
        // datagrams.
        deploy(new AuthVerticle(), conf);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        // Null checks let teardown run even if setUp failed partway.
        if (vertx != null) {
            TestAwait.<Void>await(vertx::close);
        }
        if (hazelcast != null) {
            hazelcast.shutdown();
        }
        sql(SERVER, "DROP DATABASE IF EXISTS " + DB);
    }

    @Test
    public void macAuthAcceptsAnAllowedMacWithItsReplyAttributesAndRejectsOnAFailingRule() throws Exception {
        // Alice's MAC passes and comes back with her user name and the Session-Timeout 1800 from
        // radreply.
        RadiusPacket accept = exchange(macAuth("AA-BB-CC-DD-EE-01"));
        assertTrue(accept instanceof AccessAccept);
        assertEquals("alice", accept.findAttribute("User-Name").getValue().toString());
        assertEquals("1800", accept.findAttribute("Session-Timeout").getValue().toString());

        // Bob's MAC fails the deactivation rule. The third MAC has no macs row and gets a
        // challenge rather than a reject.
        assertTrue(exchange(macAuth("AA-BB-CC-DD-EE-02")) instanceof AccessReject);
        assertTrue(exchange(macAuth("AA-BB-CC-DD-EE-03")) instanceof AccessChallenge);
    }

    @Test
    public void macCommandsAddReadAndDeleteAnEntry() throws Exception {
        JsonObject key = new JsonObject().put("mac", "AA-BB-CC-DD-EE-09").put("user_domain", "d.test");
        assertEquals(0, (int) command(new JsonObject().put("command", "macPost").put("mac", key.copy()
                .put("user_name", "frank").put("open_timeout", 60).put("expires", "2030-01-01T00:00:00Z"))).getInteger("code"));
        JsonObject entry = command(key.copy().put("command", "macGet")).getJsonArray("data").getJsonObject(0);
        assertEquals("frank", entry.getString("user_name"));
        // Compared as instants, because the stored expiry may come back in a different string form
        // from the one posted.
        assertEquals(Instant.parse("2030-01-01T00:00:00Z"), ZonedDateTime.parse(entry.getString("expires")).toInstant());
        command(key.copy().put("command", "macDelete"));
        // After deletion the lookup finds no entries.
        assertEquals(0, (int) command(key.copy().put("command", "macGet")).getInteger("amount"));
    }

    @Test
    public void ciscoRequestGoesToTheAaaWithTheCyberixAttributesAndNormalisedMacs() throws Exception {
        // With the NAS type CiscoWLC, the AP domain comes from the geo map and the service domain
        // from the SSID link keyed by "guest" and that AP domain.
        hazelcast.getMap("mysqlNas").put("127.0.0.1", new NasValue("root", NAS_SECRET, "CiscoWLC"));
        hazelcast.getMap("mysqlGeoObj").put("127.0.0.1", "ap1.root");
        hazelcast.getMap("mysqlSsidLink").put(new SsidLinkKey("guest", "ap1.root"), "svc.root");
        try {
            RadiusPacket request = accessRequest("aabbccddeeff", "x");
            request.addAttribute(AttributeFactory.newAttribute("NAS-IP-Address", "127.0.0.1", "="));
            request.addAttribute(AttributeFactory.newAttribute("Called-Station-Id", "aa-bb-cc-dd-ee-ff:guest", "="));
            request.addAttribute(AttributeFactory.newAttribute("Calling-Station-Id", "11:22:33:44:55:66", "="));
            assertTrue(exchange(request) instanceof AccessAccept);
            // The request seen by the AAA peer carries these added attributes, and the colon MAC
            // has been rewritten in dash form.
            assertEquals("ap1.root", aaaRequest.getAttributeValue("Cyberix-AP-Domain").toString());
            assertEquals("svc.root", aaaRequest.getAttributeValue("Cyberix-Domain").toString());
            assertEquals("CiscoWLC", aaaRequest.getAttributeValue("Cyberix-Group").toString());
            assertEquals("11-22-33-44-55-66", aaaRequest.getAttributeValue("Calling-Station-Id").toString());
        } finally {
            hazelcast.getMap("mysqlNas").put("127.0.0.1", new NasValue("root", NAS_SECRET, "WEP"));
        }
    }

    @Test
    public void userAuthIsProxiedToTheAaaAndItsAcceptComesBackSignedForTheNas() throws Exception {
        RadiusPacket answer = exchange(accessRequest("bob", "hello"));
        assertTrue(answer instanceof AccessAccept);
        assertEquals("via aaa", answer.findAttribute("Reply-Message").getValue().toString());
    }

    @Test
    public void userAuthIsRejectedWhenTheAaaDoesNotAnswer() throws Exception {
        assertTrue(exchange(accessRequest("mute", "x")) instanceof AccessReject);
    }

    @Test
    public void requestFromAnUnknownNasGetsNoAnswer() throws Exception {
        // Without its entry the NAS has no known secret, so no answer comes within two seconds;
        // finally restores the entry for later tests.
        NasValue nas = (NasValue) hazelcast.getMap("mysqlNas").remove("127.0.0.1");
        try {
            assertNull(exchange(accessRequest("bob", "hello"), 2000));
        } finally {
            hazelcast.getMap("mysqlNas").put("127.0.0.1", nas);
        }
    }

    @Test
    public void statusServerIsAnswered() throws Exception {
        StatusServer status = new StatusServer();
        status.setIdentifier(7);
        // Status-Server needs a random request authenticator and a Message-Authenticator signed
        // with the NAS secret before it is answered with an Access-Accept.
        status.setAuthenticator(random());
        MessageAuthenticator.generateRequestMessageAuthenticator(status, NAS_SECRET);
        assertTrue(exchange(status) instanceof AccessAccept);
    }

    @Test
    public void xauthAcceptsTheRightPasswordAndRejectsAWrongOne() throws Exception {
        RadiusPacket right = accessRequest("carol", "secret");
        // The xauth-loggon AVPair routes the request to the xauth check against the password in
        // the xauth table.
        right.addAttribute(AttributeFactory.newAttribute("Cisco-AVPair", "subscriber:command=xauth-loggon", "="));
        assertTrue(exchange(right) instanceof AccessAccept);
        RadiusPacket wrong = accessRequest("carol", "guess");
        wrong.addAttribute(AttributeFactory.newAttribute("Cisco-AVPair", "subscriber:command=xauth-loggon", "="));
        assertTrue(exchange(wrong) instanceof AccessReject);
    }

    @Test
    public void authRefusesAUserOverItsSimultaneousUseWithACiscoAvPair() throws Exception {
        // Dave is limited to one session and already has s-dave, so /auth answers 401 and includes
        // a Cisco-AVPair in the JSON body.
        HttpResponse<String> response = post("/auth", "{\"request\":{" + attr("User-Name", "dave") + ","
                + attr("Cyberix-Domain", "d.test") + "," + attr("Calling-Station-Id", "11-22-33-44-55-66") + "}}");
        assertEquals(401, response.statusCode());
        assertNotNull(new JsonObject(response.body()).getString("Cisco-AVPair"));
    }

    @Test
    public void postauthAcceptStoresTheSession() throws Exception {
        HttpResponse<String> response = post("/postauth/Access-Accept", "{\"request\":{" + attr("User-Name", "erin") + ","
                + attr("NAS-IP-Address", "127.0.0.1") + "," + attr("Acct-Session-Id", "s-erin") + ","
                + attr("Cyberix-Domain", "d.test") + "},\"reply\":{" + attr("Session-Timeout", "3600") + "}}");
        assertEquals(200, response.statusCode());
        SessionKey key = new SessionKey("127.0.0.1", "1", "s-erin");
        UserSessionValue session = null;
        // Polls up to 100 times at 100 ms, about ten seconds, for the session to show up in the
        // map.
        for (int i = 0; i < 100 && session == null; i++) {
            Thread.sleep(100);
            session = (UserSessionValue) hazelcast.getMap("sessions").get(key);
        }
        assertNotNull(session);
        assertEquals("erin", session.getName());
        assertEquals(SessionAuthState.ACCEPTED.getNumber(), (int) session.getAuthStatus());
        assertEquals(3600L, (long) session.getSessionTimeout());
    }

    private static JsonObject command(JsonObject command) throws Exception {
        return TestAwait.<io.vertx.core.eventbus.Message<JsonObject>>await(
                h -> vertx.eventBus().send("mac.auth.verticle.cmd", command, h)).body();
    }

    /**
     * The MAC is both the User-Name and the Calling-Station-Id. There is no password, and the
     * mac-auth AVPair selects the MAC path.
     */
    private static RadiusPacket macAuth(String mac) throws Exception {
        RadiusPacket request = accessRequest(mac, null);
        request.addAttribute(AttributeFactory.newAttribute("Calling-Station-Id", mac, "="));
        request.addAttribute(AttributeFactory.newAttribute("Cyberix-Domain", "d.test", "="));
        request.addAttribute(AttributeFactory.newAttribute("Cisco-AVPair", "subscriber:command=mac-auth", "="));
        return request;
    }

    private static RadiusPacket accessRequest(String user, String password) throws Exception {
        AccessRequest request = new AccessRequest();
        request.setIdentifier(ThreadLocalRandom.current().nextInt(256));
        request.setAuthenticator(random());
        request.addAttribute(AttributeFactory.newAttribute("User-Name", user, "="));
        if (password != null) {
            // The placeholder is replaced with PAP-encoded bytes. These depend on the
            // authenticator set above, so that must be set first.
            request.addAttribute(AttributeFactory.newAttribute("User-Password", "x", "="));
            request.findAttribute("User-Password").setValue(
                    RadiusUtils.encodePapPassword(password.getBytes(), request.getAuthenticator(), NAS_SECRET));
        }
        return request;
    }

    private static RadiusPacket exchange(RadiusPacket request) throws Exception {
        RadiusPacket answer = exchange(request, 10000);
        assertNotNull("no answer", answer);
        return answer;
    }

    /**
     * The answer of AuthVerticle, checked to be signed with the NAS secret, or null after timeoutMs.
     */
    private static RadiusPacket exchange(RadiusPacket request, int timeoutMs) throws Exception {
        // Signed with the NAS secret, as the real NAS entry expects.
        byte[] data = pack(request, NAS_SECRET);
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            socket.setSoTimeout(timeoutMs);
            socket.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), authPort));
            DatagramPacket received = new DatagramPacket(new byte[4096], 4096);
            socket.receive(received);
            RadiusResponse answer = (RadiusResponse) PacketFactory.parseUDP(
                    ByteBuffer.wrap(Arrays.copyOf(received.getData(), received.getLength())), false);
            assertEquals(request.getIdentifier(), answer.getIdentifier());
            // Checks the response authenticator against this request's authenticator and the NAS
            // secret, so an answer signed with the AAA secret would fail here.
            assertTrue("signed for the NAS", answer.verifyAuthenticator(request.getAuthenticator(), NAS_SECRET));
            return answer;
        } catch (SocketTimeoutException e) {
            return null;
        }
    }

    private static byte[] pack(RadiusPacket packet, String secret) throws Exception {
        ByteBuffer buffer = ByteBuffer.allocate(4096);
        RadiusFormat.getInstance().packPacket(packet, secret, buffer, true);
        // Trims the array to the packed length, which is the buffer's position after packing.
        return Arrays.copyOf(buffer.array(), buffer.position());
    }

    private static byte[] random() {
        byte[] bytes = new byte[16];
        ThreadLocalRandom.current().nextBytes(bytes);
        return bytes;
    }

    private static String attr(String name, String value) {
        // FreeRADIUS REST JSON form for a single string value; the value is inserted as is, so it
        // must need no JSON escaping.
        return "\"" + name + "\":{\"type\":\"string\",\"value\":[\"" + value + "\"]}";
    }

    private static HttpResponse<String> post(String path, String body) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + restPort + path))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    private static void deploy(io.vertx.core.Verticle verticle, JsonObject conf) throws Exception {
        TestAwait.<String>await(h -> vertx.deployVerticle(verticle, new DeploymentOptions().setConfig(conf), h));
    }

    /**
     * All statements run on one connection, in order; blank pieces left by the split in setUp are
     * skipped.
     */
    private static void sql(String url, String... statements) throws Exception {
        try (Connection con = DriverManager.getConnection(url, "root", ""); Statement st = con.createStatement()) {
            for (String s : statements) {
                if (!s.isBlank()) {
                    st.execute(s);
                }
            }
        }
    }

    private static final class TestAwait {
        /**
         * Turns a Vert.x callback into a blocking call: it returns the result, or throws the
         * failure wrapped by get, and gives up after 60 seconds.
         */
        static <T> T await(Consumer<Handler<AsyncResult<T>>> op) throws Exception {
            CompletableFuture<T> f = new CompletableFuture<>();
            op.accept(ar -> {
                if (ar.succeeded()) {
                    f.complete(ar.result());
                } else {
                    f.completeExceptionally(ar.cause());
                }
            });
            return f.get(60, TimeUnit.SECONDS);
        }
    }
}
