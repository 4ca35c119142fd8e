/*
 * Loads a CellValue for a domain and cell key from CYBERIX_OBJ_CELL through a MysqlLoader
 * connection. load gathers valid NAS MACs across all rows plus a nonzero pid, and returns null on
 * a bad key, an SQL error or an invalid result. loadAll calls load per key, so its map can hold
 * null values, and loadAllKeys returns null.
 */
package org.cyberix.softwlc.pcrf.hazelcast.cell;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.cyberix.softwlc.hazelcast.common.DbConst;
import org.cyberix.softwlc.hazelcast.mysql.MysqlLoader;
import org.cyberix.softwlc.pcrf.vertx.tools.MacUtils;

/**
 * Loader of NAS MAC list and pid by domain and cell from CYBERIX_OBJ_CELL
 */
public class CellLoader extends MysqlLoader<CellKey, CellValue> {

  /**
   * Parameter order is domain then cell, matching setString indexes 1 and 2.
   */
  private static final String LOAD_CELL =
      "select nas_mac, pid from " +
          "CYBERIX_OBJ_CELL where domain=? and cell=?";

  /**
   * Creates new NAS MAC loader
   */
  public CellLoader() {
    super("sql.ems", DbConst.EMS_DB_DEFAULT);
  }

  @Override
  public CellValue load(CellKey key) {
    //check requested key
    if (key == null || !key.isValid()) {
      // Reached for invalid keys as well as null ones.
      logger.error("Null key requested on try to load NAS MACs");
      return null;
    }
    try (Connection connection = getConnection()) {
      try (PreparedStatement statement = connection.prepareStatement(
          LOAD_CELL)) {
        statement.setString(1, key.getApDomain());
        statement.setString(2, key.getCell());

        try (ResultSet resultSet = statement.executeQuery()) {
          final List<String> nasMacs = new ArrayList<>();
          // Stays 0 when no row has a nonzero pid, which later makes the value invalid.
          int pid = 0;
          while (resultSet.next()) {
            // Rows whose MAC fails validation are skipped for MACs but can still supply the pid.
            Optional<String> nasMac =
                MacUtils.getValidMac(resultSet.getString(1));
            nasMac.ifPresent(nasMacs::add);
            // Later nonzero pids overwrite earlier ones: rows with pid 5, 0, 7 leave 7. JDBC
            // getInt returns 0 for SQL NULL, so NULL pids are ignored.
            if (resultSet.getInt(2) != 0) {
              pid = resultSet.getInt(2);
            }
          }
          // The constructor sorts the MACs and drops duplicates through a LinkedHashSet.
          CellValue value = new CellValue(nasMacs, pid);
          return value.isValid() ? value : null;
        }
      }
    } catch (SQLException e) {
      logger.error("Error while load NAS MACs for '{}'. DB: {}", e, key,
          connConfig);
      return null;
    }
  }

  @Override
  public Map<CellKey, CellValue> loadAll(Collection<CellKey> keys) {
    Map<CellKey, CellValue> map = new HashMap<>();
    for (CellKey key : keys) {
      // Failed or invalid loads put a null value under the key.
      map.put(key, load(key));
    }
    return map;
  }

  @Override
  public Iterable<CellKey> loadAllKeys() {
    return null;
  }

}
