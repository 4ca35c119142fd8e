/*
 * Handles quota accounting and quota management for per-user services over the Vert.x event bus.
 * Stop packets on "service.acct.verticle" take this path: processMessage, then
 * processAccountingStop, which looks up the user in the Hazelcast session map. Next comes
 * processScriptProfile, which finds the tariff domain and maps a script title to its current step.
 * The chain ends in processUserServiceProfile, updateQuotasAtDatabase and searchExpiredQuotas,
 * which subtract used time and octets, clamp exhausted quotas to zero and decide whether a
 * services-reauth CoA is sent. JSON commands on "service.acct.verticle.json" list quota rows,
 * re-initialise quotas from a service profile, or send CoA commands. Every handler relies on the
 * clients, maps and delivery options that start sets up.
 */
package org.cyberix.softwlc.pcrf.vertx.service;

import com.hazelcast.core.ExecutionCallback;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;
import com.hazelcast.query.SqlPredicate;

import io.vertx.core.AsyncResult;
import io.vertx.core.CompositeFuture;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.core.logging.Logger;
import io.vertx.core.logging.LoggerFactory;
import io.vertx.ext.sql.ResultSet;
import io.vertx.rxjava.core.AbstractVerticle;
import io.vertx.rxjava.core.RxHelper;
import io.vertx.rxjava.core.eventbus.Message;
import io.vertx.rxjava.core.shareddata.LocalMap;
import io.vertx.rxjava.ext.jdbc.JDBCClient;
import io.vertx.rxjava.ext.sql.SQLConnection;

import java.sql.Timestamp;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import org.cyberix.softwlc.hazelcast.common.DbConst;
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools;
import org.cyberix.softwlc.pcrf.common.PcrfCommand;
import org.cyberix.softwlc.pcrf.common.PcrfConst;
import org.cyberix.softwlc.pcrf.common.cisco.CoaCmd;
import org.cyberix.softwlc.pcrf.common.database.PcrfDatabase;
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel;
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode;
import org.cyberix.softwlc.pcrf.common.service.ServiceProfileObj;
import org.cyberix.softwlc.pcrf.hazelcast.user.SessionKey;
import org.cyberix.softwlc.pcrf.hazelcast.user.UserSessionValue;
import org.cyberix.softwlc.pcrf.pools.radius.ServiceStorage;
import org.cyberix.softwlc.pcrf.tools.JsonCollector;
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.MySqlClientFactoryVersion2;
import org.cyberix.softwlc.pcrf.vertx.script.util.ScriptsUtils;
import org.cyberix.softwlc.pcrf.vertx.script.handler.ScriptsConst;
import org.cyberix.softwlc.pcrf.vertx.service.util.ServiceUtils;

import rx.Completable;
import rx.Single;

public class ServiceAcctVerticle extends AbstractVerticle {
    /**
     * Columns are read by position in processUserServiceProfile (0 time, 1 volume, 2 cron), so
     * their order here must not change.
     */
    public static final String SELECT_SERVICE_QUOTAS_BY_USERNAME_USERDOMAIN_SERVICENAME_SERVICEDOMAIN = "SELECT quota_time, quota_volume, quota_cron FROM services WHERE user_name=? AND user_domain=? AND service_name=? AND service_domain=?";
    /**
     * getServicePersonal appends an optional WHERE, LIMIT and OFFSET, then reads the seven columns
     * by position 0 to 6 in this order.
     */
    public static final String SELECT_FULL_SERVICE_BASE_QUERY = "SELECT user_name, user_domain, service_name, service_domain, quota_time, quota_volume, quota_cron FROM services";
    /**
     * Placeholder order is new time, new volume, then the four key columns; updateQuotasAtDatabase
     * builds its parameter array in exactly this order.
     */
    public static final String UPDATE_QUOTAS = "UPDATE services SET quota_time=?, quota_volume=? WHERE user_name=? AND user_domain=? AND service_name=? AND service_domain=?";
    /**
     * Matches every service row of the user, not only the row just updated. A row already set to 0
     * matches again on later stops, and searchExpiredQuotas then reports expiry again.
     */
    public static final String SELECT_EXPIRED_QUOTA_TIME = "SELECT id FROM services WHERE user_name=? AND user_domain=? AND quota_time <= 0";
    /**
     * Same user-wide match as the time query, applied to the volume column.
     */
    public static final String SELECT_EXPIRED_QUOTA_VOLUME = "SELECT id FROM services WHERE user_name=? AND user_domain=? AND quota_volume <= 0";
    /**
     * Run as a batch with one single-id parameter array per expired row, so negative remainders
     * become exactly 0.
     */
    public static final String UPDATE_EXPIRED_TIME_TO_ZERO = "UPDATE services SET quota_time=0 WHERE id=?";
    public static final String UPDATE_EXPIRED_VOLUME_TO_ZERO = "UPDATE services SET quota_volume=0 WHERE id=?";
    /**
     * Assigned in start; used from event-bus handlers, Rx callbacks and Hazelcast callbacks alike.
     */
    private Logger logger;
    /**
     * Client for the "radius" database; used only to resolve the user's tariff domain through
     * ServiceStorage.rxGetServiceDomain.
     */
    private JDBCClient mysql;
    /**
     * Hazelcast session map keyed by NAS IP, VRF and session id; the values supply user name and
     * domain for accounting and management commands.
     */
    private IMap<SessionKey, UserSessionValue> userMap;
    /**
     * Shared local map from a script key (script title plus tariff domain) to the array of step
     * service names; this verticle only reads it.
     */
    private LocalMap<String, JsonArray> scriptsMap;
    /**
     * Built once from config and used for every send to "bras.coa.executor.verticle", both the
     * single-session CoA and the per-key CoA loop.
     */
    private DeliveryOptions coaDeliveryOptions;
    /**
     * Client for the database holding the services quota table; every quota query and update goes
     * through it.
     */
    private JDBCClient pcrfMysqlClient;

    @Override
    public void start(Future<Void> startFuture) {
        logger = LoggerFactory.getLogger(ServiceAcctVerticle.class);
        initScriptsMap();
        // Both clients are created as shared clients under the names "sql.pcrf" and "radius"; a
        // missing config object falls back to the default connection settings.
        pcrfMysqlClient = MySqlClientFactoryVersion2
                .createShared(vertx, config().getJsonObject("sql.pcrf", DbConst.PCRF_DB_DEFAULT), "sql.pcrf");
        mysql = MySqlClientFactoryVersion2.createShared(vertx, config().getJsonObject("radius", PcrfConst.RADIUS_DB_DEFAULT), "radius");
        // Takes the first Hazelcast instance already running in this JVM. If none exists,
        // iterator().next() throws and start fails before any consumer is registered.
        HazelcastInstance hazelcast = Hazelcast.getAllHazelcastInstances().iterator().next();
        userMap = hazelcast.getMap(PcrfDatabase.sessions.name());
        coaDeliveryOptions = PcrfConst.coaDeliveryOptions(config());
        // The deployment only succeeds once both consumer registrations have completed; a failure
        // of either one fails startFuture.
        final ArrayList<Future> futures = new ArrayList<>(2);
        Future<Void> f1 = Future.future();
        futures.add(f1);
        vertx.eventBus().consumer("service.acct.verticle", this::processMessage).completionHandler(e -> {
            if (e.succeeded()) {
                f1.complete();
            } else {
                logger.error("Error while open consumer {}", e.cause(), "service.acct.verticle");
                f1.fail(e.cause());
            }
        });
        Future<Void> f2 = Future.future();
        futures.add(f2);
        vertx.eventBus().consumer("service.acct.verticle.json", this::processJsonMessage).completionHandler(e -> {
            if (e.succeeded()) {
                f2.complete();
            } else {
                logger.error("Error while open consumer {}", e.cause(), "service.acct.verticle.json");
                f2.fail(e.cause());
            }
        });
        // CompositeFuture.all succeeds only when both registration futures succeed and fails as
        // soon as one fails.
        CompositeFuture cf = CompositeFuture.all(futures);
        // startFuture is passed as the next future, so a failed composite fails startFuture
        // directly, while the handler completes it on success.
        cf.compose(event -> {
            if (event.succeeded()) {
                logger.error("Started. Version: {}", getClass().getPackage().getImplementationVersion());
                startFuture.complete();
            } else {
                startFuture.fail(event.cause());
            }
        }, startFuture);
    }

    /**
     * Looked up by name, so every verticle instance in the same Vert.x instance sees the same map.
     */
    private void initScriptsMap() {
        scriptsMap = vertx.sharedData().getLocalMap("PCRF_SCRIPTS");
    }

    /**
     * Only packets with subscriberCommand "service-auth" and acct_status 2 (the RADIUS Stop
     * status) go on to quota processing. Every other branch, including a thrown exception, replies
     * with an empty object so the sender gets an answer.
     */
    private void processMessage(Message<JsonObject> message) {
        final JsonObject acct = message.body();
        try {
            final String subcmd = acct.getString(JsonMsgLabel.subscriberCommand.name());
            final Integer status = acct.getInteger(JsonMsgLabel.acct_status.name());
            if (status != null) {
                if ("service-auth".equals(subcmd)) {
                    if (status == 2) {
                        processAccountingStop(message);
                    } else {
                        logger.error("Unexpected {} at {}", JsonMsgLabel.acct_status.name(), acct);
                        message.reply(new JsonObject());
                    }
                } else {
                    logger.error("Unexpected {} '{}' at {}", JsonMsgLabel.subscriberCommand.name(), subcmd, acct);
                    message.reply(new JsonObject());
                }
            } else {
                logger.error("Incomplete packet {}", acct);
                message.reply(new JsonObject());
            }
        } catch (Exception e) {
            logger.error("Error while process acct packet {}", e, acct);
            message.reply(new JsonObject());
        }
    }

    /**
     * PcrfCommand.valueOf throws IllegalArgumentException for an unknown name, which the catch
     * block answers with unexpectedCommand. Known commands without a case here end in the default
     * branch.
     */
    private void processJsonMessage(Message<JsonObject> message) {
        final JsonObject request = message.body();
        final String commandStr = request.getString(JsonMsgLabel.command.name());
        try {
            final PcrfCommand command = PcrfCommand.valueOf(commandStr);
            switch (command) {
                case getServicePersonal:
                    getServicePersonal(message);
                    break;
                // reinit and reset share one path; the flag only decides whether CoA commands
                // follow the quota update.
                case reinitOneServicePersonal:
                    reinitOneServicePersonal(message, true);
                    break;
                case resetOneServicePersonal:
                    reinitOneServicePersonal(message, false);
                    break;
                case reauthOneServicePersonal:
                    // The handler passed here always receives a succeeded result from
                    // reauthOneServicePersonal, with errors carried as a status inside the JSON,
                    // so the failure branch is a guard.
                    reauthOneServicePersonal(message.body(), r -> {
                        if (r.succeeded()) {
                            message.reply(r.result());
                        } else {
                            PcrfJsonTools.replyRxFail(PcrfErrorCode.internalServerError, message, r.cause(), logger,
                                    "reauthOneServicePersonal");
                        }
                    });
                    break;
                default:
                    PcrfJsonTools.replyRxFail(PcrfErrorCode.unexpectedCommand, message, null, logger,
                            command.name(), "service.acct.verticle.json");
                    break;
            }
        } catch (IllegalArgumentException ie) {
            PcrfJsonTools.replyRxFail(PcrfErrorCode.unexpectedCommand, message, ie, logger, commandStr);
        }
    }

    /**
     * Builds the session key from nas_ip, vrf (defaulting to "1") and parent_session_id. The key
     * is looked up asynchronously, and on success the session's user name and domain are written
     * into the message body itself, which processScriptProfile then reads. A lookup failure fails
     * the message with the mysqlStorageError code; other missing data gets an empty reply.
     */
    private void processAccountingStop(Message<JsonObject> message) {
        final JsonObject acct = message.body();
        logger.debug("Process quotas from {}", acct);
        final String parentSessionId = acct.getString(JsonMsgLabel.parent_session_id.name());
        final String nasIp = acct.getString(JsonMsgLabel.nas_ip.name());
        final String vrf = acct.getString(JsonMsgLabel.vrf.name(), "1");
        if (parentSessionId != null && nasIp != null && vrf != null) {
            final SessionKey sessionKey = new SessionKey(nasIp, vrf, parentSessionId);
            userMap.getAsync(sessionKey).andThen(new ExecutionCallback<UserSessionValue>() {
                @Override
                public void onResponse(UserSessionValue sessionVal) {
                    if (sessionVal != null) {
                        // Both name and domain are required, because the quota row and the tariff
                        // domain lookup are keyed by them.
                        if (sessionVal.getName() != null && sessionVal.getDomain() != null) {
                            acct.put(JsonMsgLabel.user_name.name(), sessionVal.getName());
                            acct.put(JsonMsgLabel.user_domain.name(), sessionVal.getDomain());
                            processScriptProfile(message);
                        } else {
                            logger.error("User session name/domain not found by key {}. Can't process quotas.: {}",
                                    sessionKey, sessionVal);
                            message.reply(new JsonObject());
                        }
                    } else {
                        logger.error("User session not found by key '{}'. Can't process quotas.", sessionKey);
                        message.reply(new JsonObject());
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    logger.error("Failed to get session by key {}", t, sessionKey);
                    message.fail(PcrfErrorCode.mysqlStorageError.getCode(), "Failed to get session by key");
                }
            });
        } else {
            logger.error("Incomplete packet {}", acct);
            message.reply(new JsonObject());
        }
    }

    /**
     * Returns false once it has already replied, when service_name is missing or no quota row
     * exists. Otherwise it returns whatever updateQuotasAtDatabase yields, which is true when some
     * quota of the user has expired. The connection is closed after the inner chain terminates,
     * whether it succeeded or failed.
     */
    private Single<Boolean> processUserServiceProfile(Message<JsonObject> message, JsonObject updatedMessageBody) {
        final String userName = updatedMessageBody.getString(JsonMsgLabel.user_name.name());
        final String userDomain = updatedMessageBody.getString(JsonMsgLabel.user_domain.name());
        final String serviceName = updatedMessageBody.getString(JsonMsgLabel.service_name.name());
        final String serviceDomain = updatedMessageBody.getString(JsonMsgLabel.service_domain.name());
        if (serviceName == null) {
            logger.debug("ServiceName was null in packet {}", updatedMessageBody);
            // The reply is sent here because the caller, on false, completes without replying.
            message.reply(new JsonObject());
            return Single.just(false);
        }
        final JsonArray sqlParams = new JsonArray().add(userName).add(userDomain)
                .add(serviceName).add(serviceDomain);
        // Both the connection and the query results are handled on Vert.x's blocking scheduler,
        // off the event loop.
        return pcrfMysqlClient.rxGetConnection()
                .observeOn(RxHelper.blockingScheduler(vertx))
                .flatMap(connection -> connection.rxQuerySingleWithParams(SELECT_SERVICE_QUOTAS_BY_USERNAME_USERDOMAIN_SERVICENAME_SERVICEDOMAIN,
                        sqlParams)
                        .observeOn(RxHelper.blockingScheduler(vertx))
                        .flatMap(result -> {
                            // rxQuerySingleWithParams yields null when no row matches the user,
                            // domain, service and service domain.
                            if (result == null || result.isEmpty()) {
                                logger.warn("Service instance not found for {}", updatedMessageBody);
                                message.reply(new JsonObject());
                                return Single.just(false);
                            } else {
                                // Positions follow the SELECT order: 0 quota_time, 1 quota_volume,
                                // 2 quota_cron; either quota may be SQL NULL.
                                final Long quotaTime = result.getLong(0);
                                final Long quotaVolume = result.getLong(1);
                                final String quotaCron = result.getString(2);
                                final JsonObject serviceObject = new JsonObject();
                                serviceObject.put(JsonMsgLabel.user_name.name(), userName);
                                serviceObject.put(JsonMsgLabel.user_domain.name(), userDomain);
                                serviceObject.put(JsonMsgLabel.service_name.name(), serviceName);
                                serviceObject.put(JsonMsgLabel.service_domain.name(), serviceDomain);
                                serviceObject.put(JsonMsgLabel.quota_time.name(), quotaTime);
                                serviceObject.put(JsonMsgLabel.quota_volume.name(), quotaVolume);
                                serviceObject.put(JsonMsgLabel.quota_cron.name(), quotaCron);
                                // The same connection is passed on so the update and both expiry
                                // queries run on it before the close at the end of this chain.
                                return updateQuotasAtDatabase(serviceObject, message, connection);
                            }
                        })
                .doAfterTerminate(connection::close));
    }

    /**
     * Subtracts session_time from quota_time and output_octets_64 from quota_volume, then writes
     * both back. A quota that is null, zero or negative is written back unchanged, and only output
     * octets are counted. The message is answered only after the expiry search has finished.
     */
    private Single<Boolean> updateQuotasAtDatabase(JsonObject service, Message<JsonObject> message,
                                                   SQLConnection connection) {
        final JsonObject acct = message.body();
        final Long sessionTime = acct.getLong(JsonMsgLabel.session_time.name());
        final Long outputOctets64 = acct.getLong(JsonMsgLabel.output_octets_64.name());
        final String serviceName = service.getString(JsonMsgLabel.service_name.name());
        final String userName = service.getString(JsonMsgLabel.user_name.name());
        final String userDomain = service.getString(JsonMsgLabel.user_domain.name());
        final Long quotaTime = service.getLong(JsonMsgLabel.quota_time.name());
        final Long quotaVolume = service.getLong(JsonMsgLabel.quota_volume.name());
        Long newQuotaTime = quotaTime;
        // Example: quota_time 3600 and session_time 600 give 3000. With session_time 4000 the
        // result is -400, which searchExpiredQuotas later sets to 0.
        if (quotaTime != null && quotaTime > 0 && sessionTime != null) {
            newQuotaTime = newQuotaTime - sessionTime;
        }
        Long newQuotaVolume = quotaVolume;
        // Example: quota_volume 1000000 and output_octets_64 1200000 give -200000, which is stored
        // first and then clamped to 0 by the expiry step.
        if (quotaVolume != null && quotaVolume > 0 && outputOctets64 != null) {
            newQuotaVolume = newQuotaVolume - outputOctets64;
        }
        final JsonArray quotasSqlParams = new JsonArray();
        quotasSqlParams.add(newQuotaTime).add(newQuotaVolume).add(userName).add(userDomain).add(serviceName)
                .add(service.getString(JsonMsgLabel.service_domain.name()));
        // The order is update, then expiry search, then reply. An error at any step skips the
        // reply here and reaches the caller's error handler.
        return connection.rxUpdateWithParams(UPDATE_QUOTAS, quotasSqlParams)
                .observeOn(RxHelper.blockingScheduler(vertx))
                .flatMap(res -> searchExpiredQuotas(acct, connection))
                .observeOn(RxHelper.blockingScheduler(vertx))
                .flatMap(needToSendCoa -> {
                    // The sender always gets an empty object; the expiry result only travels on to
                    // decide about the CoA.
                    message.reply(new JsonObject());
                    return Single.just(needToSendCoa);
                });
    }

    /**
     * Runs the time query and then the volume query on the same connection, and zeroes every
     * matching row. Returns true if either query found rows. Example: time rows 5 and 7 and no
     * volume rows give two batch updates and true; no rows in either query give false.
     */
    private Single<Boolean> searchExpiredQuotas(JsonObject acct, SQLConnection connection) {
        final String userName = acct.getString(JsonMsgLabel.user_name.name());
        final String userDomain = acct.getString(JsonMsgLabel.user_domain.name());
        JsonArray sqlParams = new JsonArray().add(userName).add(userDomain);
        return connection
                .rxQueryWithParams(SELECT_EXPIRED_QUOTA_TIME, sqlParams)
                .flatMap(resultSet -> {
                    if (resultSet != null && !resultSet.getResults().isEmpty()) {
                        // Each id goes into its own parameter array, so rxBatchWithParams runs the
                        // update once per row.
                        final List<JsonArray> expiredTimeIds = resultSet.getResults().stream()
                                .map(array -> new JsonArray().add(array.getLong(0)))
                                .collect(Collectors.toList());
                        // The batch result is ignored; only the fact that rows existed sets the
                        // flag.
                        return connection.rxBatchWithParams(UPDATE_EXPIRED_TIME_TO_ZERO, expiredTimeIds)
                                .flatMap(res -> Single.just(true));
                    }
                    return Single.just(false);
                })
                .flatMap(shouldSend -> connection.rxQueryWithParams(SELECT_EXPIRED_QUOTA_VOLUME, sqlParams)
                        .flatMap(resultSet -> {
                            if (resultSet != null && !resultSet.getResults().isEmpty()) {
                                final List<JsonArray> expiredVolumeIds = resultSet.getResults().stream()
                                        .map(array -> new JsonArray().add(array.getLong(0)))
                                        .collect(Collectors.toList());
                                return connection.rxBatchWithParams(UPDATE_EXPIRED_VOLUME_TO_ZERO, expiredVolumeIds)
                                        .flatMap(res -> Single.just(true));
                            }
                            // With no expired volume rows, the result of the time check is carried
                            // through unchanged.
                            return Single.just(shouldSend);
                        }));
    }

    /**
     * Sends one services-reauth CoA for the parent session from the accounting packet. It uses
     * scriptTitle, the service_name as originally received, rather than any script step written
     * into the body since then. The completable finishes when the executor answers; a failure is
     * logged and passed on to the subscriber.
     */
    private Completable sendServiceReauthCoA(JsonObject messageBody, String scriptTitle) {
        final String parentSessionId = messageBody.getString(JsonMsgLabel.parent_session_id.name());
        final String nasIp = messageBody.getString(JsonMsgLabel.nas_ip.name());
        // vrf defaults to "1", the same default used when the session key was built.
        final String vrf = messageBody.getString(JsonMsgLabel.vrf.name(), "1");
        final String userName = messageBody.getString(JsonMsgLabel.user_name.name());
        final String userDomain = messageBody.getString(JsonMsgLabel.user_domain.name());
        logger.debug("Send CoA 'services-reauth' for {}@{} session {}/{}/{}", userName, userDomain, parentSessionId,
                vrf, nasIp);
        final JsonObject command = new JsonObject()
                .put(JsonMsgLabel.command.name(), PcrfCommand.sendBrasCoa.name())
                .put(JsonMsgLabel.subCommand.name(), CoaCmd.servicesReauth.name())
                .put(JsonMsgLabel.nas_ip.name(), nasIp)
                .put(JsonMsgLabel.vrf.name(), vrf)
                .put(JsonMsgLabel.session.name(), parentSessionId)
                .put(JsonMsgLabel.service_name.name(), scriptTitle);
        // rxSend waits for the executor's reply under coaDeliveryOptions; the reply body is only
        // logged and then dropped by toCompletable.
        return vertx.eventBus().rxSend("bras.coa.executor.verticle", command, coaDeliveryOptions)
                .doOnSuccess(message -> logger.debug("CoA command {} successfully response {}", command.encode(),
                        message.body()))
                .doOnError(t -> logger.error("CoA command {} failed response {}", command.encode(), t.getMessage()))
                .toCompletable();
    }

    /**
     * Treats the incoming service_name as a script title, resolves the user's tariff domain, and
     * stores it as service_domain in the body. If a script exists for that title and domain, the
     * step service for the user's current position replaces service_name before the quota update.
     * Otherwise the title is used as the service itself. In each path an expired quota leads to a
     * services-reauth CoA.
     */
    private void processScriptProfile(Message<JsonObject> message) {
        final JsonObject messageBody = message.body();
        final String scriptTitle = messageBody.getString(JsonMsgLabel.service_name.name());
        if (scriptTitle == null) {
            final String error = PcrfErrorCode.mandatoryParamNotFound.getMsg(null, JsonMsgLabel.service_name.name());
            logger.error("Error while process acct: {}", error);
            message.reply(new JsonObject());
            return;
        }
        final String session = messageBody.getString(JsonMsgLabel.parent_session_id.name());
        final String nasIp = messageBody.getString(JsonMsgLabel.nas_ip.name());
        final String vrf = messageBody.getString(JsonMsgLabel.vrf.name(), "1");
        if (session == null || nasIp == null || vrf == null) {
            logger.error("Can't get params to find session (parent_session_id, nas_ip, vrf)");
            message.reply(new JsonObject());
            return;
        }
        final SessionKey skey = new SessionKey(nasIp, vrf, session);
        // A synchronous map read; the value may be null and is passed as is to the tariff domain
        // lookup.
        final UserSessionValue usv = userMap.get(skey);
        // Name and domain come from the session lookup done in processAccountingStop, which wrote
        // them into this body.
        final String userDomain = messageBody.getString(JsonMsgLabel.user_domain.name());
        final String userName = messageBody.getString(JsonMsgLabel.user_name.name());
        if (userName == null || userDomain == null) {
            logger.error("Can't get params to find user (user_name, user_domain)");
            message.reply(new JsonObject());
            return;
        }
        // The lookup is subscribed and observed on the blocking scheduler, so the callbacks below
        // may block.
        ServiceStorage.getInstance().rxGetServiceDomain(userName, userDomain, usv, mysql, logger)
                .subscribeOn(RxHelper.blockingScheduler(vertx))
                .observeOn(RxHelper.blockingScheduler(vertx))
                .subscribe(tariffDomain -> {
                    if (tariffDomain == null) {
                        logger.error("Service domain not found {}@{}", userName, userDomain);
                        message.reply(new JsonObject());
                        return;
                    }
                    // processUserServiceProfile reads service_domain from this body, so it must be
                    // set before any of the paths below.
                    messageBody.put(JsonMsgLabel.service_domain.name(), tariffDomain);
                    final String key = ScriptsUtils.Companion.getKey(scriptTitle, tariffDomain);
                    // There are three paths: the script is found, the map holds scripts but none
                    // for this key, or the map is empty. The last two behave the same.
                    if (scriptsMap != null && !scriptsMap.isEmpty()) {
                        final JsonArray scriptBody = scriptsMap.get(key);
                        if (scriptBody != null) {
                            final JsonObject trackCmd = new JsonObject()
                                    .put(JsonMsgLabel.command.name(), PcrfCommand.getScriptTrack.name())
                                    .put(JsonMsgLabel.service_name.name(), scriptTitle)
                                    .put(JsonMsgLabel.user_domain.name(), userDomain)
                                    .put(JsonMsgLabel.user_name.name(), userName);
                            // Asks the script verticle for the user's current step index within
                            // this script.
                            vertx.eventBus().send("script.request.verticle.cmd", trackCmd, tr -> {
                                if (tr.succeeded()) {
                                    final Integer stepId = ((JsonObject) tr.result().body())
                                            .getInteger(JsonMsgLabel.step.name());
                                    // Example: for the script ["a","b","c"], step 1 selects "b".
                                    // Step 3, a negative step or a missing step gets an empty
                                    // reply and no quota update.
                                    if (stepId == null || stepId < 0 || stepId >= scriptBody.size()) {
                                        logger.error("Wrong stepId {} received for {} while process {}", stepId,
                                                scriptBody, trackCmd);
                                        message.reply(new JsonObject());
                                        return;
                                    } else {
                                        String currStep = scriptBody.getString(stepId);
                                        if (currStep == null) {
                                            logger.error("Null step received by stepId {} at {} while process {}",
                                                    stepId, scriptBody, trackCmd);
                                            message.reply(new JsonObject());
                                            return;
                                        }
                                        // The marker is not a service name, so the first step of
                                        // the script is used in its place.
                                        if (ScriptsConst.AGAIN_MARKER.equals(currStep)) {
                                            currStep = scriptBody.getString(0);
                                            logger.debug("Something strange - '{}' received; replace to 0 element '{}'",
                                                    ScriptsConst.AGAIN_MARKER, currStep);
                                        }
                                        logger.debug("Process service '{}' (replace {} at packet) for {}", currStep,
                                                JsonMsgLabel.service_name.name(), messageBody);
                                        // Overwrites service_name in the shared body, so the quota
                                        // row of the step service is the one updated, while the
                                        // CoA still names scriptTitle.
                                        messageBody.put(JsonMsgLabel.service_name.name(), currStep);
                                        // On success the reply was already sent inside
                                        // updateQuotasAtDatabase or processUserServiceProfile. The
                                        // error consumer replies with errorWhileProcessAcct
                                        // instead.
                                        processUserServiceProfile(message, messageBody).flatMapCompletable(shouldSendServiceReauth -> {
                                            if (shouldSendServiceReauth) {
                                                return sendServiceReauthCoA(messageBody, scriptTitle);
                                            }
                                            return Completable.complete();
                                        }).subscribe(() -> logger.info("Successfuly processed script acct {}", scriptTitle),
                                                t -> PcrfJsonTools.replyRxFail(PcrfErrorCode.errorWhileProcessAcct, message, t.getCause(), logger,
                                                        "find user service profile"));
                                        return;
                                    }
                                } else {
                                    // A failed track request is answered with acctProcessError and
                                    // the quota is left untouched.
                                    logger.error("Error while process command: {}", trackCmd);
                                    PcrfJsonTools.replyRxFail(PcrfErrorCode.acctProcessError, message, tr.cause(), logger,
                                            tr.cause().getMessage());
                                }
                            });
                        } else {
                            // As for a script, an expired quota sends the services-reauth CoA.
                            processUserServiceProfile(message, messageBody).flatMapCompletable(shouldSendServiceReauth ->
                                    shouldSendServiceReauth ? sendServiceReauthCoA(messageBody, scriptTitle) : Completable.complete())
                                    .subscribe(() -> logger.info("Successfuly " +
                                            "processed service acct {}",
                                    scriptTitle), t -> PcrfJsonTools.replyRxFail(PcrfErrorCode.errorWhileProcessAcct, message,
                                    t.getCause(), logger, "find user service profile"));
                        }
                    } else {
                        // No scripts are loaded at all, so the title is treated directly as the
                        // service name.
                        processUserServiceProfile(message, messageBody).flatMapCompletable(shouldSendServiceReauth ->
                                shouldSendServiceReauth ? sendServiceReauthCoA(messageBody, scriptTitle) : Completable.complete())
                                .subscribe(() -> logger.info("Successfuly " +
                                        "processed service acct {}",
                                scriptTitle), t -> PcrfJsonTools.replyRxFail(PcrfErrorCode.errorWhileProcessAcct, message,
                                t.getCause(), logger, "find user service profile"));
                    }
                }, e -> {
                    // A failed tariff domain lookup is answered with mysqlStorageError and no
                    // quota is touched.
                    logger.error("Error while getTariffDomain {}", e);
                    PcrfJsonTools.replyRxFail(PcrfErrorCode.mysqlStorageError, message, e, logger, "sql.auth.service", e.getMessage());
                });
    }

    /**
     * Pages through quota rows, optionally filtered by user_name and/or user_domain. Limit and
     * offset come from the request or the defaults and are appended as numbers. Example:
     * user_domain "d1", limit 10 and offset 20 give "... FROM services WHERE user_domain=? LIMIT
     * 10 OFFSET 20" with params ["d1"]. The reply carries status, limit, offset, amount and data.
     */
    private void getServicePersonal(Message<JsonObject> message) {
        final JsonObject request = message.body();
        final Integer limit = request.getInteger(JsonMsgLabel.limit.name(), DbConst.DEF_LIMIT);
        final Integer offset = request.getInteger(JsonMsgLabel.offset.name(), DbConst.DEF_OFFSET);
        final Map<String, String> filtersMap = new HashMap<>();
        final String userName = request.getString(JsonMsgLabel.user_name.name());
        if (userName != null) {
            filtersMap.put(JsonMsgLabel.user_name.name(), userName);
        }
        final String userDomain = request.getString(JsonMsgLabel.user_domain.name());
        if (userDomain != null) {
            filtersMap.put(JsonMsgLabel.user_domain.name(), userDomain);
        }
        final JsonArray selectParams = new JsonArray();
        // Fills selectParams in the same pass that writes the placeholders, so values line up with
        // "?" in any map order.
        final String queryFiltersFromMap = createParamFilters(filtersMap, selectParams);
        final String selectQuery = new StringBuilder(SELECT_FULL_SERVICE_BASE_QUERY)
                .append(queryFiltersFromMap)
                .append(" LIMIT ").append(limit)
                .append(" OFFSET ").append(offset)
                .toString();
        pcrfMysqlClient.queryWithParams(selectQuery, selectParams, ar -> {
            if (ar.succeeded()) {
                final JsonObject reply = new JsonObject();
                PcrfJsonTools.appendStatus(reply, PcrfErrorCode.success);
                reply.put(JsonMsgLabel.limit.name(), limit);
                reply.put(JsonMsgLabel.offset.name(), offset);
                final ResultSet resultSet = ar.result();
                int amount = 0;
                JsonArray services = new JsonArray();
                final List<JsonArray> results = resultSet.getResults();
                if (results != null && !results.isEmpty()) {
                    // Positions follow SELECT_FULL_SERVICE_BASE_QUERY: names and domains at 0 to
                    // 3, time and volume at 4 and 5, cron at 6.
                    services = results.stream().map(array -> {
                        final String selectedUserName = array.getString(0);
                        final String selectedUserDomain = array.getString(1);
                        final String serviceName = array.getString(2);
                        final String serviceDomain = array.getString(3);
                        final Long quotaTime = array.getLong(4);
                        final Long quotaVolume = array.getLong(5);
                        final String quotaCron = array.getString(6);
                        return new JsonObject()
                                .put(JsonMsgLabel.user_name.name(), selectedUserName)
                                .put(JsonMsgLabel.user_domain.name(), selectedUserDomain)
                                .put(JsonMsgLabel.service_name.name(), serviceName)
                                .put(JsonMsgLabel.service_domain.name(), serviceDomain)
                                .put(JsonMsgLabel.quota_time.name(), quotaTime)
                                .put(JsonMsgLabel.quota_volume.name(), quotaVolume)
                                .put(JsonMsgLabel.quota_cron.name(), quotaCron);
                    }).collect(new JsonCollector());
                    // amount is the number of rows in this page, not the total matching count; it
                    // stays 0 for an empty page.
                    amount = services.size();
                }
                reply.put(JsonMsgLabel.amount.name(), amount).put(JsonMsgLabel.data.name(), services);
                message.reply(reply);
            } else {
                // A failed query is answered with mysqlStorageError for the service table.
                PcrfJsonTools.replyRxFail(PcrfErrorCode.mysqlStorageError, message, ar.cause(), logger,
                        "cyberix_pcrf.service", ar.cause().getMessage());
            }
        });
    }

    /**
     * Does nothing and reports false when the profile has no positive time, no positive volume and
     * no cron reset. With a cron reset, it asks "time.veticle" for the next reset time in the
     * user's domain and converts that into an SQL timestamp string before initQuotas. Without one,
     * initQuotas runs with a null time. Request and parse failures fail the handler.
     */
    private void reinitQuotas(String userName, String userDomain, String serviceName, ServiceProfileObj serviceProfile,
            Handler<AsyncResult<Boolean>> next) {
        if (serviceProfile.getQuotaTime() > 0 || serviceProfile.getQuotaVolume() > 0 ||
                serviceProfile.getQuotaCronReset() != null ) {
            if (serviceProfile.getQuotaCronReset() != null) {
                vertx.eventBus()
                        .rxSend("time.veticle", new JsonObject()
                                .put(JsonMsgLabel.quota_cron.name(), serviceProfile.getQuotaCronReset())
                                .put(JsonMsgLabel.command.name(), PcrfCommand.getNextTime.name())
                                .put(JsonMsgLabel.user_domain.name(), userDomain))
                        .subscribe(s -> {
                            String formattedTime;
                            try {
                                String time = ((JsonObject) s.body()).getString(JsonMsgLabel.quota_cron.name());
                                // The reply is expected as month/day/year, a " - " separator, time
                                // and zone offset; any other form throws and is handled below.
                                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("MM/dd/yyyy - HH:mm:ss Z");
                                // The parsed instant becomes a java.sql.Timestamp, whose toString
                                // form is what gets bound to quota_cron.
                                formattedTime = new Timestamp(ZonedDateTime.parse(time, formatter)
                                        .toInstant()
                                        .toEpochMilli()).toString();
                            } catch (Exception e) {
                                logger.error("Error while parse cronTime, quotas not init", e);
                                next.handle(Future.failedFuture(e));
                                return;
                            }
                            initQuotas(userName, userDomain, serviceProfile, formattedTime, serviceName, next);
                        }, e -> {
                            logger.error("Error while get cronTime, quotas not init", e);
                            next.handle(Future.failedFuture(e));
                        });
            } else {
                initQuotas(userName, userDomain, serviceProfile, null, serviceName, next);
            }
        } else {
            // false tells the caller nothing was re-initialised; the reinit handler still goes on
            // to reply or send CoA.
            next.handle(Future.succeededFuture(false));
        }
    }

    /**
     * Builds "UPDATE services SET ... WHERE ..." from the profile. Positive time and volume are
     * written as literal numbers, and a cron reset is bound as the first parameter. The filter
     * values follow, matching the order of placeholders in the SQL. Example: time 3600, volume 0
     * and cron set give "SET quota_time=3600, quota_cron=? WHERE ..." with params [time, then the
     * four filter values]. The caller only gets here when at least one part applies.
     */
    private void  initQuotas(String userName, String userDomain, ServiceProfileObj serviceProfile,
                             String time, String serviceName, Handler<AsyncResult<Boolean>> handler) {
        final Map<String, String> filtersMap = new HashMap<>();
        filtersMap.put(JsonMsgLabel.user_name.name(), userName);
        filtersMap.put(JsonMsgLabel.user_domain.name(), userDomain);
        filtersMap.put(JsonMsgLabel.service_name.name(), serviceName);
        // The service domain comes from the profile, which was fetched for the user's tariff
        // domain.
        filtersMap.put(JsonMsgLabel.service_domain.name(), serviceProfile.getDomain());
        final JsonArray updateParams = new JsonArray();
        StringJoiner setQuotasJoiner = new StringJoiner(", ");
        if (serviceProfile.getQuotaTime() > 0) {
            StringBuilder quotaTimeSet = new StringBuilder(JsonMsgLabel.quota_time.name())
                    .append("=")
                    .append(serviceProfile.getQuotaTime());
            setQuotasJoiner.add(quotaTimeSet);
        }
        if (serviceProfile.getQuotaVolume() > 0) {
            StringBuilder quotaVolumeSet = new StringBuilder(JsonMsgLabel.quota_volume.name())
                    .append("=")
                    .append(serviceProfile.getQuotaVolume());
            setQuotasJoiner.add(quotaVolumeSet);
        }
        if (serviceProfile.getQuotaCronReset() != null) {
            StringBuilder quotaCronSet = new StringBuilder(JsonMsgLabel.quota_cron.name())
                    .append("=")
                    .append("?");
            // Added before createParamFilters runs, because the SET placeholder comes before the
            // WHERE placeholders in the SQL.
            updateParams.add(time);
            setQuotasJoiner.add(quotaCronSet);
        }
        final String queryFiltersFromMap = createParamFilters(filtersMap, updateParams);
        final String query = new StringBuilder().append("UPDATE ").append(PcrfDatabase.services.name())
                .append(" SET ")
                .append(setQuotasJoiner)
                .append(" ")
                .append(queryFiltersFromMap)
                .toString();
        logger.debug("Init quotas with query: {}", query);
        // A failed update fails the future.
        pcrfMysqlClient.updateWithParams(query, updateParams, ur -> {
            if (ur.succeeded()) {
                logger.debug("Init quotas successfully with query {}", query);
                handler.handle(Future.succeededFuture(true));
            } else {
                logger.error(PcrfErrorCode.mysqlStorageError.getMsg(null,
                        "cyberix_pcrf.service", ur.cause().getMessage()), ur.cause());
                handler.handle(Future.failedFuture(ur.cause()));
            }
        });
    }

    /**
     * Returns "" for an empty map. Otherwise it returns " WHERE col=? AND col=?" and appends each
     * value to params in the same iteration as its placeholder. Example: {user_name:"u1",
     * user_domain:"d1"} gives two "?" conditions and adds "u1" and "d1" in matching order. Map
     * keys are used directly as column names.
     */
    private static String createParamFilters(Map<String, String> filters, JsonArray params) {
        if (filters.isEmpty()) {
            return "";
        }
        final StringJoiner joiner = new StringJoiner(" AND ", " WHERE ", "");
        filters.forEach((column, value) -> {
            joiner.add(column + "=?");
            params.add(value);
        });
        return joiner.toString();
    }

    /**
     * Resolves the tariff domain with the session value of the first key when keys are given, and
     * with null otherwise. It then loads the service profile and re-initialises quotas. With
     * withCoa it sends CoA to every key and replies with that result; without, it replies success.
     * A missing domain, missing profile or lookup error each get their own error code.
     */
    private void reinitOneServiceHandler(String userName, String userDomain, String serviceName,
                                         Message<JsonObject> message, Set<SessionKey> keys, boolean withCoa) {
        UserSessionValue usv = null;
        if (keys != null && !keys.isEmpty()) {
            // Only one session is needed for the domain lookup; all sessions of one user share
            // name and domain.
            SessionKey key = keys.iterator().next();
            usv = userMap.get(key);
        }
        ServiceStorage.getInstance().rxGetServiceDomain(userName, userDomain, usv, mysql, logger)
                .subscribe(tariffDomain -> {
                    if (tariffDomain != null) {
                        final ServiceProfileObj serviceProfile = ServiceStorage.getInstance()
                                .getService(serviceName, tariffDomain);
                        if (serviceProfile != null) {
                            // A failed quota update is answered with the failure, and no CoA is sent.
                            reinitQuotas(userName, userDomain, serviceName, serviceProfile, ur -> {
                                if (ur.failed()) {
                                    PcrfJsonTools.replyRxFail(PcrfErrorCode.mysqlStorageError, message, ur.cause(), logger,
                                            "cyberix_pcrf.service", ur.cause().getMessage());
                                } else if (withCoa) {
                                    // The CoA goes to every session key collected by the caller,
                                    // not only the one used for the domain lookup.
                                    sendBrasCoa(keys, serviceName, br -> {
                                        if (br.succeeded() && br.result() != null) {
                                            message.reply(br.result());
                                        } else {
                                            PcrfJsonTools.replyRxFail(PcrfErrorCode.internalServerError, message, br.cause(), logger);
                                        }
                                    });
                                } else {
                                    // Reached both when quotas were updated and when the profile
                                    // had nothing to re-initialise.
                                    PcrfJsonTools.replyRxOk(message, PcrfErrorCode.success);
                                }
                            });
                        } else {
                            PcrfJsonTools.replyRxFail(PcrfErrorCode.serviceNotFound, message, null, logger,
                                    serviceName, tariffDomain);
                        }
                    } else {
                        PcrfJsonTools.replyRxFail(PcrfErrorCode.cantGetUserTariffDomain, message, null, logger,
                                userName, userDomain);
                    }
                }, e -> PcrfJsonTools.replyRxFail(PcrfErrorCode.mysqlStorageError, message, e, logger,
                "radius", e != null ? e.getMessage() : "UNKNOWN"));
    }

    /**
     * A request naming a session takes precedence: session, nas_ip, vrf (default "1") and
     * service_name identify it, and the user comes from the session map. Otherwise user_name,
     * user_domain and service_name are required. With CoA, that user's sessions are found through
     * a Hazelcast predicate; without CoA, no sessions are looked up. Anything else is answered
     * with incompletePacket.
     */
    private void reinitOneServicePersonal(Message<JsonObject> message, boolean withCoa) {
        final JsonObject request = message.body();
        final String userName = request.getString(JsonMsgLabel.user_name.name());
        final String userDomain = request.getString(JsonMsgLabel.user_domain.name());
        final String session = request.getString(JsonMsgLabel.session.name());
        final String nasIp = request.getString(JsonMsgLabel.nas_ip.name());
        final String vrf = request.getString(JsonMsgLabel.vrf.name(), "1");
        final String serviceName = request.getString(JsonMsgLabel.service_name.name());
        if (session != null && nasIp != null && vrf != null && serviceName != null) {
            final SessionKey key = new SessionKey(nasIp, vrf, session);
            final UserSessionValue value = userMap.get(key);
            // Only the name is checked here; the domain passed on may still be null.
            if (value != null && value.getName() != null) {
                reinitOneServiceHandler(value.getName(), value.getDomain(), serviceName, message, Collections.singleton(key), withCoa);
            } else {
                PcrfJsonTools.replyRxFail(PcrfErrorCode.userSessionNotFound, message, null, logger,
                        session, vrf, nasIp);
            }
        } else if (userName != null && userDomain != null && serviceName != null) {
            Set<SessionKey> keys;
            if (withCoa) {
                String sql = ServiceUtils.Companion.getSqlPredicateF(userName, userDomain);
                final SqlPredicate predicate = new SqlPredicate(sql);
                // keySet with a predicate searches the whole distributed map. An empty result
                // leads sendBrasCoa to answer sessionToCoaNotFound after the quota update.
                keys = userMap.keySet(predicate);
                logger.debug("Search sessions by {} to CoA service '{}': {}", sql, serviceName, keys);
            } else {
                // Without CoA no session is needed, so the tariff domain lookup receives a null
                // session value.
                keys = null;
            }
            reinitOneServiceHandler(userName, userDomain, serviceName, message, keys, withCoa);
        } else {
            PcrfJsonTools.replyRxFail(PcrfErrorCode.incompletePacket, message, null, logger,
                    "user_name, user_domain or service_name; session, nas_ip, vrf or service_name");
        }
    }

    /**
     * Sends a services-reauth CoA to one session without touching quotas. The handler always gets
     * a succeeded result: the CoA result, or a status object with internalServerError or
     * incompletePacket. The caller therefore always replies normally.
     */
    private void reauthOneServicePersonal(JsonObject request, Handler<AsyncResult<JsonObject>> next) {
        final String session = request.getString(JsonMsgLabel.session.name());
        final String nasIp = request.getString(JsonMsgLabel.nas_ip.name());
        final String vrf = request.getString(JsonMsgLabel.vrf.name(), "1");
        final String serviceName = request.getString(JsonMsgLabel.service_name.name());
        if (session != null && nasIp != null && vrf != null && serviceName != null) {
            final SessionKey key = new SessionKey(nasIp, vrf, session);
            sendBrasCoa(Collections.singleton(key), serviceName, br -> {
                if (br.succeeded() && br.result() != null) {
                    next.handle(Future.succeededFuture(br.result()));
                } else {
                    logger.error("Error while send CoA services-reauth", br.cause());
                    next.handle(Future.succeededFuture(PcrfJsonTools.appendStatus(new JsonObject(), PcrfErrorCode.internalServerError,
                            "services-reauth")));
                }
            });
        } else {
            logger.error(PcrfErrorCode.incompletePacket.getMsg(null, "session, nas_ip, vrf or service_name"));
            next.handle(Future.succeededFuture(PcrfJsonTools.appendStatus(new JsonObject(),
                    PcrfErrorCode.incompletePacket, "session, nas_ip, vrf or service_name")));
        }
    }

    /**
     * Sends one services-reauth CoA per session key. Each future completes whether that CoA
     * succeeded or failed, so the composite always succeeds and the result is success once every
     * executor answer has arrived; single failures are only logged. A null or empty key set yields
     * sessionToCoaNotFound as a succeeded result.
     */
    private void sendBrasCoa(Set<SessionKey> keys, String serviceName, Handler<AsyncResult<JsonObject>> next) {
        if (keys != null && !keys.isEmpty()) {
            final List<Future> futures = new ArrayList<>();
            keys.forEach(sessionKey -> {
                Future<Void> future = Future.future();
                futures.add(future);
                // The target comes entirely from the session key: its BRAS IP, VRF and session id.
                final JsonObject command = new JsonObject()
                        .put(JsonMsgLabel.command.name(), PcrfCommand.sendBrasCoa.name())
                        .put(JsonMsgLabel.subCommand.name(), CoaCmd.servicesReauth.name())
                        .put(JsonMsgLabel.nas_ip.name(), sessionKey.getBrasIp())
                        .put(JsonMsgLabel.vrf.name(), sessionKey.getVrf())
                        .put(JsonMsgLabel.session.name(), sessionKey.getSessionId())
                        .put(JsonMsgLabel.service_name.name(), serviceName);
                logger.debug("Send command: {}", command);
                vertx.eventBus().send("bras.coa.executor.verticle", command, coaDeliveryOptions, r -> {
                    if (r.succeeded()) {
                        logger.debug("CoA command {} successfully response {}", command.encode(), r.result().body());
                    } else {
                        logger.error("CoA command {} failed response {}", command.encode(),
                                PcrfJsonTools.checkJsonMessage(r.cause()).encode());
                    }
                    // Completing even on failure keeps one failed CoA from stopping the others or
                    // failing the whole command.
                    future.complete();
                });
            });
            // The composite's outcome is not inspected; the reply is always success at this point.
            CompositeFuture.all(futures).setHandler(r -> next.handle(Future.succeededFuture(PcrfJsonTools.toJsonObject(PcrfErrorCode.success))));
        } else {
            next.handle(Future
                    .succeededFuture(PcrfJsonTools.appendStatus(new JsonObject(), PcrfErrorCode.sessionToCoaNotFound, "servicesReauth")));
        }
    }
}
