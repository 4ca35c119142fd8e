/*
 * Forwards RADIUS requests received on the event bus to a main AAA server and replies with its
 * response, or with a locally built reject when proxying fails. Startup reads the AAA settings and
 * obtains two shared-data counters. It then registers the local "proxy.verticle" consumer and,
 * when cluster.enable is set, first a per-node consumer as well. Local requests carrying a NAS IP
 * header record that NAS against this node's address in a Hazelcast map. Both consumers end in
 * processMessage, which opens a fresh client per request and replies after closing it.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle;

import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;

import io.vertx.core.CompositeFuture;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.eventbus.Message;
import io.vertx.core.logging.Logger;
import io.vertx.core.logging.LoggerFactory;
import io.vertx.core.shareddata.Counter;
import io.vertx.ext.radius.client.impl.RadiusClientAsync;

import java.util.concurrent.atomic.AtomicBoolean;

import net.jradius.packet.RadiusRequest;
import net.jradius.packet.RadiusResponse;

import org.cyberix.softwlc.pcrf.common.PcrfConst;
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel;
import org.cyberix.softwlc.pcrf.vertx.radius.VertxRadiusC;

public class ProxyVerticle extends RadiusVerticle {
    public static final String ERRORS_COUNTER = "proxy.errors";
    public static final String PASSED_COUNTER = "proxy.passed";
    /**
     * Static and shared by every instance in the JVM, so the "unavailable" and "okay" log lines
     * are written once per change of state, not once per request.
     */
    private static final AtomicBoolean DISCONNECTED = new AtomicBoolean();

    public final static String SOURCE_IP_NODE_ID_MAP = "sourceIpNodeIdMap";

    private Logger logger;
    private String aaaHost;
    private String aaaSecret;
    private int aaaAuthPort;
    private int aaaAcctPort;
    private int aaaAttempts;
    private int aaaTimeout;
    private Counter errorsCounter;
    private Counter passedCounter;
    /**
     * Set once in the constructor and used to build the node-specific consumer address.
     */
    private final String clusterNodeId;
    private String clusterProxyName;

    private boolean clusterEnabled;
    private IMap<String, String> sourceIpNodeIdMap;

    public ProxyVerticle(String clusterNodeId) {
        this.clusterNodeId = clusterNodeId;
    }

    @Override
    public void start(Future<Void> startFuture) {
        logger = LoggerFactory.getLogger(ProxyVerticle.class);
        HazelcastInstance hazelcast = Hazelcast.getAllHazelcastInstances().iterator().next();
        aaaHost = config().getString("aaa.host");
        aaaSecret = config().getString("aaa.secret");
        aaaAuthPort = config().getInteger("aaa.auth.port");
        aaaAcctPort = config().getInteger("aaa.acct.port");
        aaaTimeout = config().getInteger("aaa.timeout", PcrfConst.AAA_TIMEOUT_DEFAULT);
        aaaAttempts = config().getInteger("aaa.attempts");

        clusterEnabled = config().getBoolean("cluster.enable", false);
        // For node id "n1" this gives "proxy.verticle.n1". That is both the address
        // deploySharedProxyConsumer listens on and the value stored for NAS IPs.
        clusterProxyName = "proxy.verticle." + clusterNodeId;

        sourceIpNodeIdMap = hazelcast.getMap(SOURCE_IP_NODE_ID_MAP);

        logger.info(
            "aaaHost {}; aaaAuthPort {}; aaaAcctPort {}; aaaTimeout {}; aaaAttempts {}",
            aaaHost,
            aaaAuthPort,
            aaaAcctPort,
            aaaTimeout,
            aaaAttempts
        );

        // Each handler stores its counter in a field that processMessage needs. Consumers are
        // registered only after both futures succeed, so neither field is null when a request is
        // handled.
        Future<Void> errCounterF = makeCounter(ERRORS_COUNTER, counter -> errorsCounter = counter);
        Future<Void> passedCounterF = makeCounter(PASSED_COUNTER, counter -> passedCounter = counter);
        CompositeFuture initFuture = CompositeFuture.all(errCounterF, passedCounterF);

        // A failure in either counter or in consumer registration reaches the handler below and
        // fails start.
        initFuture.compose(future1 -> {
            if (clusterEnabled) {
                return deployClustered();
            }
            return deployLocal();
        }).setHandler(result -> {
            if (result.succeeded()){
                startFuture.complete();
            } else {
                logger.error("Error while init counters", result.cause());
                startFuture.fail(result.cause());
            }
        });
    }

    /**
     * Deploy clustered proxy-verticle, which be listening for request proxying
     */
    private Future<Void> deployClustered() {
        // The shared consumer is registered before the local one. If it fails, compose skips the
        // local registration and passes the failure on.
        return Future.future(future ->
                deploySharedProxyConsumer().compose(voidArg ->
                        deployLocalProxyConsumer()
                ).setHandler(future)
        );
    }

    private Future<Void> deployLocal() {
        return Future.future(future ->
                deployLocalProxyConsumer().setHandler(future)
        );
    }

    /**
     * Registers consumer for shared (clustered) proxy requests
     */
    private Future<Void> deploySharedProxyConsumer(){
        return Future.future(future ->
                vertx.eventBus().consumer(clusterProxyName, this::processClusteredConsumer).completionHandler(e -> {
                    if (e.succeeded()) {
                        logger.error("Started. Version: {}", getClass().getPackage().getImplementationVersion());
                        future.complete();
                    } else {
                        logger.error("Error while open consumer {}", e.cause(), clusterProxyName);
                        future.fail(e.cause());
                    }
                })
        );
    }

    /**
     * Registers consumer for local proxy requests
     */
    private Future<Void> deployLocalProxyConsumer(){
        return Future.future(future ->
            vertx.eventBus().consumer("proxy.verticle", this::processDefaultConsumer).completionHandler(e -> {
                if (e.succeeded()) {
                    logger.error("Started. Version: {}", getClass().getPackage().getImplementationVersion());
                    future.complete();
                } else {
                    logger.error("Error while open consumer {}", e.cause(), "proxy.verticle");
                    future.fail(e.cause());
                }
            })
        );
    }

    /**
     * Completes only after the handler has stored the counter, so the field is set before the
     * returned future succeeds.
     */
    private Future<Void> makeCounter(String name, Handler<Counter> handler) {
        Future<Void> future = Future.future();
        vertx.sharedData().getCounter(name, ar -> {
            if (ar.succeeded()) {
                handler.handle(ar.result());
                future.complete();
            } else {
                future.fail(ar.cause());
            }
        });
        return future;
    }

    /**
     * Default consumer (registered on 'proxy.verticle' channel), which will process request and
     * add map {NAS source IP <-> Proxy cluster node} into hazelcast map {sourceIpNodeIdMap}
     * @param message radius request
     */
    private void processDefaultConsumer(Message<RadiusRequest> message){
        // Mapping is skipped when clustering is off or the nas_ip header is absent. put
        // overwrites, so a NAS seen by several nodes maps to the last node that handled it.
        if (clusterEnabled) {
            String nasIp = message.headers().get(JsonMsgLabel.nas_ip.name());
            if (nasIp != null) {
                sourceIpNodeIdMap.put(nasIp, clusterProxyName);
            }
        }
        processMessage(message);
    }

    /**
     * Process requests from other cluster nodes
     * @param message radius request
     */
    private void processClusteredConsumer(Message<RadiusRequest> message){
        processMessage(message);
    }

    private void processMessage(Message<RadiusRequest> message) {
        RadiusRequest request = message.body();
        logger.debug("Proxy request {}", request);

        RadiusClientAsync proxyClient = new RadiusClientAsync(vertx, aaaHost, aaaSecret, aaaAuthPort, aaaAcctPort);
        // The client receives one less than the configured attempt count; for example,
        // aaa.attempts 3 passes 2. The response is built inside the close callback, so the reply
        // is sent only after the client is closed.
        proxyClient.sendReceive(request, aaaAttempts - 1, aaaTimeout, res -> proxyClient.close(event -> {
            RadiusResponse response;
            if (res.succeeded()) {
                response = res.result();
                // The increment result is ignored, so a counter failure does not affect the reply.
                passedCounter.incrementAndGet(ar -> {
                });
                // Logs recovery only on the transition from failed to working.
                if (DISCONNECTED.compareAndSet(true, false)) {
                    logger.info("Main RADIUS server is okay");
                }
            } else {
                // On failure the request is answered with a reject built from it, so the caller
                // still gets a RADIUS response instead of an event-bus failure.
                response = createRawRejectPacket(request);
                errorsCounter.incrementAndGet(ar -> {
                });
                logger.warn("Failed to proxy " + request.getClass().getSimpleName() + " (" + res.cause().getMessage() + ")");
                if (DISCONNECTED.compareAndSet(false, true)) {
                    logger.error("Main RADIUS server is unavailable: {}", res.cause().getMessage());
                }
            }
            // Replies with the delivery options from VertxRadiusC.
            message.reply(response, VertxRadiusC.RADIUS_DELIV);
            logger.debug("Proxy response {} to {}", response, request);
        }));
    }
}
