/*
 * Checks RadiusRuleEngine.checkProfileFuture one rule at a time against a fixed request. Each
 * known attribute is tested with one value and operator that passes (contin) and one that refuses
 * (reject). A second test covers rules the engine cannot evaluate, which give fail.
 */
package org.cyberix.softwlc.pcrf.vertx.radius;

import static org.junit.Assert.assertEquals;

import io.vertx.core.Future;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.time.Instant;
import java.util.Collections;

import org.junit.Test;

/**
 * The check rules MAC auth rests on: each attribute the engine knows, passing and refusing.
 */
public class RadiusRuleEngineTest {
    /**
     * The Calling-Station-Id rules below are written in upper-case dash form, so the passing cases
     * rely on the engine matching that form against this lower-case colon form.
     */
    private static final JsonObject REQUEST = new JsonObject()
            .put("callingstationid", "aa:bb:cc:dd:ee:01").put("calledstationid", "11-22-33-44-55-66:guest");
    /**
     * Taken once when the class loads; the ±600-second margins keep the expiry cases clear of any
     * clock drift during the run.
     */
    private static final long NOW = Instant.now().getEpochSecond();

    @Test
    public void rulesPassOrRejectAsTheirValueAndOperatorSay() {
        assertEquals(AuthResult.contin, check("Cyberix-User-Deactivated", "==", "false"));
        assertEquals(AuthResult.reject, check("Cyberix-User-Deactivated", "==", "true"));
        // With "<", Expires passes while now is before the value (NOW+600) and refuses once the
        // value is past (NOW-600).
        assertEquals(AuthResult.contin, check("Cyberix-User-Expires", "<", String.valueOf(NOW + 600)));
        assertEquals(AuthResult.reject, check("Cyberix-User-Expires", "<", String.valueOf(NOW - 600)));
        // With ">", Deactivation-Expires refuses while the value is still ahead of now and passes
        // once it has passed.
        assertEquals(AuthResult.reject, check("Cyberix-User-Deactivation-Expires", ">", String.valueOf(NOW + 600)));
        assertEquals(AuthResult.contin, check("Cyberix-User-Deactivation-Expires", ">", String.valueOf(NOW - 600)));
        assertEquals(AuthResult.contin, check("Cyberix-User-Category", "=", "voucher_bras"));
        assertEquals(AuthResult.reject, check("Cyberix-User-Category", "=", "voucher"));
        assertEquals(AuthResult.contin, check("Calling-Station-Id", "==", "AA-BB-CC-DD-EE-01"));
        assertEquals(AuthResult.reject, check("Calling-Station-Id", "==", "AA-BB-CC-DD-EE-02"));
        assertEquals(AuthResult.contin, check("Calling-Station-Id", "=~", "AA-BB-.*"));
        assertEquals(AuthResult.reject, check("Calling-Station-Id", "!~", "AA-BB-.*"));
        assertEquals(AuthResult.contin, check("Called-Station-Id", "=~", ".*:guest"));
        assertEquals(AuthResult.reject, check("Called-Station-Id", "!~", ".*:guest"));
    }

    @Test
    public void malformedRulesFail() {
        // "=" instead of "==" on Deactivated, a non-numeric expiry, and the unbalanced regex "("
        // all give fail rather than reject.
        assertEquals(AuthResult.fail, check("Cyberix-User-Deactivated", "=", "true"));
        assertEquals(AuthResult.fail, check("Cyberix-User-Expires", "<", "soon"));
        assertEquals(AuthResult.fail, check("Calling-Station-Id", "=~", "("));
    }

    private static AuthResult check(String attribute, String op, String value) {
        // result() is read straight after the call without waiting, so the engine must complete
        // the future synchronously here; otherwise check returns null.
        Future<AuthResult> result = Future.future();
        new RadiusRuleEngine().checkProfileFuture(
                Collections.singletonList(new JsonArray().add(attribute).add(op).add(value)), REQUEST, result);
        return result.result();
    }
}
