package org.cyberix.softwlc.hazelcast.radius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.vertx.core.Vertx;
import io.vertx.core.eventbus.ReplyException;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.core.logging.LoggerFactory;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import net.jradius.dictionary.Attr_AcctOutputGigawords;
import net.jradius.dictionary.Attr_AcctOutputOctets;
import net.jradius.dictionary.Attr_AcctSessionId;
import net.jradius.dictionary.Attr_AcctSessionTime;
import net.jradius.dictionary.Attr_AcctStatusType;
import net.jradius.dictionary.Attr_CalledStationId;
import net.jradius.dictionary.Attr_NASIPAddress;
import net.jradius.dictionary.Attr_UserName;
import net.jradius.dictionary.vsa_cisco.Attr_CiscoAVPair;
import net.jradius.dictionary.vsa_cyberix.Attr_CyberixDomain;
import net.jradius.packet.AccountingRequest;
import net.jradius.packet.attribute.AttributeFactory;
import org.cyberix.softwlc.pcrf.common.cisco.CiscoAvPairPrefix;
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode;
import org.cyberix.softwlc.pcrf.vertx.trap.TrapVerticle;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Checks PcrfJsonTools and PcrfErrorCode in three ways: turning a RADIUS accounting packet into
 * message JSON, reading a failed event-bus reply back as a status object, and going from an error
 * status to its AV-pair and back. The jradius dictionary is loaded once before any test, since the
 * packets' attributes are built from it.
 */
public class PcrfJsonToolsTest {
    @BeforeClass
    public static void loadDictionary() {
        // loadAttributeDictionary returns false if the dictionary class cannot be loaded, and the
        // assert then fails the whole class at once.
        assertTrue(AttributeFactory.loadAttributeDictionary("net.jradius.dictionary.AttributeDictionaryImpl"));
    }

    @Test
    public void serviceAccountingStopBecomesTheJsonServiceAcctReads() {
        // a BRAS service accounting Stop, as AcctVerticle hands it to service.acct.verticle
        AccountingRequest acct = new AccountingRequest();
        // In this service accounting packet, User-Name carries the service name ("basic" becomes
        // service_name). The user comes from the Cisco user AV-pair ("alice").
        acct.addAttribute(new Attr_UserName("basic"));
        acct.addAttribute(new Attr_NASIPAddress("127.0.0.1"));
        acct.addAttribute(new Attr_AcctSessionId("s1"));
        acct.addAttribute(new Attr_AcctStatusType(Attr_AcctStatusType.Stop));
        acct.addAttribute(new Attr_AcctSessionTime(100L));
        acct.addAttribute(new Attr_AcctOutputOctets(5L));
        // Gigawords 1 and octets 5 combine into output_octets_64 = 1 * 2^32 + 5 = 4294967301.
        acct.addAttribute(new Attr_AcctOutputGigawords(1L));
        acct.addAttribute(new Attr_CyberixDomain("example.org"));
        // The text after the MAC and its ':' becomes ssid_name "guest".
        acct.addAttribute(new Attr_CalledStationId("AA-BB-CC-DD-EE-FF:guest"));
        acct.addAttribute(new Attr_CiscoAVPair(CiscoAvPairPrefix.command.getMsg("service-auth")));
        acct.addAttribute(new Attr_CiscoAVPair(CiscoAvPairPrefix.user.getMsg("alice")));
        acct.addAttribute(new Attr_CiscoAVPair(CiscoAvPairPrefix.vrf.getMsg("7")));
        // A raw "parent-session-id=p1" pair, with no prefix helper, is read into
        // parent_session_id.
        acct.addAttribute(new Attr_CiscoAVPair("parent-session-id=p1"));

        JsonObject json = PcrfJsonTools.parsePacketToJson(acct, LoggerFactory.getLogger(getClass()));

        assertEquals("service-auth", json.getString("subscriberCommand"));
        assertEquals("basic", json.getString("service_name"));
        assertEquals("alice", json.getString("user_name"));
        assertEquals("example.org", json.getString("user_domain"));
        assertEquals("127.0.0.1", json.getString("nas_ip"));
        assertEquals("s1", json.getString("session"));
        assertEquals("7", json.getString("vrf"));
        assertEquals("p1", json.getString("parent_session_id"));
        assertEquals("guest", json.getString("ssid_name"));
        // Stop is status type 2 and appears as acct_status 2.
        assertEquals(2, (int) json.getInteger("acct_status"));
        assertEquals(100L, (long) json.getLong("session_time"));
        assertEquals((1L << 32) + 5, (long) json.getLong("output_octets_64"));
        // The gigawords go only into the 64-bit total and get no key of their own.
        assertFalse(json.containsKey("Acct-Output-Gigawords"));
        assertTrue(PcrfJsonTools.isBrasPacket(json));
    }

    @Test
    public void failedTrapReplyIsReadBackAsItsStatus() throws Exception {
        // TrapVerticle relays to subnets.verticle; with no consumer there it fails with subnetCheckError
        Vertx vertx = Vertx.vertx();
        // The finally block closes Vertx whether the wait succeeds, times out or an assert fails.
        try {
            CompletableFuture<Throwable> failure = new CompletableFuture<>();
            // The message is sent only in the deploy callback, so TrapVerticle's consumer is
            // registered before it arrives. The reply handler completes the future with the
            // failure cause, which is null if the reply succeeds.
            vertx.deployVerticle(new TrapVerticle(), d -> vertx.eventBus().send("trap.verticle.cmd",
                    new JsonObject().put("command", "trapApExists"), r -> failure.complete(r.cause())));
            // Waits at most ten seconds, so a reply that never comes ends in a TimeoutException
            // instead of a hang.
            Throwable cause = failure.get(10, TimeUnit.SECONDS);

            // The cast expects an event-bus ReplyException whose failure code is the error's
            // numeric code.
            assertEquals(PcrfErrorCode.subnetCheckError.getCode(), ((ReplyException) cause).failureCode());
            // checkJsonMessage turns the failure into a status with code, key, message and args;
            // this error carries no args, so args is empty.
            JsonObject status = PcrfJsonTools.checkJsonMessage(cause);
            assertEquals(PcrfErrorCode.subnetCheckError.getCode(), (int) status.getInteger("code"));
            assertEquals("subnetCheckError", status.getString("key"));
            assertEquals("Subnet check error", status.getString("message"));
            assertEquals(new JsonArray(), status.getJsonArray("args"));

            // For an ordinary exception the status falls back to unknownInternalServerError, with
            // the exception's message appended after ": ".
            JsonObject other = PcrfJsonTools.checkJsonMessage(new Exception("no JSON"));
            assertEquals("unknownInternalServerError", other.getString("key"));
            assertEquals("Unknown internal server error: no JSON", other.getString("message"));
        } finally {
            vertx.close();
        }
    }

    @Test
    public void refusalStatusGivesTheAvPairItIsParsedBackFrom() {
        // CheckUserLimitation refuses; FreeradiusVerticle answers with the AV-pair of the status args
        JsonObject status = PcrfJsonTools.toJsonObject(PcrfErrorCode.limitOfConnectionsForUser, "alice", "example.org", 2);
        assertEquals("Limit of connections for user alice@example.org is reached: 2", status.getString("message"));

        String avPair = PcrfJsonTools.getErrorAvPair(status.getJsonArray("args"), PcrfErrorCode.limitOfConnectionsForUser);
        assertEquals("subscriber:error=simultaneous-use-limit user=alice@example.org limit=2", avPair);
        // parse maps the AV-pair back to its code. It also knows "result=" pairs, and returns null
        // for a command pair that names no status.
        assertEquals(PcrfErrorCode.limitOfConnectionsForUser, PcrfErrorCode.parse(avPair));
        assertEquals(PcrfErrorCode.serviceActivated, PcrfErrorCode.parse("subscriber:result=service-activated"));
        assertNull(PcrfErrorCode.parse("subscriber:command=session-query"));
    }
}
