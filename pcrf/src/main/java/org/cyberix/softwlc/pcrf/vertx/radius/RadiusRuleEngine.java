package org.cyberix.softwlc.pcrf.vertx.radius;

import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.core.logging.Logger;
import io.vertx.core.logging.LoggerFactory;

import java.time.Instant;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Function;

import org.cyberix.softwlc.pcrf.common.freeradius.FreeradConst;
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel;
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.macauth.RadiusRuleInter;
import org.jetbrains.annotations.NotNull;

/**
 * Обработка атрибутов профиля радиуса
 */
public class RadiusRuleEngine implements RadiusRuleInter {

    private final Logger logger = LoggerFactory.getLogger(RadiusRuleEngine.class);

    /**
     * test if user can connect and if parameters is ok
     */
    public interface CheckRule {
        /**
         * @return - result of test
         */
        AuthResult test();
    }

    /**
     * this rule work with exceptions while applying one or more rule
     */
    public interface RuleFail {
        /**
         * @param cause - occurred exception while applying
         * @return - result of applying
         */
        AuthResult occur(Throwable cause);
    }

    /**
     * this rule work with expected operator of parameter attribute, compare by hand
     */
    public interface OpRule {
        /**
         * @param expectedOp - value of operator to compare
         * @param match      - if expectedOp == operator return this attr
         * @param dismatch   - else, return this attr
         * @return - result of test
         */
        AuthResult test(String expectedOp, CheckRule match, CheckRule dismatch);
    }

    /**
     * this rule work with expected operator of parameter, compare by hand
     */
    public interface SingleOpRule {
        /**
         * @param expectedOp - value of operator to compare
         * @param match      - if expectedOp == operator return this attr
         * @return result of test
         */
        AuthResult test(String expectedOp, CheckRule match);
    }

    /**
     * this rule work with parameter presence in request
     */
    public interface PresenceRule {
        /**
         * @param key  - parameter name key
         * @param next - if parameter present, return this attr
         * @return - result of test
         */
        AuthResult test(String key, CheckRule next);
    }

    /**
     * this rule work with time difference
     */
    public interface TimestampComparingRule {
        /**
         * @param cmp     - Calculation parameter of timestamp
         * @param okRule  - if time difference true, return this attr
         * @param nopeRule- else, this attr
         * @return - result of test
         */
        AuthResult test(BiPredicate<Long, Long> cmp, CheckRule okRule, CheckRule nopeRule);
    }

    /**
     * this rule compare two attributes from radius profile and request
     */
    public interface RequestValueEqualityRule {
        /**
         * @param requestKey - filter attr from request
         * @param factory    - filter message of this value
         * @param equal      - if attribute is expected
         * @param notEqual   - else
         * @return - result of test
         */
        AuthResult test(String requestKey, Function<String, Object> factory, CheckRule equal, CheckRule notEqual);
    }

    /**
     * this rule compare one attr
     */
    public interface ValueEqualityRule {
        /**
         * @param values    - values to compare
         * @param eq        - if attribute is expected
         * @param different - else
         * @return - result of test
         */
        AuthResult test(Set<Object> values, CheckRule eq, CheckRule different);

        /**
         * shortcut for test
         * @param equal     - if attribute is expected
         * @param different - else
         * @param values    - values to compare
         * @return - result of test
         */
        default AuthResult test(CheckRule equal, CheckRule different, Object... values) {
            return test(new HashSet<>(Arrays.asList(values)), equal, different);
        }
    }

    /**
     * this rule compare by regular expression
     */
    public interface RegexpMatchingRule {
        /**
         * get request, get value from request, convert to other type (return object), match exp. and do actions
         * @param key      - key value
         * @param factory  - convert to other type
         * @param match    - if object value match to regexp
         * @param dismatch - else
         * @return - result of test
         */
        AuthResult test(String key, Function<String, Matching> factory, CheckRule match, CheckRule dismatch);
    }

    /**
     * Attributes are checked in list order. The first result other than contin stops the loop, and
     * an empty list yields contin. Entries without exactly three elements or with a null name are
     * skipped. This logic must stay identical to checkProfileFuture.
     */
    public void checkProfile(List<JsonArray> attrs, JsonObject request, Handler<AsyncResult<AuthResult>> handler) {

        AuthResult r = AuthResult.contin;
        for (JsonArray attr : attrs) {
            if (attr.size() != 3) continue;

            String name = attr.getString(0);
            String op = attr.getString(1);
            String value = attr.getString(2);

            if (name == null)
                continue;

            r = checkAttribute(name, op, value, request);
            if (!AuthResult.contin.equals(r)) break;
        }

        handler.handle(Future.succeededFuture(r));
    }

    @Override
    public void checkProfileFuture(@NotNull List<? extends JsonArray> attrs, @NotNull JsonObject request, @NotNull Future<AuthResult> future) {
        AuthResult r = AuthResult.contin;
        for (JsonArray attr : attrs) {
            if (attr.size() != 3) continue;

            String name = attr.getString(0);
            String op = attr.getString(1);
            String value = attr.getString(2);

            if (name == null)
                continue;

            r = checkAttribute(name, op, value, request);
            if (!AuthResult.contin.equals(r)) break;
        }

        future.complete(r);
    }

    /**
     * Проверка одного атрибута профиля против запроса.
     */
    private AuthResult checkAttribute(String name, String op, String value, JsonObject request) {
        // Used for logging only. For example, name "Cyberix-User-Expires", op "<" and value "100"
        // give Cyberix-User-Expires<"100".
        String attrString = name + op + "\"" + value + "\"";

        RuleFail fail = e -> {
            logger.error("Error while processing attribute {}, request {}", e, new Object[]{attrString, request});
            return AuthResult.fail;
        };


        // An unexpected operator gives fail, not reject, so a malformed profile is told apart from
        // a refused user.
        SingleOpRule singleOpRule = (expectedOp, match) -> {
            if (expectedOp.equals(op)){
                return match.test();
            } else {
                logger.error("Unexpected operator '{}' of attribute '{}' for radius user {}.", op, attrString, request);
                return AuthResult.fail;
            }
        };

        OpRule opRule = (expectedOp, match, dismatch) -> {
                    if (expectedOp.equals(op)) {
                        return match.test();
                    } else {
                        return dismatch.test();
                    }
                };

        // value is epoch seconds compared with now. A non-numeric value gives fail.
        TimestampComparingRule timeComparing  = (cmp, okRule, nopeRule) -> {
                    try {
                        long timestamp = Long.parseLong(value);
                        if (cmp.test(timestamp,  Instant.now().getEpochSecond())){
                            return okRule.test();
                        } else {
                            return nopeRule.test();
                        }
                    } catch (NumberFormatException e) {
                        return fail.occur(e);
                    }
        };

        // Compares the raw profile value as an exact, case-sensitive string.
        ValueEqualityRule valueEquality = (values, eq, neq) -> {
                if (values.stream().anyMatch(v -> v.equals(value))) {
                    return eq.test();
                } else {
                    return neq.test();
                }
            };

        // A missing or null request key always rejects, before any operator is checked.
        PresenceRule presence = (key, next) -> {
            if (request.getValue(key) != null){
                return next.test();
            }
                    logger.info("Reject user because attribute {} is not present in request {} ", name, request);
                    return AuthResult.reject;
        };

        // An unparseable profile value gives fail. An unparseable or absent request value gives
        // the notEqual branch.
        RequestValueEqualityRule requestValueEquality = (requestKey, factory, equal, notEqual) -> {
            try {
                Object storedValue = factory.apply(value);
                try {
                    Object requestValue = factory.apply(request.getString(requestKey));
                    if (storedValue.equals(requestValue)) {
                        return equal.test();
                    } else {
                        return notEqual.test();
                    }
                } catch (Exception e) {
                    return notEqual.test();
                }

            } catch (Exception e) {
                return fail.occur(e);
            }
        };

        // Unlike equality, an unparseable request value gives fail here. An invalid regex in the
        // profile value also gives fail.
        RegexpMatchingRule regexpMatching = (key, factory, match, dismatch) -> {
            String requestString = request.getString(key);
            try {
                Matching requestValue = factory.apply(requestString);
                if (requestValue.matches(value)) {
                    return match.test();
                } else {
                    return dismatch.test();
                }
            } catch (Exception e) {
                return fail.occur(e);
            }
        };

        CheckRule ok = () -> {
                logger.debug("OK check attribute ({}) user of {}", attrString, request);
                return AuthResult.contin;
        };


        CheckRule reject = () -> {
            logger.info("Reject user because of attribute {}, request {} ", attrString, request);
            return AuthResult.reject;
        };

        switch (name) {
            case "Cyberix-User-Deactivated":
                // Rejects only when the value is exactly "true". Any other value passes.
                return singleOpRule.test("==", () -> valueEquality.test(reject, ok,"true"));

            case "Cyberix-User-Expires":
                // Rejects once the stored expiry is in the past. For example, stored 100 with now
                // 200 gives reject.
                return singleOpRule.test("<", () -> timeComparing.test((stored, now) -> stored < now, reject, ok));

            case "Cyberix-User-Deactivation-Expires":
                // Rejects while the deactivation time is still in the future.
                return singleOpRule.test(">", () -> timeComparing.test((stored, now) -> stored > now, reject, ok));

            case "Cyberix-User-Category":
                // Only the bras and voucher_bras categories pass. Every other category rejects.
                return singleOpRule.test("=", () -> valueEquality.test(ok, reject,
                        FreeradConst.UserCategory.bras.name(), FreeradConst.UserCategory.voucher_bras.name()));

            case "Calling-Station-Id":
                // Falls back to user_name when the request has no callingstationid key.
                String calling = request.containsKey(JsonMsgLabel.callingstationid.name())?
                        JsonMsgLabel.callingstationid.name() : JsonMsgLabel.user_name.name();
                // Operator chain: "==" compares MACs, "=~" requires a regex match, "!~" rejects on
                // a match, and any other operator gives fail.
                return presence.test(calling, () -> opRule.test("==", () ->
                                requestValueEquality.test(calling, MacAddress::new, ok, reject),
                        () -> opRule.test("=~", () -> regexpMatching.test(calling, MacAddress::new, ok, reject),
                                () -> singleOpRule.test("!~", () -> regexpMatching.test(calling, MacAddress::new, reject, ok) ))));

            case "Called-Station-Id":
                String called = JsonMsgLabel.calledstationid.name();
                // Supports only "=~" and "!~", matched against the "MAC:SSID" form.
                return presence.test(called, () -> opRule.test("=~",
                        () -> regexpMatching.test(called, CalledStationIDValue::new, ok, reject),
                        () -> singleOpRule.test("!~", () -> regexpMatching.test(called, CalledStationIDValue::new, reject, ok))));

            default:
                // Attribute names not listed here never affect the result.
                return AuthResult.contin;
        }
    }

}
