/*
 * Answers RADIUS access requests for scripted tariffs. A script is an ordered list of service
 * names for one title and tariff domain; scripts are loaded from PCRF_SCRIPTS into a shared local
 * map, and each user's position in a script is kept as a step row in the scripts table. For an
 * AccessRequest, the code finds the tariff domain, the script and the stored step, then queries
 * the service at that step over the event bus. An expired quota moves the user to the next step,
 * wrapping to the start at the again marker, until a service with quota remains or the script ends
 * in a reject. Separate consumers reload, drop or list cached scripts and read or delete tracking
 * rows.
 */
package org.cyberix.softwlc.pcrf.vertx.script.verticle;

import io.vertx.core.AsyncResult;
import io.vertx.core.CompositeFuture;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.core.logging.Logger;
import io.vertx.core.logging.LoggerFactory;
import io.vertx.ext.sql.SQLConnection;
import io.vertx.rxjava.core.RxHelper;
import io.vertx.rxjava.core.eventbus.Message;
import io.vertx.rxjava.core.shareddata.LocalMap;
import io.vertx.rxjava.ext.jdbc.JDBCClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.jradius.dictionary.Attr_UserName;
import net.jradius.dictionary.vsa_cisco.Attr_CiscoAVPair;
import net.jradius.dictionary.vsa_cyberix.Attr_CyberixDomain;
import net.jradius.packet.AccessAccept;
import net.jradius.packet.AccessRequest;
import net.jradius.packet.RadiusRequest;
import net.jradius.packet.RadiusResponse;

import org.cyberix.softwlc.hazelcast.common.DbConst;
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools;
import org.cyberix.softwlc.pcrf.common.PcrfCommand;
import org.cyberix.softwlc.pcrf.common.PcrfConst;
import org.cyberix.softwlc.pcrf.common.cisco.CiscoAvPairPrefix;
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel;
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode;
import org.cyberix.softwlc.pcrf.pools.radius.ServiceStorage;
import org.cyberix.softwlc.pcrf.tools.JsonCollector;
import org.cyberix.softwlc.pcrf.vertx.radius.VertxRadiusC;
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.MySqlClientFactoryVersion2;
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.RadiusVerticleVersion2;
import org.cyberix.softwlc.pcrf.vertx.script.handler.ScriptsConst;
import org.cyberix.softwlc.pcrf.vertx.script.handler.SelectScriptMode;
import org.cyberix.softwlc.pcrf.vertx.script.util.ScriptsUtils;
import org.cyberix.softwlc.pcrf.vertx.tools.SqlTools;
import org.jetbrains.annotations.NotNull;

/**
 * Verticle that binds three event bus addresses. It uses two shared JDBC clients: the radius
 * database holds script definitions, and the pcrf database holds per-user tracking rows.
 */
public class ScriptRequestVerticle extends RadiusVerticleVersion2 {

    /**
     * Loads the rows of one script, selected by both title and domain. Rows come back as title,
     * domain, service, exec_order, and reloadScript reads the columns by those positions.
     */
    private static final String SELECT_NAMED_SQL = "SELECT title, domain, service, exec_order FROM PCRF_SCRIPTS WHERE title = ? AND domain = ? ORDER BY title, domain, exec_order";
    /**
     * Loads the rows of every script for a full cache rebuild, with the same column order as the
     * named query.
     */
    private static final String SELECT_ALL_SQL = "SELECT title, domain, service, exec_order FROM PCRF_SCRIPTS ORDER BY title, domain, exec_order";
    /**
     * Base query for tracking rows. A WHERE clause from buildQueryFilters may be appended, and
     * column positions 0 to 3 are read as title, user name, domain and step.
     */
    public static final String SELECT_SCRIPTS_BASE_QUERY = "SELECT title, user_name, domain, step FROM scripts";
    public static final String DELETE_SCRIPT_BY_TITLE_DOMAIN = "DELETE FROM scripts WHERE title=? AND domain=?";
    /**
     * Parameters must be bound in the order step, title, domain, user name, as updateStageId does.
     */
    public static final String UPDATE_SCRIPT_STEP = "UPDATE scripts SET step=? WHERE title=? AND domain=? AND user_name=?";
    /**
     * Parameters must be bound in the order title, user name, domain, step, as searchScriptTrack
     * does when it creates a missing row.
     */
    public static final String INSERT_SCRIPT_PREPARED = "INSERT INTO scripts(title,user_name,domain,step) VALUES(?,?,?,?)";

    /**
     * Step index given to a user who has no tracking row yet, which is the first service of the
     * script.
     */
    public static final Integer DEFAULT_INDEX = 0;

    private Logger logger;

    /**
     * Client for the database configured under "radius". It serves the PCRF_SCRIPTS reads and the
     * tariff domain lookup.
     */
    private JDBCClient radiusMysqlClient;
    /**
     * Client for the database configured under "sql.pcrf". It serves every read and write of the
     * per-user scripts tracking table.
     */
    private JDBCClient pcrfMysqlClient;
    /**
     * Shared map of cached scripts. Each key is built by ScriptsUtils from title and domain, and
     * each value is the ordered JSON array of service names, which may contain
     * ScriptsConst.AGAIN_MARKER.
     */
    private LocalMap<String, JsonArray> scriptsMap;
    
    /**
     * Creates the clients, schedules a full script load and registers three consumers. The start
     * future completes only after all three consumer registrations succeed, and fails with the
     * first failure cause otherwise. The script load is not part of that wait.
     */
    @Override
    public void start(@NotNull final Future<Void> startFuture) {
        logger = LoggerFactory.getLogger(ScriptRequestVerticle.class);

        pcrfMysqlClient = MySqlClientFactoryVersion2.createShared(vertx,
                config().getJsonObject("sql.pcrf",
                        DbConst.PCRF_DB_DEFAULT),
                "sql.pcrf"
        );

        radiusMysqlClient = MySqlClientFactoryVersion2.createShared(vertx,
                config().getJsonObject("radius",
                        PcrfConst.RADIUS_DB_DEFAULT),
                "radius"
        );

        scriptsMap = vertx.sharedData().getLocalMap("PCRF_SCRIPTS");
        // Loads every script on the verticle context after start returns. A request that arrives
        // before this query finishes finds no script and is rejected.
        vertx.runOnContext(e -> reloadScript(null));

        // Each consumer registration completes one of these futures; CompositeFuture.all then
        // joins them.
        ArrayList<Future> futures = new ArrayList<>(3);

        Future<Void> f2 = Future.future();
        futures.add(f2);
        vertx.eventBus()
                .consumer("script.request.verticle", this::processMessage)
                .completionHandler(r -> {
                    if (r.succeeded()) {
                        f2.complete();
                    } else {
                        logger.error("Error while open consumer {}", r.cause(), "script.request.verticle");
                        f2.fail(r.cause());
                    }
                });

        Future<Void> f3 = Future.future();
        futures.add(f3);

        vertx.eventBus()
                .consumer("script.request.verticle.cmd", this::processCmdMessage)
                .completionHandler(r -> {
                    if (r.succeeded()) {
                        f3.complete();
                    } else {
                        logger.error("Error while open consumer {}", r.cause(), "script.request.verticle.cmd");
                        f3.fail(r.cause());
                    }
                });

        // Registered as a local consumer, so getScriptsList is reachable only from this Vert.x
        // instance and not across a cluster.
        Future<Void> f4 = Future.future();
        futures.add(f4);
        vertx.eventBus()
                .localConsumer("script.request.verticle.local", this::processLocal)
                .completionHandler(r -> {
                    if (r.succeeded()) {
                        f4.complete();
                    } else {
                        logger.error("Error while open consumer {}", r.cause(), "script.request.verticle.local");
                        f4.fail(r.cause());
                    }
                });

        CompositeFuture cf = CompositeFuture.all(futures);
        // With this compose variant, the handler runs only when every registration succeeded. A
        // failure goes straight to startFuture, so the else branch is only a guard.
        cf.compose(r -> {
            if (r.succeeded()) {
                logger.error("Started. Version: {}", getClass().getPackage().getImplementationVersion());
                startFuture.complete();
            } else {
                startFuture.fail(r.cause());
            }
        }, startFuture);
    }

    /**
     * Handles RADIUS traffic for scripts. Only AccessRequest packets are processed. A request
     * missing user name, script title or user domain is answered with a raw reject before any
     * lookup is made.
     */
    private void processMessage(Message<RadiusRequest> message) {
        RadiusRequest packet = message.body();

        if (packet instanceof AccessRequest) {
            JsonObject jsonObj = PcrfJsonTools.parsePacketToJson(packet, logger);

            String userName = jsonObj.getString(JsonMsgLabel.user_name.name());
            if (userName == null) {
                logger.error("User name is null in incoming AccessRequest packet {}", packet);
                message.reply(createRawRejectPacket(packet), VertxRadiusC.RADIUS_DELIV);
                return;
            }
            String scriptTitle = jsonObj.getString(JsonMsgLabel.service_name.name());
            if (scriptTitle == null) {
                logger.error("Script name is null in incoming AccessRequest packet {}", packet);
                message.reply(createRawRejectPacket(packet), VertxRadiusC.RADIUS_DELIV);
                return;
            }

            String userDomain = jsonObj.getString(JsonMsgLabel.user_domain.name());
            if (userDomain == null) {
                logger.error("User domain is null in incoming AccessRequest packet {}", packet);
                message.reply(createRawRejectPacket(packet), VertxRadiusC.RADIUS_DELIV);
                return;
            }

            // Resolves the user's tariff domain from the radius database. A failed lookup is
            // answered through replyRxFail, while a lookup that succeeds with a null result gets a
            // RADIUS reject.
            ServiceStorage.getInstance().getServiceDomain(userName, userDomain, null, radiusMysqlClient,
                    logger, dr -> {
                        if (dr.failed()) {
                            PcrfJsonTools.replyRxFail(PcrfErrorCode.errorWhileProcessAuth,
                                    message, dr.cause(), logger, "get service domain failed");
                            return;
                        }

                        if (dr.result() == null) {
                            String error = PcrfErrorCode.cantGetUserTariffDomain
                                    .getMsg(null, userName, userDomain);
                            logger.error("Error while process service request: {}",
                                    dr.cause(), error);
                            message.reply(createRawRejectPacket(packet), VertxRadiusC.RADIUS_DELIV);
                            return;
                        }

                        String tariffDomain = dr.result();

                        // The cached script is found under the tariff domain returned by the
                        // lookup. The tracking row below is keyed by the user's own domain from
                        // the packet instead.
                        String key = ScriptsUtils.Companion.getKey(scriptTitle, tariffDomain);

                        JsonArray scriptBody = scriptsMap != null ? scriptsMap.get(key) : null;
                        if (scriptBody != null) { //geting service step from script track table
                            JsonObject trackRequest = new JsonObject()
                                    .put(JsonMsgLabel.service_name.name(), scriptTitle)
                                    .put(JsonMsgLabel.user_domain.name(), userDomain)
                                    .put(JsonMsgLabel.user_name.name(), userName);

                            // Reads the user's stored step, or creates it at 0 on first use,
                            // before the service at that step is queried.
                            searchScriptTrack(trackRequest, scriptBody, tr -> {
                                if (tr.succeeded()) {
                                    executeServiceSearch(message, jsonObj, scriptBody,
                                            tr.result().getInteger(JsonMsgLabel.step.name()));
                                } else {
                                    PcrfJsonTools.replyRxFail(PcrfErrorCode.getScriptTrackFailed,
                                            message, tr.cause(), logger, trackRequest, tr.cause().getMessage());
                                }
                            });
                        } else {
                            logger.debug(PcrfErrorCode.scriptDoesntExists
                                    .getMsg(null, scriptTitle, tariffDomain));

                            //No script found. Reject statement
                            message.reply(createRawRejectPacket(packet), VertxRadiusC.RADIUS_DELIV);
                        }
                    });
        }
    }

    /**
     * Dispatches management commands by name. A name that PcrfCommand.valueOf does not know fails
     * the message with unknownCommand. A known command without a case here fails with
     * unexpectedCommand. reloadScript and deleteScript never reply on the message.
     */
    private void processCmdMessage(Message<JsonObject> message) {
        JsonObject request = message.body();

        String commandStr = request.getString(JsonMsgLabel.command.name());

        try {
            PcrfCommand command = PcrfCommand.valueOf(commandStr);

            switch (command) {
                case getScriptTrack: {
                    // No script body is passed here. If the user has no tracking row, one is
                    // inserted at step 0 and the init command is sent with a null service list.
                    searchScriptTrack(message.body(), null, gr -> {
                        if (gr.succeeded()) {
                            message.reply(gr.result());
                        } else {
                            PcrfJsonTools.replyRxFail(PcrfErrorCode.internalServerError, message, gr.cause(), logger,
                                    request);
                        }
                    });
                    break;
                }
                case reloadScript: {
                    reloadScript(message);
                    break;
                }
                case deleteScript: {
                    deleteScript(message);
                    break;
                }
                case wipeScriptContent: {
                    // Deletes tracking rows from the database; it does not touch the cached script
                    // definition.
                    deleteScriptInDB(message);
                    break;
                }
                case getScriptsTracking:
                    getScriptsTracking(message);
                    break;
                default: {
                    JsonObject reply = new JsonObject();
                    PcrfJsonTools.appendStatus(reply, PcrfErrorCode.unexpectedCommand, command.name(),
                            "script.request.verticle.cmd");

                    logger.error(reply.encodePrettily());
                    message.fail(PcrfErrorCode.unexpectedCommand.getCode(), reply.encode());
                }
            }
        } catch (IllegalArgumentException ie) {
            PcrfErrorCode err = PcrfErrorCode.unknownCommand;
            String errs = err.getMsg(null, commandStr);
            logger.error(errs, ie);
            message.fail(err.getCode(), errs);
        }
    }

    /**
     * Handles the local-only address, which accepts just getScriptsList; every other valid command
     * fails with unexpectedCommand.
     */
    private void processLocal(Message<JsonObject> message) {
        JsonObject request = message.body();
        String commandStr = request.getString(JsonMsgLabel.command.name());

        try {
            PcrfCommand command = PcrfCommand.valueOf(commandStr);
            if (command == PcrfCommand.getScriptsList) {
                getScriptsList(message);
            } else {
                JsonObject reply = new JsonObject();
                PcrfJsonTools.appendStatus(reply, PcrfErrorCode.unexpectedCommand, command.name(),
                        "script.request.verticle.local");
                logger.error(reply.encodePrettily());
                message.fail(PcrfErrorCode.unexpectedCommand.getCode(), reply.encode());
            }
        } catch (IllegalArgumentException ie) {
            PcrfErrorCode err = PcrfErrorCode.unknownCommand;
            String errs = err.getMsg(null, commandStr);
            logger.error(errs, ie);
            message.fail(err.getCode(), errs);
        }
    }

    /**
     * Queries the service at index curId and decides the RADIUS reply from its quotas. It recurses
     * to later steps while quotas are expired. Each step change is persisted by updateStageId
     * without waiting for the write to finish.
     */
    private void executeServiceSearch(Message<RadiusRequest> message, JsonObject jsonRequest, JsonArray scriptBody,
                                      int curId) {
        RadiusRequest packet = message.body();

        //process next step if possible
        if (curId < 0 || curId >= scriptBody.size()) {
            logger.error("Wrong script currServiceTitle Id index");
            message.reply(createRawRejectPacket(packet), VertxRadiusC.RADIUS_DELIV);
            return;
        }

        //get service to search
        String currServiceName;
        // The again marker restarts the script. For body [A, B, AGAIN] at step 2, the service
        // becomes A and step 0 is stored before A is queried.
        if (ScriptsConst.AGAIN_MARKER.equals(scriptBody.getString(curId))) {
            curId = 0;
            currServiceName = scriptBody.getString(curId);
            //restart script
            updateStageId(jsonRequest, curId);
            logger.debug("While requesting service '{}' marker was received. Go to first step of script {}",
                    ScriptsConst.AGAIN_MARKER, currServiceName);
        } else {
            currServiceName = scriptBody.getString(curId);
        }

        //execute search
        AccessRequest request = new AccessRequest();
        request.addAttribute(new Attr_UserName(currServiceName));

        String domain = jsonRequest.getString(JsonMsgLabel.user_domain.name());
        request.addAttribute(new Attr_CyberixDomain(domain));

        request.addAttribute(new Attr_CiscoAVPair(CiscoAvPairPrefix.command.getMsg("service-auth")));

        Attr_CiscoAVPair qt = new Attr_CiscoAVPair();
        qt.setAttributeOp(8);
        String user = jsonRequest.getString(JsonMsgLabel.user_name.name());
        qt.setValue(CiscoAvPairPrefix.user.getMsg(user));
        request.addAttribute(qt);

        //this variable is necessary, because in lambda expression curId must be final
        int step = curId;
        // The service verticle replies with a RadiusResponse. Only AccessAccept is inspected; any
        // other response is passed back to the caller unchanged.
        vertx.eventBus().send("service.request.verticle", request, VertxRadiusC.RADIUS_DELIV,
                serviceRes -> {
                    int next = step + 1;
                    if (serviceRes.failed()) {
                        PcrfJsonTools.replyRxFail(PcrfErrorCode.errorWhileRequestService, message,
                                serviceRes.cause(), logger, currServiceName, user, domain);
                        return;
                    }

                    RadiusResponse response = (RadiusResponse) serviceRes.result().body();
                    if (response instanceof AccessAccept) {
                        JsonObject accessJson = PcrfJsonTools.parsePacketToJson(response, logger);
                        logger.debug("Service reply on '{}' for {}: {}. parsed {}",
                                currServiceName, jsonRequest, response, accessJson);

                        //If tariff has no quota accept as is
                        Long quotaVolume = accessJson.getLong(JsonMsgLabel.quota_volume.name());
                        Long quotaTime = accessJson.getLong(JsonMsgLabel.quota_time.name());
                        String quotaCron = accessJson.getString(JsonMsgLabel.quota_cron.name());
                        // A reply with no volume, time or cron quota is accepted, and the service
                        // reply's attributes are copied onto it.
                        if (quotaVolume == null && quotaTime == null && quotaCron == null) {
                            logger.debug("Strange script without quotas - accept.");
                            RadiusResponse resp = createAcceptPacket(packet);
                            resp.addAttributes(response.getAttributes());
                            message.reply(resp, VertxRadiusC.RADIUS_DELIV);
                        } else if ((quotaTime != null && quotaTime <= 0) ||
                                (quotaVolume != null && quotaVolume <= 0)) {
                            //quota issue
                            if (next < scriptBody.size()) {
                                // Wraps to the first step when the next entry is the marker. For
                                // [A, B, AGAIN] at step 1 with B expired, next becomes 0 and A is
                                // queried. For [A, B] at step 1, next is 2, which equals the size,
                                // so the request is rejected.
                                if (ScriptsConst.AGAIN_MARKER.equals(scriptBody.getString(next))) {
                                    next = 0;
                                }
                                // The current service's quotas are reset only when the script
                                // loops, so the service is fresh when the loop reaches it again.
                                // The reset is sent without waiting, so the next search may run
                                // before it completes.
                                if (scriptBody.contains(ScriptsConst.AGAIN_MARKER)) {
                                    logger.debug("Quota expired. Re-init service on current step and get next [{}].", next);
                                    resetRealServiceQuotas(jsonRequest.getString(JsonMsgLabel.user_name.name()),
                                            jsonRequest.getString(JsonMsgLabel.user_domain.name()), currServiceName);
                                }
                                updateStageId(jsonRequest, next);
                                executeServiceSearch(message, jsonRequest, scriptBody, next);
                            } else {
                                logger.error("End of script was reached. Reject");
                                //We reached end of script
                                message.reply(createRawRejectPacket(packet), VertxRadiusC.RADIUS_DELIV);
                            }
                        } else {
                            logger.debug("Valid quoted service reply. Not expired yet.");
                            RadiusResponse resp = createAcceptPacket(packet);
                            resp.addAttributes(response.getAttributes());
                            message.reply(resp, VertxRadiusC.RADIUS_DELIV);
                        }
                    } else {
                        //We reached reject in one of scripts tariffs
                        message.reply(response, VertxRadiusC.RADIUS_DELIV);
                    }
                });
    }

    /**
     * Stores the step for the user's tracking row. The script title is read from service_name in
     * the request JSON. A failed update is only logged, so the caller continues either way.
     */
    private void updateStageId(JsonObject jsonRequest, int next) {
        String userDomain = jsonRequest.getString(JsonMsgLabel.user_domain.name());
        String title = jsonRequest.getString(JsonMsgLabel.service_name.name());
        String userName = jsonRequest.getString(JsonMsgLabel.user_name.name());

        logger.debug("Update script step for user: {}, title: {}, domain: {}, next step: {}", userName, title, userDomain,
                next);

        JsonArray sqlUpdateParams = new JsonArray();
        sqlUpdateParams
                .add(next)
                .add(title)
                .add(userDomain)
                .add(userName);

        pcrfMysqlClient.updateWithParams(UPDATE_SCRIPT_STEP, sqlUpdateParams, ur -> {
            if (ur.failed()) {
                Throwable cause = ur.cause();
                logger.error(PcrfErrorCode.mysqlStorageError
                        .getMsg(null, "cyberix_pcrf.scripts", cause.getMessage()), cause);
            }
        });
    }

    /**
     * Rebuilds the cache. A null message, or one with neither title nor domain, reloads every
     * script; a message with both reloads one script. A message with only one of the two is logged
     * and ignored. The message is only read for its title and domain; nothing is replied on it.
     */
    private void reloadScript(final Message<JsonObject> message) {
        String scriptTitle;
        String scriptDomain;
        if (message != null) {
            JsonObject request = message.body();
            scriptTitle = request.getString(JsonMsgLabel.title.name());
            scriptDomain = request.getString(JsonMsgLabel.domain.name());
        } else {
            scriptTitle = null;
            scriptDomain = null;
        }

        logger.debug("Reload script by title='{}', domain='{}'", scriptTitle, scriptDomain);

        String sql;
        JsonArray params = new JsonArray();
        final SelectScriptMode mode;
        // Only the both-null case falls through to a full load; exactly one null value aborts
        // here.
        if (scriptTitle == null || scriptDomain == null) {
            if (scriptTitle != null || scriptDomain != null) {
                String error = PcrfErrorCode.incompletePacket.getMsg(null, "title or domain");
                logger.error("Error while reload scripts: {}", error);
                return;
            }
            sql = SELECT_ALL_SQL;
            mode = SelectScriptMode.EVERYTHING;
        } else {
            sql = SELECT_NAMED_SQL;
            params.add(scriptTitle).add(scriptDomain);
            mode = SelectScriptMode.STRICT_SEARCH;
        }

        // Takes a raw connection so the core query API can be used. The connection is closed on
        // each path once the query callback has run.
        radiusMysqlClient.getConnection(ares -> {
            if (ares.failed() || ares.result() == null) {
                String error = PcrfErrorCode.mysqlStorageError.getMsg(null, "radius",
                        ares.cause() != null ? ares.cause().getMessage() : "UNKNOWN");
                logger.error("Error while reload scripts: {}", ares.cause(), error);
                return;
            }

            SQLConnection conn = ares.result().getDelegate();
            logger.debug("SQL {}; PARAMS {}", sql, params);
            conn.queryWithParams(sql, params, selectRes -> {
                if (selectRes.failed()) {
                    String error = PcrfErrorCode.mysqlStorageError.getMsg(null, "PCRF_SCRIPTS",
                            selectRes.cause().getMessage());
                    logger.error("Error while reload scripts: {}", selectRes.cause(), error);
                    SqlTools.Companion.close(conn, logger);
                    return;
                }
                List<JsonArray> content = selectRes.result().getResults();
                // A named reload that finds no rows leaves the existing cache entry in place
                // instead of removing it.
                if (mode == SelectScriptMode.STRICT_SEARCH && content.isEmpty()) {
                    String error = PcrfErrorCode.scriptDoesntExists.getMsg(null, scriptTitle, scriptDomain);
                    logger.error("Error while reload scripts: {}", selectRes.cause(), error);
                    SqlTools.Companion.close(conn, logger);
                    return;
                }

                SqlTools.Companion.close(conn, logger);
                logger.debug("content {}", content);
                //build jsonObject with Sorted list
                JsonObject reply = new JsonObject();
                //parse retrived data to map and sort data results based on content data, then parse it to jsonObject
                TreeMap<String, TreeMap<Integer, String>> newMap = new TreeMap<>();
                // Groups rows by cache key and sorts each group by exec_order. For rows (T, D, A,
                // 2) and (T, D, B, 1), the key for T and D gets [B, A]. If two rows share an
                // exec_order, the later row replaces the earlier one.
                for (JsonArray row : content) {
                    String key = ScriptsUtils.Companion.getKey(row.getString(0), row.getString(1));
                    TreeMap<Integer, String> value;
                    if (!newMap.containsKey(key)) {
                        value = new TreeMap<>();
                        newMap.put(key, value);
                    } else {
                        value = newMap.get(key);
                    }
                    value.put(row.getInteger(3), row.getString(2));
                }
                for (Map.Entry<String, TreeMap<Integer, String>> entry : newMap.entrySet()) {
                    reply.put(entry.getKey(), new JsonArray(new ArrayList<>(entry.getValue().values())));
                }

                //update localMap
                if (mode == SelectScriptMode.EVERYTHING) {
                    // A full reload clears the map first, so scripts no longer in the table drop
                    // out of the cache.
                    scriptsMap.clear();
                    for (String key : reply.fieldNames()) {
                        scriptsMap.put(key, reply.getJsonArray(key));
                    }
                } else {
                    // The named query filters on one title and one domain, and the empty case
                    // returned earlier, so the reply holds exactly one key here.
                    String key = reply.fieldNames().iterator().next();
                    scriptsMap.put(key, reply.getJsonArray(key));
                }
            });
        });
    }

    /**
     * Lists cached scripts, optionally filtered by title and domain. Each key is split with
     * ScriptsConst.SPLIT_REGEX, and its first part is compared with the title and its second with
     * the domain. A key that does not split into exactly two parts is always included.
     */
    private void getScriptsList(Message<JsonObject> message) {
        JsonObject request = message.body();
        JsonObject data = new JsonObject();

        String scriptTitle = (String) request.getMap().get(JsonMsgLabel.title.name());
        String scriptDomain = (String) request.getMap().get(JsonMsgLabel.domain.name());

        for (String key : (Set<String>) scriptsMap.getDelegate().keySet()) {
            String[] part = key.split(ScriptsConst.SPLIT_REGEX);
            if ((scriptTitle != null && part.length == 2 && !part[0].equals(scriptTitle)) ||
                    (scriptDomain != null && part.length == 2 && !part[1].equals(scriptDomain))) {
                continue;
            }
            data.put(key, scriptsMap.get(key));
        }

        JsonObject reply = new JsonObject();
        PcrfJsonTools.appendStatus(reply, PcrfErrorCode.success);
        reply.put(JsonMsgLabel.data.name(), data);
        reply.put(JsonMsgLabel.amount.name(), data.size());
        message.reply(reply);
    }

    /**
     * Removes one script from the local cache only; the database rows stay. The script returns on
     * the next reload of it. Both title and domain are required, and no reply is sent in any case.
     */
    private void deleteScript(Message<JsonObject> message) {
        JsonObject request = message.body();

        String scriptTitle = request.getString(JsonMsgLabel.title.name());
        String scriptDomain = request.getString(JsonMsgLabel.domain.name());

        logger.debug("Remove cached script by title='{}', domain='{}'", scriptTitle, scriptDomain);

        if (scriptTitle == null || scriptDomain == null) {
            logger.error("Incomplete {} packet: {}", PcrfCommand.deleteScript.name(), request);
            return;
        }

        String key = ScriptsUtils.Companion.getKey(scriptTitle, scriptDomain);
        scriptsMap.remove(key);
    }

    /**
     * Deletes every user's tracking row for the given title and domain in the pcrf scripts table,
     * then replies success or scriptContentDeleteFailed. Without both title and domain it replies
     * incompletePacket.
     */
    private void deleteScriptInDB(Message<JsonObject> message) {
        JsonObject request = message.body();
        String scriptTitle = request.getString(JsonMsgLabel.title.name());
        String scriptDomain = request.getString(JsonMsgLabel.domain.name());

        logger.debug("Wipe script by title='{}', domain='{}'", scriptTitle, scriptDomain);

        if (scriptTitle == null || scriptDomain == null) {
            PcrfJsonTools.replyRxFail(PcrfErrorCode.incompletePacket, message, null, logger, "title or domain");
            return;
        }

        JsonArray sqlParams = new JsonArray()
                .add(scriptTitle)
                .add(scriptDomain);

        pcrfMysqlClient
                .rxUpdateWithParams(DELETE_SCRIPT_BY_TITLE_DOMAIN, sqlParams)
                .toCompletable()
                .subscribe(
                        () -> PcrfJsonTools.replyRxOk(message, PcrfErrorCode.success),
                        throwable -> PcrfJsonTools.replyRxFail(PcrfErrorCode.scriptContentDeleteFailed,
                                message, throwable, logger, scriptTitle, scriptDomain, throwable.getMessage())
                );
    }

    /**
     * Returns the stored step as {step: n}. With no matching row, it first inserts one at
     * DEFAULT_INDEX and sends initAllServicesPersonal with scriptBody as the service list, then
     * returns step 0 once that command succeeds. Errors from the query, the insert or the init
     * call all reach the handler as failures.
     */
    private void searchScriptTrack(JsonObject request, final JsonArray scriptBody, Handler<AsyncResult<JsonObject>> handler) {
        if (request == null) {
            String error = PcrfErrorCode.incomingParamIsNull.getMsg(null, PcrfCommand.getScriptTrack.name());
            logger.error("Error while get script track: {}", error);

            handler.handle(Future.failedFuture(error));
            return;
        }

        logger.debug("searchScriptTrack request: {}", request);

        final String scriptTitle = request.getString(JsonMsgLabel.service_name.name());
        final String scriptDomain = request.getString(JsonMsgLabel.user_domain.name());
        final String scriptUser = request.getString(JsonMsgLabel.user_name.name());

        // Null values are skipped by buildQueryFilters, so a request missing a field matches rows
        // on the remaining fields only.
        Map<String, String> filtersMap = new HashMap<>();
        filtersMap.put(JsonMsgLabel.title.name(), scriptTitle);
        filtersMap.put(JsonMsgLabel.domain.name(), scriptDomain);
        filtersMap.put(JsonMsgLabel.user_name.name(), scriptUser);

        JsonArray searchParams = new JsonArray();
        String queryFiltersFromMap = buildQueryFilters(filtersMap, searchParams);

        String searchQuery = SELECT_SCRIPTS_BASE_QUERY + queryFiltersFromMap;

        // querySingle yields at most the first matching row. Its results are handled on Vert.x
        // blocking-scheduler threads instead of the caller's context, so the handler and any
        // recursion it starts run there too.
        pcrfMysqlClient
                .rxQuerySingleWithParams(searchQuery, searchParams)
                .subscribeOn(RxHelper.blockingScheduler(vertx))
                .observeOn(RxHelper.blockingScheduler(vertx))
                .subscribe(
                        scriptArray -> {
                            if (scriptArray == null || scriptArray.isEmpty()) {
                                JsonArray sqlInsertParams = new JsonArray()
                                        .add(scriptTitle)
                                        .add(scriptUser)
                                        .add(scriptDomain)
                                        .add(DEFAULT_INDEX);

                                logger.debug("Insert script tracking: {}", sqlInsertParams);

                                pcrfMysqlClient
                                        .rxUpdateWithParams(INSERT_SCRIPT_PREPARED, sqlInsertParams)
                                        .subscribe(
                                                updateResult -> {
                                                    JsonObject initRequest = new JsonObject()
                                                            .put(JsonMsgLabel.command.name(),
                                                                    PcrfCommand.initAllServicesPersonal
                                                            )
                                                            .put(JsonMsgLabel.service_list.name(), scriptBody)
                                                            .put(JsonMsgLabel.user_name.name(), scriptUser)
                                                            .put(JsonMsgLabel.user_domain.name(), scriptDomain);

                                                    vertx.eventBus().
                                                            <JsonObject>rxSend("service.request.verticle.json",
                                                                    initRequest
                                                            )
                                                            .toCompletable()
                                                            .subscribe(() -> {
                                                                logger.debug("Init all succesfully");
                                                                JsonObject reply = new JsonObject()
                                                                        .put(JsonMsgLabel.step.name(), DEFAULT_INDEX);
                                                                handler.handle(Future.succeededFuture(reply));
                                                            }, throwable -> {
                                                                logger.error("Error while send initAllServicesPersonal command {}",
                                                                        throwable);
                                                                handler.handle(Future.failedFuture(throwable.getMessage()));
                                                            });
                                                },
                                                throwable -> {
                                                    String error = PcrfErrorCode.mysqlStorageError
                                                            .getMsg(null, "cyberix_pcrf.scripts",
                                                                    throwable.getMessage());
                                                    logger.error("Error while get script track: {}", throwable, error);
                                                    handler.handle(Future.failedFuture(error));
                                                });
                                return;
                            }

                            // Index 3 is the step column of SELECT_SCRIPTS_BASE_QUERY.
                            Integer step = scriptArray.getInteger(3);
                            logger.debug("searchScriptTrack result: {}", step);

                            JsonObject reply = new JsonObject()
                                    .put(JsonMsgLabel.step.name(), step);
                            handler.handle(Future.succeededFuture(reply));
                        },
                        throwable -> {
                            String error = PcrfErrorCode.mysqlStorageError
                                    .getMsg(null, "cyberix_pcrf.scripts", throwable.getMessage());
                            logger.error("Error while get script track: {}", throwable, error);
                            handler.handle(Future.failedFuture(error));
                        });
    }

    /**
     * Asks the accounting verticle to reset the personal quotas of one service for one user. A
     * failure is logged only and does not reach the caller.
     */
    private void resetRealServiceQuotas(
            final Object userName,
            final Object userDomain,
            final Object serviceName) {

        JsonObject reInitCmd = new JsonObject()
                .put(JsonMsgLabel.command.name(), PcrfCommand.resetOneServicePersonal.name());
        reInitCmd.put(JsonMsgLabel.user_name.name(), userName);
        reInitCmd.put(JsonMsgLabel.user_domain.name(), userDomain);
        reInitCmd.put(JsonMsgLabel.service_name.name(), serviceName);
        vertx.eventBus().send("service.acct.verticle.json", reInitCmd, ar -> {
            if (ar.failed()) {
                logger.error("Failed to re-init personal service for {}:{}@{}: {}", ar.cause(), serviceName,
                        userName, userDomain, ar.cause().getMessage());
            }
        });
    }

    /**
     * Pages through tracking rows with optional user, title and domain filters. limit and offset
     * default to the DbConst values, and both are echoed back with the data array and its size.
     */
    private void getScriptsTracking(final Message<JsonObject> message) {
        JsonObject request = message.body();

        Integer limit = request.getInteger(JsonMsgLabel.limit.name(), DbConst.DEF_LIMIT);
        Integer offset = request.getInteger(JsonMsgLabel.offset.name(), DbConst.DEF_OFFSET);

        Map<String, String> filtersMap = new HashMap<>();
        String userName = request.getString(JsonMsgLabel.user_name.name());
        if (userName != null) {
            filtersMap.put(JsonMsgLabel.user_name.name(), userName);
        }
        String title = request.getString(JsonMsgLabel.title.name());
        if (title != null) {
            filtersMap.put(JsonMsgLabel.title.name(), title);
        }
        String domain = request.getString(JsonMsgLabel.domain.name());
        if (domain != null) {
            filtersMap.put(JsonMsgLabel.domain.name(), domain);
        }

        JsonArray queryParams = new JsonArray();
        String queryFiltersFromMap = buildQueryFilters(filtersMap, queryParams);
        // limit and offset are read as Integer values and appended to the SQL text; only the
        // filter values go in as bound parameters.
        String query =
                new StringBuilder(SELECT_SCRIPTS_BASE_QUERY)
                        .append(queryFiltersFromMap)
                        .append(" LIMIT ")
                        .append(limit)
                        .append(" OFFSET ")
                        .append(offset)
                        .toString();

        pcrfMysqlClient.rxQueryWithParams(query, queryParams)
                .subscribeOn(RxHelper.blockingScheduler(vertx))
                .observeOn(RxHelper.blockingScheduler(vertx))
                .subscribe(
                        resultSet -> {
                            JsonObject reply = new JsonObject();
                            PcrfJsonTools.appendStatus(reply, PcrfErrorCode.success);

                            reply.put(JsonMsgLabel.limit.name(), limit);
                            reply.put(JsonMsgLabel.offset.name(), offset);
                            // An empty or missing result set gives amount 0 and an empty data
                            // array instead of an error.
                            if (resultSet == null || resultSet.getResults() == null || resultSet.getResults().isEmpty()) {
                                reply.put(JsonMsgLabel.amount.name(), 0);
                                reply.put(JsonMsgLabel.data.name(), new JsonArray());
                            } else {
                                // Each row is mapped by column position (title, user name, domain,
                                // step) into a JSON object; JsonCollector gathers them into a
                                // JsonArray.
                                JsonArray scripts = resultSet.getResults()
                                        .stream()
                                        .map(scriptArray -> {
                                            String scriptTitle = scriptArray.getString(0);
                                            String scriptUserName = scriptArray.getString(1);
                                            String scriptDomain = scriptArray.getString(2);
                                            Integer scriptStep = scriptArray.getInteger(3);

                                            JsonObject scriptJson = new JsonObject();
                                            scriptJson.put(JsonMsgLabel.title.name(), scriptTitle);
                                            scriptJson.put(JsonMsgLabel.user_name.name(), scriptUserName);
                                            scriptJson.put(JsonMsgLabel.domain.name(), scriptDomain);
                                            scriptJson.put(JsonMsgLabel.step.name(), scriptStep);

                                            return scriptJson;
                                        })
                                        .collect(new JsonCollector());

                                reply.put(JsonMsgLabel.amount.name(), scripts.size());
                                reply.put(JsonMsgLabel.data.name(), scripts);
                            }
                            message.reply(reply);
                        },
                        throwable -> PcrfJsonTools.replyRxFail(PcrfErrorCode.mysqlStorageError,
                                message, throwable, logger, "cyberix_pcrf.scripts", throwable.getMessage()));

    }

    /**
     * Builds a WHERE clause from the map's entries and appends their values to params in the same
     * order. Map keys are used directly as column names. Null values are skipped, and an empty map
     * yields an empty string, which matches every row. For {title: T, domain: D}, the result is "
     * WHERE title = ? AND domain = ?" with params [T, D]. Because the map is a HashMap, the clause
     * order may vary, but each clause always stays aligned with its parameter.
     */
    private static String buildQueryFilters(Map<String, String> filtersMap, JsonArray params) {
        StringBuilder filters = new StringBuilder();
        for (Map.Entry<String, String> entry : filtersMap.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            filters.append(filters.length() == 0 ? " WHERE " : " AND ")
                    .append(entry.getKey())
                    .append(" = ?");
            params.add(entry.getValue());
        }
        return filters.toString();
    }
}
