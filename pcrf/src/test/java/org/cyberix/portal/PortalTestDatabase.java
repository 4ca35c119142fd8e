/*
 * Builds a throwaway portal database for tests on a local MySQL server. Its name is a prefix plus
 * the current millisecond time; the constructor creates it, points a data source at it and has
 * PortalDatabase create its tables. Tests write settings through set and must call drop when
 * finished, because nothing drops the database on its own.
 */
package org.cyberix.portal;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import com.mysql.cj.jdbc.MysqlDataSource;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.Property;
import org.cyberix.portal.database.PortalDatabase;

/**
 * A portal database of its own on the MariaDB at 127.0.0.1:3306, with the portal's tables.
 */
public class PortalTestDatabase {

	private static final String SERVER = "jdbc:mysql://127.0.0.1:3306/";

	public final String name;
	public final MysqlDataSource dataSource = new MysqlDataSource();
	public final PortalDatabase database;

	public PortalTestDatabase(String prefix) throws Exception {
		// Two instances built with the same prefix in the same millisecond get the same name, and
		// the second CREATE DATABASE fails.
		name = prefix + "_" + System.currentTimeMillis();
		execute(SERVER, "CREATE DATABASE " + name);
		dataSource.setUrl(SERVER + name);
		dataSource.setUser("root");
		database = new PortalDatabase(dataSource);
		database.createTables();
	}

	public void set(Module module, Property<?> property, Object value) throws SQLException {
		try (Connection conn = dataSource.getConnection();
				PreparedStatement stmt = conn.prepareStatement("REPLACE INTO portal_properties VALUES (?, ?, ?)")) {
			stmt.setString(1, module.name());
			stmt.setString(2, property.getName());
			// Every value is stored as text through String.valueOf, so false is stored as "false"
			// and 8081 as "8081".
			stmt.setString(3, String.valueOf(value));
			stmt.executeUpdate();
		}
	}

	public void drop() throws SQLException {
		execute(SERVER, "DROP DATABASE IF EXISTS " + name);
	}

	private static void execute(String url, String sql) throws SQLException {
		// Opens a fresh connection for each statement, logged in as root with an empty password.
		try (Connection conn = DriverManager.getConnection(url, "root", ""); Statement stmt = conn.createStatement()) {
			stmt.execute(sql);
		}
	}
}
