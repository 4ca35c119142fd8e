/*
 * Updates an existing session in the shared Hazelcast session map from JSON requests on the event
 * bus. Each request is checked for the session key fields and a non-empty args object, then the
 * stored value is fetched asynchronously. userCallback turns the Hazelcast result into a Vert.x
 * future. On success the args are applied, the value is written back and a success code is
 * replied, while any failure gets a failure reply.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle.open_session_verticle

import com.hazelcast.core.ExecutionCallback
import com.hazelcast.core.Hazelcast
import com.hazelcast.core.IMap

import io.vertx.core.Future
import io.vertx.core.json.JsonObject
import io.vertx.core.logging.Logger
import io.vertx.core.logging.LoggerFactory
import io.vertx.rxjava.core.AbstractVerticle
import io.vertx.rxjava.core.eventbus.Message

import java.util.concurrent.TimeUnit

import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools
import org.cyberix.softwlc.pcrf.common.database.PcrfDatabase
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode
import org.cyberix.softwlc.pcrf.hazelcast.user.SessionKey
import org.cyberix.softwlc.pcrf.hazelcast.user.UserSessionValue

class UpdateSessionVerticle : AbstractVerticle() {
    private lateinit var logger: Logger

    private lateinit var userMap: IMap<SessionKey, UserSessionValue>

    override fun start(startFuture: Future<Void>?) {
        logger = LoggerFactory.getLogger(UpdateSessionVerticle::class.java)
        userMap = Hazelcast.getAllHazelcastInstances().iterator().next()
                .getMap(PcrfDatabase.sessions.name)
        // startFuture completes only after the consumer's registration finishes, and fails with
        // its error otherwise.
        vertx.eventBus().consumer<JsonObject>("update.session.verticle", { execute(it) })
                .rxCompletionHandler()
                .subscribe({
                    logger.error("Started. Version: {${this.javaClass.`package`.implementationVersion}}")
                    startFuture?.complete()
                }, {
                    startFuture?.fail(it)
                })
    }

    private fun validate(json: JsonObject): Boolean {
        val nasIp: String? = json.getString(JsonMsgLabel.nas_ip.name)
        // A missing vrf falls back to "1", the same default UpdateSchema.create uses, so both
        // build the same key.
        val vrf: String? = json.getString(JsonMsgLabel.vrf.name, "1")
        val session: String? = json.getString(JsonMsgLabel.session.name)
        val set: JsonObject? = json.getJsonObject(JsonMsgLabel.args.name)
        // An args object that is present but empty also fails, since there would be nothing to
        // apply.
        return (nasIp != null)
                && (vrf != null)
                && (session != null)
                && (set != null)
                && (!set.isEmpty)
    }

    private fun execute(message: Message<JsonObject>) {
        val request: JsonObject = message.body()
        if (validate(request) ) {
            val schema: UpdateSchema = UpdateSchema.create(request)
            val key = schema.sessionKey
            val future = io.vertx.rxjava.core.Future.future<UserSessionValue>()
            userMap.getAsync(key)
                    .andThen(userCallback(future))
            future.rxSetHandler()
                    .subscribe({ session ->
                        session.setFromJson(schema.set, logger)
                        // putTransient stores the entry without calling any configured MapStore.
                        userMap.putTransient(key, session, 0, TimeUnit.SECONDS)
                        PcrfJsonTools.replyRxOk(message, PcrfErrorCode.success)
                    }, {
                        // Both a failed lookup and a missing session end here, and both are
                        // answered with the mysqlStorageError code.
                        logger.error("error by key $key")
                        PcrfJsonTools.replyRxFail(PcrfErrorCode.mysqlStorageError, message, it, logger)
                    })
        } else {
            PcrfJsonTools.replyRxFail(PcrfErrorCode.incompletePacket, message, null, logger, "nas_ip, vrf, session or args")
        }
    }

    private fun userCallback(future: io.vertx.rxjava.core.Future<UserSessionValue>) =
            object : ExecutionCallback<UserSessionValue> {
                override fun onFailure(t: Throwable?) {
                    future.fail("can't get user from Map")
                    logger.error("can't get user from map ${t?.cause?.message}")
                }

                override fun onResponse(response: UserSessionValue?) {
                    // A missing key yields a null response, and this type check turns it into a
                    // failure instead of passing on a null session.
                    if (response is UserSessionValue) {
                        future.complete(response)
                    } else {
                        future.fail("Session not found by key")
                        logger.error("Session not found")
                    }
                }
            }

    /**
     * Holds the request fields, and create must run only after validate, because the constructor
     * takes non-null values.
     */
    private class UpdateSchema(val nasIp: String, val vrf: String, val session: String, val set: JsonObject) {
        val sessionKey: SessionKey
            get() = SessionKey(nasIp, vrf, session)

        companion object {
            fun create(json: JsonObject): UpdateSchema =
                    UpdateSchema(
                            json.getString(JsonMsgLabel.nas_ip.name),
                            json.getString(JsonMsgLabel.vrf.name, "1"),
                            json.getString(JsonMsgLabel.session.name),
                            json.getJsonObject(JsonMsgLabel.args.name)
                    )
        }

    }
}
