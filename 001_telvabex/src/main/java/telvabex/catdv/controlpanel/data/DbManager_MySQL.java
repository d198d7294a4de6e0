/*
 * Manages a MySQL database server from a desktop control panel: it checks the server version,
 * starts and stops the server with platform commands, backs it up with mysqldump and restores it
 * from a dump with the mysql command-line client. Backup and restore ask for file locations
 * through AWT dialogs and run the external program on a background Task. Any password reaches that
 * program through a temporary option file, which is deleted when the task ends. Admin credentials
 * come from a Swing dialog and are written into the connection info used for schema scripts, which
 * createDatabase uses to create the schema, its user and the grants. Restore needs the application
 * server stopped and swaps the databases in two client sessions: the first loads the dump into a
 * scratch schema and prints rename statements, and the second runs them.
 */
package telvabex.catdv.controlpanel.data;

import java.awt.FileDialog;
import java.awt.Frame;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import telvabex.catdv.controlpanel.ProcessUtils;
import telvabex.catdv.controlpanel.ProgressListener;
import telvabex.catdv.controlpanel.ServerConfiguration;
import telvabex.catdv.controlpanel.logic.StatusMonitor;
import telvabex.common.data.DbConnectionInfo;
import telvabex.util.GridBagHelper;
import telvabex.util.MessageBox;
import telvabex.util.Platform;
import telvabex.util.StringUtils;
import telvabex.util.Task;
import telvabex.util.Util;

/**
 * MySQL-specific DbManager; the flags set in the constructor tell callers which of the operations
 * below apply on the current platform.
 */
public class DbManager_MySQL extends DbManager {
	/**
	 * Paths of macOS MySQL control scripts, each run with a start or stop argument; start and stop
	 * try MYSQL_OSX_SERVER first and fall back to this standard install script.
	 */
	public static final String MYSQL_OSX_STANDARD = "/usr/local/mysql/support-files/mysql.server";
	public static final String MYSQL_OSX_SERVER = "/System/Library/StartupItems/MySQL/MySQL";

	protected DbManager_MySQL(Frame parent, DbConnectionInfo dbConnInfo) {
		super(parent, dbConnInfo);
		supportsBackupRestore = true;
		// Start/stop is advertised only on macOS, while backup and restore are offered on every
		// platform.
		supportsStartStop = Platform.isMacOS();
	}

	public static void loadDriver() {
		try {
			// Loading the driver class registers it with DriverManager, so later getConnection
			// calls on the MySQL URL can find a driver; if loading fails, the error is only
			// printed and those calls then throw SQLException.
			Class.forName("org.mariadb.jdbc.Driver");
		}
		catch (Exception ex) {
			System.out.println(ex);
		}
	}

	public static boolean checkMySQLVersion(Frame parent, DbConnectionInfo dbConnInfo) {
		Connection conn = null;
		try {
			// Opens a separate connection just to read metadata; the finally block closes it
			// whether the check passes or fails.
			conn = DriverManager.getConnection(dbConnInfo.getUrl());
			DatabaseMetaData dbInfo = conn.getMetaData();
			String version = dbInfo.getDatabaseProductVersion();
			int major = dbInfo.getDatabaseMajorVersion();
			int minor = dbInfo.getDatabaseMinorVersion();
			System.out.println("MySQL version:" + version + ", major:" + major + ", minor:" + minor);
			
			// Requires 5.7 or later: 5.6 gives major 5 and minor 6 and is rejected, 5.7 passes,
			// and any major of 6 or more, such as 8.0, passes whatever its minor.
			if (major<5 || (major==5 && minor<7)) {
				MessageBox.showMessage(parent, "Error", "You must upgrade to MySQL 5.7 before you can apply this schema update.");
				return false;
			}
			
			return true;
		}
		catch (SQLException ex) {
			MessageBox.showMessage(parent, "Error", "Database connection failure (" + ex.getMessage() + ")");
			return false;
		}
		finally {
			if (conn != null) {
				try { 
					conn.close();
				}
				catch (SQLException ex) {}
			}
		}

	}

	//------------------------------------------------------------------------
	// Start MySQL database server

	@Override
	public void startDatabaseServer(ProgressListener statusListener) {
		// Runs first so that on macOS a missing /etc/my.cnf can be installed before the server
		// starts; on other platforms it returns at once.
		checkMySQLConfigFile(parent);

		// Windows starts the service named MySQL with net start, macOS runs whichever control
		// script exists through ProcessUtils.authExec, and any other platform only gets an error
		// message.
		if (Platform.isWindows()) {
			statusListener.updateProgress("Starting...");
			ProcessUtils.exec(new String[] { "net", "start", "MySQL" }, false, parent);
		}
		else if (Platform.isMacOS()) {
			if (new File(MYSQL_OSX_SERVER).exists()) {
				ProcessUtils.authExec(new String[] { MYSQL_OSX_SERVER, "start" }, parent);
				statusListener.updateProgress("Starting...");
			}
			else if (new File(MYSQL_OSX_STANDARD).exists()) {
				ProcessUtils.authExec(new String[] { MYSQL_OSX_STANDARD, "start" }, parent);
				statusListener.updateProgress("Starting...");
			}
			else {
				MessageBox.showMessage(parent, "Error", "Use Server Admin panel to start/stop MySQL");
			}
		}
		else {
			MessageBox.showMessage(parent, "Error", "Function not available");
		}

	}


	//------------------------------------------------------------------------
	// Stop MySQL database server

	@Override
	public void stopDatabaseServer(ProgressListener statusListener) {
		// Mirrors startDatabaseServer with the stop argument, but skips the config-file check.
		if (Platform.isWindows()) {
			statusListener.updateProgress("Stopping...");
			ProcessUtils.exec(new String[] { "net", "stop", "MySQL" }, false, parent);
		}
		else if (Platform.isMacOS()) {
			if (new File(MYSQL_OSX_SERVER).exists()) {
				ProcessUtils.authExec(new String[] { MYSQL_OSX_SERVER, "stop" }, parent);
				statusListener.updateProgress("Stopping...");
			}
			else if (new File(MYSQL_OSX_STANDARD).exists()) {
				ProcessUtils.authExec(new String[] { MYSQL_OSX_STANDARD, "stop" }, parent);
				statusListener.updateProgress("Stopping...");
			}
			else {
				MessageBox.showMessage(parent, "Error", "Use Server Admin panel to start/stop MySQL");
			}
		}
		else {
			MessageBox.showMessage(parent, "Error", "Function not available");
		}

	}


	//------------------------------------------------------------------------
	// Backup catdv database

	@Override
	public void backupDatabase()
	{
		ServerConfiguration serverConfig = ServerConfiguration.getInstance();

		try {
			// The mysqldump path is stored in the server configuration; if it is unset or the file
			// is gone, the user picks it and the choice is saved for later backups and for
			// restore, which derives the client path from it.
			String mysqldump = serverConfig.getMySQLDump();
			if (mysqldump == null || mysqldump.length()==0 || !new File(mysqldump).exists()) {
				FileDialog dlg = new FileDialog(parent, "Please locate the MYSQLDUMP program", FileDialog.LOAD);
				dlg.show();
				String path = dlg.getDirectory();
				String file = dlg.getFile();
				// Cancelling the dialog leaves getFile null and ends the backup without a message.
				if (file==null) return;
				mysqldump = path + File.separator + file;
				serverConfig.setMySQLDump(mysqldump);
			}

			// Case-insensitive check of the chosen path; the exception falls to the outer catch
			// and is shown as a failed backup job.
			if (mysqldump.toLowerCase().indexOf("mysqldump") < 0) {
				throw new RuntimeException("mysqldump path appears to be invalid");
			}
			
			// parse mysql connection info from url
			final String dburl = serverConfig.getDbConnectionInfo().getUrl();
			DbConnectionInfo dbConnectInfo = dburl!=null? new DbConnectionInfo(dburl) : null;

			// Database and host come from the configured URL; when the URL is null or a field is
			// empty, that field takes its built-in default.
			final String dbName = dbConnectInfo!=null && dbConnectInfo.Database!=null && dbConnectInfo.Database.length()>0?
					dbConnectInfo.Database : "catdv";
					final String host = dbConnectInfo!=null && dbConnectInfo.Host!=null && dbConnectInfo.Host.length()>0?
							dbConnectInfo.Host : "localhost";

			// Prompts for admin credentials; if the dialog is cancelled, built-in default
			// credentials are used and the backup goes on.
			DbConnectionInfo adminConnInfo = getConnectionInfoForScripts();
			final String user = adminConnInfo!=null?adminConnInfo.Username : "catdv";
			final String password = adminConnInfo!=null?adminConnInfo.Password : "catdv";

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			// The default file name carries the current date in year-month-day order, so backup
			// files sort by date.
			String defaultName = "backup-" + sdf.format(new Date()) + ".sql";

			FileDialog dlg = new FileDialog(parent, "Choose backup file", FileDialog.SAVE);
			dlg.setFile(defaultName);
			Util.showDialog(parent, dlg);
			String path = dlg.getDirectory();
			String file = dlg.getFile();
			if (file==null) return;
			final File destfile = new File(path, file);

			final String[] cmd;
			final File optFile;
			// With an empty password, -p is left out altogether, because a bare -p makes mysqldump
			// prompt interactively. Otherwise the password is passed in a private option file.
			if (StringUtils.isNullOrEmpty(password)) {
				optFile = null;
				cmd = new String[] {mysqldump, "-u", user, "-h", host, "-r", destfile.getPath(), dbName};
			}
			else {
				// The option file goes first because mysqldump accepts --defaults-extra-file only
				// as its first argument; -r writes the dump straight into the chosen file.
				optFile = writeOptionFile(password);
				cmd = new String[] {mysqldump, "--defaults-extra-file=" + optFile.getPath(), "-u", user, "-h", host, "-r", destfile.getPath(), dbName};
			}

			// The dump runs on a background Task, and the string returned by perform becomes the
			// message shown to the user.
			Task task = new Task("Export Database", "Saving to " + destfile + "...") {
				@Override
				public String perform() throws Exception
				{
					try {
						// A failed dump returns early, so no audit entry is written, while the
						// finally block still removes the password file.
						if (!ProcessUtils.exec(cmd, true, DbManager_MySQL.this.parent)) return "Backup failed";
					}
					finally {
						if (optFile!=null) optFile.delete();
					}

					// record the backup in the audit log
					String script = "INSERT INTO " + dbName + ".auditLog (time,logUser,host,action,details,type) VALUES(" + 
							System.currentTimeMillis() + "," +
							"'" + DbManager_MySQL.sqlEscape(System.getProperty("user.name"), false) + "'," +
							"'" + DbManager_MySQL.sqlEscape(java.net.InetAddress.getLocalHost().getHostAddress(), false) + "'," +
							"'Backup performed'," +
							"'" + DbManager_MySQL.sqlEscape(destfile.getPath(), false) + "'," +
							"1" +
							");\nFLUSH LOGS;\n";
					// The audit row is written through the application's configured URL, not the
					// admin credentials, with user name, host address and file path escaped; FLUSH
					// LOGS runs in the same script.
					DbManager.executeScript(dburl, script, null);
					
					// Rounds down to one decimal place in MB: 1,625,292 bytes times 10 gives
					// 16,252,920, the two integer divisions give 15,871 and then 15, and dividing
					// by 10.0 gives 1.5.
					float size = 10L * destfile.length() / 1024 / 1024 / 10.0f;
					String msg = "Backup completed (file size = " + size + " MB)";
					// Any backup under 10 MB gets an extra warning appended to the message.
					if (size<10) msg += "\n(The file seems quite small - please check that it contains all your data!)";
					return msg;
				}

				@Override
				protected void showMessage(Frame parent, String message)
				{
					// Releases the backup permit when the result is reported, before the message
					// is handed to the superclass.
					backupRunning.release();
					super.showMessage(parent, message);
				}
			};
			// The permit is taken before the task starts and released only in showMessage, so a
			// second backup request blocks here until the previous backup has reported its result.
			backupRunning.acquireUninterruptibly();
			task.performInThread(parent);

		}
		catch (Exception ex) {
			ex.printStackTrace();
			MessageBox.showMessage(parent, "Error", "Failed to start backup job:\n" + ex);
		}
	}

	//------------------------------------------------------------------------
	// Restore catdv database from an sql dump file
	
	@Override
	public void restoreDatabase() 
	{
		ServerConfiguration serverConfig = ServerConfiguration.getInstance();

		String dbURL = serverConfig.getDbConnectionInfo().getUrl();
		DbConnectionInfo dbInfo = dbURL!=null?new DbConnectionInfo(dbURL):null;
		String hostname = dbInfo!=null && dbInfo.Host!=null && dbInfo.Host.length()>0?dbInfo.Host:"localhost";
		String catalogName = dbInfo!=null && dbInfo.Database!=null && dbInfo.Database.length()>0?dbInfo.Database:"catdv";
		// The current database is kept under its name with Old appended, and the warning shows
		// both names.
		String oldCatalogName = catalogName + "Old";
			
		// Cancelling the warning ends the restore before the server-status check or any file
		// dialog.
		if (!MessageBox.askOKCancel(
				parent,
				"Import Database",
				"WARNING: This command will rename your existing CatDV database to '" + oldCatalogName + "'\n" +
						"and import a sql dump file into a new '" + catalogName + "' database.\n" +
						"Any existing '" + oldCatalogName + "' database will be deleted.\n\n" +
						"Only use this command to discard your current database and revert to a backup!\n" +
				"Are you SURE you want to continue?")) return;

		// status 3: server stopped
		if (StatusMonitor.getInstance().getServerStatus(false, false).status != 3) {
			MessageBox.showMessage(parent, "Import Database", "You must stop the CatDV Server before proceeding!");
			return;
		}

		FileDialog dlg = new FileDialog(parent, "Choose backup file", FileDialog.LOAD);
		Util.showDialog(parent, dlg);
		String path = dlg.getDirectory();
		String file = dlg.getFile();
		if (file==null) return;
		
		final File sqlfile = new File(path, file);

		
		// Root credentials are asked for on every restore; cancelling returns null and ends it.
		String[] userNamePassword = getMySQLPassword("Import Database");
		if (userNamePassword==null) return;

		// derive the mysql client path from the mysqldump path
		String mysqlexe = serverConfig.getMySQLDump();
		if (mysqlexe!=null) {
			// Only the last DUMP, matched case-insensitively, is removed:
			// /usr/local/mysql/bin/mysqldump becomes /usr/local/mysql/bin/mysql and mysqldump.exe
			// becomes mysql.exe; a path with no DUMP gives null, and the user is asked to find the
			// client.
			int p = mysqlexe.toUpperCase().lastIndexOf("DUMP");
			mysqlexe = p<0?null:mysqlexe.substring(0, p) + mysqlexe.substring(p+4);
		}
		// Unlike the backup path, a client path picked here is not saved to the configuration.
		if (mysqlexe==null || mysqlexe.length()==0 || !new File(mysqlexe).exists()) {
			dlg = new FileDialog(parent, "Please locate the MYSQL program", FileDialog.LOAD);
			dlg.show();
			path = dlg.getDirectory();
			file = dlg.getFile();
			if (file==null) return;
			mysqlexe = path + File.separator + file;
		}
		// restoreDatabase has no catch, so this exception reaches its caller.
		if (mysqlexe.toLowerCase().indexOf("mysql") < 0) {
			throw new RuntimeException("mysql command line path (" + mysqlexe + ") appears to be invalid");
		}

		final String[] cmd;
		final File optFile;
		// --skip-column-names makes the client print only the generated statements, so its output
		// can be fed back as input; -n flushes output after each query.
		if (userNamePassword!=null && userNamePassword[1].length()!=0) {
			optFile = writeOptionFile(userNamePassword[1]);
			cmd = new String[] {mysqlexe, "--defaults-extra-file=" + optFile.getPath(), "--skip-column-names", "-n", "-h", hostname, "-u", userNamePassword[0]};
		}
		else {
			optFile = null;
			cmd = new String[] {mysqlexe, "--skip-column-names", "-n", "-h", hostname, "-u", userNamePassword[0]};
		}

		Task task = new Task("Import Database", "Loading from " + sqlfile + "...") {
			@Override
			public String perform() throws Exception
			{
				try {
				// The password is in the option file, so the arguments can be logged as they are.
				for (int i=0;i<cmd.length;i++) System.out.println("exec" + i + ": " + cmd[i]);
				// The first session loads the dump into a scratch schema, recreates the Old schema
				// empty and prints RENAME TABLE lines, first moving the live tables to Old and
				// then the scratch tables into the catalog; both SELECTs run before any rename, so
				// they list the tables as they stood after the load.
				Process proc = Runtime.getRuntime().exec(cmd);
				PrintStream os = new PrintStream(proc.getOutputStream());
				os.println("DROP DATABASE IF EXISTS catdvTemp ;");
				os.println("CREATE DATABASE catdvTemp ;");
				os.println("USE catdvTemp");
				// SOURCE runs the dump file's statements inside the scratch schema selected by
				// USE.
				os.println("SOURCE " + sqlfile);
				os.println("DROP DATABASE IF EXISTS " + oldCatalogName + " ;");
				os.println("CREATE DATABASE " + oldCatalogName + " ;");
				// Each result row is a complete statement such as RENAME TABLE <catalog>.t1 TO
				// <catalog>Old.t1;.
				os.println("SELECT CONCAT('RENAME TABLE ', table_schema,'.',table_name, ' TO ','" + oldCatalogName + ".',table_name,';') as stmt FROM information_schema.TABLES WHERE table_schema LIKE '" +
						catalogName + "';");
				os.println("SELECT CONCAT('RENAME TABLE ', table_schema,'.',table_name, ' TO ','" + catalogName + ".',table_name,';') as stmt FROM information_schema.TABLES WHERE table_schema LIKE 'catdvTemp';");
				os.println("QUIT");
				// Closing the stream ends the client's input, which must happen before the reads
				// below can reach end of file.
				os.close();
				StringBuffer stdout = new StringBuffer();
				StringBuffer stderr = new StringBuffer();
				DataInputStream is = new DataInputStream(proc.getInputStream());
				String resp;
				// stdout is read to its end before stderr, and it collects the generated
				// statements for the second session.
				while ((resp=is.readLine()) != null) {  // block / wait
					stdout.append(resp).append("\n");
				}
				is = new DataInputStream(proc.getErrorStream());
				while ((resp=is.readLine()) != null) {
					System.out.println("STDERR: " + resp);
					// Lines containing [Warning] are only logged; any other stderr text fails the
					// restore even when the exit status is 0.
					if (!resp.contains("[Warning]")) stderr.append(resp).append("\n");
				}
				int status = proc.waitFor();
				System.out.println("STATUS " + status);
				if (stderr.length()>0) {
					throw new Exception(stderr.toString());
				}
				if (status != 0) {
					throw new Exception("Status " + status);
				}
				System.out.println(stdout);

				// run the generated RENAME TABLE statements
				for (int i=0;i<cmd.length;i++) System.out.println("exec" + i + ": " + (cmd[i].startsWith("-p") ? "-p****" : cmd[i]));
				// The second session replays the captured statements with the same command and
				// credentials, then drops the scratch schema, which the renames have emptied.
				proc = Runtime.getRuntime().exec(cmd);
				os = new PrintStream(proc.getOutputStream());
				os.println(stdout);
				os.println("DROP SCHEMA catdvTemp;");
				os.println("QUIT");
				os.close();
				is = new DataInputStream(proc.getErrorStream());
				while ((resp=is.readLine()) != null) {
					System.out.println("STDERR2: " + resp);
					if (!resp.contains("[Warning]")) stderr.append(resp).append("\n");
				}
				status = proc.waitFor();
				System.out.println("STATUS2 " + status);
				if (stderr.length()>0) {
					throw new Exception(stderr.toString());
				}
				if (status != 0) {
					throw new Exception("Status2 " + status);
				}

				return "Database restored";
				}
				finally {
					// The option file is removed whether the restore succeeds or throws.
					if (optFile!=null) optFile.delete();
				}
			}

		};
		task.performInThread(parent);
	}

	/**
	 * Prompts for admin credentials and returns null on cancel; otherwise it puts the entered user
	 * and password on the configured connection info and keeps its host and other settings.
	 */
	@Override
	protected DbConnectionInfo getConnectionInfoForScripts() {
		// get connection info for MySQL root - needed for create/alter table
		String[] userNamePassword = getMySQLPassword("Update Schema");
		if (userNamePassword==null) return null;

		DbConnectionInfo dbConnInfo = serverConfig.getDbConnectionInfo();
		dbConnInfo.Database = null; // so script can create the schema if it doesn't already exist
		dbConnInfo.Username = userNamePassword[0];
		dbConnInfo.Password = userNamePassword[1];
		return dbConnInfo;
	}

	@Override
	protected void createDatabase(DbConnectionInfo scriptConnection, DbConnectionInfo databaseToCreate) throws SQLException {
		// The DAL on the admin connection is used only for the existence check and is closed in
		// finally; the script itself runs through executeScript on the same URL.
		StringBuilder createScript = new StringBuilder();
		DAL dal = null;
		try {
			dal = new DAL(scriptConnection);
			String databaseName = databaseToCreate.Database;
			String user = databaseToCreate.Username;
			String password = databaseToCreate.Password;
			
			// Nothing happens when the schema already exists, so an existing user's password and
			// grants are left as they are.
			if (!dal.schemaExists(databaseName)) {
				createScript.append("SET default_storage_engine=InnoDB;\n");
				// utf8mb4 with its unicode collation stores the full Unicode range, four-byte
				// characters included.
				createScript.append("CREATE DATABASE " + databaseName + " CHARACTER SET utf8mb4 COLLATE utf8mb4_unicode_ci;\n");
				// The account is for localhost connections, and the password is escaped by
				// sqlEscape; IF NOT EXISTS leaves an existing account and its password unchanged.
				createScript.append("CREATE USER IF NOT EXISTS '" + user + "'@localhost IDENTIFIED BY '" + sqlEscape(password, false) + "';\n");  // in case user doesn't exist
				// Grants data rights and temporary tables on the new schema plus global RELOAD and
				// SHUTDOWN; RELOAD is the privilege FLUSH LOGS requires.
				createScript.append("GRANT SELECT,INSERT,UPDATE,DELETE ON " + databaseName + ".* TO " + user + "@localhost;\n");
				createScript.append("GRANT CREATE TEMPORARY TABLES ON " + databaseName + ".* TO " + user + "@localhost;\n");
				createScript.append("GRANT RELOAD,SHUTDOWN ON *.* TO " + user + "@localhost;\n");  
				createScript.append("FLUSH PRIVILEGES;\n");
				executeScript(scriptConnection.getUrl(), createScript.toString(), null);
			}
		}
		finally {
			if (dal!=null) dal.close();
		}
	}

	/**
	 * Writes a [client] section holding only the quoted password, with backslash, newline and
	 * carriage return escaped so the value stays on one line: a\b is written as "a\\b". Callers
	 * delete the file when their task ends, deleteOnExit covers a JVM that exits first, and an
	 * IOException is rethrown unchecked.
	 */
	private static File writeOptionFile(String password) {
		try {
			File f = Files.createTempFile("mysql", ".cnf").toFile();
			f.deleteOnExit();
			PrintStream out = new PrintStream(f, "UTF-8");
			out.println("[client]");
			out.println("password=\"" + password.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r") + "\"");
			out.close();
			return f;
		}
		catch (IOException ex) {
			throw new RuntimeException(ex);
		}
	}

	//------------------------------------------------------------------------
	// GUI widgets and routines
	
	private String[] getMySQLPassword(String title) {
		final JTextField usernameField = new JTextField(16);
		usernameField.setText("root");
		final JPasswordField passwordField = new JPasswordField(16);

		JPanel panel = new JPanel();
		GridBagHelper gbh = new GridBagHelper(panel);
		gbh.add(new JLabel("Please enter MySQL 'root' credentials:"), 2, 1);
		gbh.nextRow();
		gbh.add("Username");
		gbh.add(usernameField);
		gbh.nextRow();
		gbh.add("Password");
		gbh.add(passwordField);

		int res = JOptionPane.showConfirmDialog(parent, panel, title, JOptionPane.OK_CANCEL_OPTION);
		return res!=JOptionPane.OK_OPTION? null : new String[] {usernameField.getText(), new String(passwordField.getPassword())};
	}

	/**
	 * Tests whether the URL's account may create temporary tables by creating and dropping one;
	 * any failure is printed and returned as false rather than thrown.
	 */
	public static boolean checkMySQLTempTables(String dbUrl) {
		try {
			String script = "CREATE TEMPORARY TABLE ping (x INT);\nDROP TEMPORARY TABLE ping;\n";
			DbManager.executeScript(dbUrl, script, null);
			return true;
		}
		catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}
	
	//---------------------------------------------------------------------------
	// MySQL configuration file: /etc/my.cnf
	
	public static void checkMySQLConfigFile(Frame parent) {
		// Acts only on macOS and only when /etc/my.cnf is missing, and asks before changing
		// anything.
		if (!Platform.isMacOS()) return;
		
		File f = new File("/etc/my.cnf");
		if (f.exists()) return;
		
		if (!MessageBox.askYesNo(
				parent, 
				"MySQL Configuration", 
				"It's a good idea to create a MySQL configuration file.\n" +
				"Do you want to create a default " + f + " file now?")) return;
		
		File src = new File(ServerConfiguration.getInstance().getInstallPath(), "my-sample.cnf");
		if (!src.exists()) {
			MessageBox.showMessage(parent, "MySQL Configuration", "Error: unable to locate " + src);
			return;
		}

		// The copy into /etc runs through ProcessUtils.authExec; success is judged only by whether
		// the file exists afterwards, and a failed copy shows no message.
		ProcessUtils.authExec(new String[] {"/bin/cp", src.getPath(), f.getPath()}, parent);
		if (f.exists()) {
			MessageBox.showMessage(
					parent, 
					"MySQL Configuration", 
					f + " was successfully installed.\nPlease stop and restart MySQL to use the new config file.");
		}
	}
	

	/**
	 * Puts a backslash before backslash and both quote characters, and also before % and _ when
	 * match is true: it's becomes it\'s, and with match, 50% becomes 50\%. A null input is
	 * returned as null.
	 */
	private static String sqlEscape(String s, boolean match)
	{
		if (s == null) return null;
		StringBuffer buff = new StringBuffer();
		for (int i = 0; i<s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' || c == '\'' || c == '"'
				|| (match && (c == '%' || c == '_'))) {
				buff.append('\\');
			}
			buff.append(c);
		}
		return buff.toString();
	}

	//---------------------------------------------------------------------------
	// Methods from DbManager that are not implemented
	@Override
	protected String getConstraintOptions() {
		throw new RuntimeException("Not Implemented");
	}
	@Override
	protected void createMaxIdSequence(PrintStream out) {
		throw new RuntimeException("Not Implemented");
	}
	@Override
	protected String getColumnDefinition(String tableName, String columnName, String columnType, boolean nullable, String defaultValue, String alteration) {
		throw new RuntimeException("Not Implemented");
	}
	@Override
	protected String getRenameTable(String oldName, String newName) {
		throw new RuntimeException("Not Implemented");
	}
	@Override
	protected String getRenameColumn(String oldName, String newName) {
		throw new RuntimeException("Not Implemented");
	}
	@Override
	protected String convertColumnValue(String columnValue) {
		throw new RuntimeException("Not Implemented");
	}
	@Override
	protected String quote(String columnName) {
		throw new RuntimeException("Not Implemented");
	}
	
	/**
	 * No table type text is produced for MySQL, and the engine name passes through unchanged as
	 * the table options.
	 */
	@Override
	protected String getTableType(String tableEngine) {
		return "";
	}
	
	@Override
	protected String getTableOptions(String tableEngine) {
		return tableEngine;
	}
	
}
