/*
 * Answers XAuth logon requests that arrive over the event bus as raw RADIUS datagrams on the
 * "ott.verticle" address. Startup opens a shared MySQL client for the xauth table, binds the
 * "mysqlNas" Hazelcast map and registers the consumer. The start future completes once that
 * registration succeeds. For each message, the sender's IP selects a NAS entry. Its shared secret
 * is used both to check the PAP password against the ipsec_pass stored for the User-Name and to
 * sign the Access-Accept or Access-Reject sent back as the reply. Failures reply through
 * PcrfJsonTools with an error code and are counted in the OTT metrics.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle;

import com.hazelcast.core.ExecutionCallback;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;

import io.vertx.core.CompositeFuture;
import io.vertx.core.Future;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonArray;
import io.vertx.core.logging.Logger;
import io.vertx.core.logging.LoggerFactory;
import io.vertx.ext.jdbc.JDBCClient;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.ArrayList;

import net.jradius.client.auth.PAPAuthenticator;
import net.jradius.dictionary.Attr_UserName;
import net.jradius.dictionary.Attr_UserPassword;
import net.jradius.packet.AccessRequest;
import net.jradius.packet.PacketFactory;
import net.jradius.packet.RadiusPacket;
import net.jradius.packet.RadiusResponse;
import net.jradius.packet.attribute.RadiusAttribute;

import org.cyberix.softwlc.hazelcast.common.DbConst;
import org.cyberix.softwlc.hazelcast.mysql.NasValue;
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools;
import org.cyberix.softwlc.pcrf.common.ResponsePack;
import org.cyberix.softwlc.pcrf.common.database.OttDatabase;
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode;
import org.cyberix.softwlc.pcrf.vertx.metrics.OttMetrics;
import org.cyberix.softwlc.pcrf.vertx.metrics.PcrfMeterRegistries;

public class OttVerticle extends RadiusVerticle {
    /**
     * Static, so every instance of this verticle in the class loader reports into one metrics
     * object built on the process-wide registry.
     */
    private static final OttMetrics OTT_METRICS =
        new OttMetrics(PcrfMeterRegistries.INSTANCE.get());

    /**
     * Takes the login as its only parameter. A login with no row yields a null result, which
     * becomes a reject rather than an error.
     */
    public static final String SELECT_IPSEC_PASS_BY_IPSEC_LOGIN = "SELECT ipsec_pass FROM xauth WHERE ipsec_login=?";
    private Logger logger;
    /**
     * Keyed by the NAS source IP in the textual form produced by InetAddress.getHostAddress, so
     * lookups match only entries stored in that same format.
     */
    private IMap<String, NasValue> mysqlNasMap;
    private JDBCClient ottMysqlClient;

    @Override
    public void start(Future<Void> startFuture) throws Exception {
        logger = LoggerFactory.getLogger(OttVerticle.class);

        ottMysqlClient = MySQLClientFactory
                .createShared(vertx, config().getJsonObject("sql.ott", DbConst.OTT_DB_DEFAULT), "sql.ott");

        // Uses the first Hazelcast instance running in this JVM. If none has been started, next()
        // throws NoSuchElementException and start fails.
        HazelcastInstance hazelcast = Hazelcast.getAllHazelcastInstances().iterator().next();
        mysqlNasMap = hazelcast.getMap("mysqlNas");

        // Only one startup step is tracked, but collecting it in a list lets CompositeFuture.all
        // wait on further steps added here.
        ArrayList<Future> futures = new ArrayList<>(1);
        Future<Void> f1 = Future.future();
        futures.add(f1);

        // f1 completes only when the registration has finished, so start does not report success
        // before this address can receive messages.
        vertx.eventBus().consumer("ott.verticle", this::processMessage).completionHandler(e -> {
            if (e.succeeded()) {
                f1.complete();
            } else {
                logger.error("Error while open consumer {}", e.cause(), "ott.verticle");
                f1.fail(e.cause());
            }
        });


        CompositeFuture initFuture = CompositeFuture.all(futures);
        // Passing startFuture as the second argument makes it the target of the composition, and
        // the handler completes or fails it.
        initFuture.compose(event -> {
            if (event.succeeded()) {
                logger.error("Started. Version: {}", getClass().getPackage().getImplementationVersion());
                startFuture.complete();
            } else {
                startFuture.fail(event.cause());
            }
        }, startFuture);
    }

    private void processMessage(Message<DatagramPacket> message) {
        // Counted before any check, so a message that later fails is still counted as received.
        OTT_METRICS.loggonReceived();
        DatagramPacket event = message.body();
        InetAddress address = event.getAddress();

        logger.debug("OTT xauth-loggon from {}", address.getHostAddress());
        // The lookup is asynchronous. Parsing, the database query and the reply all happen in the
        // callback once the NAS entry is known.
        mysqlNasMap.getAsync(address.getHostAddress()).andThen(
            new ExecutionCallback<NasValue>() {
                @Override
                public void onResponse(NasValue nas) {
                    // A NAS that is not in the map has no secret to check the password with.
                    if (nas == null) {
                        onFailure(null);
                        return;
                    }
                    try {
                        // A parse failure, a packet that is not an AccessRequest, or a missing
                        // attribute throws here and lands in the outer catch, which replies with
                        // errorWhileProcessOttXauth.
                        RadiusPacket requestPacket = PacketFactory.parse(event, false);
                        if (!(requestPacket instanceof AccessRequest)) {
                            throw new Exception("Invalid packet type " + requestPacket.getClass().getSimpleName());
                        }
                        logger.debug("OTT xauth-loggon packet {}", requestPacket);

                        AccessRequest accessRequest = (AccessRequest) requestPacket;
                        // instanceof is false for null, so an absent attribute also ends in the
                        // exception below.
                        RadiusAttribute passwordAttribute = accessRequest.getAttributes().get("User-Password");
                        if (!(passwordAttribute instanceof Attr_UserPassword)) {
                            throw new Exception("User-Password not found!");
                        }
                        Attr_UserPassword attrUserPassword = (Attr_UserPassword) passwordAttribute;
                        RadiusAttribute userNameAttribute = accessRequest.getAttributes().get("User-Name");
                        if (!(userNameAttribute instanceof Attr_UserName)) {
                            throw new Exception("User-Name not found!");
                        }
                        Attr_UserName attrUserName = (Attr_UserName) userNameAttribute;
                        String userName = attrUserName.getValue().toString();
                        logger.debug("XAuth loggon '{}'", userName);

                        // The plain User-Name string is the only query parameter.
                        JsonArray sqlParams = new JsonArray().add(userName);
                        ottMysqlClient.querySingleWithParams(SELECT_IPSEC_PASS_BY_IPSEC_LOGIN,
                            sqlParams,
                            jsonArrayAsyncResult -> {
                                // Runs when the query completes, outside the outer try block, so
                                // errors from here on are handled by their own branches.
                                if (!jsonArrayAsyncResult.succeeded()) {
                                    PcrfJsonTools.replyFail(
                                        PcrfErrorCode.mysqlStorageError,
                                        message,
                                        jsonArrayAsyncResult.cause(),
                                        logger,
                                        OttDatabase.xauth.name()
                                    );
                                    OTT_METRICS.loggonError();
                                } else {
                                    RadiusResponse rp;
                                    // There are three reject cases: no row, a null password
                                    // column, or a password mismatch. All three still go through
                                    // packResponse and are replied normally.
                                    if (jsonArrayAsyncResult.result() == null) {
                                        logger.debug("Reject XAuth loggon '{}', no entry at database", userName);
                                        rp = createRejectPacket(requestPacket);
                                    } else {
                                        String password = jsonArrayAsyncResult.result().getString(0);
                                        if (password == null) {
                                            logger.debug("Reject XAuth loggon '{}', no password at database", userName);
                                            rp = createRejectPacket(requestPacket);
                                        } else {
                                            // Checks the hidden User-Password from the packet
                                            // against the stored clear-text password, using the
                                            // request authenticator and the NAS secret as PAP in
                                            // RADIUS defines.
                                            byte[] userPassword = attrUserPassword.getValue().getBytes();
                                            if (PAPAuthenticator.verifyPassword(
                                                userPassword,
                                                requestPacket.getAuthenticator(),
                                                password.getBytes(),
                                                nas.getSecret()
                                            )) {
                                                logger.debug("Accept XAuth loggon '{}'", userName);
                                                rp = createAcceptPacket(requestPacket);
                                            } else {
                                                logger.debug("Reject XAuth loggon '{}', wrong password", userName);
                                                rp = createRejectPacket(requestPacket);
                                            }
                                        }
                                    }
                                    // The User-Name is echoed into both accept and reject
                                    // responses.
                                    rp.addAttribute(attrUserName);

                                    try {

                                        // Builds the wire response with the same NAS secret. An
                                        // exception here is caught below and turned into an error
                                        // reply instead of being lost in the callback.
                                        ResponsePack pack = packResponse(
                                            requestPacket,
                                            rp,
                                            nas.getSecret(),
                                            address.getHostAddress(),
                                            logger
                                    );

                                        // Code 2 is the RADIUS Access-Accept code, so each
                                        // processed logon is counted as accepted or rejected from
                                        // the packet actually built.
                                        OTT_METRICS.loggonProcessed(2 == pack.getCode());
                                        message.reply(pack.getBuffer());
                                    } catch (Exception e) {
                                        PcrfJsonTools.replyFail(
                                            PcrfErrorCode.errorWhileProcessOttXauth,
                                            message,
                                            e,
                                            logger,
                                            e.getMessage()
                                    );
                                        OTT_METRICS.loggonError();
                                    }

                                }
                            }
                        );
                    } catch (Exception e) {
                        PcrfJsonTools.replyFail(
                            PcrfErrorCode.errorWhileProcessOttXauth,
                            message,
                            e,
                            logger,
                            e.getMessage()
                        );
                        OTT_METRICS.loggonError();
                    }
                }

                @Override
                public void onFailure(Throwable e) {
                        // Reached when the asynchronous map lookup itself fails or finds no NAS. The
                        // reply carries the NAS address.
                        PcrfJsonTools.replyFail(
                            PcrfErrorCode.nasSecretNotFound,
                            message,
                            e,
                            logger,
                            address.getHostAddress()
                    );
                        // Counted as an error whether the NAS was missing or the map call itself
                        // failed.
                        OTT_METRICS.loggonError();
                }
            }
        );
    }
}
