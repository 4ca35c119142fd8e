/*
 * Serves an HTTP administration and monitoring API for the PCRF on a configurable port. start
 * builds a Vert.x Router. A BodyHandler is registered first for every route, then each
 * PcrfWebPages path is bound either to a handler method of this class or to a separate handler
 * object. Most handlers copy query parameters or a JSON body into a JsonObject whose "command"
 * field names a PcrfCommand, send it over the event bus, and write back either the reply body or a
 * PcrfJsonTools error object. Reload and evict style handlers instead publish or send without
 * waiting and answer success at once. A few handlers read local state directly: Vert.x shared
 * counters, the Micrometer global registry and the first Hazelcast instance in the JVM. The logger
 * and coaDeliveryOptions fields are set in start before the server listens, so every request
 * handler sees them initialised.
 */
package org.cyberix.softwlc.pcrf.vertx.web;

import com.hazelcast.config.TcpIpConfig;
import com.hazelcast.core.Cluster;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;
import com.hazelcast.monitor.LocalMapStats;

import io.micrometer.core.instrument.Metrics;
import io.micrometer.prometheus.PrometheusMeterRegistry;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.vertx.core.AbstractVerticle;
import io.vertx.core.CompositeFuture;
import io.vertx.core.Future;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.http.HttpHeaders;
import io.vertx.core.http.HttpServer;
import io.vertx.core.http.HttpServerRequest;
import io.vertx.core.http.HttpServerResponse;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.core.logging.Logger;
import io.vertx.core.logging.LoggerFactory;
import io.vertx.core.shareddata.Counter;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;
import io.vertx.ext.web.handler.BodyHandler;
import io.vertx.ext.web.handler.StaticHandler;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringEscapeUtils;
import org.cyberix.softwlc.hazelcast.metrics.MapLoaderMetrics;
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools;
import org.cyberix.softwlc.pcrf.common.PcrfCommand;
import org.cyberix.softwlc.pcrf.common.PcrfConst;
import org.cyberix.softwlc.pcrf.common.cisco.CoaCmd;
import org.cyberix.softwlc.pcrf.common.cisco.CoaType;
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel;
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode;
import org.cyberix.softwlc.pcrf.language.Msg;
import org.cyberix.softwlc.pcrf.tools.JsonCollector;
import org.cyberix.softwlc.pcrf.tools.apps.AppsUtils;
import org.cyberix.softwlc.pcrf.vertx.web.handler.APQueueListHandler;
import org.cyberix.softwlc.pcrf.vertx.web.handler.AccountLoggonWebHandler;
import org.cyberix.softwlc.pcrf.vertx.web.handler.CellListHandler;
import org.cyberix.softwlc.pcrf.vertx.web.handler.DataTunnelCreateWebHandler;
import org.cyberix.softwlc.pcrf.vertx.web.handler.DomainDisconnectHandler;
import org.cyberix.softwlc.pcrf.vertx.web.handler.IpDisconnectHandler;
import org.cyberix.softwlc.pcrf.vertx.web.handler.RegisteredAPListHandler;
import org.cyberix.softwlc.pcrf.vertx.web.handler.SessionQueryWebHandler;
import org.cyberix.softwlc.pcrf.vertx.web.handler.SsidDisconnectHandler;
import org.cyberix.softwlc.pcrf.vertx.web.handlers.ShaperEvictHandler;
import org.cyberix.softwlc.pcrf.vertx.web.handlers.ShaperGetHandler;
import org.cyberix.softwlc.pcrf.vertx.web.handlers.SystemHandler;
import org.cyberix.softwlc.pcrf.vertx.web.handlers.VrfGetHandler;
import org.cyberix.softwlc.pcrf.vertx.web.handlers.VrfLruHandler;

/**
 * Verticle для отработки http-запросов; сбор статистической информации; создание http-серверов
 * <br> Имеет следующие параметры {@link AbstractVerticle#config() } для запуска:
 * <ul><li> Integer web.monitoring.port
 * <li> CoaTimeouts {@link PcrfConst#coaDeliveryOptions(io.vertx.core.json.JsonObject) },
 */
public class PcrfRestfulVerticle extends AbstractVerticle {

    /**
     * Lists the query parameters that appendStrings copies, in order, into the evictNas command.
     * The PARS_* arrays below follow the same pattern, and a matching *_MANDATORY set names the
     * ones whose absence or empty value ends the request early.
     */
    private static final String[] PARS_NAS_EVICT
            = {JsonMsgLabel.nas_ip.name()};
    /**
     * Both user_name and user_domain are optional, because handleGetServicePersonal passes no
     * mandatory set, so an empty query sends a command with neither field.
     */
    private static final String[] PARS_GET_SERVICE_PERSONAL
            = {JsonMsgLabel.user_name.name(), JsonMsgLabel.user_domain.name()};
    /**
     * Fields copied into the reinit command. service_name is read separately in
     * handleReinitServicePersonal to choose both the command and the event-bus address.
     */
    private static final String[] PARS_REINIT
            = {JsonMsgLabel.user_name.name(), JsonMsgLabel.user_domain.name(), JsonMsgLabel.session.name(),
                JsonMsgLabel.nas_ip.name(), JsonMsgLabel.vrf.name(), JsonMsgLabel.service_name.name()};
    /**
     * Optional name filter for the URL-filter listing; paging comes separately from appendLimits.
     */
    private static final String[] PARS_GET_FILTER_LIST
            = {JsonMsgLabel.name.name()};
    /**
     * Single parameter naming the filter to re-authorise. Its value is reused as the name in the
     * cache-delete command.
     */
    private static final String[] PARS_FILTER_URL_REAUTH
            = {JsonMsgLabel.filter_id.name()};
    /**
     * Built from the same array, so every listed parameter is mandatory; a request without
     * filter_id gets mandatoryParamNotFound and no CoA is sent.
     */
    private static final TreeSet<String> PARS_FILTER_URL_REAUTH_MANDATORY
            = new TreeSet<>(Arrays.asList(PARS_FILTER_URL_REAUTH));
    /**
     * Shared by handleSsidChanged and handleEvictSsid. Because ssid_name and ssid_domain come
     * before ap_domain, a missing mandatory value is reported before ap_domain is looked at.
     */
    private static final String[] PARS_SSID_CHANGED
            = {JsonMsgLabel.ssid_name.name(), JsonMsgLabel.ssid_domain.name(), JsonMsgLabel.ap_domain.name()};
    /**
     * Only ssid_name and ssid_domain are required; ap_domain, the third entry of
     * PARS_SSID_CHANGED, is copied only when present.
     */
    private static final TreeSet<String> PARS_SSID_CHANGED_MANDATORY
            = new TreeSet<>(Arrays.asList(JsonMsgLabel.ssid_name.name(), JsonMsgLabel.ssid_domain.name()));
    /**
     * For shaper changes ap_domain comes first and is the only required field; the SSID pair is
     * optional and narrows the command when given.
     */
    private static final String[] PARS_SHAPER_CHANGED
            = {JsonMsgLabel.ap_domain.name(), JsonMsgLabel.ssid_name.name(), JsonMsgLabel.ssid_domain.name()};
    /**
     * Immutable single-element set; appendStrings only calls contains on it, so an immutable set
     * is enough.
     */
    private static final Set<String> PARS_SHAPER_CHANGED_MANDATORY
            = Collections.singleton(JsonMsgLabel.ap_domain.name());
    /**
     * Inserted and deleted shaper notifications carry just the AP domain.
     */
    private static final String[] PARS_SHAPER_INSERTED
            = {JsonMsgLabel.ap_domain.name()};
    /**
     * Makes ap_domain required for shaperInserted.
     */
    private static final Set<String> PARS_SHAPER_INSERTED_MANDATORY
            = Collections.singleton(JsonMsgLabel.ap_domain.name());
    /**
     * Same single field as PARS_SHAPER_INSERTED, kept as its own array for the shaperDeleted
     * command.
     */
    private static final String[] PARS_SHAPER_DELETED
            = {JsonMsgLabel.ap_domain.name()};
    /**
     * Makes ap_domain required for shaperDeleted.
     */
    private static final Set<String> PARS_SHAPER_DELETED_MANDATORY
            = Collections.singleton(JsonMsgLabel.ap_domain.name());
    /**
     * Parameters for account accept and reject. Both handlers share this array and its mandatory
     * set.
     */
    private static final String[] PARS_ACCOUNT
            = {JsonMsgLabel.mac.name(), JsonMsgLabel.service_domain.name(), JsonMsgLabel.session.name(),
                JsonMsgLabel.nas_ip.name(), JsonMsgLabel.vrf.name()};
    /**
     * Every field of PARS_ACCOUNT is required. Example: a request with mac, service_domain,
     * session and nas_ip but no vrf stops at vrf with mandatoryParamNotFound.
     */
    private static final TreeSet<String> PARS_ACCOUNT_MANDATORY
            = new TreeSet<>(Arrays.asList(PARS_ACCOUNT));
    /**
     * Disconnect parameters, all optional because handleAccountDisconnect passes no mandatory set;
     * the receiving verticle decides which combinations are valid.
     */
    private static final String[] PARS_ACCOUNT_DISCONNECT
            = {JsonMsgLabel.user_name.name(), JsonMsgLabel.user_domain.name(), JsonMsgLabel.session.name(),
                JsonMsgLabel.nas_ip.name(), JsonMsgLabel.vrf.name(),
                JsonMsgLabel.single.name(), JsonMsgLabel.mac.name(), JsonMsgLabel.remove_mac.name()};
    /**
     * Optional name filter for the apps listing, combined with limit and offset.
     */
    private static final String[] PARS_GET_APPS_LIST
            = {JsonMsgLabel.name.name()};
    /**
     * Identifies the apps entry whose re-authorisation is pushed to the BRAS via CoA.
     */
    private static final String[] PARS_APPS_REAUTH
            = {JsonMsgLabel.apps_id.name()};
    /**
     * Makes apps_id required, so handleAppsReauth never sends a CoA without it.
     */
    private static final TreeSet<String> PARS_APPS_REAUTH_MANDATORY
            = new TreeSet<>(Arrays.asList(PARS_APPS_REAUTH));
    /**
     * name is made mandatory by a set built inside handleFilterUrlDelete; content is optional.
     */
    private static final String[] PARS_GET_FILTER_DELETE
            = {JsonMsgLabel.name.name(), JsonMsgLabel.content.name()};
    /**
     * Title and domain selectors shared by the script listing, reload and wipe handlers. Listing
     * and reload treat both as optional; wipe requires both.
     */
    private final String[] parsGetScriptsList
            = new String[]{
                JsonMsgLabel.title.name(),
                JsonMsgLabel.domain.name()
            };
    /**
     * Tracking adds user_name to the listing selectors; limit and offset are appended after these
     * strings.
     */
    private final String[] parsGetScriptTracking
            = new String[]{
                JsonMsgLabel.title.name(),
                JsonMsgLabel.domain.name(),
                JsonMsgLabel.user_name.name(),};
    /**
     * Delete adds db to title and domain; handleScriptDelete requires only title and domain.
     */
    private final String[] parsDeleteScript
            = new String[]{
                JsonMsgLabel.title.name(),
                JsonMsgLabel.domain.name(),
                JsonMsgLabel.db.name(),};
    /**
     * Optional selectors for the subnet lookup; any subset may be given and only non-empty ones
     * reach the command.
     */
    private final String[] parsFindPortal
            = new String[]{JsonMsgLabel.vrf.name(), JsonMsgLabel.location.name(), JsonMsgLabel.nas_ip.name()};

    /**
     * Assigned at the start of start rather than at construction, before any handler can log.
     */
    private Logger logger;
    /**
     * DeliveryOptions built from the verticle config by PcrfConst. They are used on the reinit and
     * reauth sends and handed to the handler objects that issue CoA-related commands.
     */
    private DeliveryOptions coaDeliveryOptions;
    /**
     * Set only when listen succeeds; it stays null if the port could not be bound.
     */
    private HttpServer httpServer;

    /**
     * Разворачиваем http-сервер, регистрируем обработчики запросов
     * @param startFuture результат запуска verticle
     */
    @Override
    public void start(Future<Void> startFuture) {

        logger = LoggerFactory.getLogger(PcrfRestfulVerticle.class);

        // Falls back to PcrfConst.WEB_MONITORING_PORT_DEFAULT when web.monitoring.port is absent
        // from the config.
        final int port = config().getInteger("web.monitoring.port", PcrfConst.WEB_MONITORING_PORT_DEFAULT);
        // Must be computed before the handler objects below are constructed, because they receive
        // this value in their constructors.
        coaDeliveryOptions = PcrfConst.coaDeliveryOptions(config());

        Router router = Router.router(vertx);
        // BodyHandler is attached to every path first so the body is buffered before any later
        // handler runs; without it the POST handlers calling getBody or getBodyAsJson would see no
        // body.
        final BodyHandler bodyHandler = BodyHandler.create();
        router.route().handler(bodyHandler);

        // route with only a path matches every HTTP method, so scrapers may use GET or POST.
        router.route(PcrfWebPages.metricsMicrometerPrometheus.getUrl())
                .handler(this::prometheusScrapeHandler);

        // Handler objects get the Vertx instance to reach the event bus themselves. Those dealing
        // with CoA-related account actions also get coaDeliveryOptions.
        router.get(PcrfWebPages.system.getUrl()).
                handler(new SystemHandler(vertx));

        router.get(PcrfWebPages.cluster.getUrl()).
                handler(this::handleClusterStatistics);

        router.get(PcrfWebPages.radius_nas_secrets.getUrl()).
                handler(this::handleGetNASSecretsList);

        router.get(PcrfWebPages.radius_nas_evict_all.getUrl()).
                handler(this::handleReloadNASSecrets);

        router.get(PcrfWebPages.radius_nas_evict.getUrl()).
                handler(this::handleNasEvict);

        router.get(PcrfWebPages.session_open.getUrl()).
                handler(this::handleGetSessionOpen);

        // POST because the statistics selection is read from a JSON body; see
        // handleGetUserSessionStat for the defaults used when the body cannot be parsed.
        router.post(PcrfWebPages.session_stat.getUrl()).
                handler(this::handleGetUserSessionStat);

        router.get(PcrfWebPages.lru_session_open.getUrl()).
                handler(this::handleGetLruSessionOpen);

        router.get(PcrfWebPages.lru_session_open_total.getUrl()).
                handler(this::handleGetLruSessionOpenTotal);

        router.get(PcrfWebPages.service_profiles.getUrl()).
                handler(this::handleGetServiceProfiles);

        router.get(PcrfWebPages.service_reload.getUrl()).
                handler(this::handleGetServiceReload);

        router.get(PcrfWebPages.service_personal.getUrl()).
                handler(this::handleGetServicePersonal);

        router.get(PcrfWebPages.service_personal_reinit.getUrl()).
                handler(this::handleReinitServicePersonal);

        router.get(PcrfWebPages.service_personal_reauth.getUrl()).
                handler(this::handleReauthServicePersonal);

        router.get(PcrfWebPages.proxy.getUrl()).
                handler(this::handlerGetProxyStats);

        router.get(PcrfWebPages.script_delete.getUrl()).
                handler(this::handleScriptDelete);

        router.get(PcrfWebPages.script_listing.getUrl()).
                handler(this::handleScriptListing);

        router.get(PcrfWebPages.script_tracking.getUrl()).
                handler(this::handleScriptTracking);

        router.get(PcrfWebPages.script_wipe.getUrl()).
                handler(this::handleScriptWipe);

        router.get(PcrfWebPages.script_reload.getUrl()).
                handler(this::handleScriptReload);

        router.get(PcrfWebPages.subnet_find.getUrl()).
                handler(this::handleFindPortal);

        router.get(PcrfWebPages.lru_subnet.getUrl()).
                handler(this::handleGetLruSubnet);

        // POST carries a JSON body with a subnets array that is forwarded unchanged.
        router.post(PcrfWebPages.evict_subnet.getUrl()).
                handler(this::handleEvictSubnet);

        router.get(PcrfWebPages.coa_log.getUrl()).
                handler(this::handleGetCoaLog);

        router.get(PcrfWebPages.esr_list.getUrl()).
                handler(this::handleGetEsrList);

        router.get(PcrfWebPages.esr_reload.getUrl()).
                handler(this::handleReloadEsrList);

        router.get(PcrfWebPages.message_map.getUrl()).
                handler(this::handleMessageMap);

        router.get(PcrfWebPages.filter_url_list.getUrl()).
                handler(this::handleFilterUrlList);

        router.get(PcrfWebPages.filter_url_file.getUrl()).
                handler(this::handleFilterUrlFile);

        router.get(PcrfWebPages.filter_url_reauth.getUrl()).
                handler(this::handleFilterUrlReauth);

        router.get(PcrfWebPages.filter_url_delete.getUrl()).
                handler(this::handleFilterUrlDelete);

        router.get(PcrfWebPages.apps_list.getUrl()).
                handler(this::handleAppsList);

        router.get(PcrfWebPages.apps_file.getUrl()).
                handler(this::handleAppsFile);

        router.get(PcrfWebPages.apps_reauth.getUrl()).
                handler(this::handleAppsReauth);

        // These three handler objects share the same coaDeliveryOptions instance created above.
        router.get(PcrfWebPages.data_tunnel_create.getUrl()).
                handler(new DataTunnelCreateWebHandler(vertx, coaDeliveryOptions));

        router.get(PcrfWebPages.accountSessionQuery.getUrl()).
                handler(new SessionQueryWebHandler(vertx, coaDeliveryOptions));

        router.post(PcrfWebPages.accountLoggon.getUrl()).
                handler(new AccountLoggonWebHandler(vertx, coaDeliveryOptions));

        router.get(PcrfWebPages.ssid_changed.getUrl()).
                handler(this::handleSsidChanged);

        router.get(PcrfWebPages.shaper_changed.getUrl()).
                handler(this::handleShaperChanged);

        router.get(PcrfWebPages.shaper_inserted.getUrl()).
                handler(this::handleShaperInserted);

        router.get(PcrfWebPages.shaper_deleted.getUrl()).
                handler(this::handleShaperDeleted);

        router.get(PcrfWebPages.shaper_get.getUrl()).
                handler(new ShaperGetHandler(vertx));

        // Shaper reads use GET; evicting uses POST.
        router.post(PcrfWebPages.shaper_evict.getUrl()).
                handler(new ShaperEvictHandler(vertx));

        router.get(PcrfWebPages.ssid_lru.getUrl()).
                handler(this::handleGetLruSsid);

        router.get(PcrfWebPages.ssid_evict.getUrl()).
                handler(this::handleEvictSsid);

        router.get(PcrfWebPages.vrf_get.getUrl()).
                handler(new VrfGetHandler(vertx));

        router.get(PcrfWebPages.vrf_lru.getUrl()).
                handler(new VrfLruHandler(vertx));

        router.get(PcrfWebPages.tariff_lru.getUrl()).
                handler(this::handleGetLruTariff);

        // Tariff eviction reads its list from the request body, so it is bound to POST.
        router.post(PcrfWebPages.tariff_evict.getUrl()).
                handler(this::handleEvictTariff);

        router.get(PcrfWebPages.accountAccept.getUrl()).
                handler(this::handleAccountAccept);

        router.get(PcrfWebPages.accountReject.getUrl()).
                handler(this::handleAccountReject);

        router.get(PcrfWebPages.accountDisconnect.getUrl()).
                handler(this::handleAccountDisconnect);

        // The IP, domain and SSID disconnects use POST and are handled by separate classes that
        // also receive coaDeliveryOptions.
        router.post(PcrfWebPages.accountIpDisconnect.getUrl()).
                handler(new IpDisconnectHandler(vertx, coaDeliveryOptions));

        router.post(PcrfWebPages.accountDomainDisconnect.getUrl()).
                handler(new DomainDisconnectHandler(vertx, coaDeliveryOptions));

        router.post(PcrfWebPages.accountSsidDisconnect.getUrl()).
                handler(new SsidDisconnectHandler(vertx, coaDeliveryOptions));

        router.get(PcrfWebPages.hazelcast_local.getUrl()).
                handler(this::handleGetHazelcastLocal);

        router.get(PcrfWebPages.hazelcast_local_evict.getUrl()).
                handler(this::handleGetHazelcastLocalEvict);

        // The MAC routes use GET, DELETE and POST, so the HTTP method together with the path
        // selects lookup, removal or insertion.
        router.get(PcrfWebPages.macGet.getUrl())
                .handler(this::macGet);

        router.delete(PcrfWebPages.macDelete.getUrl())
                .handler(this::macDelete);

        router.post(PcrfWebPages.macPost.getUrl())
                .handler(this::macPost);

        // Serves files from the doc web root with caching turned off, so edited documentation is
        // sent fresh on each request.
        StaticHandler docHandler
                = StaticHandler.create().setWebRoot("doc").
                setCachingEnabled(false);
        router.get(PcrfWebPages.doc.getUrl())
                .handler(docHandler);

        router.post(PcrfWebPages.trap_apexists.getUrl()).
                handler(this::handleTrapApExists);
        
        router.get(PcrfWebPages.getCellList.getUrl()).
                handler(new CellListHandler(vertx));

        router.get(PcrfWebPages.getGenericAPQueue.getUrl()).
                handler(new APQueueListHandler(vertx));

        router.get(PcrfWebPages.getGenericAPRegistered.getUrl()).
                handler(new RegisteredAPListHandler(vertx));

        // A GET route without a path matches any GET. Routes are tried in registration order and
        // the earlier handlers end the response without calling next, so this index page only
        // answers GETs that no other route matched.
        router.get().handler(this::handleGetRoot);

        // Deployment completes only from the listen callback, so a port that cannot be bound fails
        // startFuture and the deployment, instead of leaving a verticle without a server.
        vertx.createHttpServer().requestHandler(router).listen(port, result -> {
            if (result.succeeded()) {
                httpServer = result.result();
                logger.error("Started. Version: {}", getClass().getPackage().getImplementationVersion());
                startFuture.complete();
            } else {
                logger.error("Error while starting WEB on acctPort {}", result.cause(), port);
                startFuture.fail(result.cause());
            }
        });

    }

    /**
     * Copies the optional limit and offset query parameters into the command as integers. A value
     * that does not parse is logged and skipped, and the request still goes ahead. Example:
     * limit=20&offset=x puts only limit 20 into the command. Negative numbers are passed on as
     * they are.
     */
    private void appendLimits(JsonObject command, HttpServerRequest request) {
        JsonMsgLabel[] pars = {JsonMsgLabel.limit, JsonMsgLabel.offset};
        for (JsonMsgLabel par : pars) {
            String parv = request.getParam(par.name());
            if (parv != null) {
                try {
                    command.put(par.name(), Integer.parseInt(parv));
                } catch (NumberFormatException ne) {
                    logger.error("Error while parse {} from '{}'", ne, par.name(), parv);
                }
            }
        }
    }

    /**
     * Copies each named query parameter into the command when it is non-null and non-empty; an
     * empty string counts as absent. Returns true when all parameters were handled. Returns false
     * after it has already ended the response, so callers must return at once and write nothing
     * more. A null mandatory set means every parameter is optional.
     */
    private boolean appendStrings(JsonObject command,
            HttpServerRequest request,
            String[] pars,
            Set<String> mandatory,
            HttpServerResponse response) {
        try {
            for (String par : pars) {
                String parv = request.getParam(par);
                if (parv != null && !parv.isEmpty()) {
                    command.put(par, parv);
                } else {
                    // Stops at the first required parameter that is missing, in array order.
                    // Example: with PARS_SSID_CHANGED and ssid_name=a but an empty ssid_domain,
                    // ssid_name has already been copied, ssid_domain triggers the error, and
                    // ap_domain is never read.
                    if (mandatory != null && mandatory.contains(par)) {
                        JsonObject reply = new JsonObject();
                        PcrfJsonTools.appendStatus(reply, PcrfErrorCode.mandatoryParamNotFound, par);
                        // The status JSON is carried as the exception message, and
                        // PcrfJsonTools.checkJsonMessage builds the reply from the caught
                        // exception. The catch below also covers any other failure during copying.
                        throw new Exception(reply.encode());
                    }
                }
            }
            return true;
        } catch (Exception e) {
            logger.error(e);
            JsonObject reply = PcrfJsonTools.checkJsonMessage(e);
            // Ends with the default 200 status and no content type, unlike responseError, so a
            // client must read the status inside the JSON body.
            response.end(reply.encode());
            return false;
        }
    }

    /**
     * Sends a JSON status reply with an explicit HTTP status and a UTF-8 JSON content type, then
     * logs the same JSON. args fill the placeholders of the error message, for example the filter
     * name for urlFilterNotFound. A null throwable logs the message alone.
     */
    private void responseError(HttpServerResponse response,
            HttpResponseStatus status,
            PcrfErrorCode error,
            Throwable e,
            Object... args) {
        JsonObject reply = new JsonObject();
        PcrfJsonTools.appendStatus(reply, error, args);
        response.setStatusCode(status.code()).
                putHeader(HttpHeaders.CONTENT_TYPE, "application/json; charset=utf-8").
                end(reply.encode());
        if (e != null) {
            logger.error(reply.encode(), e);
        } else {
            logger.error(reply.encode());
        }
    }

    /**
     * Sends a status object, usually PcrfErrorCode.success, with the default 200 status. The
     * fire-and-forget handlers use it to answer before their command has been processed.
     */
    private void responseSuccess(HttpServerResponse response, PcrfErrorCode code, Object... args) {
        JsonObject reply = new JsonObject();
        PcrfJsonTools.appendStatus(reply, code, args);
        response.putHeader(HttpHeaders.CONTENT_TYPE, "application/json; charset=utf-8").
                end(reply.encode());
    }

    /**
     * Builds an HTML index of every PcrfWebPages constant sorted by getIndex. Each index value is
     * used as both the link target and the link text, followed by its description.
     */
    private void handleGetRoot(RoutingContext context) {

        HttpServerResponse response = context.response();
        StringBuilder content = new StringBuilder();

        content.append("<!DOCTYPE html>\n")
                .append("<html lang=\"en\"><head><title>PCRF</title></head>\n")
                .append("<body>\n");

        PcrfWebPages[] pages = PcrfWebPages.values();
        // Sorts a copy returned by values, so the enum order itself is unaffected and the listing
        // follows getIndex rather than declaration order.
        Arrays.sort(pages, Comparator.comparing(PcrfWebPages::getIndex));
        for (PcrfWebPages page : pages) {
            content.append("<a href=\"").
                    append(page.getIndex()).append("\">").
                    append(page.getIndex()).append("</a>");
            // Descriptions pass through escapeHtml4, so characters such as < or & in them cannot
            // break the page markup; index values are written unescaped.
            content.append(": ").append(StringEscapeUtils.escapeHtml4(page.getDescr())).append("<br/>\n");
        }

        content.append("</body></html>\n");

        response.
                putHeader(HttpHeaders.CONTENT_TYPE, "text/html").
                end(content.toString());

    }

    private void handleGetNASSecretsList(RoutingContext context) {

        HttpServerResponse response = context.response();
        JsonObject requestObj = new JsonObject();
        requestObj.put(JsonMsgLabel.command.name(), PcrfCommand.getNASSecretsList.name());
        // Request-reply to the local service storage address. On success the reply body is cast to
        // JsonObject and sent as is. On failure, such as a timeout or no consumer,
        // checkJsonMessage turns the cause into a status object, which is logged and returned with
        // the default 200 status.
        vertx.eventBus().send("service.storage.verticle.local", requestObj, ar -> {
            if (ar.succeeded()) {
                JsonObject result = (JsonObject) ar.result().body();
                response.
                        putHeader(HttpHeaders.CONTENT_TYPE, "application/json").
                        end(result.encode());
            } else {
                JsonObject json = PcrfJsonTools.checkJsonMessage(ar.cause());
                logger.error(json.encode(), ar.cause());
                response.
                        putHeader(HttpHeaders.CONTENT_TYPE, "application/json").
                        end(json.encode());
            }
        });

    }

    /**
     * Fire-and-forget: send delivers to a single consumer of the address without a reply handler,
     * and the client gets success before the reload has run or even been received.
     */
    private void handleReloadNASSecrets(RoutingContext context) {

        HttpServerResponse response = context.response();
        JsonObject command = new JsonObject();
        command.put(JsonMsgLabel.command.name(), PcrfCommand.reloadNASSecrets.name());
        vertx.eventBus().send("service.storage.verticle", command);
        responseSuccess(response, PcrfErrorCode.success);

    }

    /**
     * Evicts one NAS entry from the storage verticle; nas_ip is required through a per-request
     * singleton set, and the storage reply is relayed.
     */
    private void handleNasEvict(RoutingContext context) {

        HttpServerResponse response = context.response();
        JsonObject requestObj = new JsonObject();
        requestObj.put(JsonMsgLabel.command.name(), PcrfCommand.evictNas.name());

        if (!appendStrings(
                requestObj,
                context.request(),
                PARS_NAS_EVICT,
                Collections.singleton(JsonMsgLabel.nas_ip.name()),
                context.response())) {
            return;
        }

        vertx.eventBus().send("service.storage.verticle", requestObj, ar -> {
            if (ar.succeeded()) {
                JsonObject result = (JsonObject) ar.result().body();
                response.
                        putHeader(HttpHeaders.CONTENT_TYPE, "application/json").
                        end(result.encode());
            } else {
                JsonObject json = PcrfJsonTools.checkJsonMessage(ar.cause());
                logger.error(json.encode(), ar.cause());
                response.
                        putHeader(HttpHeaders.CONTENT_TYPE, "application/json").
                        end(json.encode());
            }
        });

    }

    /**
     * Paging parameters are added before the string filters; if appendStrings then rejects the
     * request, the partly built command is simply dropped.
     */
    private void handleGetSessionOpen(RoutingContext context) {

        HttpServerResponse response = context.response();

        HttpServerRequest request = context.request();
        JsonObject command = new JsonObject().put(JsonMsgLabel.command.name(), PcrfCommand.getUserSessionList.name());
        appendLimits(command, request);

        // All GET_USER_SESSION_LIST_PARS are optional here because no mandatory set is given.
        if (!appendStrings(command, request, PcrfConst.GET_USER_SESSION_LIST_PARS, null, response)) {
            return;
        }

        vertx.eventBus().send("process.get.user.session.list.verticle", command, ar -> {
            if (ar.succeeded()) {
                JsonObject result = (JsonObject) ar.result().body();
                response.
                        putHeader(HttpHeaders.CONTENT_TYPE, "application/json").
                        end(result.encode());
            } else {
                JsonObject json = PcrfJsonTools.checkJsonMessage(ar.cause());
                logger.error(json.encode(), ar.cause());
                response.
                        putHeader(HttpHeaders.CONTENT_TYPE, "application/json").
                        end(json.encode());
            }
        });

    }

    /**
     * Forwards the JSON body as the data of a getUserSessionStat command. If reading the body as
     * JSON throws, for example when the body is not JSON, a default selection is used instead:
     * seven session-state types and an empty avpair array.
     */
    private void handleGetUserSessionStat(RoutingContext context) {

        final HttpServerResponse response = context.response();

        JsonObject parsable;
        try {
            parsable = context.getBodyAsJson();
        } catch (Throwable e) {
            // Logged only at debug level because an unparsable or missing body is an expected way
            // to ask for the default statistics.
            logger.debug("POST-Body at \\session\\stat is empty. Using default", e);
            parsable = new JsonObject();
            JsonArray typeArray = new JsonArray();
            typeArray.add("opened");
            typeArray.add("active");
            typeArray.add("accepted");
            typeArray.add("rejected");
            typeArray.add("expired");
            typeArray.add("closed_await_delete");
            typeArray.add("total_stored");
            parsable.put(JsonMsgLabel.type.name(), typeArray);

            parsable.put(JsonMsgLabel.avpair.name(), new JsonArray());
        }

        // Guards against getBodyAsJson returning null without throwing; in that case an empty
        // object is sent rather than the defaults built in the catch block.
        final JsonObject input = parsable != null ? parsable : new JsonObject();
        JsonObject command
                = new JsonObject().
                put(JsonMsgLabel.command.name(), PcrfCommand.getUserSessionStat.name()).
                put(JsonMsgLabel.data.name(), input);

        vertx.eventBus().send("open.session.verticle.local", command, ar -> {
            if (ar.succeeded()) {
                JsonObject result = (JsonObject) ar.result().body();
                response.
                        putHeader(HttpHeaders.CONTENT_TYPE, "application/json").
                        end(result.encode());
            } else {
                JsonObject json = PcrfJsonTools.checkJsonMessage(ar.cause());
                logger.error(json.encode(), ar.cause());
                response.
                        putHeader(HttpHeaders.CONTENT_TYPE, "application/json").
                        end(json.encode());
            }
        });

    }

    /**
     * Same relay pattern as the other storage queries, but replies and logged errors are
     * pretty-printed for reading in a browser.
     */
    private void handleGetServiceProfiles(RoutingContext context) {

        final HttpServerResponse response = context.response();
        JsonObject command = new JsonObject().put(JsonMsgLabel.command.name(), PcrfCommand.getServiceProfiles.name());
        vertx.eventBus().send("service.storage.verticle.local", command, ar -> {
            if (ar.succeeded()) {
                JsonObject result = (JsonObject) ar.result().body();
                response.
                        putHeader(HttpHeaders.CONTENT_TYPE, "application/json").
                        end(result.encodePrettily());
            } else {
                JsonObject json = PcrfJsonTools.checkJsonMessage(ar.cause());
                logger.error(json.encodePrettily(), ar.cause());
                response.
                        putHeader(HttpHeaders.CONTENT_TYPE, "application/json").
                        end(json.encodePrettily());
            }
        });

    }

    /**
     * A single service is reloaded only when both service_name and service_domain are present; if
     * either is missing, every service is reloaded. Unlike appendStrings, an empty value still
     * counts as present here.
     */
    private void handleGetServiceReload(RoutingContext context) {

        String serviceName = context.request().getParam(JsonMsgLabel.service_name.name());
        String serviceDomain = context.request().getParam(JsonMsgLabel.service_domain.name());
        JsonObject request = new JsonObject();
        if (serviceName != null && serviceDomain != null) {
            request.
                    put(JsonMsgLabel.command.name(), PcrfCommand.reloadService.name()).
                    put(JsonMsgLabel.service_name.name(), serviceName).
                    put(JsonMsgLabel.service_domain.name(), serviceDomain);
        } else {
            request.put(JsonMsgLabel.command.name(), PcrfCommand.reloadAllServices.name());
        }
        // publish reaches every consumer registered on the address, not just one, so each storage
        // verticle reloads; success is answered immediately.
        vertx.eventBus().publish("service.storage.verticle", request);
        responseSuccess(context.response(), PcrfErrorCode.success);

    }

    /**
     * Here the string parameters are copied before the paging values, the reverse of the session
     * list handlers; the two sets do not overlap, so the order does not change the command.
     */
    private void handleGetServicePersonal(RoutingContext context) {

        HttpServerResponse response = context.response();
        HttpServerRequest request = context.request();
        JsonObject command = new JsonObject().put(JsonMsgLabel.command.name(), PcrfCommand.getServicePersonal.name());
        if (!appendStrings(command, context.request(), PARS_GET_SERVICE_PERSONAL, null, context.response())) {
            return;
        }
        appendLimits(command, request);
        vertx.eventBus().send("service.acct.verticle.json", command, ar -> {
            if (ar.succeeded()) {
                JsonObject result = (JsonObject) ar.result().body();
                response.
                        putHeader(HttpHeaders.CONTENT_TYPE, "application/json").
                        end(result.encode());
            } else {
                JsonObject json = PcrfJsonTools.checkJsonMessage(ar.cause());
                logger.error(json.encode(), ar.cause());
                response.
                        putHeader(HttpHeaders.CONTENT_TYPE, "application/json").
                        end(json.encode());
            }
        });

    }

    /**
     * The presence of service_name picks both the command and the address. Example:
     * ?service_name=x sends reinitOneServicePersonal to service.acct.verticle.json; without it,
     * reinitAllServicesPersonal goes to service.request.verticle.json.
     */
    private void handleReinitServicePersonal(RoutingContext context) {

        HttpServerResponse response = context.response();
        HttpServerRequest request = context.request();
        String serviceName = request.getParam(JsonMsgLabel.service_name.name());
        String destination = serviceName != null
                ? "service.acct.verticle.json"
                : "service.request.verticle.json";
        String commandStr = serviceName != null
                ? PcrfCommand.reinitOneServicePersonal.name()
                : PcrfCommand.reinitAllServicesPersonal.name();
        JsonObject command = new JsonObject().put(JsonMsgLabel.command.name(), commandStr);

        if (!appendStrings(command, request, PARS_REINIT, null, response)) {
            return;
        }

        // Sent with coaDeliveryOptions because reinitialisation may involve CoA exchanges, so the
        // reply waits under those delivery settings instead of the defaults.
        vertx.eventBus().send(destination, command, coaDeliveryOptions, ar -> {
            if (ar.succeeded()) {
                JsonObject result = (JsonObject) ar.result().body();
                response.
                        putHeader(HttpHeaders.CONTENT_TYPE, "application/json").
                        end(result.encode());
            } else {
                JsonObject json = PcrfJsonTools.checkJsonMessage(ar.cause());
                logger.error(json.encode(), ar.cause());
                response.
                        putHeader(HttpHeaders.CONTENT_TYPE, "application/json").
                        end(json.encode());
            }
        });

    }

    /**
     * Re-authorisation parameters; vrf is the only one left optional by the mandatory set built in
     * handleReauthServicePersonal.
     */
    private static final String[] PARS_REAUTH
            = new String[]{JsonMsgLabel.session.name(), JsonMsgLabel.nas_ip.name(), JsonMsgLabel.vrf.name(),
                JsonMsgLabel.service_name.name()};

    /**
     * Re-authorises one personal service on one session through service.acct.verticle.json and
     * relays the result, waiting under the CoA delivery options.
     */
    private void handleReauthServicePersonal(RoutingContext context) {

        HttpServerResponse response = context.response();
        HttpServerRequest request = context.request();
        JsonObject command = new JsonObject().
                put(JsonMsgLabel.command.name(), PcrfCommand.reauthOneServicePersonal.name());
        // Built for each request; session, nas_ip and service_name must all be non-empty before
        // anything is sent.
        Set<String> mandatory = new HashSet<>(3);
        mandatory.add(JsonMsgLabel.session.name());
        mandatory.add(JsonMsgLabel.nas_ip.name());
        mandatory.add(JsonMsgLabel.service_name.name());

        if (!appendStrings(command, request, PARS_REAUTH, mandatory, response)) {
            return;
        }

        vertx.eventBus().send("service.acct.verticle.json", command, coaDeliveryOptions, ar -> {
            if (ar.succeeded()) {
                JsonObject result = (JsonObject) ar.result().body();
                response.
                        putHeader(HttpHeaders.CONTENT_TYPE, "application/json").
                        end(result.encode());
            } else {
                JsonObject json = PcrfJsonTools.checkJsonMessage(ar.cause());
                logger.error(json.encode(), ar.cause());
                response.
                        putHeader(HttpHeaders.CONTENT_TYPE, "application/json").
                        end(json.encode());
            }
        });

    }

    /**
     * Получение счётчиков работы прокси-сервера из общих данных
     * @param context
     */
    private void handlerGetProxyStats(RoutingContext context) {

        // The two shared counters are read at the same time and joined with CompositeFuture.all,
        // which fails as soon as either read fails. Example success body:
        // {"errors":3,"passed":120}.
        final HttpServerResponse response = context.response();

        final Future<Long> errFuture = getCounterValue("proxy.errors");
        final Future<Long> passedFuture = getCounterValue("proxy.passed");
        final CompositeFuture countersFuture = CompositeFuture.all(errFuture, passedFuture);
        countersFuture.setHandler(ar -> {
            if (ar.succeeded()) {
                JsonObject result = new JsonObject().
                        put("errors", errFuture.result()).put("passed", passedFuture.result());
                response.
                        putHeader(HttpHeaders.CONTENT_TYPE, "application/json").
                        end(result.encode());

            } else {
                JsonObject json = PcrfJsonTools.checkJsonMessage(ar.cause());
                logger.error(json.encode(), ar.cause());
                response.
                        putHeader(HttpHeaders.CONTENT_TYPE, "application/json").
                        end(json.encode());
            }
        });

    }

    /**
     * Reads a named counter from Vert.x shared data in two asynchronous steps: first obtain the
     * counter, then read its value. A failure at either step fails the returned future. A counter
     * that has never been incremented reads as 0.
     */
    private Future<Long> getCounterValue(final String name) {

        Future<Long> future = Future.future();

        vertx.sharedData().getCounter(name, counterAsyncResult -> {
            if (counterAsyncResult.succeeded()) {
                Counter counter = counterAsyncResult.result();
                counter.get(valueAsyncResult -> {
                    if (valueAsyncResult.succeeded()) {
                        future.complete(valueAsyncResult.result());
                    } else {
                        future.fail(valueAsyncResult.cause());
                    }
                });
            } else {
                future.fail(counterAsyncResult.cause());
            }
        });

        return future;

    }

    /**
     * Lists scripts matching the optional title and domain through the local script request
     * address and relays the reply.
     */
    private void handleScriptListing(RoutingContext context) {

        JsonObject command = new JsonObject().put(JsonMsgLabel.command.name(), PcrfCommand.getScriptsList.name());
        if (!appendStrings(command, context.request(), parsGetScriptsList, null, context.response())) {
            return;
        }
        vertx.eventBus().send("script.request.verticle.local", command, res -> {
            if (res.succeeded()) {
                JsonObject result = (JsonObject) res.result().body();
                context.response().
                        putHeader(HttpHeaders.CONTENT_TYPE, "application/json").
                        end(result.encode());
            } else {
                JsonObject json = PcrfJsonTools.checkJsonMessage(res.cause());
                logger.error(json.encode(), res.cause());
                context.response().
                        putHeader(HttpHeaders.CONTENT_TYPE, "application/json").
                        end(json.encode());
            }
        });

    }

    /**
     * Tracking queries go to the cmd address, carry user_name plus paging, and get the reply
     * relayed.
     */
    private void handleScriptTracking(RoutingContext context) {

        JsonObject command = new JsonObject().put(JsonMsgLabel.command.name(), PcrfCommand.getScriptsTracking.name());
        if (!appendStrings(command, context.request(), parsGetScriptTracking, null, context.response())) {
            return;
        }
        appendLimits(command, context.request());
        vertx.eventBus().send("script.request.verticle.cmd", command, res -> {
            if (res.succeeded()) {
                JsonObject result = (JsonObject) res.result().body();
                context.response().
                        putHeader(HttpHeaders.CONTENT_TYPE, "application/json").
                        end(result.encode());
            } else {
                JsonObject json = PcrfJsonTools.checkJsonMessage(res.cause());
                logger.error(json.encode(), res.cause());
                context.response().
                        putHeader(HttpHeaders.CONTENT_TYPE, "application/json").
                        end(json.encode());
            }
        });

    }

    /**
     * Published, so every consumer of the cmd address reloads the matching scripts; the client
     * gets success without waiting for any of them.
     */
    private void handleScriptReload(RoutingContext context) {

        JsonObject command = new JsonObject().put(JsonMsgLabel.command.name(), PcrfCommand.reloadScript.name());
        if (!appendStrings(command, context.request(), parsGetScriptsList, null, context.response())) {
            return;
        }
        vertx.eventBus().publish("script.request.verticle.cmd", command);
        responseSuccess(context.response(), PcrfErrorCode.success);

    }

    /**
     * Wiping requires both title and domain, so a request without either cannot reach the script
     * verticle. Unlike reload, it waits for a single reply and relays it.
     */
    private void handleScriptWipe(RoutingContext context) {

        JsonObject command = new JsonObject().put(JsonMsgLabel.command.name(), PcrfCommand.wipeScriptContent.name());
        TreeSet<String> mandatory = new TreeSet<>();
        mandatory.add(JsonMsgLabel.title.name());
        mandatory.add(JsonMsgLabel.domain.name());
        if (!appendStrings(command, context.request(), parsGetScriptsList, mandatory, context.response())) {
            return;
        }
        vertx.eventBus().send("script.request.verticle.cmd", command, res -> {
            if (res.succeeded()) {
                context.response().
                        putHeader(HttpHeaders.CONTENT_TYPE, "application/json").
                        end(((JsonObject) res.result().body()).encode());
            } else {
                JsonObject json = PcrfJsonTools.checkJsonMessage(res.cause());
                logger.error(json.encode(), res.cause());
                context.response().
                        putHeader(HttpHeaders.CONTENT_TYPE, "application/json").
                        end(json.encode());
            }
        });

    }

    /**
     * Deletion is published to all consumers with title and domain required and db optional, and
     * success is answered before any consumer acts.
     */
    private void handleScriptDelete(RoutingContext context) {

        JsonObject command = new JsonObject().put(JsonMsgLabel.command.name(), PcrfCommand.deleteScript.name());
        TreeSet<String> mandatory = new TreeSet<>();
        mandatory.add(JsonMsgLabel.title.name());
        mandatory.add(JsonMsgLabel.domain.name());
        if (!appendStrings(command, context.request(), parsDeleteScript, mandatory, context.response())) {
            return;
        }
        vertx.eventBus().publish("script.request.verticle.cmd", command);
        responseSuccess(context.response(), PcrfErrorCode.success);

    }

    /**
     * Returns the open-session LRU list with optional limit and offset; there are no string
     * filters.
     */
    private void handleGetLruSessionOpen(RoutingContext context) {

        HttpServerResponse response = context.response();
        HttpServerRequest request = context.request();
        JsonObject command = new JsonObject().put(JsonMsgLabel.command.name(), PcrfCommand.getLruUserSessionList.name());
        appendLimits(command, request);

        vertx.eventBus().send("open.session.verticle.local", command, ar -> {
            if (ar.succeeded()) {
                JsonObject result = (JsonObject) ar.result().body();
                response.
                        putHeader(HttpHeaders.CONTENT_TYPE, "application/json").
                        end(result.encode());
            } else {
                JsonObject json = PcrfJsonTools.checkJsonMessage(ar.cause());
                logger.error(json.encode(), ar.cause());
                response.
                        putHeader(HttpHeaders.CONTENT_TYPE, "application/json").
                        end(json.encode());
            }
        });

    }

    /**
     * Asks the same local session verticle for the LRU total only, so no parameters are read.
     */
    private void handleGetLruSessionOpenTotal(RoutingContext context) {

        HttpServerResponse response = context.response();
        JsonObject command = new JsonObject().put(JsonMsgLabel.command.name(), PcrfCommand.getLruUserSessionListTotal.name());

        vertx.eventBus().send("open.session.verticle.local", command, ar -> {
            if (ar.succeeded()) {
                JsonObject result = (JsonObject) ar.result().body();
                response.
                        putHeader(HttpHeaders.CONTENT_TYPE, "application/json").
                        end(result.encode());
            } else {
                JsonObject json = PcrfJsonTools.checkJsonMessage(ar.cause());
                logger.error(json.encode(), ar.cause());
                response.
                        putHeader(HttpHeaders.CONTENT_TYPE, "application/json").
                        end(json.encode());
            }
        });

    }

    /**
     * Subnet lookup by any combination of vrf, location and nas_ip, relayed from the subnets
     * verticle.
     */
    private void handleFindPortal(RoutingContext context) {

        HttpServerResponse response = context.response();
        HttpServerRequest request = context.request();
        JsonObject command = new JsonObject().put(JsonMsgLabel.command.name(), PcrfCommand.findSubnets.name());
        if (!appendStrings(command, request, parsFindPortal, null, response)) {
            return;
        }

        vertx.eventBus().send("subnets.verticle", command, ar -> {
            if (ar.succeeded()) {
                JsonObject result = (JsonObject) ar.result().body();
                response.
                        putHeader(HttpHeaders.CONTENT_TYPE, "application/json").
                        end(result.encode());
            } else {
                JsonObject json = PcrfJsonTools.checkJsonMessage(ar.cause());
                logger.error(json.encode(), ar.cause());
                response.
                        putHeader(HttpHeaders.CONTENT_TYPE, "application/json").
                        end(json.encode());
            }
        });

    }

    /**
     * Paging first, then the optional GET_COA_LOG_PARS filters, then a request to the CoA executor
     * for its log.
     */
    private void handleGetCoaLog(RoutingContext context) {

        HttpServerResponse response = context.response();
        HttpServerRequest request = context.request();
        JsonObject command = new JsonObject().put(JsonMsgLabel.command.name(), PcrfCommand.getCoaLog.name());
        appendLimits(command, request);

        if (!appendStrings(command, request, PcrfConst.GET_COA_LOG_PARS, null, response)) {
            return;
        }

        vertx.eventBus().send("bras.coa.executor.verticle", command, ar -> {
            if (ar.succeeded()) {
                JsonObject result = (JsonObject) ar.result().body();
                response.
                        putHeader(HttpHeaders.CONTENT_TYPE, "application/json").
                        end(result.encode());
            } else {
                JsonObject json = PcrfJsonTools.checkJsonMessage(ar.cause());
                logger.error(json.encode(), ar.cause());
                response.
                        putHeader(HttpHeaders.CONTENT_TYPE, "application/json").
                        end(json.encode());
            }
        });

    }

    /**
     * Returns every PcrfErrorCode with its message in the locale given by the locale parameter;
     * Msg.parseLocale decides how an absent or unknown value is treated. amount equals the array
     * size, which is the number of error codes.
     */
    private void handleMessageMap(RoutingContext context) {

        HttpServerRequest request = context.request();
        String parv = request.getParam(JsonMsgLabel.locale.name());
        final Locale locale = Msg.parseLocale(parv);
        final HttpServerResponse response = context.response();
        JsonObject reply = new JsonObject();
        PcrfJsonTools.appendStatus(reply, PcrfErrorCode.success);
        JsonArray array
                = Arrays.
                stream(PcrfErrorCode.values()).
                peek(this::checkMsg).
                map(e -> PcrfJsonTools.errorToJson(locale, e)).
                collect(new JsonCollector());
        reply.put(JsonMsgLabel.data.name(), array);
        reply.put(JsonMsgLabel.amount.name(), array.size());

        response.putHeader(HttpHeaders.CONTENT_TYPE, "application/json; charset=utf-8").
                end(reply.encode());

    }

    /**
     * Compares a code's original text with the messages resolved for the default bundle (null
     * locale) and for English, and logs each mismatch together with the resource file to correct.
     * Neither the response nor the code is changed.
     */
    private void checkMsg(PcrfErrorCode code) {

        String original = code.getOriginal();
        if (!original.equals(code.getMsg(null))) {
            logger.error("{} should be {} at system.xml", code.name(), original);
        }
        if (!original.equals(code.getMsg(Locale.ENGLISH))) {
            logger.error("{} should be {} at system_en.xml", code.name(), original);
        }

    }

    /**
     * Lists URL filters with paging and an optional name, relayed with a UTF-8 content type.
     */
    private void handleFilterUrlList(RoutingContext context) {

        HttpServerResponse response = context.response();
        HttpServerRequest request = context.request();
        JsonObject command = new JsonObject().put(JsonMsgLabel.command.name(), PcrfCommand.getFilterList.name());

        appendLimits(command, request);
        if (!appendStrings(command, request, PARS_GET_FILTER_LIST, null, response)) {
            return;
        }

        vertx.eventBus().send("filters.verticle.local", command, ar -> {
            if (ar.succeeded()) {
                JsonObject result = (JsonObject) ar.result().body();
                response.
                        putHeader(HttpHeaders.CONTENT_TYPE, "application/json; charset=utf-8").
                        end(result.encode());
            } else {
                JsonObject json = PcrfJsonTools.checkJsonMessage(ar.cause());
                logger.error(json.encode(), ar.cause());
                response.
                        putHeader(HttpHeaders.CONTENT_TYPE, "application/json").
                        end(json.encode());
            }
        });

    }

    /**
     * Deletes a URL filter; name is required and content optional. limit and offset are also
     * copied in when present, as in the list handler.
     */
    private void handleFilterUrlDelete(RoutingContext context) {

        HttpServerResponse response = context.response();
        HttpServerRequest request = context.request();
        JsonObject command = new JsonObject().put(JsonMsgLabel.command.name(), PcrfCommand.deleteFilter.name());

        appendLimits(command, request);
        TreeSet<String> mandatory = new TreeSet<>();
        mandatory.add(JsonMsgLabel.name.name());
        if (!appendStrings(command, request, PARS_GET_FILTER_DELETE, mandatory, response)) {
            return;
        }

        vertx.eventBus().send("filters.verticle.local", command, ar -> {
            if (ar.succeeded()) {
                JsonObject result = (JsonObject) ar.result().body();
                response.
                        putHeader(HttpHeaders.CONTENT_TYPE, "application/json; charset=utf-8").
                        end(result.encode());
            } else {
                JsonObject json = PcrfJsonTools.checkJsonMessage(ar.cause());
                logger.error(json.encode(), ar.cause());
                response.
                        putHeader(HttpHeaders.CONTENT_TYPE, "application/json").
                        end(json.encode());
            }
        });

    }

    /**
     * Removes a file after it has been served; a failed delete is only logged, so the request
     * outcome does not depend on it.
     */
    private void deleteFile(File file) {

        if (!file.delete()) {
            logger.error("Error while delete file {}", file.getAbsolutePath());
        } else {
            logger.debug("Filter file {} was deleted successfully", file.getAbsolutePath());
        }

    }

    /**
     * Streams a URL-filter file. The filters verticle is asked for the file path, the file's
     * existence is checked on this node's disk, and the file is sent with sendFile. A missing
     * name, a failed lookup or a path that does not exist each give 404, unlike appendStrings,
     * which replies with 200.
     */
    private void handleFilterUrlFile(RoutingContext context) {

        HttpServerResponse response = context.response();
        HttpServerRequest request = context.request();
        JsonObject command = new JsonObject().put(JsonMsgLabel.command.name(), PcrfCommand.getFilterContent.name());
        String name = request.getParam(JsonMsgLabel.name.name());
        if (name != null && !name.isEmpty()) {
            command.put(JsonMsgLabel.name.name(), name);
            String content = request.getParam(JsonMsgLabel.content.name());
            if (content != null && !content.isEmpty()) {
                command.put(JsonMsgLabel.content.name(), content);
            }
            vertx.eventBus().send("filters.verticle.local", command, ar -> {
                if (ar.succeeded()) {

                    JsonObject result = (JsonObject) ar.result().body();
                    // The path in the reply must refer to this node's local filesystem, because
                    // existence and length are checked here with java.io.File.
                    String filepath = result.getString(JsonMsgLabel.filepath.name());
                    File file = new File(filepath);
                    if (!file.exists()) {
                        responseError(response, HttpResponseStatus.NOT_FOUND, PcrfErrorCode.urlFilterNotFound,
                                ar.cause(), name);
                    } else {
                        logger.debug("Send filter file {}", file.getAbsolutePath());
                        // Content-Length comes from file.length() before sending, and the no-cache
                        // and Expires headers keep clients from reusing an old copy. The filter
                        // file is not deleted afterwards.
                        response
                                .putHeader(HttpHeaders.CONTENT_TYPE, "application/octet-stream")
                                .putHeader(HttpHeaders.CONTENT_LENGTH, Long.toString(file.length()))
                                .putHeader(HttpHeaders.CACHE_CONTROL, "no-cache, no-store, must-revalidate")
                                .putHeader(HttpHeaders.EXPIRES, "0")
                                .sendFile(file.getAbsolutePath(),
                                        send -> logger.debug("Send filter file {} successfully", file.getAbsolutePath()));

                    }

                } else {
                    responseError(response, HttpResponseStatus.NOT_FOUND, PcrfErrorCode.urlFilterNotFound,
                            ar.cause(), name);
                }
            });
        } else {
            responseError(response, HttpResponseStatus.NOT_FOUND, PcrfErrorCode.mandatoryParamNotFound,
                    null, JsonMsgLabel.name.name());
        }

    }

    /**
     * Runs two independent steps. It publishes a deleteFilterCache command for the filter to every
     * consumer of filters.verticle, then sends a BRAS CoA filtersReauth command. Success is
     * answered without waiting for either; the CoA result is only logged.
     */
    private void handleFilterUrlReauth(RoutingContext context) {

        HttpServerRequest request = context.request();
        HttpServerResponse response = context.response();

        JsonObject brasCoaCommand = new JsonObject().
                put(JsonMsgLabel.command.name(), PcrfCommand.sendBrasCoa.name()).
                put(JsonMsgLabel.subCommand.name(), CoaCmd.filtersReauth.name()).
                put(JsonMsgLabel.coa_type.name(), CoaType.BRAS.name());
        if (!appendStrings(brasCoaCommand, request, PARS_FILTER_URL_REAUTH, PARS_FILTER_URL_REAUTH_MANDATORY, response)) {
            return;
        }
        // filter_id is certain to be present here because it is mandatory; it becomes the name
        // field of the cache-delete command.
        String filterName = brasCoaCommand.getString(JsonMsgLabel.filter_id.name());

        JsonObject deleteCacheCommand = new JsonObject();
        deleteCacheCommand.put(JsonMsgLabel.command.name(), PcrfCommand.deleteFilterCache.name());
        deleteCacheCommand.put(JsonMsgLabel.name.name(), filterName);
        vertx.eventBus().publish("filters.verticle", deleteCacheCommand);

        vertx.eventBus().send("bras.coa.executor.verticle", brasCoaCommand, (ar) -> {
            if (ar.succeeded()) {
                logger.debug("CoA command {} successfully response {}", brasCoaCommand.encode(), ar.result().body());
            } else {
                logger.error("CoA command {} failed response {}", brasCoaCommand.encode(), ar.cause().getMessage());
            }

        });

        responseSuccess(response, PcrfErrorCode.success);

    }

    /**
     * Reads the ESR list from the local CoA executor address and relays it.
     */
    private void handleGetEsrList(RoutingContext context) {

        HttpServerResponse response = context.response();
        JsonObject command = new JsonObject().put(JsonMsgLabel.command.name(), PcrfCommand.getEsrList.name());
        vertx.eventBus().send("bras.coa.executor.verticle.local", command, ar -> {
            if (ar.succeeded()) {
                JsonObject result = (JsonObject) ar.result().body();
                response.
                        putHeader(HttpHeaders.CONTENT_TYPE, "application/json").
                        end(result.encode());
            } else {
                JsonObject json = PcrfJsonTools.checkJsonMessage(ar.cause());
                logger.error(json.encode(), ar.cause());
                response.
                        putHeader(HttpHeaders.CONTENT_TYPE, "application/json").
                        end(json.encode());
            }
        });

    }

    /**
     * Published so every CoA executor consumer reloads its ESR list; the client gets success
     * immediately.
     */
    private void handleReloadEsrList(RoutingContext context) {

        HttpServerResponse response = context.response();
        JsonObject command = new JsonObject().put(JsonMsgLabel.command.name(), PcrfCommand.reloadEsrList.name());
        vertx.eventBus().publish("bras.coa.executor.verticle", command);
        responseSuccess(response, PcrfErrorCode.success);

    }

    /**
     * Reports an SSID change to the shaper verticle, with ssid_name and ssid_domain required and
     * ap_domain optional, and relays its reply.
     */
    private void handleSsidChanged(RoutingContext context) {

        HttpServerResponse response = context.response();
        HttpServerRequest request = context.request();
        JsonObject command = new JsonObject().put(JsonMsgLabel.command.name(), PcrfCommand.ssidChanged.name());
        if (!appendStrings(command, request, PARS_SSID_CHANGED, PARS_SSID_CHANGED_MANDATORY, response)) {
            return;
        }

        vertx.eventBus().send("shaper.verticle.json", command, cmdr -> {
            if (cmdr.succeeded()) {
                response.
                        putHeader(HttpHeaders.CONTENT_TYPE, "application/json").
                        end(((JsonObject) cmdr.result().body()).encode());
            } else {
                JsonObject json = PcrfJsonTools.checkJsonMessage(cmdr.cause());
                logger.error(json.encode(), cmdr.cause());
                response.
                        putHeader(HttpHeaders.CONTENT_TYPE, "application/json").
                        end(json.encode());
            }
        });

    }

    /**
     * Shaper change notification keyed by ap_domain, optionally narrowed by SSID, relayed from the
     * shaper verticle.
     */
    private void handleShaperChanged(RoutingContext context) {

        HttpServerResponse response = context.response();
        HttpServerRequest request = context.request();
        JsonObject command = new JsonObject().put(JsonMsgLabel.command.name(), PcrfCommand.shaperChanged.name());
        if (!appendStrings(command, request, PARS_SHAPER_CHANGED, PARS_SHAPER_CHANGED_MANDATORY, response)) {
            return;
        }

        vertx.eventBus().send("shaper.verticle.json", command, cmdr -> {
            if (cmdr.succeeded()) {
                response.
                        putHeader(HttpHeaders.CONTENT_TYPE, "application/json").
                        end(((JsonObject) cmdr.result().body()).encode());
            } else {
                JsonObject json = PcrfJsonTools.checkJsonMessage(cmdr.cause());
                logger.error(json.encode(), cmdr.cause());
                response.
                        putHeader(HttpHeaders.CONTENT_TYPE, "application/json").
                        end(json.encode());
            }
        });

    }

    /**
     * Shaper insertion for one AP domain, relayed from the shaper verticle.
     */
    private void handleShaperInserted(RoutingContext context) {

        HttpServerResponse response = context.response();
        HttpServerRequest request = context.request();
        JsonObject command = new JsonObject().put(JsonMsgLabel.command.name(), PcrfCommand.shaperInserted.name());
        if (!appendStrings(command, request, PARS_SHAPER_INSERTED, PARS_SHAPER_INSERTED_MANDATORY, response)) {
            return;
        }

        vertx.eventBus().send("shaper.verticle.json", command, cmdr -> {
            if (cmdr.succeeded()) {
                response.
                        putHeader(HttpHeaders.CONTENT_TYPE, "application/json").
                        end(((JsonObject) cmdr.result().body()).encode());
            } else {
                JsonObject json = PcrfJsonTools.checkJsonMessage(cmdr.cause());
                logger.error(json.encode(), cmdr.cause());
                response.
                        putHeader(HttpHeaders.CONTENT_TYPE, "application/json").
                        end(json.encode());
            }
        });

    }

    /**
     * Shaper deletion for one AP domain, relayed from the shaper verticle.
     */
    private void handleShaperDeleted(RoutingContext context) {

        HttpServerResponse response = context.response();
        HttpServerRequest request = context.request();
        JsonObject command = new JsonObject().put(JsonMsgLabel.command.name(), PcrfCommand.shaperDeleted.name());
        if (!appendStrings(command, request, PARS_SHAPER_DELETED, PARS_SHAPER_DELETED_MANDATORY, response)) {
            return;
        }

        vertx.eventBus().send("shaper.verticle.json", command, cmdr -> {
            if (cmdr.succeeded()) {
                response.
                        putHeader(HttpHeaders.CONTENT_TYPE, "application/json").
                        end(((JsonObject) cmdr.result().body()).encode());
            } else {
                JsonObject json = PcrfJsonTools.checkJsonMessage(cmdr.cause());
                logger.error(json.encode(), cmdr.cause());
                response.
                        putHeader(HttpHeaders.CONTENT_TYPE, "application/json").
                        end(json.encode());
            }
        });

    }

    /**
     * Accept and reject send the same five required fields to the MAC authorisation verticle and
     * differ only in the command name. Replies and errors use a UTF-8 JSON content type.
     */
    private void handleAccountAccept(RoutingContext context) {

        HttpServerResponse response = context.response();
        HttpServerRequest request = context.request();
        JsonObject command = new JsonObject().put(JsonMsgLabel.command.name(), PcrfCommand.accountAccept.name());
        if (!appendStrings(command, request, PARS_ACCOUNT, PARS_ACCOUNT_MANDATORY, response)) {
            return;
        }

        vertx.eventBus().send("mac.auth.verticle.cmd", command, cmdr -> {
            if (cmdr.succeeded()) {
                response.
                        putHeader(HttpHeaders.CONTENT_TYPE, "application/json; charset=utf-8").
                        end(((JsonObject) cmdr.result().body()).encode());
            } else {
                JsonObject json = PcrfJsonTools.checkJsonMessage(cmdr.cause());
                logger.error(json.encode(), cmdr.cause());
                response.
                        putHeader(HttpHeaders.CONTENT_TYPE, "application/json; charset=utf-8").
                        end(json.encode());
            }
        });

    }

    /**
     * Reject counterpart of handleAccountAccept, using the same parameters, address and reply
     * handling.
     */
    private void handleAccountReject(RoutingContext context) {

        HttpServerResponse response = context.response();
        HttpServerRequest request = context.request();
        JsonObject command = new JsonObject().put(JsonMsgLabel.command.name(), PcrfCommand.accountReject.name());
        if (!appendStrings(command, request, PARS_ACCOUNT, PARS_ACCOUNT_MANDATORY, response)) {
            return;
        }

        vertx.eventBus().send("mac.auth.verticle.cmd", command, cmdr -> {
            if (cmdr.succeeded()) {
                response.
                        putHeader(HttpHeaders.CONTENT_TYPE, "application/json; charset=utf-8").
                        end(((JsonObject) cmdr.result().body()).encode());
            } else {
                JsonObject json = PcrfJsonTools.checkJsonMessage(cmdr.cause());
                logger.error(json.encode(), cmdr.cause());
                response.
                        putHeader(HttpHeaders.CONTENT_TYPE, "application/json; charset=utf-8").
                        end(json.encode());
            }
        });

    }

    /**
     * Forwards whichever of the eight disconnect parameters are present to the account disconnect
     * verticle, which validates the combination, and relays its answer.
     */
    private void handleAccountDisconnect(RoutingContext context) {

        HttpServerResponse response = context.response();
        HttpServerRequest request = context.request();
        JsonObject command = new JsonObject().put(JsonMsgLabel.command.name(), PcrfCommand.accountDisconnect.name());
        if (!appendStrings(command, request, PARS_ACCOUNT_DISCONNECT, null, response)) {
            return;
        }

        vertx.eventBus().send("account.disconnect.verticle", command, cmdr -> {
            if (cmdr.succeeded()) {
                response.
                        putHeader(HttpHeaders.CONTENT_TYPE, "application/json; charset=utf-8").
                        end(((JsonObject) cmdr.result().body()).encode());
            } else {
                JsonObject json = PcrfJsonTools.checkJsonMessage(cmdr.cause());
                logger.error(json.encode(), cmdr.cause());
                response.
                        putHeader(HttpHeaders.CONTENT_TYPE, "application/json; charset=utf-8").
                        end(json.encode());
            }
        });

    }

    /**
     * Метрика для prometheus
     * @param context
     */
    private void prometheusScrapeHandler(RoutingContext context) {

        // The global registry can hold several child registries. Only the Prometheus ones are
        // kept, and their scrape outputs are concatenated in iteration order. With none
        // registered, the body is an empty string.
        String scraped = Metrics.globalRegistry
                .getRegistries()
                .stream()
                .filter(PrometheusMeterRegistry.class::isInstance)
                .map(PrometheusMeterRegistry.class::cast)
                .reduce(new StringBuilder(),
                        (stringBuilder, prometheusMeterRegistry)
                        -> stringBuilder.append(prometheusMeterRegistry.scrape()),
                        StringBuilder::append)
                .toString();

        context.response().
                putHeader(HttpHeaders.CONTENT_TYPE, " text/plain").
                end(scraped);

    }

    /**
     * Reports whether TCP-IP joining is enabled and, if so, lists each configured member with
     * flags for being this node and being currently in the cluster. This needs at least one
     * Hazelcast instance in this JVM; with several, whichever comes first from the set's iterator
     * is used.
     */
    private void handleClusterStatistics(RoutingContext context) {

        JsonObject result = new JsonObject();

        HazelcastInstance hazelcast = Hazelcast.getAllHazelcastInstances().iterator().next();
        Cluster cluster = hazelcast.getCluster();
        TcpIpConfig tcpIpConfig
                = hazelcast.getConfig().getNetworkConfig().getJoin().getTcpIpConfig();
        boolean clusterEnabled = tcpIpConfig.isEnabled();
        result.put("enabled", clusterEnabled);

        // With joining disabled, the data holds only enabled false, and there is no state or
        // members field.
        if (clusterEnabled) {
            List<String> members = tcpIpConfig.getMembers();
            String localMember = cluster.getLocalMember().getAddress().getHost();
            // Host strings of the live members are collected into a set, so each configured entry
            // is checked in constant time below.
            Set<String> activeMembers
                    = cluster.getMembers()
                    .stream()
                    .map(clusterMember -> clusterMember.getAddress().getHost()).collect(Collectors.toSet());

            JsonArray membersJson = new JsonArray();
            for (String member : members) {

                JsonObject memberJson = new JsonObject();
                memberJson.put("address", member);
                // Matching is exact string equality against getHost, so a configured entry written
                // in another form, for example with a port, is shown as neither local nor active.
                memberJson.put("local", member.equals(localMember));
                memberJson.put("active", activeMembers.contains(member));
                membersJson.add(memberJson);

            }

            // The cluster state enum is stored in the JsonObject by its name.
            result.put("state", cluster.getClusterState());
            result.put("members", membersJson);

        }

        final JsonObject reply = new JsonObject();
        {
            reply.put(JsonMsgLabel.data.name(), result);
            PcrfJsonTools.appendStatus(reply, PcrfErrorCode.success);
            context.response().
                    putHeader(HttpHeaders.CONTENT_TYPE, "application/json").
                    end(reply.encode());
        }

    }

    /**
     * Builds per-map statistics for every map name in the Hazelcast config. It joins this member's
     * LocalMapStats (size, gets, puts) with the misses and stores counters that MapLoaderMetrics
     * tags with cache=mapId. getMap creates a proxy for a configured name if none exists yet.
     */
    private JsonArray getHazelcastMapSize() {

        HazelcastInstance hazelcast = Hazelcast.getAllHazelcastInstances().iterator().next();

        JsonArray maps
                = hazelcast.getConfig().
                getMapConfigs().entrySet().stream().
                map(e -> {
                    final String mapId = e.getKey();
                    JsonObject mapInfo = new JsonObject();
                    mapInfo.put("map_id", mapId);
                    IMap iMap = hazelcast.getMap(mapId);
                    if (iMap != null) {
                        LocalMapStats stats = iMap.getLocalMapStats();
                        long gets = stats.getGetOperationCount();
                        long puts = stats.getPutOperationCount();
                        double misses = MapLoaderMetrics.METRIC_REGISTRY.counter(
                                MapLoaderMetrics.field("misses"), "cache", mapId).count();
                        double stores = MapLoaderMetrics.METRIC_REGISTRY.counter(
                                MapLoaderMetrics.field("stores"), "cache", mapId).count();
                        // miss_rate is misses divided by gets, or 0 when there were no gets, which
                        // avoids division by zero. Example: 200 gets and 50 misses give 0.25.
                        mapInfo.put("map_size", iMap.size()).
                                put("gets", gets).
                                put("puts", puts).
                                put("misses", misses).
                                put("stores", stores).
                                put("miss_rate", gets > 0 ? (float) misses / (float) gets : 0.0f);
                    }

                    return mapInfo;
                }).collect(new JsonCollector());
        logger.info("JVM hazelcast imap size: {}", maps);
        return maps;
    }

    /**
     * Wraps the map statistics under the maps key of the data and returns them with a success
     * status.
     */
    private void handleGetHazelcastLocal(RoutingContext context) {

        JsonObject result = new JsonObject();
        result.
                put(PcrfSystemProp.maps.name(), getHazelcastMapSize());

        final JsonObject reply = new JsonObject();
        {
            reply.put(JsonMsgLabel.data.name(), result);
            PcrfJsonTools.appendStatus(reply, PcrfErrorCode.success);
            context.response().
                    putHeader(HttpHeaders.CONTENT_TYPE, "application/json").
                    end(reply.encode());
        }

    }

    /**
     * Calls evictAll on each configured map, which removes in-memory entries without deleting them
     * from a backing map store, so they can be loaded again on the next read. It runs
     * synchronously and then answers success.
     */
    private void handleGetHazelcastLocalEvict(RoutingContext context) {

        HazelcastInstance hazelcast = Hazelcast.getAllHazelcastInstances().iterator().next();
        hazelcast.
                getConfig().
                getMapConfigs().entrySet().forEach(e -> {
                    final String mapId = e.getKey();
                    IMap iMap = hazelcast.getMap(mapId);
                    if (iMap != null) {
                        iMap.evictAll();
                    }
                });

        responseSuccess(context.response(), PcrfErrorCode.success);

    }

    /**
     * Reads the LRU subnet list from the local subnets address and relays it.
     */
    private void handleGetLruSubnet(RoutingContext context) {

        HttpServerResponse response = context.response();
        JsonObject command = new JsonObject().put(JsonMsgLabel.command.name(), PcrfCommand.lruSubnets.name());
        vertx.eventBus().send("subnets.verticle.local", command, ar -> {
            if (ar.succeeded()) {
                JsonObject result = (JsonObject) ar.result().body();
                response.putHeader(HttpHeaders.CONTENT_TYPE, "application/json").
                        end(result.encode());
            } else {
                JsonObject json = PcrfJsonTools.checkJsonMessage(ar.cause());
                logger.error(json.encode(), ar.cause());
                response.
                        putHeader(HttpHeaders.CONTENT_TYPE, "application/json").
                        end(json.encode());
            }
        });

    }

    /**
     * Forwards the subnets array from the JSON body to the subnets verticle and relays its result.
     * If the key is absent, getJsonArray returns null and the command carries a null subnets
     * value.
     */
    private void handleEvictSubnet(RoutingContext context) {

        HttpServerResponse response = context.response();
        // An empty body has no subnets, which the verticle answers as a missing parameter.
        JsonObject input = context.getBody().length() == 0 ? new JsonObject() : context.getBodyAsJson();

        JsonArray array = input.getJsonArray(JsonMsgLabel.subnets.name());
        JsonObject command = new JsonObject().
                put(JsonMsgLabel.command.name(), PcrfCommand.evictSubnet.name()).
                put(JsonMsgLabel.subnets.name(), array);

        vertx.eventBus().send("subnets.verticle", command, ar -> {
            if (ar.succeeded()) {
                JsonObject result = (JsonObject) ar.result().body();
                response.
                        putHeader(HttpHeaders.CONTENT_TYPE, "application/json").
                        end(result.encode());
            } else {
                JsonObject json = PcrfJsonTools.checkJsonMessage(ar.cause());
                logger.error(json.encode(), ar.cause());
                response.
                        putHeader(HttpHeaders.CONTENT_TYPE, "application/json").
                        end(json.encode());
            }
        });

    }

    /**
     * The SSID LRU list is held by the accounting DB store verticle, so the request goes to that
     * verticle's local address.
     */
    private void handleGetLruSsid(RoutingContext context) {

        HttpServerResponse response = context.response();
        JsonObject command = new JsonObject().put(JsonMsgLabel.command.name(), PcrfCommand.lruSsid.name());
        vertx.eventBus().send("acct.db.store.verticle.local", command, ar -> {
            if (ar.succeeded()) {
                JsonObject result = (JsonObject) ar.result().body();
                response.
                        putHeader(HttpHeaders.CONTENT_TYPE, "application/json").
                        end(result.encode());
            } else {
                JsonObject json = PcrfJsonTools.checkJsonMessage(ar.cause());
                logger.error(json.encode(), ar.cause());
                response.
                        putHeader(HttpHeaders.CONTENT_TYPE, "application/json").
                        end(json.encode());
            }
        });

    }

    /**
     * Validates the same SSID parameters as handleSsidChanged, publishes the eviction to every
     * consumer of the store's cmd address, and answers success at once.
     */
    private void handleEvictSsid(RoutingContext context) {

        HttpServerResponse response = context.response();
        HttpServerRequest request = context.request();
        JsonObject command = new JsonObject().put(JsonMsgLabel.command.name(), PcrfCommand.evictSsid.name());
        if (!appendStrings(command, request, PARS_SSID_CHANGED, PARS_SSID_CHANGED_MANDATORY, response)) {
            return;
        }
        vertx.eventBus().publish("acct.db.store.verticle.cmd", command);
        responseSuccess(response, PcrfErrorCode.success);

    }

    /**
     * Lists apps with paging and an optional name and relays the reply with a UTF-8 content type.
     */
    private void handleAppsList(RoutingContext context) {

        HttpServerResponse response = context.response();
        HttpServerRequest request = context.request();

        JsonObject command = new JsonObject().put(JsonMsgLabel.command.name(), PcrfCommand.getAppsList.name());
        appendLimits(command, request);
        if (!appendStrings(command, request, PARS_GET_APPS_LIST, null, response)) {
            return;
        }
        vertx.eventBus().send("apps.verticle", command, ar -> {
            if (ar.succeeded()) {
                JsonObject result = (JsonObject) ar.result().body();
                response.
                        putHeader(HttpHeaders.CONTENT_TYPE, "application/json; charset=utf-8").
                        end(result.encode());
            } else {
                JsonObject json = PcrfJsonTools.checkJsonMessage(ar.cause());
                logger.error(json.encode(), ar.cause());
                response.
                        putHeader(HttpHeaders.CONTENT_TYPE, "application/json").
                        end(json.encode());
            }
        });

    }

    /**
     * Builds and streams an apps file. The apps verticle returns the content as an apps array,
     * AppsUtils.writeToFile writes it to a file, and the file is sent and then deleted. Every
     * failure path answers 404, with a different error code for a missing name, a failed lookup,
     * an absent array and a failed file build.
     */
    private void handleAppsFile(RoutingContext context) {

        HttpServerResponse response = context.response();
        HttpServerRequest request = context.request();
        JsonObject command = new JsonObject().put(JsonMsgLabel.command.name(), PcrfCommand.getAppsContent.name());

        String name = request.getParam(JsonMsgLabel.name.name());
        if (name != null && !name.isEmpty()) {
            command.put(JsonMsgLabel.name.name(), name);
            vertx.eventBus().send("apps.verticle", command, ar -> {
                if (ar.succeeded()) {

                    JsonObject result = (JsonObject) ar.result().body();
                    JsonArray appsArray = result.getJsonArray(JsonMsgLabel.apps.name());
                    if (appsArray == null) {

                        responseError(response, HttpResponseStatus.NOT_FOUND, PcrfErrorCode.appsContentNotFound,
                                null, name);

                    } else {
                        // Writing the file happens asynchronously, so the response is finished
                        // inside the callback rather than after this call returns.
                        AppsUtils.writeToFile(appsArray, name, res -> {
                            if (res.succeeded()) {
                                File file = res.result();
                                logger.debug("Send apps file {}", file.getAbsolutePath());
                                response
                                        .putHeader(HttpHeaders.CONTENT_TYPE, "application/octet-stream")
                                        .putHeader(HttpHeaders.CONTENT_LENGTH, Long.toString(file.length()))
                                        .putHeader(HttpHeaders.CACHE_CONTROL, "no-cache, no-store, must-revalidate")
                                        .putHeader(HttpHeaders.EXPIRES, "0")
                                        .sendFile(file.getAbsolutePath(), send -> deleteFile(file));
                            } else {
                                responseError(response, HttpResponseStatus.NOT_FOUND, PcrfErrorCode.errorWhileBuildAppsFile,
                                        res.cause(), name, res.cause().getMessage());
                            }
                        });
                    }

                } else {
                    responseError(response, HttpResponseStatus.NOT_FOUND, PcrfErrorCode.appsFileNotFound,
                            ar.cause(), name);

                }
            });
        } else {

            responseError(response, HttpResponseStatus.NOT_FOUND, PcrfErrorCode.mandatoryParamNotFound,
                    null, JsonMsgLabel.name.name());
        }

    }

    /**
     * Sends a BRAS CoA appsReauth command for the required apps_id and answers success without
     * waiting; the CoA result is only logged.
     */
    private void handleAppsReauth(RoutingContext context) {

        HttpServerRequest request = context.request();
        HttpServerResponse response = context.response();

        JsonObject command = new JsonObject().
                put(JsonMsgLabel.command.name(), PcrfCommand.sendBrasCoa.name()).
                put(JsonMsgLabel.subCommand.name(), CoaCmd.appsReauth.name()).
                put(JsonMsgLabel.coa_type.name(), CoaType.BRAS.name());
        if (!appendStrings(command, request, PARS_APPS_REAUTH, PARS_APPS_REAUTH_MANDATORY, response)) {
            return;
        }

        vertx.eventBus().send("bras.coa.executor.verticle", command, (ar) -> {
            if (ar.succeeded()) {
                logger.debug("CoA command {} successfully response {}", command.encode(), ar.result().body());
            } else {
                logger.error("CoA command {} failed response {}", command.encode(), ar.cause().getMessage());
            }

        });

        responseSuccess(response, PcrfErrorCode.success);

    }

    /**
     * Reads the tariff LRU list from the local open-session verticle and relays it.
     */
    private void handleGetLruTariff(RoutingContext context) {

        HttpServerResponse response = context.response();
        JsonObject command = new JsonObject().put(JsonMsgLabel.command.name(), PcrfCommand.getLruTariff.name());

        vertx.eventBus().send("open.session.verticle.local", command, ar -> {
            if (ar.succeeded()) {
                JsonObject result = (JsonObject) ar.result().body();
                response.
                        putHeader(HttpHeaders.CONTENT_TYPE, "application/json").
                        end(result.encode());
            } else {
                JsonObject json = PcrfJsonTools.checkJsonMessage(ar.cause());
                logger.error(json.encode(), ar.cause());
                response.
                        putHeader(HttpHeaders.CONTENT_TYPE, "application/json").
                        end(json.encode());
            }
        });

    }

    /**
     * Forwards the tariff array from the body to the open-session verticle for eviction; an absent
     * key gives a null tariff value in the command.
     */
    private void handleEvictTariff(RoutingContext context) {

        HttpServerResponse response = context.response();
        // An empty body has no tariffs, which the verticle answers as a missing parameter.
        JsonObject input = context.getBody().length() == 0 ? new JsonObject() : context.getBodyAsJson();

        JsonArray array = input.getJsonArray(JsonMsgLabel.tariff.name());
        JsonObject command = new JsonObject().put(JsonMsgLabel.command.name(), PcrfCommand.evictTariff.name()).
                put(JsonMsgLabel.tariff.name(), array);

        vertx.eventBus().send("open.session.verticle.local", command, ar -> {
            if (ar.succeeded()) {
                JsonObject result = (JsonObject) ar.result().body();
                response.
                        putHeader(HttpHeaders.CONTENT_TYPE, "application/json").
                        end(result.encode());
            } else {
                JsonObject json = PcrfJsonTools.checkJsonMessage(ar.cause());
                logger.error(json.encode(), ar.cause());
                response.
                        putHeader(HttpHeaders.CONTENT_TYPE, "application/json").
                        end(json.encode());
            }
        });

    }

    /**
     * MAC lookup and MAC removal share these two parameters.
     */
    private static final String[] PARS_MAC_GET
            = new String[]{
                JsonMsgLabel.mac.name(),
                JsonMsgLabel.user_domain.name()
            };
    /**
     * Both mac and user_domain are required, so a lookup or removal never reaches the verticle
     * with a partial key.
     */
    private static final Set<String> PARS_MAC_GET_MANDATORY
            = new TreeSet<>(Arrays.asList(PARS_MAC_GET));

    /**
     * Looks up a MAC entry by mac and user_domain through the MAC authorisation cmd address and
     * relays the reply.
     */
    private void macGet(RoutingContext context) {

        final HttpServerResponse response = context.response();
        final HttpServerRequest request = context.request();
        JsonObject command = new JsonObject().put(JsonMsgLabel.command.name(), PcrfCommand.macGet.name());
        if (!appendStrings(command,
                request,
                PARS_MAC_GET,
                PARS_MAC_GET_MANDATORY,
                response)) {
            return;
        }
        vertx.eventBus().send("mac.auth.verticle.cmd", command, ar -> {
            if (ar.succeeded()) {
                JsonObject result = (JsonObject) ar.result().body();
                response.
                        putHeader(HttpHeaders.CONTENT_TYPE, "application/json").
                        end(result.encode());
            } else {
                JsonObject json = PcrfJsonTools.checkJsonMessage(ar.cause());
                logger.error(json.encode(), ar.cause());
                response.
                        putHeader(HttpHeaders.CONTENT_TYPE, "application/json").
                        end(json.encode());
            }
        });

    }

    /**
     * Same parameters and address as macGet; only the command name differs.
     */
    private void macDelete(RoutingContext context) {

        HttpServerResponse response = context.response();
        HttpServerRequest request = context.request();
        JsonObject command = new JsonObject().put(JsonMsgLabel.command.name(), PcrfCommand.macDelete.name());
        if (!appendStrings(command,
                request,
                PARS_MAC_GET,
                PARS_MAC_GET_MANDATORY,
                response)) {
            return;
        }

        vertx.eventBus().send("mac.auth.verticle.cmd", command, ar -> {
            if (ar.succeeded()) {
                JsonObject result = (JsonObject) ar.result().body();
                response.
                        putHeader(HttpHeaders.CONTENT_TYPE, "application/json").
                        end(result.encode());
            } else {
                JsonObject json = PcrfJsonTools.checkJsonMessage(ar.cause());
                logger.error(json.encode(), ar.cause());
                response.
                        putHeader(HttpHeaders.CONTENT_TYPE, "application/json").
                        end(json.encode());
            }
        });

    }

    /**
     * The whole JSON body is placed under the mac field of the command, so the MAC verticle
     * receives the client's object unchanged.
     */
    private void macPost(RoutingContext context) {

        HttpServerResponse response = context.response();
        JsonObject input = context.getBodyAsJson();

        JsonObject command = new JsonObject()
                .put(JsonMsgLabel.command.name(), PcrfCommand.macPost.name())
                .put(JsonMsgLabel.mac.name(), input);

        vertx.eventBus().send("mac.auth.verticle.cmd", command, ar -> {
            if (ar.succeeded()) {
                JsonObject result = (JsonObject) ar.result().body();
                response.
                        putHeader(HttpHeaders.CONTENT_TYPE, "application/json").
                        end(result.encode());
            } else {
                JsonObject json = PcrfJsonTools.checkJsonMessage(ar.cause());
                logger.error(json.encode(), ar.cause());
                response.
                        putHeader(HttpHeaders.CONTENT_TYPE, "application/json").
                        end(json.encode());
            }
        });

    }

    /**
     * Wraps the posted JSON under data in a trapApExists command for the trap verticle and relays
     * its reply.
     */
    private void handleTrapApExists(RoutingContext context) {

        HttpServerResponse response = context.response();
        JsonObject input = context.getBodyAsJson();

        JsonObject command = new JsonObject().
                put(JsonMsgLabel.command.name(), PcrfCommand.trapApExists.name()).
                put(JsonMsgLabel.data.name(), input);

        vertx.eventBus().send("trap.verticle.cmd", command, ar -> {
            if (ar.succeeded()) {
                JsonObject result = (JsonObject) ar.result().body();
                response.
                        putHeader(HttpHeaders.CONTENT_TYPE, "application/json").
                        end(result.encode());
            } else {
                JsonObject json = PcrfJsonTools.checkJsonMessage(ar.cause());
                logger.error(json.encode(), ar.cause());
                response.
                        putHeader(HttpHeaders.CONTENT_TYPE, "application/json").
                        end(json.encode());
            }
        });

    }

}
