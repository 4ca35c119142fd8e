/*
 * Persists user sessions, keyed by session id, BRAS IP and VRF, to MySQL as the backing MapStore
 * of a Hazelcast map. Loads and stores go through UserSessionStorageTools with one connection per
 * call, and deletes bind the three key parts straight to DELETE_SESSION_BY_KEY. Keys missing any
 * part and null values are logged and skipped. Database errors are wrapped in
 * IllegalStateException and thrown on, so the map can tell a failed operation from an absent
 * session.
 */
package org.cyberix.softwlc.pcrf.hazelcast.user;

import com.hazelcast.core.MapStore;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.cyberix.softwlc.hazelcast.common.DbConst;
import org.cyberix.softwlc.hazelcast.mysql.MysqlLoader;
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel;

public class UserSessionStore extends MysqlLoader<SessionKey, UserSessionValue> implements MapStore<SessionKey, UserSessionValue> {

    public UserSessionStore() {
        super("sql.pcrf", DbConst.PCRF_DB_DEFAULT);
    }

    @Override
    public void destroy() {
        logger.info("Destroy");
    }

    @Override
    public UserSessionValue load(SessionKey key) {
        // The miss is counted before validation, so invalid keys are counted too.
        metricMiss();
        if (checkInvalidKey(key)) {
            return null;
        }

        try (Connection con = getConnection()) {
            // A null result means no stored session. It is returned as null, which the map treats
            // as an absent entry.
            UserSessionValue userSessionValue = UserSessionStorageTools.Companion.loadUserSessionByKey(key, con, logger);
            if (userSessionValue == null) {
                logger.debug("No session value found by {}", key);
            }
            return userSessionValue;
        }
        catch (Exception e) {
            logger.error("Error while load user session {}. DB {}", e, key, connConfig);
            // Thrown on, so that a failed load is not taken for a missing session
            throw new IllegalStateException("Failed to load user session " + key, e);
        }
    }

    @Override
    public Map<SessionKey, UserSessionValue> loadAll(Collection<SessionKey> keys) {
        logger.debug("Load {}", keys);
        Map<SessionKey, UserSessionValue> result = new HashMap<>();

        // One connection serves all keys. Keys without a session are omitted, and an error is
        // thrown on.
        try (Connection con = getConnection()) {
            for (SessionKey key : keys) {
                UserSessionValue userSessionValue = UserSessionStorageTools.Companion.loadUserSessionByKey(key, con, logger);
                if (userSessionValue == null) {
                    logger.debug("No session value found by {}", key);
                    continue;
                }

                result.put(key, userSessionValue);
            }

        }
        catch (Exception e) {
            logger.error("Error while load all user sessions. DB {}", e, connConfig);
            throw new IllegalStateException("Failed to load user sessions", e);
        }

        return result;
    }

    @Override
    public Iterable<SessionKey> loadAllKeys() {
        return null;
    }


    @Override
    public void store(SessionKey key, UserSessionValue value) {
        if (checkInvalidKey(key)) {
            return;
        }

        if (checkInvalidValue(key, value)) {
            logger.error("Try to store null value by key {}. Doing nothing", key);
            return;
        }

        // The store metric is counted only after both checks pass, once for each attempted write.
        metricStore();
        try (Connection con = getConnection()) {
            UserSessionStorageTools.Companion.storeSession(key, value, con);
        }
        catch (Exception e) {
            logger.error("Failed to store value {} by key {}", e, value, key);
            // Thrown on, so that the map knows the write failed
            throw new IllegalStateException("Failed to store user session " + key, e);
        }
    }

    @Override
    public void storeAll(Map<SessionKey, UserSessionValue> map) {
        logger.debug("Store all {}", map);

        // Invalid entries are skipped one at a time. An exception stops the remaining entries and is
        // thrown on, so the map knows they were not written; entries written before it are not
        // undone here.
        try (Connection con = getConnection()) {
            for (Map.Entry<SessionKey, UserSessionValue> entry : map.entrySet()) {
                SessionKey key = entry.getKey();
                UserSessionValue value = entry.getValue();

                if (checkInvalidKey(key) || checkInvalidValue(key, value)) {
                    continue;
                }
                // Counted for each entry actually passed to storeSession, not for each entry in
                // the map.
                metricStore();
                UserSessionStorageTools.Companion.storeSession(key, value, con);
            }
        }
        catch (Exception e) {
            logger.error("Failed to save all session by keys", e);
            throw new IllegalStateException("Failed to store user sessions", e);
        }
    }

    @Override
    public void delete(SessionKey key) {
        logger.debug("Delete {}", key);
        if (checkInvalidKey(key)) {
            return;
        }

        // The parameters are bound in the order session id, BRAS IP, VRF, which must match the
        // order of the placeholders in DELETE_SESSION_BY_KEY.
        try (Connection con = getConnection();
             PreparedStatement ps = con.prepareStatement(UserSessionStorageTools.DELETE_SESSION_BY_KEY))
        {
            ps.setString(1, key.getSessionId());
            ps.setString(2, key.getBrasIp());
            ps.setString(3, key.getVrf());
            ps.execute();
        }
        catch (Exception e) {
            logger.error("Error while delete key {}", e, key);
            throw new IllegalStateException("Failed to delete user session " + key, e);
        }
    }

    @Override
    public void deleteAll(Collection<SessionKey> keys) {
        logger.debug("Delete all {}", keys);

        try (Connection con = getConnection();
             PreparedStatement ps = con.prepareStatement(UserSessionStorageTools.DELETE_SESSION_BY_KEY))
        {
            // One prepared statement serves every key. Each pass rebinds the three parameters and
            // adds a batch entry, and executeBatch sends them together only after the loop ends,
            // so an exception while binding means no delete is sent.
            for (SessionKey key : keys) {
                ps.setString(1, key.getSessionId());
                ps.setString(2, key.getBrasIp());
                ps.setString(3, key.getVrf());
                ps.addBatch();
            }
            ps.executeBatch();
        }
        catch (Exception e) {
            logger.error("Error while delete all keys {}", e, keys);
            throw new IllegalStateException("Failed to delete user sessions", e);
        }
    }

    /**
     * Returns true, after logging the missing part, when the key is null or its BRAS IP, VRF or
     * session id is null. The parts are checked in that order, so only the first missing one is
     * reported. delete binds all three parts, so each must be present.
     */
    protected boolean checkInvalidKey(SessionKey key) {
        if (key == null) {
            logger.error("Null session key requested on try to load session");
            return true;
        }
        if (key.getBrasIp() == null) {
            logger.error("Mandatory param '{}' not found at session key {} on try to load session", JsonMsgLabel.nas_ip.name(), key);
            return true;
        }
        if (key.getVrf() == null) {
            logger.error("Mandatory param '{}' not found at session key {} on try to load session", JsonMsgLabel.vrf.name(), key);
            return true;
        }
        if (key.getSessionId() == null) {
            logger.error("Mandatory param '{}' not found at session key {} on try to load session", JsonMsgLabel.session.name(), key);
            return true;
        }
        return false;
    }

    /**
     * Only null counts as invalid; the fields of a non-null value are not checked here.
     */
    protected boolean checkInvalidValue(SessionKey key, UserSessionValue value) {
        if (value == null) {
            logger.error("Try to store null value by key {}. Doing nothing", key);
            return true;
        }
        return false;
    }
}
