/*
 * Looks up the domain, reversed by MySQL, stored in CYBERIX_OBJ_GEO for an IP address. load counts
 * a miss, rejects null or empty IPs, opens a connection and hands it to loadGeoObject, which runs
 * the query and returns the first row or null. loadAll calls load once per IP, and every failure
 * ends as a logged null.
 */
package org.cyberix.softwlc.pcrf.hazelcast.geo;

import com.google.common.base.Strings;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.cyberix.softwlc.hazelcast.common.DbConst;
import org.cyberix.softwlc.hazelcast.mysql.MysqlLoader;

/**
 * Loader of geo objects by IP address from EMS database.
 */
public class GeoObjectLoader extends MysqlLoader<String, String> {

  /**
   * REVERSE runs in MySQL, so a stored domain "a.b" comes back as "b.a".
   */
  private static final String LOAD_GEO_BY_IP =
      "SELECT REVERSE(domain) FROM CYBERIX_OBJ_GEO WHERE ip=?";

  public GeoObjectLoader() {
    super("sql.ems", DbConst.EMS_DB_DEFAULT);
  }

  @Override
  public Map<String, String> loadAll(Collection<String> ipAddresses) {
    Map<String, String> geoObjects = new HashMap<>();
    for (String ip : ipAddresses) {
      geoObjects.put(ip, load(ip));
    }
    return geoObjects;
  }

  @Override
  public String load(String ipAddress) {
    // Counted before validation, so rejected IPs also register as misses.
    metricMiss();
    if (Strings.isNullOrEmpty(ipAddress)) {
      logger.error("Null ip requested on try to load geo_obj");
      return null;
    }
    // The connection is closed once loadGeoObject returns.
    try (final Connection connection = getConnection()) {
      return loadGeoObject(ipAddress, connection);
    } catch (final Exception e) {
      logger.error("Error while load GEO_OBJ for ip: '{}'. DB: {}", e,
          ipAddress, connConfig);
      return null;
    }
  }

  private String loadGeoObject(String ipAddress, Connection connection) {
    try (PreparedStatement psGeoObj = connection.prepareStatement(
        LOAD_GEO_BY_IP)) {
      psGeoObj.setString(1, ipAddress);
      try (ResultSet resultSet = psGeoObj.executeQuery()) {
        // Only the first matching row is used when several share the IP.
        if (resultSet.next()) {
          return resultSet.getString(1);
        }
        logger.debug("No GEO_OBJ found by ip: {}", ipAddress);
      }
    } catch (final Exception e) {
      logger.error("Error while load GEO_OBJ for '{}'. DB: {}", e, ipAddress,
          connConfig);
    }
    return null;
  }

  @Override
  public Iterable<String> loadAllKeys() {
    return null;
  }
}
