/*
 * Loads a tariff by its code from the RADIUS database. The TARIFF row gives the id and domain,
 * then that id's TARIFF_PARAMS rows supply the simultaneous-use count, interim accounting interval
 * and per-state session timeouts. Parameters come back from PcrfJsonTools as a JsonObject whose
 * values are read as arrays, and only the first value of each is used. Each parameter is parsed in
 * its own try block, so one bad value leaves its field at the default while the rest still apply.
 * Bulk loading and key preloading are not provided.
 */
package org.cyberix.softwlc.hazelcast.mysql;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cyberix.softwlc.hazelcast.common.DbConst;
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools;

/**
 * Class for load TARIFF table
 */
public class TariffLoader extends MysqlLoader<String, TariffValue> {
    /**
     * Lookup is by tariff_code; the id it returns links to TARIFF_PARAMS.parent_id.
     */
    private final static String GET_DOMAIN_SQL = "select id, domain_name from TARIFF where tariff_code=?";
    private final static String GET_PARAM_SQL = "SELECT param_name, param_value FROM TARIFF_PARAMS WHERE parent_id=?";
    // patter mask to get session timeout params from attributes for different States
    private final static Pattern STATE_SESSION_TIMEOUT_PATTERN =
            Pattern.compile("Cyberix-State-Session-Timeout-(\\d)");

    public TariffLoader() {
        super(DbConst.RADIUS_DB, DbConst.RADIUS_DB_DEFAULT);
    }

    @Override
    public TariffValue load(String key) {
        // metricMiss runs before the key check, so empty keys reach it as well.
        metricMiss();
        if (key != null && !key.isEmpty()) {
            try (Connection connection = getConnection()) {
                try (PreparedStatement ps = connection.prepareStatement(GET_DOMAIN_SQL)) {
                    ps.setString(1, key);
                    try (ResultSet rs = ps.executeQuery()) {
                        // Only the first matching TARIFF row is used; with no row, the method
                        // falls through to return null.
                        if (rs.next()) {
                            int id = rs.getInt(1);
                            TariffValue tariff =  new TariffValue();
                            tariff.setDomain(rs.getString(2));
                            try (PreparedStatement psPar = connection.prepareStatement(GET_PARAM_SQL)) {
                                psPar.setInt(1, id);
                                try (ResultSet rPar = psPar.executeQuery()) {
                                    // Example: Simultaneous-Use ["2"] and Acct-Interim-Interval
                                    // ["300"] give simuse 2 and acctinterval 300.
                                    JsonObject params = PcrfJsonTools.parResultSetToJson2(rPar);
                                    try{
                                        JsonArray useArr = params.getJsonArray("Simultaneous-Use");
                                        if (useArr != null && !useArr.isEmpty()) {
                                            // A non-integer value throws NumberFormatException,
                                            // which is caught just below, and simuse stays 0.
                                            tariff.setSimuse(Integer.parseInt(useArr.getString(0)));
                                        }
                                    } catch (Exception e) {
                                        logger.error("Error while get {} for tariff '{}'", e, "Simultaneous-Use", key);
                                    }

                                    try {
                                        JsonArray intervalArr = params.getJsonArray("Acct-Interim-Interval");
                                        if (intervalArr != null && !intervalArr.isEmpty()) {
                                            tariff.setAcctinterval(Integer.parseInt(intervalArr.getString(0)));
                                        }

                                    } catch (Exception e) {
                                        logger.error("Error while get {} for tariff '{}'", e, "Acct-Interim-Interval", key);
                                    }

                                    // The pattern captures exactly one digit, so only states
                                    // 0–9 match. "Cyberix-State-Session-Timeout-3" with ["600"]
                                    // gives state 3 → 600, while "...-Timeout-12" is ignored.
                                    for(Map.Entry<String, Object> entry: params) {
                                        // A bad value skips its own state only.
                                        try {
                                            // checking artibutes with patern. If matches, we get key group
                                            Matcher matcher = STATE_SESSION_TIMEOUT_PATTERN.matcher(entry.getKey());
                                            if (matcher.matches()) {
                                                // the first group must contain State No for this attribute
                                                String stateNoStr = matcher.group(1);
                                                // An entry whose value is not an array is skipped
                                                // without a log.
                                                if (entry.getValue() instanceof JsonArray) {
                                                    JsonArray row = (JsonArray) entry.getValue();
                                                    // getting the fisrt value
                                                    Long timeoutValue = Long.parseLong(row.getString(0));
                                                    // Writes straight into the tariff's own map through
                                                    // the getter, keyed by the single captured digit.
                                                    tariff.getStateTimeouts().put(Integer.parseInt(stateNoStr), timeoutValue);
                                                }
                                            }
                                        }
                                        catch (Exception e) {
                                            logger.error("Error while get {} for tariff '{}'", e,
                                                    STATE_SESSION_TIMEOUT_PATTERN, key);
                                        }
                                    }

                                }
                            } catch (SQLException e) {
                                // On a failed parameter query the tariff is still returned, with
                                // its domain and any fields set before the failure.
                                logger.error("Error while load TARIFF_PARAMS for '{}'. DB: {}", e, key, connConfig);
                            }
                            return tariff;
                        }
                    }
                }
            } catch (SQLException e) {
                // Only SQLException is caught at this level, and the method then returns null.
                logger.error("Error while load TARIFF for '{}'. DB: {}", e, key, connConfig);
            }
            return null;
        }
        // Reached only for a null or empty key.
        logger.error("Null key requested on try to load NAS");
        return null;
    }

    @Override
    public Map<String, TariffValue> loadAll(Collection<String> keys) {
        // we dont need that
        return null;
    }

    /**
     * A null here means no tariffs are preloaded.
     */
    @Override
    public Iterable<String> loadAllKeys() {
        // we do not need that
        return null;
    }

}
