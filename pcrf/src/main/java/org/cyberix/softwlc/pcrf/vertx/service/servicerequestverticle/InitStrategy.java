/*
 * Base class for service-request strategies; each subclass implements `execute` for one kind of
 * request. It keeps shared state: the Vert.x instance, a radius and a pcrf JDBC client, the
 * Hazelcast session map and the CoA delivery options. `getServiceList` reads a user's services
 * from the radius tables. `initService` and `initQuotaWithoutCron` turn a service profile into
 * quota JSON. `reinitServiceListInDatabase` batch-upserts those JSON objects into the pcrf
 * `services` table. `sendBrasCoa` pushes a services-reauth CoA for each session and replies to the
 * original message once every CoA has answered.
 */
package org.cyberix.softwlc.pcrf.vertx.service.servicerequestverticle;

import com.hazelcast.core.IMap;

import io.vertx.core.AsyncResult;
import io.vertx.core.CompositeFuture;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.core.logging.Logger;
import io.vertx.rxjava.core.Vertx;
import io.vertx.rxjava.core.eventbus.Message;
import io.vertx.rxjava.ext.jdbc.JDBCClient;
import io.vertx.rxjava.ext.sql.SQLConnection;

import java.sql.Timestamp;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools;
import org.cyberix.softwlc.pcrf.common.PcrfCommand;
import org.cyberix.softwlc.pcrf.common.cisco.CoaCmd;
import org.cyberix.softwlc.pcrf.common.freeradius.FreeradConst;
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel;
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode;
import org.cyberix.softwlc.pcrf.common.service.ServiceProfileObj;
import org.cyberix.softwlc.pcrf.hazelcast.user.SessionKey;
import org.cyberix.softwlc.pcrf.hazelcast.user.UserSessionValue;
import org.cyberix.softwlc.pcrf.vertx.service.util.ServiceUtils;
import org.cyberix.softwlc.pcrf.vertx.tools.SqlTools;

import rx.Single;

public abstract class InitStrategy {

    /**
     * This statement is the same upsert as in `InitAllSerPerStrg` but is used as a batch, so each
     * parameter row must hold seven values in column order.
     */
    public static final String REINIT_SERVICES_DUPLICATE_UPDATE =
            "INSERT INTO services(" +
                    "user_name, user_domain, service_name, service_domain, quota_time, quota_volume, quota_cron" +
                    ") VALUES(?,?,?,?,?,?,?) " +
                    "ON DUPLICATE KEY UPDATE " +
                    "quota_time=VALUES(quota_time), " +
                    "quota_volume=VALUES(quota_volume), " +
                    "quota_cron=VALUES(quota_cron)";

    /**
     * Quota cron strings are parsed with this pattern before being stored. `Z` expects a numeric
     * offset such as `+0300`.
     */
    public static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("MM/dd/yyyy - HH:mm:ss Z");                // 05/10/2018 - 14:30:32 +0300

    /**
     * The logger stays null until a subclass constructor assigns it.
     */
    protected Logger logger;
    protected Vertx vertx;

    protected JDBCClient radiusMysqlClient;
    protected JDBCClient pcrfMysqlClient;

    protected IMap<SessionKey, UserSessionValue> userMap;
    /**
     * `coaDeliveryOptions` are the delivery options for every CoA event-bus send, so its timeout
     * decides how long `sendBrasCoa` waits for a slow executor.
     */
    private final DeliveryOptions coaDeliveryOptions;

    public InitStrategy(Vertx vertx, JDBCClient radius, JDBCClient pcrf, IMap<SessionKey, UserSessionValue> userMap, DeliveryOptions coaDeliveryOptions) {
        this.vertx = vertx;
        this.radiusMysqlClient = radius;
        this.pcrfMysqlClient = pcrf;
        this.userMap = userMap;
        this.coaDeliveryOptions = coaDeliveryOptions;
    }

    abstract void execute(Message<JsonObject> message);

    /**
     * Runs two queries on one radius connection. The first finds the user's group, and the second
     * reads the Cisco-Account-Info reply values of the group, or of the user when there is no
     * group. The handler gets a success only with at least one row; every branch closes the
     * connection before calling the handler.
     */
    protected void getServiceList(String name, String domain, Handler<AsyncResult<JsonArray>> handler) {
        String groupRequest = ServiceUtils.Companion.getGroupRequest(
                FreeradConst.RadGroupFields.groupname.name(),
                FreeradConst.RadGroupFields.groupdomain.name(),
                FreeradConst.RadTables.radusergroup.name(),
                FreeradConst.RadGroupFields.username.name(),
                FreeradConst.RadGroupFields.userdomain.name());

        radiusMysqlClient.getConnection(connr -> {
            if (connr.failed() || connr.result() == null)
                handler.handle(Future.failedFuture(connr.cause()));
            else {
                SQLConnection conn = connr.result();

                // The domain is bound reversed, for example `a.b.c` becomes `c.b.a`. The fallback
                // lookup at the user level below binds it the same way.
                JsonArray groupParams = new JsonArray().add(name).add(new StringBuffer(domain).reverse().toString());
                JsonArray serviceParams = new JsonArray();

                conn.queryWithParams(groupRequest, groupParams, grRs -> {
                    if (grRs.succeeded()) {
                        String table;
                        String column;
                        // Only the first group row is used. Its first two columns become the keys
                        // for the `radgroupreply` lookup; with no group, the lookup falls back to
                        // `radreply` keyed by user name.
                        if (grRs.result().getResults() != null && !grRs.result().getResults().isEmpty()) {
                            JsonArray group = grRs.result().getResults().get(0);
                            serviceParams.add(group.getString(0)).add(group.getString(1));
                            table = FreeradConst.RadTables.radgroupreply.name();
                            column = FreeradConst.RadGroupFields.groupname.name();
                        } else {
                            serviceParams.add(name).add(new StringBuffer(domain).reverse().toString());
                            table = FreeradConst.RadTables.radreply.name();
                            column = FreeradConst.RadFields.username.name();
                        }
                        // The third parameter limits the reply attribute to `Cisco-Account-Info`.
                        serviceParams.add("Cisco-Account-Info");

                        String servRequest = ServiceUtils.Companion.getServiceRequest(
                                FreeradConst.RadFields.value.name(),
                                table,
                                column,
                                FreeradConst.RadFields.domain.name(),
                                FreeradConst.RadFields.attribute.name());
                        conn.queryWithParams(servRequest, serviceParams, rs -> {
                            if (rs.succeeded()) {
                                if (rs.result().getResults() != null && !rs.result().getResults().isEmpty()) {
                                    JsonArray services = new JsonArray();
                                    for (JsonArray attr : rs.result().getResults()) {
                                        String service = attr.getString(0);
                                        // The first character of each value is dropped, so `Agold`
                                        // yields `gold`. Values of length zero or one add nothing.
                                        if (service.length() > 1) {
                                            services.add(service.substring(1));
                                        }
                                    }
                                    SqlTools.Companion.closeRx(conn, logger, it -> handler.handle(Future.succeededFuture(services)));
                                } else
                                    SqlTools.Companion.closeRx(conn, logger, it -> handler.handle(Future.failedFuture(
                                            new Exception(PcrfErrorCode.noServicesAssignedToUser.getMsg(null, name, domain, serviceParams)))));
                            } else {
                                SqlTools.Companion.closeRx(conn, logger, it -> {
                                    logger.error("Can't get service", rs.cause());
                                    handler.handle(Future.failedFuture(rs.cause()));
                                });
                            }
                        });
                    } else {
                        SqlTools.Companion.closeRx(conn, logger, it -> {
                            logger.error("Can't get user tariff", grRs.cause());
                            handler.handle(Future.failedFuture(grRs.cause()));
                        });
                    }
                });
            }
        });
    }

    /**
     * With no sessions, it replies `sessionToCoaNotFound` straight away. Otherwise it sends one
     * reauth command per session key to the CoA executor address and collects one future per send.
     */
    protected void sendBrasCoa(Set<SessionKey> keys, Message<JsonObject> message) {
        if (keys == null || keys.isEmpty())
            PcrfJsonTools.replyRxDebug(message, PcrfErrorCode.sessionToCoaNotFound, logger, message.body());
        else {
            List<Future> futures = new ArrayList<>(); // toDo Попробовать переработать steram API
            keys.forEach(sessionKey -> {
                Future<Void> future1 = Future.future();
                futures.add(future1);
                JsonObject command = new JsonObject()
                        .put(JsonMsgLabel.command.name(), PcrfCommand.sendBrasCoa.name())
                        .put(JsonMsgLabel.subCommand.name(), CoaCmd.servicesReauth.name())
                        .put(JsonMsgLabel.nas_ip.name(), sessionKey.getBrasIp())
                        .put(JsonMsgLabel.vrf.name(), sessionKey.getVrf())
                        .put(JsonMsgLabel.session.name(), sessionKey.getSessionId());

                logger.debug("Send command: {}", command);

                vertx.eventBus().send("bras.coa.executor.verticle",
                        command,
                        coaDeliveryOptions,
                        coaR -> {
                            if (coaR.succeeded()) {
                                JsonObject coaResponse = (JsonObject) coaR.result().body();
                                // The reply body is cast to `JsonObject`, so the executor must
                                // answer with a JSON object.
                                logger.debug("CoA command {} response {}", command, coaResponse);
                            } else {
                                JsonObject json = PcrfJsonTools.checkJsonMessage(coaR.cause());
                                logger.error("CoA command {} failed response {}", json.encode(),
                                        coaR.cause().getMessage());
                            }

                            // The future is completed on both success and failure, so a failed CoA
                            // is only logged and never fails the composite.
                            future1.complete();
                        });
            });

            // The futures never fail, so this handler runs after the last CoA answers or times out
            // and always replies `success`, even if individual CoAs failed.
            CompositeFuture.all(futures).setHandler(r -> {
                PcrfJsonTools.replyRxDebug(message, PcrfErrorCode.success, logger);
            });
        }
    }

    /**
     * Only positive quotas are stored. For example, `quotaTime` 3600 and `quotaVolume` 0 give
     * `{service_domain, quota_time:3600}`, and the missing volume later reads as null.
     */
    protected JsonObject initQuotaWithoutCron(ServiceProfileObj serviceProfile) {
        JsonObject service = new JsonObject()
                .put(JsonMsgLabel.service_domain.name(), serviceProfile.getDomain());

        if (serviceProfile.getQuotaTime() > 0)
            service.put(JsonMsgLabel.quota_time.name(), serviceProfile.getQuotaTime());

        if (serviceProfile.getQuotaVolume() > 0)
            service.put(JsonMsgLabel.quota_volume.name(), serviceProfile.getQuotaVolume());

        return service;
    }

    /**
     * Returns null for a null profile. For a profile with a cron reset, it sends `getNextTime`
     * with the cron expression and user domain to the time verticle and copies the reply's
     * `quota_cron` into the quota JSON. Otherwise it completes at once with quotas only.
     */
    protected Single<JsonObject> initService(ServiceProfileObj serviceProfile, String userDomain) {
        if (serviceProfile == null)
            return null;

        if (serviceProfile.getQuotaCronReset() != null)
            return vertx.eventBus().rxSend("time.veticle", new JsonObject()
                            .put(JsonMsgLabel.command.name(), PcrfCommand.getNextTime.name())
                            .put(JsonMsgLabel.quota_cron.name(), serviceProfile.getQuotaCronReset())
                            .put(JsonMsgLabel.user_domain.name(), userDomain))
                    .map(obj -> {
                        String time = ((JsonObject)obj.body()).getString(JsonMsgLabel.quota_cron.name());

                        JsonObject service = initQuotaWithoutCron(serviceProfile);
                        service.put(JsonMsgLabel.quota_cron.name(), time);

                        return service;
                    });
        else
            return Single.just(initQuotaWithoutCron(serviceProfile));
    }

    protected Single<List<Integer>> reinitServiceListInDatabase(String userName, String userDomain,
                                                                List<JsonObject> serviceJsonList) {
        // Each JSON object becomes one seven-value parameter row, with `quota_cron` converted
        // through `FORMATTER` as in the single-row upsert. A bad cron string throws here, before
        // any connection is taken.
        List<JsonArray> sqlBatchInsertParams = serviceJsonList.stream()
                .map(serviceJson -> {
                    String serviceName = serviceJson.getString(JsonMsgLabel.service_name.name());
                    String serviceDomain = serviceJson.getString(JsonMsgLabel.service_domain.name());

                    String quotaCron = serviceJson.getString(JsonMsgLabel.quota_cron.name());
                    String quotaCronValue = quotaCron;

                    if (quotaCron != null)
                        quotaCronValue = Timestamp.from(ZonedDateTime.parse(quotaCron, FORMATTER).toInstant()).toString();

                    Long quotaTime = serviceJson.getLong(JsonMsgLabel.quota_time.name());
                    Long quotaVolume = serviceJson.getLong(JsonMsgLabel.quota_volume.name());

                    JsonArray sqlParams = new JsonArray();
                    sqlParams.add(userName)
                            .add(userDomain)
                            .add(serviceName)
                            .add(serviceDomain)
                            .add(quotaTime)
                            .add(quotaVolume)
                            .add(quotaCronValue);
                    return sqlParams;
                }).toList();

        // The batch runs on a dedicated connection, closed by `doAfterTerminate` on both success
        // and error. The result holds one update count per row.
        return pcrfMysqlClient.rxGetConnection()
            .flatMap(connection ->
                connection
                    .rxBatchWithParams(
                        REINIT_SERVICES_DUPLICATE_UPDATE,
                        sqlBatchInsertParams)
                    .doAfterTerminate(connection::close));
    }
}
