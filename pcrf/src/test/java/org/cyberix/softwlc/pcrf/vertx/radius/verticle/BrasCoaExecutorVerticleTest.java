/*
 * Checks that CoA and disconnect requests sent over the event bus reach a local CoaNas and change
 * session state. setup starts a TestCluster with the NAS and VRF loaders and inserts the NAS and
 * VRF rows. It deploys the executor as a worker alongside three session verticles. Each test seeds
 * the shared sessions map, sets how the NAS answers, sends a request and then inspects the reply,
 * the packets the NAS received and the stored auth state. The NAS request list and the sessions
 * map persist across tests, so counts are taken relative to a snapshot and session ids differ per
 * test.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.hazelcast.core.IMap;
import io.vertx.core.DeploymentOptions;
import io.vertx.core.Verticle;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;
import net.jradius.dictionary.Attr_AcctSessionId;
import net.jradius.packet.CoARequest;
import net.jradius.packet.DisconnectRequest;
import net.jradius.packet.RadiusPacket;
import org.cyberix.softwlc.hazelcast.common.DbConst;
import org.cyberix.softwlc.hazelcast.mysql.NasLoader;
import org.cyberix.softwlc.hazelcast.radius.SessionAuthState;
import org.cyberix.softwlc.pcrf.TestCluster;
import org.cyberix.softwlc.pcrf.hazelcast.user.SessionKey;
import org.cyberix.softwlc.pcrf.hazelcast.user.UserSessionValue;
import org.cyberix.softwlc.pcrf.hazelcast.vrf.VrfLoader;
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.open_session_verticle.AccountDisconnectVerticle;
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.open_session_verticle.DisconnectOtherSessionsVerticle;
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.open_session_verticle.UpdateSessionVerticle;
import org.cyberix.stubs.nas.CoaNas;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * CoA and disconnects through BrasCoaExecutorVerticle to the NAS stand-in on 127.0.0.1, the NAS
 * (type ESR, secret nassecret) and a VRF in the test database.
 */
public class BrasCoaExecutorVerticleTest {
    /**
     * Event bus address of the executor; the same address with ".local" appended serves the ESR
     * list and VRF commands.
     */
    private static final String EXECUTOR = "bras.coa.executor.verticle";
    /**
     * Shared with the CoaNas; tests change nas.answer and nas.avpair after it starts, relying on
     * the NAS reading them per request, so each test sets the answer itself because test order is
     * not fixed.
     */
    private static final Properties NAS = new Properties();
    private static CoaNas nas;
    private static TestCluster env;
    private static IMap<SessionKey, UserSessionValue> sessions;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the OS pick a free port; nas.getPort() returns the actual one, which is
        // passed to the executor as remote.coa.port.
        NAS.setProperty("nas.port", "0");
        NAS.setProperty("nas.secret", "nassecret");
        nas = new CoaNas(NAS);
        env = new TestCluster(true, DbConst.MYSQL_NAS, NasLoader.class.getName(), DbConst.MYSQL_VRF, VrfLoader.class.getName());
        env.script("ems");
        // The NAS row's IP and secret match the nas_ip used in requests and the CoaNas secret; VRF
        // v1 with port 3799 is read back in the last test.
        env.sql("INSERT INTO CYBERIX_OBJ_NAS VALUES('127.0.0.1', 'root', 'nassecret', 'ESR')",
                "INSERT INTO vrf(name, secret, port) VALUES('v1', 'vsecret', 3799)");
        // With two attempts, a NAS that never answers receives exactly two packets per request,
        // which nakAndSilenceOfTheNasAreErrors asserts as sent + 2.
        env.config.put("bras.coa", new JsonObject().put("coa.timeout", 1).put("coa.attempts", 2)
                .put("remote.coa.port", nas.getPort()).put("worker.pool.size", 2));
        sessions = env.hazelcast.getMap("sessions");
        for (Verticle verticle : List.of(new BrasCoaExecutorVerticle(), new AccountDisconnectVerticle(),
                new DisconnectOtherSessionsVerticle(), new UpdateSessionVerticle())) {
            // Only the executor runs as a worker verticle.
            env.deploy(verticle, new DeploymentOptions().setWorker(verticle instanceof BrasCoaExecutorVerticle));
        }
    }

    @AfterClass
    public static void stop() throws Exception {
        env.close();
        nas.close();
    }

    private static SessionKey session(String id, String domain) {
        SessionKey key = new SessionKey("127.0.0.1", "1", id);
        UserSessionValue value = new UserSessionValue("alice", domain, null);
        value.setAuthStatus(SessionAuthState.ACCEPTED.getNumber());
        sessions.set(key, value);
        return key;
    }

    /**
     * The session value ends up as the Acct-Session-Id attribute of the packet sent to the NAS, as
     * the tests assert.
     */
    private static JsonObject coa(String subCommand, String session) {
        return new JsonObject().put("command", "sendBrasCoa").put("subCommand", subCommand)
                .put("nas_ip", "127.0.0.1").put("vrf", "1").put("session", session);
    }

    /**
     * Throws if the NAS has received nothing yet.
     */
    private static RadiusPacket lastRequest() {
        List<RadiusPacket> requests = nas.getRequests();
        return requests.get(requests.size() - 1);
    }

    @Test
    public void disconnectReachesNasAndMarksSessionDisconnected() throws Exception {
        NAS.setProperty("nas.answer", "ack");
        SessionKey key = session("s1", "d1.root");
        JsonObject reply = env.request(EXECUTOR, coa("disconnect", "s1"));
        assertEquals(reply.encode(), "disconnected", reply.getString("key"));
        assertTrue(lastRequest() instanceof DisconnectRequest);
        assertEquals("s1", lastRequest().getAttributeValue(Attr_AcctSessionId.TYPE).toString());
        // The state change lands after the reply, so this polls up to 50 times at 100 ms
        // intervals, about 5 s, before the final assertion.
        for (int i = 0; i < 50 && sessions.get(key).getAuthStatus() != SessionAuthState.DISCONNECTED.getNumber(); i++) {
            Thread.sleep(100);
        }
        assertEquals(SessionAuthState.DISCONNECTED.getNumber(), sessions.get(key).getAuthStatus().intValue());
    }

    @Test
    public void nakAndSilenceOfTheNasAreErrors() throws Exception {
        // A NAK yields notDisconnected and leaves the session ACCEPTED.
        NAS.setProperty("nas.answer", "nak");
        SessionKey key = session("s2", "d1.root");
        assertEquals("notDisconnected", env.request(EXECUTOR, coa("disconnect", "s2")).getString("key"));
        assertEquals(SessionAuthState.ACCEPTED.getNumber(), sessions.get(key).getAuthStatus().intValue());

        NAS.setProperty("nas.answer", "none");
        // Snapshot, because the request list still holds packets from earlier tests.
        int sent = nas.getRequests().size();
        JsonObject reply = env.request(EXECUTOR, coa("disconnect", "s2"));
        assertEquals(reply.encode(), "noCoaResponse", reply.getString("key"));
        // coa.attempts
        assertEquals(sent + 2, nas.getRequests().size());
    }

    @Test
    public void domainDisconnectSendsOneRequestPerSessionOfTheDomain() throws Exception {
        NAS.setProperty("nas.answer", "ack");
        // d3 is in another domain, so only d2a and d2b should be disconnected, giving amount 2.
        session("d2a", "d2.root");
        session("d2b", "d2.root");
        session("d3", "d3.root");
        int sent = nas.getRequests().size();
        JsonObject reply = env.request("account.disconnect.verticle",
                new JsonObject().put("command", "accountDomainDisconnect").put("user_domain", "d2.root"));
        assertEquals(reply.encode(), 2, reply.getInteger("amount").intValue());
        // Compared as a set because the order of the two requests is not fixed.
        Set<String> disconnected = nas.getRequests().subList(sent, nas.getRequests().size()).stream()
                .map(request -> request.getAttributeValue(Attr_AcctSessionId.TYPE).toString()).collect(Collectors.toSet());
        assertEquals(Set.of("d2a", "d2b"), disconnected);
    }

    @Test
    public void otherSessionsOfTheUserAreDisconnected() throws Exception {
        NAS.setProperty("nas.answer", "ack");
        session("o1", "o.root");
        session("o2", "o.root");
        int sent = nas.getRequests().size();
        // o2 is the session being kept, so only o1 is disconnected: amount 1 and exactly one new
        // packet.
        JsonObject reply = env.request("disconnect.other.sessions.verticle", new JsonObject().put("user_name", "alice")
                .put("user_domain", "o.root").put("nas_ip", "127.0.0.1").put("vrf", "1").put("session", "o2"));
        assertEquals(reply.encode(), 1, reply.getInteger("amount").intValue());
        assertEquals(sent + 1, nas.getRequests().size());
        assertEquals("o1", lastRequest().getAttributeValue(Attr_AcctSessionId.TYPE).toString());
    }

    @Test
    public void coaLogRecordsTheExchange() throws Exception {
        NAS.setProperty("nas.answer", "ack");
        // The NAS adds this AV-pair to its answer, which makes the reply key
        // subscriberServicesReauth; it is removed in finally so later acks do not carry it.
        NAS.setProperty("nas.avpair", "subscriber:result=services-reauth");
        try {
            JsonObject reply = env.request(EXECUTOR, coa("servicesReauth", "s4").put("service_name", "gold"));
            assertEquals(reply.encode(), "subscriberServicesReauth", reply.getString("key"));
        } finally {
            NAS.remove("nas.avpair");
        }
        // Filtered by subCommand and nas_ip, so total is 1 because only this test sends
        // servicesReauth.
        JsonObject log = env.request(EXECUTOR, new JsonObject().put("command", "getCoaLog")
                .put("subCommand", "servicesReauth").put("nas_ip", "127.0.0.1"));
        JsonObject entry = log.getJsonArray("data").getJsonObject(0);
        assertEquals(log.encode(), 1L, log.getLong("total").longValue());
        assertEquals("s4", entry.getString("session"));
        assertEquals("gold", entry.getString("service_name"));
        assertEquals("subscriberServicesReauth", entry.getString("key"));
        assertNotNull(entry.getString("complete_date"));
        // Args are session, VRF and NAS IP, in that order.
        assertEquals(new JsonArray().add("s4").add("1").add("127.0.0.1"), entry.getJsonArray("args"));
    }

    @Test
    public void brasCoaGoesToTheEsrListAndVrfsAreRead() throws Exception {
        NAS.setProperty("nas.answer", "ack");
        String local = EXECUTOR + ".local";
        // Code 0 means the reload succeeded; the NAS row of type ESR then appears in the list.
        assertEquals(0, env.request(local, new JsonObject().put("command", "reloadEsrList")).getInteger("code").intValue());
        JsonObject esr = env.request(local, new JsonObject().put("command", "getEsrList"));
        assertEquals(esr.encode(), "127.0.0.1", esr.getJsonArray("data").getJsonObject(0).getString("nas_ip"));

        // No nas_ip is given for a BRAS CoA, yet the packet still reaches the NAS, the only ESR
        // entry.
        env.request(EXECUTOR, new JsonObject().put("command", "sendBrasCoa").put("subCommand", "filtersReauth")
                .put("coa_type", "BRAS").put("filter_id", "f1"));
        assertTrue(lastRequest() instanceof CoARequest);
        assertTrue(lastRequest().getAttributes().getAttributeList().stream()
                .anyMatch(attribute -> attribute.getValue().toString().equals("subscriber:filter-id=f1")));
        // an answer without a known AV-pair is logged with the answer's attributes as its argument
        JsonObject log = env.request(EXECUTOR, new JsonObject().put("command", "getCoaLog").put("subCommand", "filtersReauth"));
        // nas.avpair is unset here unless coaLogRecordsTheExchange runs at the same moment, since
        // that test removes it in finally.
        assertEquals(log.encode(), 1, log.getJsonArray("data").getJsonObject(0).getJsonArray("args").size());

        JsonObject vrf = env.request(local, new JsonObject().put("command", "getVrf").put("name", "v1"));
        assertEquals(vrf.encode(), 3799, vrf.getJsonObject("data").getInteger("port").intValue());
        // The lookup of v1 above places it in the LRU list, so the amount is 1.
        assertEquals(1, env.request(local, new JsonObject().put("command", "getLruVrfList")).getInteger("amount").intValue());
        // An unknown VRF name answers with key invalidValue.
        assertEquals("invalidValue", env.request(local, new JsonObject().put("command", "getVrf").put("name", "none")).getString("key"));
    }
}
