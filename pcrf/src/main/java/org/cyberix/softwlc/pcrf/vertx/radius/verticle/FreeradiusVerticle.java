/*
 * Serves the HTTP API that FreeRADIUS calls for authorization and post-authorization, and answers
 * any GET with an empty JSON object. Both POST routes first pass a User-Name check. An auth
 * request is flattened into PCRF JSON, resolved to SSID and domains (directly or through the
 * subnet map), checked against the SSID map, and then sent over the event bus for a
 * simultaneous-use check; the HTTP status (200 or 401) carries the decision. Post-auth translates
 * request and reply attributes and forwards session data over the event bus, answering at once. A
 * metrics timer sample starts on receipt and stops when the response is written.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle;

import com.hazelcast.core.ExecutionCallback;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;

import io.micrometer.core.instrument.Timer;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.vertx.core.AbstractVerticle;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.http.HttpHeaders;
import io.vertx.core.http.HttpServer;
import io.vertx.core.http.HttpServerRequest;
import io.vertx.core.http.HttpServerResponse;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.core.logging.Logger;
import io.vertx.core.logging.LoggerFactory;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;
import io.vertx.ext.web.handler.BodyHandler;

import java.util.Map;

import net.jradius.packet.AccessAccept;
import net.jradius.packet.AccessReject;
import net.jradius.packet.AccessRequest;
import net.jradius.packet.AccessResponse;
import net.jradius.packet.AccountingRequest;
import net.jradius.packet.RadiusPacket;
import net.jradius.packet.RadiusResponse;

import org.cyberix.softwlc.hazelcast.mysql.SubnetKey;
import org.cyberix.softwlc.hazelcast.mysql.SubnetValue;
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools;
import org.cyberix.softwlc.hazelcast.radius.SessionAuthState;
import org.cyberix.softwlc.pcrf.common.PcrfCommand;
import org.cyberix.softwlc.pcrf.common.PcrfConst;
import org.cyberix.softwlc.pcrf.common.database.PcrfDatabase;
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel;
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode;
import org.cyberix.softwlc.pcrf.hazelcast.wireless.SsidKey;
import org.cyberix.softwlc.pcrf.hazelcast.wireless.SsidValue;
import org.cyberix.softwlc.pcrf.vertx.metrics.FreeradiusMetrics;
import org.cyberix.softwlc.pcrf.vertx.metrics.PcrfMeterRegistries;

public class FreeradiusVerticle extends AbstractVerticle {
    private static final String AUTH_PATH = "/auth";
    /**
     * The ":status" path parameter is matched against the two constants below in
     * handlePostauthRequest; any other value gets 404.
     */
    private static final String POSTAUTH_PATH = "/postauth/:status";
    private static final String AUTH_RESULT_ACCEPT = "Access-Accept";
    private static final String AUTH_RESULT_REJECT = "Access-Reject";

    /**
     * SSID settings keyed by SSID name, user domain and AP domain, read by checkSsidStatus.
     */
    private IMap<SsidKey, SsidValue> mysqlSsidMap;
    /**
     * Maps a NAS IP and L2 interface to SSID and domains, used by checkParams when the request
     * lacks them.
     */
    private IMap<SubnetKey, SubnetValue> subnetMap;
    /**
     * Static, so every instance of this verticle in the JVM records into the same meters.
     */
    private static final FreeradiusMetrics METRICS = new FreeradiusMetrics(
            PcrfMeterRegistries.INSTANCE.get(), FreeradiusVerticle.class.getSimpleName());
    private Logger logger;
    private HttpServer httpServer;

    @Override
    public void start(Future<Void> startFuture) {
        logger = LoggerFactory.getLogger(FreeradiusVerticle.class);
        // The port comes from the verticle config and falls back to the default constant when the
        // key is absent.
        Integer port = config().getInteger("aaa.rest.port", PcrfConst.AAA_REST_PORT_DEFAULT);
        Router router = Router.router(vertx);
        // Registered on every route before the POST handlers so that getBodyAsJson can read the
        // full body later in the chain.
        router.route().handler(BodyHandler.create());
        // consumes limits the route to JSON bodies; requests with another content type do not
        // match it.
        router.post(AUTH_PATH)
                .consumes("application/json")
                .handler(routingContext -> middlewareHandler(routingContext, this::handleAuthRequest));
        router.post(POSTAUTH_PATH)
                .consumes("application/json")
                .handler(routingContext -> middlewareHandler(routingContext, this::handlePostauthRequest));
        router.get().handler(this::handleRoot);
        // Requires a Hazelcast instance to be running in this JVM already; with none,
        // iterator().next() throws and start fails.
        HazelcastInstance hazelcast = Hazelcast.getAllHazelcastInstances().iterator().next();
        mysqlSsidMap = hazelcast.getMap("mysqlSsid");
        subnetMap = hazelcast.getMap(PcrfDatabase.subnets.name());
        httpServer = vertx.createHttpServer();
        httpServer.requestHandler(router);
        // The start future completes only once the port is bound, and a bind failure fails the
        // deployment with its cause.
        httpServer.listen(port,
                r -> {
                    if (r.succeeded()) {
                        logger.error("Started. Version: {}", getClass().getPackage().getImplementationVersion());
                        startFuture.complete();
                    } else {
                        logger.error("Error while init http server at {}", r.cause(), port);
                        startFuture.fail(r.cause());
                    }
                });
    }

    @Override
    public void stop(Future<Void> stopFuture) {
        httpServer.close(ar -> {
            if (ar.succeeded()) {
                stopFuture.complete();
            } else {
                stopFuture.fail(ar.cause());
            }
        });
    }

    /**
     * Gate for both POST routes: the real handler runs only when the User-Name check passes;
     * otherwise the reply is 401 with no body and no metrics are recorded.
     */
    private void middlewareHandler(RoutingContext routingContext, Handler<RoutingContext> handler) {
        if (checkRequest(routingContext)) {
            handler.handle(routingContext);
        } else {
            handleIncorrectRequest(routingContext.response());
        }
    }

    private boolean checkRequest(RoutingContext routingContext) {
        // If the body has no "request" object, checkUserName receives null, catches the resulting
        // exception and returns false.
        JsonObject requestJson = routingContext.getBodyAsJson();
        JsonObject requestAttributes = requestJson.getJsonObject(RestE.request.name());
        if (checkUserName(requestAttributes)) {
            return true;
        } else {
            logger.debug("Unexpected characters in userName in json from RoutingContext");
            return false;
        }
    }

    private void handleIncorrectRequest(HttpServerResponse response) {
        response.setStatusCode(HttpResponseStatus.UNAUTHORIZED.code());
        response
                .putHeader(HttpHeaders.CONTENT_TYPE, "application/json")
                .end();
    }

    // adding dummy response on request to root
    private void handleRoot(RoutingContext context) {
        context.response()
                .putHeader(HttpHeaders.CONTENT_TYPE, "application/json")
                .end(new JsonObject().toString());
    }

    /**
     * Chains checkParams, checkSsidStatus and checkSimUse. The first two futures complete on every
     * path and never fail, which is why their result() is read without checking success. Exactly
     * one path per request reaches sendResponse, which stops the timer.
     */
    private void handleAuthRequest(RoutingContext context) {
        HttpServerResponse response = context.response();
        Timer.Sample time = METRICS.authReceived();
        JsonObject requestJson = context.getBodyAsJson();
        logger.debug("Received AUTH request from FreeRADIUS: {}", requestJson.encode());

        JsonObject requestAttributes = requestJson.getJsonObject(RestE.request.name());
        JsonObject requestTranslated = parseAttributeList(requestAttributes, AccessRequest.class);

        checkParams(requestTranslated)
                .setHandler(checkResult -> {
                    checkSsidStatus(requestTranslated, checkResult.result())
                            .setHandler(ssidResult -> {
                                JsonObject result = ssidResult.result();
                                // A missing code counts as success. For example, an unknown SSID
                                // or a failed lookup yields an empty object, so code falls back to
                                // success and the request goes on to the simultaneous-use check.
                                int code = result.getInteger(JsonMsgLabel.code.name(),
                                        PcrfErrorCode.success.getCode());
                                if (code == PcrfErrorCode.success.getCode()) {
                                    checkSimUse(requestTranslated, response, requestJson, time);
                                } else {
                                    JsonObject jsonForResponse = new JsonObject();
                                    PcrfErrorCode errorCode = PcrfErrorCode.parse(code);
                                    // The AV pair is added only when the code maps to a known enum
                                    // value that defines an error AV pair; otherwise the 401
                                    // carries an empty object.
                                    if (errorCode != null && errorCode.getErrorAvPair() != null) {
                                        jsonForResponse.put("Cisco-AVPair",
                                                PcrfJsonTools.getErrorAvPair(
                                                        result.getJsonArray(JsonMsgLabel.args.name()),
                                                        errorCode));
                                    }
                                    response.setStatusCode(HttpResponseStatus.UNAUTHORIZED.code());
                                    sendResponse(response, jsonForResponse, time);
                                }
                            });
                });

    }

    /**
     * Resolves ssid_name, user_domain and ap_domain, either from the request itself or from the
     * subnet map. When identifiers are missing, no subnet is found or the lookup fails, the future
     * completes with an empty object, never a failure.
     */
    private Future<JsonObject> checkParams(JsonObject request) {
        Future<JsonObject> future = Future.future();
        JsonObject result = new JsonObject();
        String ssid = request.getString(JsonMsgLabel.ssid_name.name());
        String domain = request.getString(JsonMsgLabel.user_domain.name());
        String apDomain = request.getString(JsonMsgLabel.ap_domain.name());
        // Only SSID and user domain are required here; ap_domain is copied through even when it is
        // null.
        if (ssid == null || domain == null || ssid.isEmpty() || domain.isEmpty()) {
            logger.debug("No ssid or domain in request {}, start search by subnet", request);
            String nasIp = request.getString(JsonMsgLabel.nas_ip.name());
            String l2Int = request.getString(JsonMsgLabel.l2interface.name());
            // The subnet lookup is skipped only when both are null; a key with just one of them is
            // still tried.
            if (nasIp == null && l2Int == null) {
                logger.error("Nas IP or L2Interface not found {}", request);
                future.complete(result);
            } else {
                SubnetKey subnetKey = new SubnetKey(nasIp, l2Int);
                subnetMap.getAsync(subnetKey)
                        .andThen(new ExecutionCallback<SubnetValue>() {
                            @Override
                            public void onResponse(SubnetValue response) {
                                if (response != null) {
                                    logger.debug("Subnet found: {}", response);
                                    String ssidFromSubnet = response.getSsid();
                                    String domainFromSubnet = response.getUserDomain();
                                    // Shadows the request's apDomain, so the subnet's AP domain is
                                    // always the one used on this path.
                                    String apDomain = response.getApDomain();
                                    result.put(JsonMsgLabel.ssid_name.name(), ssidFromSubnet);
                                    result.put(JsonMsgLabel.user_domain.name(), domainFromSubnet);
                                    result.put(JsonMsgLabel.ap_domain.name(), apDomain);
                                } else {
                                    logger.error("Subnet not found for {}", request);
                                }
                                // The future completes on hit and miss alike; on a miss the result
                                // stays empty.
                                future.complete(result);
                            }

                            @Override
                            public void onFailure(Throwable t) {
                                logger.error("Subnet not found for {} because of {}", request, t);
                                future.complete(result);
                            }
                        });
            }
        } else {
            result.put(JsonMsgLabel.ssid_name.name(), ssid);
            result.put(JsonMsgLabel.user_domain.name(), domain);
            result.put(JsonMsgLabel.ap_domain.name(), apDomain);
            future.complete(result);
        }
        return future;
    }

    // determines whether ssid turned on in Pcrf
    private Future<JsonObject> checkSsidStatus(JsonObject request, JsonObject checkResult) {
        Future<JsonObject> future = Future.future();
        JsonObject json = new JsonObject();

        String ssid = checkResult.getString(JsonMsgLabel.ssid_name.name());
        String domain = checkResult.getString(JsonMsgLabel.user_domain.name());
        String apDomain = checkResult.getString(JsonMsgLabel.ap_domain.name());
        if (ssid == null || domain == null) {
            logger.debug("Ssid or domain not found {}", request);
            future.complete(json);
        } else {
            // apDomain may be null here when the request or subnet gave none.
            SsidKey ssidKey = new SsidKey(ssid, domain, apDomain);
            mysqlSsidMap.getAsync(ssidKey)
                    .andThen(new ExecutionCallback<SsidValue>() {
                        @Override
                        public void onResponse(SsidValue ssidValue) {
                            if (ssidValue != null) {
                                // json is handed to AuthUtils together with the key and value;
                                // whatever it holds afterwards becomes the result that
                                // handleAuthRequest reads its code from.
                                AuthUtils.INSTANCE.checkSsidStatus(ssidKey, ssidValue, json, request, logger);
                            } else {
                                logger.debug("SSID is null {}", request.encode());
                                // An SSID with no entry in the map is explicitly allowed.
                                PcrfJsonTools.appendStatus(json, PcrfErrorCode.success);
                            }
                            future.complete(json);
                        }

                        @Override
                        public void onFailure(Throwable t) {
                            logger.debug("SSID not found for {} because of {}", request.encode(), t.getLocalizedMessage());
                            future.complete(json);
                        }
                    });

        }
        return future;
    }

    // checks maxuse limitation
    // determines whether user can run new session
    private void checkSimUse(JsonObject requestTranslated, HttpServerResponse response, JsonObject requestJson, Timer.Sample time) {
        // Works on a copy so that adding the command field does not change the caller's translated
        // request.
        JsonObject simUseRequest = requestTranslated.copy();
        simUseRequest.put(JsonMsgLabel.command.name(), PcrfCommand.checkSimultaneous.name());
        logger.debug("Send check user limitation for : {}", simUseRequest);
        vertx.eventBus().send("check.user.limitation.verticle", simUseRequest, simUseResponse -> {
            JsonObject json = new JsonObject();
            if (simUseResponse.succeeded()) {
                // The reply body is cast to JsonObject; a reply of another type would throw inside
                // this handler.
                JsonObject simUseO = (JsonObject) simUseResponse.result().body();
                Integer code = simUseO.getInteger(JsonMsgLabel.code.name());
                logger.debug("Sim-Use response code [{}] at {}", code, simUseO);
                if (code != null) {
                    PcrfErrorCode errorCode = PcrfErrorCode.parse(code);
                    if (errorCode != null) {
                        // success gives 200. Any other known code gives 401, plus a Cisco-AVPair
                        // when that code defines one.
                        if (PcrfErrorCode.success.equals(errorCode)) {
                            response.setStatusCode(HttpResponseStatus.OK.code());
                        } else {
                            if (errorCode.getErrorAvPair() != null) {
                                json.put("Cisco-AVPair", PcrfJsonTools.getErrorAvPair(
                                        simUseO.getJsonArray(JsonMsgLabel.args.name()), errorCode));
                            }
                            response.setStatusCode(HttpResponseStatus.UNAUTHORIZED.code());
                        }
                    } else {
                        // A code that PcrfErrorCode.parse does not recognise still lets the user
                        // in.
                        logger.error("Say OK, error code enum not found: {}", requestJson);
                        response.setStatusCode(HttpResponseStatus.OK.code());
                    }
                } else {
                    logger.error("Say OK, error code not found: {}", requestJson);
                    response.setStatusCode(HttpResponseStatus.OK.code());
                }
            } else {
                logger.error("Say OK, error {}: {}", simUseResponse.cause(), simUseResponse.cause().getMessage(),
                        requestJson);
                response.setStatusCode(HttpResponseStatus.OK.code());
            }
            sendResponse(response, json, time);
        });
    }

    /**
     * Writes the JSON body, ends the response and closes the timer sample started in
     * handleAuthRequest. It must be called once per request so each sample is recorded exactly
     * once.
     */
    private void sendResponse(HttpServerResponse response, JsonObject json, Timer.Sample time) {
        logger.debug("Response {} with json {}", response.getStatusCode(), json);
        response
                .putHeader(HttpHeaders.CONTENT_TYPE, "application/json")
                .end(json.toString());
        METRICS.authProcessed(time);
    }

    /**
     * The status path parameter selects the reply packet class, which decides the auth_status that
     * parseAttributeList sets on the reply. The HTTP response is sent without waiting for
     * storeActiveUserName's event-bus reply.
     */
    private void handlePostauthRequest(RoutingContext context) {
        HttpServerRequest request = context.request();
        Class<? extends RadiusResponse> replyType;
        switch (request.getParam(RestE.status.name())) {
            case AUTH_RESULT_ACCEPT:
                replyType = AccessAccept.class;
                break;
            case AUTH_RESULT_REJECT:
                replyType = AccessReject.class;
                break;
            default:
                context.response().setStatusCode(HttpResponseStatus.NOT_FOUND.code()).end();
                return;
        }
        // The timer starts only after the status is validated, so 404 answers are not counted.
        Timer.Sample time = METRICS.postauthReceived();
        JsonObject requestJson = context.getBodyAsJson();
        logger.debug("Received request from FreeRADIUS (postauth {}): {}", replyType.getSimpleName(), requestJson.encode());

        JsonObject requestAttributes = requestJson.getJsonObject(RestE.request.name());
        JsonObject replyAttributes = requestJson.getJsonObject(RestE.reply.name());
        JsonObject requestTranslated = parseAttributeList(requestAttributes, AccessRequest.class);
        JsonObject replyTranslated = parseAttributeList(replyAttributes, replyType);
        storeActiveUserName(requestTranslated, replyTranslated);
        context.response()
                .putHeader(HttpHeaders.CONTENT_TYPE, "application/json")
                .end(new JsonObject().toString());
        // The processed metric is split by outcome: true for Access-Accept, false for
        // Access-Reject.
        METRICS.postauthProcessed(AccessAccept.class.equals(replyType), time);
    }

    /**
     * Expects {"User-Name": {"value": [name, ...]}} and checks only the first value against the
     * pattern. A missing key, a null object, a missing or empty array or a non-string value all
     * end in false.
     */
    private boolean checkUserName(JsonObject json) {
        try {
            if (!json.containsKey("User-Name")) {
                return false;
            }
            JsonObject userNameJson = json.getJsonObject("User-Name");
            JsonArray jsonArray = userNameJson.getJsonArray(RestE.value.name());
            String userName = jsonArray.getString(0);
            return PcrfConst.USER_NAME_PATTERN.matcher(userName).matches();
        } catch (Exception e) {
            logger.debug("Exception in processing userName from json from FreeRadiusVerticle context");
            return false;
        }
    }

    /**
     * Each attribute arrives as {"type": ..., "value": [...]}. Every value except User-Name is
     * handed to PcrfJsonTools.parseAttribute, which writes into json; the callback logs attributes
     * that have a null name.
     */
    private JsonObject parseAttributeList(JsonObject restAttrJson, Class<? extends RadiusPacket> type) {
        JsonObject json = new JsonObject();
        String username = null;
        for (Map.Entry<String, Object> entry : restAttrJson) {
            String attrName = entry.getKey();
            // A non-object attribute entry throws ClassCastException here.
            JsonObject attrJson = (JsonObject) entry.getValue();
            attrJson.getString(RestE.type.name());
            JsonArray values = attrJson.getJsonArray(RestE.value.name());
            for (Object value : values) {
                if ("User-Name".equals(attrName)) {
                    username = value.toString();
                    // Only the first User-Name value is kept; the break skips the rest of that
                    // attribute's values.
                    break;
                }
                PcrfJsonTools.parseAttribute(attrName, value.toString(), json, logger, (name, val) -> logger.error(
                        "Null attribute name ({}) of value ({})", name, val
                ));
            }
        }
        // Runs after all attributes are parsed, so subscriberCommand is seen whatever its
        // position. For example, User-Name "alice" with subscriberCommand "service-auth" yields
        // service_name "alice"; otherwise it yields user_name "alice".
        if (username != null) {
            if ("service-auth".equals(json.getString(JsonMsgLabel.subscriberCommand.name()))) {
                json.put(JsonMsgLabel.service_name.name(), username);
            } else {
                json.put(JsonMsgLabel.user_name.name(), username);
            }
        }
        // Response classes add their numeric auth state; accounting requests get the append64
        // step; an AccessRequest gets neither.
        if (AccessResponse.class.isAssignableFrom(type)) {
            Class<? extends AccessResponse> respClass = type.asSubclass(AccessResponse.class);
            json.put(JsonMsgLabel.auth_status.name(), SessionAuthState.getByClass(respClass).getNumber());
        } else if (AccountingRequest.class.isAssignableFrom(type)) {
            PcrfJsonTools.append64(json);
        }
        return json;
    }

    /**
     * Builds an authUserSession message from the request attributes plus session_timeout and
     * auth_status taken from the translated reply; absent reply values are put as null. It is sent
     * only if validation accepts it, and the send does not wait.
     */
    private void storeActiveUserName(JsonObject request, JsonObject response) {
        JsonObject sessionMessage = request.copy()
                .put(JsonMsgLabel.command.name(), PcrfCommand.authUserSession.name())
                .put(JsonMsgLabel.session_timeout.name(), response.getLong(JsonMsgLabel.session_timeout.name()))
                .put(JsonMsgLabel.auth_status.name(), response.getInteger(JsonMsgLabel.auth_status.name()));
        if (PcrfJsonTools.validateForActiveUserName(sessionMessage)) {
            // The reply is only logged; a failure here does not change the HTTP answer, which has
            // already been sent.
            vertx.eventBus().send("process.auth.user.session.verticle", sessionMessage, r -> {
                if (r.succeeded()) {
                    logger.debug("Success process storeActiveUserName: {}", sessionMessage);
                } else {
                    logger.error("Error while process storeActiveUserName: {}", r.cause(), sessionMessage);
                }
            });
        } else {
            logger.debug("Skip storeActiveUserName for {}", sessionMessage);
        }
    }

    /**
     * Constants matching JSON field names from the FreeRADIUS rlm_rest module
     */
    enum RestE {
        /**
         * request and reply are the top-level keys of the body, status is the post-auth path
         * parameter, and type and value are the keys inside each attribute object.
         */
        request,
        reply,
        status,
        /* checkstyle-off */
        type,
        /* checkstyle-on */
        value
    }
}
