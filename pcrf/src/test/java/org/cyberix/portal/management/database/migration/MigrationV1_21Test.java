/*
 * Applies migration V1_21 twice in a row; the test fails if the second run throws. It then checks
 * sms_templates_vars on a fresh database: a row inserted without var_value reads back as an empty
 * string. Deleting the row's portal removes the row too.
 */
package org.cyberix.portal.management.database.migration;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.cyberix.portal.PortalTestDatabase;
import org.junit.Test;

public class MigrationV1_21Test {

	@Test
	public void createsSmsTemplatesVarsAndSecondRunPasses() throws Exception {
		PortalTestDatabase db = new PortalTestDatabase("migration_v1_21_test");
		try (Connection conn = db.dataSource.getConnection(); Statement stmt = conn.createStatement()) {
			MigrationRunner.apply(conn, MigrationV1_21.class);
			MigrationRunner.apply(conn, MigrationV1_21.class);

			// The vars row refers to portal 1, so the portal row has to exist before the insert.
			stmt.execute("INSERT INTO portals (id) VALUES (1)");
			stmt.execute("INSERT INTO sms_templates_vars (template_id, portal_id, lang, var_name) VALUES (1, 1, 'en', 'hotel')");
			try (ResultSet rs = stmt.executeQuery("SELECT var_value FROM sms_templates_vars")) {
				rs.next();
				assertEquals("", rs.getString(1));
			}
			stmt.execute("DELETE FROM portals");
			// A count of zero shows that deleting from portals also deleted the dependent vars
			// row.
			try (ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM sms_templates_vars")) {
				rs.next();
				assertEquals(0, rs.getInt(1));
			}
		} finally {
			db.drop();
		}
	}
}
