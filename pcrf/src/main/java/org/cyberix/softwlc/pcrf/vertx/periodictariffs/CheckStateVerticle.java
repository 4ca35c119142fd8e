/*
 * Moves RADIUS users through numbered tariff states on a schedule. Each tariff reset-period row
 * whose Quartz cron fired within the last configured interval makes every user whose
 * Cyberix-User-State equals that state number get an NBI update to the next number, followed by a
 * disconnect. Work starts either from a self-rescheduling timer or from a local event-bus message,
 * and both paths run checkStates. One JDBC connection is taken per run, shared by every query in
 * that run, and closed at the end or on failure. Config is reloaded for each scheduling and each
 * cron check, so the timer and the cron window use the same interval.
 */
package org.cyberix.softwlc.pcrf.vertx.periodictariffs;

import com.cronutils.model.Cron;
import com.cronutils.model.CronType;
import com.cronutils.model.definition.CronDefinition;
import com.cronutils.model.definition.CronDefinitionBuilder;
import com.cronutils.model.time.ExecutionTime;
import com.cronutils.parser.CronParser;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.AsyncResult;
import io.vertx.core.CompositeFuture;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.core.logging.Logger;
import io.vertx.core.logging.LoggerFactory;
import io.vertx.ext.jdbc.JDBCClient;
import io.vertx.ext.sql.ResultSet;
import io.vertx.ext.sql.SQLConnection;

import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools;
import org.cyberix.softwlc.pcrf.common.PcrfCommand;
import org.cyberix.softwlc.pcrf.common.PcrfConst;
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel;
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode;
import org.cyberix.softwlc.pcrf.vertx.periodictariffs.radiusnbi.commands.UpdateRadiusUserScenarioIndex;
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.MySQLClientFactory;

public class CheckStateVerticle extends AbstractVerticle {
    /**
     * One row per reset-period parameter. checkState reads the columns by position (code, state
     * number, cron, enabled-state count), so keep this order. The state number is the name's
     * numeric suffix, e.g. 'Cyberix-State-Reset-Period-2' gives 2. totalStates counts the tariff's
     * 'Cyberix-State-On-*' parameters set to 'true'.
     */
    private static final String SELECT_TARIFFS_RESET_PERIODS = "SELECT" +
            "   t.tariff_code \"tcode\"," +
            " " +
            " CONVERT(REPLACE(tpreset.param_name, 'Cyberix-State-Reset-Period-', ''), UNSIGNED INTEGER) \"stateno\"," +
            " " +
            " tpreset.param_value \"resetCron\"," +
            " " +
            " (SELECT count(*)" +
            "    FROM TARIFF_PARAMS tptotal" +
            "    WHERE tptotal.parent_id = t.id" +
            "          AND tptotal.param_name LIKE 'Cyberix-State-On-%'" +
            "          AND tptotal.param_value = 'true') \"totalStates\"" +
            " FROM TARIFF_PARAMS tpreset" +
            "   JOIN TARIFF t ON tpreset.parent_id = t.id" +
            "  WHERE" +
            "   tpreset.param_name LIKE 'Cyberix-State-Reset-Period-%'";
    /**
     * Parameters bind in order: first the user's current Cyberix-User-State value, then the tariff
     * code matched against the group name. The domain comes back reversed by REVERSE().
     */
    private static final String SELECT_USERS_FOR_STATE = "SELECT" +
            "   rug.username," +
            " " +
            "   reverse(rug.userdomain)" +
            "  FROM radusergroup rug" +
            "    JOIN radreply rr ON rug.username = rr.username AND rug.userdomain = rr.domain" +
            "                        AND rr.attribute = 'Cyberix-User-State' AND rr.value = ?" +
            "  WHERE rug.groupname = ?";

    protected Logger logger;
    /**
     * Built once in start for Quartz syntax, so reset crons carry a leading seconds field, e.g. '0
     * 0 0 * * ?' for daily midnight.
     */
    private CronParser cronParser;
    /**
     * Shared client named "radius"; checkStates takes one connection from it per run.
     */
    private JDBCClient radiusDb;

    @Override
    public void start(Future<Void> startFuture) throws Exception {
        logger = LoggerFactory.getLogger(getClass());
        // Falls back to PcrfConst.RADIUS_DB_DEFAULT when the deployment config has no "radius"
        // object.
        JsonObject radc = config().getJsonObject("radius", PcrfConst.RADIUS_DB_DEFAULT);
        radiusDb = MySQLClientFactory.createShared(getVertx(), radc, "radius");

        CronDefinition cronDef = CronDefinitionBuilder.instanceDefinitionFor(CronType.QUARTZ);
        cronParser = new CronParser(cronDef);

        // scheduleTimers completes this future as soon as the first timer is armed, so deployment
        // does not wait for the first run.
        Future<Void> timersStarted = Future.future();
        scheduleTimers(timersStarted);

        Future<Void> consumerComplete = Future.future();
        // A local consumer, so only senders in this Vert.x instance reach immediateUpdate; each
        // message triggers a full pass using the current time.
        getVertx().eventBus().
                localConsumer("tariffs.verticle.periodic.check.local", this::immediateUpdate)
                .completionHandler(consumerComplete);

        // Deployment succeeds only if both the timer setup and the consumer registration succeed;
        // otherwise it fails with the first cause.
        CompositeFuture.all(timersStarted, consumerComplete).setHandler(res -> {
            if (res.succeeded()) {
                logger.error("Started. Version: {}", getClass().getPackage().getImplementationVersion());
                startFuture.complete();
            } else {
                logger.error("Failed to start {}", getClass().getName(), res.cause());
                startFuture.fail(res.cause());
            }
        });
    }

    /**
     * Arms a one-shot timer, runs a pass when it fires, then calls itself again whatever the
     * outcome. This forms a chain of timers in which a slow pass delays the next one instead of
     * overlapping it.
     */
    protected void scheduleTimers(Handler<AsyncResult<Void>> handler) {
        Config config = Config.load(config());

        ZonedDateTime now = ZonedDateTime.now();
        // Example: now 10:22:37.000 with 5 MINUTES truncates to 10:22:00 and adds 5 minutes, so
        // the pass fires at 10:27:00 after 263000 ms. Boundaries follow the unit, not multiples of
        // the interval, and the delay is always positive because the interval is at least 1.
        long nextUnit = now.truncatedTo(config.timeUnit())
                .plus(config.interval(), config.timeUnit())
                .toInstant().toEpochMilli();
        long startSchedulingDelay = nextUnit - now.toInstant().toEpochMilli();

        vertx.setTimer(startSchedulingDelay, timerID -> {
            logger.debug("Start updating tariff quotas");
            // Time is read again at firing, so the cron window is measured from the actual firing
            // moment rather than the planned boundary.
            ZonedDateTime nowScheduled = ZonedDateTime.now();
            scheduledUpdate(nowScheduled, res -> {
                if (res.succeeded()) {
                    logger.debug("Tariffs quotas updated.");
                } else {
                    logger.error("Error during scheduled tariffs quotas updating: {}", res.cause());
                }
                scheduleTimers(v -> {
                    if (v.failed()) {
                        logger.error("Error during scheduled tariffs quotas updating: {}", v.cause());
                    }
                });
            });
        });
        logger.debug("Timer started. Waiting for next time point: {}",
                now.plus(startSchedulingDelay, ChronoUnit.MILLIS));
        // Always succeeds; it only signals that the timer is armed, not that any pass ran.
        handler.handle(Future.succeededFuture());
    }

    private void scheduledUpdate(ZonedDateTime nowSnapshot, Handler<AsyncResult<Void>> handler) {
        checkStates(nowSnapshot, handler);
    }

    /**
     * Replies once the whole pass is done: the success code if every state was processed,
     * otherwise the tariff-quota error code with the cause.
     */
    protected void immediateUpdate(Message<JsonObject> message) {
        ZonedDateTime now = ZonedDateTime.now();

        checkStates(now, res -> {
            if (res.succeeded()) {
                PcrfJsonTools.replyOk(message, PcrfErrorCode.success);
            } else {
                PcrfJsonTools.replyFail(PcrfErrorCode.errorWhileUpdatingTariffQuotas, message, res.cause(), logger);
            }
        });
    }

    /**
     * Runs one pass: get a connection, read all reset-period rows, process them, then close.
     * ConnectionWith carries the connection alongside each step's result, so later steps can still
     * reach it.
     */
    private void checkStates(ZonedDateTime now,
                             Handler<AsyncResult<Void>> handler) {
        Future<SQLConnection> getConn = Future.future();
        Future<Void> closeConn = Future.future();
        radiusDb.getConnection(getConn);
        getConn
                .compose(conn -> Future.<ResultSet>future(f -> selectStates(conn, f))
                        .map(rs -> ConnectionWith.newData(conn, rs)))
                .compose(rs -> Future.<Void>future(f -> processStates(now, rs, f))
                        .map(ConnectionWith.<Void>nothing(rs.connection())))
                .map(ConnectionWith::connection)
                .compose(conn -> {
                    // closeConn completes with the close result, so a failed close also fails the
                    // pass and falls into recover.
                    logger.debug("Closing connection");
                    conn.close(closeConn);
                }, closeConn)
                .recover(err -> {
                    // Reached when any earlier step fails. It closes the connection if one was
                    // obtained and logs the outcome, then passes the original error to the handler
                    // whatever the close result.
                    logger.debug("Trying to close connection");
                    // If getConnection itself failed, there is nothing to close.
                    if (getConn.succeeded()) {
                        getConn.result().close(res -> {
                            if (res.succeeded()) {
                                logger.debug("Connection closed");
                            } else {
                                logger.error("Unable to close connection");
                            }
                        });
                    }
                    return Future.<Void>failedFuture(err);
                })
                .setHandler(handler);
    }

    private void processStates(ZonedDateTime now,
                               ConnectionWith<ResultSet> resultSet,
                               Handler<AsyncResult<Void>> handler) {
        // Starts checkState for every row at once, all on the same connection. The result fails as
        // soon as any row fails, while the other rows keep running. With no rows it succeeds
        // immediately.
        CompositeFuture.all(
                resultSet.data().getResults().stream()
                        .map(stateJSON -> checkState(now, resultSet.keepConnection(stateJSON)))
                        .collect(Collectors.toList()))
                .<Void>mapEmpty()
                .setHandler(handler);
    }

    protected void selectStates(SQLConnection conn, Handler<AsyncResult<ResultSet>> handler) {
        // checkState reads the row columns by position, so the query must keep its column order.
        conn.query(SELECT_TARIFFS_RESET_PERIODS, handler);
    }

    /**
     * Completes at once when this state's cron did not fire in the current window. Otherwise it
     * selects the state's users on the shared connection and moves each of them to nextState.
     */
    private Future<CompositeFuture> checkState(ZonedDateTime now, ConnectionWith<JsonArray> state) {
        JsonArray stateJSON = state.data();
        String tariffCode = stateJSON.getString(0);
        Integer stateNo = stateJSON.getInteger(1);
        String resetCron = stateJSON.getString(2);
        Integer statesCount = stateJSON.getInteger(3);
        logger.debug("Tariff {}, state {}, cron '{}', total states {}", tariffCode, stateNo, resetCron, statesCount);
        // States wrap around: with totalStates 3, state 2 goes to 3 and state 3 goes to 1. Any
        // stateNo at or above totalStates gives 1.
        int nextState = stateNo + 1 > statesCount ? 1 : stateNo + 1;
        // Users are looked up by the current number stateNo and sent nextState. The raw cast lets
        // both branches return the same future type.
        return (Future) findLastExecution(now, resetCron)
                .map(lastExecTime ->
                        Future.<Void>future(done ->
                                selectUsers(state, stateNo, tariffCode)
                                        .compose(users -> incrementUsersState(users, nextState))
                                        .compose(nbiDone -> nbiDone.<Void>mapEmpty().setHandler(done), done)))
                .orElseGet(() -> {
                    // No fire time falls inside the window, so this row causes no query and no
                    // messages.
                    logger.debug("Skip updating for {} (state #{})", tariffCode, stateNo);
                    return Future.succeededFuture();
                });
    }

    /**
     * Время prevCheckTime -- время - config.interval() с точностью до секунд
     * Если если последнее время из крона лежит между now и prevCheckTime, то возвращается значение last
     * @param now snapshot of time when update for all users starts
     */
    protected Optional<ZonedDateTime> findLastExecution(ZonedDateTime now, String resetCron) {
        // With now 10:22:00.150 and 5 MINUTES, prevCheckTime is 10:17:00. A fire at 10:20:00
        // counts, and one at 10:17:00 does not: the run before, at 10:17:00.150, counted it.
        Config config = Config.load(config());
        ZonedDateTime prevCheckTime = now
                .minus(config.interval(), config.timeUnit())
                .truncatedTo(ChronoUnit.SECONDS);
        // parse or validate throws on an expression that is malformed or breaks Quartz rules.
        Cron cron = cronParser.parse(resetCron).validate();
        ExecutionTime execTime = ExecutionTime.forCron(cron);
        // lastExecution gives the latest fire time before now, or an empty Optional when none
        // exists.
        Optional<ZonedDateTime> lastExecutionExists = execTime.lastExecution(now);
        logger.debug("prev {} lastExecution {}", prevCheckTime, lastExecutionExists);
        return lastExecutionExists.filter(t -> t.isAfter(prevCheckTime));
    }

    /**
     * Select all users (username, userdomain), assigned to tariff, in state
     * @return List of JsonArray's with (username, userdomain)
     */
    protected Future<List<JsonArray>> selectUsers(ConnectionWith<?> conn, Integer stateNo, String tariffCode) {
        Future future = Future.future();
        conn.connection().queryWithParams(SELECT_USERS_FOR_STATE,
                new JsonArray().add(stateNo).add(tariffCode),
                event -> {
                    if (event.succeeded()) {
                        // Each row is [username, REVERSE(userdomain)], and the second value is
                        // passed on unchanged as the domain.
                        future.complete(event.result().getResults());
                    } else {
                        // The SQL cause is not kept; the future fails with a plain Throwable
                        // carrying only this message.
                        future.fail(new Throwable("can't select users"));
                    }
                });
        return future;
    }

    /**
     * Handles all users in parallel. For each user, the disconnect is sent only after the NBI
     * update succeeds, so a failed update skips that user's disconnect and fails the composite. An
     * empty user list succeeds immediately.
     */
    private Future<CompositeFuture> incrementUsersState(List<JsonArray> users, int nextState) {
        return CompositeFuture.all(users.stream()
                .map(json -> {
                    String user = json.getString(0);
                    String domain = json.getString(1);
                    return sendNBIStateUpdate(user, domain, nextState)
                            .compose(v -> sendUserDisconnect(user, domain));
                })
                .collect(Collectors.toList()));
    }

    private Future<Void> sendNBIStateUpdate(String user, String domain, int nextState) {
        logger.debug("Will send to NBI {}:{}, state {}", user, domain, nextState);
        JsonObject message = UpdateRadiusUserScenarioIndex.buildMessage(user, domain, nextState);
        // Sends with a reply handler, so the future fails if the NBI verticle replies with a
        // failure, no handler is registered, or the send times out. The reply body is discarded.
        return Future.<Message<Object>>future(
                future -> getVertx().eventBus().send("radius.nbi.verticle.local", message, future))
                .mapEmpty();
    }

    private Future<Void> sendUserDisconnect(String user, String domain) {
        JsonObject command = new JsonObject();
        command.put(JsonMsgLabel.command.name(), PcrfCommand.accountDisconnect.name());
        command.put(JsonMsgLabel.user_name.name(), user);
        command.put(JsonMsgLabel.user_domain.name(), domain);
        logger.debug("Sending user disconnect: {}", command.encode());
        // Uses the same request-reply pattern as the NBI update; only the success or failure of
        // the reply is kept.
        return Future.<Message<Object>>future(done -> vertx.eventBus().send("account.disconnect.verticle", command, done))
                .mapEmpty();
    }

}
