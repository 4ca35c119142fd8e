/*
 * Reinitialises every personal service of one subscriber and then sends CoA to that subscriber's
 * sessions. The subscriber is found either by user name and domain, or by a nas_ip/vrf/session key
 * looked up in the shared session map. The inherited getServiceList supplies the service names.
 * reinitAllServiceHandler resolves the tariff domain, builds fresh quota objects for each known
 * profile and hands the list to reinitServiceListInDatabase. Only after that Single succeeds does
 * sendBrasCoa run; a failure at any stage answers the message with an error code instead.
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

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools;
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel;
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode;
import org.cyberix.softwlc.pcrf.common.service.ServiceProfileObj;
import org.cyberix.softwlc.pcrf.hazelcast.user.SessionKey;
import org.cyberix.softwlc.pcrf.hazelcast.user.UserSessionValue;
import org.cyberix.softwlc.pcrf.pools.radius.ServiceStorage;
import org.cyberix.softwlc.pcrf.vertx.service.util.ServiceUtils;

import rx.Observable;
import rx.Single;

public class ReinitAllSerPersStrg extends InitStrategy {

    /**
     * The logger is replaced after the super call so that log lines carry this class's name rather
     * than the base class's.
     */
    public ReinitAllSerPersStrg(Vertx vertx, JDBCClient radiusMysqlClient, JDBCClient pcrfMysqlClient, IMap<SessionKey, UserSessionValue> userMap, DeliveryOptions coaDeliveryOptions) {
        super(vertx, radiusMysqlClient, pcrfMysqlClient, userMap, coaDeliveryOptions);
        logger = LoggerFactory.getLogger(ReinitAllSerPersStrg.class);
    }

    @Override
    void execute(Message<JsonObject> msg) {
        JsonObject request = msg.body();
        String userName  = request.getString(JsonMsgLabel.user_name.name());
        String userDomain= request.getString(JsonMsgLabel.user_domain.name());
        String session  = request.getString(JsonMsgLabel.session.name());
        String nasIp    = request.getString(JsonMsgLabel.nas_ip.name());
        // vrf falls back to "1" when the key is absent, matching the default used for RADIUS
        // requests.
        String vrf      = request.getString(JsonMsgLabel.vrf.name(), "1");

        // Name and domain take precedence; the session triple is only consulted when either of
        // them is missing.
        if(userName != null && userDomain != null) {
            getServiceList(userName, userDomain, rs -> {
                if (rs.succeeded()) {
                    reinitAllServiceHandler(userName, userDomain, rs)
                            .subscribe(s -> {
                                        // Sessions are searched again after the database write, so
                                        // every session of the user present in the map at that
                                        // moment receives CoA.
                                        String sql = ServiceUtils.Companion.getSqlPredicateF(userName, userDomain);
                                        SqlPredicate predicate = new SqlPredicate(sql);
                                        Set<SessionKey> keys = userMap.keySet(predicate);
                                        sendBrasCoa(keys, msg);
                                    },
                                    e -> PcrfJsonTools.replyRxFail(PcrfErrorCode.mysqlStorageError, msg, e, logger, "cyberix_pcrf.services", e.getMessage()));
                } else
                    PcrfJsonTools.replyRxFail(PcrfErrorCode.errorWhileLoadUserProfile, msg, rs.cause(), logger, userName, userDomain, rs.cause().getMessage());
            });
        } else if (session != null && nasIp != null && vrf != null) {
            // The key is built from request values, and the map read happens synchronously on the
            // calling thread.
            SessionKey key = new SessionKey(nasIp, vrf, session);
            UserSessionValue value = userMap.get(key);
            // A session entry without a name or domain is treated exactly like a missing session.
            if( value != null && value.getName() != null && value.getDomain() != null) {
                getServiceList(value.getName(), value.getDomain(), rs -> {
                    if (rs.succeeded()) {
                        // Unlike the name/domain branch, only the one session that identified the
                        // user receives CoA.
                        reinitAllServiceHandler(value.getName(), value.getDomain(), rs)
                                .subscribe(s -> sendBrasCoa(Collections.singleton(key), msg),
                                        e -> PcrfJsonTools.replyRxFail(PcrfErrorCode.mysqlStorageError, msg, e, logger, "cyberix_pcrf.services", e.getMessage()));
                    } else
                        PcrfJsonTools.replyRxFail(PcrfErrorCode.errorWhileLoadUserProfile, msg, rs.cause(), logger, value.getName(), value.getDomain(), rs.cause().getMessage());
                });
            } else {
                // Both a missing session and an incomplete session entry fail with
                // userSessionNotFound, carrying session, vrf and nas_ip for the log.
                JsonObject reply = new JsonObject();
                PcrfJsonTools.appendStatus(reply, PcrfErrorCode.userSessionNotFound, session, vrf, nasIp);
                logger.error(reply.encodePrettily());
                msg.fail(PcrfErrorCode.userSessionNotFound.getCode(), reply.encode());
            }
        } else {
            JsonObject reply = new JsonObject();
            // The status text lists both acceptable field sets, separated by a semicolon.
            PcrfJsonTools.appendStatus(reply, PcrfErrorCode.incompletePacket, "user_name, user_domain; session, nas_ip, vrf");
            logger.error(reply.encodePrettily());
            msg.fail(PcrfErrorCode.incompletePacket.getCode(), reply.encode());
        }
    }

    /**
     * Emits the List<Integer> produced by reinitServiceListInDatabase. The first session found for
     * the user is used as context for the tariff domain; with no session, null is passed. Each
     * entry of rs.result() is cast to a String service name.
     */
    private Single<List<Integer>> reinitAllServiceHandler(String userName, String userDomain,
                                                          AsyncResult<JsonArray> rs){
        String sql = ServiceUtils.Companion.getSqlPredicateF(userName, userDomain);
        SqlPredicate predicate = new SqlPredicate(sql);
        Set<SessionKey> keys = userMap.keySet(predicate);
        logger.debug("Search sessions by {} for all services: {}", sql, keys);
        // Set iteration order is unspecified, so with several sessions any one of them may be
        // chosen.
        UserSessionValue usv = keys != null && !keys.isEmpty() ? userMap.get(keys.iterator().next()) : null;
        return ServiceStorage.getInstance().rxGetServiceDomain(userName, userDomain, usv, radiusMysqlClient, logger)
                .flatMap(tariffDomain -> Observable.from(rs.result())
                        .map(serviceName -> {
                                    // Names with no profile in the tariff domain map to null and
                                    // are removed by the filter below, so they are dropped without
                                    // an error.
                                    ServiceProfileObj serviceProfile = ServiceStorage.getInstance().getService((String) serviceName, tariffDomain);
                                    if (serviceProfile != null)
                                        return initService(serviceProfile, userDomain)
                                                .map(it -> {
                                                    // Each quota object is tagged with its name and
                                                    // tariff domain so the database step knows which row
                                                    // to write.
                                                    it.put(JsonMsgLabel.service_name.name(), serviceName);
                                                    it.put(JsonMsgLabel.service_domain.name(), tariffDomain);
                                                    return it;
                                                });
                                    return null;
                                }
                        )
                        .filter(Objects::nonNull)
                        .flatMap(Single::toObservable)
                        .toList()
                        .toSingle())
                .map(this::requireNonEmpty)
                .flatMap(serviceList -> reinitServiceListInDatabase(userName, userDomain, serviceList));
    }

    /**
     * Returns the same list unchanged; an empty list throws, which turns the surrounding Single
     * into an error.
     */
    private <T extends List> T requireNonEmpty(T obj){
         if(obj.isEmpty())
             throw new IllegalArgumentException("List is empty");
         return obj;
    }
}
