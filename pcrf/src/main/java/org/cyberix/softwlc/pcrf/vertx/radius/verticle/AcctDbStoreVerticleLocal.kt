/*
 * Serves the local event bus address acct.db.store.verticle.local, whose one command, lruSsid,
 * returns every entry of the Hazelcast map mysqlSsid as JSON; other commands fail with
 * unexpectedCommand. As in AcctDbStoreVerticleCmd, start binds the map from the first Hazelcast
 * instance before it registers the consumer, and deployment completes only when that registration
 * succeeds. It uses the RxJava variants of the Vert.x verticle and Message types.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle

import com.hazelcast.core.Hazelcast
import com.hazelcast.core.HazelcastInstance
import com.hazelcast.core.IMap
import io.vertx.core.AsyncResult
import io.vertx.core.Future
import io.vertx.core.json.JsonArray
import io.vertx.core.json.JsonObject
import io.vertx.core.logging.LoggerFactory
import io.vertx.rxjava.core.AbstractVerticle
import io.vertx.rxjava.core.eventbus.Message
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools
import org.cyberix.softwlc.pcrf.common.PcrfCommand
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode
import org.cyberix.softwlc.pcrf.hazelcast.wireless.SsidKey
import org.cyberix.softwlc.pcrf.hazelcast.wireless.SsidValue
import org.cyberix.softwlc.pcrf.tools.JsonCollector

class AcctDbStoreVerticleLocal : AbstractVerticle() {
    private val logger = LoggerFactory.getLogger(AcctDbStoreVerticleLocal::class.java)

    private lateinit var mysqlSsidMap : IMap<SsidKey, SsidValue>

    override fun start(startFuture: Future<Void>) {
        val hazelcast: HazelcastInstance = Hazelcast.getAllHazelcastInstances().iterator().next()
        mysqlSsidMap =  hazelcast.getMap("mysqlSsid")

        val bus = vertx.eventBus()
        // localConsumer receives only messages sent within this Vert.x instance, not messages from
        // other cluster nodes.
        val consumer = bus.localConsumer<JsonObject>("acct.db.store.verticle.local") { message: Message<JsonObject> ->
            processLocal(message)
        }
        consumer.completionHandler { e: AsyncResult<Void?> ->
            if (e.succeeded()) {
                logger.error("Started. Version: {}", javaClass.getPackage().implementationVersion)
                startFuture.complete()
            } else {
                logger.error("Error while open consumer {}", e.cause(), "acct.db.store.verticle.local")
                startFuture.fail(e.cause())
            }
        }
    }

    private fun processLocal(message: Message<JsonObject>) {
        val request = message.body()
        val commandStr = request.getString(JsonMsgLabel.command.name)

        if (commandStr == PcrfCommand.lruSsid.name)
            getLruSsid(message)
        else {
            val reply = JsonObject()
            PcrfJsonTools.appendStatus(reply, PcrfErrorCode.unexpectedCommand, commandStr, "acct.db.store.verticle.local")
            logger.error(reply.encodePrettily())
            message.fail(PcrfErrorCode.unexpectedCommand.getCode(), reply.encode())
        }
    }

    private fun getLruSsid(message: Message<JsonObject>) {
        try {
            val reply = JsonObject()
            PcrfJsonTools.appendStatus(reply, PcrfErrorCode.success)

            // The whole map is read: each entry becomes the JSON that SsidValue.toKeyJson builds
            // from its key, and JsonCollector gathers these into one array, so an empty map gives
            // amount 0 and an empty data array.
            val array = mysqlSsidMap.entries.stream()
                    .map<Any>{ entry: MutableMap.MutableEntry<SsidKey, SsidValue> -> entry.value.toKeyJson(entry.key) }
                    .collect(JsonCollector())
            // amount equals the number of collected items, e.g. three map entries give amount 3
            // and three objects in data.
            reply.put(JsonMsgLabel.amount.name, array.size())
                    .put(JsonMsgLabel.data.name, array)
            message.reply(reply)
        } catch (exc: Exception) {
            logger.error("Error", exc)
            // Any exception, including one from reading the map, fails the message with code 1 and
            // the exception text rather than the status JSON used for unexpected commands.
            message.fail(1, exc.message)
        }
    }
}
