/*
 * Builds an SsidValue for an SSID name and domain from the wireless database. load first reads the
 * SSID row. Only if that row exists does it read the SSID's default parameters and the extended
 * parameters of the nearest SSID_LINK, found by walking up the AP domain's parents. mergeParams
 * lays the extended set over the defaults and copies known parameters into the value, keeping the
 * value's defaults when a parameter is missing or invalid. All queries in one load call share one
 * connection.
 */
package org.cyberix.softwlc.pcrf.hazelcast.wireless;

import io.vertx.core.json.JsonObject;
import io.vertx.core.logging.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.cyberix.softwlc.hazelcast.mysql.MysqlLoader;
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools;
import org.cyberix.softwlc.hazelcast.tools.DomainTools;
import org.cyberix.softwlc.pcrf.common.PcrfConst;
import org.cyberix.softwlc.pcrf.common.ems.WlConst;
import org.intellij.lang.annotations.Language;

public class SsidLoader extends MysqlLoader<SsidKey, SsidValue> {

    /**
     * Accepts exactly one digit from 0 to 7: "5" passes, but "8" or "05" do not.
     */
    private static final Pattern ESR_PRIO_PATTERN = Pattern.compile("^[0-7]$");
    @Language("sql")
    private static final String LOAD_SSID_BY_NAME_DOMAIN = "SELECT security, ssidtype, id, status FROM SSID WHERE name=? AND domain_name=?";
    @Language("sql")
    private static final String LOAD_PARAMS_BY_PID = "SELECT param_name, param_value FROM SSID_PARAMS WHERE parent_id=?";
    @Language("sql")
    private static final String LOAD_LINK_BY_ID_DOMAIN = "SELECT id FROM SSID_LINK WHERE ssid_id=? AND nas_ip=?";
    @Language("sql")
    private static final String LOAD_EXTENDED_PARAMS_BY_LINK = "SELECT param_name, param_value FROM SSID_EXTENDED WHERE link_id=?";

    public SsidLoader() {
        super("sql.wireless", WlConst.WIRELESS_DB_DEFAULT);
    }

    /**
     * Calls load per key, so each key opens its own connection. Keys that load cannot resolve are
     * put with a null value.
     */
    @Override
    public Map<SsidKey, SsidValue> loadAll(Collection<SsidKey> keys) {
        Map<SsidKey, SsidValue> map = new HashMap<>();
        for (SsidKey key : keys) {
            map.put(key, load(key));
        }
        return map;
    }

    @Override
    public Iterable<SsidKey> loadAllKeys() {
        return null;
    }

    @Override
    public SsidValue load(SsidKey key) {
        metricMiss();
        if (key == null) {
            logger.error("Null key requested on try to load ssid");
            return null;
        }
        if (key.getSsid() == null) {
            logger.error("Name of SSID not found at {} on try to load SSID", key);
            return null;
        }
        if (key.getDomain() == null) {
            logger.error("Domain of SSID not found at {} on try to load SSID", key);
            return null;
        }

        // One connection serves the SSID, parameter and link queries and is closed when the block
        // ends.
        try (Connection connection = this.getConnection()) {
            SsidValue ssid = loadSsid(key, connection);
            if (ssid != null) {
                // A failed parameter query returns null here; mergeParams treats that as an empty
                // set, so the SSID is still returned.
                JsonObject parameters = loadParameters(ssid.getId(), connection);
                // A null AP domain makes getLink return 0, so only the default parameters apply.
                JsonObject extended = loadExtended(ssid.getId(), key.getApDomain(), connection);
                return mergeParams(ssid, parameters, extended);
            } else {
                return null;
            }
        } catch (Exception e) {
            logger.error("Error while load SSID for '{}'. DB: {}", e, key, connConfig);
        }
        return null;
    }

    @SuppressWarnings("WeakerAccess")
    private SsidValue loadSsid(SsidKey key, Connection connection) {
        try (PreparedStatement psSsid = connection.prepareStatement(LOAD_SSID_BY_NAME_DOMAIN)) {
            psSsid.setString(1, key.getSsid());
            psSsid.setString(2, key.getDomain());
            try (ResultSet rSsid = psSsid.executeQuery()) {
                if (rSsid.next()) {
                    int security = rSsid.getInt(1);
                    int type = rSsid.getInt(2);
                    int id = rSsid.getInt(3);
                    int status = rSsid.getInt(4);
                    SsidValue ssid = new SsidValue(security, type, id);
                    // The status column becomes lockStatus, which is separate from the VAP status
                    // parameter set in mergeParams.
                    ssid.setLockStatus(status);
                    return ssid;
                } else {
                    logger.debug("No SSID found by {}", key);
                    return null;
                }
            }
        } catch (Exception e) {
            logger.error("Error while load SSID for '{}'. DB: {}", e, key, connConfig);
        }
        return null;
    }

    @SuppressWarnings("WeakerAccess")
    private JsonObject loadParameters(int ssidId, Connection connection) {
        try (PreparedStatement psPar = connection.prepareStatement(LOAD_PARAMS_BY_PID)) {
            psPar.setInt(1, ssidId);
            try (ResultSet rPar = psPar.executeQuery()) {
                return PcrfJsonTools.parResultSetToJson(rPar);
            }
        } catch (Exception e) {
            logger.error("Error while load SSID_PARAMS for SSID ID={}. DB: {}", e, ssidId, connConfig);
        }
        return null;
    }

    /**
     * Returns the SSID_LINK id for the AP domain, or for its closest parent domain that has one.
     * It returns 0 for no domain, no link or a query error. The statement is prepared once and
     * rebound on each pass.
     */
    private int getLink(int ssidId, String apDomain, Connection connection) {
        if (apDomain == null) {
            return 0;
        }
        try (PreparedStatement psLink = connection.prepareStatement(LOAD_LINK_BY_ID_DOMAIN)) {
            while (apDomain != null) {
                psLink.setInt(1, ssidId);
                psLink.setString(2, apDomain);
                try (ResultSet rLink = psLink.executeQuery()) {
                    if (rLink.next()) {
                        return rLink.getInt(1);
                    } else {
                        logger.debug("No SSID_LINK found by {}@{}", ssidId, apDomain);
                    }
                }
                // Moves up one level per pass; the loop ends when DomainTools.getParentDomain
                // gives null.
                apDomain = DomainTools.getParentDomain(apDomain);
            }
        } catch (Exception e) {
            logger.error("Error while load SSID_LINK found by {}@{}. DB: {}", e, ssidId, apDomain, connConfig);
        }
        return 0;
    }

    @SuppressWarnings("WeakerAccess")
    private JsonObject loadExtended(int ssidId, String apDomain, Connection connection) {
        int link = getLink(ssidId, apDomain, connection);
        // Zero or below covers no AP domain, no link at any level and a failed lookup alike.
        if (link <= 0) {
            return null;
        }
        try (PreparedStatement psPar = connection.prepareStatement(LOAD_EXTENDED_PARAMS_BY_LINK)) {
            psPar.setInt(1, link);
            try (ResultSet rPar = psPar.executeQuery()) {
                return PcrfJsonTools.parResultSetToJson(rPar);
            }
        } catch (Exception e) {
            logger.error("Error while load SSID_EXTENDED for SSID_LINK ID={}. DB: {}", e, link, connConfig);
        }
        return null;
    }

    @SuppressWarnings("WeakerAccess")
    private SsidValue mergeParams(SsidValue ssid, JsonObject defaults, JsonObject extended) {
        // A missing parameter set counts as empty, so the merge always has two objects.
        JsonObject defaultParams = Optional.ofNullable(defaults).orElseGet(JsonObject::new);
        JsonObject extendedParams = Optional.ofNullable(extended).orElseGet(JsonObject::new);
        // mergeIn writes the extended entries over the default ones inside defaultParams itself.
        // For example, a default vlanid of "10" with an extended vlanid of "20" gives "20".
        JsonObject allSsidParams = defaultParams.mergeIn(extendedParams);

        // A vlanid that does not match PcrfConst.VLAN_REG is ignored, leaving vlans null.
        Optional.ofNullable(allSsidParams.getString(WlConst.SsidParameter.vlanid.name()))
                .filter(s -> PcrfConst.VLAN_REG.matcher(s).matches()).ifPresent(ssid::setVlans);
        Optional.ofNullable(allSsidParams.getString(WlConst.SsidParameter.bridgeLocation.name()))
                .ifPresent(ssid::setBridgeLocation);
        Optional.ofNullable(allSsidParams.getString(WlConst.SsidParameter.apCaptivePortalVirtualPortalName.name()))
                .ifPresent(ssid::setPortalName);
        // With no vrf parameter, "1" is set, the same as the field's initial value.
        Optional.ofNullable(allSsidParams.getString(WlConst.SsidParameter.vrf.name(), "1"))
                .ifPresent(ssid::setVrf);
        // Boolean.parseBoolean gives true only for "true" in any letter case; any other text sets
        // false.
        Optional.ofNullable(allSsidParams.getString(WlConst.SsidParameter.switchCommunity.name()))
                .map(Boolean::parseBoolean)
                .ifPresent(ssid::setSwitchCommunity);
        // Trace: a missing value becomes "0" and sets 0. "5" sets 5. "9" fails the pattern, so
        // setVlanPrio is not called and the value keeps 0.
        Optional.ofNullable(allSsidParams.getString(WlConst.SsidParameter.vlanPrio.name(), "0"))
                .filter(s -> ESR_PRIO_PATTERN.matcher(s).matches())
                .map(s -> parseCatchingNullable(Integer::parseInt, s, logger,
                        WlConst.SsidParameter.vlanPrio.name()))
                .ifPresent(ssid::setVlanPrio);
        Optional.ofNullable(allSsidParams.getString(WlConst.SsidParameter.opt82Require.name()))
                .map(Boolean::parseBoolean)
                .ifPresent(ssid::setOpt82Require);
        // There is no pattern check here. A non-number such as "abc" is logged by
        // parseCatchingNullable, the Optional becomes empty, and acctinterval stays 0.
        Optional.ofNullable(allSsidParams.getString(WlConst.SsidParameter.radiusAcctPeriod.name()))
                .map(s -> parseCatchingNullable(Integer::parseInt, s, logger,
                        WlConst.SsidParameter.radiusAcctPeriod.name()))
                .ifPresent(ssid::setAcctinterval);
        // A missing value defaults to "tunnel", giving 1, and "local" gives 0. An unknown or
        // differently cased name makes valueOf throw; this is logged and tunnelMode keeps its
        // prior value.
        Optional.ofNullable(allSsidParams.getString(WlConst.SsidParameter.trafficModeVAP.name(),
                TrafficMode.tunnel.name()))
                .map(s -> parseCatchingNullable(TrafficMode::valueOf, s, logger,
                        WlConst.SsidParameter.trafficModeVAP.name()))
                .map(TrafficMode::getNumber)
                .ifPresent(ssid::setTunnelMode);
        // Works the same way: a missing value means "up" and 0, "down" gives 1, and any other text
        // is logged and leaves vapStatus unchanged.
        Optional.ofNullable(allSsidParams.getString(WlConst.SsidParameter.status.name(), VapStatus.up.name()))
                .map(s -> parseCatchingNullable(VapStatus::valueOf, s, logger,
                        WlConst.SsidParameter.status.name()))
                .map(VapStatus::getNumber)
                .ifPresent(ssid::setVapStatus);
        return ssid;
    }

    /**
     * Turns any exception from the parser into a logged null. Optional.map treats that null as
     * empty, so the matching setter is skipped.
     */
    private static <T, R> R parseCatchingNullable(Function<T, R> function, T object, Logger logger, String paramName) {
        try {
            return function.apply(object);
        } catch (Exception e) {
            logger.error("Invalid {} value '{}', ", paramName, object);
        }
        return null;
    }
}
