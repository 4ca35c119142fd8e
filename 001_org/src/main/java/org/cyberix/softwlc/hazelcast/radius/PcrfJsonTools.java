package org.cyberix.softwlc.hazelcast.radius;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * JSON helpers shared by the loaders and the verticles.
 */
public final class PcrfJsonTools {

    private PcrfJsonTools() {
    }

    /**
     * Rows of (param_name, param_value) as one object: name → value string. A later row with the
     * same name replaces the earlier one.
     */
    public static JsonObject parResultSetToJson(ResultSet rs) throws SQLException {
        JsonObject json = new JsonObject();
        while (rs.next()) {
            String name = rs.getString(1);
            if (name != null) {
                json.put(name, rs.getString(2));
            }
        }
        return json;
    }

    /**
     * Rows of (param_name, param_value) as one object: name → array of all its value strings, in
     * row order.
     */
    public static JsonObject parResultSetToJson2(ResultSet rs) throws SQLException {
        JsonObject json = new JsonObject();
        while (rs.next()) {
            String name = rs.getString(1);
            if (name != null) {
                JsonArray values = json.getJsonArray(name);
                if (values == null) {
                    values = new JsonArray();
                    json.put(name, values);
                }
                values.add(rs.getString(2));
            }
        }
        return json;
    }
}
