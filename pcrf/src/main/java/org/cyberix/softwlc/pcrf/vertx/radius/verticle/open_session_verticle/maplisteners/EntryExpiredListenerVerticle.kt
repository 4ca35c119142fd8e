/*
 * Closes sessions that expire from the cluster sessions map. Start registers an expiry listener on
 * the sessions map of the first Hazelcast instance. Each expired entry is sent to the accounting
 * store verticle as a storeExpiredSession command. After the reply, the value is marked stopped,
 * Kafka is notified and the key is deleted on a worker thread.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle.open_session_verticle.maplisteners

import com.hazelcast.core.EntryEvent
import com.hazelcast.core.Hazelcast
import com.hazelcast.core.IMap
import com.hazelcast.map.listener.EntryExpiredListener
import io.vertx.core.AsyncResult
import io.vertx.core.Future
import io.vertx.core.Handler
import io.vertx.rxjava.core.eventbus.Message
import io.vertx.core.json.JsonObject
import io.vertx.core.logging.Logger
import io.vertx.core.logging.LoggerFactory
import io.vertx.rxjava.core.AbstractVerticle
import org.cyberix.softwlc.pcrf.common.PcrfCommand
import org.cyberix.softwlc.pcrf.common.database.PcrfDatabase
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.hazelcast.user.SessionKey
import org.cyberix.softwlc.pcrf.hazelcast.user.UserSessionValue
import org.cyberix.softwlc.pcrf.kafka.KafkaSessionEvent
import org.cyberix.softwlc.pcrf.kafka.VertxKafkaSendExtensions.notifyKafkaIfEnabled
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.OnlyActiveSessionsPredicate

class EntryExpiredListenerVerticle : AbstractVerticle()  {
  private lateinit var logger: Logger
  private lateinit var userMap: IMap<SessionKey, UserSessionValue>

  @Throws(Exception::class)
  override fun start(startFuture: Future<Void>) {
    logger = LoggerFactory.getLogger(EntryExpiredListenerVerticle::class.java)
    // With no running Hazelcast instance, next() throws and start fails before any listener is
    // registered.
    val hazelcast = Hazelcast.getAllHazelcastInstances().iterator().next()
    userMap = hazelcast.getMap(PcrfDatabase.sessions.name)

    // A local listener fires only for keys this member owns, so one member handles each expiry;
    // the trailing true puts values in events, so oldValue is set.
    userMap.addLocalEntryListener(object : EntryExpiredListener<SessionKey, UserSessionValue> {
      override fun entryExpired(e: EntryEvent<SessionKey, UserSessionValue>) {
        val key = e.key
        val expiredValue = e.oldValue

        logger.debug("Stopping expired accepted session {} {}", key, expiredValue)
        expiredValue.connectInfoStop = "pcrf expired"
        val message = JsonObject()
        message.put(JsonMsgLabel.command.name, PcrfCommand.storeExpiredSession.name)
        // Value fields merge over key fields that have the same name, and acct_status, put last,
        // overrides both.
        message.mergeIn( JsonObject(key?.toMap()) )
        message.mergeIn( JsonObject(expiredValue.toMap()) )
        message.put(JsonMsgLabel.acct_status.name, 2)

        // The reply handler runs on failure as well as success, so the Kafka notice and the map
        // delete still go ahead when the store fails.
        vertx.eventBus().send("acct.db.store.verticle", message, Handler<AsyncResult<Message<Any>>>{ res ->
          if (res.failed()) {
            logger.error("Failed to close expired session in Mysql {}", key)
          }
          expiredValue.acctStatus = 2

          vertx.notifyKafkaIfEnabled(key, expiredValue, config(),
            KafkaSessionEvent.SESSION_EXPIRED, logger)

          // IMap.delete blocks on a cluster call, so it runs off the event loop.
          vertx.executeBlocking(Handler<io.vertx.rxjava.core.Future<Unit>>{ future ->
            userMap.delete(key)
            future.complete()
          }, Handler<AsyncResult<Unit>>{
            logger.debug("Removed from user session map: $key")
          })
        })
      }
    }, OnlyActiveSessionsPredicate(), true)

    logger.error("Started. Version: {}", javaClass.getPackage().implementationVersion)
    startFuture.complete()
  }
}
