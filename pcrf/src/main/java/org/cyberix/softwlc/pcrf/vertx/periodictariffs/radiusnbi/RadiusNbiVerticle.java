/*
 * Runs a verticle that takes JSON commands from a local event-bus address, hands each one to the
 * first registered NbiCommand that matches it, and replies with success or an error code once the
 * command completes. On start it builds a SOAP port to the Radius NBI service from the
 * "radius.nbi" config and registers the consumer. The port and the command list are stored only
 * after both steps succeed. Every command runs against the one shared port, and the reply is sent
 * from the completion handler of the Future passed to the command.
 */
package org.cyberix.softwlc.pcrf.vertx.periodictariffs.radiusnbi;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.AsyncResult;
import io.vertx.core.CompositeFuture;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;
import io.vertx.core.logging.Logger;
import io.vertx.core.logging.LoggerFactory;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.cyberix.radius.nbi.RadiusNbiServicePortType;
import org.cyberix.radius.nbi.client.RadiusNbiClient;
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools;
import org.cyberix.softwlc.pcrf.common.PcrfConst;
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode;
import org.cyberix.softwlc.pcrf.vertx.periodictariffs.radiusnbi.commands.NbiCommand;
import org.cyberix.softwlc.pcrf.vertx.periodictariffs.radiusnbi.commands.UpdateRadiusUserScenarioIndex;

/**
 * This verticle is used for sending data to Radius NBI
 */
public class RadiusNbiVerticle extends AbstractVerticle {

    /**
     * Start and start failure are both logged at error level, so they appear whatever the
     * configured log level.
     */
    protected Logger logger;

    /**
     * Port built once by createNbiPort and shared by every command; it is assigned only when start
     * succeeds.
     */
    private RadiusNbiServicePortType nbiPort;
    /**
     * Searched in order for each message; filled by registerHandlers during start.
     */
    private List<NbiCommand> commandHandlers;

    /**
     * createNbiPort calls its handler before returning, while the consumer registration completes
     * later; CompositeFuture.all waits for both and fails on the first failure.
     */
    @Override
    public void start(Future<Void> startFuture) throws Exception {
        logger = LoggerFactory.getLogger(getClass());
        Future<Void> consumerDone = Future.future();

        Future<RadiusNbiServicePortType> initNbiDone = Future.future();
        createNbiPort(initNbiDone);

        getVertx().eventBus().localConsumer("radius.nbi.verticle.local", this::processMessage)
                .completionHandler(consumerDone);

        CompositeFuture.all(initNbiDone, consumerDone).setHandler(res -> {
            if (res.succeeded()) {
                logger.error("Started. Version: {}", getClass().getPackage().getImplementationVersion());
                // Index 0 is the port because initNbiDone is listed first in CompositeFuture.all.
                nbiPort = res.result().resultAt(0);
                commandHandlers = registerHandlers();
                startFuture.complete();
            }
            else {
                logger.error("Failed to start {}", getClass().getName(), res.cause());
                startFuture.fail(res.cause());
            }
        });
    }

    /**
     * Create commands and set their handlers
     * @return list of prepared command handlers
     */
    protected List<NbiCommand> registerHandlers() {
        List<NbiCommand> handlers = new LinkedList<>();
        handlers.add(new UpdateRadiusUserScenarioIndex());

        return handlers;
    }

    public void processMessage(Message<JsonObject> message) {
        logger.debug("Received message: {}", message.body());
        JsonObject input = message.body();
        //are run when task finished (asynchronous also)
        Future<Void> processed = Future.future();
        // The reply is decided here, so a command only has to complete or fail the Future; a
        // failure's message is sent back with the NBI processing error code.
        processed.setHandler(res -> {
            if (res.succeeded()) {
                PcrfJsonTools.replyOk(message, PcrfErrorCode.success);
            }
            else {
                PcrfJsonTools.replyFailQuietly(PcrfErrorCode.errorWhileWhileProcessingRadiusNBI, message, res.cause().getMessage());
            }
        });

        // The list holds raw NbiCommand, hence the unchecked suppression. On this sequential
        // stream findAny returns the first match; with no match the notFound command fails the
        // Future and names the requested command.
        @SuppressWarnings("unchecked")
        NbiCommand commandHandler = commandHandlers.stream()
                .filter(handler -> handler.messageMatches(input))
                .peek(h -> logger.debug("Message will processed by {}", h.getClass().getName()))
                .findAny()
                .orElse(NbiCommand.notFound());
        commandHandler.handleMessage(nbiPort, input, processed);
    }

    public void createNbiPort(Handler<AsyncResult<RadiusNbiServicePortType>> handler) throws Exception {
        // A missing "radius.nbi" object falls back to the default localhost settings from
        // PcrfConst.
        JsonObject nbiConfig = config().getJsonObject("radius.nbi", null);
        if (nbiConfig == null) {
            logger.warn("Radius NBI connection configuration is absent. Using default configuration for localhost.");
            nbiConfig = PcrfConst.RADIUS_NBI_DEFAULT;
        }
        // Required keys are checked first; the later null checks still matter because a key that
        // is present with a null value passes containsAll.
        if (!nbiConfig.fieldNames().containsAll(Arrays.asList("wdsl.url", "username", "password"))) {
            // Each failure path calls the handler once and returns, so start receives exactly one
            // result.
            handler.handle(Future.failedFuture("Incomplete Radius NBI connection configuration (must be specified WDSL URL, username and password)"));
            return;
        }

        String wdslURL = nbiConfig.getString("wdsl.url");
        URL url;
        try {
            url = new URL(wdslURL);
        }catch (MalformedURLException e) {
            handler.handle(Future.failedFuture(new Throwable("Wrong Radius NBI WDSL URL", e)));
            return;
        }

        String username = nbiConfig.getString("username", null);
        if (username == null) {
            handler.handle(Future.failedFuture("Radius NBI username not specified"));
            return;
        }

        String password = nbiConfig.getString("password", null);
        if (password == null) {
            handler.handle(Future.failedFuture("Radius NBI user password not specified"));
            return;
        }

        // Both timeouts are optional and take the PcrfConst defaults when absent.
        Integer connectionTimeout = nbiConfig.getInteger("connection.timeout.ms", PcrfConst.RADIUS_NBI_TIMEOUT_CONNECTION_MS_DEFAULT);
        Integer requestTimeout = nbiConfig.getInteger("request.timeout.ms", PcrfConst.RADIUS_NBI_REQUEST_CONNECTION_MS_DEFAULT);

        try {
            // Any exception from building the client or from getPort is wrapped, so the start
            // failure carries the cause.
            RadiusNbiClient client = new RadiusNbiClient(url, username, password, Locale.getDefault(), LogManager.getLogger(), connectionTimeout, requestTimeout);
            handler.handle(Future.succeededFuture(client.getPort()));
        }
        catch (Exception e) {
            handler.handle(Future.failedFuture(new Throwable("Failed to initialize Radius NBI client", e)));
        }
    }
}
