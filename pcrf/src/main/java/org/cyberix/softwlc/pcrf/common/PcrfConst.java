/*
 * Shared constants for the PCRF: keys looked up in the JSON configuration, default values and
 * whole default sub-objects for them, verticle and codec identifiers, MongoDB collection names,
 * and validation patterns. coaDeliveryOptions shows how the pieces combine: it fetches a section
 * with getJsonObject(sectionKey, sectionDefault) and then each value with getInteger(key,
 * scalarDefault). A missing section and a missing key inside a present section both fall back to a
 * default. The default JsonObject and JsonArray fields are single static mutable instances, and
 * Vert.x getJsonObject returns the default instance itself when the key is absent, so callers must
 * not put into what they get back.
 */
package org.cyberix.softwlc.pcrf.common;

import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.nio.charset.Charset;
import java.time.temporal.ChronoUnit;
import java.util.regex.Pattern;

import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel;
import org.cyberix.softwlc.pcrf.vertx.radius.coa.CoaFilter;

/**
 * Holder of static members only; together with the private constructor, the final modifier ensures
 * it is neither instantiated nor subclassed.
 */
public final class PcrfConst {

  /**
   * Absolute path, so the file is found the same way whatever the working directory is.
   */
  public static final String CONFIG_FILE = "/etc/cyberix-pcrf/cyberix-pcrf.json";

  /**
   * Log4j reads this system property to choose its context selector; setting it to
   * LOG4J_ASYNC_CONTEXT_SELECTOR makes every logger asynchronous, and it only takes effect if set
   * before the first logger is created.
   */
  public static final String LOG4J_CONTEXT_SELECTOR_PROP = "log4j2.contextSelector";
  public static final String LOG4J_ASYNC_CONTEXT_SELECTOR = "org.apache.logging.log4j.core.async.AsyncLoggerContextSelector";
  /**
   * LOG4J_CONFIG_FILE_ENV names an environment variable, while LOGGER_PROP names a system
   * property; both point Log4j at a configuration file such as LOGGER_FILE.
   */
  public static final String LOG4J_CONFIG_FILE_ENV = "LOG4J_CONFIGURATION_FILE";
  public static final String LOGGER_PROP = "log4j.configurationFile";
  public static final String LOGGER_FILE = "/etc/cyberix-pcrf/log4j.xml";

  public static final String AUTH_ADDRESS = "auth.address";
  public static final String AUTH_PORT = "auth.port";
  public static final String AUTH_ADDRESS_DEFAULT = "0.0.0.0";
  public static final Integer AUTH_PORT_DEFAULT = 31812;

  public static final String AUTH_MAC_OPEN_TIMEOUT_S = "auth.mac.open.timeout.s";
  /**
   * In seconds, as the key suffix says: 3600 s is one hour.
   */
  public static final Long AUTH_MAC_OPEN_TIMEOUT_S_DEFAULT = 3600L;

  public static final String AUTH_MAC_WELCOME_SERVICE = "auth.mac.welcome.service";
  public static final String AUTH_MAC_WELCOME_SERVICE_DEFAULT = "WELCOME";

  public static final String ACCT_ADDRESS = "acct.address";
  public static final String ACCT_ADDRESS_DEFAULT = "0.0.0.0";
  public static final String ACCT_PORTS_LIST = "acct.ports";
  /**
   * Two accounting ports by default, so a config that supplies acct.ports replaces both rather
   * than adding to them.
   */
  public static final JsonArray ACCT_PORTS_LIST_DEFAULT = new JsonArray()
      .add(1813)
          .add(31813);
  public static final String ACCT_VERTICLE_INSTANCE_PORT = "acct.verticle.instance.port";

  public static final String AAA_INSTANCES = "aaa.instances";
  public static final String AAA_HOST = "aaa.host";
  public static final String AAA_SECRET = "aaa.secret";
  public static final String AAA_AUTH_PORT = "aaa.auth.port";
  public static final String AAA_ACCT_PORT = "aaa.acct.port";
  public static final String AAA_TIMEOUT = "aaa.timeout";
  public static final String AAA_ATTEMPTS = "aaa.attempts";
  /**
   * AAA_TIMEOUT_DEFAULT and AAA_ATTEMPTS_DEFAULT are plain ints, unlike the boxed Integer defaults
   * used for the auth port and intervals.
   */
  public static final int AAA_TIMEOUT_DEFAULT = 10;
  public static final int AAA_ATTEMPTS_DEFAULT = 1;

  public static final String AAA_REST_PORT = "aaa.rest.port";
  public static final int AAA_REST_PORT_DEFAULT = 7080;

  public static final String EMS_ROOT_DOMAIN = "ems.root.domain";
  public static final String DEFAULT_ROOT_DOMAIN = "root";

  public static final String LEASE_SAVER_ADDRESS = "lease.saver.address";
  public static final String LEASE_SAVER_PORT = "lease.saver.port";

  public static final String WEB_MONITORING_PORT = "web.monitoring.port";
  public static final int WEB_MONITORING_PORT_DEFAULT = 7070;

  public static final String CLUSTER_ENABLED = "cluster.enable";
  public static final String CLUSTER_EVENT_BUS_PORT = "cluster.eventBusPort";

  public static final String MONGO_PCRF = "mongo.pcrf";
  /**
   * Used when mongo.pcrf is absent; it holds only connection_string, pointing at a local server on
   * the standard MongoDB port 27017 with database pcrf.
   */
  public static final JsonObject MONGO_PCRF_DEFAULT = new JsonObject()
      .put("connection_string", "mongodb://localhost:27017/pcrf");


  public static final String SESSION_STORAGE = "session.storage";
  public static final String SESSION_CHECK_PERIOD_S = "session.check.period.s";
  public static final long SESSION_CHECK_PERIOD_S_DEFAULT = 300;
  public static final String UNAUTH_STORE_TIME_S = "unauth.store.time.s";
  /**
   * 10 * 60 = 600 seconds, ten minutes.
   */
  public static final int UNAUTH_STORE_TIME_S_DEFAULT = 10 * 60;
  public static final String INTERVAL_NUMBER_EXPIRED = "interval.number.expired";
  /**
   * 60 * 60 = 3600 seconds; this value is not one of the entries of SESSION_STORAGE_DEFAULT.
   */
  public static final long SESSION_TIMEOUT_DEFAULT_S_DEFAULT = 60  * 60;
  public static final int INTERVAL_NUMBER_EXPIRED_DEFAULT = 3;

  public static final String MIN_INTERVAL_S = "min.interval.s";
  public static final String DEFAULT_INTERVAL_S = "default.interval.s";
  /**
   * Both in seconds: 45 s minimum and 10 * 60 = 600 s default.
   */
  public static final Integer MIN_INTERVAL_S_DEFAULT = 45;
  public static final Integer DEFAULT_INTERVAL_S_DEFAULT = 10 * 60;

  /**
   * 30 * 60 = 1800 seconds, half an hour; the multiplication is done in int and widened to long,
   * which is fine at this size.
   */
  public static final long DEFAULT_IDLE_TIMEOUT_S = 30 * 60;
  public static final int DEFAULT_SESSION_LIMIT = 10000;

  /**
   * Default for the whole session.storage section; it reuses the same key constants as the
   * individual lookups, so a key renamed above is renamed here too. It holds five entries: check
   * period 300 s, unauthenticated store time 600 s, 3 expired intervals, minimum interval 45 s and
   * default interval 600 s.
   */
  public static final JsonObject SESSION_STORAGE_DEFAULT = new JsonObject()
      .put(SESSION_CHECK_PERIOD_S, SESSION_CHECK_PERIOD_S_DEFAULT)
      .put(UNAUTH_STORE_TIME_S, UNAUTH_STORE_TIME_S_DEFAULT)
      .put(INTERVAL_NUMBER_EXPIRED, INTERVAL_NUMBER_EXPIRED_DEFAULT)
      .put(MIN_INTERVAL_S, MIN_INTERVAL_S_DEFAULT)
      .put(DEFAULT_INTERVAL_S, DEFAULT_INTERVAL_S_DEFAULT)
  ;

  public static final String BRAS_COA = "bras.coa";
  /**
   * Seconds per CoA attempt, as coaDeliveryOptions multiplies it by 1000 to get milliseconds.
   */
  public static final String COA_TIMEOUT = "coa.timeout";
  public static final int COA_TIMEOUT_DEFAULT = 60;
  public static final String COA_ATTEMPTS = "coa.attempts";
  public static final int COA_ATTEMPTS_DEFAULT = 3;
  public static final String COA_ADDRESS = "coa.address";
  public static final String COA_ADDRESS_DEFAULT = "0.0.0.0";
  public static final String COA_PORT = "coa.port";
  /**
   * Local CoA listen port; REMOTE_COA_PORT_DEFAULT, 3799, is the standard RADIUS dynamic
   * authorization port on the remote side.
   */
  public static final int COA_PORT_DEFAULT = 4382;
  public static final String REMOTE_COA_PORT = "remote.coa.port";
  public static final int REMOTE_COA_PORT_DEFAULT = 3799;
  public static final String COA_SECRET = "coa.secret";
  public static final String COA_SECRET_DEFAULT = "testing123";
  /**
   * Same string as RADIUS_NBI_WORKER_POOL_SIZE and WORKER_POOL_SIZE; the defaults keep them apart
   * only by storing each one inside a different section object.
   */
  public static final String BRAS_COA_WORKER_POOL_SIZE = "worker.pool.size";
  public static final int BRAS_COA_WORKER_POOL_SIZE_DEFAULT = 20;
  public static final String BRAS_COA_WORKER_POOL_NAME = "bras-coa-worker";

  public static final String PERIOD = "period";
  public static final int PERIOD_DEFAULT = 14;
  public static final String UNIT = "unit";
  /**
   * Read as an object with PERIOD and UNIT entries, as LOG_STORE_PERIOD_DEFAULT shows, rather than
   * as a single number.
   */
  public static final String LOG_STORE_PERIOD = "log.store.period";
  /**
   * LOG_STORE_PERIOD_DEFAULT (PERIOD_DEFAULT in unit D) in minutes.
   */
  public static final int LOG_STORE_PERIOD_M_DEFAULT = PERIOD_DEFAULT * ConfigTimeUnit.D.getMin();
  /**
   * Built from the same PERIOD_DEFAULT and ConfigTimeUnit.D as LOG_STORE_PERIOD_M_DEFAULT, so
   * changing either of those keeps the object and the minute value in step; the unit is stored by
   * its enum name.
   */
  public static final JsonObject LOG_STORE_PERIOD_DEFAULT = new JsonObject()
      .put(PERIOD, PERIOD_DEFAULT)
          .put(UNIT, ConfigTimeUnit.D.name());
  public static final String LOG_CLEAN_PERIOD = "log.clean.period.s";
  /**
   * In seconds, per the key suffix: 600 s is ten minutes.
   */
  public static final int LOG_CLEAN_PERIOD_DEFAULT = 600;

  public static final String ACCOUNTING_OPTIONS = "accounting.options";
  /**
   * Both storage flags default to true; batch_interval_ms 300_000 is five minutes, and
   * max_queue_load is 1000.
   */
  public static final JsonObject ACCOUNTING_OPTIONS_DEFAULT = new JsonObject()
      .put(JsonMsgLabel.use_mysql.name(), true)
      .put(JsonMsgLabel.use_clickhouse.name(), true)
      .put(JsonMsgLabel.max_queue_load.name(), 1000)
      .put(JsonMsgLabel.batch_interval_ms.name(), 300_000)
  ;


  /**
   * Covers timeout, attempts, remote port, secret and pool size, but not COA_ADDRESS or COA_PORT,
   * which have only their scalar defaults above.
   */
  public static final JsonObject BRAS_COA_DEFAULT = new JsonObject()
      .put(COA_TIMEOUT, COA_TIMEOUT_DEFAULT)
      .put(COA_ATTEMPTS, COA_ATTEMPTS_DEFAULT)
      .put(REMOTE_COA_PORT, REMOTE_COA_PORT_DEFAULT)
      .put(COA_SECRET, COA_SECRET_DEFAULT)
      .put(BRAS_COA_WORKER_POOL_SIZE, BRAS_COA_WORKER_POOL_SIZE_DEFAULT)
     ;

  /**
   * Builds the event-bus send timeout long enough for every CoA retry plus 30 s of slack. With
   * defaults, 1000 * 60 * 3 + 30_000 = 210_000 ms, or 3.5 minutes. Starting with 1000L makes the
   * whole product long, so large configured values cannot overflow int. config must not be null,
   * and a non-integer value under either key makes getInteger throw a ClassCastException.
   */
  public static DeliveryOptions coaDeliveryOptions(JsonObject config) {
    JsonObject coaConfig = config.getJsonObject(BRAS_COA, BRAS_COA_DEFAULT);
    int coaTimeoutS = coaConfig.getInteger(COA_TIMEOUT, COA_TIMEOUT_DEFAULT);
    int coaAttempts = coaConfig.getInteger(COA_ATTEMPTS, COA_ATTEMPTS_DEFAULT);
    return new DeliveryOptions().setSendTimeout(1000L * coaTimeoutS * coaAttempts + 30_000L);
  }

  /**
   * Equals TARIFF_HOURS, since both are "HOURS"; with interval 1 the default tariff update runs
   * hourly.
   */
  public static final String DEFAULT_TARIFFS_UPDATE_UNIT_VALUE = ChronoUnit.HOURS.name();
  public static final int DEFAULT_TARIFFS_UPDATE_INTERVAL_VALUE = 1;
  public static final boolean DEFAULT_APB_ENABLED_VALUE = false;
  public static final String DEFAULT_APB_HOST_VALUE = "localhost";
  public static final int DEFAULT_APB_PORT_VALUE = 8090;
  public static final String TARIFFS_UPDATE_INTERVAL = "tariffs.update.interval";
  /**
   * Default tariffs section: hourly updates, with the APB connection disabled but preset to
   * localhost:8090.
   */
  public static final JsonObject TARIFFS_UPDATE_INTERVAL_DEFAULT = new JsonObject()
      .put(JsonMsgLabel.unit.name(), DEFAULT_TARIFFS_UPDATE_UNIT_VALUE)
      .put(JsonMsgLabel.interval.name(), DEFAULT_TARIFFS_UPDATE_INTERVAL_VALUE)
      .put(JsonMsgLabel.apb_enabled.name(), DEFAULT_APB_ENABLED_VALUE)
      .put(JsonMsgLabel.apb_host.name(), DEFAULT_APB_HOST_VALUE)
      .put(JsonMsgLabel.apb_port.name(), DEFAULT_APB_PORT_VALUE)
      ;

  public static final String BRAS_CRON_UPDATE_INTERVAL = "bras.cron.update.interval";
  /**
   * Same unit and interval shape as TARIFFS_UPDATE_INTERVAL_DEFAULT, but without the APB entries.
   */
  public static final JsonObject BRAS_CRON_UPDATE_INTERVAL_DEFAULT = new JsonObject()
      .put(JsonMsgLabel.unit.name(), ChronoUnit.HOURS.name())
      .put(JsonMsgLabel.interval.name(), 1);

  public static final String RADIUS_NBI = "radius.nbi";
  public static final String RADIUS_NBI_WDSL_URL = "wdsl.url";
  public static final String RADIUS_NBI_USERNAME = "username";
  public static final String RADIUS_NBI_PASSWORD = "password";
  public static final String RADIUS_NBI_TIMEOUT_CONNECTION_MS = "connection.timeout.ms";
  public static final String RADIUS_NBI_REQUEST_CONNECTION_MS = "request.timeout.ms";
  public static final String RADIUS_NBI_WORKER_POOL_SIZE = "worker.pool.size";
  /**
   * Milliseconds: 30_000 is 30 s to connect, and 2 * 60_000 = 120_000 is two minutes per request.
   */
  public static final Integer RADIUS_NBI_TIMEOUT_CONNECTION_MS_DEFAULT = 30_000;
  public static final Integer RADIUS_NBI_REQUEST_CONNECTION_MS_DEFAULT = 2 * 60_000;
  public static final Integer RADIUS_NBI_WORKER_POOL_SIZE_DEFAULT = 4;
  public static final String RADIUS_NBI_WORKER_POOL_NAME = "radiusNBIWorkerPool";
  /**
   * Default radius.nbi section; the timeout and pool size entries reuse the scalar defaults above,
   * so each is defined in one place.
   */
  public static final JsonObject RADIUS_NBI_DEFAULT = new JsonObject()
      .put(RADIUS_NBI_WDSL_URL, "http://localhost:8080/axis2/services/RadiusNbiService?wsdl")
      .put(RADIUS_NBI_USERNAME, "admin")
      .put(RADIUS_NBI_PASSWORD, "password")
      .put(RADIUS_NBI_TIMEOUT_CONNECTION_MS, RADIUS_NBI_TIMEOUT_CONNECTION_MS_DEFAULT)
      .put(RADIUS_NBI_REQUEST_CONNECTION_MS, RADIUS_NBI_REQUEST_CONNECTION_MS_DEFAULT)
      .put(RADIUS_NBI_WORKER_POOL_SIZE, RADIUS_NBI_WORKER_POOL_SIZE_DEFAULT)
  ;

  /**
   * Unlike most keys in this class, these use underscores; only the section key
   * GENERIC_AP_REGISTRAR_OPTIONS uses dots.
   */
  public static final String MAX_APS_IN_QUEUE = "max_aps_in_queue";
  public static final String AP_REGISTER_INTERVAL_MS = "ap_register_interval_ms";
  public static final String ADDED_AP_CACHE_TTL_MS = "added_ap_cache_ttl_ms";
  public static final String AP_REGISTRAR_HOST = "host";
  public static final String APB_ENABLED = "apb_enabled";
  public static final String APB_HOST = "apb_host";
  public static final String AP_REGISTRAR_PORT = "port";
  public static final String APB_PORT = "apb_port";
  public static final String GENERIC_AP_WORKER_SIZE = "worker_pool_size";
  public static final String GENERIC_AP_REGISTRAR_OPTIONS = "generic.ap.registrar";
  /**
   * Queue limit 5_000 APs, register interval 600_000 ms (ten minutes), added-AP cache TTL 120_000
   * ms (two minutes), registrar at localhost:8080 with 8 workers; the APB keys have no entries
   * here.
   */
  public static final JsonObject GENERIC_AP_REGISTRAR_OPTIONS_DEFAULT = new JsonObject()
    .put(MAX_APS_IN_QUEUE, 5_000)
    .put(AP_REGISTER_INTERVAL_MS, 600_000L)
    .put(ADDED_AP_CACHE_TTL_MS, 120_000L)
    .put(AP_REGISTRAR_HOST, "localhost")
    .put(AP_REGISTRAR_PORT, 8080)
    .put(GENERIC_AP_WORKER_SIZE, 8)
  ;


  /**
   * Verticle identifiers follow; several come in groups sharing a base string with .local, .json
   * or .cmd appended, and any component matching on them needs the exact string value, whatever
   * the constant is called.
   */
  public static final String PROXY_VERTICLE = "proxy.verticle";

  public static final String SERVICE_STORAGE_VERTICLE = "service.storage.verticle";
  public static final String SERVICE_STORAGE_VERTICLE_LOCAL = "service.storage.verticle.local";
  public static final String BRAS_COA_EXECUTOR_VERTICLE = "bras.coa.executor.verticle";
  public static final String BRAS_COA_EXECUTOR_VERTICLE_LOCAL = "bras.coa.executor.verticle.local";
  public static final String CRON_SERVICE_REAUTH_VERTICLE = "cron.service.reauth.verticle";

  public static final String SERVICE_REQUEST_VERTICLE = "service.request.verticle";
  public static final String SERVICE_REQUEST_VERTICLE_JSON = "service.request.verticle.json";
  public static final String SERVICE_ACCT_VERTICLE = "service.acct.verticle";
  public static final String SERVICE_ACCT_VERTICLE_JSON = "service.acct.verticle.json";
  public static final String SERVICE_ONLINE_VERTICLE = "service.online.verticle";
  public static final String SERVICE_ONLINE_VERTICLE_JSON = "service.online.verticle.json";

  public static final String SCRIPT_REQUEST_VERTICLE = "script.request.verticle";
  public static final String SCRIPT_REQUEST_VERTICLE_CMD = "script.request.verticle.cmd";
  public static final String SCRIPT_REQUEST_VERTICLE_LOCAL = "script.request.verticle.local";


  public static final String OPEN_SESSION_VERTICLE_LOCAL = "open.session.verticle.local";
  public static final String PROCESS_ACCT_LOGIN_USER_SESSION_VERTICLE = "process.acct.login.user.session.verticle";
  public static final String PROCESS_AUTH_USER_SESSION_VERTICLE = "process.auth.user.session.verticle";
  public static final String CHECK_USER_LIMITATION_VERTICLE = "check.user.limitation.verticle";
  public static final String UPDATE_SESSION_VERTICLE = "update.session.verticle";
  public static final String ACCOUNT_DISCONNECT_VERTICLE = "account.disconnect.verticle";
  public static final String START_AND_AUTH_USER_SESSION_VERTICLE = "start.and.auth.user.session.verticle";
  public static final String PROCESS_GET_USER_SESSION_LIST_VERTICLE = "process.get.user.session.list.verticle";
  public static final String DISCONNECT_OTHER_SESSIONS_VERTICE = "disconnect.other.sessions.verticle";

  public static final String SUBNETS_VERTICLE = "subnets.verticle";
  public static final String SUBNETS_VERTICLE_LOCAL = "subnets.verticle.local";

  public static final String FILTERS_VERTICLE = "filters.verticle";
  public static final String FILTERS_VERTICLE_LOCAL = "filters.verticle.local";

  public static final String APPS_VERTICLE = "apps.verticle";

  public static final String SHAPER_VERTICLE = "shaper.verticle";
  public static final String SHAPER_VERTICLE_JSON = "shaper.verticle.json";
  public static final String SHAPER_VERTICLE_LOCAL = "shaper.verticle.local";

  public static final String ACCT_DB_STORE_VERTICLE = "acct.db.store.verticle";
  public static final String ACCT_DB_STORE_VERTICLE_CMD = "acct.db.store.verticle.cmd";
  public static final String ACCT_DB_STORE_VERTICLE_LOCAL = "acct.db.store.verticle.local";
  public static final String ACCT_UPD_QUOTA_VERTICLE = "acct.update.quota.verticle";
  public static final String MAC_AUTH_VERTICLE = "mac.auth.verticle";
  public static final String MAC_AUTH_VERTICLE_CMD = "mac.auth.verticle.cmd";
  public static final String TIME_VERTICLE = "time.veticle";
  public static final String MCDONALDS_VERTICLE = "mcdonalds.veticle";
  public static final String ACCT_VERTICLE_LOCAL = "acct.verticle.local";

  public static final String CHECK_TARIFFS_STATE_PERIOD_VERTICLE_LOCAL = "tariffs.verticle.periodic.check.local";
  public static final String RADIUS_NBI_VERTICLE_LOCAL = "radius.nbi.verticle.local";

  public static final String OTT_VERTICLE = "ott.verticle";
  public static final String OTT_VERTICLE_JSON = "ott.verticle.json";

  public static final String TRAP_VERTICLE_CMD = "trap.verticle.cmd";
  public static final String GENERIC_AP_REGISTRAR_VERTICLE = "generic.ap.registrar.verticle";
  public static final String GENERIC_AP_REGISTRAR_VERTICLE_CACHES = "generic.ap.registrar.verticle.caches";

  /**
   * Vert.x looks message codecs up by name, so each of these names must be unique among registered
   * codecs.
   */
  public static final String RADIUS_PACKET_CODEC = "radius.packet.codec";
  public static final String DATAGRAM_CODEC = "datagram.codec";

  /**
   * 4096 bytes is the largest packet the RADIUS protocol allows, so a buffer of this size holds
   * any valid packet.
   */
  public static final int RADIUS_PACK_LEN = 4096;

  public static final String CODEC_NAS_SECRET = "testing123";

  public static final String ACCEPT_USER = "jesus";

  public static final String DIGIT_REGEX = "\\d+";
  /**
   * Anchored form of DIGIT_REGEX: "123" matches as a whole, "12a" does not.
   */
  public static final String DIGIT_ONLY_REGEX = "^" + DIGIT_REGEX + "$";

  public static final String SEPARATOR = ":";
  /**
   * Wrapped in a character class so it can be passed to String.split as a regex: "a:b" splits into
   * "a" and "b".
   */
  public static final String SEPARATOR_REGEX = "[" + SEPARATOR + "]";

  public static final String NAS_IP_SECRET_STORAGE_NAME = "nas.ip.secret.storage";

  //milliseconds
  public static final int MS = 1000;

  // имя конфигурационного файла для кластерного режима запуска PCRF
  public static final String HAZELCAST_CLUSTER_CONFIG = "/etc/cyberix-pcrf/hazelcast-cluster.xml";
  // имя конфигурационного файла для изолированного режима запуска PCRF
  public static final String HAZELCAST_LOCAL_CONFIG = "/etc/cyberix-pcrf/hazelcast-local.xml";

  /**
   * Name of a shared map, used as a lookup key, so readers and writers must use this exact string.
   */
  public static final String SERVICE_ONLINE_MAP = "serviceOnlineMap";

  /**
   * Six message label names, in the order shown; the trailing comma after the last entry is legal
   * in a Java array initializer.
   */
  public static final String[] GET_USER_SESSION_LIST_PARS = {
          JsonMsgLabel.user_name.name(),
          JsonMsgLabel.user_domain.name(),
          JsonMsgLabel.session.name(),
          JsonMsgLabel.nas_ip.name(),
          JsonMsgLabel.vrf.name(),
          JsonMsgLabel.l2interface.name(),
  };

  public static final char END_LINE = '\n';


  /**
   * Default MySQL settings: UTF-8 encoding, 5000 ms connect and socket timeouts, and a pool of at
   * most 48 connections.
   */
  public static final JsonObject RADIUS_DB_DEFAULT = new JsonObject()
    .put("url",
      "jdbc:mysql://localhost/radius"
        +"?useUnicode=true"
        +"&characterEncoding=utf8"
        +"&relaxAutoCommit=true"
        +"&connectTimeout=5000" +
        "&socketTimeout=5000"
    )
    .put("user", "javauser")
    .put("password", "javapassword")
    .put("max_pool_size", 48);

  /**
   * Default ClickHouse JDBC settings on HTTP port 8123, with actualization_period_ms 10_000, ten
   * seconds.
   */
  public static final JsonObject CLICKHOUSE_CONFIG_DEFAULT = new JsonObject()
    .put("url", "jdbc:clickhouse://localhost:8123/radius")
    .put("user_name", "default")
    .put("user_password", "")
    .put("actualization_period_ms", 10_000);

  /**
   * Seven parameter names, mixing JsonMsgLabel names with the queued_start and queued_finish names
   * from CoaFilter.
   */
  public static final String[] GET_COA_LOG_PARS = {
    JsonMsgLabel.nas_ip.name(),
    JsonMsgLabel.subCommand.name(),
    JsonMsgLabel.queued_date.name(),
    CoaFilter.queued_start.name(),
    CoaFilter.queued_finish.name(),
    JsonMsgLabel._id.name(),
    JsonMsgLabel.node_id.name(),
  };

  public static final String UNKNOWN = "UNKNOWN";
  public static final String EST = "";
  /**
   * EST_SQL is the quoted SQL literal form of EST.
   */
  public static final String EST_SQL = "''";

  /**
   * Matches one to twenty comma-separated VLAN IDs, each from 1 to 4094, with no spaces and no
   * leading zeros. The prefix group repeats at most 19 times before the final ID. "10,20,4094"
   * matches, while "4095" fails because 409[0-4] rejects the 5 and 40[0-8] rejects the 9. "010"
   * fails on its leading zero, and "10," fails because a trailing comma leaves no final ID.
   */
  public static final Pattern VLAN_REG = Pattern.compile(
    "^(" +
      "([1-9]|[1-9][0-9]|[1-9][0-9][0-9]" +
      '|' +
      "100[0-9]|10[1-9][0-9]|1[1-9][0-9][0-9]|[2-3][0-9][0-9][0-9]" +
      '|' +
      "409[0-4]|40[0-8][0-9])[,]){0,19}" +

    "([1-9]|[1-9][0-9]|[1-9][0-9][0-9]" +
      '|' +
      "100[0-9]|10[1-9][0-9]|1[1-9][0-9][0-9]|[2-3][0-9][0-9][0-9]" +
      '|' +
      "409[0-4]|40[0-8][0-9])$");
  /**
   * Anchored, so the whole SSID must be 1 to 32 characters from the bracketed set of space, word
   * characters and the listed punctuation; "Guest WiFi" matches, a 33-character name or one
   * containing '@' does not.
   */
  public static final String SSID_REGEXP = "^[ \\w-.!]{1,32}$";
  public static final Pattern SSID_PATTERN = Pattern.compile(SSID_REGEXP);
  public static final String PCRF_EXPIRED_TERMINATE_CAUSE = "Pcrf-Expired";

  public static final String FILTERS_CACHE_DIR = "filters.cache.dir";
  /**
   * Ends with a slash, so a file name can be appended directly.
   */
  public static final String FILTERS_CACHE_DIR_DEFAULT = "/var/lib/cyberix-pcrf/filters/";

  public static final String LOCK_BRAS_CRON = "lock_bras_cron";
  /**
   * Printable ASCII 0x20 to 0x7E only; with * it also accepts zero characters when used with
   * matches(). "user 1" matches, a tab or a non-ASCII letter does not.
   */
  public static final Pattern USER_NAME_PATTERN = Pattern.compile("[\\x20-\\x7E]*");
  /**
   * These strings equal the ChronoUnit constant names, so ChronoUnit.valueOf accepts them.
   */
  public static final String TARIFF_MINUTES = "MINUTES";
  public static final String TARIFF_HOURS = "HOURS";
  public static final String TARIFF_DAYS = "DAYS";
  public static final int AV_PAIR_FORBIDDEN_VALUE = -1;

  public static final String KAFKA = "kafka";
  public static final String MCD_ENABLED = "mcd.enabled";
  public static final String KAFKA_TOPIC = "topic";
  public static final String CIRCUIT_BREAKER = "circuit.breaker";
  public static final String PRODUCER = "producer";
  public static final String KAFKA_CIRCUIT_BREAKER_NAME = "kafka-circuit-breaker";
  /**
   * The breaker opens after 3 failures, counts a call as failed after 30_000 ms, and retries after
   * 10_000 ms.
   */
  public static final int KAFKA_CIRCUIT_BREAKER_MAX_FAILURES = 3;
  public static final long KAFKA_CIRCUIT_BREAKER_TIMEOUT_MS = 30_000L;
  public static final long KAFKA_CIRCUIT_BREAKER_RESET_TIME_MS = 10_000L;
  public static final String KAFKA_TOPIC_DEFAULT = "mcd";
  public static final boolean MCD_ENABLED_DEFAULT = false;
  /**
   * Producer values are strings, which the Kafka producer accepts for its settings;
   * delivery.timeout.ms 30000 is at least linger.ms 100 plus request.timeout.ms 14000, which the
   * producer requires.
   */
  public static final String LINGER_MS_DEFAULT = "100";
  public static final String BOOTSTRAP_SERVERS_DEFAULT = "localhost:9092";
  public static final String MAX_BLOCK_MS_DEFAULT = "30000";
  public static final String REQUEST_TIMEOUT_MS_DEFAULT = "14000";
  public static final String DELIVERY_TIMEOUT_MS_DEFAULT = "30000";
  public static final String RETRIES_DEFAULT = "1";
  public static final String ACKS_DEFAULT = "1";
  /**
   * Default kafka section: circuit-breaker settings, producer settings with the topic under
   * KAFKA_TOPIC inside the producer object, and MCD_ENABLED false.
   */
  public static final JsonObject KAFKA_DEFAULT = new JsonObject()
    .put(CIRCUIT_BREAKER, new JsonObject()
      .put("timeout.ms", KAFKA_CIRCUIT_BREAKER_TIMEOUT_MS)
      .put("reset.ms", KAFKA_CIRCUIT_BREAKER_RESET_TIME_MS)
      .put("max.failures", KAFKA_CIRCUIT_BREAKER_MAX_FAILURES))
    .put(PRODUCER, new JsonObject()
      .put("bootstrap.servers", BOOTSTRAP_SERVERS_DEFAULT)
      .put("linger.ms", LINGER_MS_DEFAULT)
      .put("max.block.ms", MAX_BLOCK_MS_DEFAULT)
      .put("request.timeout.ms", REQUEST_TIMEOUT_MS_DEFAULT)
      .put("delivery.timeout.ms", DELIVERY_TIMEOUT_MS_DEFAULT)
      .put("acks", ACKS_DEFAULT)
      .put("retries", RETRIES_DEFAULT)
      .put(KAFKA_TOPIC, KAFKA_TOPIC_DEFAULT))
    .put(MCD_ENABLED, MCD_ENABLED_DEFAULT);

  /**
   * Encoded with the platform default charset; the text is ASCII-only, so the bytes are the same
   * under any ASCII-compatible default.
   */
  public static final byte[] CISCO_NO_PASSWORD =
    "CISCO-NO-PASSWORD".getBytes(Charset.defaultCharset());
  public static final String WORKER_POOL_SIZE = "worker.pool.size";
  /**
   * Default for the top-level WORKER_POOL_SIZE key, 40, separate from the 20 and 4 used inside the
   * CoA and NBI sections under the same key string.
   */
  public static final int WORKER_POOL_SIZE_DEFAULT = 40;

  public static final String PCRF = "pcrf";

  /**
   * Collection names must match the collections in the database exactly; note the services
   * collection is the singular "service" and the filters collection is "fsfilters".
   */
  public static final String HOTSPOT_DEF_ACCESS_LISTS_COLLECTION = "hotspotDefAccessLists";

  public static final String HOTSPOT_ACCESS_LISTS_COLLECTION = "hotspotAccessLists";

  public static final String MONGO_SHAPERS_COLLECTION = "shapers";
  public static final String MONGO_SUBNETS_COLLECTION = "subnets";
  public static final String MONGO_VRF_COLLECTION = "vrf";
  public static final String MONGO_MACS_COLLECTION = "macs";
  public static final String MONGO_APPS_COLLECTION = "apps";
  public static final String MONGO_SCRIPTS_COLLECTION = "scripts";
  public static final String MONGO_SERVICES_COLLECTION = "service";
  public static final String MONGO_FILTERS_COLLECTION = "fsfilters";

  /**
   * Private constructor, so the class cannot be instantiated.
   */
  private PcrfConst() {
  }

}
