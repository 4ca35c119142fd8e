/*
 * A timer-driven sweep that deletes finished or abandoned sessions from the shared Hazelcast
 * sessions map and publishes a close event for each one. start must run first: it sets the two
 * lateinit fields that the timer callback reads, then schedules the timer. On each tick,
 * closeSessions moves the Hazelcast work onto a worker thread, picks the matching keys on this
 * member only, removes them one by one and reports how many matched.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle

import com.hazelcast.core.Hazelcast
import com.hazelcast.core.IMap
import com.hazelcast.query.Predicate
import io.vertx.core.Future
import io.vertx.core.logging.Logger
import io.vertx.core.logging.LoggerFactory
import io.vertx.rxjava.core.AbstractVerticle
import java.time.OffsetDateTime
import org.cyberix.softwlc.hazelcast.radius.SessionAuthState
import org.cyberix.softwlc.pcrf.common.PcrfConst
import org.cyberix.softwlc.pcrf.common.database.PcrfDatabase
import org.cyberix.softwlc.pcrf.hazelcast.user.SessionKey
import org.cyberix.softwlc.pcrf.hazelcast.user.UserSessionValue
import org.cyberix.softwlc.pcrf.kafka.KafkaSessionEvent
import org.cyberix.softwlc.pcrf.kafka.VertxKafkaSendExtensions.notifyKafkaIfEnabled

/**
 * Every session.storage session.check.period.s removes from the sessions map (and so from the
 * sessions table) the sessions this member owns that are closed (stopped) or were never accepted
 * and have had no activity for unauth.store.time.s, and tells Kafka SESSION_CLOSED.
 */
class CloseSessionVerticle : AbstractVerticle() {
    /**
     * Assigned in start before the timer is scheduled, so the periodic callback never sees them
     * uninitialised.
     */
    private lateinit var logger: Logger
    private lateinit var userMap: IMap<SessionKey, UserSessionValue>

    override fun start(startFuture: Future<Void>) {
        logger = LoggerFactory.getLogger(CloseSessionVerticle::class.java)
        // Uses the first Hazelcast instance running in this JVM; iterator().next() throws
        // NoSuchElementException if none is running yet.
        userMap = Hazelcast.getAllHazelcastInstances().iterator().next().getMap(PcrfDatabase.sessions.name)
        val session = config().getJsonObject(PcrfConst.SESSION_STORAGE, PcrfConst.SESSION_STORAGE_DEFAULT)
        val period = session.getLong(PcrfConst.SESSION_CHECK_PERIOD_S, PcrfConst.SESSION_CHECK_PERIOD_S_DEFAULT)
        // Both settings are in seconds; unauthStoreTime is read once here, and each tick then
        // computes its own border from it.
        val unauthStoreTime = session.getLong(PcrfConst.UNAUTH_STORE_TIME_S, PcrfConst.UNAUTH_STORE_TIME_S_DEFAULT.toLong())
        // setPeriodic takes milliseconds, so the seconds value is scaled by PcrfConst.MS.
        vertx.setPeriodic(period * PcrfConst.MS) { closeSessions(unauthStoreTime) }
        logger.error("Started. Version: {${javaClass.`package`.implementationVersion}}")
        startFuture.complete()
    }

    private fun closeSessions(unauthStoreTime: Long) {
        // Blocking Hazelcast calls run off the event loop; ordered is false, so a slow sweep does
        // not hold back the next tick's sweep on the worker pool.
        vertx.executeBlocking<Int>({ future ->
            val keys = userMap.localKeySet(ClosedSessionsPredicate(OffsetDateTime.now().minusSeconds(unauthStoreTime)))
            // remove returns null if the entry is already gone, and then no Kafka event is sent
            // for that key.
            keys.forEach { key ->
                userMap.remove(key)?.let { vertx.notifyKafkaIfEnabled(key, it, config(), KafkaSessionEvent.SESSION_CLOSED, logger) }
            }
            // The logged count is the number of keys matched, including any whose remove returned
            // null.
            future.complete(keys.size)
        }, false, { res ->
            if (res.failed()) logger.error("Failed to close sessions", res.cause())
            else logger.debug("Closed {} sessions", res.result())
        })
    }

    /**
     * Stopped sessions, and sessions not accepted whose last activity (or start) is before border.
     */
    private class ClosedSessionsPredicate(private val border: OffsetDateTime) : Predicate<SessionKey, UserSessionValue> {
        override fun apply(entry: MutableMap.MutableEntry<SessionKey, UserSessionValue>): Boolean {
            val value = entry.value
            // The age of a session falls back from lastActivity to startDate to authDate.
            val last = value.lastActivity ?: value.startDate ?: value.authDate
            // acct_status 2 is removed whatever the auth state. An unaccepted session with no date
            // at all is removed on the first tick. One last active at 11:50 with border 11:55 is
            // removed.
            return value.acctStatus == 2 ||
                    (value.authStatus != SessionAuthState.ACCEPTED.number && (last == null || last.isBefore(border)))
        }
    }
}
