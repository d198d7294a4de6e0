package telvabex.catdv.controlpanel.logic;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.rmi.Naming;
import java.rmi.ServerException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Observable;
import java.util.Properties;

import telvabex.catdv.controlpanel.ServerConfiguration;
import telvabex.catdv.controlpanel.ServerPreferences;
import telvabex.catdv.controlpanel.data.DbManager;
import telvabex.catdv.controlpanel.data.DbManager_MySQL;
import telvabex.catdv.server.logic.RegistrationSupport;
import telvabex.catdv.shared.ServerAPI;
import telvabex.common.data.DbConnectionInfo;
import telvabex.common.rest.serialization.JSONObject;
import telvabex.util.Platform;
import telvabex.util.Timestamp;

// Manages checking status of installation, db server, server, tomcat etc.

public class StatusMonitor extends Observable {

	// Location of the macOS launch daemon for the server
	public static final String LAUNCHITEM = "/Library/LaunchDaemons/com.telvabex.catdv.server.plist";
	
	// Clip count above which the built-in database is considered too large
	private static final int MAX_H2_CLIPS = 10000;
	
	/**
	 * Database result with flags telling the caller whether the schema must be installed or
	 * updated, plus the schema version read from the database, which is null when the query
	 * failed.
	 */
	public static class DbServerStatus  extends Status {
		
    	public DbServerStatus() {
			super();
		}

		public DbServerStatus(int status, String message) {
			super(status, message);
		}
    	
    	public boolean requiresInstall;
    	public boolean requiresUpdate;
    	public String installedSchema;

	}	
    
	/**
	 * Web server result; webAppStatus holds one of the three constants below when the web
	 * application needs an action, and is left at 0 by the constructors that do not take it.
	 */
	public static class WebServerStatus extends Status {
		
		 // If > 0, this is status of web app, as opposed to parent servlet container. Set to one of the following values 
		public int webAppStatus; 

	    // "Web app not installed" catdv.war is not installed in Tomcat webapps
	    public static final int REQUIRES_INSTALL = 1;
	 	
	    // "Web app files are out of date" File size and last modified time do not match catdv.war
	    public static final int REQUIRES_UPDATE = 2;
	 	
		// "Web application requires servlet container restart"
	    public static final int REQUIRES_RESTART = 3;
		
    	public WebServerStatus() {
			super();
		}

		public WebServerStatus(int status, String message, String details) {
			super(status, message, details);
		}
		
		public WebServerStatus(int status, String message, String details, int webAppStatus) {
			super(status, message, details);
			this.webAppStatus = webAppStatus;
		}
	
	}	
 	
    
	// Singleton
    private static StatusMonitor theStatusMonitor = null;
    
    /**
     * Lazily creates the single instance on the first call; creating it also starts the polling
     * thread, so the first caller starts background polling.
     */
    public static StatusMonitor getInstance() {
    	if (theStatusMonitor == null) {
    		theStatusMonitor = new StatusMonitor();
    	}
    	return theStatusMonitor;
    }

    /**
     * Every stored status starts at 0 with 'Waiting...', a status value that no refresh path in
     * this class assigns.
     */
    private Status installStatus      = new Status(0, "Waiting...");
    private Status licenceStatus      = new Status(0, "Waiting...");
    private Status serverStatus       = new Status(0, "Waiting...");
    private DbServerStatus databaseStatus = new DbServerStatus(0, "Waiting...");
	/**
	 * The web configuration status and the web server status are stored separately because each
	 * getter keeps its own last result.
	 */
	private WebServerStatus webServerConfigStatus = new WebServerStatus(0, "Waiting...", "");
	private WebServerStatus webServerStatus = new WebServerStatus(0, "Waiting...", "");

   
    
	/**
	 * Field initializers, including the polling thread and the 'Waiting...' statuses, run before
	 * this body, so pollingThread already refers to the thread when it is started and the loop
	 * condition holds.
	 */
	private StatusMonitor() {
		pollingThread.start();
		Timestamp.setFormat(19);
	}
	
	/**
	 * Observable only delivers notifyObservers after setChanged, so both calls are needed;
	 * observers run on the calling thread, often the polling thread, and often while this object's
	 * lock is held.
	 */
	private void fireStatusChanged() {
		setChanged();
		notifyObservers();
		}
	

    /////////// Starting up 
    
    private boolean serverIsStarting = false;
    /**
     * Time in ms of the last setServerIsStarting(true); drives both the startup progress figure
     * and the startup timeout in refreshServerStatus.
     */
    private long timeServerStarted = 0; 
    
    /**
     * Setting true stamps the start time; setting false leaves the old stamp. refreshServerStatus
     * also clears the flag once the server answers or the startup window runs out.
     */
    public void setServerIsStarting(boolean serverIsStarting) {
		this.serverIsStarting = serverIsStarting;
		if (serverIsStarting) {
			timeServerStarted = System.currentTimeMillis();
		}
	}
    public boolean getServerIsStarting() {
		return serverIsStarting;
	}
    

    // If the server is starting, this will be the percentage complete (up to 100) 
	private static final int MAX_SERVER_START_TIME = 70000;
    /**
     * Elapsed share of the 70,000 ms startup allowance: 35,000 ms after the stamp gives
     * 100*35000/70000 = 50. The product is computed in long arithmetic because the time difference
     * is a long.
     */
    public int getServerStartupProgress() {
		return (int) ((100 * (System.currentTimeMillis() - timeServerStarted)) / MAX_SERVER_START_TIME);
	} 

    
/////////////
    
    // The polling thread - constantly goes out and gets status
    // Queries for installation and server status are not too slow so can be done frequently
    // Queries for database status can be slower
    private volatile Thread pollingThread = new Thread("StatusPolling") {
    	// Loops until pollingThread refers to another thread, checking install and licence,
    	// database, server and web server in that order, 250 ms apart. The order matters: the
    	// database check reads the stored install status, and the web checks read the stored
    	// server status. After a full round it waits 250 ms while a startup is in progress and 4 s
    	// otherwise.
    	public void run() {
    		while (pollingThread == this) {
    			try {
    				getInstallationAndLicenceStatus(true);
    		    	sleep(250);
    		    	
    		    	getDbServerStatus(true, false);
    		    	sleep(250);
    		    	
    		    	getServerStatus(true, false); // Refresh
    		    	sleep(250);
    		    	
    		    	getWebServerStatus(true); // Refresh
    		    	
    		    	// Sleep for 250 ms if waiting for server to start, and 4 seconds when calmed down
    				sleep(serverIsStarting ? 250 : 4000);
    			}
    			catch(Exception ex) {
    				// Any exception in a round, including an interrupt during a sleep, is printed
    				// and followed by a 5 s pause; an interrupt during that pause is ignored, so
    				// the loop ends only through the pollingThread check.
    				ex.printStackTrace();
    				try {
    					sleep(5000);
    				} catch (InterruptedException ex1) {
    				}
    			}
    		}
    	}
    };
    
    //////////////////
    // Installation and Licence Status
    
	public synchronized Status getInstallationStatus(boolean refresh) {
		// Synchronized like the licence and web getters, so the polling thread and other callers
		// do not interleave refreshes of the cached registration fields.
		if (refresh) {
			Status newInstallStatus = refreshInstallStatus();
			if (!newInstallStatus.equals(installStatus)) {
				installStatus = newInstallStatus;
				fireStatusChanged();
			}
		}
		return installStatus;
	}
	
	// Gets status for installation AND licence (but the installation status is queried first)
	public synchronized Status getInstallationAndLicenceStatus(boolean refresh) {
		if (refresh) {
			// Re-entrant call on the same monitor; the local name hides the field but holds the
			// same object the field now refers to.
			Status installStatus = getInstallationStatus(true); // refresh
			
			// The licence is checked only when installation is fully OK (1); otherwise the install
			// result, warning or failure, is reused as the licence status. For example, a missing
			// launch daemon also shows up as the licence status.
			Status newLicenceStatus = (installStatus.status == 1) ? refreshLicenceStatus() : installStatus;
			if (!newLicenceStatus.equals(licenceStatus)) {
				licenceStatus = newLicenceStatus;
				fireStatusChanged();
				
				// A changed licence can change the web licence check, so the web configuration
				// status is refreshed at once instead of at the next round.
				getWebServerConfigStatus(true);  // refresh
			}		
		}
		return licenceStatus;
	}

	/**
	 * Checks, in order, the install directory, the platform launcher, lib/server.jar and a
	 * properties file, and returns status 3 with a specific message at the first one that is
	 * missing. The properties file is the configured one, or sample.properties in the install
	 * directory when the configured path is not a regular file.
	 */
	private Status refreshInstallStatus() {
    	Status installStatus = new Status(1, "Installation OK");
    	ServerConfiguration serverConfig = ServerConfiguration.getInstance();
    	String installPath = serverConfig.getInstallPath();
    	File f = new File(installPath);
    	if (!f.exists()) {
			installStatus.status = 3;
			installStatus.message = "Not installed";
    		return installStatus;
    	}
    	if (!Platform.isWindows()) {
    		f = new File(installPath, "launchServer");
        	if (!f.exists()) {
				installStatus.message = "Can't find launchServer";
    			installStatus.status = 3;
        		return installStatus;
        	}
    	}
    	else {
    		f = new File(installPath, "CatDVServer.exe");
        	if (!f.exists()) {
				installStatus.message = "Can't find CatDVServer.exe";
    			installStatus.status = 3;
        		return installStatus;
        	}
    	}
    	f = new File(installPath, "lib/server.jar");
       	if (!f.exists()) {
    		installStatus.message = "Can't find server.jar";
    		installStatus.status = 3;
    		return installStatus;
    	}

    	
       	// Try to find catdv.properties 
    	f = serverConfig.getPropertiesFile();
    	if (!f.isFile()) {
    		f = new File(installPath, "sample.properties");
    		if (!f.exists()) {
    			installStatus.message = "Can't find catdv.properties or sample.properties";
    			installStatus.status = 3;
    			return installStatus;
    		}
    	}

    	
    	// Get user names and codes from catdv.properties 
    	if (f.lastModified() != lastConfigTime) {
	    	try {
	    		Properties tmp = new Properties();
	    		FileInputStream is = new FileInputStream(f);
	    		tmp.load(is);
	    		is.close();
	    		lastConfigTime = f.lastModified();
	    		configUser = tmp.getProperty("reg.user");
	    		configCode = tmp.getProperty("reg.code");
	    		webUser = tmp.getProperty("reg.webuser");
	    		webCode = tmp.getProperty("reg.webcode");
	    	} catch (Exception ex) {
    			installStatus.message = "Can't read catdv.properties";
    			installStatus.status = 3;
    			return installStatus;
	    	}
    	}

		// Check if Launch Daemon is installed, if on Mac
    	if (Platform.isMacOS() && !new File(LAUNCHITEM).exists()) {
			installStatus.message = "Can't find LaunchDaemon";
			installStatus.status = 2;
    	}

		installStatus.details = "Version: " + serverConfig.getVersion();

		return installStatus;
    }
    
    // Stored values of properties loaded from catdv.properties
	private long lastConfigTime;
    /**
     * Registration user and codes cached from the properties file; they are written and read only
     * by methods that run under this object's lock.
     */
    private String configUser;
    private String configCode;
    private String webUser;
    private String webCode;

    
    /**
     * Validates the cached server code first and returns status 3 when it is missing, begins with
     * XXXX-XXXX, or fails licence validation. A web code, when present, is validated too, and an
     * invalid one only lowers the result to warning (2).
     */
    private Status refreshLicenceStatus() {
    	
    	Status installStatus = new Status(1, "Installation OK");
    	
    	if (configCode == null || configCode.startsWith("XXXX-XXXX")) {
			installStatus.status = 3;
			installStatus.message = "Please Enter a valid registration code";
    		return installStatus;
    	}
    	
		RegistrationSupport.ServerLicence serverLicence = new RegistrationSupport.ServerLicence(configCode, configUser);
		if (!serverLicence.isValid()) {
			installStatus.status = 3;
			installStatus.message = serverLicence.getErrorMessage();
	    	return installStatus;
		}

		if (webCode != null && webCode.length() > 0) {

			// Web Licence defaults to same user as server licence
			String webUser = this.webUser;
			// An empty or absent web user falls back to the server licence user for this
			// validation only; the licence description below is built from the stored fields.
			if (webUser == null || webUser.length() == 0) {
				webUser = configUser;
			}

			RegistrationSupport.WebLicence webLicence = new RegistrationSupport.WebLicence(webCode, webUser);

			if (!webLicence.isValid()) {
				installStatus.status = 2;
			}
		}
		
        // Set status message and details from full description of licence(s)
		installStatus.details = LicenceManager.getLicenseDescription(true, configUser, configCode, webUser, webCode);
		// The message is the first line of the licence description and the details hold the whole
		// text, e.g. "A\nB" gives the message "A"; without a newline both are the same.
		int eol = installStatus.details.indexOf("\n");
		installStatus.message = eol != -1 ? installStatus.details.substring(0, eol) : installStatus.details;
		
		return installStatus;
    }

	// Returns true if the *stored* web access licence is valid.
	// True does NOT imply that the Web Server is ready to run, or has finished modifying Web Client application files etc., just that a valid WEB licence code is stored.
	public synchronized boolean hasWebLicense(){
		// Answers from the cached registration fields without rereading the properties file, so it
		// reflects the last install poll.
		return LicenceManager.hasAnyWebAccess(configUser, configCode, webUser, webCode);
	}
	
	public synchronized int getServerEdition() {
		// The edition comes from the cached server user and code only; the web code plays no part.
		return LicenceManager.getServerEdition(configUser, configCode);
	}


    ///////////////////////
    // Database status
    public DbServerStatus getDbServerStatus(boolean refresh, boolean getExtendedDetails) {
        // Not synchronized, unlike the install and web getters; each refresh opens a new database
        // connection.
        if (refresh) {
	    	DbServerStatus newDbServerStatus = refreshDbServerStatus(getExtendedDetails);
	    	if (!newDbServerStatus.equals(databaseStatus)) {
	    		databaseStatus = newDbServerStatus;
	    		fireStatusChanged();
	    	}
	    	// only a fresh status holds the extended details: equal statuses are not stored
	    	if (getExtendedDetails) return newDbServerStatus;
        }
        return databaseStatus;
    }
	
    // Last database connection exception, so the same exception is only logged once
    private String lastDbException;
    // If checked for mySQL temp tables (if so we don't do it again)
    private boolean tempTablesCheckedOK = false;

    /**
     * Connects with the configured JDBC URL, reads the schema version and, for server type 1, the
     * clip count, then classifies the outcome. Connection failures are mapped to messages by
     * matching the lowercased exception text in a fixed order, where the first match wins. A
     * readable version is then compared with the expected string 4.54.
     */
    private DbServerStatus refreshDbServerStatus(boolean getExtendedDetails) {
		DbServerStatus dbServerStatus = new DbServerStatus();
		
		String installedSchema = null;
		int numH2Clips = 0;

		DbConnectionInfo dbConnInfo = ServerConfiguration.getInstance().getDbConnectionInfo();
    	// With no connection settings the result is a warning (2), and no connection is attempted.
    	if (dbConnInfo == null) {
    		dbServerStatus.status = 2;
    		dbServerStatus.message = "Not configured";
			dbServerStatus.details = "Database connection information is not set";
    		return dbServerStatus;
    	}
    	
    	Connection conn = null;
    	try {
	    	conn = DriverManager.getConnection(dbConnInfo.getUrl());
	        Statement sql = conn.createStatement();
	        ResultSet rs = sql.executeQuery("SELECT version FROM version WHERE type='DB Schema'");
	        rs.next();
	        installedSchema = rs.getString(1);
	        dbServerStatus.installedSchema = installedSchema;
	        rs.close();
	        // The clip count is gathered only for server type 1, the built-in database that the
	        // size limit below applies to.
	        if (dbConnInfo.ServerType == 1) {
	        	rs = sql.executeQuery("SELECT COUNT(*) FROM clip"); 
		        rs.next(); /// expecting one row returned only
		        numH2Clips = rs.getInt(1);
		        rs.close();
	        }
	        sql.close();  
	        conn.close();        
	        // A successful round clears the last logged error, so the same failure is logged again
	        // if it comes back later.
	        lastDbException = null;
    	}
    	catch(Exception ex) {
    		if (conn != null) {
    			try { conn.close(); } catch (Exception closeEx) { }
    		}
    		String msg = ex.toString();
    		// The connection info and stack trace are printed only when the exception text differs
    		// from the last one, so a database that stays down is logged once, not on every poll.
    		if (lastDbException == null || !lastDbException.equals(msg)) {
    			System.out.println("dbConnInfo: " + dbConnInfo);
    			ex.printStackTrace();
    			lastDbException = msg;
    		}
    		// Matching uses the lowercased message; e.g. a message containing 'Access denied for
    		// user' matches the 'access denied' branch below.
    		msg = ex.getMessage().toLowerCase();
    		dbServerStatus.status = 3;
    		dbServerStatus.installedSchema = null;
    		// For server type 1, failing to create the database file means it was never installed.
    		// On macOS the user is told to install it and authenticate; elsewhere the raw message
    		// is shown.
    		if (dbConnInfo.ServerType == 1 && msg.startsWith("error while creating file")) {
    			dbServerStatus.requiresInstall = true;
    			dbServerStatus.message = "Database not installed";		   
    			if (Platform.isMacOS()) {		
    				dbServerStatus.details = "Please press 'Install Database' and authenticate to create the database directory";
    			}
    			else {
    				dbServerStatus.details = ex.getMessage();
    			}
    		}
    		else if (dbConnInfo.ServerType == 1 && msg.indexOf("could not save properties") >= 0) {
    			dbServerStatus.message = "CatDV Server needs to be (re)started";	
    			dbServerStatus.details = ex.getMessage() + "\n\nUnable to connect to the database, either directly (lock file is owned by root, as that's what the server runs under) or\nvia the CatDV Server (maybe its IP address changed?). Please restart the main CatDV Server process to resolve this!";
    		}
    		else if (msg.contains("ora-12505") || msg.contains("cannot open database")) { // oracle when db does not exist, SQL Server
    			dbServerStatus.message = "CatDV database not found";	
    			dbServerStatus.details = "You must manually create a CatDV database before you can continue.";
    		}
    		else if (ex.getClass().getName().equals("java.sql.SQLNonTransientConnectionException") // MariaDB driver: server unreachable
    				|| (ex.getCause() != null && ex.getCause().getClass().getName().equals("oracle.net.ns.NetException"))) {
    			dbServerStatus.message = "Connection failed";
    			dbServerStatus.details = "Failed to connect to database server";
    		}
    		else if (ex instanceof ClassNotFoundException) {
    			dbServerStatus.message = "JDBC driver not found";
    			dbServerStatus.details = ex.getMessage();
    		}
    		else if (msg.startsWith("ora-01017") || msg.contains("access denied") || msg.startsWith("login failed")) {
    	    	// For server type 2 a login failure is read as a missing database and flagged for
    	    	// install, because the error text does not say which database was meant.
    	    	if (dbConnInfo.ServerType == 2) { // MySQL error does not say it's catdv database 
	    			dbServerStatus.message = "Failed to connect to 'catdv' database";
	    			dbServerStatus.details = "CatDV database may not be installed.";
	    			dbServerStatus.requiresInstall = true;
	    		}
	    		else {
	    			dbServerStatus.message = "Logon Failed";
	    			dbServerStatus.details = "Invalid username or password";
	    		}
    		}
    		else if (msg.startsWith("ora-00942") || msg.contains("invalid object name") || 
    					(msg.contains("table") || msg.contains("view") || msg.contains("relation"))	
    					&& msg.contains("version") && (msg.contains("not exist") || msg.contains("doesn't exist") || msg.contains("not found"))
    				|| dbConnInfo.ServerType == 2 && msg.contains("unknown database")) {
    			dbServerStatus.requiresInstall = true;
    			dbServerStatus.message = "Database not installed";
    			dbServerStatus.details = "Server running but database is not installed";
    		}
    		else {
    			// Any unrecognised failure is flagged as needing install and shows the raw
    			// exception message.
    			dbServerStatus.requiresInstall = true;
    			dbServerStatus.message = "Connection Failed";
        		dbServerStatus.details = ex.getMessage();
    	 	}

    		return dbServerStatus;
    	}
    	
    	// For a readable version, the outcomes in order are: a bracketed version marks an
    	// unfinished update, a higher version is rejected, 4.54 gets further checks, and anything
    	// else needs an update.
    	if (installedSchema != null) {
    		
    	    // Handle update incomplete cases
    	    if (dbServerStatus.installedSchema.startsWith("[") && dbServerStatus.installedSchema.endsWith("]")) {
    	    	// Strips the brackets, e.g. '[4.54]' gives '4.54' in the details.
    	    	String incompleteVersion = dbServerStatus.installedSchema.substring(1, dbServerStatus.installedSchema.length()-1);
    	 		dbServerStatus.status = 3;
    	 		dbServerStatus.message = "Schema Update Incomplete";
    	 		dbServerStatus.details = "Update to " + incompleteVersion + " incomplete.";
    	    }
    	    	    
    		else if (installedSchema.compareTo("4.54") > 0) {
    	 		dbServerStatus.status = 3;
    	 		dbServerStatus.message = "Invalid schema version!";
    			dbServerStatus.details = "CatDV Database version " + installedSchema + " is higher than expected " + "4.54";
    		}
    		
    	    else if (installedSchema.equals("4.54")) {
    	    	if (dbConnInfo.ServerType == 2) {
    	    		// The temp table test runs on every poll until it passes once, and afterwards
    	    		// only when extended details are asked for. A failure keeps the flag false, so
    	    		// the next poll tests again.
    	    		if (getExtendedDetails || !tempTablesCheckedOK) {
	    	    		if (!DbManager_MySQL.checkMySQLTempTables(dbConnInfo.getUrl())) { 
	    	    			String tmpDir = ServerConfiguration.getInstance().getMySQLVariable("tmpdir"); 
	    	    			dbServerStatus.message = "MySQL Configuration Error";	    	    			
	    	    			dbServerStatus.details = "Unable to create temp table: MySQL may not be not configured properly!\nOne possibility is that tmpdir isn't writable. If necessary, please create\nan /etc/my.cnf config file and set tmpdir there. \nCurrently tmpdir = " + tmpDir;
	    	    	 		dbServerStatus.status = 3;
	    	    	 		tempTablesCheckedOK = false; // But still test next time
	    	    	 		return dbServerStatus;
	    	    		}
	    	    		tempTablesCheckedOK = true;
    	    		}
    	    	}
    	    	else if (dbConnInfo.ServerType == 1 && numH2Clips > MAX_H2_CLIPS) {
    		    	dbServerStatus.status = 2;
    	 	 		dbServerStatus.message = "Recommended Database Size Exceeded";
	    			dbServerStatus.details = "The built-in database should only be used for small databases.\nContact support for help with migrating to another database.";
	    		    return dbServerStatus;
    	    	}
    	 		try {
    	 	 		dbServerStatus.status = 1;
    	 	 		dbServerStatus.message = "Database OK";
    	 	 		dbServerStatus.details = "Installed schema version " + installedSchema;
    	 	 		// Schema checks run only for extended requests; an exception from them lowers
    	 	 		// the result to warning (2) instead of failing it.
    	 	 		dbServerStatus.extendedDetails = getExtendedDetails ? DbManager.performSchemaChecks(true) : "";
    	 		}
    	 		catch(Exception ex) {
    		    	dbServerStatus.status = 2;
    	 	 		dbServerStatus.message = "Unable to check status of 'catdv' database";
    	 	 		dbServerStatus.details = ex.toString();
    	 		}
    	    }
    		
    		else {
    	    	dbServerStatus.status = 3;
    	    	// && binds before ||: versions below '2.01' other than '1.04', and any version
    	    	// starting '3.00', cannot be updated automatically. E.g. '1.50' and '3.00.2' need
    	    	// a manual update, while '4.20' can be updated by the user.
    	    	if (installedSchema.compareTo("2.01") < 0 && !installedSchema.equals("1.04") || installedSchema.startsWith("3.00")) {
    	    		dbServerStatus.message = "Database requires update. Manual update required.";
    				dbServerStatus.details = "Database version: " + installedSchema + ", expected:" + "4.54" + ". Installed database version is not supported for automatic update.";
    	    	}
    	    	else if (installStatus.status == 3) {
    	    		dbServerStatus.message = "Database requires update. Manual update required.";
    				dbServerStatus.details = "Database needs updating (from " + installedSchema + " to " + "4.54" + "). Can't update as installation directory is not set properly.";
    	    	}
    	    	else {
    				dbServerStatus.message = "Database requires update";
    				dbServerStatus.details = "Database needs updating (from " + installedSchema + " to " + "4.54" + "). Click 'Update Database' to update.";
    				dbServerStatus.requiresUpdate = true;
    	    	}
    		}
    	}
    	else {
    		// Reached when the query succeeds but returns a null version string.
    		dbServerStatus.status = 3;
    		dbServerStatus.message = "Corrupt Database";
			dbServerStatus.details = "Can't read schema information. Manual configuration required.";
    	}

    	return dbServerStatus;
    }

    
	//////////////////////////
	// Web Server status
		
	public synchronized WebServerStatus getWebServerConfigStatus(boolean refresh) {
		// Starts from the file and licence check. When that is fine (1), and either the last
		// server status is not a failure (3) or the web server is type 2, the live web status
		// replaces it. For type 1, a live failure is reported only as a warning (2).
		if (refresh) {
			WebServerStatus newWebServerConfigStatus = refreshWebServerConfigStatus();

			// Only fetch detailed status of web server if it's configured and may be running
			if (newWebServerConfigStatus.status == 1
				&& (serverStatus.status != 3 || ServerConfiguration.getInstance().getWebServerType() == 2)) {
				newWebServerConfigStatus = refreshWebServerStatus();
				// If there's an error in status just report WARNING if it's built-in 
				if (newWebServerConfigStatus.status == 3 && ServerConfiguration.getInstance().getWebServerType() == 1) { 
					newWebServerConfigStatus.status = 2;
				}
			}

			if (!newWebServerConfigStatus.equals(webServerConfigStatus)) {
				webServerConfigStatus = newWebServerConfigStatus;
	    		fireStatusChanged();
	    	}
		}
		return webServerConfigStatus;
	}

	public synchronized WebServerStatus getWebServerStatus(boolean refresh) {
		if (refresh) {
			// Always refreshes the configuration status first, which may already hold the live
			// status; a second live query follows only when that result is OK and a web server
			// type is set.
			WebServerStatus newWebServerStatus = getWebServerConfigStatus(true);
			if (newWebServerStatus.status == 1 && ServerConfiguration.getInstance().getWebServerType() != 0) {
				newWebServerStatus = refreshWebServerStatus();
			}

			if (!newWebServerStatus.equals(webServerStatus)) {
				webServerStatus = newWebServerStatus;
	    		fireStatusChanged();
	    	}
		}
		return webServerStatus;
	}


	/**
	 * Checks the web licence first, then the files the configured web server type needs, and
	 * returns the first problem found. Reaching the end means everything needed is present but the
	 * server is not yet known to be running; the callers then query it live.
	 */
	private WebServerStatus refreshWebServerConfigStatus() {
    	ServerConfiguration serverConfig = ServerConfiguration.getInstance();
    	ServerPreferences prefs = ServerPreferences.getInstance();
    	
    	// Without web access, the details are the web licence's own error when the stored web code
    	// is invalid, and a plain not-licensed text otherwise.
    	if (!hasWebLicense()) {
    		String details = null;
    		RegistrationSupport.WebLicence webLicence = new RegistrationSupport.WebLicence(webCode, webUser);
    		if (!webLicence.isValid()) {
    			details = webLicence.getErrorMessage();
    		}
    		else {
    			details = "You are not licensed to use the Web Client";
    		}
    		return new WebServerStatus(2, "No Web Client License", details);
    	}
    		
    	// Type 2: the web application archive in the install directory is expected in the servlet
    	// container's webapps folder, and the copy counts as current only when both its
    	// modification time and size match the source.
    	if (serverConfig.getWebServerType() == 2) {
	    	String tomcatPath = serverConfig.getTomcatInstallPath();
	    	if (tomcatPath == null) {
	    		return new WebServerStatus(3, "Not Configured", "Tomcat install path not set");
	    	}
	    	
	    	File tomcatDir = new File(tomcatPath);
	    	File webapps = new File(tomcatDir, "webapps");
	    	if (!webapps.isDirectory()) {
	    		return new WebServerStatus(3, "Configutation Problem", "Can't find '"+webapps+"'");
	    	}

	    	File webClientSrc = new File(serverConfig.getInstallPath(), "catdv.war");
	    	if (!webClientSrc.exists()) {
	    		return new WebServerStatus(3, "Configutation Problem", "Can't find '"+webClientSrc+"'");
	    	}
	    	
	    	File webClientDest = new File(webapps, "catdv.war");
	    	if (!webClientDest.exists()) {
	    		return new WebServerStatus(3, "Not Installed", "CatDV web applications are not installed in Tomcat webapps", WebServerStatus.REQUIRES_INSTALL);
	    	}
	    	
	    	// E.g. a copy of equal size but with a different modification time still reports
	    	// REQUIRES_UPDATE.
	    	if (webClientDest.lastModified() != webClientSrc.lastModified() || webClientDest.length() != webClientSrc.length()) {
	    		return new WebServerStatus(3, "Out of date", "Installed web applications are not up to date", WebServerStatus.REQUIRES_UPDATE);
	    	}
    	}
    	
    	else if (serverConfig.getWebServerType() == 1) {
    		// Type 1: the document root is accepted either as a directory or as the same path with
    		// .war appended.
    		String wwwroot = prefs.webDocumentRoot;
	    	if (wwwroot == null) {
	    		return new WebServerStatus(3, "Not Configured", "Tomcat install path not set");
	    	}
	    	
	    	File webRoot = new File(wwwroot);
	    	File webRootWar = new File(wwwroot+".war");
	    	if (!webRoot.isDirectory() && !webRootWar.exists()) {
	    		return new WebServerStatus(3, "Configuration Problem", "Can't find document root: '"+webRoot+"'");
	    	}
	    		 	
	       	// Check whether the web server port is already in use when starting built-in Web Server 
	    	// We avoid doing this if it's already running, or server is in the process of starting 
	    	// We close the web socket again 
	    	if (prefs.webServerEnabled && serverStatus.status == 3 && !serverIsStarting) {
		    	try {
		    		Socket testSocket = new Socket(InetAddress.getLocalHost(), prefs.webServerPort);
		    		testSocket.close();
			   		return new WebServerStatus(2, "Port " + prefs.webServerPort + " in use", "If you used Tomcat with a previous version of CatDV Server you will need to stop or uninstall it.");
		    	}
		    	catch(Exception ex) {
		    	}
	    	}
    	}
    	
    	else {
    		// No web server type is set; the result is a warning (2) when web access is licensed
    		// and OK (1) otherwise.
    		return new WebServerStatus(hasWebLicense() ? 2 : 1, "No Web Server Configured", "");
    	}
	    	
    	return new WebServerStatus(1, "Configured but not running", "");
    }

	/**
	 * Static and never reset, so after the first failure in refreshWebServerStatus no later stack
	 * trace is printed, even if a success comes in between.
	 */
	private static boolean webErrorFirstTime = true; 

	/**
	 * Asks the server configuration for the web server info object and takes its 'status' string
	 * as the message; a missing key gives a warning (2). A FileNotFoundException becomes 'Service
	 * not found', and any other failure is status 3, with REQUIRES_RESTART added for type 2.
	 */
	private WebServerStatus refreshWebServerStatus() {
    	ServerConfiguration serverConfig = ServerConfiguration.getInstance();
    	WebServerStatus status = new WebServerStatus();
    	try {
    		JSONObject bag =  serverConfig.getWebServerInfo(false);
    		status.status = 1;
    		status.message = bag.getString("status", null);
    		if (status.message == null) {
    			status.status = 2;
    			status.message = "Unexpected response";
    		}
    	}
      	catch(FileNotFoundException ex) {
    		status.status = 3;
    		status.message = "Service not found: " + ex.getMessage();
    	}
    	catch(Exception ex) {
    		status.status = 3;
    		status.message = ex.getMessage();
    		if (serverConfig.getWebServerType() == 2) {
    			status.webAppStatus = WebServerStatus.REQUIRES_RESTART;
    		}
    		if (webErrorFirstTime) {
    			ex.printStackTrace();
    		}
    		webErrorFirstTime = false;
    	}
    	return status;
	}
		
    ///////////////////////
    // CatDV SERVER status
    
    public Status getServerStatus(boolean refresh, boolean getExtendedDetails) {
        // Not synchronized; as with the database getter, a request for extended details returns
        // the fresh status directly.
        if (refresh) {
        	Status newServerStatus = refreshServerStatus(getExtendedDetails);
        	if (!newServerStatus.equals(serverStatus)) {
        		serverStatus = newServerStatus;
        		fireStatusChanged();
        	}
        	if (getExtendedDetails) return newServerStatus;
        }
        return serverStatus;
    }

    // To limit logging/UI noise, only the last reported response is stored for analysis, 
    // and we only print stack traces for the first connection error 
    private String lastServerResponse;
    /**
     * Cleared after the first printed failure and never set again, so later connection failures
     * are not traced.
     */
    private boolean printServerStackTrace = true;
    		
	// Uses RMI/checkStatus method
	private Status refreshServerStatus(boolean getExtendedDetails) {
    	// Looks up the server over Java RMI and calls checkStatus. A reply starting 'Running (' is
    	// OK, and any other reply is a warning with the reply as details; both end the startup
    	// flag. A ServerException is judged against the startup window, and any other Throwable,
    	// including a lookup failure, becomes 'Server Connection Failed'.
    	ServerConfiguration serverConfig = ServerConfiguration.getInstance();
	       	String serverUrl = serverConfig.getServerURL();
	        Status serverStatus = new Status();

			try {
				if (serverUrl.indexOf('/') < 0) {
    				serverUrl = "rmi://" + serverUrl + "/CatDVServer";
    			}
				ServerAPI server = (ServerAPI) Naming.lookup(serverUrl);

		        try {
		        	String serverResponse = server.checkStatus();

		        	// Print response when it changes, for debugging 
			       	if (lastServerResponse == null || !lastServerResponse.equals(serverResponse)) {
				       	System.out.println("Server response: " + serverResponse);
				       	lastServerResponse = serverResponse;
			       	}

			       	if (serverResponse.startsWith("Running (")) {
			       		serverStatus.status = 1;
			       		serverStatus.message = "CatDV Server OK";
			       		serverStatus.details = "Successfully connected to CatDV Server";
				        serverStatus.extendedDetails = getExtendedDetails ? server.getStatus(null) : ""; // null = no params
				        serverIsStarting = false;
				       	}
			       	else {
			       		serverStatus.status = 2;
			       		serverStatus.message = "Server Warning";
			    		serverStatus.details = serverResponse;
				        serverStatus.extendedDetails = getExtendedDetails ? server.getStatus(null) : ""; // null = no params
				        serverIsStarting = false;
			       	}
		        }
		        catch(ServerException ex) {
		        	// During startup an error shows as 'Starting...' until 70 s have passed since
		        	// the start stamp. E.g. at 30 s it is still a warning, and at 71 s it becomes
		        	// a failure that also clears the flag.
		        	if (serverIsStarting) {
		        		long now = System.currentTimeMillis();
		        		if (now - timeServerStarted < MAX_SERVER_START_TIME) {
				       		serverStatus.status = 2;
							serverStatus.message = "Starting...";
							serverStatus.details = "Waiting for CatDV Server to start";
		        		}
		        		else {
				       		serverStatus.status = 3;
							serverStatus.message = "Failed to Start";
							serverStatus.details = "Timed out waiting for CatDV Server to start";
				        	serverIsStarting = false;
		        		}
		        	}
		        	else {
				       	serverStatus.status = 3;
						serverStatus.message = "Communications Error";
						serverStatus.details = ex.getMessage();
		        	}
		        }
			}
			catch(Throwable ex) {
       			if (printServerStackTrace) {
    				ex.printStackTrace();
    				printServerStackTrace = false; // Only for first failure
    			}
        		// This path leaves serverIsStarting unchanged, so lookup failures during a startup
        		// keep the 250 ms polling rate but show as a failure (3).
        		serverStatus.status = 3;
        		serverStatus.message = "Server Connection Failed";
               	serverStatus.details = "Cannot connect to server";
               	// Appends the last message the server wrote, stamped with the modification time of
               	// status.txt in the install directory; when the failure's cause is a
               	// ConnectException, that message also becomes the headline.
               	String msg = serverConfig.readStatusMessage();
               	if (msg != null && msg.length() > 0) {
	        		File f = new File(serverConfig.getInstallPath(), "status.txt");
	               	serverStatus.details += "\n\nLast status message as of " + new Timestamp(f.lastModified()) + " says:\n" + msg;
	        		if (ex.getCause() instanceof ConnectException) {
	        			serverStatus.message = msg;
	        		}
               	}
			}
		return serverStatus;
    }

}
