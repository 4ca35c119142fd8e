/*
 * Holds the fixed names used with the wireless MySQL database: a config key, table and map names,
 * enums whose constant names spell columns and parameters, and a default connection JsonObject.
 * Every member is static and the private constructor blocks instantiation.
 */
package org.cyberix.softwlc.pcrf.common.ems;

import io.vertx.core.json.JsonObject;

/**
 * EMS Wireless constants
 */
public final class WlConst {

  /**
   * Config key string, of the same shape as the "sql.ems" key the loaders pass to MysqlLoader
   * together with a default JsonObject.
   */
  public static final String SQL_WIRELESS = "sql.wireless";

  /**
   * Private constructor
   */
  private WlConst() {
  }

  /**
   * Table names (cyberix_wireless)
   */
  public static final String CYBERIX_WIRELESS = "wireless";
  /**
   * Table names are upper-case while the map names below are camel-case, so they are not
   * interchangeable.
   */
  public static final String SSID_TABLE = "SSID";
  public static final String MYSQL_SSID = "mysqlSsid";
  public static final String MYSQL_SSID_LINK = "mysqlSsidLink";
  public static final String SSID_PARAMS_TABLE = "SSID_PARAMS";
  public static final String SSID_LINK_TABLE = "SSID_LINK";

  /**
   * The SSID_PARAMS table columns enum
   */
  public enum SSIDPARAMS {
    /**
     * Constants are spelled as the columns, so name() yields the column text; renaming a constant
     * changes that text.
     */
    id, parent_id, param_name,
    param_value
  }

  /**
   * The SSID table columns enum
   */
  public enum SSID {
    /**
     * Same rule: name() gives the column text, so keep constant spelling unchanged.
     */
    id, name, descr, domain_name, create_date,
    status
  }

  /**
   * The SSID_PARAMETERS
   */
  public enum SsidParameter {
    /**
     * Mixed-case parameter names; name() returns them exactly as written here.
     */
    vlanid, bridgeLocation, apCaptivePortalVirtualPortalName, radiusAcctPeriod,
    trafficModeVAP, status, switchCommunity, vrf, opt82Require, vlanPrio
  }

  /**
   * Default settings of the mysql wireless database.
   */
  public static final JsonObject WIRELESS_DB_DEFAULT = new JsonObject()
      .put("url", "jdbc:mysql://localhost/wireless?" +
          "useUnicode=true&characterEncoding=utf8" +
          "&relaxAutoCommit=true" +
          "&connectTimeout=5000" +
          "&socketTimeout=5000")
      .put("user", "javauser")
      .put("password", "<db-password>")
      .put("max_pool_size", 48);
}
