/*
 * Checks that autoAddSubnet inserts a subnet that does not exist yet for its nas_ip and location,
 * and updates it when the same key is sent with changed fields. findSubnets reads it back by that
 * key. The cluster is built with the "subnets" map name and a loader class name, and a reply code
 * of 0 means success.
 */
package org.cyberix.softwlc.pcrf.vertx.shaper;

import static org.junit.Assert.assertEquals;

import io.vertx.core.DeploymentOptions;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.json.JsonObject;

import org.cyberix.softwlc.pcrf.TestCluster;
import org.cyberix.softwlc.pcrf.common.subnet.SubnetType;
import org.junit.Test;

public class SubnetsVerticleTest {

    private static JsonObject send(TestCluster cluster, JsonObject command) throws Exception {
        return cluster.request("subnets.verticle", command, new DeliveryOptions());
    }

    @Test
    public void autoAddInsertsANewSubnetAndUpdatesAChangedOne() throws Exception {
        try (TestCluster cluster = new TestCluster(true, "subnets", "org.cyberix.softwlc.hazelcast.mysql.SubnetLoader")) {
            cluster.deploy(new SubnetsVerticle(), new DeploymentOptions());
            JsonObject subnet = new JsonObject().put("nas_ip", "127.0.0.9").put("location", "eth0.100")
                    .put("ap_domain", "office1.example.org").put("ap_id", "NODE.1").put("ssid_name", "Guest")
                    .put("user_domain", "example.org").put("subnet_type", SubnetType.AP_DYNAMIC.getNumber());
            JsonObject find = new JsonObject().put("command", "findSubnets").put("nas_ip", "127.0.0.9")
                    .put("location", "eth0.100");

            JsonObject add = new JsonObject().put("command", "autoAddSubnet").put("subnet", subnet);
            assertEquals(0, (int) send(cluster, add).getInteger("code"));
            assertEquals("office1.example.org", send(cluster, find).getJsonObject("data").getString("ap_domain"));

            // Same nas_ip and location with a new ap_domain: the second add must update the row,
            // and find must return the new value.
            subnet.put("ap_domain", "office2.example.org");
            assertEquals(0, (int) send(cluster, add).getInteger("code"));
            assertEquals("office2.example.org", send(cluster, find).getJsonObject("data").getString("ap_domain"));
        }
    }
}
