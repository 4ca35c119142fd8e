/*
 * Holds the state of one user session as nullable fields plus two kinds of traffic counters, and
 * converts it to and from message JSON. toMap writes each set field under its JsonMsgLabel name,
 * turning dates into ISO strings and counters into nested JSON. setFromJson walks a JSON object's
 * fields, maps each name to a label and hands it to set, which converts the value back and assigns
 * it. toKeyJson puts a SessionKey's fields in front so one row carries both key and value, and
 * computeTTLSeconds derives the entry lifetime from the timeout and the start date.
 */
package org.cyberix.softwlc.pcrf.hazelcast.user;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.core.logging.Logger;

import java.io.Serializable;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel;

/**
 * Value of the sessions map. Every field may be null except the counters. The map is queried by the
 * attributes name and domain.
 */
public class UserSessionValue implements Serializable {

    private String name;
    private String domain;
    private String l2interface;
    private String tariff;
    private String tariffDomain;
    private String apDomain;
    private String mac;
    private String calledStationId;
    private String framedIpAddress;
    private String framedProtocol;
    private String nasPortId;
    private String nasPortType;
    private String acctSsid;
    private String connectInfoStart;
    private String connectInfoStop;
    private Integer authStatus;
    private Integer acctStatus;
    private Integer acctinterval;
    private Integer subscriberVersion;
    // 1 or 0
    private Integer advertising;
    private Long sessionTimeout;
    private Long idleTimeout;
    private Long acctSessionTime;
    private OffsetDateTime lastActivity;
    private OffsetDateTime startDate;
    private OffsetDateTime stopDate;
    private OffsetDateTime authDate;
    /**
     * Counters for the AP as a whole. They start as all zeros so toMap can always write ap_bytes.
     */
    private UserSessionL2 apSessionBytes = new UserSessionL2();
    /**
     * Counters per L2 interface, keyed by interface name. In toMap each becomes an element of the
     * l2_bytes array with the name added under the l2interface label.
     */
    private Map<String, UserSessionL2> l2interfaceSession = new HashMap<>();

    /**
     * Leaves every field null and both counter holders empty, ready for setFromJson.
     */
    public UserSessionValue() {
    }

    public UserSessionValue(String name, String domain, String l2interface) {
        this.name = name;
        this.domain = domain;
        this.l2interface = l2interface;
    }

    /**
     * The fields that are set, under their message labels. Dates are ISO strings, counters are JSON,
     * so the map can go into a JsonObject and over the event bus; setFromJson reads it back.
     */
    public Map<String, Object> toMap() {
        // A LinkedHashMap keeps the order of the put calls below, so encoded JSON lists the fields
        // in this order.
        Map<String, Object> map = new LinkedHashMap<>();
        // A reader cannot tell an unset field from an absent one, and setFromJson leaves both
        // unchanged.
        put(map, JsonMsgLabel.user_name, name);
        put(map, JsonMsgLabel.user_domain, domain);
        put(map, JsonMsgLabel.l2interface, l2interface);
        put(map, JsonMsgLabel.tariff, tariff);
        put(map, JsonMsgLabel.tariff_domain, tariffDomain);
        put(map, JsonMsgLabel.ap_domain, apDomain);
        put(map, JsonMsgLabel.auth_status, authStatus);
        put(map, JsonMsgLabel.acct_status, acctStatus);
        put(map, JsonMsgLabel.mac, mac);
        put(map, JsonMsgLabel.acctinterval, acctinterval);
        put(map, JsonMsgLabel.session_timeout, sessionTimeout);
        put(map, JsonMsgLabel.idle_timeout, idleTimeout);
        put(map, JsonMsgLabel.last_activity, lastActivity);
        put(map, JsonMsgLabel.start_date, startDate);
        put(map, JsonMsgLabel.stop_date, stopDate);
        put(map, JsonMsgLabel.auth_date, authDate);
        put(map, JsonMsgLabel.acctsessiontime, acctSessionTime);
        put(map, JsonMsgLabel.calledstationid, calledStationId);
        put(map, JsonMsgLabel.framedipaddress, framedIpAddress);
        put(map, JsonMsgLabel.framedprotocol, framedProtocol);
        put(map, JsonMsgLabel.nasportid, nasPortId);
        put(map, JsonMsgLabel.nasporttype, nasPortType);
        put(map, JsonMsgLabel.acctssid, acctSsid);
        put(map, JsonMsgLabel.connectinfoStart, connectInfoStart);
        put(map, JsonMsgLabel.connectinfoStop, connectInfoStop);
        put(map, JsonMsgLabel.subscriber_version, subscriberVersion);
        put(map, JsonMsgLabel.advertising, advertising);
        // The AP counters are always written, as a JsonObject with all seven counters.
        put(map, JsonMsgLabel.ap_bytes, apSessionBytes.toJson());
        JsonArray l2 = new JsonArray();
        // The element order follows the HashMap and is unspecified. set keys the elements by name,
        // so the order does not matter on the way back.
        l2interfaceSession.forEach((intf, bytes) -> l2.add(bytes.toJson().put(JsonMsgLabel.l2interface.name(), intf)));
        // An empty array is written when no interface has counters.
        put(map, JsonMsgLabel.l2_bytes, l2);
        return map;
    }

    /**
     * Formats dates with ISO_OFFSET_DATE_TIME, the format OffsetDateTime.parse reads in set, so a
     * date keeps its offset through the round trip.
     */
    private static void put(Map<String, Object> map, JsonMsgLabel label, Object value) {
        if (value instanceof OffsetDateTime) {
            value = DateTimeFormatter.ISO_OFFSET_DATE_TIME.format((OffsetDateTime) value);
        }
        if (value != null) {
            map.put(label.name(), value);
        }
    }

    /**
     * The key fields and the session, as one row of a session list
     */
    public JsonObject toKeyJson(SessionKey key) {
        // The key fields nas_ip, vrf and session go in first, and mergeIn then adds the session
        // fields after them. A session label equal to a key label would replace the key value, but
        // none of the labels toMap writes is one of those three.
        JsonObject json = new JsonObject(new LinkedHashMap<>(key.toMap()));
        return json.mergeIn(new JsonObject(toMap()));
    }

    /**
     * Sets the fields whose labels are in the JSON, as toMap writes them, and keeps the others. A
     * value of a wrong type is logged and skipped.
     */
    public void setFromJson(JsonObject json, Logger logger) {
        // Each field is handled in its own try, so one bad value never stops the fields after it.
        for (String field : json.fieldNames()) {
            JsonMsgLabel label;
            try {
                // Names outside JsonMsgLabel throw here. Labels that set does not handle, such as
                // nas_ip, vrf and session in a toKeyJson row, reach set and fall to its default
                // branch, so such a row can be read back.
                label = JsonMsgLabel.valueOf(field);
            } catch (IllegalArgumentException e) {
                continue; // not a session field
            }
            Object value = json.getValue(field);
            try {
                set(label, value);
            } catch (RuntimeException e) {
                // A failing cast or parse throws before the assignment, so the field keeps its
                // previous value.
                logger.error("Invalid value '{}' of '{}' for a session", value, field);
            }
        }
    }

    /**
     * Each case casts the value to the type toMap writes: strings, Numbers narrowed with intValue
     * or longValue, ISO date strings, a JsonObject for ap_bytes and a JsonArray for l2_bytes. A
     * JSON null clears a scalar field.
     */
    private void set(JsonMsgLabel label, Object v) {
        switch (label) {
            case user_name: name = (String) v; break;
            case user_domain: domain = (String) v; break;
            case l2interface: l2interface = (String) v; break;
            case tariff: tariff = (String) v; break;
            case tariff_domain: tariffDomain = (String) v; break;
            case ap_domain: apDomain = (String) v; break;
            // Any Number is narrowed, so a JSON 2.9 becomes 2. A string such as "2" throws
            // ClassCastException, which setFromJson logs.
            case auth_status: authStatus = v == null ? null : ((Number) v).intValue(); break;
            case acct_status: acctStatus = v == null ? null : ((Number) v).intValue(); break;
            case mac: mac = (String) v; break;
            case acctinterval: acctinterval = v == null ? null : ((Number) v).intValue(); break;
            case session_timeout: sessionTimeout = v == null ? null : ((Number) v).longValue(); break;
            case idle_timeout: idleTimeout = v == null ? null : ((Number) v).longValue(); break;
            // A string without an offset makes parse throw DateTimeParseException, which
            // setFromJson logs and skips.
            case last_activity: lastActivity = v == null ? null : OffsetDateTime.parse((String) v); break;
            case start_date: startDate = v == null ? null : OffsetDateTime.parse((String) v); break;
            case stop_date: stopDate = v == null ? null : OffsetDateTime.parse((String) v); break;
            case auth_date: authDate = v == null ? null : OffsetDateTime.parse((String) v); break;
            case acctsessiontime: acctSessionTime = v == null ? null : ((Number) v).longValue(); break;
            case calledstationid: calledStationId = (String) v; break;
            case framedipaddress: framedIpAddress = (String) v; break;
            case framedprotocol: framedProtocol = (String) v; break;
            case nasportid: nasPortId = (String) v; break;
            case nasporttype: nasPortType = (String) v; break;
            case acctssid: acctSsid = (String) v; break;
            case connectinfoStart: connectInfoStart = (String) v; break;
            case connectinfoStop: connectInfoStop = (String) v; break;
            case subscriber_version: subscriberVersion = v == null ? null : ((Number) v).intValue(); break;
            case advertising: advertising = v == null ? null : ((Number) v).intValue(); break;
            case ap_bytes:
                // A fresh holder starts at zero, so counters missing from the JSON become 0
                // instead of keeping the old ones. The old holder is replaced only after the read
                // succeeds.
                UserSessionL2 bytes = new UserSessionL2();
                bytes.setFromJson((JsonObject) v);
                apSessionBytes = bytes;
                break;
            case l2_bytes:
                // The whole map is rebuilt, so interfaces absent from the array are dropped. An
                // element whose name repeats replaces the earlier one, and an element without a
                // name is stored under a null key.
                Map<String, UserSessionL2> sessions = new HashMap<>();
                for (Object item : (JsonArray) v) {
                    JsonObject l2 = (JsonObject) item;
                    UserSessionL2 l2Bytes = new UserSessionL2();
                    l2Bytes.setFromJson(l2);
                    sessions.put(l2.getString(JsonMsgLabel.l2interface.name()), l2Bytes);
                }
                // Assigned only after every element was read, so a bad element leaves the previous
                // map in place.
                l2interfaceSession = sessions;
                break;
            // Labels that are not session fields are ignored.
            default:
                break;
        }
    }

    /**
     * TTL of the map entry: what is left of the session timeout since the start, at least one
     * second; 0 (no expiry) without a session timeout.
     */
    public long computeTTLSeconds() {
        // Checked first, so a non-positive timeout never yields the one-second minimum below.
        if (sessionTimeout == null || sessionTimeout <= 0) {
            return 0;
        }
        // Counts whole seconds since the start. Without a start date nothing counts as passed, so
        // the full timeout is returned.
        long passed = startDate == null ? 0 : Duration.between(startDate, OffsetDateTime.now()).getSeconds();
        // A 3600 s timeout started 1000 s ago gives 2600. Started 4000 s ago, 3600 - 4000 = -400
        // is raised to 1, so an overdue session still gets one second rather than 0, which would
        // mean no expiry.
        return Math.max(1, sessionTimeout - passed);
    }

    @Override
    public String toString() {
        // Prints the same fields toMap writes, so null fields are left out of the output.
        return "UserSessionValue" + new JsonObject(toMap()).encode();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getL2interface() {
        return l2interface;
    }

    public void setL2interface(String l2interface) {
        this.l2interface = l2interface;
    }

    public String getTariff() {
        return tariff;
    }

    public void setTariff(String tariff) {
        this.tariff = tariff;
    }

    public String getTariffDomain() {
        return tariffDomain;
    }

    public void setTariffDomain(String tariffDomain) {
        this.tariffDomain = tariffDomain;
    }

    public String getApDomain() {
        return apDomain;
    }

    public void setApDomain(String apDomain) {
        this.apDomain = apDomain;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getCalledStationId() {
        return calledStationId;
    }

    public void setCalledStationId(String calledStationId) {
        this.calledStationId = calledStationId;
    }

    public String getFramedIpAddress() {
        return framedIpAddress;
    }

    public void setFramedIpAddress(String framedIpAddress) {
        this.framedIpAddress = framedIpAddress;
    }

    public String getFramedProtocol() {
        return framedProtocol;
    }

    public void setFramedProtocol(String framedProtocol) {
        this.framedProtocol = framedProtocol;
    }

    public String getNasPortId() {
        return nasPortId;
    }

    public void setNasPortId(String nasPortId) {
        this.nasPortId = nasPortId;
    }

    public String getNasPortType() {
        return nasPortType;
    }

    public void setNasPortType(String nasPortType) {
        this.nasPortType = nasPortType;
    }

    public String getAcctSsid() {
        return acctSsid;
    }

    public void setAcctSsid(String acctSsid) {
        this.acctSsid = acctSsid;
    }

    public String getConnectInfoStart() {
        return connectInfoStart;
    }

    public void setConnectInfoStart(String connectInfoStart) {
        this.connectInfoStart = connectInfoStart;
    }

    public String getConnectInfoStop() {
        return connectInfoStop;
    }

    public void setConnectInfoStop(String connectInfoStop) {
        this.connectInfoStop = connectInfoStop;
    }

    public Integer getAuthStatus() {
        return authStatus;
    }

    public void setAuthStatus(Integer authStatus) {
        this.authStatus = authStatus;
    }

    public Integer getAcctStatus() {
        return acctStatus;
    }

    public void setAcctStatus(Integer acctStatus) {
        this.acctStatus = acctStatus;
    }

    public Integer getAcctinterval() {
        return acctinterval;
    }

    public void setAcctinterval(Integer acctinterval) {
        this.acctinterval = acctinterval;
    }

    public Integer getSubscriberVersion() {
        return subscriberVersion;
    }

    public void setSubscriberVersion(Integer subscriberVersion) {
        this.subscriberVersion = subscriberVersion;
    }

    public Integer getAdvertising() {
        return advertising;
    }

    public void setAdvertising(Integer advertising) {
        this.advertising = advertising;
    }

    public Long getSessionTimeout() {
        return sessionTimeout;
    }

    public void setSessionTimeout(Long sessionTimeout) {
        this.sessionTimeout = sessionTimeout;
    }

    public Long getIdleTimeout() {
        return idleTimeout;
    }

    public void setIdleTimeout(Long idleTimeout) {
        this.idleTimeout = idleTimeout;
    }

    public Long getAcctSessionTime() {
        return acctSessionTime;
    }

    public void setAcctSessionTime(Long acctSessionTime) {
        this.acctSessionTime = acctSessionTime;
    }

    public OffsetDateTime getLastActivity() {
        return lastActivity;
    }

    public void setLastActivity(OffsetDateTime lastActivity) {
        this.lastActivity = lastActivity;
    }

    public OffsetDateTime getStartDate() {
        return startDate;
    }

    public void setStartDate(OffsetDateTime startDate) {
        this.startDate = startDate;
    }

    public OffsetDateTime getStopDate() {
        return stopDate;
    }

    public void setStopDate(OffsetDateTime stopDate) {
        this.stopDate = stopDate;
    }

    public OffsetDateTime getAuthDate() {
        return authDate;
    }

    public void setAuthDate(OffsetDateTime authDate) {
        this.authDate = authDate;
    }

    /**
     * The holder itself is returned, so counter changes made through it alter this session.
     */
    public UserSessionL2 getApSessionBytes() {
        return apSessionBytes;
    }

    public void setApSessionBytes(UserSessionL2 apSessionBytes) {
        this.apSessionBytes = apSessionBytes;
    }

    /**
     * The live map is returned, and setL2interfaceSession stores the given map as is, so callers
     * share it with this object.
     */
    public Map<String, UserSessionL2> getL2interfaceSession() {
        return l2interfaceSession;
    }

    public void setL2interfaceSession(Map<String, UserSessionL2> l2interfaceSession) {
        this.l2interfaceSession = l2interfaceSession;
    }
}
