package org.cyberix.softwlc.pcrf;

import com.hazelcast.config.Config;
import com.hazelcast.config.JoinConfig;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import io.vertx.core.json.JsonObject;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Tests' surroundings: a MariaDB database of their own (127.0.0.1:3306, root) holding the PCRF
 * schema (Flyway V1) and the RADIUS tables (stubs/sql/radius.sql), and a lone Hazelcast member.
 */
public class PcrfTestEnv {
    private static final String SERVER = "jdbc:mysql://127.0.0.1:3306/";

    public final String name;
    public final String url;

    public PcrfTestEnv(String prefix) throws Exception {
        name = prefix + "_" + System.currentTimeMillis();
        execute(SERVER, "CREATE DATABASE " + name);
        url = SERVER + name + "?user=root";
        for (String file : new String[]{"../001_org/src/main/resources/db/migration/V1__init.sql", "../stubs/sql/radius.sql"}) {
            String sql = new String(Files.readAllBytes(Paths.get(file))).replaceAll("(?m)^--.*$", "");
            for (String statement : sql.split(";")) {
                if (!statement.isBlank()) {
                    execute(url, statement);
                }
            }
        }
    }

    /** The verticles' database config ("radius", "sql.pcrf") for this database. */
    public JsonObject dbConfig() {
        return new JsonObject().put("url", SERVER + name).put("user", "root").put("password", "").put("max_pool_size", 4);
    }

    public void execute(String... statements) throws SQLException {
        for (String statement : statements) {
            execute(url, statement);
        }
    }

    /** The first column of the first row, or null. */
    public String query(String sql) throws SQLException {
        try (Connection conn = DriverManager.getConnection(url); Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    public void drop() throws SQLException {
        execute(SERVER + "?user=root", "DROP DATABASE IF EXISTS " + name);
    }

    private static void execute(String url, String sql) throws SQLException {
        try (Connection conn = DriverManager.getConnection(url, "root", ""); Statement stmt = conn.createStatement()) {
            stmt.execute(sql);
        }
    }

    /** A single member on 127.0.0.1 that joins no one. */
    public static HazelcastInstance hazelcast() {
        Config config = new Config();
        config.setProperty("hazelcast.phone.home.enabled", "false");
        config.getNetworkConfig().getInterfaces().setEnabled(true).addInterface("127.0.0.1");
        JoinConfig join = config.getNetworkConfig().getJoin();
        join.getMulticastConfig().setEnabled(false);
        join.getTcpIpConfig().setEnabled(false);
        return Hazelcast.newHazelcastInstance(config);
    }
}
