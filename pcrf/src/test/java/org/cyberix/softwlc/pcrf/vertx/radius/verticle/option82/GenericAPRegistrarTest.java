package org.cyberix.softwlc.pcrf.vertx.radius.verticle.option82;

import static org.junit.Assert.assertEquals;

import io.vertx.core.DeploymentOptions;
import io.vertx.core.Future;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.HttpClient;
import io.vertx.core.http.HttpServer;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.Router;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.cyberix.softwlc.hazelcast.mysql.SubnetKey;
import org.cyberix.softwlc.hazelcast.mysql.SubnetValue;
import org.cyberix.softwlc.pcrf.TestCluster;
import org.cyberix.softwlc.pcrf.hazelcast.cell.CellKey;
import org.cyberix.softwlc.pcrf.hazelcast.cell.CellValue;
import org.cyberix.softwlc.pcrf.hazelcast.wireless.SsidKey;
import org.cyberix.softwlc.pcrf.hazelcast.wireless.SsidValue;
import org.cyberix.softwlc.pcrf.vertx.web.handler.APQueueListHandler;
import org.cyberix.softwlc.pcrf.vertx.web.handler.CellListHandler;
import org.cyberix.softwlc.pcrf.vertx.web.handler.RegisteredAPListHandler;
import org.cyberix.softwlc.stubs.ems.EmsNbiStandIn;
import org.junit.Test;

public class GenericAPRegistrarTest {
    private TestCluster cluster;
    private HttpClient client;
    private int port;

    /**
     * The accounting JSON AcctVerticle sends for a packet with option 82
     */
    private void account(String cell) {
        // Fire-and-forget send. The nas_ip and l2interface values match the SubnetKey seeded in
        // the "subnets" map. The circuit and remote ids come back joined as "ci1-ri1" in the EMS
        // registration.
        cluster.vertx.eventBus().send("generic.ap.registrar.verticle", new JsonObject().put("adslCircuitId", "ci1")
                .put("adslRemoteId", "ri1").put("cell", cell).put("l2interface", "eth0.100")
                .put("calledstationid", "AA-BB-CC-DD-EE-FF").put("nas_ip", "127.0.0.9").put("acct_status", 1L));
    }

    /**
     * Turns the callback GET into a blocking call: the body handler completes the future with the
     * whole body, which is then parsed as JSON.
     */
    private JsonObject get(String uri) throws Exception {
        return TestCluster.<Buffer>await(h -> client.getNow(port, "127.0.0.1", uri,
                r -> r.bodyHandler(b -> h.handle(Future.succeededFuture(b))))).toJsonObject();
    }

    private static void waitFor(BooleanSupplier condition) throws Exception {
        // Polls every 50 ms for up to 10 s and returns quietly on timeout, so the assertion that
        // follows is what reports a failure.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
    }

    @Test
    public void unknownCellIsQueuedAndRegisteredByTheTimerAndAKnownCellIsUpdated() throws Exception {
        EmsNbiStandIn ems = new EmsNbiStandIn(0);
        try (TestCluster cluster = new TestCluster(false)) {
            this.cluster = cluster;
            // Config must be in place before deploy. The 3000 ms register interval keeps
            // registration well inside waitFor's 10 s window.
            cluster.config.put("generic.ap.registrar", new JsonObject().put("max_aps_in_queue", 100)
                    .put("ap_register_interval_ms", 3000L).put("added_ap_cache_ttl_ms", 60000L)
                    .put("host", "127.0.0.1").put("port", ems.port()).put("worker_pool_size", 2));
            SsidValue ssid = new SsidValue(0, 0, 1);
            ssid.setOpt82Require(true);
            cluster.hazelcast.getMap("subnets").put(new SubnetKey("127.0.0.9", "eth0.100"),
                    new SubnetValue("office1.example.org", "NODE.1", "Guest", "example.org"));
            cluster.hazelcast.getMap("mysqlSsid").put(new SsidKey("Guest", "example.org", "office1.example.org"), ssid);
            // Only cell2 is known, with pid 42, so cell1 goes to the queue and cell2 takes the
            // update path checked at the end.
            cluster.hazelcast.getMap("mysqlCell").put(new CellKey("cell2", "office1.example.org"),
                    new CellValue(List.of("11:22:33:44:55:66"), 42));
            // as ManagerVerticles.deployGenericApRegistrar does
            cluster.deploy(new GenericAPRegistrarVerticle(), new DeploymentOptions().setWorker(true)
                    .setWorkerPoolName("generic-ap-worker").setWorkerPoolSize(2));
            Router router = Router.router(cluster.vertx);
            router.get("/cell/list").handler(new CellListHandler(cluster.vertx));
            router.get("/generic/ap/queue").handler(new APQueueListHandler(cluster.vertx));
            router.get("/generic/ap/registered").handler(new RegisteredAPListHandler(cluster.vertx));
            // Port 0 lets the OS choose a free port, which is read back from actualPort.
            HttpServer server = TestCluster.await(h -> cluster.vertx.createHttpServer().requestHandler(router)
                    .listen(0, "127.0.0.1", h));
            port = server.actualPort();
            client = cluster.vertx.createHttpClient();

            account("cell1");
            // A one-element array lets the polling lambda hand its last reply out to the
            // assertions.
            JsonObject[] queue = new JsonObject[1];
            waitFor(() -> {
                try {
                    queue[0] = get("/generic/ap/queue?offset=0&limit=10");
                    return queue[0].getJsonArray("data").size() > 0;
                } catch (Exception e) {
                    return false;
                }
            });
            assertEquals(10, (int) queue[0].getInteger("limit"));
            assertEquals("cell1", queue[0].getJsonArray("data").getJsonObject(0).getString("cell"));

            waitFor(() -> !ems.registrations().isEmpty());
            assertEquals("cell1", ems.registrations().get(0).getString("cell"));
            assertEquals("ci1-ri1", ems.registrations().get(0).getString("option82"));
            JsonObject registered = get("/generic/ap/registered?offset=0&limit=10");
            assertEquals("cell1", registered.getJsonArray("data").getJsonObject(0).getString("cell"));
            // Once registered, the AP is no longer in the queue.
            assertEquals(0, get("/generic/ap/queue?offset=0&limit=10").getJsonArray("data").size());

            JsonObject cells = get("/cell/list?offset=0&limit=10");
            // The cell list reports a total of 1, and a page starting at offset 1 is empty, which
            // checks the paging.
            assertEquals(1, (int) cells.getInteger("amount"));
            assertEquals(0, get("/cell/list?offset=1&limit=10").getJsonArray("data").size());

            // cell2 is already in "mysqlCell", so the registrar sends the EMS an update with pid
            // 42 instead of a registration.
            account("cell2");
            waitFor(() -> !ems.updates().isEmpty());
            assertEquals(42, (int) ems.updates().get(0).getInteger("pid"));
        } finally {
            ems.stop();
        }
    }
}
