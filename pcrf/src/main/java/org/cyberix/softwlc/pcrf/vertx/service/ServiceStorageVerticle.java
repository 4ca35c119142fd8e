/*
 * Loads service profiles from the MySQL `service` table into the `ServiceStorage` singleton and
 * answers event-bus commands about them and about cached NAS entries in the Hazelcast map
 * `mysqlNas`. `start` registers two consumers and runs a full reload, and startup completes only
 * after all three steps succeed. The clustered address `service.storage.verticle` handles reloads
 * and evictions. The local-only address `service.storage.verticle.local` returns listings.
 * Profiles are keyed `name:domain`, except the configured welcome service, which is keyed by name
 * alone, and the full and single reloads must build the same keys.
 */
package org.cyberix.softwlc.pcrf.vertx.service;

import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;

import io.vertx.core.AsyncResult;
import io.vertx.core.CompositeFuture;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.core.logging.Logger;
import io.vertx.core.logging.LoggerFactory;
import io.vertx.rxjava.core.eventbus.Message;
import io.vertx.rxjava.ext.jdbc.JDBCClient;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.cyberix.softwlc.hazelcast.mysql.NasValue;
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools;
import org.cyberix.softwlc.pcrf.common.PcrfCommand;
import org.cyberix.softwlc.pcrf.common.PcrfConst;
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel;
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode;
import org.cyberix.softwlc.pcrf.common.service.ServiceProfileObj;
import org.cyberix.softwlc.pcrf.pools.radius.ServiceStorage;
import org.cyberix.softwlc.pcrf.tools.JsonCollector;
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.MySqlClientFactoryVersion2;
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.RadiusVerticleVersion2;
import org.jetbrains.annotations.NotNull;

public class ServiceStorageVerticle extends RadiusVerticleVersion2 {

    /**
     * Reads every row. The column order (username, domain, attribute, op, value) matches the
     * `getString` indexes 0 to 4 used in `reloadServices`.
     */
    private static final String SERVICE_LIST_REQUEST = "select username, domain, attribute, op, value from service";
    /**
     * The table stores domains reversed, so the caller passes the domain in normal order and SQL
     * reverses it. For example, `example.com` matches the stored `moc.elpmaxe`.
     */
    private static final String SERVICE_REQUEST = "select attribute, op, value from service where username = ? and domain = REVERSE(?)";
    /**
     * Ignores the domain, which matches the name-only key used for the welcome service.
     */
    private static final String WELCOME_REQUEST = "select attribute, op, value from service where username = ?";

    private Logger logger;

    private JDBCClient radiusMysqlClient;

    /**
     * Overwritten from config in `start`. Both reload paths compare service names against it to
     * decide how a profile is keyed.
     */
    private String authMacWelcomeService = "WELCOME";

    /**
     * Keyed by NAS IP: `evictNas` evicts by the `nas_ip` field, and the listing passes each key to
     * `toIpJson`.
     */
    private IMap<String, NasValue> mysqlNasMap;

    @Override
    public void start(@NotNull Future<Void> startFuture) {
        logger = LoggerFactory.getLogger(ServiceStorageVerticle.class);

        // Uses the first Hazelcast instance already running in this JVM. If none exists, `next()`
        // throws and `start` fails.
        HazelcastInstance hazelcast = Hazelcast.getAllHazelcastInstances().iterator().next();
        mysqlNasMap = hazelcast.getMap("mysqlNas");

        authMacWelcomeService = config()
                .getString("auth.mac.welcome.service", "WELCOME");

        radiusMysqlClient = MySqlClientFactoryVersion2.createShared(vertx,
                config().getJsonObject("radius", PcrfConst.RADIUS_DB_DEFAULT),
                "radius");

        // Collects the startup steps so that `startFuture` completes only when every one of them
        // has succeeded.
        final List<Future> list = new ArrayList<>(2);
        Future<Void> f1 = Future.future();
        list.add(f1);
        vertx.eventBus()
                .consumer("service.storage.verticle", this::processCommand)
                .completionHandler(r -> {
                    if (r.succeeded()) {
                        f1.complete();
                    } else {
                        logger.error("Error while open consumer {}", r.cause(), "service.storage.verticle");
                        f1.fail(r.cause());
                    }
                });

        Future<Void> f2 = Future.future();
        list.add(f2);
        // The initial full load fills `ServiceStorage` before the verticle reports that it has
        // started.
        reloadServices(r -> {
            if (r.succeeded()) {
                f2.complete();
            } else {
                logger.error("Error reload services", r.cause());
                f2.fail(r.cause());
            }
        });

        Future<Void> f3 = Future.future();
        list.add(f3);
        vertx.eventBus()
                .localConsumer("service.storage.verticle.local", this::processLocal)
                .completionHandler(r -> {
                    if (r.succeeded()) {
                        f3.complete();
                    } else {
                        logger.error("Error while open consumer {}", r.cause(), "service.storage.verticle.local");
                        f3.fail(r.cause());
                    }
                });

        // `CompositeFuture.all` fails if any step fails, and the second argument to `compose`
        // passes that failure on to `startFuture`.
        CompositeFuture.all(list)
                .compose(r -> {
                    if (r.succeeded()) {
                        logger.error("Started. Version: {}", this.getClass().getPackage().getImplementationVersion());
                        startFuture.complete();
                    } else {
                        startFuture.fail(r.cause());
                    }
                }, startFuture);
    }

    /**
     * Turns the `command` field into a `PcrfCommand`. A name that is not an enum constant makes
     * `valueOf` throw `IllegalArgumentException`, which is answered with `unknownCommand`.
     */
    private void processCommand(Message<JsonObject> message) {
        final JsonObject request = message.body();
        final String commandStr = request.getString(JsonMsgLabel.command.name());
        try {
            PcrfCommand command = PcrfCommand.valueOf(commandStr);
            switch (command) {
                case reloadAllServices:
                    reloadServices(event -> {
                        if (event.succeeded()) {
                            PcrfJsonTools.replyRxOk(message, PcrfErrorCode.success);
                        } else {
                            PcrfJsonTools.replyRxFail(PcrfErrorCode.unknownInternalServerError, message, event.cause(), logger);
                        }
                    });
                    break;

                case reloadService:
                    reloadService(message,
                            request.getString(JsonMsgLabel.service_name.name()),
                            request.getString(JsonMsgLabel.service_domain.name()));
                    break;

                // Eviction runs synchronously, so the success reply is sent right after it.
                case reloadNASSecrets:
                    reloadNASSecrets();
                    PcrfJsonTools.replyRxOk(message, PcrfErrorCode.success);
                    break;

                case evictNas:
                    evictNas(message);
                    break;

                // The command is a valid `PcrfCommand` but is not served on this address, so the
                // message fails with `unexpectedCommand`.
                default:
                    JsonObject reply = new JsonObject();
                    PcrfJsonTools.appendStatus(reply,
                            PcrfErrorCode.unexpectedCommand,
                            command.name(),
                            "service.storage.verticle");

                    logger.error(reply.encodePrettily());
                    message.fail(PcrfErrorCode.unexpectedCommand.getCode(), reply.encode());
                    break;
            }
        } catch (IllegalArgumentException ie) {
            PcrfErrorCode err = PcrfErrorCode.unknownCommand;
            String errs = err.getMsg(null, commandStr);
            logger.error(errs, ie);
            message.fail(err.getCode(), errs);
        }
    }

    /**
     * Serves the read-only listing commands. The handler is registered as a local consumer, so
     * only senders in this Vert.x instance reach it.
     */
    private void processLocal(Message<JsonObject> message) {
        final JsonObject request = message.body();
        final String commandStr = request.getString(JsonMsgLabel.command.name());
        try {
            PcrfCommand command = PcrfCommand.valueOf(commandStr);
            switch (command) {
                case getNASSecretsList:
                    getNASSecretsList(message);
                    break;

                case getServiceProfiles:
                    getServiceList(message);
                    break;

                default:
                    JsonObject reply = new JsonObject();
                    PcrfJsonTools.appendStatus(reply,
                            PcrfErrorCode.unexpectedCommand,
                            command.name(),
                            "service.storage.verticle.local");

                    logger.error(reply.encodePrettily());
                    message.fail(PcrfErrorCode.unexpectedCommand.getCode(), reply.encode());
                    break;
            }
        } catch (IllegalArgumentException ie) {
            PcrfErrorCode err = PcrfErrorCode.unknownCommand;
            String errs = err.getMsg(null, commandStr);
            logger.error(errs, ie);
            message.fail(err.getCode(), errs);
        }
    }

    /**
     * Builds a fresh map from every table row and passes it to `replaceServices` in one call. If
     * the query fails or returns null, storage is left untouched and the handler receives a
     * failure.
     */
    private void reloadServices(Handler<AsyncResult<Void>> handler) {
        radiusMysqlClient
                .rxQuery(SERVICE_LIST_REQUEST)
                .subscribe(resultSet -> {
                    // A null result set counts as a storage error. Nothing is replaced.
                    if (resultSet == null) {
                        PcrfJsonTools.replyFail(PcrfErrorCode.mysqlStorageError, null, null, logger, "radius",
                                "ResultSet is null", SERVICE_LIST_REQUEST);
                        handler.handle(Future.failedFuture("ResultSet is null"));
                    } else {
                        // Rows that share a key are merged into one profile. For example, two rows
                        // for `gold`/`moc.elpmaxe` give one profile under `gold:example.com`
                        // holding both attributes.
                        final TreeMap<String, ServiceProfileObj> services = new TreeMap<>();
                        for (JsonArray line : resultSet.getResults()) {
                            final String name = line.getString(0);
                            // domains are stored reversed in the table
                            final String domain = new StringBuffer(line.getString(1)).reverse().toString();
                            // Welcome-service rows from any domain collapse into a single entry
                            // keyed by name. That profile keeps the domain of the first row seen.
                            final String key = authMacWelcomeService.equals(name) ? name : String.join(":", name, domain);
                            ServiceProfileObj service = services.get(key);
                            if (service == null) {
                                service = new ServiceProfileObj(name, domain);
                                services.put(key, service);
                            }
                            // Attributes are appended in row order, and each row adds one
                            // attribute/op/value triple.
                            service.appendAttr(logger, line.getString(2), line.getString(3), line.getString(4));
                        }
                        ServiceStorage.getInstance().replaceServices(services);
                        handler.handle(Future.succeededFuture());
                    }
                }, tr -> {
                    // The query error is logged and passed to the handler. The stored services are
                    // not changed.
                    PcrfJsonTools.replyFail(PcrfErrorCode.mysqlStorageError, null, tr, logger, "radius", tr.getMessage());
                    handler.handle(Future.failedFuture(tr));
                });
    }

    /**
     * Replaces a single profile. It checks both parameters, picks the query and key by the
     * welcome-service rule, and replies to the message itself on success or failure.
     */
    private void reloadService(Message<JsonObject> message,
                               final String name,
                               final String domain) {
        logger.debug("Reload service by name='{}', domain='{}'", name, domain);
        // A missing name or domain fails the message with `mandatoryParamNotFound` and no query is
        // run. The domain is required even for the welcome service.
        if (name == null) {
            PcrfJsonTools.replyRxFail(PcrfErrorCode.mandatoryParamNotFound, message, null, logger, JsonMsgLabel.service_name.name());
            return;
        }

        if (domain == null) {
            PcrfJsonTools.replyRxFail(PcrfErrorCode.mandatoryParamNotFound, message, null, logger, JsonMsgLabel.service_domain.name());
            return;
        }

        final String servRequest;
        final JsonArray servParams;
        final String servKey;
        // Uses the same welcome-service rule as `reloadServices`, so the key built here replaces
        // the entry that a full reload would have created.
        if (authMacWelcomeService.equals(name)) {
            servRequest = WELCOME_REQUEST;
            servParams = new JsonArray()
                    .add(name);
            servKey = name;
        } else {
            servRequest = SERVICE_REQUEST;
            servParams = new JsonArray()
                    .add(name)
                    .add(domain);
            // The domain is in normal order here, which matches the keys `reloadServices` builds
            // after reversing the stored domain.
            servKey = String.join(":", name, domain);
        }
        radiusMysqlClient
                .rxQueryWithParams(servRequest, servParams)
                .subscribe(resultSet -> {
                    // A null result set fails the message, and the stored profile is left as it
                    // was.
                    if (resultSet == null) {
                        PcrfJsonTools.replyRxFail(PcrfErrorCode.mysqlStorageError, message, null, logger, "radius",
                                "ResultSet is null");
                        return;
                    }
                    // The profile takes its domain from the request, not from the table. If no
                    // rows match, an empty profile is still stored under the key.
                    final ServiceProfileObj service = new ServiceProfileObj(name, domain);
                    for (JsonArray line : resultSet.getResults()) {
                        service.appendAttr(logger, line.getString(0), line.getString(1), line.getString(2));
                    }
                    ServiceStorage.getInstance().replaceService(servKey, service);
                    PcrfJsonTools.replyRxOk(message, PcrfErrorCode.success);
                }, tr -> {
                    // On a query error the existing profile is kept and the message fails with
                    // `mysqlStorageError`.
                    PcrfJsonTools.replyRxFail(PcrfErrorCode.mysqlStorageError, message, tr, logger, "radius", tr.getMessage());
                });
    }

    /**
     * Replies with every cached NAS entry converted to JSON, together with a count under `amount`
     * and the array under `data`.
     */
    private void getNASSecretsList(Message<JsonObject> message) {
        JsonObject reply = new JsonObject();
        PcrfJsonTools.appendStatus(reply, PcrfErrorCode.success);
        JsonArray array = mysqlNasMap
                .entrySet()
                .stream()
                .map(e -> e.getValue().toIpJson(e.getKey()))
                .collect(new JsonCollector());
        reply.put(JsonMsgLabel.amount.name(), array.size());
        reply.put(JsonMsgLabel.data.name(), array);
        message.reply(reply);
    }

    private void reloadNASSecrets() {
        // Removes every cached entry from the map. Any later reads depend on how the map is
        // configured to reload.
        mysqlNasMap.evictAll();
    }

    private void evictNas(Message<JsonObject> message) {
        final JsonObject request = message.body();
        final String nasIp = request.getString(JsonMsgLabel.nas_ip.name());
        // An empty IP is treated the same as a missing one and fails with
        // `mandatoryParamNotFound`.
        if (nasIp != null && !nasIp.isEmpty()) {
            mysqlNasMap.evict(nasIp);
            PcrfJsonTools.replyRxOk(message, PcrfErrorCode.success);
        } else {
            PcrfJsonTools.replyRxFail(PcrfErrorCode.mandatoryParamNotFound, message, null, logger, JsonMsgLabel.nas_ip.name());
        }
    }

    /**
     * Replies with the JSON form of all stored profiles, using the same `amount`/`data` layout as
     * the NAS listing.
     */
    private void getServiceList(Message<JsonObject> message) {
        final JsonObject reply = new JsonObject();
        PcrfJsonTools.appendStatus(reply, PcrfErrorCode.success);
        JsonArray result = ServiceStorage.getInstance().toJson();
        reply.put(JsonMsgLabel.amount.name(), result.size());
        reply.put(JsonMsgLabel.data.name(), result);
        message.reply(reply);
    }

}
