/*
 * Stand-in for io.vertx.configuration.EnvironmentToJsonParser, which Maven Central does not serve:
 * builds the configuration overrides from the environment variables under a prefix.
 *
 * A variable PREFIX_A_B__C=v gives {"a.b": {"c": v}}: after "PREFIX_", "__" separates the levels,
 * each level is lower-cased and "_" in it stands for ".". So PCRF_SQL_PCRF__URL=jdbc:mysql://...
 * overrides only sql.pcrf.url when merged deeply over the config file. A value that reads as a
 * JSON object, array, integer or boolean is taken as such, e.g. PCRF_SQL_PCRF='{"max_pool_size":4}';
 * any other value is a string.
 */
package io.vertx.configuration;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.Locale;
import java.util.Map;

public class EnvironmentToJsonParser {

    private final JsonObject json = new JsonObject();

    private EnvironmentToJsonParser(String prefix, Map<String, String> environment) {
        String start = prefix + "_";
        environment.forEach((name, value) -> {
            if (name.startsWith(start) && name.length() > start.length()) {
                String[] levels = name.substring(start.length()).split("__");
                JsonObject node = json;
                for (int i = 0; i < levels.length - 1; i++) {
                    String key = key(levels[i]);
                    if (!(node.getValue(key) instanceof JsonObject)) {
                        node.put(key, new JsonObject());
                    }
                    node = node.getJsonObject(key);
                }
                node.put(key(levels[levels.length - 1]), value(value));
            }
        });
    }

    /**
     * @param prefix variable name prefix, without the trailing "_"
     * @return parser over the environment of this process
     */
    public static EnvironmentToJsonParser createWithPrefix(String prefix) {
        return new EnvironmentToJsonParser(prefix, System.getenv());
    }

    public JsonObject getJsonObject() {
        return json;
    }

    private static String key(String level) {
        return level.toLowerCase(Locale.ROOT).replace('_', '.');
    }

    private static Object value(String value) {
        String v = value.trim();
        try {
            if (v.startsWith("{")) {
                return new JsonObject(v);
            }
            if (v.startsWith("[")) {
                return new JsonArray(v);
            }
        } catch (RuntimeException e) {
            return value;
        }
        if (v.equals("true") || v.equals("false")) {
            return Boolean.valueOf(v);
        }
        if (v.matches("-?\\d{1,18}")) {
            long number = Long.parseLong(v);
            return number == (int) number ? (Object) (int) number : (Object) number;
        }
        return value;
    }
}
