/*
 * Installs the real create_catdv.sql on an in-memory H2 database through SchemaInstaller. It then
 * checks the recorded schema version, the seeded rows, the maxId floor and some column counts.
 * These together show the script converts and runs whole.
 */
package telvabex.catdv.controlpanel.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import telvabex.common.data.DbConnectionInfo;

/**
 * create_catdv.sql, converted for H2 by DbManager_H2 and run by DbManager, gives schema 4.54
 * with its required rows.
 */
class CreateSchemaTest {

	@Test
	void installsSchema454WithItsRequiredRows() throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the H2 in-memory database alive after the installer's
		// connections close, so the later connection sees the schema.
		DbConnectionInfo info = new DbConnectionInfo("jdbc:h2:mem:createschema;DB_CLOSE_DELAY=-1");
		SchemaInstaller.install(info);
		assertEquals("4.54", SchemaInstaller.schemaVersion(info));

		try (Connection conn = DriverManager.getConnection(info.getUrl()); Statement stmt = conn.createStatement()) {
			assertEquals("System", single(stmt, "SELECT name FROM c_user WHERE id=0"));
			assertEquals("System", single(stmt, "SELECT name FROM c_group WHERE id=0"));
			assertEquals("Sequence", single(stmt, "SELECT name FROM clipTypes WHERE type=14"));
			assertEquals("clip", single(stmt, "SELECT identifier FROM objectClass WHERE id=2"));
			// The id counter must start at 1000 or above.
			assertTrue(Integer.parseInt(single(stmt, "SELECT maxId FROM maxId")) >= 1000);
			// Without prefix indexes, field tables get a valueIdx column right after value
			ResultSet rs = stmt.executeQuery("SELECT * FROM clipField");
			// JDBC column labels are 1-based, so 5 is the fifth column.
			assertEquals("valueIdx", rs.getMetaData().getColumnLabel(5));
			rs.close();
			assertEquals(17, stmt.executeQuery("SELECT * FROM catalog").getMetaData().getColumnCount());
			assertEquals(43, stmt.executeQuery("SELECT * FROM clip").getMetaData().getColumnCount());
		}
	}

	/**
	 * Returns the first column of the first row, failing with the SQL text as the message when
	 * there is no row.
	 */
	private static String single(Statement stmt, String sql) throws Exception {
		ResultSet rs = stmt.executeQuery(sql);
		assertTrue(rs.next(), sql);
		String value = rs.getString(1);
		rs.close();
		return value;
	}
}
