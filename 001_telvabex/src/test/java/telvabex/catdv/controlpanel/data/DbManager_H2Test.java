/*
 * Feeds a small MySQL-dialect script through DbManager_H2.convertScript and runs the result with
 * DbManager.executeScript on a fresh H2 in-memory database. The assertions then read the converted
 * text and query the database, checking tables, indexes, the valueIdx column, constraints and the
 * inserted rows. convertsLiterals checks single-literal rewriting on its own.
 */
package telvabex.catdv.controlpanel.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import telvabex.common.data.DbConnectionInfo;

/**
 * DbManager_H2 turns a MySQL-dialect schema script into H2 SQL, which then runs on H2 in MySQL
 * mode: tables, keys and indexes, the valueIdx column, the maxId table, foreign keys and inserts.
 */
class DbManager_H2Test {

	/**
	 * Each part exercises a conversion case: a MySQL-only #if block, KEY lines inside CREATE
	 * TABLE, a prefix index value(20), an inline REFERENCES, UNSIGNED, ENGINE and CHARSET clauses,
	 * and a literal with backslash-escaped quotes and TRUE.
	 */
	private static final String SCRIPT = String.join("\n",
			"-- test schema",
			"#if MYSQL",
			"CREATE DATABASE IF NOT EXISTS catdv;",
			"USE catdv;",
			"#end",
			"",
			"CREATE TABLE catalog",
			"(",
			"	id INT NOT NULL,",
			"	name VARCHAR(255) NOT NULL,",
			"	readOnly TINYINT(1) DEFAULT 0,",
			"	notes MEDIUMTEXT,",
			"	PRIMARY KEY (id),",
			"	KEY byName (name)",
			") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;",
			"",
			"CREATE TABLE clipField",
			"(",
			"	clipID INT UNSIGNED NOT NULL REFERENCES catalog,",
			"	fieldDefID INT NOT NULL,",
			"	arrayIndex INT DEFAULT 0,",
			"	value MEDIUMTEXT,",
			"	KEY (clipID),",
			"	KEY (fieldDefID, value(20))",
			") ENGINE=InnoDB;",
			"",
			"CREATE TABLE maxId",
			"(",
			"	maxId INT NOT NULL",
			") ENGINE=InnoDB;",
			"",
			"CREATE TABLE version",
			"(",
			"	type VARCHAR(32) NOT NULL,",
			"	version VARCHAR(32) NOT NULL,",
			"	UNIQUE (type)",
			");",
			"",
			"INSERT INTO maxId (maxId) VALUES (1000);",
			"INSERT INTO catalog (id,name,readOnly,notes) VALUES (1,'It\\'s a \"test\"',TRUE,NULL);",
			"INSERT INTO version (type,version) VALUES ('DB Schema','4.54');",
			"");

	@Test
	void convertsAndRunsMySQLScriptOnH2(@TempDir Path dir) throws Exception {
		String url = convertAndRun(dir, "convert");
		String converted = Files.readString(dir.resolve("out.sql"));
		// The prefix index on value(20) comes out as a plain index on the separate valueIdx
		// column.
		assertTrue(converted.contains("CREATE INDEX clipField_fieldDefID_valueIdx_idx ON clipField(fieldDefID,valueIdx);"), converted);
		assertTrue(!converted.contains("USE catdv"), "MySQL-only lines are dropped");

		try (Connection conn = DriverManager.getConnection(url); Statement stmt = conn.createStatement()) {
			assertEquals("4.54", DbManager.getCurrentSchemaVersion(url));

			ResultSet rs = stmt.executeQuery("SELECT id, name, readOnly FROM catalog");
			assertTrue(rs.next());
			assertEquals("It's a \"test\"", rs.getString(2));
			// TRUE inserted into the TINYINT(1) column reads back as 1.
			assertEquals(1, rs.getInt(3));

			// maxId is a one-row table that starts above the seeded ids
			rs = stmt.executeQuery("SELECT maxId FROM maxId");
			assertTrue(rs.next());
			assertEquals(DbManager_H2.FIRST_ID, rs.getInt(1));
			assertTrue(!rs.next());

			// valueIdx follows value, and both indexes exist
			ResultSetMetaData md = stmt.executeQuery("SELECT * FROM clipField").getMetaData();
			// The four declared columns plus the valueIdx column added by the conversion.
			assertEquals(5, md.getColumnCount());
			assertEquals("value", md.getColumnLabel(4));
			assertEquals("valueIdx", md.getColumnLabel(5));
			rs = stmt.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.INDEXES WHERE TABLE_NAME = 'clipField'");
			rs.next();
			assertTrue(rs.getInt(1) >= 2);

			// clipID 1 matches the catalog row inserted by the script, so this row satisfies the
			// foreign key that the next insert breaks.
			stmt.executeUpdate("INSERT INTO clipField (clipID, fieldDefID, value, valueIdx) VALUES (1, 7, 'long value text', 'long value t')");
			// the foreign key to catalog is in force, and version.type is unique
			assertThrows(SQLException.class, () -> stmt.executeUpdate("INSERT INTO clipField (clipID, fieldDefID) VALUES (99, 7)"));
			assertThrows(SQLException.class, () -> stmt.executeUpdate("INSERT INTO version (type, version) VALUES ('DB Schema', 'x')"));
		}
	}

	@Test
	void convertsLiterals() {
		// A backslash-escaped quote becomes a doubled quote, and a double-quoted string becomes
		// single-quoted with its inner escape removed. A quote that is already doubled, a number
		// and NULL pass through unchanged.
		assertEquals("'It''s'", DbManager_H2.convertLiteral("'It\\'s'"));
		assertEquals("'a\"b'", DbManager_H2.convertLiteral("\"a\\\"b\""));
		assertEquals("'x''y'", DbManager_H2.convertLiteral("'x''y'"));
		assertEquals("42", DbManager_H2.convertLiteral("42"));
		assertEquals("NULL", DbManager_H2.convertLiteral("NULL"));
	}

	/** Converts SCRIPT to dir/out.sql and runs it on a new in-memory database; returns its URL. */
	static String convertAndRun(Path dir, String name) throws Exception {
		// Registers the H2 driver before any connection is made from info's URL.
		DbManager_H2.loadDriver();
		DbConnectionInfo info = new DbConnectionInfo(1);
		// With server type 1, the URL is built from Database, so this picks a named in-memory H2
		// database that DB_CLOSE_DELAY=-1 keeps alive between connections.
		info.Database = "mem:" + name + ";DB_CLOSE_DELAY=-1";
		File in = dir.resolve("in.sql").toFile();
		File out = dir.resolve("out.sql").toFile();
		Files.writeString(in.toPath(), SCRIPT);

		// The null first argument is accepted here.
		DbManager_H2 dbManager = new DbManager_H2(null, info);
		// The target server type passed here matches info's type 1.
		dbManager.convertScript(in, out, 1);
		// loadFile reads the converted text back so that executeScript can run it against the URL.
		DbManager.executeScript(info.getUrl(), dbManager.loadFile(out), null);
		return info.getUrl();
	}
}
