/*
 * Runs once against a MariaDB server as root and works through the steps in a fixed order. It
 * creates the database and tables, stores module settings, borrows one client from each of the
 * three pools, switches TED on and reconfigures that pool, then stores, reads back and fills a
 * Russian SMS template before applying one migration. The static dataSource is shared by the set
 * and execute helpers. Its URL is moved to portal_example right after the database is created, so
 * every later step runs there.
 */
package org.cyberix.portal.example;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.time.ZonedDateTime;

import com.mysql.cj.jdbc.MysqlDataSource;
import org.cyberix.mercury.MercuryClient;
import org.cyberix.portal.core.MessageName;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.PortalLanguage;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.Property;
import org.cyberix.portal.core.property.modules.MercuryProperties;
import org.cyberix.portal.core.property.modules.NbiProperties;
import org.cyberix.portal.core.property.modules.TedProperties;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.management.database.migration.MigrationRunner;
import org.cyberix.portal.management.database.migration.MigrationV1_21;
import org.cyberix.portal.object.MessageTemplate;
import org.cyberix.portal.objectpool.ReconfigurablePool;
import org.cyberix.portal.objectpool.mercury.MercuryFactory;
import org.cyberix.portal.objectpool.nbi.NbiClientFactory;
import org.cyberix.portal.objectpool.ted.TedClientFactoryImpl;
import org.cyberix.portal.objectpool.ted.TedPool;
import org.cyberix.radius.nbi.client.RadiusNbiClient;
import org.cyberix.softwlc.ted.client.TedClient;

/**
 * A portal's part: its TED, Mercury and NBI settings in MariaDB, a client from each pool, a pool
 * reconfigured after a change, an SMS template filled and MigrationV1_21 applied. The argument is
 * the MariaDB server's JDBC URL (default jdbc:mysql://127.0.0.1:3306/); the database portal_example
 * is created there.
 */
public class PortalExample {

	/**
	 * Set once in main. set and execute each open a fresh connection from it, so the URL it holds
	 * at call time decides which database they write to.
	 */
	private static MysqlDataSource dataSource;

	public static void main(String[] args) throws Exception {
		// The default ends with a slash because portal_example is appended to it below. A URL
		// passed without one would run the names together, e.g. .../3306portal_example.
		String server = args.length > 0 ? args[0] : "jdbc:mysql://127.0.0.1:3306/";
		dataSource = new MysqlDataSource();
		dataSource.setUrl(server);
		dataSource.setUser("root");
		// Runs while the URL names no database, since portal_example may not exist yet; IF NOT
		// EXISTS lets a second run pass.
		execute("CREATE DATABASE IF NOT EXISTS portal_example");
		// From here on, connections from dataSource open in portal_example.
		dataSource.setUrl(server + "portal_example");
		PortalDatabase database = new PortalDatabase(dataSource);
		// The tables must exist before set writes to portal_properties.
		database.createTables();

		// Port 0 lets the system pick a free loopback port, read back with getLocalPort. Nothing
		// calls accept, so incoming connections wait in the backlog of 10. The socket closes at
		// the end of the block, after all three pools are closed.
		try (ServerSocket mercury = new ServerSocket(0, 10, InetAddress.getLoopbackAddress())) {
			set(Module.TED, TedProperties.ENABLED, "false");
			set(Module.MERCURY, MercuryProperties.HOST, "127.0.0.1");
			set(Module.MERCURY, MercuryProperties.PORT, String.valueOf(mercury.getLocalPort()));
			set(Module.NBI, NbiProperties.HOST, "127.0.0.1");

			// The properties above are written before any pool is built. TED starts disabled so
			// the client class printed next can be compared with the one printed after enabling
			// it.
			TedPool tedPool = new TedPool(new TedClientFactoryImpl(database), database);
			// Mercury and NBI use the same generic pool type, told apart by their factory and
			// Module key.
			ReconfigurablePool<MercuryClient> mercuryPool = new ReconfigurablePool<>(new MercuryFactory(database), database, Module.MERCURY);
			ReconfigurablePool<RadiusNbiClient> nbiPool = new ReconfigurablePool<>(new NbiClientFactory(database), database, Module.NBI);

			// Each client is handed back with returnObject right after its line is printed.
			TedClient ted = tedPool.borrowObject();
			System.out.println("TED client: " + ted.getClass().getSimpleName());
			tedPool.returnObject(ted);
			MercuryClient mercuryClient = mercuryPool.borrowObject();
			System.out.println("Mercury client connected to port " + mercury.getLocalPort());
			mercuryPool.returnObject(mercuryClient);
			RadiusNbiClient nbi = nbiPool.borrowObject();
			System.out.println("NBI client: " + nbi.getWsdlLocation() + " as " + nbi.getLogin());
			nbiPool.returnObject(nbi);

			set(Module.TED, TedProperties.ENABLED, "true");
			// ENABLED is rewritten first, so reconfigure runs against the new value.
			tedPool.reconfigure();
			ted = tedPool.borrowObject();
			System.out.println("TED client after enabling TED: " + ted.getClass().getSimpleName());
			// This last TED client is invalidated instead of returned, just before the pools are
			// closed.
			tedPool.invalidateObject(ted);
			tedPool.close();
			mercuryPool.close();
			nbiPool.close();
		}

		// IGNORE keeps a rerun from failing when portal 1 already exists.
		execute("INSERT IGNORE INTO portals (id) VALUES (1)");
		// The four %...% placeholders in this text are the ones the setters below fill: password,
		// lastdate, ssid and auth-url.
		execute("REPLACE INTO portal_messages VALUES (1, 'RUSSIAN', 'SMS_TEMPLATE', 'Пароль %password% до %lastdate%, сеть %ssid%, вход %auth-url%')");
		Portal portal = new Portal(1);
		// Read back through the database layer with the same portal id, language and message name
		// that were just written.
		String template = database.getMessages().getMessage(portal.getId(), PortalLanguage.RUSSIAN, MessageName.SMS_TEMPLATE);
		System.out.println("Template has the auth URL: " + MessageTemplate.containsAuthUrl(portal, database.getMessages(), PortalLanguage.RUSSIAN, ""));
		// The setters return the template, so they chain; format comes last, after every
		// placeholder has been given a value.
		System.out.println("SMS: " + new MessageTemplate(template, PortalLanguage.RUSSIAN).setPassword("4321")
				.setLastDate(ZonedDateTime.now()).setSsid("Hotel guests, floors 1 to 9, free Wi-Fi", true)
				.setAuthUrl("http://127.0.0.1/login").format());

		try (Connection conn = dataSource.getConnection()) {
			// Uses its own connection to portal_example, after the tables above were created.
			MigrationRunner.apply(conn, MigrationV1_21.class);
		}
		System.out.println("MigrationV1_21 applied: sms_templates_vars is in portal_example");
	}

	/**
	 * One REPLACE per call: the enum constant's name is the module column, the property's name the
	 * key, and the value goes in as text.
	 */
	private static void set(Module module, Property<?> property, String value) throws Exception {
		try (Connection conn = dataSource.getConnection();
				PreparedStatement stmt = conn.prepareStatement("REPLACE INTO portal_properties VALUES (?, ?, ?)")) {
			stmt.setString(1, module.name());
			stmt.setString(2, property.getName());
			stmt.setString(3, value);
			stmt.executeUpdate();
		}
	}

	/**
	 * Runs the SQL exactly as given, with no parameters; main passes it only fixed strings.
	 */
	private static void execute(String sql) throws Exception {
		try (Connection conn = dataSource.getConnection(); Statement stmt = conn.createStatement()) {
			stmt.execute(sql);
		}
	}
}
