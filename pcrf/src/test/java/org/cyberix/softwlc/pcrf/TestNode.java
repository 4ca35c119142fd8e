package org.cyberix.softwlc.pcrf;

import com.hazelcast.config.Config;
import com.hazelcast.config.JoinConfig;
import com.hazelcast.config.MapStoreConfig;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import io.vertx.core.DeploymentOptions;
import io.vertx.core.Verticle;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.cyberix.softwlc.pcrf.hazelcast.user.UserSessionStore;

/**
 * One PCRF node for tests: a fresh MariaDB database on 127.0.0.1:3306 (root, no password) with the
 * PCRF schema and the RADIUS tables of stubs/sql, a lone Hazelcast member on 127.0.0.1 whose
 * sessions map is stored there, and a Vert.x instance. config holds "radius" and "sql.pcrf"
 * pointing at the database.
 */
public class TestNode implements AutoCloseable {
    private static final String SERVER = "jdbc:mysql://127.0.0.1:3306/";
    public final String db = "t_" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    public final JsonObject config = new JsonObject();
    public final HazelcastInstance hazelcast;
    public final Vertx vertx = Vertx.vertx();

    public TestNode() throws Exception {
        try (Connection c = DriverManager.getConnection(SERVER, "root", ""); Statement s = c.createStatement()) {
            s.execute("CREATE DATABASE " + db);
        }
        try (InputStream v1 = getClass().getResourceAsStream("/db/migration/V1__init.sql")) {
            script(new String(v1.readAllBytes(), StandardCharsets.UTF_8));
        }
        script(new String(Files.readAllBytes(Paths.get("../stubs/sql/radius.sql")), StandardCharsets.UTF_8));
        JsonObject dbConfig = new JsonObject().put("url", SERVER + db).put("user", "root").put("password", "")
                .put("max_pool_size", 4);
        config.put("radius", dbConfig).put("sql.pcrf", dbConfig);
        Path configFile = Files.createTempFile("pcrf", ".json");
        configFile.toFile().deleteOnExit();
        Files.write(configFile, config.encode().getBytes(StandardCharsets.UTF_8));

        Config hz = new Config();
        hz.setProperty("hazelcast.phone.home.enabled", "false");
        hz.setProperty("hazelcast.internal.map.expiration.task.period.seconds", "1");
        hz.getNetworkConfig().getInterfaces().setEnabled(true).addInterface("127.0.0.1");
        JoinConfig join = hz.getNetworkConfig().getJoin();
        join.getMulticastConfig().setEnabled(false);
        join.getTcpIpConfig().setEnabled(false);
        hz.getMapConfig("sessions").setMapStoreConfig(new MapStoreConfig().setEnabled(true)
                .setClassName(UserSessionStore.class.getName()).setProperty("configPath", configFile.toString()));
        hazelcast = Hazelcast.newHazelcastInstance(hz);
    }

    private void script(String sql) throws Exception {
        try (Connection c = connection(); Statement s = c.createStatement()) {
            for (String statement : sql.replaceAll("(?m)^--.*$", "").split(";")) {
                if (!statement.isBlank()) {
                    s.execute(statement);
                }
            }
        }
    }

    public Connection connection() throws Exception {
        return DriverManager.getConnection(SERVER + db, "root", "");
    }

    public void update(String sql, Object... params) throws Exception {
        try (Connection c = connection(); PreparedStatement ps = c.prepareStatement(sql)) {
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
        try (Connection c = connection(); PreparedStatement ps = c.prepareStatement(sql)) {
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

    public void deploy(Verticle verticle, JsonObject config) throws Exception {
        CompletableFuture<String> id = new CompletableFuture<>();
        vertx.deployVerticle(verticle, new DeploymentOptions().setConfig(config), r -> {
            if (r.succeeded()) id.complete(r.result()); else id.completeExceptionally(r.cause());
        });
        id.get(30, TimeUnit.SECONDS);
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

    @Override
    public void close() throws Exception {
        CompletableFuture<Void> closed = new CompletableFuture<>();
        vertx.close(r -> closed.complete(null));
        closed.get(30, TimeUnit.SECONDS);
        hazelcast.shutdown();
        try (Connection c = DriverManager.getConnection(SERVER, "root", ""); Statement s = c.createStatement()) {
            s.execute("DROP DATABASE " + db);
        }
    }
}
