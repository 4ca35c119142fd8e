/*
 * Shell command that takes a user name and a domain as positional arguments and sends them with
 * the checkSimultaneous command to the check.user.limitation.verticle event-bus address. On
 * success it prints the JSON reply in pretty form. On failure it prints the cause's message and
 * ends with exit status 1.
 */
package org.cyberix.softwlc.pcrf.vertx.shell;

import io.vertx.core.cli.annotations.Argument;
import io.vertx.core.cli.annotations.Description;
import io.vertx.core.cli.annotations.Name;
import io.vertx.core.cli.annotations.Summary;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.shell.command.AnnotatedCommand;
import io.vertx.ext.shell.command.CommandProcess;

import org.cyberix.softwlc.pcrf.common.PcrfCommand;
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel;

@Name("sim-use")
@Summary("Get simultaneous session count for user")
public class SimUseCmd extends AnnotatedCommand {

	/**
	 * The CLI setters fill both fields before process runs, and process reads them when it builds
	 * the request.
	 */
	private String user;
	private String domain;

	@Argument(index = 0, argName = "user")
	@Description("Username to check")
	public void setUser(String user) {
		this.user = user;
	}

	@Argument(index = 1, argName = "domain")
	@Description("Domain of the user")
	public void setDomain(String domain) {
		this.domain = domain;
	}

	@Override
	public void process(CommandProcess process) {
		// The reply handler runs asynchronously, so the command stays open until one of its two
		// branches calls end.
		process.vertx().eventBus().send("check.user.limitation.verticle",
				new JsonObject().put(JsonMsgLabel.command.name(), PcrfCommand.checkSimultaneous.name())
						.put(JsonMsgLabel.user_name.name(), user).put(JsonMsgLabel.user_domain.name(), domain),
				r -> {
					if (r.succeeded()) {
						JsonObject reply = (JsonObject) r.result().body();
						process.write(reply.encodePrettily() + "\n");
						process.end();
					} else {
						process.write("Error\n");
						process.write(r.cause().getMessage() + "\n");
						process.end(1);
					}
				});
	}
}
