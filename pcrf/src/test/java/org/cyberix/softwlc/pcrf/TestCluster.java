package org.cyberix.softwlc.pcrf;

import com.hazelcast.config.Config;
import com.hazelcast.config.MapConfig;
import com.hazelcast.config.MapStoreConfig;
import com.hazelcast.config.NetworkConfig;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;

import io.vertx.core.AsyncResult;
import io.vertx.core.DeploymentOptions;
import io.vertx.core.Handler;
import io.vertx.core.Verticle;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.json.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.flywaydb.core.Flyway;

/**
 * Test helper: a MariaDB database of its own with the Flyway schema (sql.pcrf of the config), one
 * Hazelcast member that joins nothing, with the given maps bound to their loaders, and Vert.x.
 */
public class TestCluster implements AutoCloseable {
    private static final String SERVER = "jdbc:mysql://127.0.0.1:3306/";

    public final String db = "test_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    public final JsonObject config = new JsonObject();
    public final HazelcastInstance hazelcast;
    public final Vertx vertx;

    /**
     * @param maps map name, loader class name, map name, loader class name...
     */
    public TestCluster(boolean withDb, String... maps) throws Exception {
        if (withDb) {
            exec(SERVER, "CREATE DATABASE " + db);
            Flyway.configure().dataSource(url(), "root", "").load().migrate();
            config.put("sql.pcrf", new JsonObject().put("url", url()).put("user", "root").put("password", "")
                    .put("max_pool_size", 4));
        }
        File configFile = File.createTempFile(db, ".json");
        configFile.deleteOnExit();
        Files.writeString(configFile.toPath(), config.encode());

        Config hz = new Config().setInstanceName(db).setProperty("hazelcast.phone.home.enabled", "false");
        hz.getGroupConfig().setName(db);
        NetworkConfig network = hz.getNetworkConfig().setPort(15701);
        network.setPortCount(200);
        network.getInterfaces().setEnabled(true).addInterface("127.0.0.1");
        network.getJoin().getMulticastConfig().setEnabled(false);
        network.getJoin().getTcpIpConfig().setEnabled(false);
        for (int i = 0; i < maps.length; i += 2) {
            hz.addMapConfig(new MapConfig(maps[i]).setMapStoreConfig(new MapStoreConfig().setEnabled(true)
                    .setClassName(maps[i + 1]).setProperty("configPath", configFile.getPath())));
        }
        hazelcast = Hazelcast.newHazelcastInstance(hz);
        vertx = Vertx.vertx();
    }

    public String url() {
        return SERVER + db + "?useSSL=false&allowPublicKeyRetrieval=true";
    }

    /**
     * Runs statements in the test database
     */
    public void sql(String... statements) throws Exception {
        exec(url(), statements);
    }

    private static void exec(String url, String... statements) throws Exception {
        try (Connection con = DriverManager.getConnection(url, "root", ""); Statement st = con.createStatement()) {
            for (String s : statements) {
                st.execute(s);
            }
        }
    }

    public String deploy(Verticle verticle, DeploymentOptions options) throws Exception {
        return await(h -> vertx.deployVerticle(verticle, options.setConfig(config), h));
    }

    /**
     * The reply body of a request on the event bus
     */
    public <T> T request(String address, Object message, DeliveryOptions options) throws Exception {
        return TestCluster.<io.vertx.core.eventbus.Message<T>>await(
                h -> vertx.eventBus().send(address, message, options, h)).body();
    }

    public static <T> T await(Consumer<Handler<AsyncResult<T>>> op) throws Exception {
        CompletableFuture<T> f = new CompletableFuture<>();
        op.accept(ar -> {
            if (ar.succeeded()) {
                f.complete(ar.result());
            } else {
                f.completeExceptionally(ar.cause());
            }
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    @Override
    public void close() throws Exception {
        TestCluster.<Void>await(vertx::close);
        hazelcast.shutdown();
        if (config.containsKey("sql.pcrf")) {
            exec(SERVER, "DROP DATABASE " + db);
        }
    }
}
