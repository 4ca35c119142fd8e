/*
 * Recomputes the pcrf `services` rows for all services in a user's script, but sets a new cron
 * reset time only for the service named in the request. The flow takes the first service from
 * `getServiceList` and finds the user's tariff domain. It looks up `PCRF_SCRIPTS` rows titled with
 * that service in that domain and builds quota JSON for each listed service that has a profile. It
 * batch-upserts the rows through `reinitServiceListInDatabase`. Afterwards, sessions of the user
 * in the Hazelcast map get a reauth CoA via `sendBrasCoa`; with no sessions it replies `success`
 * directly.
 */
package org.cyberix.softwlc.pcrf.vertx.service.servicerequestverticle;

import com.hazelcast.core.IMap;
import com.hazelcast.query.SqlPredicate;

import io.vertx.core.AsyncResult;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.core.logging.LoggerFactory;
import io.vertx.rxjava.core.Vertx;
import io.vertx.rxjava.core.eventbus.Message;
import io.vertx.rxjava.ext.jdbc.JDBCClient;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools;
import org.cyberix.softwlc.pcrf.common.PcrfCommand;
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel;
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode;
import org.cyberix.softwlc.pcrf.common.service.ServiceProfileObj;
import org.cyberix.softwlc.pcrf.hazelcast.user.SessionKey;
import org.cyberix.softwlc.pcrf.hazelcast.user.UserSessionValue;
import org.cyberix.softwlc.pcrf.pools.radius.ServiceStorage;
import org.cyberix.softwlc.pcrf.vertx.script.handler.ScriptsConst;
import org.cyberix.softwlc.pcrf.vertx.service.util.ServiceUtils;

import rx.Observable;
import rx.Single;

public class ReinitAllSerPersExcCronStrg extends InitStrategy {

    /**
     * It is bound to the first service name from the radius lookup and the tariff domain. Each
     * row's `service` column names one service to reinitialise.
     */
    private final static String SELECT_PCRF_SCRIPTS = "select service from PCRF_SCRIPTS where title=? and domain=?";

    public ReinitAllSerPersExcCronStrg(Vertx vertx, JDBCClient radius, JDBCClient pcrf, IMap<SessionKey, UserSessionValue> userMap, DeliveryOptions coaDeliveryOptions) {
        super(vertx, radius, pcrf, userMap, coaDeliveryOptions);
        logger = LoggerFactory.getLogger(ReinitAllSerPersExcCronStrg.class);
    }

    @Override
    public void execute(Message<JsonObject> message) {
        JsonObject request = message.body();

        String userName = request.getString(JsonMsgLabel.user_name.name());
        String userDomain = request.getString(JsonMsgLabel.user_domain.name());
        String cronedServiceName = request.getString(JsonMsgLabel.service_name.name());

        // The raw async result is passed on unchecked; `reinitAllServiceHandlerExceptCron` reads
        // `rs.result()` directly.
        getServiceList(userName, userDomain, rs -> {
            reinitAllServiceHandlerExceptCron(userName, userDomain, cronedServiceName, rs).subscribe(
                s -> {
                    // Sessions are searched again after the database write, so the CoA reaches the
                    // sessions present at that moment.
                    String sql = ServiceUtils.Companion.getSqlPredicateF(userName, userDomain);
                    SqlPredicate predicate = new SqlPredicate(sql);
                    Set<SessionKey> keys = userMap.keySet(predicate);

                    if (keys != null && !keys.isEmpty()) {
                        sendBrasCoa(keys, message);
                    } else
                        PcrfJsonTools.replyRxOk(message, PcrfErrorCode.success);
                },
                e -> PcrfJsonTools.replyRxFail(PcrfErrorCode.mysqlStorageError, message, e, logger, "cyberix_pcrf.services", e.getMessage())
            );
        });
    }

    private Single<List<Integer>> reinitAllServiceHandlerExceptCron(String userName, String userDomain, String cronedServiceName,
                                                                    AsyncResult<JsonArray> rs) {
        String sql = ServiceUtils.Companion.getSqlPredicateF(userName, userDomain);
        SqlPredicate predicate = new SqlPredicate(sql);
        Set<SessionKey> keys = userMap.keySet(predicate);

        logger.debug("Search sessions by {} for all services: {}", sql, keys);
        // An arbitrary matching session's value, or null when the user has none, is passed to
        // `rxGetServiceDomain` along with the user name and domain.
        UserSessionValue usv = (keys == null || keys.isEmpty()
                ? null
                : userMap.get(keys.iterator().next()));

        return ServiceStorage.getInstance().rxGetServiceDomain(userName, userDomain,
                usv, radiusMysqlClient, logger).flatMap(tariffDomain ->

                Single.just(rs.result().getString(0))
                        .flatMap(serviceName -> radiusMysqlClient.rxQueryWithParams(SELECT_PCRF_SCRIPTS, new JsonArray().add(serviceName).add(tariffDomain)))
                        .flatMap(result -> {
                            List<String> results = result.getResults()
                                    .stream()
                                    .map(it -> it.getString(0))
                                    .filter(it -> !it.equals(ScriptsConst.AGAIN_MARKER))
                                    .collect(Collectors.toList());

                            return Observable.from(results).flatMapSingle(serviceName -> {
                                ServiceProfileObj serviceProfile = ServiceStorage.getInstance().getService(serviceName, tariffDomain);
                                // Services with no profile in this tariff domain become null and
                                // are filtered out below, so they are skipped without an error.
                                if (serviceProfile != null)
                                    return initServiceExceptCron(serviceProfile, userDomain, cronedServiceName).map(it -> {
                                        it.put(JsonMsgLabel.service_name.name(), serviceName);
                                        it.put(JsonMsgLabel.service_domain.name(), tariffDomain);
                                        return it;
                                    });
                                else
                                    return Single.<JsonObject>just(null);
                            })
                                    .filter(Objects::nonNull)
                                    .toList()
                                    .toSingle();
                        }).flatMap(serviceList -> reinitServiceListInDatabase(userName, userDomain, serviceList)));
    }

    private Single<JsonObject> initServiceExceptCron(ServiceProfileObj serviceProfile, String userDomain, String serviceName) {
        if (serviceProfile == null)
            return null;

        // The time verticle is still asked for every service that has a cron reset, even those
        // that will not get the value.
        if (serviceProfile.getQuotaCronReset() != null)
            return vertx.eventBus().rxSend("time.veticle", new JsonObject()
                            .put(JsonMsgLabel.command.name(), PcrfCommand.getNextTime.name())
                            .put(JsonMsgLabel.quota_cron.name(), serviceProfile.getQuotaCronReset())
                            .put(JsonMsgLabel.user_domain.name(), userDomain))
                    .map(obj -> {
                        String time = ((JsonObject)obj.body()).getString(JsonMsgLabel.quota_cron.name());

                        JsonObject service = initQuotaWithoutCron(serviceProfile);

                        // Only the requested service keeps the new time. For example, with
                        // services `a` and `b` both having cron resets and a request naming `a`,
                        // only `a` gets `quota_cron`. For `b` it stays absent, so the upsert
                        // writes NULL to its `quota_cron` column.
                        if (serviceProfile.getName().equals(serviceName))
                            service.put(JsonMsgLabel.quota_cron.name(), time);

                        return service;
                    });
        else
            return Single.just(initQuotaWithoutCron(serviceProfile));
    }
}
