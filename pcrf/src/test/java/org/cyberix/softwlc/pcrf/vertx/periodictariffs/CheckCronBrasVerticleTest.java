/*
 * Checks that CheckCronBrasVerticle, on each tick of its configured interval, finds service rows
 * whose quota_cron has passed, moves the owner's script step on, and sends a reinit command to
 * "service.request.verticle.json". The test seeds the scripts and services tables, then stands in
 * for the consumer of that address. The consumer records what it was asked and pushes the cron a
 * day ahead. It then deploys the verticle on a two-second interval, waits through two ticks and
 * compares the sorted record.
 */
package org.cyberix.softwlc.pcrf.vertx.periodictariffs;

import static org.junit.Assert.assertEquals;

import io.vertx.core.DeploymentOptions;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.cyberix.softwlc.pcrf.TestCluster;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class CheckCronBrasVerticleTest {
    private TestCluster db;
    private Vertx vertx;

    @Before
    public void setUp() throws Exception {
        db = new TestCluster(true);
        db.script("radius");
        vertx = db.vertx;
    }

    @After
    public void tearDown() throws Exception {
        db.close();
    }

    /**
     * Due rows advance the user's step when their service is the current one (alice 0 → 1; bob
     * wraps 1 → 0, as tv has two services in example.org though three more in other.org), and each
     * asks for a reinit; a row not yet due is left alone.
     */
    @Test
    public void dueQuotaCronAdvancesTheScriptStep() throws Exception {
        // Script tv has steps 0 and 1 in example.org. Alice's row for 'a' and bob's for 'b' are an
        // hour overdue, and alice's row for 'b' is a day ahead, so only two reinits are expected.
        db.sql("INSERT INTO PCRF_SCRIPTS VALUES ('tv','example.org','a',0),('tv','example.org','b',1),"
                        + "('tv','other.org','x',0),('tv','other.org','y',1),('tv','other.org','z',2)",
                "INSERT INTO scripts (title, user_name, domain, step) VALUES ('tv','alice','example.org',0),('tv','bob','example.org',1)",
                "INSERT INTO services (user_name, user_domain, service_name, service_domain, quota_cron) VALUES "
                        + "('alice','example.org','a','example.org',NOW() - INTERVAL 1 HOUR),"
                        + "('bob','example.org','b','example.org',NOW() - INTERVAL 1 HOUR),"
                        + "('alice','example.org','b','example.org',NOW() + INTERVAL 1 DAY)");
        // A copy-on-write list, because the consumer adds entries on an event-loop thread while
        // the test thread sorts and reads the list after the sleep.
        List<String> reinits = new CopyOnWriteArrayList<>();
        // stands for ServiceRequestVerticle: the reinit moves the cron on
        vertx.eventBus().<JsonObject>consumer("service.request.verticle.json", message -> {
            JsonObject body = message.body();
            try {
                String user = body.getString("user_name");
                // The step is read after the verticle has updated it, so each entry shows the new
                // step: 1 for alice and 0 for bob.
                reinits.add(body.getString("command") + " " + user + "@" + body.getString("user_domain") + " "
                        + body.getString("service_name") + "@" + body.getString("service_domain") + " step "
                        + db.value("SELECT step FROM scripts WHERE user_name='" + user + "'"));
                // Pushing the cron a day ahead keeps the row from being due again on the second
                // tick. Without this, each user would be reinited on every tick and the list would
                // hold duplicates.
                db.sql("UPDATE services SET quota_cron = NOW() + INTERVAL 1 DAY WHERE user_name='" + user + "'");
            } catch (Exception e) {
                // An exception becomes a list entry, so it shows up in the assertion's diff and is
                // not lost on the event loop.
                reinits.add(e.toString());
            }
            message.reply(new JsonObject());
        });
        JsonObject config = new JsonObject().put("radius", db.config.getJsonObject("radius"))
                .put("sql.pcrf", db.config.getJsonObject("sql.pcrf"))
                .put("bras.cron.update.interval", new JsonObject().put("unit", "SECONDS").put("interval", 2));
        CompletableFuture<String> deployed = new CompletableFuture<>();
        vertx.deployVerticle(new CheckCronBrasVerticle(), new DeploymentOptions().setConfig(config),
                res -> deployed.complete(res.succeeded() ? res.result() : res.cause().toString()));
        // Waits at most ten seconds for deployment; the future holds either the deployment id or
        // the failure text.
        deployed.get(10, TimeUnit.SECONDS);
        Thread.sleep(5000); // two ticks
        // The consumer's call order follows the verticle, so the list is sorted naturally, putting
        // alice before bob.
        reinits.sort(null);
        assertEquals(List.of("reinitAllServicePersonalExceptCron alice@example.org a@example.org step 1",
                "reinitAllServicePersonalExceptCron bob@example.org b@example.org step 0"), reinits);
    }
}
