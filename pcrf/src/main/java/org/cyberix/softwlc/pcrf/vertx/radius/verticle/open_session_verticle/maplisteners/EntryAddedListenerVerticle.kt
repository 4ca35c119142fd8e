/*
 * Reports sessions newly added to the Hazelcast session map to Kafka, when the verticle config
 * enables it. On start, a listener is registered on the map. It hears only entries held by this
 * member and only those that pass a filter requiring a name, a domain and a called station id.
 * Each matching add event passes its key and value to notifyKafkaIfEnabled as a SESSION_ADDED
 * event.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle.open_session_verticle.maplisteners

import com.hazelcast.core.EntryEvent
import com.hazelcast.core.Hazelcast
import com.hazelcast.core.IMap
import com.hazelcast.map.listener.EntryAddedListener
import com.hazelcast.query.Predicate

import io.vertx.core.Future
import io.vertx.core.logging.Logger
import io.vertx.core.logging.LoggerFactory
import io.vertx.rxjava.core.AbstractVerticle

import org.cyberix.softwlc.pcrf.common.database.PcrfDatabase
import org.cyberix.softwlc.pcrf.hazelcast.user.SessionKey
import org.cyberix.softwlc.pcrf.hazelcast.user.UserSessionValue
import org.cyberix.softwlc.pcrf.kafka.KafkaSessionEvent
import org.cyberix.softwlc.pcrf.kafka.VertxKafkaSendExtensions.notifyKafkaIfEnabled

class EntryAddedListenerVerticle : AbstractVerticle() {
    private lateinit var logger: Logger

    private lateinit var userMap: IMap<SessionKey, UserSessionValue>

    override fun start(startFuture: Future<Void>) {
        logger = LoggerFactory.getLogger(EntryAddedListenerVerticle::class.java)
        userMap = Hazelcast.getAllHazelcastInstances().iterator().next()
                .getMap(PcrfDatabase.sessions.name)
        // A local listener fires only for entries owned by this member, so a cluster running this
        // verticle on each member does not report the same add several times.
        userMap.addLocalEntryListener(object : EntryAddedListener<SessionKey, UserSessionValue> {
            override fun entryAdded(event: EntryEvent<SessionKey, UserSessionValue>) {
                val key = event.key
                // event.value is filled because the listener is registered with includeValue set
                // to true.
                val addedValue = event.value
                vertx.notifyKafkaIfEnabled(key, addedValue, config(), KafkaSessionEvent.SESSION_ADDED, logger)
            }
        }, object : Predicate<SessionKey, UserSessionValue> {
            override fun apply(it: MutableMap.MutableEntry<SessionKey, UserSessionValue>) =
                    getNotNullFieldsPredicate(it.value)
        }, true)
        logger.error("Started. Version: {}", this.javaClass.`package`.implementationVersion)
        startFuture.complete()
    }

    // Only sessions with a name, a domain and a called station id are reported
    private fun getNotNullFieldsPredicate(usv: UserSessionValue): Boolean
            = !usv.name.isNullOrEmpty()
            && !usv.domain.isNullOrEmpty()
            && !usv.calledStationId.isNullOrEmpty()
}
