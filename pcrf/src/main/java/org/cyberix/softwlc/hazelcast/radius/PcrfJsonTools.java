package org.cyberix.softwlc.hazelcast.radius;

import io.vertx.core.eventbus.Message;
import io.vertx.core.http.HttpHeaders;
import io.vertx.core.http.HttpServerResponse;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.core.logging.Logger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.jradius.packet.RadiusPacket;
import net.jradius.packet.attribute.AttributeFactory;
import net.jradius.packet.attribute.RadiusAttribute;

import org.cyberix.softwlc.pcrf.common.cisco.CiscoAvPairPrefix;
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel;
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode;
import org.cyberix.softwlc.pcrf.language.Msg;

/**
 * JSON helpers shared by the loaders and the verticles: the status JSON {code, key, message, args}
 * of a {@link PcrfErrorCode}, the event-bus replies carrying it, and the translation of a RADIUS
 * packet into the JSON message the verticles read.
 */
public final class PcrfJsonTools {

    private static final String USER_NAME = "User-Name";
    private static final String CISCO_AVPAIR = "ciscoavpair";
    private static final String INPUT_GIGAWORDS = "Acct-Input-Gigawords";
    private static final String OUTPUT_GIGAWORDS = "Acct-Output-Gigawords";
    private static final String SERVICE_AUTH = "service-auth";

    /**
     * RADIUS attribute (name without case and punctuation) → JSON label.
     */
    private static final Map<String, JsonMsgLabel> ATTRIBUTES = new HashMap<>();
    /**
     * Cisco-AVPair prefix → JSON label.
     */
    private static final Map<CiscoAvPairPrefix, JsonMsgLabel> AV_PAIRS = new EnumMap<>(CiscoAvPairPrefix.class);
    /**
     * Labels whose values are numbers.
     */
    private static final Set<JsonMsgLabel> NUMBERS = EnumSet.of(
            JsonMsgLabel.acct_status, JsonMsgLabel.auth_status, JsonMsgLabel.acctinterval,
            JsonMsgLabel.acctdelay, JsonMsgLabel.session_time, JsonMsgLabel.acctsessiontime,
            JsonMsgLabel.session_timeout, JsonMsgLabel.idle_timeout, JsonMsgLabel.quota_time,
            JsonMsgLabel.quota_volume, JsonMsgLabel.input_octets_64, JsonMsgLabel.output_octets_64,
            JsonMsgLabel.inputpacketsdrop, JsonMsgLabel.outputpacketsdrop, JsonMsgLabel.inputbytesdrop,
            JsonMsgLabel.outputbytesdrop, JsonMsgLabel.outputpacketlost, JsonMsgLabel.ssid_security,
            JsonMsgLabel.ssid_type, JsonMsgLabel.subscriber_version, JsonMsgLabel.advertising);
    /**
     * A Cisco-like Called-Station-Id "AA-BB-CC-DD-EE-FF:SSID" carries the SSID after the MAC.
     */
    private static final Pattern CALLED_STATION_SSID =
            Pattern.compile("(?:[0-9A-Fa-f]{2}[-:]){5}[0-9A-Fa-f]{2}:(.+)");

    static {
        attribute("NAS-IP-Address", JsonMsgLabel.nas_ip);
        attribute("Acct-Session-Id", JsonMsgLabel.session);
        attribute("Acct-Unique-Session-Id", JsonMsgLabel.acctuniqueid);
        attribute("Acct-Status-Type", JsonMsgLabel.acct_status);
        attribute("Acct-Session-Time", JsonMsgLabel.session_time);
        attribute("Acct-Authentic", JsonMsgLabel.acctauthentic);
        attribute("Acct-Delay-Time", JsonMsgLabel.acctdelay);
        attribute("Acct-Terminate-Cause", JsonMsgLabel.acctterminatecause);
        attribute("Acct-Interim-Interval", JsonMsgLabel.acctinterval);
        attribute("Acct-Input-Octets", JsonMsgLabel.input_octets_64);
        attribute("Acct-Output-Octets", JsonMsgLabel.output_octets_64);
        attribute("Calling-Station-Id", JsonMsgLabel.callingstationid);
        attribute("Called-Station-Id", JsonMsgLabel.calledstationid);
        attribute("Framed-IP-Address", JsonMsgLabel.framedipaddress);
        attribute("Framed-Protocol", JsonMsgLabel.framedprotocol);
        attribute("NAS-Port-Id", JsonMsgLabel.nasportid);
        attribute("NAS-Port-Type", JsonMsgLabel.nasporttype);
        attribute("Connect-Info", JsonMsgLabel.connectinfo);
        attribute("Session-Timeout", JsonMsgLabel.session_timeout);
        attribute("Idle-Timeout", JsonMsgLabel.idle_timeout);
        attribute("Realm", JsonMsgLabel.realm);
        attribute("Cyberix-Domain", JsonMsgLabel.user_domain);
        attribute("Cyberix-AP-Domain", JsonMsgLabel.ap_domain);
        attribute("Cyberix-Ssid-Security", JsonMsgLabel.ssid_security);
        attribute("Cyberix-Ssid-Type", JsonMsgLabel.ssid_type);
        attribute("ADSL-Agent-Circuit-Id", JsonMsgLabel.adslCircuitId);
        attribute("ADSL-Agent-Remote-Id", JsonMsgLabel.adslRemoteId);

        AV_PAIRS.put(CiscoAvPairPrefix.command, JsonMsgLabel.subscriberCommand);
        AV_PAIRS.put(CiscoAvPairPrefix.user, JsonMsgLabel.user_name);
        AV_PAIRS.put(CiscoAvPairPrefix.serviceName, JsonMsgLabel.service_name);
        AV_PAIRS.put(CiscoAvPairPrefix.vrf, JsonMsgLabel.vrf);
        AV_PAIRS.put(CiscoAvPairPrefix.quotaTime, JsonMsgLabel.quota_time);
        AV_PAIRS.put(CiscoAvPairPrefix.quotaVolume, JsonMsgLabel.quota_volume);
        AV_PAIRS.put(CiscoAvPairPrefix.quotaCronReset, JsonMsgLabel.quota_cron);
        AV_PAIRS.put(CiscoAvPairPrefix.filterId, JsonMsgLabel.filter_id);
        AV_PAIRS.put(CiscoAvPairPrefix.appsId, JsonMsgLabel.apps_id);
    }

    private PcrfJsonTools() {
    }

    private static void attribute(String name, JsonMsgLabel label) {
        ATTRIBUTES.put(normalize(name), label);
    }

    private static String normalize(String attributeName) {
        return attributeName.replaceAll("[^A-Za-z0-9]", "").toLowerCase(Locale.ROOT);
    }

    // ---------------------------------------------------------------- status JSON

    /**
     * Puts the status of code into json: code, key, message (with args filled in) and args.
     */
    public static JsonObject appendStatus(JsonObject json, PcrfErrorCode code, Object... args) {
        json.put(JsonMsgLabel.code.name(), code.getCode());
        json.put(JsonMsgLabel.key.name(), code.getKey());
        json.put(JsonMsgLabel.message.name(), code.getMsg(null, args));
        json.put(JsonMsgLabel.args.name(), toJsonArray(args));
        return json;
    }

    public static JsonObject toJsonObject(PcrfErrorCode code, Object... args) {
        return appendStatus(new JsonObject(), code, args);
    }

    /**
     * Adds args to the args array of json.
     */
    public static void appendArgs(JsonObject json, Object... args) {
        JsonArray array = json.getJsonArray(JsonMsgLabel.args.name());
        if (array == null) {
            array = new JsonArray();
            json.put(JsonMsgLabel.args.name(), array);
        }
        array.addAll(toJsonArray(args));
    }

    /**
     * The code, key and message template of code in locale (null: the default texts).
     */
    public static JsonObject errorToJson(Locale locale, PcrfErrorCode code) {
        return new JsonObject()
                .put(JsonMsgLabel.code.name(), code.getCode())
                .put(JsonMsgLabel.key.name(), code.getKey())
                .put(JsonMsgLabel.message.name(), code.getMsg(locale));
    }

    /**
     * The status JSON that a failure carries as its message (a ReplyException from a failed
     * reply, or an exception thrown with an encoded status); any other failure becomes
     * unknownInternalServerError with its message.
     */
    public static JsonObject checkJsonMessage(Throwable t) {
        String message = t == null ? null : t.getMessage();
        if (message != null && message.trim().startsWith("{")) {
            try {
                return new JsonObject(message);
            } catch (RuntimeException e) {
                // not JSON after all
            }
        }
        return toJsonObject(PcrfErrorCode.unknownInternalServerError, message);
    }

    /**
     * The Cisco-AVPair of a refusal with code: its template filled with the status args.
     */
    public static String getErrorAvPair(JsonArray args, PcrfErrorCode code) {
        return Msg.format(code.getErrorAvPair(), args == null ? new Object[0] : args.getList().toArray());
    }

    // ---------------------------------------------------------------- replies

    public static void replyRxOk(io.vertx.rxjava.core.eventbus.Message<?> message, PcrfErrorCode code, Object... args) {
        message.reply(toJsonObject(code, args));
    }

    public static void replyRxDebug(io.vertx.rxjava.core.eventbus.Message<?> message, PcrfErrorCode code, Logger logger,
            Object... args) {
        JsonObject json = toJsonObject(code, args);
        logger.debug(json.encode());
        message.reply(json);
    }

    /**
     * Logs the status of code and fails message (if any) with the code and the encoded status.
     */
    public static void replyRxFail(PcrfErrorCode code, io.vertx.rxjava.core.eventbus.Message<?> message, Throwable t,
            Logger logger, Object... args) {
        JsonObject json = logFail(code, t, logger, args);
        if (message != null) {
            message.fail(code.getCode(), json.encode());
        }
    }

    public static void replyOk(Message<?> message, PcrfErrorCode code) {
        message.reply(toJsonObject(code));
    }

    /**
     * Logs the status of code and fails message (if any) with the code and the encoded status.
     */
    public static void replyFail(PcrfErrorCode code, Message<?> message, Throwable t, Logger logger, Object... args) {
        JsonObject json = logFail(code, t, logger, args);
        if (message != null) {
            message.fail(code.getCode(), json.encode());
        }
    }

    /**
     * Fails message with the status of code, logging nothing.
     */
    public static void replyFailQuietly(PcrfErrorCode code, Message<?> message, String error) {
        message.fail(code.getCode(), toJsonObject(code, error).encode());
    }

    /**
     * Ends response with the status of code and logs it.
     */
    public static void sendErrorResponse(HttpServerResponse response, PcrfErrorCode code, Logger logger, Object... args) {
        JsonObject json = toJsonObject(code, args);
        logger.error(json.encode());
        response.putHeader(HttpHeaders.CONTENT_TYPE, "application/json; charset=utf-8").end(json.encode());
    }

    private static JsonObject logFail(PcrfErrorCode code, Throwable t, Logger logger, Object... args) {
        JsonObject json = toJsonObject(code, args);
        if (t != null) {
            logger.error(json.encode(), t);
        } else {
            logger.error(json.encode());
        }
        return json;
    }

    private static JsonArray toJsonArray(Object... args) {
        JsonArray array = new JsonArray();
        if (args != null) {
            for (Object arg : args) {
                array.add(toJsonValue(arg));
            }
        }
        return array;
    }

    private static Object toJsonValue(Object arg) {
        if (arg == null || arg instanceof String || arg instanceof Number || arg instanceof Boolean
                || arg instanceof JsonObject || arg instanceof JsonArray) {
            return arg;
        }
        if (arg instanceof Collection) {
            JsonArray array = new JsonArray();
            ((Collection<?>) arg).forEach(e -> array.add(toJsonValue(e)));
            return array;
        }
        if (arg instanceof Throwable) {
            return String.valueOf(((Throwable) arg).getMessage());
        }
        return arg.toString();
    }

    // ---------------------------------------------------------------- RADIUS → JSON

    /**
     * The JSON message of a RADIUS packet: each known attribute under its label (see
     * parseAttribute); User-Name is the service_name of a "service-auth" request and the user_name
     * otherwise; Gigawords are combined into the 64-bit octet counters.
     */
    public static JsonObject parsePacketToJson(RadiusPacket packet, Logger logger) {
        JsonObject json = new JsonObject();
        String userName = null;
        for (RadiusAttribute attribute : packet.getAttributes().getAttributeList()) {
            if (attribute.getValue() == null) {
                continue;
            }
            String value = attribute.getValue().toString();
            if (USER_NAME.equals(attribute.getAttributeName())) {
                userName = userName == null ? value : userName;
                continue;
            }
            parseAttribute(attribute.getAttributeName(), value, json, logger,
                    (name, val) -> logger.error("Null attribute name ({}) of value ({})", name, val));
        }
        if (userName != null) {
            boolean service = SERVICE_AUTH.equals(json.getString(JsonMsgLabel.subscriberCommand.name()));
            json.put(service ? JsonMsgLabel.service_name.name() : JsonMsgLabel.user_name.name(), userName);
        }
        append64(json);
        return json;
    }

    /**
     * Puts one attribute into json under its label. Numbers (also named values such as
     * Acct-Status-Type=Start) become Long. A Cisco-AVPair "subscriber:command=x" gives
     * subscriberCommand, the other CiscoAvPairPrefix pairs their labels, and a pair "[prefix:]name=v"
     * whose name (with '-' as '_') is a label gives that label. Gigawords are kept under their
     * attribute names for append64. Other attributes are skipped; a null name goes to onNullName.
     */
    public static void parseAttribute(String name, String value, JsonObject json, Logger logger,
            BiConsumer<String, String> onNullName) {
        if (name == null) {
            onNullName.accept(name, value);
            return;
        }
        if (value == null) {
            return;
        }
        if (INPUT_GIGAWORDS.equals(name) || OUTPUT_GIGAWORDS.equals(name)) {
            putNumber(json, name, name, value, logger);
            return;
        }
        String key = normalize(name);
        if (CISCO_AVPAIR.equals(key)) {
            parseAvPair(value, json, logger);
            return;
        }
        JsonMsgLabel label = ATTRIBUTES.get(key);
        if (label == null) {
            logger.debug("Attribute {} skipped: {}", name, value);
            return;
        }
        put(json, label, name, value, logger);
        if (label == JsonMsgLabel.calledstationid && !json.containsKey(JsonMsgLabel.ssid_name.name())) {
            Matcher ssid = CALLED_STATION_SSID.matcher(value);
            if (ssid.matches()) {
                json.put(JsonMsgLabel.ssid_name.name(), ssid.group(1));
            }
        }
    }

    private static void parseAvPair(String value, JsonObject json, Logger logger) {
        for (Map.Entry<CiscoAvPairPrefix, JsonMsgLabel> pair : AV_PAIRS.entrySet()) {
            if (value.startsWith(pair.getKey().getPrefix())) {
                put(json, pair.getValue(), null, value.substring(pair.getKey().getPrefix().length()), logger);
                return;
            }
        }
        int eq = value.indexOf('=');
        if (eq <= 0) {
            logger.debug("Cisco-AVPair skipped: {}", value);
            return;
        }
        String name = value.substring(value.lastIndexOf(':', eq) + 1, eq).replace('-', '_');
        for (JsonMsgLabel label : JsonMsgLabel.values()) {
            if (label.name().equalsIgnoreCase(name)) {
                put(json, label, null, value.substring(eq + 1), logger);
                return;
            }
        }
        logger.debug("Cisco-AVPair skipped: {}", value);
    }

    private static void put(JsonObject json, JsonMsgLabel label, String attribute, String value, Logger logger) {
        if (NUMBERS.contains(label)) {
            putNumber(json, label.name(), attribute, value, logger);
        } else {
            json.put(label.name(), value);
        }
    }

    /**
     * A decimal value, or the number of a named value of attribute from the dictionary.
     */
    private static void putNumber(JsonObject json, String key, String attribute, String value, Logger logger) {
        try {
            json.put(key, Long.parseLong(value.trim()));
            return;
        } catch (NumberFormatException e) {
            // maybe a named value
        }
        try {
            if (attribute != null) {
                Object number = AttributeFactory.newAttribute(attribute, value, "=").getValue().getValueObject();
                if (number instanceof Number) {
                    json.put(key, ((Number) number).longValue());
                    return;
                }
            }
        } catch (Exception e) {
            // not a named value either
        }
        logger.error("Not a number in {}: {}", key, value);
    }

    /**
     * Adds the Gigawords (kept under the attribute names by parseAttribute, removed here) as the
     * high 32 bits of input_octets_64 and output_octets_64.
     */
    public static void append64(JsonObject json) {
        append64(json, INPUT_GIGAWORDS, JsonMsgLabel.input_octets_64);
        append64(json, OUTPUT_GIGAWORDS, JsonMsgLabel.output_octets_64);
    }

    private static void append64(JsonObject json, String gigawordsKey, JsonMsgLabel octets) {
        Object gigawords = json.remove(gigawordsKey);
        if (gigawords instanceof Number) {
            long low = json.getLong(octets.name(), 0L);
            json.put(octets.name(), (((Number) gigawords).longValue() << 32) + low);
        }
    }

    /**
     * A BRAS names the VRF of its sessions in a "subscriber:vrf=" AV-pair; other NAS send none.
     */
    public static boolean isBrasPacket(JsonObject json) {
        return json.getValue(JsonMsgLabel.vrf.name()) != null;
    }

    /**
     * A session can be stored from json when it has auth_status, nas_ip and session, and a
     * non-blank vrf if it names one.
     */
    public static boolean validateForActiveUserName(JsonObject json) {
        Object vrf = json.getValue(JsonMsgLabel.vrf.name());
        return json.getValue(JsonMsgLabel.auth_status.name()) instanceof Number
                && isNotBlank(json.getValue(JsonMsgLabel.nas_ip.name()))
                && isNotBlank(json.getValue(JsonMsgLabel.session.name()))
                && (vrf == null || isNotBlank(vrf));
    }

    private static boolean isNotBlank(Object value) {
        return value instanceof String && !((String) value).trim().isEmpty();
    }

    // ---------------------------------------------------------------- SQL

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
