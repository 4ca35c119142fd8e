/*
 * Listens on the non-local event bus address acct.db.store.verticle.cmd and handles one command,
 * evictSsid, which evicts entries from the Hazelcast map mysqlSsid; any other command gets an
 * unexpectedCommand failure. start binds the map before it registers the consumer, so
 * processMessage and evictSsid can rely on the lateinit field. Deployment completes only when the
 * consumer registration succeeds.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle

import com.hazelcast.core.Hazelcast
import com.hazelcast.core.HazelcastInstance
import com.hazelcast.core.IMap
import io.vertx.core.AbstractVerticle
import io.vertx.core.AsyncResult
import io.vertx.core.Future
import io.vertx.core.eventbus.Message
import io.vertx.core.json.JsonObject
import io.vertx.core.logging.LoggerFactory
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools
import org.cyberix.softwlc.pcrf.common.PcrfCommand
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode
import org.cyberix.softwlc.pcrf.hazelcast.wireless.SsidKey
import org.cyberix.softwlc.pcrf.hazelcast.wireless.SsidValue

class AcctDbStoreVerticleCmd : AbstractVerticle() {
    private val logger = LoggerFactory.getLogger(AcctDbStoreVerticleCmd::class.java)

    private lateinit var mysqlSsidMap : IMap<SsidKey, SsidValue>

    override fun start(startFuture: Future<Void>) {
        // Takes whichever Hazelcast instance the iterator returns first; with no instance running
        // in the JVM, next() throws NoSuchElementException.
        val hazelcast: HazelcastInstance = Hazelcast.getAllHazelcastInstances().iterator().next()
        mysqlSsidMap = hazelcast.getMap("mysqlSsid")

        val bus = vertx.eventBus()
        val consumer = bus.consumer("acct.db.store.verticle.cmd") { message: Message<JsonObject> ->
            processMessage(message)
        }
        consumer.completionHandler { e: AsyncResult<Void?> ->
            if (e.succeeded()) {
                logger.error("Started. Version: {}", this.javaClass.getPackage().implementationVersion)
                startFuture.complete()
            } else {
                logger.error("Error while open consumer {}", e.cause(), "acct.db.store.verticle.cmd")
                startFuture.fail(e.cause())
            }
        }
    }

    private fun processMessage(message: Message<JsonObject>) {
        val request = message.body()
        val commandStr = request.getString(JsonMsgLabel.command.name)

         if (commandStr == PcrfCommand.evictSsid.name) {
            evictSsid(message)
         } else {
            val reply = JsonObject()
            PcrfJsonTools.appendStatus(reply, PcrfErrorCode.unexpectedCommand, commandStr, "acct.db.store.verticle.cmd")
            logger.error(reply.encodePrettily())
            message.fail(PcrfErrorCode.unexpectedCommand.getCode(), reply.encode())
         }
    }

    /**
     * Runs block only when both SSID name and domain are present; otherwise it replies
     * mandatoryParamNotFound, so the block never sees nulls and the caller sends no reply of its
     * own.
     */
    private inline fun ifNotNull(message: Message<JsonObject>, ssidName : String?, ssidDomain : String?, block: (String, String) -> Unit) {
        if (ssidName != null && ssidDomain != null)
            block(ssidName, ssidDomain)
        else
            PcrfJsonTools.replyFail(PcrfErrorCode.mandatoryParamNotFound, message, null, logger, "ssidName or ssidDomain not found")

    }

    private fun evictSsid(message: Message<JsonObject>) {
        val bodyJson = message.body()
        val ssidName = bodyJson.getString(JsonMsgLabel.ssid_name.name)
        val ssidDomain = bodyJson.getString(JsonMsgLabel.ssid_domain.name)
        ifNotNull(message, ssidName, ssidDomain) { _ssidN, _ssidD ->
            try {
                // With ap_domain present, exactly one key (name, domain, apDomain) is evicted;
                // without it, every entry whose key has the same ssid and domain is evicted,
                // whatever its AP domain, e.g. guest/root with no ap_domain evicts both
                // guest/root/a and guest/root/b.
                bodyJson.getString(JsonMsgLabel.ap_domain.name)?.also { apDomain ->
                    mysqlSsidMap.evict(SsidKey(_ssidN, _ssidD, apDomain))
                } ?: mysqlSsidMap.entries
                        .filter { it.key.domain == _ssidD && it.key.ssid == _ssidN }
                        .forEach { mysqlSsidMap.evict(it.key) }

                // Reached only if no eviction threw; an exception skips this reply and the catch
                // answers unknownInternalServerError instead.
                PcrfJsonTools.replyOk(message, PcrfErrorCode.success)
            } catch (exc: Exception) {
                logger.error("Error", exc)
                PcrfJsonTools.replyFail(PcrfErrorCode.unknownInternalServerError, message, exc, logger, exc.message)
            }
        }
    }
}
