/*
 * Supplies the Oracle versions of DbManager's database steps and schema conversion hooks. Scripts
 * connect as the configured user, createDatabase only proves that a connection can be opened, and
 * start, stop, backup and restore just report a message through notAvailable. During conversion,
 * MySQL column types are mapped to Oracle types, reserved words among column names are
 * double-quoted, and booleans become 0 and 1. String literals go through
 * DbManager_H2.convertLiteral, and maxId becomes a sequence starting at DbManager_H2.FIRST_ID.
 */
package telvabex.catdv.controlpanel.data;

import java.awt.Frame;
import java.io.PrintStream;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import telvabex.catdv.controlpanel.ProgressListener;
import telvabex.common.data.DbConnectionInfo;
import telvabex.util.MessageBox;

/**
 * Oracle databases. The schema lives in the configured user's own schema, which the DBA creates;
 * maxId is the sequence maxid. Backup, restore, start and stop are left to Oracle's own tools.
 */
public class DbManager_Oracle extends DbManager {
	private static final String NOT_AVAILABLE = "Please use the Oracle administration tools for this";


	/** Oracle reserved words used as column names; the server quotes them the same way. */
	private static final Set<String> RESERVED = new HashSet<String>(Arrays.asList("COMMENT", "FILE", "SIZE", "LEVEL", "MODE", "UID", "USER",
			"ACCESS", "DATE", "NUMBER", "ROW", "ROWS", "SESSION", "START", "ORDER", "GROUP", "OPTION", "RESOURCE", "SHARE", "LONG", "RAW"));

	protected DbManager_Oracle(Frame parent, DbConnectionInfo dbConnInfo) {
		super(parent, dbConnInfo);
		supportsBackupRestore = false;
		supportsStartStop = false;
	}

	public static void loadDriver() {
		try {
			Class.forName("oracle.jdbc.OracleDriver");
		}
		catch (Exception ex) {
			System.out.println(ex);
		}
	}

	/** Tables are created by the configured user, in its own schema. */
	@Override
	protected DbConnectionInfo getConnectionInfoForScripts() {
		return serverConfig.getDbConnectionInfo();
	}

	/** The database and its user are made by the DBA; this only checks that they can be reached. */
	@Override
	protected void createDatabase(DbConnectionInfo scriptConnection, DbConnectionInfo databaseToCreate) throws SQLException {
		try {
			// Any connection failure is rethrown with a message asking for the database and user
			// to be created first, and the original error is kept as the cause.
			getConnection(scriptConnection).close();
		}
		catch (SQLException ex) {
			throw new SQLException("You must create the Oracle database '" + databaseToCreate.Database + "' and user '"
					+ databaseToCreate.Username + "' before installing the schema (" + ex.getMessage() + ")", ex);
		}
	}

	@Override
	public void startDatabaseServer(ProgressListener progressListener) {
		notAvailable(progressListener, "Function not available", NOT_AVAILABLE);
	}

	@Override
	public void stopDatabaseServer(ProgressListener progressListener) {
		notAvailable(progressListener, "Function not available", NOT_AVAILABLE);
	}

	@Override
	public void backupDatabase() {
		notAvailable(null, "Function not available", NOT_AVAILABLE);
	}

	@Override
	public void restoreDatabase() {
		notAvailable(null, "Function not available", NOT_AVAILABLE);
	}

	// ---------------------------------------
	// --- Schema conversion

	@Override
	protected String getConstraintOptions() {
		return "";
	}

	/** maxId is a sequence; ids are taken with maxid.nextval. */
	@Override
	protected void createMaxIdSequence(PrintStream out) {
		out.println();
		// NOCACHE hands out numbers without a preallocated block, and the first nextval is
		// FIRST_ID.
		out.println("CREATE SEQUENCE maxid START WITH " + DbManager_H2.FIRST_ID + " INCREMENT BY 1 NOCACHE;");
	}

	@Override
	protected String getRenameTable(String oldTableName, String newTableName) {
		return "ALTER TABLE " + oldTableName + " RENAME TO " + newTableName + ";";
	}

	@Override
	protected String getRenameColumn(String oldColumnName, String newColumnName) {
		// Only the clause is returned, with reserved names quoted on both sides.
		return "RENAME COLUMN " + quoteIfReserved(oldColumnName) + " TO " + quoteIfReserved(newColumnName);
	}

	@Override
	protected String getColumnDefinition(String tableName, String columnName, String columnType, boolean nullable, String defaultValue,
			String alteration) {
		// ADD stays ADD, and CHANGE or MODIFY become MODIFY; e.g. ADD of size int with default 0,
		// not null gives ADD "size" NUMBER(10) DEFAULT 0 NOT NULL.
		String prefix = alteration.startsWith("ADD") ? "ADD " : alteration.startsWith("CHANGE") || alteration.startsWith("MODIFY") ? "MODIFY " : "";
		return prefix + quoteIfReserved(columnName) + " " + convertType(columnType)
				+ (defaultValue != null ? " DEFAULT " + convertColumnValue(defaultValue) : "") + (nullable ? "" : " NOT NULL");
	}

	private String convertType(String mysqlType) {
		// Upper-cases and drops UNSIGNED, then switches on the name before any '('; e.g. "int(11)
		// unsigned" becomes INT(11) with base INT, giving NUMBER(10).
		String type = mysqlType.toUpperCase().replace(" UNSIGNED", "");
		String base = type.replaceAll("\\(.*", "");
		switch (base) {
			case "TINYINT": return "NUMBER(3)";
			case "SMALLINT": return "NUMBER(5)";
			case "INT": case "INTEGER": case "MEDIUMINT": return "NUMBER(10)";
			case "BIGINT": return "NUMBER(19)";
			case "FLOAT": return "BINARY_FLOAT";
			case "DOUBLE": return "BINARY_DOUBLE";
			// Only VARCHAR keeps its length, counted in characters: VARCHAR(255) gives
			// VARCHAR2(255 CHAR).
			case "VARCHAR": return type.replace("VARCHAR(", "VARCHAR2(").replace(")", " CHAR)");
			case "TEXT": case "MEDIUMTEXT": case "LONGTEXT": case "TINYTEXT": return "CLOB";
			case "BLOB": case "MEDIUMBLOB": case "LONGBLOB": case "TINYBLOB": case "VARBINARY": return "BLOB";
			case "DATETIME": case "TIMESTAMP": return "TIMESTAMP";
			// Unlisted types, such as CHAR(n) or DECIMAL, pass through upper-cased with their
			// sizes.
			default: return type;
		}
	}

	/** Booleans become 0/1; strings are rewritten in standard SQL form. */
	@Override
	protected String convertColumnValue(String value) {
		// Matched case-insensitively, so "true" and "TRUE" both give 1.
		if (value.equalsIgnoreCase("TRUE")) return "1";
		if (value.equalsIgnoreCase("FALSE")) return "0";
		return DbManager_H2.convertLiteral(value);
	}

	@Override
	protected String getTableType(String tableEngine) {
		return "";
	}

	@Override
	protected String getTableOptions(String tableEngine) {
		return "";
	}

	/** Quoted identifiers are case-sensitive in Oracle, so a quoted name keeps its case. */
	@Override
	protected String quote(String columnName) {
		return "\"" + columnName + "\"";
	}

	private String quoteIfReserved(String columnName) {
		// The name is upper-cased before the lookup, so "comment" and "Comment" are both quoted,
		// keeping the case they were written in.
		return RESERVED.contains(columnName.toUpperCase()) ? quote(columnName) : columnName;
	}
}
