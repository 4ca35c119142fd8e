/*
 * Answers service requests arriving on two event-bus addresses. RADIUS requests on
 * "service.request.verticle" get an Access-Accept carrying quota attributes, or a reject. JSON
 * commands on "service.request.verticle.json" are dispatched by command name to InitStrategy
 * instances. For a RADIUS request, the configured welcome service is answered straight from its
 * profile. Any other service goes through session lookup in Hazelcast, tariff-domain resolution,
 * profile lookup and a read of the stored quota row; when no row exists, quotas are built from the
 * profile (with the next cron time from "time.veticle") and saved before the reply. start sets up
 * clients, the map and strategies before the consumers register, because the handlers use them.
 */
package org.cyberix.softwlc.pcrf.vertx.service.servicerequestverticle;

import com.hazelcast.core.ExecutionCallback;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;

import io.vertx.core.CompositeFuture;
import io.vertx.core.Future;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.core.logging.Logger;
import io.vertx.core.logging.LoggerFactory;
import io.vertx.ext.sql.UpdateResult;
import io.vertx.rxjava.core.RxHelper;
import io.vertx.rxjava.core.eventbus.Message;
import io.vertx.rxjava.ext.jdbc.JDBCClient;

import java.sql.Timestamp;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.jradius.dictionary.vsa_cisco.Attr_CiscoAVPair;
import net.jradius.packet.AccessAccept;
import net.jradius.packet.RadiusPacket;
import net.jradius.packet.RadiusRequest;
import net.jradius.packet.RadiusResponse;

import org.cyberix.softwlc.hazelcast.common.DbConst;
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools;
import org.cyberix.softwlc.pcrf.common.PcrfCommand;
import org.cyberix.softwlc.pcrf.common.PcrfConst;
import org.cyberix.softwlc.pcrf.common.cisco.CiscoAvPairPrefix;
import org.cyberix.softwlc.pcrf.common.database.PcrfDatabase;
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel;
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode;
import org.cyberix.softwlc.pcrf.common.service.ServiceProfileObj;
import org.cyberix.softwlc.pcrf.hazelcast.user.SessionKey;
import org.cyberix.softwlc.pcrf.hazelcast.user.UserSessionValue;
import org.cyberix.softwlc.pcrf.pools.radius.ServiceStorage;
import org.cyberix.softwlc.pcrf.vertx.radius.VertxRadiusC;
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.MySqlClientFactoryVersion2;
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.RadiusVerticleVersion2;

import rx.Single;

/**
 * Class {@link ServiceRequestVerticle} process services from {@link net.jradius.packet.AccessRequest}.
 */

public class ServiceRequestVerticle extends RadiusVerticleVersion2 {

    /**
     * Column order matters: processMessage reads quota_time, quota_volume and quota_cron by index
     * 0, 1 and 2. Parameters are bound as user name, user domain, service name and service domain.
     */
    public static final String SELECT_SINGLE_SERVICE = "    SELECT quota_time, quota_volume, quota_cron FROM services\n" +
            "    WHERE user_name=? AND user_domain=? AND service_name=? AND service_domain=?\n";
    /**
     * Parses the quota_cron strings returned by "time.veticle": month/day/year, " - ", 24-hour
     * time, then a zone offset.
     */
    public final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("MM/dd/yyyy - HH:mm:ss Z");
    private Logger logger;
    private JDBCClient radiusMysqlClient;
    private IMap<SessionKey, UserSessionValue> userMap;
    private DeliveryOptions coaDeliveryOptions;
    /**
     * The default is overwritten in start by the "auth.mac.welcome.service" config value, which
     * also defaults to "WELCOME".
     */
    private String authMacWelcomeService = "WELCOME";
    /**
     * Keyed by PcrfCommand name; filled once in start and only read afterwards.
     */
    private Map<String, InitStrategy> jsonStrategies;
    private JDBCClient pcrfMysqlClient;

    @Override
    public void start(Future<Void> startFuture) {
        logger = LoggerFactory.getLogger(ServiceRequestVerticle.class);

        // Both clients fall back to built-in defaults when their config section is missing.
        pcrfMysqlClient = MySqlClientFactoryVersion2.createShared(
                vertx,
                config().getJsonObject("sql.pcrf", DbConst.PCRF_DB_DEFAULT),
                "sql.pcrf"
        );
        radiusMysqlClient = MySqlClientFactoryVersion2.createShared(
                vertx,
                config().getJsonObject("radius", PcrfConst.RADIUS_DB_DEFAULT),
                "radius"
        );
        coaDeliveryOptions = PcrfConst.coaDeliveryOptions(config());
        // Uses the first Hazelcast instance already running in this JVM; with none, next() throws
        // and start fails.
        HazelcastInstance hazelcast = Hazelcast
                .getAllHazelcastInstances()
                .iterator()
                .next();
        userMap = hazelcast.getMap(PcrfDatabase.sessions.name());
        authMacWelcomeService = config().getString("auth.mac.welcome.service", "WELCOME");

        // Strategies are created only after the clients, map and delivery options exist, because
        // their constructors receive these references.
        initStrategies();
        // Each future completes once its consumer registration has propagated, or fails with the
        // registration error.
        Future<Void> f1 = Future.future();
        vertx
            .eventBus()
            .consumer("service.request.verticle", this::processMessage)
            .completionHandler(e -> {
                if (e.succeeded()) f1.complete();
                else {
                    logger.error("Error while open consumer {}", e.cause(), "service.request.verticle");
                    f1.fail(e.cause());
                }
            });


        Future<Void> f2 = Future.future();
        vertx
                .eventBus()
                .consumer("service.request.verticle.json", this::processJsonMessage)
                .completionHandler(e -> {
                    if (e.succeeded()) f2.complete();
                    else {
                        logger.error("Error while open consumer {}", e.cause(), "service.request.verticle.json");
                        f2.fail(e.cause());
                    }
                });
        // Deployment completes only when both consumers are registered; a failure of either is
        // passed to startFuture through compose's second argument.
        CompositeFuture cf = CompositeFuture.all(f1, f2);
        cf.compose(event -> {
            if (event.succeeded()) {
                logger.error("Started. Version: {}", this.getClass().getPackage().getImplementationVersion());
                startFuture.complete();
            } else
                startFuture.fail(event.cause());
        }, startFuture);
    }


    /**
     * Any command name not put here is answered by unexpectedCommand. All three strategies share
     * the same clients, session map and CoA options.
     */
    private void initStrategies(){
        jsonStrategies = new ConcurrentHashMap<>();
        ReinitAllSerPersExcCronStrg reinitAllSerPersExcCronStrg = new ReinitAllSerPersExcCronStrg(vertx, radiusMysqlClient, pcrfMysqlClient, userMap,  coaDeliveryOptions);
        jsonStrategies.put(PcrfCommand.reinitAllServicePersonalExceptCron.name(), reinitAllSerPersExcCronStrg);

        InitAllSerPerStrg initAllSerPerStrg = new InitAllSerPerStrg(vertx, radiusMysqlClient, pcrfMysqlClient, userMap,  coaDeliveryOptions);
        jsonStrategies.put(PcrfCommand.initAllServicesPersonal.name(), initAllSerPerStrg);

        ReinitAllSerPersStrg reinitAllSerPersStrg = new ReinitAllSerPersStrg(vertx, radiusMysqlClient, pcrfMysqlClient, userMap,  coaDeliveryOptions);
        jsonStrategies.put(PcrfCommand.reinitAllServicesPersonal.name(), reinitAllSerPersStrg);
    }


    /**
     * All three parts are required to form a SessionKey; vrf is normally non-null because it
     * defaults to "1".
     */
    private boolean checkKey(String nasIp, String vrf, String session) {
        return nasIp != null && vrf != null && session != null;
    }

    private void processMessage(Message<RadiusRequest> message) {
        RadiusRequest request = message.body();
        JsonObject json = PcrfJsonTools.parsePacketToJson(request, logger);
        logger.debug("JSON service request {}", json);

        String userName  = json.getString(JsonMsgLabel.user_name.name());
        String userDomain= json.getString(JsonMsgLabel.user_domain.name());
        String serviceName   = json.getString(JsonMsgLabel.service_name.name());

        // A missing or empty service name is answered with a RADIUS reject rather than an
        // event-bus failure.
        if ( serviceName == null || serviceName.isEmpty() ) {
            logger.error("Service name not found at request {}", json);
            message.reply(createRawRejectPacket(request), VertxRadiusC.RADIUS_DELIV);
            return;
        }

        // The welcome service skips session and tariff lookups, uses the single-argument profile
        // lookup and replies with profile attributes only.
        boolean welcome = authMacWelcomeService.equals(serviceName);
        if (welcome) {
            ServiceProfileObj serviceProfile = ServiceStorage.getInstance().getService(serviceName);
            if(serviceProfile == null) {
                logger.error("Can't load service {} from database for request {}", serviceName, json);
                message.reply(createRawRejectPacket(request), VertxRadiusC.RADIUS_DELIV);
                return;
            }
            RadiusResponse response = createServicePacket(null, serviceProfile, request);
            message.reply(response, VertxRadiusC.RADIUS_DELIV);
            return;
        }

        String session   = json.getString(JsonMsgLabel.session.name());
        String nasIp     = json.getString(JsonMsgLabel.nas_ip.name());
        String vrf       = json.getString(JsonMsgLabel.vrf.name(), "1");

        // When the key is incomplete the future completes with null, so the tariff-domain lookup
        // below runs without session context.
        Future<UserSessionValue> getSessionFuture = Future.future();
        if(checkKey(nasIp, vrf, session)) {
            // getAsync avoids blocking the caller; the callback only completes or fails the
            // future.
            userMap.getAsync(new SessionKey(nasIp, vrf, session)).andThen(new ExecutionCallback<UserSessionValue>() {
                @Override
                public void onResponse(UserSessionValue response) {
                    getSessionFuture.complete(response);
                }
                @Override
                public void onFailure(Throwable t) {
                    getSessionFuture.fail(t);
                }
            });
        } else {
            getSessionFuture.complete();
        }
            getSessionFuture.setHandler(sessionGetResult -> {
                if (sessionGetResult.failed()) {
                    PcrfJsonTools.replyRxFail(PcrfErrorCode.errorWhileProcessAuth, message, sessionGetResult.cause(), logger, "get service domain failed");
                } else {
                    UserSessionValue usv = sessionGetResult.result();
                    ServiceStorage.getInstance().getServiceDomain(userName, userDomain, usv, radiusMysqlClient, logger, dr -> {
                    if(dr.failed()) {
                        PcrfJsonTools.replyRxFail(PcrfErrorCode.errorWhileProcessAuth, message, dr.cause(), logger, "get service domain failed");
                        return;
                    }
                    // An unresolved tariff domain is answered with a reject, whereas a failed
                    // lookup gets an error reply.
                    if(dr.result() == null) {
                        String error = PcrfErrorCode.cantGetUserTariffDomain.getMsg(null, userName, userDomain);
                        logger.error ( "Error while process service request: {}", dr.cause(), error );
                        message.reply(createRawRejectPacket(request), VertxRadiusC.RADIUS_DELIV);
                        return;
                    }
                    final String tariffDomain = dr.result();
                    // serviceKey is used only in the log message below.
                    final String serviceKey = String.join(":", serviceName, tariffDomain);
                    ServiceProfileObj serviceProfile = ServiceStorage.getInstance().getService(serviceName, tariffDomain);
                    if(serviceProfile == null) {
                        logger.error("Can't load service {} from database for request {}", serviceKey, json);
                        message.reply(createRawRejectPacket(request), VertxRadiusC.RADIUS_DELIV);
                        return;
                    }

                    JsonArray sqlParams = new JsonArray();
                    sqlParams.add(userName)
                            .add(userDomain)
                            .add(serviceName)
                            .add(tariffDomain);

                    // Both the query and the handling of its result run on the blocking scheduler,
                    // so the follow-up work also stays off the event loop.
                    pcrfMysqlClient.rxQuerySingleWithParams(SELECT_SINGLE_SERVICE, sqlParams)
                            .subscribeOn(RxHelper.blockingScheduler(vertx))
                            .observeOn(RxHelper.blockingScheduler(vertx))
                            .subscribe(serviceData -> {
                                // An existing row is replied as stored, with no write. A NULL
                                // column gives a null value, so that attribute is left out of the
                                // packet.
                                if (serviceData != null && ! serviceData.isEmpty()) {
                                    Long quotaTime = serviceData.getLong(0);
                                    Long quotaVolume = serviceData.getLong(1);
                                    String quotaCron = serviceData.getString(2);
                                    JsonObject service = new JsonObject();
                                    service.put(JsonMsgLabel.quota_time.name(), quotaTime);
                                    service.put(JsonMsgLabel.quota_volume.name(), quotaVolume);
                                    service.put(JsonMsgLabel.quota_cron.name(), quotaCron);
                                    RadiusResponse response = createServicePacket(service, serviceProfile, request);
                                    message.reply(response, VertxRadiusC.RADIUS_DELIV);
                                }
                                else {
                                    // With no stored row, quotas are built from the profile. User
                                    // name and domain are added so setServiceInDatabase can read
                                    // them. The packet is built first but sent only after the
                                    // insert succeeds; any failure, including a cron parse error,
                                    // gives a reject.
                                    initService(serviceProfile, userDomain)
                                            .subscribeOn(RxHelper.blockingScheduler(vertx))
                                            .observeOn(RxHelper.blockingScheduler(vertx))
                                            .flatMap(
                                                    it -> {
                                                        it.put(JsonMsgLabel.user_name.name(), userName);
                                                        it.put(JsonMsgLabel.user_domain.name(), userDomain);
                                                        RadiusResponse response = createServicePacket(it, serviceProfile, request);
                                                        return setServiceInDatabase(it, serviceName, tariffDomain).map(f -> response);
                                                    }
                                            )
                                            .subscribe(response -> {
                                                        message.reply(response, VertxRadiusC.RADIUS_DELIV);
                                                    }, e -> {
                                                    logger.error("Init of service failed profile={}", e, serviceProfile.toJson());
                                                    message.reply(createRawRejectPacket(request), VertxRadiusC.RADIUS_DELIV);
                                            });
                                    }
                            }, e -> {
                                // Query errors are answered with mysqlStorageError instead of a
                                // RADIUS reject.
                                logger.error("Error while search service entry by query {}: {}", e, sqlParams, e.getMessage());
                                PcrfJsonTools.replyRxFail(PcrfErrorCode.mysqlStorageError, message, e, logger, "cyberix_pcrf.services", e.getMessage());
                            });
                    });
                }
            });
    }

    /**
     * Reads user name and domain from the JSON that processMessage filled in, and binds the seven
     * values in this order. A quota_cron that does not match the formatter throws
     * DateTimeParseException, which fails the surrounding chain.
     */
    private Single<UpdateResult> setServiceInDatabase (JsonObject service, String serviceName, String serviceDomain) {
        String userDomain = service.getString(JsonMsgLabel.user_domain.name());
        String userName = service.getString(JsonMsgLabel.user_name.name());
        String quotaCron = service.getString(JsonMsgLabel.quota_cron.name());
        String quotaCronValue = quotaCron;
        if(quotaCron != null) {
            // Converts the zoned time to an instant, then to Timestamp.toString, which renders it
            // in the JVM's default time zone as yyyy-mm-dd hh:mm:ss.f.
            quotaCronValue = Timestamp.from(ZonedDateTime.parse(quotaCron, formatter).toInstant()).toString();
        }
        Long quotaTime = service.getLong(JsonMsgLabel.quota_time.name());
        Long quotaVolume = service.getLong(JsonMsgLabel.quota_volume.name());

        JsonArray sqlParams = new JsonArray()
                .add(userName)
                .add(userDomain)
                .add(serviceName)
                .add(serviceDomain)
                .add(quotaTime)
                .add(quotaVolume)
                .add(quotaCronValue);

        return pcrfMysqlClient.rxUpdateWithParams(InitAllSerPerStrg.INSERT_SERVICE_DUPLICATE_UPDATE, sqlParams);
    }

    /**
     * Returns null, not a Single, for a null profile; both callers check the profile first. With a
     * cron reset, "time.veticle" is asked for the next time and its quota_cron is added to the
     * base quotas; a failed or timed-out send errors the Single.
     */
    private Single<JsonObject> initService(ServiceProfileObj serviceProfile, String userDomain) {
        if(serviceProfile == null)
            return null;
        if(serviceProfile.getQuotaCronReset() != null) {
            return vertx
            .eventBus()
            .rxSend("time.veticle", new JsonObject()
                    .put(JsonMsgLabel.command.name(), PcrfCommand.getNextTime.name())
                    .put(JsonMsgLabel.quota_cron.name(), serviceProfile.getQuotaCronReset())
                    .put(JsonMsgLabel.user_domain.name(), userDomain))
                    .map(obj -> {
                        String time = ((JsonObject)obj.body()).getString(JsonMsgLabel.quota_cron.name());
                        JsonObject service = initQuotaWithoutCron(serviceProfile);
                        service.put(JsonMsgLabel.quota_cron.name(), time);
                        return service;
                    });
        } else
            return Single.just(initQuotaWithoutCron(serviceProfile));
    }

    /**
     * Only positive quotas are included. For example, time 3600 and volume 0 yield only
     * service_domain and quota_time 3600, so no volume attribute is sent and a null volume is
     * stored.
     */
    private JsonObject initQuotaWithoutCron(ServiceProfileObj serviceProfile) {
        JsonObject service = new JsonObject()
                .put(JsonMsgLabel.service_domain.name(), serviceProfile.getDomain());

        if(serviceProfile.getQuotaTime() > 0)
            service.put(JsonMsgLabel.quota_time.name(), serviceProfile.getQuotaTime());
        if(serviceProfile.getQuotaVolume() > 0)
            service.put(JsonMsgLabel.quota_volume.name(), serviceProfile.getQuotaVolume());
        return service;
    }

    /**
     * Builds an Access-Accept with the request's identifier. Stored quotas become Cisco AV pairs.
     * When quota_cron is present, the profile attributes are appended in the cron branch and the
     * method returns there, so the profile must be non-null on that path.
     */
    private RadiusResponse createServicePacket(JsonObject storedService, ServiceProfileObj profile, RadiusPacket pack) {

        AccessAccept response = new AccessAccept(pack.getIdentifier(), null);

        if(storedService != null) {
            Long quotaTime = storedService.getLong(JsonMsgLabel.quota_time.name());
            if (quotaTime != null) {
                Attr_CiscoAVPair qt = new Attr_CiscoAVPair();
                qt.setAttributeOp(8);
                qt.setValue(CiscoAvPairPrefix.quotaTime.getMsg(quotaTime));
                response.addAttribute(qt);
            }

            Long quotaVolume = storedService.getLong(JsonMsgLabel.quota_volume.name());
            if (quotaVolume != null) {
                Attr_CiscoAVPair qw = new Attr_CiscoAVPair();
                qw.setAttributeOp(8);
                qw.setValue(CiscoAvPairPrefix.quotaVolume.getMsg(quotaVolume));
                response.addAttribute(qw);
            }

            String quotaCron = storedService.getString(JsonMsgLabel.quota_cron.name());
            if (quotaCron != null) {
                Attr_CiscoAVPair qc = new Attr_CiscoAVPair();
                qc.setAttributeOp(8);
                qc.setValue(CiscoAvPairPrefix.quotaCronReset.getMsg(quotaCron));
                response.addAttribute(qc);

                // profile's own cron reset attributes are skipped, the stored one was added above
                profile.getRadAttrs().stream()
                       .filter(e -> !e.getValue().toString().startsWith(CiscoAvPairPrefix.quotaCronReset.getPrefix()))
                       .forEach(response::addAttribute);
                return response;
            }
        }

        // Reached when storedService is null or has no quota_cron; any quota attributes added
        // above are followed by all profile attributes.
        if( profile != null
                && profile.getRadAttrs() != null
                && ! profile.getRadAttrs().isEmpty() )
            profile.getRadAttrs().forEach(response::addAttribute);
        return response;
    }


    /**
     * A null command and a command name without a strategy are handled the same way, so the sender
     * always gets an unexpectedCommand failure.
     */
    private void processJsonMessage(Message<JsonObject> message) {
        JsonObject request = message.body();
        String commandStr = request.getString(JsonMsgLabel.command.name());
        if (commandStr == null) {
            unexpectedCommand(message, commandStr);
            return;
        }

        InitStrategy strategy = jsonStrategies.get(commandStr);
        if(strategy != null)
            strategy.execute(message);
        else
            unexpectedCommand(message, commandStr);
    }

    /**
     * Fails the message with the error code and the encoded JSON status. commandStr may be null;
     * the status also names the address that received it.
     */
    private void unexpectedCommand(Message<JsonObject> message, String commandStr) {
        JsonObject reply = new JsonObject();
        PcrfJsonTools.appendStatus(reply, PcrfErrorCode.unexpectedCommand, commandStr, "service.request.verticle.json");
        logger.error(reply.encodePrettily());
        message.fail(PcrfErrorCode.unexpectedCommand.getCode(), reply.encode());
    }

}
