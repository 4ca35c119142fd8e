/*
 * Reads every name/value row of one module into a fresh map and wraps it as Values, so each call
 * queries the database anew.
 */
package org.cyberix.portal.database.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.Values;

/**
 * Module properties, stored as text in the portal_properties table.
 */
public class PropertiesDao {

	private final DataSource dataSource;

	public PropertiesDao(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	public Values getProperties(Module module) {
		Map<String, String> values = new HashMap<>();
		try (Connection conn = dataSource.getConnection();
				PreparedStatement stmt = conn.prepareStatement("SELECT `name`, `value` FROM `portal_properties` WHERE `module` = ?")) {
			stmt.setString(1, module.name());
			try (ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					// If a name appears in several rows the last one read wins; a null value is
					// kept and later reads as the property default.
					values.put(rs.getString(1), rs.getString(2));
				}
			}
		} catch (SQLException e) {
			throw new IllegalStateException("Cannot read the properties of module " + module, e);
		}
		return new Values(values);
	}
}
