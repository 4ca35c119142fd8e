package org.cyberix.softwlc.pcrf;

import com.hazelcast.config.Config;
import com.hazelcast.config.JoinConfig;
import com.hazelcast.config.MapStoreConfig;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools;
import org.flywaydb.core.Flyway;

/**
 * For tests: a MariaDB database of its own (127.0.0.1:3306, root) with the Flyway schema, a
 * config whose databases all point at it, one Hazelcast member without join whose maps load
 * through the given MapLoaders, and Vert.x. close() stops them and drops the database.
 */
public final class PcrfTestCluster implements AutoCloseable {
    private static final String SERVER = "jdbc:mysql://127.0.0.1:3306/";

    public final String url;
    public final JsonObject config;
    public final HazelcastInstance hazelcast;
    public final Vertx vertx = Vertx.vertx();
    private final String database = "pcrf_test_" + UUID.randomUUID().toString().replace("-", "");

    public PcrfTestCluster(Map<String, Class<?>> mapLoaders) throws Exception {
        url = SERVER + database;
        try (Connection c = DriverManager.getConnection(SERVER, "root", ""); Statement s = c.createStatement()) {
            s.execute("CREATE DATABASE " + database);
        }
        Flyway.configure().dataSource(url, "root", "").locations("classpath:db/migration").load().migrate();
        JsonObject db = new JsonObject().put("url", url).put("user", "root").put("password", "").put("max_pool_size", 4);
        config = new JsonObject().put("sql.pcrf", db).put("sql.ems", db).put("radius", db).put("sql.wireless", db);
        File configFile = File.createTempFile("pcrf", ".json");
        configFile.deleteOnExit();
        Files.write(configFile.toPath(), config.encode().getBytes());
        Config hz = new Config().setProperty("hazelcast.phone.home.enabled", "false")
                .setProperty("hazelcast.socket.bind.any", "false");
        JoinConfig join = hz.getNetworkConfig().getJoin();
        join.getMulticastConfig().setEnabled(false);
        join.getTcpIpConfig().setEnabled(false);
        hz.getNetworkConfig().getInterfaces().setEnabled(true).addInterface("127.0.0.1");
        mapLoaders.forEach((map, loader) -> hz.getMapConfig(map).setMapStoreConfig(new MapStoreConfig()
                .setClassName(loader.getName()).setProperty("configPath", configFile.getPath())));
        hazelcast = Hazelcast.newHazelcastInstance(hz);
    }

    /**
     * Runs the statements on the test database.
     */
    public void sql(String... statements) throws Exception {
        try (Connection c = DriverManager.getConnection(url, "root", ""); Statement s = c.createStatement()) {
            for (String statement : statements) {
                s.execute(statement);
            }
        }
    }

    /**
     * The result of an asynchronous call, waited for up to 30 s.
     */
    public <T> T await(Consumer<Handler<AsyncResult<T>>> call) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        call.accept(ar -> {
            if (ar.succeeded()) {
                result.complete(ar.result());
            } else {
                result.completeExceptionally(ar.cause());
            }
        });
        return result.get(30, TimeUnit.SECONDS);
    }

    /**
     * The reply to body sent to address, or the status JSON the reply failed with.
     */
    public JsonObject request(String address, JsonObject body) throws Exception {
        CompletableFuture<JsonObject> result = new CompletableFuture<>();
        vertx.eventBus().<JsonObject>send(address, body, ar -> result.complete(ar.succeeded()
                ? ar.result().body() : PcrfJsonTools.checkJsonMessage(ar.cause())));
        return result.get(60, TimeUnit.SECONDS);
    }

    @Override
    public void close() throws Exception {
        this.<Void>await(vertx::close);
        hazelcast.shutdown();
        try (Connection c = DriverManager.getConnection(SERVER, "root", ""); Statement s = c.createStatement()) {
            s.execute("DROP DATABASE " + database);
        }
    }
}
