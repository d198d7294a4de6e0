/*
 * Supplies the SQL Server versions of DbManager's database steps and schema conversion hooks.
 * getConnectionInfoForScripts asks for an administrator login and drops the database name from the
 * connection. createDatabase uses that connection to reach the server and creates the configured
 * database when DB_ID finds none. Start, stop, backup and restore only report a message through
 * notAvailable. Conversion maps MySQL types to Unicode and MAX types, brackets every column name
 * and writes booleans as 0 and 1. It cannot rename columns, so a script that asks for one fails.
 */
package telvabex.catdv.controlpanel.data;

import java.awt.Frame;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import telvabex.catdv.controlpanel.ProgressListener;
import telvabex.common.data.DbConnectionInfo;
import telvabex.util.GridBagHelper;
import telvabex.util.MessageBox;

/**
 * Microsoft SQL Server databases. The schema is installed with an administrator login, which can
 * also create the database; maxId stays a one-row table. Backup, restore, start and stop are left
 * to SQL Server's own tools.
 */
public class DbManager_SqlServer extends DbManager {
	private static final String NOT_AVAILABLE = "Please use the SQL Server management tools for this";


	protected DbManager_SqlServer(Frame parent, DbConnectionInfo dbConnInfo) {
		super(parent, dbConnInfo);
		supportsBackupRestore = false;
		supportsStartStop = false;
	}

	public static void loadDriver() {
		try {
			Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
		}
		catch (Exception ex) {
			System.out.println(ex);
		}
	}

	/** Asks for administrator credentials; the database is left out so that it can be created. Null on cancel. */
	@Override
	protected DbConnectionInfo getConnectionInfoForScripts() {
		// The username is prefilled with "sa"; cancelling the dialog returns null and no script
		// runs with these credentials.
		JTextField usernameField = new JTextField("sa", 16);
		JPasswordField passwordField = new JPasswordField(16);
		JPanel panel = new JPanel();
		GridBagHelper gbh = new GridBagHelper(panel);
		gbh.add(new JLabel("Please enter SQL Server administrator credentials:"), 2, 1);
		gbh.nextRow();
		gbh.add("Username");
		gbh.add(usernameField);
		gbh.nextRow();
		gbh.add("Password");
		gbh.add(passwordField);
		if (JOptionPane.showConfirmDialog(parent, panel, "Update Schema", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) return null;

		// Keeps the rest of the configured connection but puts in the entered account, and clears
		// Database so the login does not depend on a database that may not exist yet.
		DbConnectionInfo info = serverConfig.getDbConnectionInfo();
		info.Database = null;
		info.Username = usernameField.getText();
		info.Password = new String(passwordField.getPassword());
		return info;
	}

	/** Creates the database when it does not exist yet. */
	@Override
	protected void createDatabase(DbConnectionInfo scriptConnection, DbConnectionInfo databaseToCreate) throws SQLException {
		Connection conn = getConnection(scriptConnection);
		try {
			// DB_ID returns NULL for an unknown name, so only a row with a non-null value means
			// the database exists.
			PreparedStatement stmt = conn.prepareStatement("SELECT DB_ID(?)");
			stmt.setString(1, databaseToCreate.Database);
			ResultSet rs = stmt.executeQuery();
			boolean exists = rs.next() && rs.getObject(1) != null;
			stmt.close();
			if (!exists) {
				Statement create = conn.createStatement();
				// Doubling ']' keeps the bracketed name intact, e.g. a]b becomes [a]]b].
				create.execute("CREATE DATABASE " + quote(databaseToCreate.Database.replace("]", "]]")));
				create.close();
			}
		}
		finally {
			conn.close();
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

	@Override
	protected void createMaxIdSequence(PrintStream out) {
		out.println();
		out.println("CREATE TABLE maxId (");
		out.println("    maxId INT NOT NULL");
		out.println(");");
		out.println("INSERT INTO maxId (maxId) VALUES (" + DbManager_H2.FIRST_ID + ");");
	}

	@Override
	protected String getRenameTable(String oldTableName, String newTableName) {
		// Unlike the other rename hooks, this returns a whole statement calling sp_rename.
		return "EXEC sp_rename '" + oldTableName + "', '" + newTableName + "';";
	}

	/** SQL Server renames columns only through sp_rename, which cannot follow ALTER TABLE. */
	@Override
	protected String getRenameColumn(String oldColumnName, String newColumnName) {
		// Any conversion step that renames a column therefore stops with this exception.
		throw new IllegalArgumentException("Renaming column " + oldColumnName + " is not supported in SQL Server scripts");
	}

	@Override
	protected String getColumnDefinition(String tableName, String columnName, String columnType, boolean nullable, String defaultValue,
			String alteration) {
		String type = convertType(columnType);
		// e.g. MODIFY of a nullable name varchar(100) gives ALTER COLUMN [name] NVARCHAR(100)
		// NULL, and any default is dropped.
		if (alteration.startsWith("CHANGE") || alteration.startsWith("MODIFY")) {
			// ALTER COLUMN takes no default
			return "ALTER COLUMN " + quote(columnName) + " " + type + (nullable ? " NULL" : " NOT NULL");
		}
		// Column names are bracketed here whether reserved or not.
		return (alteration.startsWith("ADD") ? "ADD " : "") + quote(columnName) + " " + type
				+ (defaultValue != null ? " DEFAULT " + convertColumnValue(defaultValue) : "") + (nullable ? "" : " NOT NULL");
	}

	private String convertType(String mysqlType) {
		// Upper-cases and drops UNSIGNED, then switches on the name before any '(' so sizes do not
		// affect the match.
		String type = mysqlType.toUpperCase().replace(" UNSIGNED", "");
		String base = type.replaceAll("\\(.*", "");
		switch (base) {
			case "TINYINT": return "SMALLINT"; // SQL Server's TINYINT is unsigned
			case "MEDIUMINT": return "INT";
			// MySQL DOUBLE maps to FLOAT, which is double precision here, and MySQL FLOAT to REAL.
			case "DOUBLE": return "FLOAT";
			case "FLOAT": return "REAL";
			case "VARCHAR": return type.replace("VARCHAR(", "NVARCHAR(");
			// CHAR(n) keeps its size as NCHAR(n).
			case "CHAR": return "N" + type;
			case "TEXT": case "MEDIUMTEXT": case "LONGTEXT": case "TINYTEXT": return "NVARCHAR(MAX)";
			case "BLOB": case "MEDIUMBLOB": case "LONGBLOB": case "TINYBLOB": return "VARBINARY(MAX)";
			case "DATETIME": case "TIMESTAMP": return "DATETIME2";
			default: return type;
		}
	}

	/** Booleans become 0/1; strings become Unicode literals. */
	@Override
	protected String convertColumnValue(String value) {
		if (value.equalsIgnoreCase("TRUE")) return "1";
		if (value.equalsIgnoreCase("FALSE")) return "0";
		String literal = DbManager_H2.convertLiteral(value);
		// Only quoted results get the N prefix: 'abc' becomes N'abc', while numbers and NULL stay
		// as they are.
		return literal.startsWith("'") ? "N" + literal : literal;
	}

	@Override
	protected String getTableType(String tableEngine) {
		return "";
	}

	@Override
	protected String getTableOptions(String tableEngine) {
		return "";
	}

	@Override
	protected String quote(String columnName) {
		return "[" + columnName + "]";
	}
}
