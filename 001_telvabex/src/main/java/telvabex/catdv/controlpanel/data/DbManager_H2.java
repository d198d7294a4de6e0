/*
 * Supplies the H2 versions of DbManager's database steps and of the SQL text written while
 * converting the MySQL-style schema. Scripts connect with the configured account, creating the
 * database means making its folder and opening a connection, and start and stop only report a
 * message through notAvailable. Backup and restore each pick a file in a FileDialog and run one
 * SQL command on it in a Task thread. Backup holds the shared backupRunning permit until its
 * message is shown. The conversion hooks keep column types, rewrite literals with convertLiteral,
 * which the Oracle and SQL Server managers reuse, and quote names with double quotes.
 */
package telvabex.catdv.controlpanel.data;

import java.awt.FileDialog;
import java.awt.Frame;
import java.io.File;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;

import telvabex.catdv.controlpanel.ProcessUtils;
import telvabex.catdv.controlpanel.ProgressListener;
import telvabex.catdv.controlpanel.logic.StatusMonitor;
import telvabex.common.data.DbConnectionInfo;
import telvabex.util.MessageBox;
import telvabex.util.Platform;
import telvabex.util.Task;
import telvabex.util.Util;

/**
 * The built-in H2 database. It runs in MySQL mode, so most column types pass through unchanged.
 * maxId stays a one-row table. Backup and restore use H2's SCRIPT and RUNSCRIPT commands.
 */
public class DbManager_H2 extends DbManager {
	private static final String NOT_AVAILABLE = "The built-in database starts and stops with CatDV Server";

	/** First id handed out by maxId; the schema script's seed rows use lower ids. */
	public static final int FIRST_ID = 1000;

	protected DbManager_H2(Frame parent, DbConnectionInfo dbConnInfo) {
		super(parent, dbConnInfo);
		supportsBackupRestore = true;
		supportsStartStop = false;
	}

	public static void loadDriver() {
		try {
			Class.forName("org.h2.Driver");
		}
		catch (Exception ex) {
			System.out.println(ex);
		}
	}

	/** The database file is opened with the configured account; no administrator is needed. */
	@Override
	protected DbConnectionInfo getConnectionInfoForScripts() {
		return serverConfig.getDbConnectionInfo();
	}

	/**
	 * Connecting creates the database file, so only its folder has to exist. On macOS a folder
	 * that needs administrator rights is made through an authorised mkdir.
	 */
	@Override
	protected void createDatabase(DbConnectionInfo scriptConnection, DbConnectionInfo databaseToCreate) throws SQLException {
		// An in-memory database has no file or folder, so nothing is created.
		if (databaseToCreate.Database.startsWith("mem:")) return;
		File dir = new File(databaseToCreate.Database).getAbsoluteFile().getParentFile();
		// mkdirs is tried first; the authorised mkdir runs only on macOS and only when mkdirs
		// fails, and the check below decides whether either worked.
		if (dir != null && !dir.isDirectory() && !dir.mkdirs() && Platform.isMacOS()) {
			ProcessUtils.authExec(new String[] { "/bin/mkdir", "-p", dir.getPath() }, parent);
		}
		if (dir != null && !dir.isDirectory()) {
			throw new SQLException("Failed to create the database folder " + dir);
		}
		// Opening and closing a connection is what makes H2 create the database file in that
		// folder.
		getConnection(scriptConnection).close();
	}

	@Override
	public void startDatabaseServer(ProgressListener progressListener) {
		notAvailable(progressListener, "Error", NOT_AVAILABLE);
	}

	@Override
	public void stopDatabaseServer(ProgressListener progressListener) {
		notAvailable(progressListener, "Error", NOT_AVAILABLE);
	}

	/** Writes the whole database as an SQL script to a file the user chooses. */
	@Override
	public void backupDatabase() {
		FileDialog dlg = new FileDialog(parent, "Choose backup file", FileDialog.SAVE);
		// Suggests a name built from the current date in yyyy-MM-dd form.
		dlg.setFile("backup-" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".sql");
		Util.showDialog(parent, dlg);
		// A cancelled dialog leaves the file null, so nothing runs and the permit is never taken.
		if (dlg.getFile() == null) return;
		final File destfile = new File(dlg.getDirectory(), dlg.getFile());
		final String url = serverConfig.getDbConnectionInfo().getUrl();

		// Taken before the task starts and released in its showMessage override, so the permit is
		// held for the whole export.
		backupRunning.acquireUninterruptibly();
		new Task("Export Database", "Saving to " + destfile + "...") {
			@Override
			public String perform() throws Exception {
				runFileCommand(url, "SCRIPT TO ?", destfile);
				logAction(1, "Backup performed", destfile.getPath(), 0);
				// Size in MB rounded down to one decimal: e.g. 15,728,640 bytes gives 10 *
				// 15728640 / 1024 / 1024 = 150, and 150 / 10.0f = 15.0.
				return "Backup completed (file size = " + (10L * destfile.length() / 1024 / 1024 / 10.0f) + " MB)";
			}

			@Override
			protected void showMessage(Frame parent, String message) {
				backupRunning.release();
				super.showMessage(parent, message);
			}
		}.performInThread(parent);
	}

	/** Replaces every table with the contents of a backup script; the server must be stopped. */
	@Override
	public void restoreDatabase() {
		if (!MessageBox.askOKCancel(parent, "Import Database", "WARNING: This command will DELETE everything in the current database\n"
				+ "and load a backup file in its place.\n\nAre you SURE you want to continue?")) return;

		// Any server status other than 3 stops the restore here, before a file is chosen.
		if (StatusMonitor.getInstance().getServerStatus(false, false).status != 3) {
			MessageBox.showMessage(parent, "Import Database", "You must stop the CatDV Server before proceeding!");
			return;
		}

		FileDialog dlg = new FileDialog(parent, "Choose backup file", FileDialog.LOAD);
		Util.showDialog(parent, dlg);
		if (dlg.getFile() == null) return;
		final File sqlfile = new File(dlg.getDirectory(), dlg.getFile());
		final String url = serverConfig.getDbConnectionInfo().getUrl();

		new Task("Import Database", "Loading from " + sqlfile + "...") {
			@Override
			public String perform() throws Exception {
				// Every object is dropped before the script runs, so the database ends up holding
				// only what the backup defines.
				runFileCommand(url, "DROP ALL OBJECTS; RUNSCRIPT FROM ?", sqlfile);
				return "Database restored";
			}
		}.performInThread(parent);
	}

	/** Runs the statements; the last one takes the file path as its parameter. */
	private static void runFileCommand(String url, String sql, File file) throws SQLException {
		Connection conn = DriverManager.getConnection(url);
		try {
			// Splits on "; " only: "DROP ALL OBJECTS; RUNSCRIPT FROM ?" runs the drop as a plain
			// statement and then RUNSCRIPT with the path bound to its one parameter, while "SCRIPT
			// TO ?" skips the loop.
			String[] statements = sql.split("; ");
			Statement stmt = conn.createStatement();
			for (int i = 0; i < statements.length - 1; i++) {
				stmt.execute(statements[i]);
			}
			stmt.close();
			PreparedStatement fileStmt = conn.prepareStatement(statements[statements.length - 1]);
			fileStmt.setString(1, file.getPath());
			fileStmt.execute();
			fileStmt.close();
		}
		finally {
			// The connection is closed whatever the statements throw.
			conn.close();
		}
	}

	// ---------------------------------------
	// --- Schema conversion

	/** Foreign keys use H2's default actions: rows are refused while others refer to them. */
	@Override
	protected String getConstraintOptions() {
		return "";
	}

	@Override
	protected void createMaxIdSequence(PrintStream out) {
		out.println();
		// getTableType(null) gives CACHED, so maxId is a disk table seeded with a single row
		// holding FIRST_ID.
		out.println("CREATE " + getTableType(null) + " TABLE maxId (");
		out.println("    maxId INT NOT NULL");
		out.println(");");
		out.println("INSERT INTO maxId (maxId) VALUES (" + FIRST_ID + ");");
	}

	@Override
	protected String getRenameTable(String oldTableName, String newTableName) {
		return "ALTER TABLE " + oldTableName + " RENAME TO " + newTableName + ";";
	}

	@Override
	protected String getRenameColumn(String oldColumnName, String newColumnName) {
		// Returns only the clause, without ALTER TABLE and the table name, unlike getRenameTable,
		// which returns a whole statement.
		return "ALTER COLUMN " + oldColumnName + " RENAME TO " + newColumnName;
	}

	/** MySQL mode accepts the MySQL column types as they are. */
	@Override
	protected String getColumnDefinition(String tableName, String columnName, String columnType, boolean nullable, String defaultValue,
			String alteration) {
		// ADD gives ADD COLUMN, CHANGE or MODIFY give ALTER COLUMN, anything else no prefix; e.g.
		// ADD of pos int with default 0, not null gives "ADD COLUMN pos int DEFAULT 0 NOT NULL".
		String prefix = alteration.startsWith("ADD") ? "ADD COLUMN " : alteration.startsWith("CHANGE") || alteration.startsWith("MODIFY") ? "ALTER COLUMN " : "";
		return prefix + columnName + " " + columnType + (defaultValue != null ? " DEFAULT " + convertColumnValue(defaultValue) : "")
				+ (nullable ? "" : " NOT NULL");
	}

	/** Rewrites MySQL string literals (backslash escapes, double quotes) in standard SQL form. */
	@Override
	protected String convertColumnValue(String value) {
		return convertLiteral(value);
	}

	static String convertLiteral(String value) {
		// Values not wrapped in matching single or double quotes, or shorter than two characters,
		// such as numbers or NULL, come back unchanged.
		if (value.length() < 2 || !(value.startsWith("'") && value.endsWith("'") || value.startsWith("\"") && value.endsWith("\""))) {
			return value;
		}
		StringBuilder sb = new StringBuilder("'");
		for (int i = 1; i < value.length() - 1; i++) {
			char c = value.charAt(i);
			// A backslash before the last inner character escapes the next one: n, r, t and 0
			// become control characters, and any other character stands for itself, so \' gives a
			// quote.
			if (c == '\\' && i < value.length() - 2) {
				c = value.charAt(++i);
				c = c == 'n' ? '\n' : c == 'r' ? '\r' : c == 't' ? '\t' : c == '0' ? '\0' : c;
			}
			else if (c == value.charAt(0) && value.charAt(i + 1) == c) {
				i++; // a doubled quote
			}
			sb.append(c);
			// Single quotes are doubled in the output, e.g. "it's" in double quotes becomes
			// 'it''s'.
			if (c == '\'') sb.append('\'');
		}
		return sb.append('\'').toString();
	}

	/** MySQL MEMORY tables become H2 in-memory tables; the others are cached on disk. */
	@Override
	protected String getTableType(String tableEngine) {
		// Matched case-insensitively, so "engine=memory" gives MEMORY; null or any other engine
		// gives CACHED.
		return tableEngine != null && tableEngine.toUpperCase().contains("ENGINE=MEMORY") ? "MEMORY" : "CACHED";
	}

	/** MySQL engine and charset options do not apply. */
	@Override
	protected String getTableOptions(String tableEngine) {
		return "";
	}

	@Override
	protected String quote(String columnName) {
		// Double-quoted names keep their exact case in H2.
		return "\"" + columnName + "\"";
	}
}
