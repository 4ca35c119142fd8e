/*
 * Creates, over a caller-supplied JDBC connection, a table that stores SMS template variable
 * values for each portal and language.
 */
package org.cyberix.portal.management.database.migration;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Patch for version 1.21
 * 
 */
@Migration(major = 1, minor = 21)
public class MigrationV1_21 {

	/**
	 * Add sms templates variables scheme
	 */
	@Patch(version = 0, description = "Add SMS templates variables scheme")
	public void addSmsTemplatesVariablesScheme(Connection conn)
			throws SQLException {
		// IF NOT EXISTS lets the patch rerun without error, and the composite key allows one value
		// per variable, template, portal and language.
		String query = "\n" +
				"CREATE TABLE IF NOT EXISTS `sms_templates_vars` (\n" +
				"  `template_id` int(11) NOT NULL,\n" +
				"  `portal_id` int(11) NOT NULL,\n" +
				"  `lang` varchar(5) NOT NULL,\n" +
				"  `var_name` varchar(64) NOT NULL,\n" +
				"  `var_value` varchar(255) NOT NULL DEFAULT \"\",\n" +
				"  PRIMARY KEY (template_id, portal_id, lang, var_name),\n" +
				"  FOREIGN KEY (portal_id) REFERENCES portals(id) ON DELETE CASCADE\n" +
				") ENGINE=InnoDB DEFAULT CHARSET=utf8;";
		// The statement is closed even if execute throws, and any SQLException reaches the caller.
		try (Statement stmt = conn.createStatement()) {
			stmt.execute(query);
		}
	}
}
