/*
 * Checks the periodic user-state job and the RADIUS NBI verticle it uses. In setUp, a worker
 * RadiusNbiVerticle is deployed against the test database, and an in-process ApbServer is started.
 * The main test seeds a tariff whose state-reset cron is always due, plus a user in state 1
 * attached to an APB station. It then expects CheckCronUsersApVerticle, on its first one-minute
 * pass, to move the user to state 2, send a disconnect, and ask APB to remove the station. The
 * other tests check the NBI failure replies and a start without APB settings.
 */
package org.cyberix.softwlc.pcrf.vertx.periodictariffs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.vertx.core.DeploymentOptions;
import io.vertx.core.Verticle;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.ReplyException;
import io.vertx.core.json.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.cyberix.apb.ApbServer;
import org.cyberix.radius.nbi.client.RadiusNbiClient;
import org.cyberix.softwlc.pcrf.TestCluster;
import org.cyberix.softwlc.pcrf.vertx.periodictariffs.radiusnbi.RadiusNbiVerticle;
import org.cyberix.softwlc.pcrf.vertx.periodictariffs.radiusnbi.commands.UpdateRadiusUserScenarioIndex;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class CheckCronUsersApVerticleTest {
    private TestCluster db;
    private Vertx vertx;
    private ApbServer apb;

    @Before
    public void setUp() throws Exception {
        db = new TestCluster(true);
        db.script("radius");
        // The NBI client reads its database URL from this system property, so it must be set
        // before RadiusNbiVerticle deploys; tearDown clears it so later tests do not inherit it.
        System.setProperty(RadiusNbiClient.DB_URL_PROPERTY, db.url());
        vertx = db.vertx;
        // Port 0 lets the server pick a free port, which is read back with apb.port() for the
        // verticle's config.
        apb = new ApbServer("127.0.0.1", 0);
        // Deployed in setUp so every test has the "radius.nbi.verticle.local" address, which
        // nbiReply sends to directly.
        deploy(new RadiusNbiVerticle(), new DeploymentOptions().setWorker(true).setConfig(new JsonObject().put("radius.nbi",
                new JsonObject().put("wdsl.url", "http://127.0.0.1:1/axis2/services/RadiusNbiService?wsdl").put("username", "u").put("password", "p"))));
    }

    @After
    public void tearDown() throws Exception {
        // APB closes first, then the cluster, while the database it holds is still up for any late
        // calls.
        apb.close();
        db.close();
        System.clearProperty(RadiusNbiClient.DB_URL_PROPERTY);
    }

    /** The first pass comes one interval (the least: a minute) after the start. */
    @Test(timeout = 120_000)
    public void dueStateTimerMovesTheUserOnDisconnectsAndRemovesFromApb() throws Exception {
        // Tariff T1 has a reset cron that fires every second and has states 1 and 2 switched on.
        // Alice is in group T1 with Cyberix-User-State 1, so the first pass should move her to
        // state 2.
        db.sql("INSERT INTO TARIFF (id, tariff_code) VALUES (1, 'T1')",
                "INSERT INTO TARIFF_PARAMS VALUES (1, 'Cyberix-State-Reset-Period-1', '* * * * * ?'),"
                        + "(1, 'Cyberix-State-On-1', 'true'), (1, 'Cyberix-State-On-2', 'true')",
                "INSERT INTO radusergroup VALUES ('alice', REVERSE('example.org'), 'T1', NULL)",
                "INSERT INTO radreply (username, domain, attribute, value) VALUES ('alice', REVERSE('example.org'), 'Cyberix-User-State', '1')");
        // Alice's station, which the verticle is expected to ask APB to remove.
        apb.addStation("guest", "example.org", "md1", "aa:bb:cc:dd:ee:ff", "alice");
        CompletableFuture<JsonObject> disconnect = new CompletableFuture<>();
        // stands for AccountDisconnectVerticle
        vertx.eventBus().<JsonObject>consumer("account.disconnect.verticle", message -> {
            disconnect.complete(message.body());
            message.reply(new JsonObject());
        });
        // The APB settings sit inside the "tariffs.update.interval" object next to the one-minute
        // interval, which is where the verticle is given them here.
        deploy(new CheckCronUsersApVerticle(), new DeploymentOptions().setConfig(new JsonObject()
                .put("radius", db.config.getJsonObject("radius"))
                .put("tariffs.update.interval", new JsonObject().put("unit", "MINUTES").put("interval", 1)
                        .put("apb_enabled", true).put("apb_host", "127.0.0.1").put("apb_port", apb.port()))));

        // The 90-second wait covers the one-minute delay before the first pass, plus some slack.
        assertEquals(new JsonObject().put("command", "accountDisconnect").put("user_name", "alice").put("user_domain", "example.org"),
                disconnect.get(90, TimeUnit.SECONDS));
        assertEquals("2", db.value("SELECT value FROM radreply WHERE attribute='Cyberix-User-State'"));
        // The removal can arrive after the disconnect, so the test polls; the 120-second test
        // timeout bounds the loop.
        while (apb.removals().isEmpty()) {
            Thread.sleep(100);
        }
        assertEquals(List.of(Map.of("ssid", "guest", "radius-domain", "example.org", "mobility-domain", "md1",
                "sta-mac", "aa:bb:cc:dd:ee:ff", "user-name", "alice")), apb.removals());
    }

    /** An unknown command, or a non-zero NBI code (no such user), is answered with a failure. */
    @Test
    public void nbiFailuresAreReplied() throws Exception {
        // Both failures come back with code 42 and a message naming the cause.
        String unknown = nbiReply(new JsonObject().put("command", "nope"));
        assertTrue(unknown, unknown.startsWith("42 ") && unknown.contains("Radius NBI command not found: nope"));
        // "nobody" has no RADIUS row, so the NBI call returns code 2, which is passed on in the
        // message.
        String noUser = nbiReply(UpdateRadiusUserScenarioIndex.buildMessage("nobody", "example.org", 2));
        assertTrue(noUser, noUser.startsWith("42 ") && noUser.contains("code : 2"));
    }

    /** APB is optional: a setting without apb_enabled starts with it off. */
    @Test
    public void startsWithoutApbSetting() throws Exception {
        // The test passes only if this deployment succeeds with no APB keys at all.
        deploy(new CheckCronUsersApVerticle(), new DeploymentOptions().setConfig(new JsonObject()
                .put("radius", db.config.getJsonObject("radius"))
                .put("tariffs.update.interval", new JsonObject().put("unit", "MINUTES").put("interval", 1))));
    }

    /**
     * Flattens an event-bus reply into "ok <body>" or "<failure code> <message>", so one string
     * check covers both outcomes; the cast expects failures to be ReplyExceptions.
     */
    private String nbiReply(JsonObject message) throws Exception {
        CompletableFuture<String> reply = new CompletableFuture<>();
        vertx.eventBus().send("radius.nbi.verticle.local", message, res -> reply.complete(res.succeeded()
                ? "ok " + res.result().body() : ((ReplyException) res.cause()).failureCode() + " " + res.cause().getMessage()));
        return reply.get(10, TimeUnit.SECONDS);
    }

    private void deploy(Verticle verticle, DeploymentOptions options) throws Exception {
        TestCluster.<String>await(h -> vertx.deployVerticle(verticle, options, h));
    }
}
