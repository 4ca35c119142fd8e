package org.cyberix.softwlc;

import com.hazelcast.core.MapLoaderLifecycleSupport;
import io.vertx.core.json.JsonObject;
import org.flywaydb.core.Flyway;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.UUID;

/**
 * A fresh MariaDB database at 127.0.0.1:3306 (root, no password) for one test, with the PCRF
 * schema (Flyway) or one of the stubs/sql schemas.
 */
public class TestDb {
    private static final String SERVER = "jdbc:mysql://127.0.0.1:3306/";
    public final String url;

    /**
     * @param schema "pcrf" for the Flyway migration, else the name of a file in stubs/sql
     */
    public TestDb(String schema) throws Exception {
        String name = "t_" + schema + "_" + UUID.randomUUID().toString().substring(0, 8);
        url = SERVER + name;
        try (Connection c = DriverManager.getConnection(SERVER, "root", "")) {
            c.createStatement().execute("CREATE DATABASE " + name);
        }
        if (schema.equals("pcrf")) {
            Flyway.configure().dataSource(url, "root", "").locations("classpath:db/migration").load().migrate();
        } else {
            String sql = new String(Files.readAllBytes(Paths.get("../stubs/sql/" + schema + ".sql")), StandardCharsets.UTF_8);
            try (Connection c = connect(); Statement st = c.createStatement()) {
                for (String ddl : sql.replaceAll("(?m)^--.*$", "").split(";")) {
                    if (!ddl.trim().isEmpty()) {
                        st.execute(ddl);
                    }
                }
            }
        }
    }

    public Connection connect() throws SQLException {
        return DriverManager.getConnection(url, "root", "");
    }

    /** Runs one statement with its parameters */
    public void exec(String sql, Object... args) throws SQLException {
        try (Connection c = connect(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            ps.execute();
        }
    }

    /** First column of the first row */
    public Object value(String sql) throws SQLException {
        try (Connection c = connect(); ResultSet rs = c.createStatement().executeQuery(sql)) {
            return rs.next() ? rs.getObject(1) : null;
        }
    }

    /**
     * Inits the loader as Hazelcast would, from a config file whose section points at this database
     */
    public <L extends MapLoaderLifecycleSupport> L init(L loader, String section) throws Exception {
        loader.init(null, loaderProperties(section), "test");
        return loader;
    }

    /**
     * Map store properties: configPath of a config file whose section points at this database
     */
    public Properties loaderProperties(String section) throws Exception {
        Path config = Files.createTempFile("pcrf", ".json");
        config.toFile().deleteOnExit();
        JsonObject db = new JsonObject().put("url", url).put("user", "root").put("password", "").put("max_pool_size", 2);
        Files.write(config, new JsonObject().put(section, db).encode().getBytes(StandardCharsets.UTF_8));
        Properties properties = new Properties();
        properties.setProperty("configPath", config.toString());
        return properties;
    }
}
