/*
 * Checks that adding a session to the sessions map publishes a Kafka message carrying that
 * session's id and user name. It starts ZooKeeper and a single Kafka broker inside the JVM on free
 * local ports, with data in a temp directory. It then brings up a TestCluster backed by the
 * session store and deploys the producer and entry-added listener verticles. A consumer polls the
 * topic for up to 60 seconds. The shared send-extension notifications are reset before and after
 * the test, and the broker and ZooKeeper are shut down in finally.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle;

import static org.junit.Assert.assertTrue;

import io.micrometer.core.instrument.simple.SimpleMeterRegistry;
import io.vertx.core.json.JsonObject;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Collections;
import java.util.Properties;
import kafka.server.KafkaServerStartable;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.cyberix.softwlc.pcrf.TestCluster;
import org.cyberix.softwlc.pcrf.hazelcast.user.SessionKey;
import org.cyberix.softwlc.pcrf.hazelcast.user.UserSessionStore;
import org.cyberix.softwlc.pcrf.hazelcast.user.UserSessionValue;
import org.cyberix.softwlc.pcrf.kafka.VertxKafkaSendExtensions;
import org.cyberix.softwlc.pcrf.vertx.metrics.KafkaMetrics;
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.kafka.McDonaldsVerticle;
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.open_session_verticle.maplisteners.EntryAddedListenerVerticle;
import org.junit.Test;

/**
 * A session added to the sessions map reaches the Kafka topic through EntryAddedListenerVerticle
 * and McDonaldsVerticle, with a broker of the client's own Kafka version running in this JVM.
 */
public class KafkaSessionEventTest {

    @Test
    public void addedSessionReachesTheTopic() throws Exception {
        Path dir = Files.createTempDirectory("kafka");
        // Port 0 picks a free port, and 16 caps client connections; getLocalPort() returns the
        // bound port for zookeeper.connect.
        ServerCnxnFactory zookeeper = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 16);
        // One directory holds both snapshots and the transaction log; 500 is the tick time in
        // milliseconds.
        zookeeper.startup(new ZooKeeperServer(dir.resolve("zk").toFile(), dir.resolve("zk").toFile(), 500));
        int port;
        // The socket only reserves a free port number and is closed before the broker binds it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Properties broker = new Properties();
        broker.put("broker.id", "0");
        broker.put("zookeeper.connect", "127.0.0.1:" + zookeeper.getLocalPort());
        broker.put("listeners", "PLAINTEXT://127.0.0.1:" + port);
        broker.put("log.dirs", dir.resolve("logs").toString());
        // A single broker cannot meet the default replication factor of 3 for the offsets topic,
        // which the consumer group needs.
        broker.put("offsets.topic.replication.factor", "1");
        KafkaServerStartable kafka = KafkaServerStartable.fromProps(broker);
        kafka.startup();
        // The singleton is shared across tests, so it is cleared to keep earlier state from
        // affecting this run.
        VertxKafkaSendExtensions.INSTANCE.resetKafkaNotifications();
        try (TestCluster node = new TestCluster(true, "sessions", UserSessionStore.class.getName())) {
            node.script("radius");
            // copy() leaves node.config untouched; the topic matches the one the consumer
            // subscribes to and bootstrap.servers points at the broker above.
            JsonObject config = node.config.copy().put("kafka", new JsonObject().put("mcd.enabled", true)
                    .put("circuit.breaker", new JsonObject())
                    .put("producer", new JsonObject().put("bootstrap.servers", "127.0.0.1:" + port).put("topic", "sessions")));
            node.deploy(new McDonaldsVerticle(new KafkaMetrics(new SimpleMeterRegistry())), config);
            node.deploy(new EntryAddedListenerVerticle(), config);
            UserSessionValue session = new UserSessionValue("carol", "example.org", null);
            session.setCalledStationId("11-22-33-44-55-66:guest");
            // The set creates an entry, which fires the entry-added event that the listener
            // forwards for publishing.
            node.hazelcast.getMap("sessions").set(new SessionKey("127.0.0.1", "1", "k1"), session);

            Properties props = new Properties();
            props.put("bootstrap.servers", "127.0.0.1:" + port);
            props.put("group.id", "test");
            // Reading from the earliest offset catches a message produced before the consumer
            // group received its partition.
            props.put("auto.offset.reset", "earliest");
            try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(props, new StringDeserializer(), new StringDeserializer())) {
                consumer.subscribe(Collections.singletonList("sessions"));
                // Each check polls for 500 ms and ignores unrelated records until one has session
                // k1 and name carol.
                assertTrue(TestCluster.await(60, () -> {
                    for (ConsumerRecord<String, String> record : consumer.poll(Duration.ofMillis(500))) {
                        JsonObject message = new JsonObject(record.value());
                        if ("k1".equals(message.getString("session")) && "carol".equals(message.getString("name"))) {
                            return true;
                        }
                    }
                    return false;
                }));
            }
        } finally {
            // Cleared again so later tests do not see this test's notifications; the broker is
            // stopped before the ZooKeeper it depends on.
            VertxKafkaSendExtensions.INSTANCE.resetKafkaNotifications();
            kafka.shutdown();
            zookeeper.shutdown();
        }
    }
}
