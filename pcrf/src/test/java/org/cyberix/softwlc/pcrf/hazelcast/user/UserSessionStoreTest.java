/*
 * Tests UserSessionStore, which keeps each session as a sessions row plus one l2_sessions row per
 * L2 interface. It is driven directly through store, load and delete, then with the l2 table
 * dropped to see failures raised, and finally behind a Hazelcast map named sessions.
 * session(octets) scales its counters by octets, so the numbers read back tell which write was
 * kept.
 */
package org.cyberix.softwlc.pcrf.hazelcast.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.time.OffsetDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import com.hazelcast.config.Config;
import com.hazelcast.config.MapStoreConfig;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;
import com.hazelcast.query.SqlPredicate;
import org.cyberix.softwlc.TestDb;
import org.cyberix.softwlc.pcrf.vertx.service.util.ServiceUtils;
import org.junit.Test;

public class UserSessionStoreTest {
    /**
     * Compared through toInstant, so only the instant has to survive storage, not the offset.
     */
    private static final OffsetDateTime START = OffsetDateTime.parse("2024-05-01T10:00:00Z");

    /**
     * setAll takes input octets first, output octets second and output packets lost last, as the
     * assertions read them: counters(200) gives 200, 201 and 6.
     */
    private static UserSessionL2 counters(long octets) {
        UserSessionL2 l2 = new UserSessionL2();
        l2.setAll(octets, octets + 1, 2L, 3L, 4L, 5L, 6L);
        return l2;
    }

    /**
     * The two interfaces, ge0 at ten times and ge1 at twenty times octets, give each stored
     * session two l2_sessions rows.
     */
    private static UserSessionValue session(long octets) {
        UserSessionValue value = new UserSessionValue("alice", "users.root", "ge0");
        value.setAuthStatus(2);
        value.setMac("aa:bb:cc:dd:ee:ff");
        value.setStartDate(START);
        value.setSessionTimeout(3600L);
        value.setAdvertising(1);
        value.setApSessionBytes(counters(octets));
        Map<String, UserSessionL2> l2 = new HashMap<>();
        l2.put("ge0", counters(octets * 10));
        l2.put("ge1", counters(octets * 20));
        value.setL2interfaceSession(l2);
        return value;
    }

    @Test
    public void storesSessionWithCountersLoadsItBackAndDeletesIt() throws Exception {
        TestDb db = new TestDb("pcrf");
        UserSessionStore store = db.init(new UserSessionStore(), "sql.pcrf");
        SessionKey key = new SessionKey("10.0.0.1", "1", "s1");

        SessionKey other = new SessionKey("10.0.0.1", "1", "s2");
        store.store(key, session(100));
        store.store(other, session(300));
        // stored again unchanged, and with new counters: the l2 rows must follow their session
        store.store(other, session(300));
        // The later write wins: ge0 output octets read 200*10+1 = 2001 and ge1 input octets read
        // 200*20 = 4000.
        store.store(key, session(200));
        UserSessionValue loaded = store.load(key);

        assertEquals("alice", loaded.getName());
        assertEquals("users.root", loaded.getDomain());
        assertEquals(Integer.valueOf(2), loaded.getAuthStatus());
        assertEquals(Integer.valueOf(1), loaded.getAdvertising());
        assertEquals(START.toInstant(), loaded.getStartDate().toInstant());
        assertEquals(200, loaded.getApSessionBytes().getInputoctets());
        assertEquals(6, loaded.getApSessionBytes().getOutputpacketlost());
        assertEquals(2001, loaded.getL2interfaceSession().get("ge0").getOutputoctets());
        assertEquals(4000, loaded.getL2interfaceSession().get("ge1").getInputoctets());
        // Two sessions and four l2 rows after four stores show that storing an existing key
        // replaces its rows rather than adding to them.
        assertEquals(2L, db.value("SELECT count(*) FROM sessions"));
        assertEquals(4L, db.value("SELECT count(*) FROM l2_sessions"));

        store.delete(key);
        assertNull(store.load(key));
        // Deleting one session removes its two l2 rows and leaves the other session's two.
        assertEquals(2L, db.value("SELECT count(*) FROM l2_sessions"));
    }

    /** A failed read or write is thrown to the map, not taken for a missing session or a done write */
    @Test
    public void databaseFailuresReachTheMap() throws Exception {
        TestDb db = new TestDb("pcrf");
        UserSessionStore store = db.init(new UserSessionStore(), "sql.pcrf");
        SessionKey key = new SessionKey("10.0.0.1", "1", "s1");
        store.store(key, session(100));
        // The session row still exists, but its l2 rows can no longer be read or written.
        db.exec("DROP TABLE l2_sessions");

        assertThrows(IllegalStateException.class, () -> store.load(key));
        assertThrows(IllegalStateException.class, () -> store.store(key, session(200)));
        assertThrows(IllegalStateException.class, () -> store.storeAll(Map.of(key, session(200))));
    }

    @Test
    public void sessionsMapWritesThroughLoadsAfterEvictionAndIsQueriedByUser() throws Exception {
        TestDb db = new TestDb("pcrf");
        Config config = new Config().setProperty("hazelcast.phone.home.enabled", "false");
        config.getNetworkConfig().getJoin().getMulticastConfig().setEnabled(false);
        config.getNetworkConfig().getInterfaces().setEnabled(true).addInterface("127.0.0.1");
        config.getMapConfig("sessions").setMapStoreConfig(new MapStoreConfig()
                .setClassName(UserSessionStore.class.getName()).setProperties(db.loaderProperties("sql.pcrf")));
        HazelcastInstance hazelcast = Hazelcast.newHazelcastInstance(config);
        try {
            IMap<SessionKey, UserSessionValue> sessions = hazelcast.getMap("sessions");
            SessionKey key = new SessionKey("10.0.0.1", "1", "s1");
            sessions.set(key, session(100));
            // The rows exist as soon as set returns, so the write reaches the database before the
            // call completes.
            assertEquals(2L, db.value("SELECT count(*) FROM l2_sessions"));

            // Evict drops the entry from memory only, so get has to call the store's load to
            // return it.
            sessions.evict(key);
            assertEquals(1000, sessions.get(key).getL2interfaceSession().get("ge0").getInputoctets());
            String byUser = ServiceUtils.Companion.getSqlPredicateF("alice", "users.root");
            assertEquals(Set.of(key), sessions.keySet(new SqlPredicate(byUser)));
        } finally {
            // In finally so the member stops even after a failed assertion.
            hazelcast.shutdown();
        }
    }
}
