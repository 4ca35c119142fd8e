/*
 * Builds both DAOs over one DataSource and can run a bundled schema script. createTables reads
 * schema.sql from this class's package and executes each statement of it in turn on a single
 * connection.
 */
package org.cyberix.portal.database;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import org.cyberix.portal.database.dao.MessagesDao;
import org.cyberix.portal.database.dao.PropertiesDao;

/**
 * The portal's MySQL database and its DAOs.
 */
public class PortalDatabase {

	private final DataSource dataSource;
	private final PropertiesDao properties;
	private final MessagesDao messages;

	public PortalDatabase(DataSource dataSource) {
		this.dataSource = dataSource;
		this.properties = new PropertiesDao(dataSource);
		this.messages = new MessagesDao(dataSource);
	}

	public PropertiesDao getProperties() {
		return properties;
	}

	public MessagesDao getMessages() {
		return messages;
	}

	/**
	 * Creates the tables of schema.sql that do not exist yet.
	 */
	public void createTables() throws SQLException, IOException {
		String schema;
		try (InputStream in = PortalDatabase.class.getResourceAsStream("schema.sql")) {
			schema = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		try (Connection conn = dataSource.getConnection(); Statement stmt = conn.createStatement()) {
			// Statements are cut at every ';', so the script must not hold a semicolon inside a
			// statement, such as in a string literal.
			for (String query : schema.split(";")) {
				// Skips the empty piece after the last ';' and any whitespace-only pieces.
				if (!query.isBlank()) {
					stmt.execute(query);
				}
			}
		}
	}
}
