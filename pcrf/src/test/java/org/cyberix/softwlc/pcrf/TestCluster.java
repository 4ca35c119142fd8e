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
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools;
import org.flywaydb.core.Flyway;

/**
 * Test helper: a MariaDB database of its own with the Flyway schema (sql.pcrf, radius, sql.ems and
 * sql.wireless of the config all point at it; script() adds a stubs/sql file), one Hazelcast member
 * that joins nothing, with the given maps bound to their loaders, and Vert.x.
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
            JsonObject sql = new JsonObject().put("url", url()).put("user", "root").put("password", "").put("max_pool_size", 4);
            config.put("sql.pcrf", sql).put("radius", sql).put("sql.ems", sql).put("sql.wireless", sql);
        }
        File configFile = File.createTempFile(db, ".json");
        configFile.deleteOnExit();
        Files.writeString(configFile.toPath(), config.encode());

        Config hz = new Config().setInstanceName(db).setProperty("hazelcast.phone.home.enabled", "false")
                .setProperty("hazelcast.socket.bind.any", "false")
                .setProperty("hazelcast.internal.map.expiration.task.period.seconds", "1");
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

    /**
     * The test database's JDBC URL; it names the user too, for code given the URL alone
     */
    public String url() {
        return SERVER + db + "?user=root&useSSL=false&allowPublicKeyRetrieval=true";
    }

    /**
     * Runs statements in the test database
     */
    public void sql(String... statements) throws Exception {
        exec(url(), statements);
    }

    /**
     * Runs the statements of stubs/sql/NAME.sql in the test database
     */
    public void script(String name) throws Exception {
        sql(Arrays.stream(Files.readString(new File("../stubs/sql/" + name + ".sql").toPath()).replaceAll("(?m)^--.*$", "")
                .split(";")).filter(s -> !s.isBlank()).toArray(String[]::new));
    }

    /**
     * Runs one statement with its parameters in the test database
     */
    public void update(String sql, Object... params) throws Exception {
        try (Connection c = DriverManager.getConnection(url(), "root", ""); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            ps.executeUpdate();
        }
    }

    /**
     * The rows of a query, each as a JsonArray of column values.
     */
    public List<JsonArray> query(String sql, Object... params) throws Exception {
        try (Connection c = DriverManager.getConnection(url(), "root", ""); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            List<JsonArray> rows = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    JsonArray row = new JsonArray();
                    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                        Object value = rs.getObject(i);
                        row.add(value instanceof Number || value == null ? value : value.toString());
                    }
                    rows.add(row);
                }
            }
            return rows;
        }
    }

    /**
     * The first column of each row
     */
    public List<Object> column(String sql, Object... params) throws Exception {
        return query(sql, params).stream().map(row -> row.getValue(0)).collect(Collectors.toList());
    }

    /**
     * The first column of the first row as a string, or null
     */
    public String value(String sql) throws Exception {
        List<Object> values = column(sql);
        return values.isEmpty() || values.get(0) == null ? null : values.get(0).toString();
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

    public String deploy(Verticle verticle, JsonObject config) throws Exception {
        return await(h -> vertx.deployVerticle(verticle, new DeploymentOptions().setConfig(config), h));
    }

    /**
     * The reply body of a request on the event bus
     */
    public <T> T request(String address, Object message, DeliveryOptions options) throws Exception {
        return TestCluster.<io.vertx.core.eventbus.Message<T>>await(
                h -> vertx.eventBus().send(address, message, options, h)).body();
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

    public static <T> T await(Consumer<Handler<AsyncResult<T>>> op) throws Exception {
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

    /**
     * Waits up to timeoutS seconds for condition; false if it never held.
     */
    public static boolean await(int timeoutS, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutS * 1000L;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(200);
        }
        return true;
    }

    /**
     * Waits up to 10 s until the value equals the expected one, then returns it (the last value on timeout).
     */
    public static <T> T await(Callable<T> value, T expected) throws Exception {
        await(10, () -> expected.equals(value.call()));
        return value.call();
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
