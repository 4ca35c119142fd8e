/*
 * Runs a UDP RADIUS accounting listener. Each datagram is matched to a NAS record by sender host,
 * parsed, checked, routed by its subscriber command to service or user handling, and answered with
 * an accept or reject signed with that NAS's secret. User accounting is a chain of event-bus
 * requests: optional Cisco enrichment from Hazelcast maps, session processing, storage and, for
 * non-BRAS packets, a quota update. The accept goes out only after every step in that chain
 * succeeds. A Micrometer timer sample is started per datagram and closed by the metrics call that
 * matches the outcome.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle;

import com.hazelcast.core.ExecutionCallback;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;

import io.micrometer.core.instrument.Timer;
import io.vertx.core.Future;
import io.vertx.core.datagram.DatagramPacket;
import io.vertx.core.datagram.DatagramSocket;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;
import io.vertx.core.logging.Logger;
import io.vertx.core.logging.LoggerFactory;

import java.util.Optional;

import net.jradius.packet.AccountingRequest;
import net.jradius.packet.RadiusPacket;

import org.apache.commons.lang3.StringUtils;
import org.cyberix.softwlc.hazelcast.mysql.NasValue;
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools;
import org.cyberix.softwlc.pcrf.common.PcrfCommand;
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel;
import org.cyberix.softwlc.pcrf.hazelcast.utils.FunctionalExecutionCallback;
import org.cyberix.softwlc.pcrf.hazelcast.wireless.SsidLinkKey;
import org.cyberix.softwlc.pcrf.vertx.metrics.AcctMetrics;
import org.cyberix.softwlc.pcrf.vertx.metrics.PcrfMeterRegistries;
import org.cyberix.softwlc.pcrf.vertx.radius.state.MisconfiguredState;
import org.cyberix.softwlc.pcrf.vertx.tools.MacUtils;

public class AcctVerticle extends RadiusVerticle {
    /**
     * Because the field is static, every instance of this verticle in the JVM shares these meters.
     */
    private static final AcctMetrics ACCT_METRICS = new AcctMetrics(PcrfMeterRegistries.INSTANCE.get());
    private Logger logger;
    private IMap<String, NasValue> mysqlNasMap;
    private IMap<String, String> geoObjectMap;
    private IMap<SsidLinkKey, String> ssidLinkMap;
    private DatagramSocket socket;
    /**
     * Root domain read from ems.root.domain; it is passed to checkPacket for every datagram.
     */
    private String root;
    
    @Override
    public void start(Future<Void> startFuture) throws Exception {
        super.start(startFuture);
        this.logger = LoggerFactory.getLogger(AcctVerticle.class);
        this.socket = this.vertx.createDatagramSocket();
        Integer port = this.config().getInteger("acct.verticle.instance.port", 1813);
        
        // With the 1813 default, this branch runs only if the lookup still yields null for the
        // key.
        if (port == null) {
            startFuture.fail("Port not specified for this instance. Make sure you specified ports list in configuration file: acct.ports");
            return;
        }
        
        String host = this.config().getString("acct.address", "0.0.0.0");
        this.root = this.config().getString("ems.root.domain", "root");
        
        // Uses whichever Hazelcast instance comes first among those already running in the JVM; if
        // none has been started, next() throws and start fails.
        HazelcastInstance hazelcast = Hazelcast.getAllHazelcastInstances().iterator().next();
        this.mysqlNasMap = hazelcast.getMap("mysqlNas");
        this.geoObjectMap = hazelcast.getMap("mysqlGeoObj");
        this.ssidLinkMap = hazelcast.getMap("mysqlSsidLink");
        Future<Void> f1 = Future.future();
        // The datagram handler is attached only after the bind succeeds, and f1 relays the bind
        // result to startFuture.
        this.socket.listen(port, host, (r) -> {
            if (r.succeeded()) {
                this.socket.handler(this::processDatagram);
                f1.complete();
            } else {
                this.logger.error("Error while listening RADIUS acct {}:{} : {}", host, port, r.cause());
                f1.fail(r.cause());
            }
            
        });
        f1.setHandler((r) -> {
            if (r.succeeded()) {
                this.logger.error("Started on acctPort {}. Version: {}", port, this.getClass().getPackage().getImplementationVersion());
                startFuture.complete();
            } else {
                startFuture.fail(r.cause());
            }
            
        });
    }
    
    private void processDatagram(DatagramPacket event) {
        // The sample times the whole datagram; the branches below close it through processed,
        // serviceProcessed or userProcessed.
        Timer.Sample time = ACCT_METRICS.received();
        // NAS records are keyed by the sender's host string, and the lookup is asynchronous, so
        // all further handling happens inside this callback.
        this.mysqlNasMap.getAsync(event.sender().host()).andThen(new ExecutionCallback<NasValue>() {
            @Override
            public void onResponse(NasValue nas) {
                // Without a NAS record or with an empty secret no reply can be signed, so the
                // datagram is dropped unanswered and still counted as successfully processed.
                if (nas != null && nas.getSecret() != null && !nas.getSecret().isEmpty()) {
                    try {
                        RadiusPacket packet = AcctVerticle.this.parseRadiusPacket(event.data());
                        if (AcctVerticle.this.checkPacket(packet, AcctVerticle.this.root, event, AcctVerticle.this.logger)) {
                            AcctVerticle.this.logger.debug("Incoming packet from '{}': {}", event.sender(), packet);
                            // Packets that pass the check but are not an AccountingRequest are
                            // counted and logged, and get no reply at all.
                            if (!(packet instanceof AccountingRequest)) {
                                AcctVerticle.ACCT_METRICS.processed(true, time);
                                AcctVerticle.this.logger.info("Unsupported packet from {}: {}", event.sender(), packet);
                                return;
                            }
                            
                            JsonObject json = PcrfJsonTools.parsePacketToJson(packet, AcctVerticle.this.logger);
                            AcctVerticle.this.tryRegisterGenericAp(json);
                            // Dispatch works as follows: service-auth goes to processService, any
                            // other non-null command except user-auth is rejected, and a null
                            // command or user-auth falls through to processUser.
                            String subcmd = json.getString(JsonMsgLabel.subscriberCommand.name());
                            if ("service-auth".equals(subcmd)) {
                                AcctVerticle.this.processService(event, packet, json, nas, time);
                                return;
                            }
                            
                            if (subcmd != null && !"user-auth".equals(subcmd)) {
                                AcctVerticle.this.logger.info("Unsupported command from {}: {}", event.sender(), packet);
                                AcctVerticle.this.sendPacket(packet, AcctVerticle.this.createRejectPacket(packet), event.sender(), AcctVerticle.this.socket, nas.getSecret(), AcctVerticle.this.logger, (s) -> {
                                    AcctVerticle.ACCT_METRICS.processed(s.succeeded(), time);
                                });
                                return;
                            }
                            
                            AcctVerticle.this.processUser(event, json, nas, time);
                        } else {
                            AcctVerticle.this.logger.debug("Incorrect packet '{}':{}. Reject!", event.sender(), packet);
                            AcctVerticle.this.sendPacket(packet, AcctVerticle.this.createRejectPacket(packet), event.sender(), AcctVerticle.this.socket, nas.getSecret(), AcctVerticle.this.logger, (s) -> {
                                AcctVerticle.ACCT_METRICS.processed(s.succeeded(), time);
                            });
                        }
                    } catch (Exception e) {
                        AcctVerticle.ACCT_METRICS.processed(false, time);
                        AcctVerticle.this.logger.error("Error while processing acct packet from {}", e, new Object[]{event.sender()});
                    }
                    
                    return;
                }
                
                AcctVerticle.ACCT_METRICS.processed(true, time);
                AcctVerticle.this.logger.error("Failed to find NAS secret for {}", event.sender());
            }
            
            @Override
            public void onFailure(Throwable t) {
                // A failed NAS lookup also drops the datagram without any reply.
                AcctVerticle.ACCT_METRICS.processed(false, time);
                AcctVerticle.this.logger.error("Failed to find NAS secret for {}", t, new Object[]{event.sender()});
            }
        });
    }
    
    /**
     * The send is fire-and-forget: the registrar's result is only logged, and it neither delays
     * nor changes the RADIUS reply.
     */
    private void tryRegisterGenericAp(JsonObject packet) {
        if (this.containsOption82(packet)) {
            this.vertx.eventBus().send("generic.ap.registrar.verticle", packet, (result) -> {
                if (result.succeeded()) {
                    this.logger.debug("Successfully sent packet to GenericAP register");
                } else {
                    this.logger.error("Something wrong happened while trying to send packet to GenericAP register");
                }
                
            });
        }
        
    }
    
    /**
     * All three keys (cell, adslCircuitId and adslRemoteId) must be present; only presence is
     * tested, so a key holding a null value still counts.
     */
    private boolean containsOption82(JsonObject packet) {
        return packet.containsKey(JsonMsgLabel.cell.name()) && packet.containsKey(JsonMsgLabel.adslCircuitId.name()) && packet.containsKey(JsonMsgLabel.adslRemoteId.name());
    }
    
    /**
     * Replies with an accept, unless the service verticle fails or building the reply throws; in
     * those cases nothing is sent and the failure is recorded.
     */
    private void processService(DatagramPacket event, RadiusPacket packet, JsonObject json, NasValue nas, Timer.Sample time) {
        io.micrometer.core.instrument.Timer.Sample stime = ACCT_METRICS.serviceReceived();
        // acct_status must be present, because unboxing a missing value throws; the caller's catch
        // then counts the datagram as failed.
        Integer acctStatus = json.getInteger(JsonMsgLabel.acct_status.name());
        // Only status 2 is forwarded to service.acct.verticle and answered after that verticle
        // replies; any other status is accepted at once without forwarding.
        if (acctStatus.intValue() == 2) {
            this.vertx.eventBus().send("service.acct.verticle", json, (r) -> {
                if (r.succeeded()) {
                    try {
                        // The accept is built from a fresh parse of the original datagram bytes
                        // inside the reply callback.
                        RadiusPacket request = this.parseRadiusPacket(event.data());
                        this.sendPacket(request, this.createAcceptPacket(request), event.sender(), this.socket, nas.getSecret(), this.logger, (s) -> {
                            ACCT_METRICS.serviceProcessed(s.succeeded(), time, stime);
                        });
                    } catch (Exception e) {
                        ACCT_METRICS.serviceProcessed(false, time, stime);
                        this.logger.error("Error while processing {} service acct packet {}", e, new Object[]{event.sender(), this.printRadius(event)});
                    }
                } else {
                    ACCT_METRICS.serviceProcessed(false, time, stime);
                    this.logger.error("Error while processing {} service acct packet {}", r.cause(), new Object[]{event.sender(), this.printRadius(event)});
                }
                
            });
        } else {
            this.sendPacket(packet, this.createAcceptPacket(packet), event.sender(), this.socket, nas.getSecret(), this.logger, (s) -> {
                ACCT_METRICS.serviceProcessed(s.succeeded(), time, stime);
            });
        }
        
    }
    
    /**
     * For example, acct_status 1 with a non-empty user_name on a non-BRAS packet yields
     * startAndAuthUserSession, while the same packet from a BRAS, or one with status 3, yields
     * acctUserSession.
     */
    private void processUser(DatagramPacket event, JsonObject json, NasValue nas, Timer.Sample time) {
        io.micrometer.core.instrument.Timer.Sample utime = ACCT_METRICS.userReceived();
        boolean isAcctStartPacketWithUsername = this.isAcctStartPacketWithUsername(json);
        boolean isBrasPacket = PcrfJsonTools.isBrasPacket(json);
        String command = isAcctStartPacketWithUsername && !isBrasPacket ? PcrfCommand.startAndAuthUserSession.name() : PcrfCommand.acctUserSession.name();
        // Works on a copy that carries the chosen command, so json itself stays unchanged; the
        // enrichment below mutates only this copy.
        JsonObject sessionMessage = json.copy().put(JsonMsgLabel.command.name(), command);
        // The steps run strictly in order: enrich, session processing, storage, quota update
        // (non-BRAS only), then the accept reply. Any failure skips every remaining step, so the
        // NAS gets no reply, and the error is logged below.
        this.enrichCiscoAccounting(sessionMessage, nas).compose((accounting) -> {
            return this.sendProcessUserAcct(accounting).compose((res1) -> {
                return this.sendStoreUserAcctInMySQL(accounting);
            }).compose((res1) -> {
                return !isBrasPacket ? this.sendUpdateNonBrasUserQuota(accounting) : Future.succeededFuture();
            });
        }).compose((res) -> {
            return this.sendResponse(event, nas);
        }).mapEmpty().setHandler((res) -> {
            ACCT_METRICS.userProcessed(res.succeeded(), time, utime);
            if (res.failed()) {
                this.logger.error("Error while processing {} user acct packet {}", res.cause(), new Object[]{event.sender(), this.printRadius(event)});
            }
            
        });
    }
    
    /**
     * Non-Cisco NAS records pass the message through untouched. For Cisco ones, nas_ip and
     * ssid_name must be non-blank and user_name is rewritten when MacUtils yields a valid MAC.
     * Then nas_ip is resolved to an AP domain and (ssid_name, AP domain) to a service domain, and
     * both are stored on the same object.
     */
    private Future<JsonObject> enrichCiscoAccounting(JsonObject accounting, NasValue nas) {
        return Future.future((future) -> {
            if (!nas.isCiscoNas()) {
                future.complete(accounting);
            } else {
                String nasIp = accounting.getString(JsonMsgLabel.nas_ip.name());
                if (StringUtils.isBlank(nasIp)) {
                    future.fail(new MisconfiguredState("No NAS IP present in accounting packet"));
                    return;
                }
                
                String ssidName = accounting.getString(JsonMsgLabel.ssid_name.name());
                if (StringUtils.isBlank(ssidName)) {
                    future.fail(new MisconfiguredState("Can't find SSID Name in accounting packet"));
                    return;
                }
                
                // If user_name is absent or MacUtils returns an empty Optional, the original value
                // is kept.
                Optional.ofNullable(accounting.getString(JsonMsgLabel.user_name.name())).map(MacUtils::getValidHyphenUppercaseMac).filter(Optional::isPresent).map(Optional::get).ifPresent((it) -> {
                    accounting.put(JsonMsgLabel.user_name.name(), it);
                });
                // The second lookup keys on the AP domain, so the two map reads are chained, and a
                // failure in either one fails the outer future through setHandler.
                this.getApDomainFromObjGeo(nasIp).compose((apDomain) -> {
                    return this.getServiceDomainFromSsidLink(new SsidLinkKey(ssidName, apDomain)).compose((serviceDomain) -> {
                        return this.fillAccountingPacket(accounting, apDomain, serviceDomain);
                    });
                }).setHandler(future);
            }
            
        });
    }
    
    private Future<String> getApDomainFromObjGeo(String nasIp) {
        return Future.future((future) -> {
            this.geoObjectMap.getAsync(nasIp).andThen(new FunctionalExecutionCallback<>((apDomain) -> {
                // A null result, meaning no entry exists for the IP, is treated like a blank
                // domain and fails with MisconfiguredState.
                if (StringUtils.isBlank(apDomain)) {
                    future.fail(new MisconfiguredState("AP Domain is empty for Cisco-like NAS"));
                } else {
                    this.logger.debug("Found AP Domain from GEO_OBJ '{}'@'{}'", nasIp, apDomain);
                    future.complete(apDomain);
                }
                
            }, (throwable) -> {
                this.logger.error("Can't retrieve AP Domain from GEO_OBJ by IP '{}'", throwable, new Object[]{nasIp});
                future.fail(throwable);
            }));
        });
    }
    
    private Future<String> getServiceDomainFromSsidLink(SsidLinkKey ssidLinkKey) {
        return Future.future((future) -> {
            this.ssidLinkMap.getAsync(ssidLinkKey).andThen(new FunctionalExecutionCallback<>((serviceDomain) -> {
                this.logger.debug("Found service domain '{}' for {}", serviceDomain, ssidLinkKey);
                // A missing or blank entry for the key also fails with MisconfiguredState; the
                // debug line above is logged in both cases.
                if (StringUtils.isBlank(serviceDomain)) {
                    future.fail(new MisconfiguredState("Service domain not found for SSID Link: " + ssidLinkKey));
                } else {
                    future.complete(serviceDomain);
                }
                
            }, (throwable) -> {
                this.logger.error("Can't retrieve service domain for '{}'", throwable, new Object[]{ssidLinkKey});
                future.fail(throwable);
            }));
        });
    }
    
    private Future<JsonObject> fillAccountingPacket(JsonObject accounting, String apDomain, String serviceDomain) {
        // The puts modify the caller's object in place, which is the copy made in processUser, and
        // the returned future is already completed.
        return Future.succeededFuture(accounting.put(JsonMsgLabel.ap_domain.name(), apDomain).put(JsonMsgLabel.user_domain.name(), serviceDomain));
    }
    
    private boolean isAcctStartPacketWithUsername(JsonObject json) {
        String username = json.getString(JsonMsgLabel.user_name.name());
        // True only for status 1 with a non-empty user_name; a missing acct_status makes intValue
        // throw.
        return 1 == json.getInteger(JsonMsgLabel.acct_status.name()).intValue() && username != null && !username.isEmpty();
    }
    
    private Future<Message<Object>> sendProcessUserAcct(JsonObject sessionMessage) {
        String command = sessionMessage.getString(JsonMsgLabel.command.name());
        // Routes the message to the session verticle that matches the command; any other command
        // gives a failed future, which stops the chain in processUser.
        if (command.equals(PcrfCommand.startAndAuthUserSession.name())) {
            return Future.future((f) -> {
                this.vertx.eventBus().send("start.and.auth.user.session.verticle", sessionMessage, f);
            });
        } else {
            return command.equals(PcrfCommand.acctUserSession.name()) ? Future.future((f) -> {
                this.vertx.eventBus().send("process.acct.login.user.session.verticle", sessionMessage, f);
            }) : Future.failedFuture("There isn't such authorization");
        }
    }
    
    /**
     * The future completes with the consumer's reply, or fails if there is no handler, a timeout
     * occurs or the reply is a failure.
     */
    private Future<Message<Object>> sendStoreUserAcctInMySQL(JsonObject acctPacket) {
        return Future.future((f) -> {
            this.vertx.eventBus().send("acct.db.store.verticle", acctPacket, f);
        });
    }
    
    private Future<Message<Object>> sendUpdateNonBrasUserQuota(JsonObject sessionMessage) {
        return Future.future((f) -> {
            this.vertx.eventBus().send("acct.update.quota.verticle", sessionMessage, f);
        });
    }
    
    /**
     * Rebuilds the request from the raw datagram and sends an accept signed with the NAS secret. f
     * is handed to sendPacket as its completion handler, so a parse error fails f directly.
     */
    private Future<Integer> sendResponse(DatagramPacket request, NasValue nas) {
        return Future.future((f) -> {
            try {
                RadiusPacket packet = this.parseRadiusPacket(request.data());
                this.sendPacket(packet, this.createAcceptPacket(packet), request.sender(), this.socket, nas.getSecret(), this.logger, f);
            } catch (Exception e) {
                f.fail(e);
            }
            
        });
    }
}
