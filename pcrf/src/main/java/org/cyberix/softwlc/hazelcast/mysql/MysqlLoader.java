/*
 * Base for the Hazelcast map loaders here: each subclass names a config section and a fallback,
 * and gets one Hikari connection pool built in init. Hazelcast calls init first, passing its map
 * store properties. Load calls then borrow connections through getConnection, and destroy closes
 * the pool at shutdown. The config is a JSON file whose members can be overridden by prefixed
 * environment variables. The section named by connConfig supplies url, user, password and pool
 * size.
 */
package org.cyberix.softwlc.hazelcast.mysql;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.MapLoader;
import com.hazelcast.core.MapLoaderLifecycleSupport;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;
import com.zaxxer.hikari.metrics.micrometer.MicrometerMetricsTrackerFactory;

import io.vertx.configuration.EnvironmentToJsonParser;
import io.vertx.core.json.JsonObject;
import io.vertx.core.logging.Logger;
import io.vertx.core.logging.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Optional;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.cyberix.softwlc.hazelcast.metrics.MapLoaderMetrics;

/**
 * Basic class for all MySQL Map Loaders
 * @param <K> Key object
 * @param <V> Value object
 */
public abstract class MysqlLoader<K, V> implements MapLoader<K, V>, MapLoaderLifecycleSupport, MapLoaderMetrics {

    /**
     * Section name passed in by the subclass; it also appears in the subclasses' error logs.
     */
    protected final String connConfig;
    private final JsonObject defaultConfig;
    /**
     * Created with MysqlLoader.class, so subclasses log under this class's name unless they
     * replace the field.
     */
    protected Logger logger = LoggerFactory.getLogger(MysqlLoader.class);
    private String mapName;
    private HikariDataSource dataSource;

    /**
     * Constructor
     *
     * @param connConfig DB configuration name
     * @param defaultConfig DB configuration if none was loaded
     */
    public MysqlLoader(String connConfig, JsonObject defaultConfig) {

        this.connConfig = connConfig;
        this.defaultConfig = defaultConfig;
    }

    /**
     * Initialize DB pools
     *
     * @param hazelcastInstance hazelcast instance
     * @param properties hazelcast properties
     * @param mapName Map name with key-value set that will be parsed with corresponding {@code Loader}
     */
    @Override
    public void init(HazelcastInstance hazelcastInstance, Properties properties, String mapName) {
        this.mapName = mapName;
        String configPath = properties.getProperty("configPath");
        logger.debug("MySQL Loader Config Path: " + configPath);
        // Returning here leaves dataSource unset, so getConnection and destroy later have no pool
        // to work with.
        if (configPath == null) {
            logger.error("Property 'configPath' not found at hazelcast.xml");
            return;
        }

        // The map's own property wins, with the JVM system property as fallback. With neither set,
        // no environment overrides are read.
        String environmentConfigPrefix = Optional.ofNullable(properties.getProperty("environmentPrefix"))
                .orElseGet(() -> System.getProperty("environmentPrefix"));
        logger.debug("MySQL Loader Environment prefix: " + environmentConfigPrefix);

        File mainConfigFile = new File(configPath);
        JsonObject mainConfig = new JsonObject();

        try {
            // A missing file is not an error: mainConfig stays empty, and only environment values
            // or the default apply.
            if (mainConfigFile.exists()) {
                String configContent = FileUtils.readFileToString(mainConfigFile, StandardCharsets.UTF_8.name());
                mainConfig.mergeIn(new JsonObject(configContent));
            }
            if (environmentConfigPrefix != null) {
                JsonObject environmentConfig = EnvironmentToJsonParser
                        .createWithPrefix(environmentConfigPrefix)
                        .getJsonObject();
                // Deep merge after the file, so an environment value replaces the file's value at
                // the same key while sibling keys in that section remain.
                mainConfig.mergeIn(environmentConfig, true);
            }
        } catch (IOException e) {
            logger.error("MySQL '{}' loader: failed to read main config from {}", e, connConfig, mainConfigFile);
            return;
        }
        // The default applies only when the whole section is absent; a section that is present
        // gets no per-key fallback. Example: a section with only url gives a null user and a null
        // max_pool_size, and the latter fails when unboxed below.
        JsonObject myCnf = mainConfig.getJsonObject(connConfig, defaultConfig);
        String url = myCnf.getString("url");
        HikariConfig jdbcConfig = new HikariConfig();
        jdbcConfig.setJdbcUrl(url);
        jdbcConfig.setUsername(myCnf.getString("user"));
        jdbcConfig.setPassword(myCnf.getString("password"));
        jdbcConfig.setMaximumPoolSize(myCnf.getInteger("max_pool_size"));
        // Keeps at least one idle connection, waits up to 10 s to obtain a connection and up to 3
        // s to validate one.
        jdbcConfig.setMinimumIdle(1);
        jdbcConfig.setConnectionTimeout(10000);
        jdbcConfig.setValidationTimeout(3000);
        // Example: SubnetLoader gets the pool name "SubnetLoader pool", which also labels its pool
        // metrics in the registry reached through MapLoaderMetrics.
        jdbcConfig.setPoolName(this.getClass().getSimpleName() + " pool");
        jdbcConfig.setMetricsTrackerFactory(new MicrometerMetricsTrackerFactory(METRIC_REGISTRY));
        // MySQL driver options: cache prepared statements per connection, up to 250 statements of
        // at most 2048 characters each. This lets the loaders' repeated queries reuse parsed
        // statements.
        jdbcConfig.addDataSourceProperty("cachePrepStmts", "true");
        jdbcConfig.addDataSourceProperty("prepStmtCacheSize", "250");
        jdbcConfig.addDataSourceProperty("prepStmtCacheSqlLimit", "2048");

        dataSource = new HikariDataSource(jdbcConfig);
    }

    /**
     * Called at hazelcast instance shutdown
     */
    @Override
    public void destroy() {
        // Closes the pool and its connections; getConnection cannot hand out connections
        // afterwards.
        dataSource.close();
    }

    /**
     * Returns single connection form the pool
     *
     * @return Database connection
     * @throws SQLException
     */
    protected Connection getConnection() throws SQLException {
        return dataSource.getConnection();
    }

    /**
     * Retrieve map name
     *
     * @return Map name, as defined in hazelcast.xml
     */
    @Override
    public String getMapName() {
        return mapName;
    }
}
