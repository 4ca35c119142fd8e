package org.cyberix.softwlc.pcrf.pools.radius;

import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.json.JsonArray;
import io.vertx.core.logging.Logger;
import io.vertx.rxjava.ext.jdbc.JDBCClient;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.cyberix.softwlc.pcrf.common.service.ServiceProfileObj;
import org.cyberix.softwlc.pcrf.hazelcast.user.UserSessionValue;

import rx.Single;

/**
 * The service profiles of the radius database, held in this JVM. Keys are "name:domain", and the
 * welcome service is keyed by its name alone (ServiceStorageVerticle loads them). The map is
 * replaced as a whole, so readers on any event loop see either the old or the new profiles.
 */
public final class ServiceStorage {

    /**
     * The group of the user: its domain (stored reversed) is the tariff domain.
     */
    private static final String GET_TARIFF_DOMAIN =
            "SELECT groupname, REVERSE(groupdomain) FROM radusergroup WHERE username=? AND userdomain=REVERSE(?) LIMIT 1";

    private static final ServiceStorage INSTANCE = new ServiceStorage();

    private volatile Map<String, ServiceProfileObj> services = Collections.emptyMap();

    private ServiceStorage() {
    }

    public static ServiceStorage getInstance() {
        return INSTANCE;
    }

    public void replaceServices(Map<String, ServiceProfileObj> newServices) {
        services = Collections.unmodifiableMap(new TreeMap<>(newServices));
    }

    public synchronized void replaceService(String key, ServiceProfileObj service) {
        TreeMap<String, ServiceProfileObj> copy = new TreeMap<>(services);
        copy.put(key, service);
        services = Collections.unmodifiableMap(copy);
    }

    /**
     * A service kept under its name alone (the welcome service).
     */
    public ServiceProfileObj getService(String name) {
        return services.get(name);
    }

    public ServiceProfileObj getService(String name, String domain) {
        return services.get(String.join(":", name, domain));
    }

    public JsonArray toJson() {
        JsonArray array = new JsonArray();
        services.values().forEach(service -> array.add(service.toJson()));
        return array;
    }

    /**
     * The domain whose service profiles apply to the user: the tariff domain of the session if it
     * has one, else the domain of the user's group in radusergroup, else the user's own domain.
     */
    public void getServiceDomain(String user, String userDomain, UserSessionValue usv, JDBCClient radius,
            Logger logger, Handler<AsyncResult<String>> handler) {
        if (usv != null && usv.getTariffDomain() != null) {
            handler.handle(Future.succeededFuture(usv.getTariffDomain()));
            return;
        }
        if (user == null || userDomain == null) {
            handler.handle(Future.succeededFuture(userDomain));
            return;
        }
        radius.queryWithParams(GET_TARIFF_DOMAIN, new JsonArray().add(user).add(userDomain), ar -> {
            if (ar.failed()) {
                logger.error("Can't get the tariff domain of {}@{}", ar.cause(), user, userDomain);
                handler.handle(Future.failedFuture(ar.cause()));
                return;
            }
            List<JsonArray> rows = ar.result().getResults();
            String groupDomain = rows == null || rows.isEmpty() ? null : rows.get(0).getString(1);
            logger.debug("Tariff domain of {}@{}: group {}", user, userDomain, groupDomain);
            handler.handle(Future.succeededFuture(groupDomain != null ? groupDomain : userDomain));
        });
    }

    public Single<String> rxGetServiceDomain(String user, String userDomain, UserSessionValue usv, JDBCClient radius,
            Logger logger) {
        return Single.create(subscriber -> getServiceDomain(user, userDomain, usv, radius, logger, ar -> {
            if (ar.succeeded()) {
                subscriber.onSuccess(ar.result());
            } else {
                subscriber.onError(ar.cause());
            }
        }));
    }
}
