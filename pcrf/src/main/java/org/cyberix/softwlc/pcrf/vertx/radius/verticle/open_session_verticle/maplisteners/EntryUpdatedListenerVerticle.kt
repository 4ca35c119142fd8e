/*
 * Publishes a Kafka SESSION_UPDATED event when a session in the cluster sessions map first gains a
 * user name. Start attaches an update listener to the sessions map of the first Hazelcast
 * instance. Hazelcast filters events through the nested predicate, and the listener then compares
 * the old and new values.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle.open_session_verticle.maplisteners

import com.hazelcast.core.EntryEvent
import com.hazelcast.core.Hazelcast
import com.hazelcast.core.IMap
import com.hazelcast.map.listener.EntryUpdatedListener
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

class EntryUpdatedListenerVerticle : AbstractVerticle()  {
  private lateinit var logger: Logger
  private lateinit var userMap: IMap<SessionKey, UserSessionValue>

  @Throws(Exception::class)
  override fun start(startFuture: Future<Void>) {
    logger = LoggerFactory.getLogger(EntryUpdatedListenerVerticle::class.java)
    val hazelcast = Hazelcast.getAllHazelcastInstances().iterator().next()
    userMap = hazelcast.getMap(PcrfDatabase.sessions.name)

    // As a local listener it gets only updates to keys this member owns; true puts both old and
    // new values in each event.
    userMap.addLocalEntryListener(object : EntryUpdatedListener<SessionKey, UserSessionValue> {
      override fun entryUpdated(e: EntryEvent<SessionKey, UserSessionValue>) {
        val key = e.key
        val old = e.oldValue
        val value = e.value

        if (isUsernameUpdatedFromNull(old, value)) {
          vertx.notifyKafkaIfEnabled(key, value, config(),
            KafkaSessionEvent.SESSION_UPDATED, logger)
        }
      }
    }, SessionNameAndDomainPredicate, true)

    logger.error("Started. Version: {}", javaClass.getPackage().implementationVersion)
    startFuture.complete()
  }

  /**
   * Only a change from null to non-null counts: an old name of null and a new name "a" notifies,
   * while an old empty name or a rename does not.
   */
  private fun isUsernameUpdatedFromNull(old: UserSessionValue, value: UserSessionValue) = old.name == null && value.name != null

  /**
   * Passes entries whose value has both name and domain non-null and non-empty, so a name set
   * while the domain is still empty raises no event, and a later domain update finds the old name
   * already set.
   */
  private object SessionNameAndDomainPredicate: Predicate<SessionKey, UserSessionValue> {
    override fun apply(it: MutableMap.MutableEntry<SessionKey, UserSessionValue>): Boolean {
      val value = it.value
      return !value.name.isNullOrEmpty() && !value.domain.isNullOrEmpty()
    }
  }
}
