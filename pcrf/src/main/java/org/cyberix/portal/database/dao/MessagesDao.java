package org.cyberix.portal.database.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.cyberix.portal.core.MessageName;
import org.cyberix.portal.core.PortalLanguage;

/**
 * A portal's messages per language, stored in the portal_messages table.
 */
public class MessagesDao {

	private final DataSource dataSource;

	public MessagesDao(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	/**
	 * Returns null when the portal has no such message in that language.
	 */
	public String getMessage(int portalId, PortalLanguage language, MessageName name) {
		try (Connection conn = dataSource.getConnection();
				PreparedStatement stmt = conn.prepareStatement("SELECT `message` FROM `portal_messages` WHERE `portal_id` = ? AND `lang` = ? AND `name` = ?")) {
			stmt.setInt(1, portalId);
			stmt.setString(2, language.name());
			stmt.setString(3, name.name());
			try (ResultSet rs = stmt.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		} catch (SQLException e) {
			throw new IllegalStateException("Cannot read message " + name + " of portal " + portalId, e);
		}
	}
}
