package org.cyberix.softwlc.pcrf.vertx.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hazelcast.config.Config;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;

import io.vertx.core.DeploymentOptions;
import io.vertx.core.Verticle;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.cyberix.softwlc.hazelcast.mysql.NasValue;
import org.cyberix.softwlc.pcrf.TestCluster;
import org.cyberix.softwlc.pcrf.common.subnet.SubnetType;
import org.cyberix.softwlc.pcrf.vertx.metrics.PcrfMeterRegistries;
import org.cyberix.softwlc.pcrf.vertx.service.ServiceStorageVerticle;
import org.cyberix.softwlc.pcrf.vertx.shaper.SubnetsVerticle;
import org.cyberix.softwlc.pcrf.vertx.trap.TrapVerticle;
import org.junit.Test;

public class PcrfRestfulVerticleTest {

    /**
     * The body of a GET, or of a POST of postBody as JSON
     */
    public static String http(String url, String postBody) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url));
        if (postBody != null) {
            request.POST(HttpRequest.BodyPublishers.ofString(postBody)).header("Content-Type", "application/json");
        }
        // The body is returned whatever the HTTP status, so tests can read the JSON "key" of error
        // answers.
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    public static int freePort() throws Exception {
        // Port 0 lets the system pick a free port; the socket is closed on return, leaving the
        // port free for the verticle to bind.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void pagesAnswerHereOrFromTheirVerticles() throws Exception {
        try (TestCluster cluster = new TestCluster(true, "subnets", "org.cyberix.softwlc.hazelcast.mysql.SubnetLoader")) {
            cluster.script("radius");
            // The first row is an AP_DYNAMIC subnet found by nas_ip and location. The second is a
            // MAC_STATIC subnet with no nas_ip, only a MAC, so it can be found only after the trap
            // below supplies an address.
            cluster.sql("INSERT INTO subnets (location, nas_ip, user_domain, ap_domain, ap_id, mac, subnet_type) VALUES "
                    + "('eth0.100', '127.0.0.9', 'example.org', 'office1.example.org', 'NODE.1', NULL, "
                    + SubnetType.AP_DYNAMIC.getNumber() + "), ('ap', NULL, 'example.org', 'office2.example.org', 'NODE.2', "
                    + "'aa:bb:cc:dd:ee:ff', " + SubnetType.MAC_STATIC.getNumber() + ")");
            // /radius/nas/secrets reads this entry and should report its domain.
            cluster.hazelcast.getMap("mysqlNas").put("127.0.0.1", new NasValue("example.org", "secret", "huawei"));
            int port = freePort();
            // The port is set in the cluster config before any verticle is deployed.
            cluster.config.put("web.monitoring.port", port);
            PcrfMeterRegistries.INSTANCE.get();
            // The REST verticle is deployed last, after the three verticles whose pages it also
            // serves.
            for (Verticle v : new Verticle[]{new ServiceStorageVerticle(), new SubnetsVerticle(), new TrapVerticle(),
                    new PcrfRestfulVerticle()}) {
                cluster.deploy(v, new DeploymentOptions());
            }
            String base = "http://127.0.0.1:" + port;

            // An unknown path returns the index, which must link every PcrfWebPages entry.
            String index = http(base + "/anything", null);
            for (PcrfWebPages page : PcrfWebPages.values()) {
                assertTrue(page.name(), index.contains("<a href=\"" + page.getIndex() + "\">"));
            }
            assertTrue(http(base + "/doc/", null).contains("PCRF REST API"));
            JsonObject system = new JsonObject(http(base + "/system", null));
            // The Hazelcast group name that /system reports must be the cluster's database name.
            assertEquals(cluster.db, system.getJsonObject("data").getJsonObject("hazelcast").getJsonObject("group")
                    .getString("name"));
            assertEquals(false, new JsonObject(http(base + "/cluster", null)).getJsonObject("data").getBoolean("enabled"));
            assertTrue(http(base + "/metrics", null).contains("jvm_memory_used_bytes"));

            JsonObject nas = new JsonObject(http(base + "/radius/nas/secrets", null));
            assertEquals("example.org", nas.getJsonArray("data").getJsonObject(0).getString("domain"));
            String find = base + "/subnet/find?nas_ip=127.0.0.9&location=eth0.100";
            assertEquals("office1.example.org", new JsonObject(http(find, null)).getJsonObject("data").getString("ap_domain"));
            // Each request here omits a required parameter, and each must fail with the same error
            // key.
            assertEquals("mandatoryParamNotFound", new JsonObject(http(base + "/radius/nas/evict", null)).getString("key"));
            assertEquals("mandatoryParamNotFound",
                    new JsonObject(http(base + "/data/tunnel/create?nas_ip=127.0.0.1", null)).getString("key"));
            assertEquals("mandatoryParamNotFound", new JsonObject(http(base + "/account/ip/disconnect", "")).getString("key"));

            // the AP's trap binds its MAC subnet to the AP's address
            JsonObject trap = new JsonObject(http(base + "/trap/apexists", "{\"mac\":\"AA-BB-CC-DD-EE-FF\",\"ip\":\"127.0.0.5\"}"));
            // Code 0 means the trap was accepted.
            assertEquals(0, (int) trap.getInteger("code"));
            find = base + "/subnet/find?nas_ip=127.0.0.5&location=ap";
            assertEquals("office2.example.org", new JsonObject(http(find, null)).getJsonObject("data").getString("ap_domain"));
        }
    }

    /** Two members on one host are both listed */
    @Test
    public void systemListsEveryMemberOfTheCluster() throws Exception {
        Config config = new Config().setProperty("hazelcast.phone.home.enabled", "false");
        // A group name made unique by a free port number keeps these members from joining other
        // clusters on the host.
        config.getGroupConfig().setName("system-" + freePort());
        config.getNetworkConfig().setPort(15701).getInterfaces().setEnabled(true).addInterface("127.0.0.1");
        config.getNetworkConfig().getJoin().getMulticastConfig().setEnabled(false);
        config.getNetworkConfig().getJoin().getTcpIpConfig().setEnabled(true).addMember("127.0.0.1");
        HazelcastInstance first = Hazelcast.newHazelcastInstance(config);
        HazelcastInstance second = Hazelcast.newHazelcastInstance(config);
        Vertx vertx = Vertx.vertx();
        try {
            int port = freePort();
            // The verticle is deployed on a plain Vert.x, not on TestCluster, and is given only
            // its port.
            TestCluster.<String>await(h -> vertx.deployVerticle(new PcrfRestfulVerticle(),
                    new DeploymentOptions().setConfig(new JsonObject().put("web.monitoring.port", port)), h));
            JsonObject members = new JsonObject(http("http://127.0.0.1:" + port + "/system", null)).getJsonObject("data")
                    .getJsonObject("hazelcast").getJsonObject("cluster").getJsonObject("members");
            assertEquals(2, members.size());
        } finally {
            // Vert.x is closed before the Hazelcast members shut down.
            TestCluster.<Void>await(vertx::close);
            second.shutdown();
            first.shutdown();
        }
    }
}
