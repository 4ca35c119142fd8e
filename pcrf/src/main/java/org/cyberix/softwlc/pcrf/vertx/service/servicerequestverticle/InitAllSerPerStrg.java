/*
 * Handles a request that names a user and a list of services, and writes a first quota row per
 * service into the pcrf `services` table. It resolves the user's tariff domain through
 * `ServiceStorage` and skips the again-marker entries. Each remaining service is then turned into
 * quota JSON by the inherited `initService`, which may ask the time verticle for the next cron
 * reset. Each result is upserted. The message gets an empty JSON reply after every upsert
 * finishes, and a failure code otherwise; a missing or empty `service_list` fails at once with
 * `incompletePacket`.
 */
package org.cyberix.softwlc.pcrf.vertx.service.servicerequestverticle;

import com.hazelcast.core.IMap;

import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.core.logging.LoggerFactory;
import io.vertx.ext.sql.UpdateResult;
import io.vertx.rxjava.core.Vertx;
import io.vertx.rxjava.core.eventbus.Message;
import io.vertx.rxjava.ext.jdbc.JDBCClient;

import java.sql.Timestamp;
import java.time.ZonedDateTime;

import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel;
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode;
import org.cyberix.softwlc.pcrf.common.service.ServiceProfileObj;
import org.cyberix.softwlc.pcrf.hazelcast.user.SessionKey;
import org.cyberix.softwlc.pcrf.hazelcast.user.UserSessionValue;
import org.cyberix.softwlc.pcrf.pools.radius.ServiceStorage;
import org.cyberix.softwlc.pcrf.vertx.script.handler.ScriptsConst;

import rx.Observable;
import rx.Single;

public class InitAllSerPerStrg extends InitStrategy {

    /**
     * When the insert collides with an existing row on a unique key, only the three quota columns
     * are overwritten. Re-running the request therefore resets quotas without duplicating rows.
     * The seven placeholders must match the parameter order built in `setServiceInDatabase`.
     */
    public static final String INSERT_SERVICE_DUPLICATE_UPDATE =
            "INSERT INTO services(" +
                    "user_name, user_domain, service_name, service_domain, quota_time, quota_volume, quota_cron" +
                    ") VALUES(?,?,?,?,?,?,?) " +
                    "ON DUPLICATE KEY UPDATE " +
                    " quota_time=VALUES(quota_time), " +
                    "quota_volume=VALUES(quota_volume), " +
                    "quota_cron=VALUES(quota_cron)";

    public InitAllSerPerStrg(Vertx vertx, JDBCClient radius, JDBCClient pcrf, IMap<SessionKey, UserSessionValue> userMap, DeliveryOptions coaDeliveryOptions) {
        super(vertx, radius, pcrf, userMap, coaDeliveryOptions);
        // The base class never sets `logger`, so each strategy must assign it here before
        // `execute` or any inherited helper logs.
        logger = LoggerFactory.getLogger(InitAllSerPerStrg.class);
    }

    @Override
    void execute(Message<JsonObject> message) {
        JsonObject json = message.body();
        String userName = json.getString(JsonMsgLabel.user_name.name());
        String userDomain = json.getString(JsonMsgLabel.user_domain.name());

        JsonArray serviceList = json.getJsonArray(JsonMsgLabel.service_list.name());

        // Both null and an empty array count as an incomplete packet.
        if (serviceList != null && !serviceList.isEmpty()) {
            ServiceStorage.getInstance().rxGetServiceDomain(userName, userDomain, null,
                radiusMysqlClient, logger)
                .flatMapObservable(tariffDomain -> {
                    // Without a tariff domain no service profile can be looked up, because
                    // profiles are keyed by service name plus tariff domain.
                    if (tariffDomain == null) {
                        String error = PcrfErrorCode.cantGetUserTariffDomain.getMsg(null, userName, userDomain);
                        logger.error("Error while process service request: {}", "", error);
                        message.fail(PcrfErrorCode.mysqlStorageError.getCode(), "Error while get serviceDomain");
                        return null;
                    } else {
                        return Observable.from(serviceList)
                            .filter(it -> !it.equals(ScriptsConst.AGAIN_MARKER))
                            .flatMapSingle(serviceName -> {
                                // `serviceKey` has the form `name:tariffDomain` and is used only
                                // in the log line below.
                                String serviceKey = String.join(":", (String)serviceName, tariffDomain);
                                ServiceProfileObj serviceProfile = ServiceStorage.getInstance().getService((String)serviceName, tariffDomain);
                                if (serviceProfile == null) {
                                    logger.error("Can't load service {} from database for request {}", serviceKey, json);
                                    message.fail(PcrfErrorCode.mysqlStorageError.getCode(), "Error while get serviceProfile");
                                    return null;
                                } else
                                    return initService(serviceProfile, userDomain).map(service -> {
                                        service.put(JsonMsgLabel.user_domain.name(), userDomain);
                                        service.put(JsonMsgLabel.user_name.name(), userName);
                                        return service;
                                    }).flatMap(service -> setServiceInDatabase(service, (String) serviceName, tariffDomain));
                                });
                    }
                }).toList().subscribe(s -> {
                logger.debug("All cool, init all services in db");
                message.reply(new JsonObject());
            }, e -> {
                logger.error("Can't init all services in first time", e);
                message.fail(PcrfErrorCode.errorWhileRequestService.getCode(), "Error while init all services");
            });
        } else {
            logger.error("Service name not found at request {}", json);
            message.fail(PcrfErrorCode.incompletePacket.getCode(), "Incomplete packet");
        }
    }

    /**
     * Builds the seven SQL parameters from the quota JSON plus the service name and tariff domain,
     * then runs one upsert through the pool-backed client.
     */
    private Single<UpdateResult> setServiceInDatabase(JsonObject service, String serviceName, String serviceDomain) {
        String userDomain = service.getString(JsonMsgLabel.user_domain.name());
        String userName = service.getString(JsonMsgLabel.user_name.name());

        String quotaCron = service.getString(JsonMsgLabel.quota_cron.name());
        String quotaCronValue = quotaCron;

        // The cron string must match `FORMATTER`. It is turned into an instant, and
        // `Timestamp.toString` then prints it in the JVM default zone as `yyyy-mm-dd hh:mm:ss.f`.
        // A string that does not parse throws inside `flatMap`, which ends the whole stream with
        // an error.
        if (quotaCron != null)
            quotaCronValue = Timestamp.from(ZonedDateTime.parse(quotaCron, FORMATTER).toInstant()).toString();

        // `initQuotaWithoutCron` omits non-positive quotas, so these come back null and are stored
        // as SQL NULL.
        Long quotaTime = service.getLong(JsonMsgLabel.quota_time.name());
        Long quotaVolume = service.getLong(JsonMsgLabel.quota_volume.name());

        JsonArray sqlParams = new JsonArray().add(userName).add(userDomain).add(serviceName).add(serviceDomain).add(quotaTime).add(quotaVolume).add(quotaCronValue);

        return pcrfMysqlClient.rxUpdateWithParams(INSERT_SERVICE_DUPLICATE_UPDATE, sqlParams);
    }
}
