/*
 * Boots the whole server once for the class and checks that it answers over RADIUS and HTTP. start
 * creates an empty pcrf database and a hosts database filled from the stub scripts, points the
 * sample config at them, writes it to a temp file and starts Mongo, all before PcrfServer.main
 * reads that file. It then polls the REST port for up to 180 s, and stop tears everything down in
 * reverse order.
 */
package org.cyberix.softwlc.pcrf.server;

import com.hazelcast.core.Hazelcast;
import de.bwaldvogel.mongo.MongoServer;
import io.vertx.core.json.JsonObject;
import net.jradius.packet.AccessRequest;
import net.jradius.packet.AccessResponse;
import net.jradius.packet.AccountingRequest;
import net.jradius.packet.AccountingResponse;
import net.jradius.packet.PacketFactory;
import net.jradius.packet.RadiusFormat;
import net.jradius.packet.RadiusPacket;
import net.jradius.packet.attribute.AttributeFactory;
import org.cyberix.mongo.MongoLauncher;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The program started from PcrfServer.main with the sample configuration, its databases renamed to
 * ones of this test: every verticle deploys, and RADIUS authentication, accounting and REST answer.
 */
public class PcrfServerTest {
    private static final String SERVER = "jdbc:mysql://127.0.0.1:3306/";
    private static final String SECRET = "testing123";
    /**
     * The millisecond suffix keeps database names apart between runs that share one MySQL server.
     */
    private static final String PCRF_DB = "start_pcrf_" + System.currentTimeMillis();
    private static final String HOSTS_DB = "start_hosts_" + System.currentTimeMillis();
    private static MongoServer mongo;
    private static JsonObject config;

    @BeforeClass
    public static void start() throws Exception {
        sql(SERVER, "CREATE DATABASE " + PCRF_DB, "CREATE DATABASE " + HOSTS_DB);
        for (String file : new String[]{"ems", "radius", "wireless", "ott"}) {
            String text = new String(Files.readAllBytes(Paths.get("../stubs/sql/" + file + ".sql")));
            // Lines starting with -- are removed before the text is split on ';'; sql() skips the
            // blank pieces the split leaves.
            sql(SERVER + HOSTS_DB, text.replaceAll("(?m)^--.*$", "").split(";"));
        }
        // Registers this host as a NAS with SECRET, the same secret exchange() packs its requests
        // with.
        sql(SERVER + HOSTS_DB, "INSERT INTO CYBERIX_OBJ_NAS VALUES ('127.0.0.1', 'nas.root', '" + SECRET + "', 'WEP')");
        config = new JsonObject(new String(Files.readAllBytes(Paths.get("../config/cyberix-pcrf.json"))));
        // Only sql.pcrf goes to the pcrf database; the other sections share the hosts database.
        for (String db : new String[]{"sql.pcrf", "sql.ems", "radius", "sql.wireless", "sql.ott"}) {
            config.getJsonObject(db).put("url", SERVER + (db.equals("sql.pcrf") ? PCRF_DB : HOSTS_DB));
        }
        config.put("aaa.timeout", 1);
        File file = File.createTempFile("pcrf", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), config.encode().getBytes());
        mongo = MongoLauncher.start(config);

        PcrfServer.main(new String[]{file.getPath()});
        // The loop ends silently on timeout; a server that never came up is then reported by the
        // first assertion of the test.
        long deadline = System.currentTimeMillis() + 180_000;
        while (System.currentTimeMillis() < deadline && !restAnswers()) {
            Thread.sleep(1000);
        }
    }

    @AfterClass
    public static void stop() throws Exception {
        // shutdownAll also stops the Hazelcast members that main started, which the test holds no
        // reference to.
        Hazelcast.shutdownAll();
        mongo.shutdown();
        sql(SERVER, "DROP DATABASE " + PCRF_DB, "DROP DATABASE " + HOSTS_DB);
    }

    @Test
    public void radiusAndRestAnswer() throws Exception {
        assertTrue("the REST index answers", restAnswers());

        AccessRequest auth = new AccessRequest();
        auth.setAuthenticator(new byte[16]);
        auth.addAttribute(AttributeFactory.newAttribute("User-Name", "bob", "="));
        auth.addAttribute(AttributeFactory.newAttribute("NAS-IP-Address", "127.0.0.1", "="));
        // instanceof also accepts any subclass of AccessResponse, so this checks the kind of
        // reply, not one specific answer.
        assertTrue(exchange(auth, config.getInteger("auth.port")) instanceof AccessResponse);

        AccountingRequest acct = new AccountingRequest();
        acct.addAttribute(AttributeFactory.newAttribute("Acct-Status-Type", "Start", "="));
        acct.addAttribute(AttributeFactory.newAttribute("User-Name", "bob", "="));
        acct.addAttribute(AttributeFactory.newAttribute("Acct-Session-Id", "start-1", "="));
        acct.addAttribute(AttributeFactory.newAttribute("NAS-IP-Address", "127.0.0.1", "="));
        acct.addAttribute(AttributeFactory.newAttribute("Calling-Station-Id", "aa-bb-cc-dd-ee-01", "="));
        acct.addAttribute(AttributeFactory.newAttribute("Cisco-AVPair", "subscriber:user_domain=example.org", "="));
        // An exact class comparison: only a plain AccountingResponse passes.
        assertEquals(AccountingResponse.class,
                exchange(acct, config.getJsonArray("acct.ports").getInteger(0)).getClass());
    }

    /**
     * Any failure, such as a refused connection while the server starts, counts as not ready.
     */
    private static boolean restAnswers() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:"
                    + config.getInteger("web.monitoring.port") + "/").openConnection();
            return connection.getResponseCode() == 200;
        } catch (Exception e) {
            return false;
        }
    }

    private static RadiusPacket exchange(RadiusPacket request, int port) throws Exception {
        ByteBuffer buffer = ByteBuffer.allocate(4096);
        request.setIdentifier(7);
        // Packs the request with SECRET into the buffer, leaving its position at the packet
        // length, which is how many bytes get sent.
        RadiusFormat.getInstance().packPacket(request, SECRET, buffer, true);
        try (DatagramSocket socket = new DatagramSocket()) {
            // A missing reply fails the call after 20 s instead of blocking forever.
            socket.setSoTimeout(20_000);
            socket.send(new DatagramPacket(buffer.array(), buffer.position(), InetAddress.getByName("127.0.0.1"), port));
            DatagramPacket reply = new DatagramPacket(new byte[4096], 4096);
            socket.receive(reply);
            // Only the received length is parsed, not the whole 4096-byte buffer.
            return PacketFactory.parseUDP(ByteBuffer.wrap(reply.getData(), 0, reply.getLength()), false);
        }
    }

    private static void sql(String url, String... statements) throws Exception {
        try (Connection connection = DriverManager.getConnection(url, "root", ""); Statement statement = connection.createStatement()) {
            for (String sql : statements) {
                if (!sql.isBlank()) {
                    statement.execute(sql);
                }
            }
        }
    }
}
