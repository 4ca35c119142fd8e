// A stand-in for the EMS northbound service, where the PCRF's generic AP registrar
// (RegistrarClient) registers the APs of unknown option-82 cells and adds NAS MACs to known
// ones. The real service can't be had here. This one answers on 127.0.0.1, keeps every
// registration and update it accepted in memory and lists them on GET.
package org.cyberix.softwlc.stubs.ems;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EmsNbiStandIn {

    private final List<JsonObject> registrations = new CopyOnWriteArrayList<>();
    private final List<JsonObject> updates = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    /**
     * Listens on 127.0.0.1:port (0 picks a free port)
     */
    public EmsNbiStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/ems-nbi/generic-ap/register",
                ex -> record(ex, registrations, "option82", "cell", "nasMac", "ap_domain"));
        server.createContext("/ems-nbi/generic-ap/update", ex -> record(ex, updates, "pid", "nasMac"));
        server.createContext("/ems-nbi/generic-ap", ex -> answer(ex, 200, new JsonObject()
                .put("registered", new JsonArray(registrations)).put("updated", new JsonArray(updates)).encode()));
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public List<JsonObject> registrations() {
        return registrations;
    }

    public List<JsonObject> updates() {
        return updates;
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Keeps a POSTed JSON request that has every field and answers code 0, else code 1
     */
    private void record(HttpExchange ex, List<JsonObject> records, String... fields) throws IOException {
        JsonObject request;
        try {
            request = new JsonObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            answer(ex, 400, "<result><code>1</code><message>not JSON</message></result>");
            return;
        }
        for (String field : fields) {
            if (request.getValue(field) == null) {
                answer(ex, 200, "<result><code>1</code><message>no " + field + "</message></result>");
                return;
            }
        }
        records.add(request);
        answer(ex, 200, "<result><code>0</code></result>");
    }

    private static void answer(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * java -cp <pcrf classpath> org.cyberix.softwlc.stubs.ems.EmsNbiStandIn [port, default 18080]
     */
    public static void main(String[] args) throws IOException {
        EmsNbiStandIn standIn = new EmsNbiStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
        System.out.println("EMS-NBI stand-in on 127.0.0.1:" + standIn.port());
    }
}
