package org.cyberix.softwlc.pcrf.vertx.service;

import com.hazelcast.config.Config;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import io.vertx.core.DeploymentOptions;
import io.vertx.core.Verticle;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.json.JsonObject;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Vert.x with a lone embedded Hazelcast member and fresh MariaDB databases (PCRF schema V1 and the
 * radius tables of stubs/sql) on 127.0.0.1:3306, for the tests of the services, scripts, filters,
 * apps and time verticles.
 */
public class ServicesTestSupport implements AutoCloseable {
    private static final String SERVER = "jdbc:mysql://127.0.0.1:3306/";
    public final String pcrf = "svc_pcrf_" + System.nanoTime();
    public final String radius = pcrf.replace("pcrf", "radius");
    public final JsonObject config = new JsonObject();
    public final HazelcastInstance hazelcast;
    public final Vertx vertx = Vertx.vertx();

    public ServicesTestSupport(boolean withHazelcast) throws Exception {
        createDatabase(pcrf, "../001_org/src/main/resources/db/migration/V1__init.sql");
        createDatabase(radius, "../stubs/sql/radius.sql");
        config.put("sql.pcrf", db(pcrf)).put("radius", db(radius));
        if (withHazelcast) {
            Config cfg = new Config("services-test-" + pcrf).setProperty("hazelcast.phone.home.enabled", "false")
                    .setProperty("hazelcast.local.localAddress", "127.0.0.1");
            cfg.getNetworkConfig().setPort(15701).getJoin().getMulticastConfig().setEnabled(false);
            cfg.getNetworkConfig().getJoin().getTcpIpConfig().setEnabled(false);
            hazelcast = Hazelcast.newHazelcastInstance(cfg);
        } else {
            hazelcast = null;
        }
    }

    private static JsonObject db(String name) {
        return new JsonObject().put("url", SERVER + name + "?useUnicode=true&characterEncoding=utf8")
                .put("user", "root").put("password", "").put("max_pool_size", 4);
    }

    private void createDatabase(String name, String schema) throws Exception {
        sql("", "CREATE DATABASE " + name);
        String text = new String(Files.readAllBytes(Paths.get(schema)), StandardCharsets.UTF_8);
        for (String statement : text.replaceAll("--[^\n]*", "").split(";")) {
            if (!statement.isBlank()) {
                sql(name, statement);
            }
        }
    }

    /**
     * Runs one statement with its parameters in the database.
     */
    public void sql(String database, String statement, Object... params) throws Exception {
        try (Connection conn = DriverManager.getConnection(SERVER + database, "root", "");
                PreparedStatement stmt = conn.prepareStatement(statement)) {
            for (int i = 0; i < params.length; i++) {
                stmt.setObject(i + 1, params[i]);
            }
            stmt.execute();
        }
    }

    /**
     * The first column of each row.
     */
    public List<Object> column(String database, String query, Object... params) throws Exception {
        try (Connection conn = DriverManager.getConnection(SERVER + database, "root", "");
                PreparedStatement stmt = conn.prepareStatement(query)) {
            for (int i = 0; i < params.length; i++) {
                stmt.setObject(i + 1, params[i]);
            }
            List<Object> values = new ArrayList<>();
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    values.add(rs.getObject(1));
                }
            }
            return values;
        }
    }

    public void deploy(Verticle verticle, boolean worker) throws Exception {
        CompletableFuture<String> done = new CompletableFuture<>();
        vertx.deployVerticle(verticle, new DeploymentOptions().setConfig(config).setWorker(worker), ar -> {
            if (ar.succeeded()) {
                done.complete(ar.result());
            } else {
                done.completeExceptionally(ar.cause());
            }
        });
        done.get(60, TimeUnit.SECONDS);
    }

    /**
     * The body of the reply; a failure is thrown as an ExecutionException.
     */
    @SuppressWarnings("unchecked")
    public <T> T send(String address, Object body, DeliveryOptions options) throws Exception {
        CompletableFuture<T> reply = new CompletableFuture<>();
        vertx.eventBus().send(address, body, options, ar -> {
            if (ar.succeeded()) {
                reply.complete((T) ar.result().body());
            } else {
                reply.completeExceptionally(ar.cause());
            }
        });
        return reply.get(60, TimeUnit.SECONDS);
    }

    /**
     * Waits until the value equals the expected one, then returns it (the last value on timeout).
     */
    public static <T> T await(Callable<T> value, T expected) throws Exception {
        T last = value.call();
        for (int i = 0; i < 100 && !expected.equals(last); i++) {
            Thread.sleep(100);
            last = value.call();
        }
        return last;
    }

    @Override
    public void close() throws Exception {
        CompletableFuture<Void> closed = new CompletableFuture<>();
        vertx.close(ar -> closed.complete(null));
        closed.get(30, TimeUnit.SECONDS);
        if (hazelcast != null) {
            hazelcast.shutdown();
        }
        sql("", "DROP DATABASE IF EXISTS " + pcrf);
        sql("", "DROP DATABASE IF EXISTS " + radius);
    }
}
