/*
 * Receives RADIUS authentication datagrams on a UDP socket, looks up the sending NAS in a
 * Hazelcast map by source host, checks the packet's Message-Authenticator against that NAS's
 * secret and then routes it. Packets from NAS entries of type CiscoWLC go through an asynchronous
 * Future chain. That chain adds domain attributes resolved from Hazelcast maps, adjusts
 * MAC-authentication credentials, signs the packet and proxies it. Other Access-Requests are
 * dispatched by their subscriber command to event-bus consumers or the proxy, and the replies go
 * back to the sender. Each path starts a timer sample in processDatagram, and the shared METRICS
 * instance finishes it. start must complete before any datagram is handled, because the maps and
 * the socket handler are assigned there.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle;

import com.hazelcast.core.ExecutionCallback;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;

import io.micrometer.core.instrument.Timer;
import io.vavr.control.Try;
import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.datagram.DatagramPacket;
import io.vertx.core.datagram.DatagramSocket;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.core.logging.Logger;
import io.vertx.core.logging.LoggerFactory;
import io.vertx.core.net.SocketAddress;
import io.vertx.core.shareddata.LocalMap;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;

import net.jradius.client.auth.PAPAuthenticator;
import net.jradius.dictionary.Attr_ServiceType;
import net.jradius.dictionary.Attr_UserName;
import net.jradius.dictionary.Attr_UserPassword;
import net.jradius.dictionary.vsa_cyberix.Attr_CyberixAPDomain;
import net.jradius.dictionary.vsa_cyberix.Attr_CyberixDomain;
import net.jradius.dictionary.vsa_cyberix.Attr_CyberixGroup;
import net.jradius.dictionary.vsa_cyberix.Attr_CyberixPortalAuthentication;
import net.jradius.packet.AccessAccept;
import net.jradius.packet.AccessChallenge;
import net.jradius.packet.AccessRequest;
import net.jradius.packet.RadiusPacket;
import net.jradius.packet.RadiusResponse;
import net.jradius.packet.StatusServer;
import net.jradius.packet.attribute.RadiusAttribute;
import net.jradius.packet.attribute.value.AttributeValue;
import net.jradius.util.MessageAuthenticator;
import net.jradius.util.RadiusUtils;

import org.apache.commons.lang3.StringUtils;
import org.cyberix.softwlc.hazelcast.mysql.NasValue;
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools;
import org.cyberix.softwlc.pcrf.common.PcrfConst;
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel;
import org.cyberix.softwlc.pcrf.hazelcast.utils.FunctionalExecutionCallback;
import org.cyberix.softwlc.pcrf.hazelcast.wireless.SsidLinkKey;
import org.cyberix.softwlc.pcrf.vertx.metrics.AuthMetrics;
import org.cyberix.softwlc.pcrf.vertx.metrics.PcrfMeterRegistries;
import org.cyberix.softwlc.pcrf.vertx.radius.VertxRadiusC;
import org.cyberix.softwlc.pcrf.vertx.radius.state.MisconfiguredState;
import org.cyberix.softwlc.pcrf.vertx.radius.utils.MacUtilities;
import org.cyberix.softwlc.pcrf.vertx.script.util.ScriptsUtils;
import org.cyberix.softwlc.pcrf.vertx.tools.MacUtils;
import org.cyberix.softwlc.pcrf.vertx.tools.VertxTools;

public class AuthVerticle extends RadiusVerticle {
    /**
     * Static, so all deployed instances of this verticle share one set of meters from the
     * PcrfMeterRegistries registry.
     */
    private static final AuthMetrics METRICS = new AuthMetrics(PcrfMeterRegistries.INSTANCE.get());

    private Logger logger;
    /**
     * Local shared data under PCRF_SCRIPTS, visible to other verticles in the same Vert.x
     * instance; only its key set is read here, to decide whether a named script exists.
     */
    private LocalMap<String, JsonArray> scriptsMap;
    /**
     * NAS settings keyed by the sender's host string; an entry without a non-empty secret makes
     * processDatagram drop the datagram without a reply.
     */
    private IMap<String, NasValue> mysqlNasMap;
    /**
     * Maps a NAS-IP-Address string to the AP domain for Cisco-like packets; a blank value counts
     * as misconfiguration.
     */
    private IMap<String, String> geoObjectMap;
    /**
     * Maps an SSID name plus AP domain pair to the service domain for Cisco-like packets.
     */
    private IMap<SsidLinkKey, String> ssidLinkMap;
    /**
     * Maps a NAS IP to the event-bus address used for proxying; absent or blank entries fall back
     * to proxy.verticle.
     */
    private IMap<String, String> sourceIpNodeIdMap;
    /**
     * The one socket that receives requests; it is passed to every send helper below, so replies
     * go out through it as well.
     */
    private DatagramSocket socket;

    @Override
    public void start(Future<Void> startFuture) throws Exception {
        super.start(startFuture);
        logger = LoggerFactory.getLogger(AuthVerticle.class);
        socket = vertx.createDatagramSocket();

        // Port and bind address come from the verticle config; without them it listens on
        // PcrfConst.AUTH_PORT_DEFAULT on all IPv4 interfaces.
        int port = config().getInteger("auth.port", PcrfConst.AUTH_PORT_DEFAULT);
        String host = config().getString("auth.address", "0.0.0.0");

        initScriptsMap();

        // Takes the first Hazelcast instance already running in this JVM; iterator().next() throws
        // NoSuchElementException if there is none, and the exception propagates out of start.
        HazelcastInstance hazelcast = Hazelcast.getAllHazelcastInstances().iterator().next();
        mysqlNasMap = hazelcast.getMap("mysqlNas");
        geoObjectMap = hazelcast.getMap("mysqlGeoObj");
        ssidLinkMap = hazelcast.getMap("mysqlSsidLink");
        sourceIpNodeIdMap = hazelcast.getMap("sourceIpNodeIdMap");

        Future<Void> f1 = Future.future();
        // The datagram handler is installed only after the bind succeeds, so no packet is
        // processed before the maps above are assigned.
        socket.listen(port, host, event -> {
            if (event.succeeded()) {
                // set handler func for events
                socket.handler(this::processDatagram);

                f1.complete();
            } else {
                logger.error("Error listen for {}:{}", event.cause(), host, port);
                f1.fail(event.cause());
            }
        });

        // f1 only relays the bind result to startFuture; deployment is reported complete once the
        // socket is listening.
        f1.setHandler(r -> {
            if (r.succeeded()) {
                logger.error("Started. Version: {}", getClass().getPackage().getImplementationVersion());
                startFuture.complete();
            } else {
                startFuture.fail(r.cause());
            }
        });
    }

    private void initScriptsMap() {
        scriptsMap = vertx.sharedData().getLocalMap("PCRF_SCRIPTS");
    }

    /**
     * Returns true when any key of the shared script map starts with the prefix ScriptsUtils
     * derives from scriptName, so matching is by prefix rather than by exact key; a null or empty
     * map always gives false.
     */
    private boolean hasScriptByName(String scriptName) {
        if (scriptsMap == null || scriptsMap.isEmpty()) {
            return false;
        }

        for (String key : scriptsMap.keySet()) {
            String prefix = ScriptsUtils.Companion.getScriptFormPrefix(scriptName);
            if (key.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Entry point for every datagram. It starts the overall timer and the NAS-lookup timer, then
     * fetches the NAS asynchronously using only the sender's host, not its port. A missing NAS, a
     * null or empty secret, or a failed lookup ends processing with a failed metric and no reply.
     */
    private void processDatagram(DatagramPacket event) {
        Timer.Sample time = METRICS.received();
        Timer.Sample nasTime = METRICS.getNasFromCacheStarted();
        mysqlNasMap
                .getAsync(event.sender().host())
                .andThen(
                        new ExecutionCallback<NasValue>() {
                            @Override
                            public void onResponse(NasValue nas) {
                                METRICS.getNasFromCacheProcessed(nasTime, true);
                                if (nas == null || nas.getSecret() == null || nas.getSecret().isEmpty()) {
                                    METRICS.processed(false, time);
                                    logger.error("Failed to find NAS secret for {}", event.sender());
                                } else {
                                    processNasEvent(nas, event, time);
                                }
                            }

                            @Override
                            public void onFailure(Throwable t) {
                                METRICS.getNasFromCacheProcessed(nasTime, false);
                                METRICS.processed(false, time);
                                logger.error("Failed to find NAS secret for {}", t, event.sender());
                            }
                        }
                );
    }

    /**
     * Verifies the packet with the NAS secret only when RADIUS attribute 80
     * (Message-Authenticator) is present; packets without it pass. An IO or crypto error during
     * verification counts as a mismatch, which makes the caller drop the packet silently.
     */
    private boolean checkSecret(String secret, RadiusPacket packet) {
        if (packet.findAttribute(80L) != null) {
            try {
                return MessageAuthenticator.verifyRequest(packet, secret);
            } catch (IOException | InvalidKeyException | NoSuchAlgorithmException e) {
                logger.error("Error with messageAuthenticator {}", e.getMessage());
                return false;
            }
        }
        logger.debug("Packet does not have MESSAGE_AUTHENTICATOR, default " + true);
        return true;
    }

    /**
     * Parses the raw datagram, then applies checks in this order. A failed Message-Authenticator
     * check drops the packet with no reply at all, while an unacceptable User-Name gets an
     * Access-Reject. Only after both checks does the NAS type choose the Cisco path or the native
     * path. Any exception here, including a parse failure, is logged and counted as failed without
     * replying.
     */
    private void processNasEvent(NasValue nas, DatagramPacket event, Timer.Sample time) {
        try {
            RadiusPacket packet = parseRadiusPacket(event.data());
            logger.debug("Incoming packet from '{}': {}", event.sender(), packet);

            if (!checkSecret(nas.getSecret(), packet)) {
                logger.error(
                        "wrong secret key at packet from '{}': '{}'.Do not send response",
                        event.sender(),
                        packet
                );
                return;
            }

            if (!checkUserName(packet)) {
                logger.debug("Unexpected characters in userName at packet from '{}':{}. Reject!", event.sender(), packet);
                sendReject(packet, event, nas, time);
                return;
            }

            // Only the exact type string CiscoWLC selects the rewriting and proxying path; any
            // other type, null included, goes to processCyberixPacket.
            if ("CiscoWLC".equals(nas.getType())) {
                processCisco(packet, nas, time, event.sender());
            } else {
                processCyberixPacket(nas, event, time, packet);
            }
        } catch (Exception e) {
            METRICS.processed(false, time);
            logger.error("Don't response to '{}', error: {}", e, event.sender(), e.getMessage());
        }
    }

    /**
     * For Access-Requests the packet is converted to JSON only to read the subscriber command,
     * which selects the handler; a missing command is treated as user-auth. Status-Server packets
     * are answered with an accept built from the request. Any other packet type, or an unknown
     * command, gets a reject.
     */
    private void processCyberixPacket(NasValue nas, DatagramPacket event, Timer.Sample time, RadiusPacket packet) {
        if (packet instanceof AccessRequest) {
            JsonObject json = PcrfJsonTools.parsePacketToJson(packet, logger);
            String subcmd = json.getString(JsonMsgLabel.subscriberCommand.name());
            // The command comparisons are exact string matches, so case or spelling variants fall
            // through to the reject branch.
            if ("mac-auth".equals(subcmd)) {
                processMac(event, packet, nas.getSecret(), time);
            } else if (subcmd == null || "user-auth".equals(subcmd)) {
                processUser(event, packet, nas.getSecret(), time);
            } else if ("service-auth".equals(subcmd)) {
                processService(event, packet, json, nas.getSecret(), time);
            } else if ("ip-shaper".equals(subcmd) || "office-shaper".equals(subcmd)) {
                processShaper(event, packet, nas.getSecret(), subcmd, time);
            } else if ("xauth-loggon".equals(subcmd)) {
                processOttXauth(event, time);
            } else {
                logger.error("Unknown subscriber command '{}' at packet from '{}': {}. Reject!", subcmd, event.sender(), packet);
                sendReject(packet, event, nas, time);
            }
        } else if (packet instanceof StatusServer) {
            sendPacket(
                    packet,
                    createAcceptPacket(packet),
                    event.sender(),
                    socket,
                    nas.getSecret(),
                    logger,
                    s -> METRICS.processed(s.succeeded(), time)
            );
        } else {
            logger.error("Unexpected packet from '{}': {}. Reject!", event.sender(), packet);
            sendReject(packet, event, nas, time);
        }
    }

    /**
     * Resolves and rewrites a Cisco-like request, then proxies it. NAS-IP-Address gives the AP
     * domain from geoObjectMap, and the SSID is cut from Called-Station-Id and paired with it to
     * find the service domain. Domain attributes are added, MAB and no-password portal handling
     * adjust the credentials, station IDs are reformatted, and the packet is signed and proxied.
     * The proxy's response is sent to destination. Every step mutates and returns the same packet
     * object, which is why later lambdas use packet and ignore their argument.
     */
    public void processCisco(RadiusPacket packet, NasValue nas, Timer.Sample overallPacketTime, SocketAddress destination) {
        Timer.Sample ciscoProcessingTime = METRICS.ciscoReceived();

        // The SSID must be read before formatMacAddressToUppercaseHyphen rewrites
        // Called-Station-Id, and signing must follow every attribute change because the
        // Message-Authenticator covers the whole packet. getNasIp runs a second time only to hand
        // the IP to the proxy step.
        getNasIp(packet)
                .compose(this::getApDomainFromObjGeo)
                .compose(
                        apDomain -> getSsidNameFromPacket(packet)
                                .compose(ssidName -> getServiceDomainFromSsidLink(new SsidLinkKey(ssidName, apDomain)))
                                .compose(serviceDomain -> fillPacketAttributes(packet, serviceDomain, apDomain))
                                .compose(filledPacket -> fillMabConfiguration(packet, nas.getSecret()))
                                .compose(filledPacket -> authCiscoNoPasswordPortalUser(packet, nas.getSecret()))
                                .compose(filledPacket -> formatMacAddressToUppercaseHyphen(packet))
                                .compose(
                                        unsignedPacket -> signRadiusPacket(unsignedPacket, nas.getSecret())
                                                .compose(
                                                        signedPacket -> getNasIp(packet)
                                                                .compose(nasIp -> proxyCiscoPacket(signedPacket, nasIp))
                                                )
                                )
                                .compose(response -> sendPacket(packet, response, destination, socket, nas.getSecret(), logger))
                )
                .setHandler(
                        result -> {
                            // The Cisco metric is recorded once, here, for success and failure
                            // alike.
                            METRICS.ciscoProcessed(result.succeeded(), overallPacketTime, ciscoProcessingTime);
                            if (result.succeeded()) {
                                logger.debug("Sent answer from RADIUS to Cisco-like NAS: " + packet);
                            } else {
                                logger.error("Error processing packet from Cisco-like NAS: " + result.cause().getMessage(), result.cause());
                                // Only MisconfiguredState failures get an Access-Reject. They come
                                // from missing or blank packet attributes or map values, a
                                // non-accept MAC answer, or failed username or password rewriting.
                                // Other failures, such as Hazelcast or event-bus errors, leave the
                                // NAS without a reply.
                                if (result.cause() instanceof MisconfiguredState) {
                                    sendReject(packet, destination, nas);
                                }
                            }
                        }
                );
    }

    /**
     * Checks whether PAPAuthenticator.verifyPassword accepts the User-Password bytes against
     * PcrfConst.CISCO_NO_PASSWORD, using the request authenticator and NAS secret. If it does, a
     * portal-authentication attribute set to Authenticated is added. A missing attribute makes
     * getValue throw inside the Try; that, a verification error or a non-matching password all
     * take the failure branch, which completes with the packet unchanged. This step therefore
     * never fails the chain.
     */
    private Future<RadiusPacket> authCiscoNoPasswordPortalUser(RadiusPacket packet, String secret) {
        return Future.future(
                future -> Try
                        .of(() -> packet.findAttribute("User-Password"))
                        .map(RadiusAttribute::getValue)
                        .map(AttributeValue::getBytes)
                        .filter(it -> PAPAuthenticator.verifyPassword(it, packet.getAuthenticator(), PcrfConst.CISCO_NO_PASSWORD, secret))
                        .onFailure(
                                throwable -> {
                                    logger.debug("It's not Portal MAC-Authed user. Do Nothing");
                                    future.complete(packet);
                                }
                        )
                        .onSuccess(
                                it -> {
                                    logger.debug("Found Portal MAC-Auth Password attribute (CISCO-NO-PASSWORD)");
                                    Attr_CyberixPortalAuthentication portalAuth = new Attr_CyberixPortalAuthentication();
                                    portalAuth.setValue("Authenticated");
                                    portalAuth.setAttributeOp(11);

                                    packet.addAttribute(portalAuth);

                                    future.complete(packet);
                                }
                        )
        );
    }

    /**
     * Rewrites Calling-Station-Id and then Called-Station-Id; both calls edit and return the same
     * packet, and each falls back to the unmodified packet, so this Future always completes
     * successfully.
     */
    private Future<RadiusPacket> formatMacAddressToUppercaseHyphen(RadiusPacket packet) {
        return Future.future(
                future -> {
                    RadiusPacket callingStationId = formatMacAddressToUppercaseHyphen(packet, "Calling-Station-Id");
                    RadiusPacket calledStationId = formatMacAddressToUppercaseHyphen(callingStationId, "Called-Station-Id");
                    future.complete(calledStationId);
                }
        );
    }

    /**
     * Replaces the first 17 characters of the attribute value with the uppercase hyphenated MAC
     * from MacUtils and keeps the rest. For a 23-character value, the last 6 characters follow the
     * formatted MAC unchanged. The packet is left as it was when the attribute is missing, its
     * lookup throws, or the Optional is empty. It is also left as it was when the value is shorter
     * than 17 characters, because substring then throws inside the Try before setValue runs.
     */
    private RadiusPacket formatMacAddressToUppercaseHyphen(RadiusPacket packet, String attributeName) {
        RadiusAttribute attribute =
                Try
                        .of(() -> packet.findAttribute(attributeName))
                        .getOrElse(() -> null);

        return Try
                .of(() -> attribute)
                .filter(Objects::nonNull)
                .map(RadiusAttribute::getValue)
                .map(Objects::toString)
                .map(MacUtils::getValidHyphenUppercaseMac)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .map(
                        it -> {
                            // The suffix is taken from the original value, so text after the
                            // leading MAC, such as the SSID part read by getSsidNameFromPacket,
                            // survives the rewrite.
                            String initialValue = attribute.getValue().toString();
                            attribute.setValue(it + initialValue.substring(17));
                            packet.overwriteAttribute(attribute);
                            return packet;
                        }
                )
                .getOrElse(() -> packet);
    }

    /**
     * Treats the request as MAC authentication bypass only when Service-Type equals
     * Attr_ServiceType.CallCheck; then fillPortalMabConfiguration decides this step's result. A
     * missing attribute, a failed cast or any other value lands in onFailure, because the filter
     * turns a mismatch into a failure, and the packet passes through unchanged.
     */
    private Future<RadiusPacket> fillMabConfiguration(RadiusPacket packet, String secret) {
        return Future.future(
                future -> Try
                        .of(() -> packet.findAttribute("Service-Type"))
                        .map(attr -> (Long) attr.getValue().getValueObject())
                        .filter(Attr_ServiceType.CallCheck::equals)
                        .onFailure(
                                throwable -> {
                                    logger.debug("Can't find MAB Attribute in RadiusPacket. Do nothing");
                                    future.complete(packet);
                                }
                        )
                        .onSuccess(
                                type -> {
                                    logger.debug("Found MAB Attribute (Service-Type: Call-Check) in RadiusPacket");
                                    fillPortalMabConfiguration(packet, secret).setHandler(future);
                                }
                        )
        );
    }

    /**
     * Sends the packet to mac.auth.verticle over the event bus and reshapes the request from the
     * answer. On Access-Accept, the answer's User-Name replaces the request's and a
     * portal-authentication attribute is added. On Access-Challenge, the request switches to
     * no-password MAC authentication. Any other answer fails with MisconfiguredState, so
     * processCisco sends a reject; an event-bus failure keeps its own cause and gets no reply.
     */
    private Future<RadiusPacket> fillPortalMabConfiguration(RadiusPacket packet, String secret) {
        return Future.future(
                future -> vertx.eventBus().send(
                        "mac.auth.verticle",
                        packet,
                        VertxRadiusC.RADIUS_DELIV,
                        (AsyncResult<Message<RadiusPacket>> result) -> {
                            if (result.succeeded()) {
                                RadiusPacket answer = result.result().body();
                                if (answer instanceof AccessAccept) {
                                    Try
                                            .of(() -> answer.findAttribute("User-Name"))
                                            .onFailure(throwable -> future.fail(new MisconfiguredState(throwable)))
                                            .onSuccess(
                                                    usernameAttr -> {
                                                        usernameAttr.setAttributeOp(11);
                                                        packet.overwriteAttribute(usernameAttr);

                                                        Attr_CyberixPortalAuthentication portalAuth = new Attr_CyberixPortalAuthentication();
                                                        portalAuth.setValue("Authenticated");
                                                        portalAuth.setAttributeOp(11);

                                                        packet.addAttribute(portalAuth);
                                                        future.complete(packet);
                                                    }
                                            );
                                } else if (answer instanceof AccessChallenge) {
                                    // The Future of the no-password rewrite completes this step
                                    // directly, so its MisconfiguredState failures also reach
                                    // processCisco as rejects.
                                    fillNoPasswordMacAuthenticationConfiguration(packet, secret).setHandler(future);
                                } else {
                                    future.fail(new MisconfiguredState("Portal MAC Auth Reject"));
                                }

                            } else {
                                future.fail(result.cause());
                            }
                        }
                )
        );
    }

    /**
     * User-Name is rewritten first and the encoded password is set only after that succeeds; if
     * the username step fails the password is never touched.
     */
    private Future<RadiusPacket> fillNoPasswordMacAuthenticationConfiguration(RadiusPacket packet, String secret) {
        return fillFormattedMacUsername(packet)
                .compose(
                        packetWithUserName -> addNoPasswordAttribute(packetWithUserName, secret)
                );
    }

    /**
     * Derives the new User-Name in two MacUtilities steps: extract a MAC from the Cisco-style
     * username, then convert it to the account username form. A null result, a missing attribute
     * or any exception fails with MisconfiguredState, which processCisco answers with a reject.
     */
    private Future<RadiusPacket> fillFormattedMacUsername(RadiusPacket packet) {
        return Future.future(
                future -> Try
                        .of(() -> packet.findAttribute("User-Name"))
                        .map(RadiusAttribute::getValue)
                        .map(Object::toString)
                        .map(MacUtilities.INSTANCE::getValidMacFromCiscoUsername)
                        .map(MacUtilities.INSTANCE::getValidMacForAccountUsername)
                        .filter(Objects::nonNull)
                        .onSuccess(
                                username -> {
                                    Attr_UserName attrUserName = new Attr_UserName();
                                    attrUserName.setValue(username);
                                    attrUserName.setAttributeOp(11);
                                    packet.overwriteAttribute(attrUserName);
                                    future.complete(packet);
                                }
                        )
                        .onFailure(throwable -> future.fail(new MisconfiguredState(throwable)))
        );
    }

    /**
     * Hides the fixed password NOPASSWORD with the PAP scheme, using this packet's own request
     * authenticator and the NAS secret, and overwrites User-Password with the result. PAP hiding
     * is keyed on the request authenticator, so the packet must keep that authenticator when it is
     * forwarded. Encoding errors fail with MisconfiguredState.
     */
    private Future<RadiusPacket> addNoPasswordAttribute(RadiusPacket packet, String secret) {
        return Future.future(
                future -> Try
                        .of(() -> RadiusUtils.encodePapPassword("NOPASSWORD".getBytes(), packet.getAuthenticator(), secret))
                        .map(bytes -> {
                            Attr_UserPassword password = new Attr_UserPassword();
                            password.setAttributeOp(11);
                            password.setValue(bytes);
                            return password;
                        })
                        .onSuccess(
                                password -> {
                                    packet.overwriteAttribute(password);
                                    future.complete(packet);
                                }
                        )
                        .onFailure(throwable -> future.fail(new MisconfiguredState(throwable)))
        );
    }

    /**
     * Looks up the service domain for the SSID and AP domain pair. An absent or blank value fails
     * with MisconfiguredState and leads to a reject; a Hazelcast error fails with the raw cause,
     * so no reply is sent.
     */
    private Future<String> getServiceDomainFromSsidLink(SsidLinkKey ssidLinkKey) {
        return Future.future(
                future -> ssidLinkMap
                        .getAsync(ssidLinkKey)
                        .andThen(
                                new FunctionalExecutionCallback<>(
                                        serviceDomain -> {
                                            logger.debug("Found service domain '{}' for {}", serviceDomain, ssidLinkKey);

                                            if (StringUtils.isBlank(serviceDomain)) {
                                                future.fail(new MisconfiguredState("Service domain not found for SSID Link: " + ssidLinkKey));
                                            } else {
                                                future.complete(serviceDomain);
                                            }
                                        },
                                        throwable -> {
                                            logger.error("Can't retrieve service domain for '{}'", throwable, ssidLinkKey);
                                            future.fail(throwable);
                                        }
                                )
                        )
        );
    }

    /**
     * Adds the AP domain, the service domain and a fixed CiscoWLC group as vendor attributes
     * before the packet is proxied; this step never fails.
     */
    private Future<RadiusPacket> fillPacketAttributes(RadiusPacket packet, String serviceDomain, String apDomain) {
        return Future.future(future -> {
            Attr_CyberixDomain cyberixDomain = new Attr_CyberixDomain();
            cyberixDomain.setValue(serviceDomain);
            cyberixDomain.setAttributeOp(11);

            Attr_CyberixAPDomain cyberixAPDomain = new Attr_CyberixAPDomain();
            cyberixAPDomain.setValue(apDomain);
            cyberixAPDomain.setAttributeOp(11);

            Attr_CyberixGroup cyberixGroup = new Attr_CyberixGroup();
            cyberixGroup.setValue("CiscoWLC");
            cyberixGroup.setAttributeOp(11);

            packet.addAttribute(cyberixAPDomain);
            packet.addAttribute(cyberixDomain);
            packet.addAttribute(cyberixGroup);

            future.complete(packet);
        });
    }

    /**
     * A method for generating a message-authentication attribute for the request packet.
     */
    private Future<RadiusPacket> signRadiusPacket(RadiusPacket packet, String secret) {
        return Future.future(
                future -> Try
                        .of(() -> { MessageAuthenticator.generateRequestMessageAuthenticator(packet, secret); return true; })
                        .filter(Predicate.isEqual(true))
                        .onSuccess(
                                success -> {
                                    logger.debug("Successfully repacked initial packet from Cisco-like NAS: " + packet);
                                    future.complete(packet);
                                }
                        )
                        .onFailure(
                                throwable -> {
                                    logger.error("Can't repack packet from Cisco-like NAS:" + packet, throwable);
                                    future.fail(throwable);
                                }
                        )
        );
    }

    /**
     * Resolves the target event-bus address for this NAS, then proxies the signed packet with a
     * copy of proxyDeliveryOptions carrying the NAS IP as a header. Copying keeps the per-request
     * header out of the shared options. VertxTools.asyncResultToFuture turns the proxy result into
     * this Future.
     */
    private Future<RadiusResponse> proxyCiscoPacket(RadiusPacket packet, String nasIp) {
        return getProxyAddress(nasIp)
                .compose(
                        address -> Future.future(
                                future -> {
                                    DeliveryOptions options = new DeliveryOptions(proxyDeliveryOptions);
                                    options.addHeader(JsonMsgLabel.nas_ip.name(), nasIp);

                                    proxyPacket(
                                            packet,
                                            address,
                                            options,
                                            result -> VertxTools.asyncResultToFuture(result, future)
                                    );
                                }
                        )
                );
    }

    /**
     * Never fails. A blank or missing entry, or a lookup error, falls back to proxy.verticle, so a
     * Hazelcast problem here sends the packet to the default proxy instead of dropping it.
     */
    private Future<String> getProxyAddress(String nasIp) {
        return Future.future(
                future -> sourceIpNodeIdMap
                        .getAsync(nasIp)
                        .andThen(
                                new FunctionalExecutionCallback<>(
                                        address -> {
                                            if (StringUtils.isBlank(address)) {
                                                future.complete("proxy.verticle");
                                            } else {
                                                future.complete(address);
                                            }
                                        },
                                        throwable -> future.complete("proxy.verticle")
                                )
                        )
        );
    }


    /**
     * Reads NAS-IP-Address as text. If the attribute is missing or unreadable, the exception
     * inside the Try fails the step with MisconfiguredState, which leads to a reject.
     */
    private Future<String> getNasIp(RadiusPacket packet) {
        return Future.future(
                future -> Try
                        .of(() -> packet.findAttribute("NAS-IP-Address"))
                        .map(RadiusAttribute::getValue)
                        .map(Object::toString)
                        .onFailure(
                                throwable -> {
                                    logger.error("There is no NAS-IP Address in Cisco Access-Request packet. Reject! {}", throwable, packet);
                                    future.fail(new MisconfiguredState(throwable));
                                }
                        ).onSuccess(
                        value -> {
                            logger.debug("Found NAS IP for {} packet", packet);
                            future.complete(value);
                        }
                )
        );
    }

    /**
     * Uses the NAS IP string as the key into geoObjectMap. Blank or absent values fail with
     * MisconfiguredState; map errors fail with their own cause and so get no reply.
     */
    private Future<String> getApDomainFromObjGeo(String nasIp) {
        return Future.future(
                future -> geoObjectMap
                        .getAsync(nasIp)
                        .andThen(
                                new FunctionalExecutionCallback<>(
                                        apDomain -> {
                                            logger.debug("Found AP Domain for Cisco-like NAS '{}'@'{}'", nasIp, apDomain);

                                            if (StringUtils.isBlank(apDomain)) {
                                                future.fail(new MisconfiguredState("AP Domain is empty for Cisco-like NAS"));
                                            } else {
                                                future.complete(apDomain);
                                            }
                                        },
                                        throwable -> {
                                            logger.error("Can't retrieve AP Domain for Cisco-like NAS '{}'", throwable, nasIp);
                                            future.fail(throwable);
                                        }
                                )
                        )
        );
    }

    /**
     * Takes everything after the first 18 characters of Called-Station-Id, that is, after a
     * 17-character MAC and one separator: 00-11-22-33-44-55:Guest yields Guest. A value shorter
     * than 18 characters makes substring throw, and exactly 18 gives an empty name; both fail with
     * MisconfiguredState.
     */
    private Future<String> getSsidNameFromPacket(RadiusPacket packet) {
        return Future.future(
                future -> Try
                        .of(() -> packet.findAttribute("Called-Station-Id"))
                        .map(RadiusAttribute::getValue)
                        .map(Object::toString)
                        .map(calledStationId -> calledStationId.substring(18))
                        .onFailure(
                                throwable -> {
                                    logger.error("No SSID found in Cisco-like NAS packet: {}", throwable, packet);
                                    future.fail(new MisconfiguredState(throwable));
                                }
                        ).onSuccess(
                        ssidName -> {
                            if (StringUtils.isBlank(ssidName)) {
                                future.fail(new MisconfiguredState("SSID Name on Cisco-like NAS is empty. Paclet: " + packet));
                            } else {
                                future.complete(ssidName);
                            }
                            // Logged after the future is settled, so this debug line also appears
                            // for an empty name that was just failed.
                            logger.debug("Found SSID '{}' in Cisco-like NAS packet: {}", ssidName, packet);
                        }
                )
        );
    }

    /**
     * Native-path reject: the send callback finishes the overall processed metric with the send
     * outcome.
     */
    private void sendReject(RadiusPacket packet, DatagramPacket event, NasValue nas, Timer.Sample time) {
        sendPacket(
                packet,
                createRejectPacket(packet),
                event.sender(),
                socket,
                nas.getSecret(),
                logger,
                s -> METRICS.processed(s.succeeded(), time)
        );
    }

    /**
     * Cisco-path reject: processCisco has already recorded its metric, so this overload only logs
     * whether the Access-Reject went out.
     */
    private void sendReject(RadiusPacket packet, SocketAddress destination, NasValue nas) {
        sendPacket(
                packet,
                createRejectPacket(packet),
                destination,
                socket,
                nas.getSecret(),
                logger,
                result -> {
                    if (result.succeeded()) {
                        logger.debug("Successfully sent Access-Reject to '{}'", destination);
                    } else {
                        logger.error("Error while sending Access-Reject to '{}'", result.cause(), destination);
                    }
                }
        );
    }

    /**
     * When the shared script map is present, a service request must carry both service_name and
     * user_domain in its JSON, or it is rejected. A service name that prefix-matches a loaded
     * script goes to the script consumer; any other name goes to the service consumer. Without a
     * script map, every request goes to the service consumer.
     */
    private void processService(DatagramPacket event, RadiusPacket packet, JsonObject json, String secret, Timer.Sample time) {
        if (scriptsMap != null) {
            String scriptTitle = json.getString(JsonMsgLabel.service_name.name());
            if (scriptTitle == null) {
                logger.error("{} not found at request script for packet from '{}': {}. Reject!", JsonMsgLabel.service_name.name(), event.sender(), packet);
                // The send callback for these rejects finishes the overall processed metric.
                sendPacket(packet, createRejectPacket(packet), event.sender(), socket, secret, logger, s -> METRICS.processed(s.succeeded(), time));
                return;
            }
            String scriptDomain = json.getString(JsonMsgLabel.user_domain.name());
            if (scriptDomain == null) {
                logger.error("{} not found at request script for packet from '{}': {}. Reject!", JsonMsgLabel.user_domain.name(), event.sender(), packet);
                sendPacket(packet, createRejectPacket(packet), event.sender(), socket, secret, logger, s -> METRICS.processed(s.succeeded(), time));
                return;
            }

            if (hasScriptByName(scriptTitle)) {
                logger.debug("Script '{}' exist, try to get current step.", scriptTitle);
                requestScript(event, packet, secret, time);
            } else {
                logger.debug("No script '{}' found, work at service style.", scriptTitle);
                requestServices(event, packet, secret, time);
            }
        } else {
            requestServices(event, packet, secret, time);
        }
    }

    /**
     * Sends the packet to service.request.verticle and relays its RadiusResponse to the sender.
     * The request passed to sendPacket is parsed again from the raw datagram, so it is a fresh
     * object and not the one sent over the event bus. A parse error or an event-bus failure
     * records a failed service metric and sends nothing; otherwise the send outcome decides the
     * metric.
     */
    private void requestServices(DatagramPacket event, RadiusPacket packet, String secret, Timer.Sample time) {
        Timer.Sample stime = METRICS.serviceReceived();
        vertx.eventBus().send("service.request.verticle", packet, VertxRadiusC.RADIUS_DELIV, (AsyncResult<Message<RadiusResponse>> r) -> {
            if (r.succeeded()) {
                try {
                    RadiusPacket request = parseRadiusPacket(event.data());
                    RadiusResponse resp = r.result().body();

                    sendPacket(
                            request,
                            resp,
                            event.sender(),
                            socket,
                            secret,
                            logger,
                            s -> METRICS.serviceProcessed(s.succeeded(), time, stime)
                    );

                } catch (Exception e) {
                    METRICS.serviceProcessed(false, time, stime);
                    logger.error("Error while processing {} service request {}", e, event.sender(), printRadius(event));
                }
            } else {
                METRICS.serviceProcessed(false, time, stime);
                logger.error("Error while processing {} service request {}", r.cause(), event.sender(), printRadius(event));
            }
        });
    }

    /**
     * Same relay pattern as requestServices, but with script.request.verticle and the script
     * metrics; processService calls it only when hasScriptByName found a matching script.
     */
    private void requestScript(DatagramPacket event, RadiusPacket packet, String secret, Timer.Sample time) {
        Timer.Sample scriptTime = METRICS.scriptReceived();
        vertx.eventBus().send("script.request.verticle", packet, VertxRadiusC.RADIUS_DELIV, (AsyncResult<Message<RadiusResponse>> r) -> {
            if (r.succeeded()) {
                try {
                    RadiusPacket request = parseRadiusPacket(event.data());
                    RadiusResponse resp = r.result().body();

                    sendPacket(
                            request,
                            resp,
                            event.sender(),
                            socket,
                            secret,
                            logger,
                            s -> METRICS.scriptProcessed(s.succeeded(), time, scriptTime)
                    );
                } catch (Exception e) {
                    METRICS.scriptProcessed(false, time, scriptTime);
                    logger.error("Error while processing {} mac auth {}", e, event.sender(), printRadius(event));
                }
            } else {
                METRICS.scriptProcessed(false, time, scriptTime);
                logger.error("Error while processing {} script auth {}", r.cause(), event.sender(), printRadius(event));
            }
        });
    }

    /**
     * Same relay pattern against mac.auth.verticle with the MAC metrics. On this path the
     * consumer's response is returned to the NAS, whereas the Cisco path only uses it to decide
     * how to rewrite the request.
     */
    private void processMac(DatagramPacket event, RadiusPacket packet, String secret, Timer.Sample time) {
        Timer.Sample macTime = METRICS.macReceived();
        vertx.eventBus().send("mac.auth.verticle", packet, VertxRadiusC.RADIUS_DELIV, (AsyncResult<Message<RadiusResponse>> r) -> {
            if (r.succeeded()) {
                try {
                    RadiusPacket request = parseRadiusPacket(event.data());
                    RadiusResponse resp = r.result().body();

                    sendPacket(
                            request,
                            resp,
                            event.sender(),
                            socket,
                            secret,
                            logger,
                            s -> METRICS.macProcessed(s.succeeded(), time, macTime)
                    );
                } catch (Exception e) {
                    METRICS.macProcessed(false, time, macTime);
                    logger.error("Error while processing {} mac auth {}", e, event.sender(), printRadius(event));
                }
            } else {
                METRICS.macProcessed(false, time, macTime);
                logger.error("Error while processing {} mac auth {}", r.cause(), event.sender(), printRadius(event));
            }
        });
    }

    /**
     * Unlike the other handlers, this one goes through proxyPacket instead of a fixed event-bus
     * address; the proxied reply is relayed to the sender and timed under the user metrics.
     * Requests without a subscriber command also end up here.
     */
    private void processUser(DatagramPacket event, RadiusPacket packet, String secret, Timer.Sample time) {
        Timer.Sample userTime = METRICS.userReceived();
        proxyPacket(packet, r -> {
            if (r.succeeded()) {
                try {
                    RadiusPacket request = parseRadiusPacket(event.data());
                    RadiusResponse resp = r.result().body();

                    sendPacket(
                            request,
                            resp,
                            event.sender(),
                            socket,
                            secret,
                            logger,
                            s -> METRICS.userProcessed(s.succeeded(), time, userTime)
                    );

                } catch (Exception e) {
                    METRICS.userProcessed(false, time, userTime);
                    logger.error("Error while processing {} user auth {}", e, event.sender(), printRadius(event));
                }
            } else {
                METRICS.userProcessed(false, time, userTime);
                logger.error("Error while processing {} user auth {}", r.cause(), event.sender(), printRadius(event));
            }
        });
    }

    /**
     * Sends the packet to shaper.verticle; subcmd only selects which shaper timers are started and
     * finished.
     */
    private void processShaper(DatagramPacket event, RadiusPacket packet, String secret, String subcmd, Timer.Sample time) {
        Timer.Sample shaperTime = metricShaperReceived(subcmd);
        vertx.eventBus().send("shaper.verticle", packet, VertxRadiusC.RADIUS_DELIV, (AsyncResult<Message<RadiusResponse>> r) -> {
            if (r.succeeded()) {
                try {
                    RadiusPacket request = parseRadiusPacket(event.data());
                    RadiusResponse resp = r.result().body();

                    sendPacket(
                            request,
                            resp,
                            event.sender(),
                            socket,
                            secret,
                            logger,
                            s -> metricShaper(s.succeeded(), subcmd, time, shaperTime)
                    );
                } catch (Exception e) {
                    metricShaper(false, subcmd, time, shaperTime);
                    logger.error("Error while processing {} service acct packet {}", e, event.sender(), printRadius(event));
                }
            } else {
                metricShaper(false, subcmd, time, shaperTime);
                logger.error("Error while processing {} shaper auth {}", r.cause(), event.sender(), printRadius(event));
            }
        });
    }

    /**
     * Forwards the whole datagram, not the parsed packet, to ott.verticle and hands the returned
     * Buffer to sendBuffer for the sender. The NAS secret is not passed along on this path. An
     * event-bus failure records a failed metric and sends nothing.
     */
    private void processOttXauth(DatagramPacket event, Timer.Sample time) {
        Timer.Sample ottTime = METRICS.ottXauthReceived();
        vertx.eventBus().send("ott.verticle", event, VertxRadiusC.DATAGRAM_DELIV, (AsyncResult<Message<Buffer>> r) -> {
            if (r.succeeded()) {
                Buffer buffer = r.result().body();

                sendBuffer(
                        buffer,
                        event.sender(),
                        socket,
                        logger,
                        s -> METRICS.ottXauthProcessed(s.succeeded(), time, ottTime)
                );
            } else {
                METRICS.ottXauthProcessed(false, time, ottTime);
                logger.error("Error while processing {} xauth-loggon auth {}", r.cause(), event.sender(), printRadius(event));
            }
        });
    }

    /**
     * Any subcmd other than ip-shaper is counted as office-shaper; processCyberixPacket calls it
     * only with those two values.
     */
    private void metricShaper(boolean succeeded, String subcmd, Timer.Sample time, Timer.Sample shaperTime) {
        if ("ip-shaper".equals(subcmd)) {
            METRICS.ipShaperProcessed(succeeded, time, shaperTime);
        } else {
            METRICS.officeShaperProcessed(succeeded, time, shaperTime);
        }
    }

    /**
     * Must pick the same branch as metricShaper for a given subcmd, so the sample started here is
     * finished on the matching timer.
     */
    private Timer.Sample metricShaperReceived(String subcmd) {
        if ("ip-shaper".equals(subcmd)) {
            return METRICS.ipShaperReceived();
        } else {
            return METRICS.officeShaperReceived();
        }
    }

}
