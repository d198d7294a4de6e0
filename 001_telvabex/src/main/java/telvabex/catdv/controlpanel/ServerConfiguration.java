/*
 * Holds the control panel's server settings as one process-wide instance: the database connection,
 * install path, public server URL, mysqldump location, and web server type, port and Tomcat
 * details. The constructor loads values from Java Preferences, choosing the user or system node by
 * the newer timestamp and filling gaps with platform defaults. Any directory or database URL
 * passed in then overrides what was loaded. Each setter that changes a value writes all settings
 * back to both preference roots with a fresh timestamp. Other helpers build file locations under
 * the install path, query the database, read web server info over HTTP and call the running server
 * over RMI.
 */
package telvabex.catdv.controlpanel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.rmi.Naming;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.prefs.Preferences;

import telvabex.catdv.controlpanel.logic.StatusMonitor;
import telvabex.catdv.server.BuildVersion;
import telvabex.catdv.shared.ServerAPI;
import telvabex.common.data.DbConnectionInfo;
import telvabex.common.rest.serialization.JSONDeserializer;
import telvabex.common.rest.serialization.JSONObject;
import telvabex.util.MessageBox;
import telvabex.util.Platform;
import telvabex.util.SortedEnumeration;

public class ServerConfiguration {

	/**
	 * Node name shared by the user and system preference roots, so loading and saving read and
	 * write the same keys.
	 */
	private static final String PREFSNODE = "telvabex.catdv.server.controller";

	/**
	 * Web server choices stored in webServerType and saved as plain integers, so their values must
	 * stay stable across saves.
	 */
	public static final int WEB_NONE = 0;
	public static final int WEB_BUILT_IN = 1;
	public static final int WEB_TOMCAT = 2;

	private DbConnectionInfo dbConnInfo;
	private String mysqldumpPath;
	private String installPath;
	private String serverUrl;
	private String propertiesFilePath;
	private int webServerType;
	private int webServerPort;
	private String tomcatInstallPath;
	private String tomcatServiceName;

	/**
	 * Set only by createInstance, so getInstance returns null until that has run, and a second
	 * createInstance replaces the instance.
	 */
	private static ServerConfiguration theInstance = null;

	private ServerConfiguration (String dir, String propertiesFilePath, String url) {
		// Preferences are loaded first so that a non-null dir or url given here overrides the
		// stored value rather than being overwritten by it.
		loadFromPrefs();
		this.propertiesFilePath = propertiesFilePath;
		if (dir != null) installPath = dir;
		if (url != null) dbConnInfo = new DbConnectionInfo(url);
		// Saving only when an override arrived puts a fresh timestamp on both roots, so the next
		// load prefers these values.
		if (dir != null || url != null) {
			saveToPrefs();
		}
	}

	public static ServerConfiguration createInstance (String dir, String propertiesFilePath, String url) {
		theInstance = new ServerConfiguration(dir, propertiesFilePath, url);
		return theInstance;
	}

	public static ServerConfiguration getInstance() {
		return theInstance;
	}

	public String getDefaultDbUrl() {
		return "jdbc:mysql://localhost/catdv?user=catdv&password=catdv";
	}

	public static String getDefaultInstallPath() {
		// Look for server in current directory
		String dir = System.getProperty("user.dir");
		// The working directory wins when it holds lib/server.jar; otherwise a fixed per-platform
		// path is returned without checking that it exists.
		if (dir != null) {
			File f = new File(dir);
			if (f.isDirectory() && new File(f, "lib/server.jar").exists()) {
				return dir;
			}
		}

		if (Platform.isWindows()) {
			return "C:\\Program Files\\Square Box\\CatDV Server";
		} else {
			return "/usr/local/catdvServer";
		}
	}

	public static String getDefaultDataDirectory()
	{
		// If ALLUSERSPROFILE is unset the parent is null, and File then resolves the child against
		// the working directory.
		if (Platform.isWindows()) {
			return new File(System.getenv("ALLUSERSPROFILE"), "Square Box").getAbsolutePath();
		}

		if (Platform.isMacOS()) {
			return "/Library/Application Support/CatDV Server/";
		}

		return "/var/catdv/";
	}

	public String getDefaultPublicServerUrl() {
		final String hostAddress = getLocalHostAddress();
		// Falls back to an "Unknown" host when getLocalHostAddress gives null, which happens for a
		// loopback answer or a failed lookup.
		return hostAddress != null ?
			"rmi://" + hostAddress + ":1099/CatDVServer" :
			"rmi://Unknown:1099/CatDVServer";
	}

	/**
	 * Maps an install folder to a service name by its ending, e.g. a path ending in "Tomcat 7.0"
	 * gives Tomcat7. Any other non-null path gets the generic name, and a null path gives null.
	 */
	private String getDefaultTomcatServiceName(String tomcatPath) {
		String tomcatService = null;
		if (tomcatPath != null) {
			// Building the tomcat service from the tomcat path
			// C:/Program Files/Apache Software Foundation/Tomcat 7.0
			if (tomcatPath.endsWith("Tomcat 7.0")) {
				tomcatService = "Tomcat7";
			} else if (tomcatPath.endsWith("Tomcat 6.0")) {
				tomcatService = "Tomcat6";
			} else {
				tomcatService = "Apache Tomat";
			}
		}
		return tomcatService;
	}

	/**
	 * Probes known folders from newest to oldest version and returns the first that exists. On
	 * other platforms, or when none exists, it returns null.
	 */
	private String getDefaultTomcatInstallPath() {
		String tomcatPath = null;
		if (Platform.isMacOS()) {
			File f=new File("/Library/Tomcat");
			if (!f.exists()) f=new File("/usr/local/tomcat");
			if (f.exists()) tomcatPath = f.getPath();
		} else if (Platform.isWindows()) {
			File f=new File("C:\\Program Files\\Apache Software Foundation\\Tomcat 7.0");
			if (!f.exists()) f=new File("C:\\Program Files\\Apache Software Foundation\\Tomcat 6.0");
			if (!f.exists()) f=new File("C:\\Program Files\\Apache Software Foundation\\Tomcat 5.5");
			if (!f.exists()) f=new File("C:\\Program Files\\Apache Software Foundation\\Tomcat 5.0");
			if (f.exists()) tomcatPath = f.getPath();
		}
		return tomcatPath;
	}

	public String getLocalHostAddress() {
		String hostAddress = null;
		try {
			InetAddress addr = InetAddress.getLocalHost();
			hostAddress = addr.getHostAddress();
			// A loopback answer is treated like no answer, so callers fall back to their own
			// placeholder host.
			if (hostAddress.equals("127.0.0.1") || hostAddress.equals("localhost")) {
				hostAddress = null;
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		return hostAddress;
	}

	/**
	 * Prefers LOCALAPPDATA, then APPDATA, then user.home, appends a subfolder using a Windows
	 * separator and creates it. If the result still isn't a directory, user.home itself is
	 * returned. The try only guards the getenv calls.
	 */
	public static String getWindowsAppDir ()
	{
		String appDir = null;
		try {
			appDir = System.getenv("LOCALAPPDATA");
			if (appDir == null) appDir = System.getenv("APPDATA");
		} catch (Throwable ex) {
			System.out.println(ex);
		}
		if (appDir == null) appDir = System.getProperty("user.home");
		appDir += "\\Square Box";
		File dir = new File(appDir);
		dir.mkdirs();
		if (!dir.isDirectory()) appDir = System.getProperty("user.home");
		return appDir;
	}

	public String getVersion() {
		return BuildVersion.getVersion();
	}

	private synchronized void loadFromPrefs ()
	{
		final Preferences userPrefs = Preferences.userRoot().node(PREFSNODE);
		final Preferences systemPrefs = Preferences.systemRoot().node(PREFSNODE);
		
		// If both system prefs and user prefs exist, the system prefs are used unless the user prefs
		// timestamp is more up-to-date.
		
		long t1 = userPrefs.getLong("timestamp", -1);
		long t2 = systemPrefs.getLong("timestamp", -1);
		// A missing timestamp reads as -1 and ties go to the system node. For example, user 200
		// against system 100 picks user, while -1 against -1 picks system.
		Preferences prefs = t1 > t2 ? userPrefs : systemPrefs;
		
		// The "database" key is tried first, then the older "dbUrl" key, then the current
		// connection or the default URL. During construction dbConnInfo is still null, so the
		// default applies.
		dbConnInfo = new DbConnectionInfo(prefs.get("database", prefs.get("dbUrl", dbConnInfo!=null ? dbConnInfo.getUrl() : getDefaultDbUrl())));
		installPath = prefs.get("installPath", getDefaultInstallPath());
		serverUrl = prefs.get("serverUrl", getDefaultPublicServerUrl());

		webServerPort = prefs.getInt("webServerPort", 8080);	// Default for initial setup
		int tomcatPort = prefs.getInt("tomcatPort", -1);	// Old preference
		// A leftover tomcatPort key with no webServerType key is read as WEB_TOMCAT; with neither
		// key the type is WEB_BUILT_IN.
		webServerType = prefs.getInt("webServerType", tomcatPort != -1 ? WEB_TOMCAT : WEB_BUILT_IN);
		tomcatInstallPath = prefs.get("tomcatPath", getDefaultTomcatInstallPath());
		// The default service name is derived from the Tomcat path resolved on the line above, so
		// these two lines must keep this order.
		tomcatServiceName = prefs.get("tomcatService", getDefaultTomcatServiceName(tomcatInstallPath));
		
		mysqldumpPath = prefs.get("mysqldumpPath", mysqldumpPath);
		// During construction mysqldumpPath starts as null and dbConnInfo was set above, so a
		// missing or blank stored path makes locateMySQLDump ask the database.
		if (mysqldumpPath == null || mysqldumpPath.trim().length() == 0) mysqldumpPath = locateMySQLDump();
	}

	private synchronized void saveToPrefs()
	{
		// Both roots are always attempted. A failure on the system root is only logged, while a
		// failure on the user root is shown in an error dialog.
		try
		{
			saveToPrefs(true);
		}
		catch (Exception ex)
		{
			// Warn only
			System.out.println("systemRoot: " + ex);
		}

		try
		{
			saveToPrefs(false);
		}
		catch (Exception ex)
		{
			MessageBox.reportError(null, "Failed to save preferences", ex);
		}
	}

	private void saveToPrefs(boolean systemRoot) throws Exception
	{
		Preferences prefs = systemRoot ?
		Preferences.systemRoot().node(PREFSNODE) :
		Preferences.userRoot().node(PREFSNODE);
		
		// Each save stamps the current time, so loadFromPrefs picks whichever root was written
		// most recently.
		prefs.put("timestamp", Long.toString(System.currentTimeMillis()));

		// Null fields are skipped, which leaves any earlier stored value for that key in place.
		if (dbConnInfo != null) prefs.put("database", dbConnInfo.getPrefsString());
		if (installPath != null) prefs.put("installPath", installPath);
		if (serverUrl != null) prefs.put("serverUrl", serverUrl);
		if (mysqldumpPath != null) prefs.put("mysqldumpPath", mysqldumpPath);
		prefs.put("webServerType", Integer.toString(webServerType));
		prefs.put("webServerPort", Integer.toString(webServerPort));
		if (tomcatInstallPath != null) prefs.put("tomcatPath", tomcatInstallPath);
		if (tomcatServiceName != null) prefs.put("tomcatService", tomcatServiceName);
		
		prefs.flush();
	}

	public String locateMySQLDump() {
		try {
			// Only ServerType 2 is queried. It asks the server for basedir and builds
			// basedir/bin/mysqldump, adding .exe on Windows. The result isn't checked for
			// existence.
			if (dbConnInfo == null || dbConnInfo.ServerType != 2) return null;
			Connection conn = DriverManager.getConnection(dbConnInfo.getUrl());
			Statement sql = conn.createStatement();
			ResultSet rset = sql.executeQuery("SHOW VARIABLES LIKE 'basedir'");
			rset.next();
			String basedir = rset.getString(2);
			// Adds a trailing separator, e.g. "/opt/mysql" becomes "/opt/mysql/bin/mysqldump".
			if (!basedir.endsWith(File.separator)) basedir += File.separator;
			String file = basedir + "bin" + File.separator + "mysqldump";
			if (Platform.isWindows()) file += ".exe";
			sql.close(); conn.close();
			return file;
		} catch (Throwable ex) {
			System.out.println("locate mysqldump: " + ex);
			// After any failure, including an empty result set, non-Windows systems try two common
			// locations before falling back to the current mysqldumpPath.
			if (!Platform.isWindows())
			{
				File f = new File("/usr/local/mysql/bin/mysqldump");
				if (!f.exists()) f = new File("/usr/bin/mysqldump");
				if (f.exists()) return f.getPath();
			}
		}
		return mysqldumpPath;
	}

	public String getDisplayDatabaseURL() {
		// ServerType 1 gets a fixed label; any other type shows the connection's own URL form.
		if (dbConnInfo != null && dbConnInfo.ServerType==1) {
			return "CatDV Server built-in database";
		} else {
			return dbConnInfo.getUrl(true);
		}
	}

	/**
	 * Hands out a new DbConnectionInfo built from the current one. Changes take effect only
	 * through setDbConnectionInfo. A relative path of the built-in database is taken from the
	 * install folder, the server's working directory.
	 */
	public DbConnectionInfo getDbConnectionInfo() {
		DbConnectionInfo info = new DbConnectionInfo(dbConnInfo);
		if (info.ServerType == 1 && info.Database != null && info.Database.startsWith("."))
			info.Database = new File(installPath, info.Database).toPath().toAbsolutePath().normalize().toString();
		return info;
	}

	public void setDbConnectionInfo(DbConnectionInfo dbConnInfo)
	{
		// Saves only when the new info differs from the current one by equals.
		if (!this.dbConnInfo.equals(dbConnInfo)) {
			this.dbConnInfo=dbConnInfo;
			saveToPrefs();
		}
	}

	public String getMySQLDump() { return mysqldumpPath; }

	public void setMySQLDump(String path) {
		if (path != null && !path.equals(mysqldumpPath)) {
			mysqldumpPath = path;
			saveToPrefs();
		}
	}

	public boolean showTomcatPanel() {
		// Returns true for the built-in and Tomcat types; otherwise the answer depends on the
		// license check in StatusMonitor.
		return webServerType==WEB_TOMCAT || webServerType==WEB_BUILT_IN || hasWebLicense();
	}

	public int getWebServerType() { return webServerType; }

	public void setWebServerType(int newWebServerSelection)
	{
		if (newWebServerSelection != webServerType) {
			webServerType = newWebServerSelection;
			saveToPrefs();
		}
	}

	public int getWebServerPort() { return webServerPort; }

	public void setWebServerPort(int newPort)
	{
		if (newPort != webServerPort)
		{
			webServerPort = newPort;
			saveToPrefs();
		}
	}

	public String getTomcatServiceName() { return tomcatServiceName; }

	public void setTomcatServiceName(String newTomcatServiceName)
	{
		if (newTomcatServiceName != tomcatServiceName) {
			tomcatServiceName = newTomcatServiceName;
			saveToPrefs();
		}
	}

	public String getTomcatInstallPath() { return tomcatInstallPath; }

	public void setTomcatInstallPath(String newTomcatInstallPath)
	{
		if (newTomcatInstallPath != tomcatInstallPath) {
			tomcatInstallPath = newTomcatInstallPath;
			saveToPrefs();
		}
	}

	public JSONObject getWebServerInfo(boolean detailed) throws Exception
	{
		// Calls the local web server's info endpoint on the configured port, adding details=true
		// when detailed is set.
		URL url = new URL("http://localhost:" + webServerPort + "/catdv/api/info" + (detailed ? "?details=true" : ""));
		HttpURLConnection connection = (HttpURLConnection)url.openConnection();
		connection.setRequestMethod("GET");
		connection.setDoOutput(true);
		// The read timeout is 2500 ms, so a stalled server makes this throw instead of hanging the
		// caller.
		connection.setReadTimeout(2500);
		connection.connect();
		
		InputStream is = connection.getInputStream();
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder buffer = new StringBuilder();
		
		String line;
		// Lines are joined without separators, which the JSON parse doesn't need.
		while ((line = reader.readLine()) != null) {
			buffer.append(line);
		}

		JSONObject bag = (JSONObject) JSONDeserializer.deserialise(buffer.toString());
		String status = bag.getString("status", null);
		// Only a status of "OK" returns the inner "data" object; any other status, or none, throws
		// with that status in the message.
		if (status != null && status.equals("OK")) {
			bag = (JSONObject)bag.get("data");
			
			reader.close(); 	 
			connection.disconnect();
			
			return bag;
		} else {
			throw new Exception("Bad status " + status);
		} 
	}

	public String getMySQLVariable(String var) {
		try {
			Connection conn = DriverManager.getConnection(dbConnInfo.getUrl());
			// The name is matched with LIKE, so % and _ in var act as wildcards. The second column
			// of the first matching row is returned, or null when no row matches or any error
			// occurs.
			PreparedStatement stmt = conn.prepareStatement("SHOW VARIABLES LIKE ?");
			stmt.setString(1, var);
			ResultSet rset = stmt.executeQuery();
			String value = null;
			if (rset.next()) value = rset.getString(2);
			stmt.close(); conn.close();
			return value;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/*
	 * Accessor methods
	 */

	public String getInstallPath()
	{
		return installPath;
	}

	public void setInstallPath(String path)
	{
		if (!path.equals(installPath)) {
			installPath=path;
			saveToPrefs();
		}
	}

	public String getLaunchServer()
	{
		return new File(installPath, "launchServer").toString();
	}

	public File getTerminationFile()
	{
		// Marker file in the install folder; only its path is built here.
		return new File (installPath, "terminate_catdv");
	}

	public String getLaunchCtl()
	{
		return new File(installPath, "catdv_launchctl").toString();
	}

	public boolean hasWebLicense()
	{
		return StatusMonitor.getInstance().hasWebLicense();
	}

	public File getLogDir()
	{
		// Logs live under the data directory, not under the install path.
		return new File(getDefaultDataDirectory(), "logs");
	}

	/**
	 * Puts catalina.out first, even if it is empty, then adds every non-empty readable file
	 * modified in the last 30 minutes (1000*60*30 = 1,800,000 ms). Among older files it remembers
	 * only the newest.
	 */
	public File [] getTomcatLogFiles() {
		String path = getTomcatInstallPath();
		File logdir = path == null ? null : new File(path, "logs");
		File [] logDirFiles = logdir == null ? null : logdir.listFiles();
		long latestTime = -1;
		File latestFile = null;
		ArrayList<File> logFiles = new ArrayList<File>();
		for (int i=0; logDirFiles != null && i<logDirFiles.length; ++i) {
			File logFile = logDirFiles[i];
			String name = logFile.getName();
			long mt = logFile.lastModified();
			if (name.equals("catalina.out")) {
				logFiles.add(0, logFile);
			} else if (logFile.isFile() && logFile.length() > 0 && logFile.canRead()) {
				if (mt > System.currentTimeMillis() - (1000*60*30)) {
					logFiles.add(logFile);
				} else if (mt > latestTime) {
					latestFile = logFile;
					latestTime = logFile.lastModified();
				}
			}
		}
		// The newest older file is added only when at most one file was collected. For example,
		// catalina.out plus three stale logs yields catalina.out and the newest stale log.
		if (latestFile != null && logFiles.size() <= 1) logFiles.add(latestFile);
		return logFiles.toArray(new File[logFiles.size()]);
	}

	public File getPropertiesFile()
	{
		// A properties path given at construction overrides the default file in the install
		// folder.
		if (propertiesFilePath == null)
		{
			return new File( installPath, "catdv.properties");
		}
		else
		{
			return new File(propertiesFilePath);
		}
	}

	public String getServerURL()
	{
		return serverUrl;
	}

	public void setServerURL(String url)
	{
		if (!url.equals(serverUrl))
		{
			serverUrl=url;
			saveToPrefs();
		}
	}

	public String performHousekeeping() throws Exception
	{
		// A bare host name is taken as the RMI host, as the status poll does
		ServerAPI server = (ServerAPI)Naming.lookup(serverUrl.indexOf('/') < 0 ? "rmi://" + serverUrl + "/CatDVServer" : serverUrl);
		// Passes null to the server's housekeeping call and returns its result string. Lookup and
		// remote failures propagate as exceptions.
		return server.performHousekeeping(null);
	}

	public String readStatusMessage() {
		try {
			// Returns only the first line of status.txt in the install folder, or null when the
			// file is missing, unreadable or empty.
			File f = new File(installPath, "status.txt");
			BufferedReader reader = new BufferedReader(new FileReader(f));
			String msg = reader.readLine();
			reader.close();
			return msg;
		} catch (Exception e) {
			return null;
		}
	}

	/*
	 * Support methods
	 */
	public String[] getSystemProperties()
	{
	  // Builds a flat array alternating key and value in the order SortedEnumeration yields, e.g.
	  // {"file.separator", "/", ...}. Entries whose key starts with awt.font. are dropped.
	  ArrayList keysAndValues = new ArrayList();
	  Enumeration iter = new SortedEnumeration(java.lang.System.getProperties().propertyNames());
	  String key, value;
	  while (iter.hasMoreElements()) {
		key = (String) iter.nextElement();
		value = System.getProperty(key);

		if (!key.startsWith("awt.font."))
		{
			keysAndValues.add(key);
			keysAndValues.add(value);
		}
	}

		  String[] result = new String[keysAndValues.size()];
		  keysAndValues.toArray(result);
		  return result;
	}

}
