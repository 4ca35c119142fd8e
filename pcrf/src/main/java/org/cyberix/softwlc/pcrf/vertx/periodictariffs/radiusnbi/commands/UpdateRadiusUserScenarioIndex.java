/*
 * Sets a Radius user's portal scenario index through the NBI port for messages whose "command" is
 * "updateRadiusUserScenarioIndex". buildMessage produces exactly the body that messageMatches
 * accepts and handleMessage reads: username, user_domain and state, where state becomes the index.
 */
package org.cyberix.softwlc.pcrf.vertx.periodictariffs.radiusnbi.commands;

import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.json.JsonObject;
import io.vertx.core.logging.Logger;
import io.vertx.core.logging.LoggerFactory;

import org.cyberix.radius.nbi.RadiusNbiServicePortType;
import org.cyberix.radius.nbi.object.response.xsd.NbiCodeRadiusUserItemSingleResponse;
import org.cyberix.radius.nbi.object.response.xsd.NbiNameDomain;

public class UpdateRadiusUserScenarioIndex implements NbiCommand<Void> {
    protected Logger logger = LoggerFactory.getLogger(getClass());

    private static final String VALUE_COMMAND = "updateRadiusUserScenarioIndex";

    private static final String KEY_USERNAME = "username";
    private static final String KEY_USERDOMAIN = "user_domain";
    private static final String KEY_STATE = "state";

    public static JsonObject buildMessage (String username, String userDomain, Integer state) {
        JsonObject command = new JsonObject();
        command
                .put(KEY_COMMAND, VALUE_COMMAND)
                .put(KEY_USERNAME, username)
                .put(KEY_USERDOMAIN, userDomain)
                .put(KEY_STATE, state);

        return command;
    }

    @Override
    public boolean messageMatches(JsonObject messageBody) {
        // RadiusNbiVerticle calls this to pick the command for a message; the key check keeps an
        // absent "command" from reaching equals.
        return  messageBody.containsKey(KEY_COMMAND) &&
                messageBody.getString(KEY_COMMAND).equals(VALUE_COMMAND);
    }

    @Override
    public void handleMessage(RadiusNbiServicePortType api, JsonObject input, Handler<AsyncResult<Void>> handler) {
        NbiNameDomain userAndDomain = new NbiNameDomain();
        userAndDomain.setName(input.getString(KEY_USERNAME));
        userAndDomain.setDomain(input.getString(KEY_USERDOMAIN));
        Integer index = input.getInteger(KEY_STATE);

        logger.debug("Update RadiusUserScenarioIndex {}", input);

        NbiCodeRadiusUserItemSingleResponse response;
        // The port call runs on the calling thread, so the handler is completed before
        // handleMessage returns.
        try {
            response = api.updateRadiusUserPortalScenarioIndex(userAndDomain, index);
            // A null response and a non-zero code are both reported as failures that carry the
            // encoded input; only code 0 counts as success.
            if (response == null) {
                handler.handle(Future.failedFuture("updateRadiusUserScenarioIndex : response is null. Input: " + input.encode()));
                return ;
            }
            if (response.getCode() != 0) {
                handler.handle(Future.failedFuture("updateRadiusUserScenarioIndex: code : " + response.getCode() + "; details :" + response.getDetail() + "; input : " + input.encode()));
                return ;
            }

            handler.handle(Future.succeededFuture());
        }
        catch (Exception e) {
            // Any exception from the port call is passed on as the failure cause.
            handler.handle(Future.failedFuture(e));
        }
    }
}
