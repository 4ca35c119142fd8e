/*
 * Runs the sim-use shell command over a real telnet connection and checks that it prints the
 * simultaneous-use check as JSON. Setup gives alice a Simultaneous-Use limit of 1 (domain stored
 * reversed) plus one accepted session. It then deploys CheckUserLimitationVerticle, starts a shell
 * service on a free port and registers SimUseCmd in the shared registry. The socket then
 * negotiates the session, waits for the prompt, sends the command, and reads and parses the
 * printed object.
 */
package org.cyberix.softwlc.pcrf.vertx.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.vertx.core.DeploymentOptions;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.shell.ShellService;
import io.vertx.ext.shell.ShellServiceOptions;
import io.vertx.ext.shell.command.Command;
import io.vertx.ext.shell.command.CommandRegistry;
import io.vertx.ext.shell.term.TelnetTermOptions;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.cyberix.softwlc.hazelcast.radius.SessionAuthState;
import org.cyberix.softwlc.pcrf.TestCluster;
import org.cyberix.softwlc.pcrf.vertx.metrics.CheckUserLimitationMetrics;
import org.cyberix.softwlc.pcrf.vertx.metrics.PcrfMeterRegistries;
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.open_session_verticle.CheckUserLimitationVerticle;
import org.cyberix.softwlc.pcrf.vertx.web.PcrfRestfulVerticleTest;
import org.junit.Test;

public class SimUseCmdTest {

    /**
     * Reads one byte at a time until the text ends with the marker and fails with the text so far
     * if the stream ends. Each byte is cast straight to char, so this works only for ASCII output.
     */
    private static String readUntil(InputStream in, String end) throws Exception {
        StringBuilder text = new StringBuilder();
        while (!text.toString().endsWith(end)) {
            int c = in.read();
            assertTrue(text.toString(), c >= 0);
            text.append((char) c);
        }
        return text.toString();
    }

    @Test
    public void simUseOverTelnetPrintsTheCheck() throws Exception {
        try (TestCluster cluster = new TestCluster(true)) {
            cluster.script("radius");
            // With a limit of 1 and one accepted session already held, alice is at her limit.
            cluster.sql("INSERT INTO radcheck (username, domain, attribute, value) VALUES ('alice', 'gro.elpmaxe', "
                    + "'Simultaneous-Use', '1')", "INSERT INTO sessions (nas_ip, vrf, session, user_name, user_domain, "
                    + "auth_status) VALUES ('127.0.0.1', '1', 's1', 'alice', 'example.org', "
                    + SessionAuthState.ACCEPTED.getNumber() + ")");
            cluster.deploy(new CheckUserLimitationVerticle(new CheckUserLimitationMetrics(PcrfMeterRegistries.INSTANCE.get())),
                    new DeploymentOptions());
            int port = PcrfRestfulVerticleTest.freePort();
            ShellService service = ShellService.create(cluster.vertx, new ShellServiceOptions()
                    .setTelnetOptions(new TelnetTermOptions().setHost("localhost").setPort(port)));
            // The shell must be listening before the socket connects.
            TestCluster.<Void>await(service::start);
            TestCluster.<Command>await(h -> CommandRegistry.getShared(cluster.vertx)
                    .registerCommand(Command.create(cluster.vertx, SimUseCmd.class), h));

            try (Socket socket = new Socket("localhost", port)) {
                // Bounds each blocking read at 30 s, so a missing reply fails the test instead of
                // hanging it.
                socket.setSoTimeout(30000);
                OutputStream out = socket.getOutputStream();
                // binary both ways (IAC WILL/DO BINARY) opens the session; the line editor needs the
                // window size (IAC WILL NAWS, IAC SB NAWS 80x24 IAC SE)
                out.write(new byte[]{-1, -5, 0, -1, -3, 0, -1, -5, 31, -1, -6, 31, 0, 80, 0, 24, -1, -16});
                // Waits for the prompt, so the command is sent only once the shell is ready.
                readUntil(socket.getInputStream(), "% ");
                out.write("sim-use alice example.org\r".getBytes(StandardCharsets.US_ASCII));
                String text = readUntil(socket.getInputStream(), "}");
                // Anything before the first '{' is echo and prompt, so parsing starts at the
                // brace.
                JsonObject check = new JsonObject(text.substring(text.indexOf("{")));
                assertEquals("limitOfConnectionsForUser", check.getString("key"));
                assertEquals("alice", check.getJsonArray("args").getString(0));
            }
        }
    }
}
