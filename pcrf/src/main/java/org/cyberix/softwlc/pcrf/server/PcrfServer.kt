/*
 * Boots the process in a fixed order: logging properties, the JSON configuration, the metric
 * registries, the Flyway migration, one Hazelcast member, then Vert.x and the verticles. A failed
 * migration ends the JVM with status 1 before any Hazelcast member exists. startVertx either
 * builds a standalone Vert.x or builds a clustered one on that same member. It then hands the
 * Vert.x and a node id to the callback, which starts ManagerVerticles. The configuration path
 * resolved in main is passed on to every map store as a property.
 */
package org.cyberix.softwlc.pcrf.server

import com.hazelcast.config.Config
import com.hazelcast.config.FileSystemXmlConfig
import com.hazelcast.config.MapStoreConfig
import com.hazelcast.core.Hazelcast
import com.hazelcast.core.HazelcastInstance
import io.vertx.configuration.EnvironmentToJsonParser
import io.vertx.core.Vertx
import io.vertx.core.VertxOptions
import io.vertx.core.json.JsonObject
import io.vertx.core.logging.LoggerFactory
import io.vertx.spi.cluster.hazelcast.HazelcastClusterManager
import org.cyberix.softwlc.hazelcast.common.DbConst
import org.cyberix.softwlc.hazelcast.mysql.DomainLoader
import org.cyberix.softwlc.hazelcast.mysql.NasLoader
import org.cyberix.softwlc.hazelcast.mysql.SubnetLoader
import org.cyberix.softwlc.hazelcast.mysql.TariffLoader
import org.cyberix.softwlc.pcrf.common.PcrfConst
import org.cyberix.softwlc.pcrf.common.database.PcrfDatabase
import org.cyberix.softwlc.pcrf.common.ems.WlConst
import org.cyberix.softwlc.pcrf.hazelcast.cell.CellLoader
import org.cyberix.softwlc.pcrf.hazelcast.geo.GeoObjectLoader
import org.cyberix.softwlc.pcrf.hazelcast.shaper.ShaperLoader
import org.cyberix.softwlc.pcrf.hazelcast.user.UserSessionStore
import org.cyberix.softwlc.pcrf.hazelcast.vrf.VrfLoader
import org.cyberix.softwlc.pcrf.hazelcast.wireless.SsidLinkLoader
import org.cyberix.softwlc.pcrf.hazelcast.wireless.SsidLoader
import org.cyberix.softwlc.pcrf.vertx.metrics.HazelcastMetrics
import org.cyberix.softwlc.pcrf.vertx.metrics.PcrfMeterRegistries
import org.cyberix.softwlc.pcrf.vertx.shaper.ShaperCached
import org.flywaydb.core.Flyway
import java.io.File
import kotlin.system.exitProcess

/**
 * The program's start: configuration, logging, metrics, the PCRF schema, one Hazelcast member with
 * the MySQL-backed maps, Vert.x (clustered over that member when cluster.enable), then the
 * verticles through ManagerVerticles.
 */
class PcrfServer {
    companion object {
        /**
         * The configuration in the JSON file at [path] ({} when there is no such file), with the
         * environment overrides of the prefix in the system property environmentPrefix merged deeply
         * over it, as the map loaders read it.
         */
        fun getApplicationConfig(path: String): JsonObject {
            // Starts empty, so a missing file still yields an object that environment overrides
            // can fill.
            val config = JsonObject()
            val file = File(path)
            if (file.exists()) {
                // Without the deep flag the merge is shallow; on an empty object it simply copies
                // the file's top-level keys.
                config.mergeIn(JsonObject(file.readText(Charsets.UTF_8)))
            }
            System.getProperty("environmentPrefix")?.let {
                // With the true flag, nested objects merge key by key. For example, a file
                // {"sql.pcrf":{"url":"u","user":"x"}} with the override {"sql.pcrf":{"user":"y"}}
                // ends as url "u" and user "y". This step is skipped when the property is unset.
                config.mergeIn(EnvironmentToJsonParser.createWithPrefix(it).jsonObject, true)
            }
            return config
        }

        /** The one argument, if given, is the configuration file; PcrfConst.CONFIG_FILE otherwise. */
        @JvmStatic
        fun main(args: Array<String>) {
            // The bundled logger file is used only when neither the environment variable nor the
            // property already names one, so an explicit choice wins.
            if (System.getenv(PcrfConst.LOG4J_CONFIG_FILE_ENV) == null && System.getProperty(PcrfConst.LOGGER_PROP) == null) {
                System.setProperty(PcrfConst.LOGGER_PROP, PcrfConst.LOGGER_FILE)
            }
            // These properties are set before the first LoggerFactory call below, because Log4j
            // and Vert.x read them when logging first initialises.
            System.setProperty(PcrfConst.LOG4J_CONTEXT_SELECTOR_PROP, PcrfConst.LOG4J_ASYNC_CONTEXT_SELECTOR)
            System.setProperty("vertx.logger-delegate-factory-class-name", "io.vertx.core.logging.Log4j2LogDelegateFactory")
            val logger = LoggerFactory.getLogger(PcrfServer::class.java)

            // This absolute path is what each map store later receives as its configPath property.
            val configPath = File(args.firstOrNull() ?: PcrfConst.CONFIG_FILE).absolutePath
            val config = getApplicationConfig(configPath)
            PcrfMeterRegistries.get()
            try {
                migrate(config)
            } catch (e: Exception) {
                logger.error("PCRF database migration failed", e)
                // The JVM exits with status 1 here, so Hazelcast and Vert.x never start on an
                // unmigrated database.
                exitProcess(1)
            }
            val hazelcast = Hazelcast.newHazelcastInstance(hazelcastConfig(config, configPath))
            HazelcastMetrics().bindTo(PcrfMeterRegistries.get())

            // The callback wraps the core Vert.x in the RxJava facade that ManagerVerticles takes.
            // Any failure of initVerticles exits with status 1.
            startVertx(config, hazelcast) { vertx, nodeId ->
                ManagerVerticles(io.vertx.rxjava.core.Vertx.newInstance(vertx), config, nodeId)
                        .initVerticles()
                        .subscribe({ logger.info("PCRF started, node $nodeId") }, {
                            logger.error("PCRF start failed", it)
                            exitProcess(1)
                        })
            }
        }

        /** Flyway on the PCRF database: the V1 schema, then the Java migrations. */
        private fun migrate(config: JsonObject) {
            // Without a PCRF database section, the default object from DbConst is used; url, user
            // and password are read from whichever object applies.
            val db = config.getJsonObject(DbConst.PCRF_DB, DbConst.PCRF_DB_DEFAULT)
            // SQL and Java migrations from the two classpath folders run together in version
            // order. baselineOnMigrate lets Flyway adopt a database that has tables but no history
            // table, instead of refusing it.
            Flyway.configure()
                    .dataSource(db.getString("url"), db.getString("user"), db.getString("password"))
                    .locations("classpath:db/migration", "classpath:db/javamigrations")
                    .baselineOnMigrate(true)
                    .load()
                    .migrate()
        }

        /**
         * The XML file PcrfConst names for the mode, when it exists. Otherwise the same maps in code:
         * each bound to its loader with the configuration file as configPath, no multicast, and in
         * cluster mode TCP/IP join, all on this machine.
         */
        private fun hazelcastConfig(config: JsonObject, configPath: String): Config {
            // An absent cluster flag means local mode.
            val clustered = config.getBoolean(PcrfConst.CLUSTER_ENABLED, false)
            val xml = File(if (clustered) PcrfConst.HAZELCAST_CLUSTER_CONFIG else PcrfConst.HAZELCAST_LOCAL_CONFIG)
            // An existing XML file is returned as it is, and none of the code-built settings below
            // are added to it, not even the map stores.
            if (xml.exists()) {
                return FileSystemXmlConfig(xml)
            }
            val hazelcastConfig = Config()
            hazelcastConfig.networkConfig.interfaces.setEnabled(true).addInterface("127.0.0.1")
            hazelcastConfig.networkConfig.join.multicastConfig.isEnabled = false
            // In local mode TCP join is disabled and multicast is off too, so the member has no
            // way to join and runs as a cluster of one.
            hazelcastConfig.networkConfig.join.tcpIpConfig.setEnabled(clustered).addMember("127.0.0.1")
            mapOf(
                    PcrfDatabase.sessions.name to UserSessionStore::class.java,
                    PcrfDatabase.subnets.name to SubnetLoader::class.java,
                    WlConst.MYSQL_SSID to SsidLoader::class.java,
                    WlConst.MYSQL_SSID_LINK to SsidLinkLoader::class.java,
                    DbConst.MYSQL_NAS to NasLoader::class.java,
                    DbConst.MYSQL_TARIFF to TariffLoader::class.java,
                    DbConst.MYSQL_GEO_OBJ to GeoObjectLoader::class.java,
                    DbConst.MYSQL_CELL to CellLoader::class.java,
                    DbConst.MYSQL_DOMAINS to DomainLoader::class.java,
                    ShaperCached.SHAPER_MAP to ShaperLoader::class.java,
                    DbConst.MYSQL_VRF to VrfLoader::class.java
            ).forEach { (name, loader) ->
                val storeConfig = MapStoreConfig().setClassName(loader.name)
                // Each loader gets the absolute configuration path from main through its map store
                // properties.
                storeConfig.setProperty("configPath", configPath)
                // getMapConfig creates the named map config if it is missing, so every listed map
                // gets its store even if nothing else configures it.
                hazelcastConfig.getMapConfig(name).mapStoreConfig = storeConfig
            }
            return hazelcastConfig
        }

        private fun startVertx(config: JsonObject, hazelcast: HazelcastInstance, start: (Vertx, String) -> Unit) {
            if (!config.getBoolean(PcrfConst.CLUSTER_ENABLED, false)) {
                // A standalone Vert.x takes the Hazelcast member's uuid as its node id, so both
                // modes report an id.
                start(Vertx.vertx(), hazelcast.cluster.localMember.uuid)
                return
            }
            // Reuses the member started in main instead of letting Vert.x start its own, so the
            // maps and the event bus share one cluster.
            val clusterManager = HazelcastClusterManager(hazelcast)
            val options = VertxOptions().setClusterManager(clusterManager)
            // When no port is configured, 0 lets the system pick a free event bus port.
            options.eventBusOptions.setClustered(true).port = config.getInteger(PcrfConst.CLUSTER_EVENT_BUS_PORT, 0)
            Vertx.clusteredVertx(options) {
                // exitProcess returns Nothing, so a failed start never reaches the call that reads
                // the result.
                if (it.failed()) {
                    LoggerFactory.getLogger(PcrfServer::class.java).error("Clustered Vert.x failed to start", it.cause())
                    exitProcess(1)
                }
                start(it.result(), clusterManager.nodeID)
            }
        }
    }
}
