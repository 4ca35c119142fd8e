/*
 * Event-bus service for application lists stored in the PCRF MySQL database. start creates the
 * JDBC client and registers the consumer on apps.verticle. Deployment completes only after that
 * registration succeeds, and fails with its cause otherwise. processMessage reads the command
 * field: getAppsList runs a paged query over apps, and getAppsContent joins apps with app_content.
 * Other commands, or missing or unknown ones, get a failure reply. Query errors reply
 * mysqlStorageError and name the table involved.
 */
package org.cyberix.softwlc.pcrf.vertx.apps;

import io.vertx.core.Future;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.core.logging.Logger;
import io.vertx.core.logging.LoggerFactory;
import io.vertx.rxjava.core.AbstractVerticle;
import io.vertx.rxjava.core.eventbus.Message;
import io.vertx.rxjava.ext.jdbc.JDBCClient;

import java.util.List;

import org.cyberix.softwlc.hazelcast.common.DbConst;
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools;
import org.cyberix.softwlc.pcrf.common.PcrfCommand;
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel;
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode;
import org.cyberix.softwlc.pcrf.tools.JsonCollector;
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.MySqlClientFactoryVersion2;

/**
 * Application lists of the PCRF database on "apps.verticle": getAppsList pages the apps table
 * (name, domain); getAppsContent gives the application names of one list from app_content, or a
 * status without "apps" when no list has that name.
 */
public class AppsVerticle extends AbstractVerticle {

    public static final String SELECT_ALL_APPS = "SELECT name, domain FROM apps";
    public static final String SELECT_APPS_BY_NAME = "SELECT name, domain FROM apps WHERE name=?";
    /**
     * The LEFT JOIN keeps one row with a null app_name for a list that exists but has no content.
     * No rows at all therefore means that no list has this name.
     */
    public static final String SELECT_CONTENT_BY_NAME =
            "SELECT ac.app_name FROM apps a LEFT JOIN app_content ac ON a.id=ac.app_id WHERE a.name=?";

    private Logger logger;
    private JDBCClient pcrfMysqlClient;

    @Override
    public void start(Future<Void> startFuture) {
        logger = LoggerFactory.getLogger(AppsVerticle.class);
        pcrfMysqlClient = MySqlClientFactoryVersion2.createShared(vertx,
                config().getJsonObject("sql.pcrf", DbConst.PCRF_DB_DEFAULT), "sql.pcrf");
        vertx.eventBus().consumer("apps.verticle", this::processMessage).completionHandler(r -> {
            if (r.succeeded()) {
                logger.error("Started. Version: {}", getClass().getPackage().getImplementationVersion());
                startFuture.complete();
            } else {
                logger.error("Error while open consumer {}", r.cause(), "apps.verticle");
                startFuture.fail(r.cause());
            }
        });
    }

    private void processMessage(Message<JsonObject> message) {
        String commandStr = message.body().getString(JsonMsgLabel.command.name());
        try {
            // valueOf throws IllegalArgumentException for a name that is not in PcrfCommand, and
            // NullPointerException when the command field is absent. Both reach the unknownCommand
            // reply below.
            PcrfCommand command = PcrfCommand.valueOf(commandStr);
            switch (command) {
                case getAppsList:
                    getAppsList(message);
                    break;
                case getAppsContent:
                    getAppsContent(message);
                    break;
                default:
                    // A valid PcrfCommand that this verticle does not handle lands here and gets
                    // unexpectedCommand.
                    PcrfJsonTools.replyRxFail(PcrfErrorCode.unexpectedCommand, message, null, logger, command.name(),
                            "apps.verticle");
                    break;
            }
        } catch (IllegalArgumentException | NullPointerException ie) {
            PcrfJsonTools.replyRxFail(PcrfErrorCode.unknownCommand, message, ie, logger, commandStr);
        }
    }

    private void getAppsList(Message<JsonObject> message) {
        JsonObject request = message.body();
        // When limit or offset is absent, the defaults from DbConst are used; both are echoed in
        // the reply.
        Integer limit = request.getInteger(JsonMsgLabel.limit.name(), DbConst.DEF_LIMIT);
        Integer offset = request.getInteger(JsonMsgLabel.offset.name(), DbConst.DEF_OFFSET);
        String name = request.getString(JsonMsgLabel.name.name());
        JsonArray params = new JsonArray();
        if (name != null) {
            params.add(name);
        }
        // Limit and offset are written into the SQL text, and only the name is bound. For example,
        // with no name, limit 10 and offset 20, the query is "SELECT name, domain FROM apps LIMIT
        // 10 OFFSET 20" with empty params.
        String query = (name != null ? SELECT_APPS_BY_NAME : SELECT_ALL_APPS) + " LIMIT " + limit + " OFFSET " + offset;
        pcrfMysqlClient.rxQueryWithParams(query, params).subscribe(resultSet -> {
            // Each row becomes {name, domain} by column position, matching the two selected
            // columns.
            JsonArray data = resultSet.getResults().stream()
                    .map(row -> new JsonObject()
                            .put(JsonMsgLabel.name.name(), row.getString(0))
                            .put(JsonMsgLabel.domain.name(), row.getString(1)))
                    .collect(new JsonCollector());
            // amount is the number of rows on this page, not the total number of lists.
            JsonObject reply = PcrfJsonTools.toJsonObject(PcrfErrorCode.success)
                    .put(JsonMsgLabel.limit.name(), limit)
                    .put(JsonMsgLabel.offset.name(), offset)
                    .put(JsonMsgLabel.amount.name(), data.size())
                    .put(JsonMsgLabel.data.name(), data);
            message.reply(reply);
        }, e -> PcrfJsonTools.replyRxFail(PcrfErrorCode.mysqlStorageError, message, e, logger, "cyberix_pcrf.apps",
                e.getMessage()));
    }

    private void getAppsContent(Message<JsonObject> message) {
        String name = message.body().getString(JsonMsgLabel.name.name());
        // An empty name is rejected the same way as a missing one, before any query runs.
        if (name == null || name.isEmpty()) {
            PcrfJsonTools.replyRxFail(PcrfErrorCode.mandatoryParamNotFound, message, null, logger, JsonMsgLabel.name.name());
            return;
        }
        pcrfMysqlClient.rxQueryWithParams(SELECT_CONTENT_BY_NAME, new JsonArray().add(name)).subscribe(resultSet -> {
            List<JsonArray> rows = resultSet.getResults();
            // Only a name with no apps row gives empty results, because of the LEFT JOIN. That
            // case is answered as a normal reply carrying appsContentNotFound, not through
            // replyRxFail.
            if (rows.isEmpty()) {
                message.reply(PcrfJsonTools.toJsonObject(PcrfErrorCode.appsContentNotFound, name));
                return;
            }
            JsonArray apps = new JsonArray();
            // Drops the null app_name produced for a list with no content, so such a list replies
            // success with an empty apps array.
            rows.stream().map(row -> row.getString(0)).filter(app -> app != null).forEach(apps::add);
            message.reply(PcrfJsonTools.toJsonObject(PcrfErrorCode.success).put(JsonMsgLabel.apps.name(), apps));
        }, e -> PcrfJsonTools.replyRxFail(PcrfErrorCode.mysqlStorageError, message, e, logger, "cyberix_pcrf.app_content",
                e.getMessage()));
    }
}
