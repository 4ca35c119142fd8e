/*
 * Registers two event-bus consumers and reports the verticle as started only when both are
 * registered. Each handler parses the command with PcrfCommand.valueOf, checks the mandatory
 * fields and hands the work to the ShaperCached instance given to the constructor. Cluster-wide
 * evictions go through evict, which runs them off the event loop and replies with a count. Local
 * commands answer straight from the cache. Bad input gets either a failure reply from
 * PcrfJsonTools or message.fail with a PcrfErrorCode code.
 */
package org.cyberix.softwlc.pcrf.vertx.shaper;

import io.vertx.core.CompositeFuture;
import io.vertx.core.Future;
import io.vertx.core.json.JsonObject;
import io.vertx.core.logging.Logger;
import io.vertx.core.logging.LoggerFactory;
import io.vertx.rxjava.core.AbstractVerticle;
import io.vertx.rxjava.core.eventbus.Message;

import java.util.function.Supplier;

import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools;
import org.cyberix.softwlc.pcrf.common.PcrfCommand;
import org.cyberix.softwlc.pcrf.common.PcrfConst;
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel;
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode;

/**
 * Shaper and SSID changes from the REST API (shaper.verticle.json): the shapers they touch are
 * evicted, in the whole cluster, so they are loaded again on next use. The node-local commands
 * (shaper.verticle.local) read a shaper or drop it from this node's cache.
 */
public class ShaperCommandVerticle extends AbstractVerticle {

    private final ShaperCached shaperCached;
    private Logger logger;

    public ShaperCommandVerticle(ShaperCached shaperCached) {
        this.shaperCached = shaperCached;
    }

    @Override
    public void start(Future<Void> startFuture) {
        logger = LoggerFactory.getLogger(ShaperCommandVerticle.class);

        Future<Void> f1 = Future.future();
        // consumer listens on the address across the cluster, while the local commands below use
        // localConsumer and reach only this node's verticle.
        vertx.eventBus().consumer(PcrfConst.SHAPER_VERTICLE_JSON, this::processJson)
                .completionHandler(f1.completer());
        Future<Void> f2 = Future.future();
        vertx.eventBus().localConsumer(PcrfConst.SHAPER_VERTICLE_LOCAL, this::processLocal)
                .completionHandler(f2.completer());

        // CompositeFuture.all fails as soon as either registration fails, and failing startFuture
        // makes the deployment fail.
        CompositeFuture.all(f1, f2).setHandler(r -> {
            if (r.succeeded()) {
                logger.error("Started. Version: {}", getClass().getPackage().getImplementationVersion());
                startFuture.complete();
            } else {
                logger.error("Error while open consumers of {}", r.cause(), PcrfConst.SHAPER_VERTICLE);
                startFuture.fail(r.cause());
            }
        });
    }

    private void processJson(Message<JsonObject> message) {
        JsonObject request = message.body();
        String commandStr = request.getString(JsonMsgLabel.command.name());
        // Read before the switch because ssidChanged uses it too: there an absent or empty
        // ap_domain selects the SSID-wide eviction.
        String apDomain = request.getString(JsonMsgLabel.ap_domain.name());
        try {
            // valueOf throws IllegalArgumentException for a name that is no PcrfCommand, and
            // NullPointerException when the command field is absent; the catch below answers both
            // with unknownCommand.
            PcrfCommand command = PcrfCommand.valueOf(commandStr);
            switch (command) {
            case shaperChanged:
            case shaperInserted:
            case shaperDeleted:
                // a shaper of a domain is part of the merged shapers of all domains below it
                if (isMissing(message, JsonMsgLabel.ap_domain)) {
                    return;
                }
                // With ap_domain "corp", evictTree evicts "corp" and "office.corp" but not
                // "mycorp", because a lower domain must end with a dot followed by the name.
                evict(message, () -> shaperCached.evictTree(apDomain));
                break;
            case ssidChanged:
                if (isMissing(message, JsonMsgLabel.ssid_name) || isMissing(message, JsonMsgLabel.ssid_domain)) {
                    return;
                }
                String ssidName = request.getString(JsonMsgLabel.ssid_name.name());
                String ssidDomain = request.getString(JsonMsgLabel.ssid_domain.name());
                // With an AP domain, only that subtree is evicted. Without one, every shaper in
                // the cluster map is tested for an entry with this SSID name and domain.
                evict(message, () -> apDomain == null || apDomain.isEmpty()
                        ? shaperCached.evictSsid(ssidName, ssidDomain)
                        : shaperCached.evictTree(apDomain));
                break;
            default:
                // Reached by a valid command sent to the wrong address, such as shaperGet sent
                // here; the sender gets a failure, not a reply.
                unexpected(message, command, PcrfConst.SHAPER_VERTICLE_JSON);
                break;
            }
        } catch (IllegalArgumentException | NullPointerException ie) {
            unknown(message, commandStr, ie);
        }
    }

    private void processLocal(Message<JsonObject> message) {
        JsonObject request = message.body();
        String commandStr = request.getString(JsonMsgLabel.command.name());
        String name = request.getString(JsonMsgLabel.name.name());
        try {
            PcrfCommand command = PcrfCommand.valueOf(commandStr);
            switch (command) {
            case shaperGet:
                if (isMissing(message, JsonMsgLabel.name)) {
                    return;
                }
                // A failed lookup is answered as internalServerError with its cause, a null result
                // as shaperNotFound naming the domain, and a hit with the shaper JSON under data.
                shaperCached.get(name).setHandler(r -> {
                    if (r.failed()) {
                        PcrfJsonTools.replyRxFail(PcrfErrorCode.internalServerError, message, r.cause(), logger,
                                r.cause().getMessage());
                    } else if (r.result() == null) {
                        PcrfJsonTools.replyRxFail(PcrfErrorCode.shaperNotFound, message, null, logger, name);
                    } else {
                        JsonObject reply = PcrfJsonTools.toJsonObject(PcrfErrorCode.success);
                        reply.put(JsonMsgLabel.data.name(), ShaperCached.toJson(r.result()));
                        message.reply(reply);
                    }
                });
                break;
            case shaperEvictLocal:
                if (isMissing(message, JsonMsgLabel.name)) {
                    return;
                }
                // Only this node's cache is touched, so the next get here reloads the entry from
                // the Hazelcast map; the reply is success whether or not the domain was cached.
                logger.debug("Shaper {} {}", name, shaperCached.evictLocal(name) ? "evicted" : "not cached");
                PcrfJsonTools.replyRxOk(message, PcrfErrorCode.success);
                break;
            default:
                unexpected(message, command, PcrfConst.SHAPER_VERTICLE_LOCAL);
                break;
            }
        } catch (IllegalArgumentException | NullPointerException ie) {
            unknown(message, commandStr, ie);
        }
    }

    /**
     * Runs the blocking eviction off the event loop and replies success with the number evicted
     */
    private void evict(Message<JsonObject> message, Supplier<Integer> eviction) {
        // evictTree and evictSsid block on cluster-wide reads, so they run off the event loop; an
        // exception thrown by the supplier fails the Single and reaches the error branch.
        vertx.<Integer>rxExecuteBlocking(f -> f.complete(eviction.get()))
                .subscribe(evicted -> {
                    JsonObject reply = PcrfJsonTools.toJsonObject(PcrfErrorCode.success);
                    // amount counts entries evicted from the Hazelcast map, not removals from this
                    // node's cache.
                    reply.put(JsonMsgLabel.amount.name(), evicted);
                    message.reply(reply);
                }, t -> PcrfJsonTools.replyRxFail(PcrfErrorCode.internalServerError, message, t, logger,
                        t.getMessage()));
    }

    private boolean isMissing(Message<JsonObject> message, JsonMsgLabel label) {
        String value = message.body().getString(label.name());
        // An empty string counts as missing; the failure reply is sent here, so callers only
        // return.
        if (value == null || value.isEmpty()) {
            PcrfJsonTools.replyRxFail(PcrfErrorCode.mandatoryParamNotFound, message, null, logger, label.name());
            return true;
        }
        return false;
    }

    private void unexpected(Message<JsonObject> message, PcrfCommand command, String address) {
        JsonObject reply = PcrfJsonTools.toJsonObject(PcrfErrorCode.unexpectedCommand, command.name(), address);
        logger.error(reply.encodePrettily());
        message.fail(PcrfErrorCode.unexpectedCommand.getCode(), reply.encode());
    }

    private void unknown(Message<JsonObject> message, String commandStr, Exception e) {
        PcrfErrorCode err = PcrfErrorCode.unknownCommand;
        String errs = err.getMsg(null, commandStr);
        logger.error(errs, e);
        message.fail(err.getCode(), errs);
    }
}
