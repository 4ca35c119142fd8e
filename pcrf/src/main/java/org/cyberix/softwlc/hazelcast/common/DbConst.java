/*
 * Holds the names of configuration sections and the fallback connection settings used when a
 * section is missing. Each loader passes one name and its matching default to the MysqlLoader
 * constructor. MysqlLoader.init then reads the section of that name from the merged file and
 * environment config, or falls back to the default object. Every default has the same four keys:
 * url, user, password and max_pool_size, which init copies into the pool setup.
 */
package org.cyberix.softwlc.hazelcast.common;

import io.vertx.core.json.JsonObject;

/**
 * Module for keeping hardcoded DB constants
 */
public final class DbConst {

    // cannot be instantiated
    private DbConst() {}

    /**
     * Section name for the database behind TariffLoader, which pairs it with RADIUS_DB_DEFAULT.
     */
    public static final String RADIUS_DB = "radius";
    public static final String CLICKHOUSE_CONFIG = "clickhouse";

    /**
     * Each default carries the four keys MysqlLoader.init reads. max_pool_size must be an integer,
     * because init unboxes it straight into the pool size.
     */
    public static final JsonObject RADIUS_DB_DEFAULT = new JsonObject()
            .put("url", "jdbc:mysql://localhost/radius?useUnicode=true&characterEncoding=utf8&relaxAutoCommit=true&connectTimeout=5000&socketTimeout=5000")
            .put("user", "javauser")
            .put("password", "javapassword")
            .put("max_pool_size", 16);
    public static final String MYSQL_NAS = "mysqlNas";
    /**
     * Map of the VRFs of the vrf table (VrfLoader): name to VrfValue.
     */
    public static final String MYSQL_VRF = "mysqlVrf";
    /**
     * Dotted names are plain keys, not paths: init looks up "sql.pcrf" as one top-level member, so
     * the config file needs a member with exactly that name. SubnetLoader uses this pair.
     */
    public static final String PCRF_DB = "sql.pcrf";
    public static final JsonObject PCRF_DB_DEFAULT = new JsonObject()
            .put("url", "jdbc:mysql://localhost/cyberix_pcrf?useUnicode=true&characterEncoding=utf8&relaxAutoCommit=true&connectTimeout=5000&socketTimeout=5000")
            .put("user", "javauser")
            .put("password", "javapassword")
            .put("max_pool_size", 60);
    public static final String OTT_DB = "sql.ott";
    public static final JsonObject OTT_DB_DEFAULT = new JsonObject()
            .put("url", "jdbc:mysql://localhost/ott?useUnicode=true&characterEncoding=utf8&relaxAutoCommit=true&connectTimeout=5000&socketTimeout=5000")
            .put("user", "javauser")
            .put("password", "javapassword")
            .put("max_pool_size", 32);
    public static final String SORM_DB = "sql.sorm2";
    public static final JsonObject SORM_DB_DEFAULT = new JsonObject()
            .put("url", "jdbc:mysql://localhost/cyberix_sorm2?useUnicode=true&characterEncoding=utf8&relaxAutoCommit=true"
                    + "&connectTimeout=5000&socketTimeout=5000")
            .put("user", "javauser")
            .put("password", "javapassword")
            .put("max_pool_size", 16);
    public static final String SQL_EMS = "sql.ems";
    /**
     * Pool of 16 for the database that DomainLoader reads through SQL_EMS.
     */
    public static final JsonObject EMS_DB_DEFAULT = new JsonObject()
            .put("url", "jdbc:mysql://localhost/cyberix_ems?useUnicode=true&characterEncoding=utf8&relaxAutoCommit=true"
                    + "&connectTimeout=5000&socketTimeout=5000")
            .put("user", "javauser")
            .put("password", "javapassword")
            .put("max_pool_size", 16);
    public static final String CYBERIX_EMS = "cyberix_ems";
    public static final String MYSQL_DOMAINS = "mysqlDomains";
    public static final String SQL_AUTH_SRV = "sql.auth.service";
    /**
     * Smallest pool here. The url also has the MySQL driver turn all-zero dates into null instead
     * of failing on them.
     */
    public static final JsonObject SQL_AUTH_SRV_DEFAULT = new JsonObject()
            .put("url", "jdbc:mysql://localhost/cyberix_auth_service?zeroDateTimeBehavior=convertToNull&useUnicode=true"
                    + "&characterEncoding=utf8&relaxAutoCommit=true&connectTimeout=5000&socketTimeout=5000")
            .put("user", "javauser")
            .put("password", "javapassword")
            .put("max_pool_size", 4);
    public static final String MYSQL_TARIFF = "mysqlTariff";
    public static final String MYSQL_CELL = "mysqlCell";
    public static final String MYSQL_GEO_OBJ = "mysqlGeoObj";
    public static final Integer DEF_LIMIT = 100;
    public static final Integer DEF_OFFSET = 0;

    /**
     * USER, PASSWORD and URL spell the same keys that MysqlLoader.init reads as literals, so the
     * two must change together.
     */
    public static final String EQ = "=";
    public static final String USER = "user";
    public static final String PASSWORD = "password";
    public static final String URL = "url";
    public static final String MONGO_CONNECTION_STRING = "connection_string";
}
