package org.cyberix.apb;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for APB, the outside station cache of the access points that the periodic tariffs ask
 * over HTTP (ApbClient) to drop a user's sessions. It keeps stations in memory:
 * GET /apb/api/users?radius-domain=&user-name= lists the user's stations, and POST
 * /apb/api/manage/remove-user (a form of ssid, radius-domain, mobility-domain, sta-mac, user-name)
 * removes the matching one (404 if none) and records the removal. Serves on the host and port given
 * (port 0: any free one).
 * Run: ApbServer host port [ssid,radius-domain,mobility-domain,sta-mac,user-name ...], a station an
 * argument.
 */
public class ApbServer implements AutoCloseable {

	private static final String[] FIELDS = {"ssid", "radius-domain", "mobility-domain", "sta-mac", "user-name"};

	private final HttpServer server;
	private final List<Map<String, String>> stations = new CopyOnWriteArrayList<>();
	private final List<Map<String, String>> removals = new CopyOnWriteArrayList<>();

	public ApbServer(String host, int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(host, port), 0);
		server.createContext("/apb/api/users", this::users);
		server.createContext("/apb/api/manage/remove-user", this::removeUser);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		ApbServer apb = new ApbServer(args[0], Integer.parseInt(args[1]));
		for (int i = 2; i < args.length; i++) {
			String[] station = args[i].split(",", -1);
			apb.addStation(station[0], station[1], station[2], station[3], station[4]);
		}
		System.out.println("APB stand-in on " + args[0] + ":" + apb.port() + " with " + (args.length - 2) + " stations");
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** A station associated with an SSID, as the access points would report it. */
	public void addStation(String ssid, String radiusDomain, String mobilityDomain, String staMac, String userName) {
		String[] values = {ssid, radiusDomain, mobilityDomain, staMac, userName};
		Map<String, String> station = new HashMap<>();
		for (int i = 0; i < FIELDS.length; i++) {
			station.put(FIELDS[i], values[i]);
		}
		stations.add(station);
	}

	/** The removed stations, in the order of the requests, by form field name. */
	public List<Map<String, String>> removals() {
		return removals;
	}

	private void users(HttpExchange exchange) throws IOException {
		Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
		JsonArray users = new JsonArray();
		for (Map<String, String> station : stations) {
			if (station.get("radius-domain").equals(query.get("radius-domain"))
					&& station.get("user-name").equals(query.get("user-name"))) {
				users.add(new JsonObject().put("sta-info", new JsonObject()
						.put("sta-mac", station.get("sta-mac"))
						.put("user-name", station.get("user-name"))
						.put("ssid-association", new JsonObject()
								.put("ssid", station.get("ssid"))
								.put("mobilityDomain", station.get("mobility-domain"))
								.put("radiusDomain", station.get("radius-domain")))));
			}
		}
		respond(exchange, 200, new JsonObject().put("users-total", users.size()).put("users", users).encode());
	}

	private void removeUser(HttpExchange exchange) throws IOException {
		if (!"POST".equals(exchange.getRequestMethod())) {
			respond(exchange, 405, "");
			return;
		}
		Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		Map<String, String> station = new HashMap<>();
		for (String field : FIELDS) {
			station.put(field, form.get(field));
		}
		if (stations.remove(station)) {
			removals.add(station);
			respond(exchange, 200, "");
		} else {
			respond(exchange, 404, "");
		}
	}

	private static Map<String, String> parse(String encoded) {
		Map<String, String> values = new HashMap<>();
		if (encoded != null && !encoded.isEmpty()) {
			for (String pair : encoded.split("&")) {
				String[] kv = pair.split("=", 2);
				values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
						kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return values;
	}

	private static void respond(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
