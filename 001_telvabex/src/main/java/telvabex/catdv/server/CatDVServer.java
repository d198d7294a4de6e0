/*
 * Runs the server process. main loads settings, creates an RMI registry on catdv.rmiport (default
 * 1099), binds the instance and starts it, then polls once a second for the terminate_catdv file
 * or an administrator's shutdown request, launching housekeeping at most once a day. start opens
 * the database with retries, runs startup checks, the plugin framework and the optional embedded
 * web server, and records any failure in startupError instead of exiting. stop, reached from the
 * loop or from the JVM shutdown hook, runs once and releases these resources, writing each state
 * change to status.txt.
 */
package telvabex.catdv.server;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.sql.SQLException;

import telvabex.catdv.server.data.ServerDataContext;
import telvabex.catdv.server.data.SystemData;
import telvabex.catdv.server.logic.CacheManager;
import telvabex.catdv.server.logic.RegistrationSupport;
import telvabex.catdv.server.logic.ServerSettings;
import telvabex.catdv.server.plugin.PluginFramework;
import telvabex.catdv.server.rmiapi.ClientConnection;
import telvabex.catdv.server.rmiapi.ConnectionManager;
import telvabex.catdv.server.rmiapi.RmiService;
import telvabex.catdv.shared.ClientID;
import telvabex.common.data.DbConnectionInfo;
import telvabex.util.Timestamp;

/**
 * The server program: loads catdv.properties from the working directory (the install folder),
 * binds itself as "CatDVServer" in an RMI registry, opens the database, starts the plugins and the
 * web server, then runs until terminate_catdv appears or shutdownServer is called.
 * status.txt always holds the current state on its first line.
 */
public class CatDVServer extends RmiService {

	private static final long serialVersionUID = 1L;
	/**
	 * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000.
	 */
	private static final long HOUSEKEEPING_INTERVAL = 24 * 60 * 60 * 1000L;

	public static volatile long lastUpdateTime = System.currentTimeMillis();
	public static boolean useRoles;
	/** End of an evaluation period, null when there is none */
	public static Timestamp expires;
	public static DbConnectionInfo dbConnectionInfo;

	private static CatDVServer instance;
	private static Registry registry;
	/**
	 * Largest heap use seen by updateMemoryStats, which updates it under the class lock.
	 */
	private static long peakMemory;

	/**
	 * True until start finishes, whether it succeeded or not; checkStatus throws a RemoteException
	 * meanwhile.
	 */
	private volatile boolean startingUp = true;
	private volatile boolean shutdownPending;
	/**
	 * Set by an RMI thread in shutdown(ClientID) and read by the main loop, hence volatile.
	 */
	private volatile boolean shutdownRequested;
	/**
	 * Guarded by stop's monitor, so the main loop and the shutdown hook cannot both run the
	 * teardown.
	 */
	private boolean stopped;
	/**
	 * Null after a successful start; when set, housekeeping is never scheduled, and stop skips the
	 * shutdown checks and the plugin shutdown.
	 */
	private String startupError;
	private String warningMessage;
	private Timestamp startedTime = Timestamp.now();
	private ServerDataContext serverContext;
	private EmbeddedWebServer webServer;

	public CatDVServer(int port) throws Exception {
		super(port);
	}

	public static void main(String[] args) throws Exception {
		ServerSettings.load();
		// these were read at class initialisation, before catdv.properties was loaded
		RmiService.DEBUG = ConnectionManager.DEBUG = ServerSettings.DEBUG;
		useRoles = Boolean.getBoolean("catdv.useRoles");
		dbConnectionInfo = ServerSettings.getDbConnectionInfo();
		expires = ServerSettings.EXPIRY;
		lastUpdateTime = System.currentTimeMillis();

		// the control panel creates this before launching us, to stop any older instance
		File terminationFile = new File("terminate_catdv");
		terminationFile.delete();
		writeStatus("Starting...");

		try {
			// A port value that is not a number throws here, which writes the failure to
			// status.txt and ends the process with status 1.
			int port = Integer.parseInt(System.getProperty("catdv.rmiport", "1099").trim());
			registry = LocateRegistry.createRegistry(port);
			instance = new CatDVServer(port);
			registry.rebind("CatDVServer", instance);
		} catch (Exception e) {
			e.printStackTrace();
			writeStatus("Startup failed: " + e);
			System.exit(1);
		}
		// The hook also runs on the System.exit(0) below; the stopped flag makes that second call
		// to stop return at once.
		Runtime.getRuntime().addShutdownHook(new Thread(instance::stop));
		instance.start();

		// Housekeeping is due at once when enabled; any value other than "true" puts the next run
		// at Long.MAX_VALUE, so it never comes.
		long nextHousekeeping = System.getProperty("catdv.housekeeping", "true").equals("true") ? 0L : Long.MAX_VALUE;
		while (!terminationFile.exists() && !instance.shutdownRequested) {
			updateMemoryStats();
			// The next slot is set before the thread starts, and a run still in progress blocks a
			// new one, so runs never overlap.
			if (instance.startupError == null && System.currentTimeMillis() >= nextHousekeeping && !instance.isHousekeepingInProgress()) {
				nextHousekeeping = System.currentTimeMillis() + HOUSEKEEPING_INTERVAL;
				new Thread(() -> System.out.println(instance.performHousekeeping(null)), "Housekeeping").start();
			}
			Thread.sleep(1000);
		}
		terminationFile.delete();
		instance.stop();
		// RMI threads would keep the process alive
		System.exit(0);
	}

	private void start() {
		System.out.println("CatDV Server " + BuildVersion.getVersion() + " starting, RMI " + System.getProperty("java.rmi.server.hostname", "") + " " + dbConnectionInfo);
		if (!RegistrationSupport.hasValidRegistration())
			warningMessage = RegistrationSupport.getLicenseDescription(false);
		try {
			// the control panel's status checks open the built-in database too, and H2 refuses an
			// open while its lock file is changing (error 8000), while a server being restarted still
			// holds it (90020) or when its holder has just gone (90067): try again a second later
			for (int attempt = 1; serverContext == null; attempt++) {
				try {
					serverContext = new ServerDataContext(dbConnectionInfo, "CatDV Server", ServerSettings.getLocalHostName(), true, ServerSettings.getServerEdition());
				} catch (RuntimeException e) {
					int code = e.getCause() instanceof SQLException ? ((SQLException)e.getCause()).getErrorCode() : 0;
					// Gives up on the tenth attempt, or at once on any other error code; a cause
					// that is not an SQLException counts as code 0 and is rethrown. This allows at
					// most nine one-second waits.
					if (attempt == 10 || code != 8000 && code != 90020 && code != 90067)
						throw e;
					System.out.println("Database busy, trying again: " + e.getCause().getMessage());
					Thread.sleep(1000);
				}
			}
			SystemData.startupChecks(serverContext);
			CacheManager.checkCaches(serverContext);
			PluginFramework.getSharedInstance();
			if (System.getProperty("web.enabled", "true").equals("true")) {
				webServer = new EmbeddedWebServer();
				try {
					webServer.start();
				} catch (RuntimeException e) {
					warningMessage = (warningMessage != null ? warningMessage + "; " : "") + e.getMessage();
					webServer = null;
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
			startupError = e.getMessage() != null ? e.getMessage() : e.toString();
		}
		// Cleared only once startupError is final, so a caller that sees startup finished also
		// sees its outcome.
		startingUp = false;
		writeStatus(startupError != null ? "Startup failed: " + startupError : "Running");
		System.out.println(startupError != null ? "Startup failed: " + startupError : "Server running" + (warningMessage != null ? " (" + warningMessage + ")" : ""));
	}

	/** Runs once, from the main loop or the JVM shutdown hook */
	private synchronized void stop() {
		if (stopped)
			return;
		stopped = true;
		// Set before the teardown, so checkStatus and isShutdownPending report shutting down while
		// it runs.
		shutdownPending = true;
		writeStatus("Shutting down...");
		shutdown();
		try {
			// Has its own try block, so a failure here still lets plugins, web server, data
			// context and RMI exports be released below.
			if (serverContext != null && startupError == null)
				SystemData.shutdownChecks(serverContext);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (startupError == null)
				PluginFramework.getSharedInstance().shutdown();
			if (webServer != null)
				webServer.stop();
			if (serverContext != null)
				serverContext.dispose();
			// If any step in this block throws, the steps after it are skipped, but the final
			// status is still written.
			registry.unbind("CatDVServer");
			// Unexporting with force set to true removes the objects even while calls are pending,
			// so RMI threads don't keep the JVM running.
			UnicastRemoteObject.unexportObject(this, true);
			UnicastRemoteObject.unexportObject(registry, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		writeStatus("Stopped");
		System.out.println("Server stopped");
	}

	private static void writeStatus(String status) {
		try {
			// Files.write truncates the file first, leaving only the newest state; a failure is
			// printed and ignored, so status reporting never stops the server.
			Files.write(Paths.get("status.txt"), (status + "\n").getBytes("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static CatDVServer getInstance() {
		return instance;
	}

	/** The live RMI connection with this ID, or null */
	public static ClientConnection getClientConnection(int connectionID) {
		if (instance == null)
			return null;
		ConnectionManager connectionManager = instance.getConnectionManager();
		synchronized (connectionManager) {
			return connectionManager.getConnection(connectionID);
		}
	}

	/** Bytes in use now; the peak is kept for getMemoryStats */
	public static synchronized long updateMemoryStats() {
		Runtime runtime = Runtime.getRuntime();
		// Heap in use is allocated minus free: 512 MB total with 200 MB free gives 312 MB.
		long inUse = runtime.totalMemory() - runtime.freeMemory();
		peakMemory = Math.max(peakMemory, inUse);
		return inUse;
	}

	public static String getMemoryStats() {
		long inUse = updateMemoryStats();
		// Values are shown in kilobytes by integer division, so 1,500 bytes shows as 1K.
		return "Memory: " + (inUse / 1024) + "K in use, peak " + (peakMemory / 1024) + "K, max " + (Runtime.getRuntime().maxMemory() / 1024) + "K";
	}

	@Override
	public String checkStatus() throws RemoteException {
		// Throwing rather than returning lets a caller tell a server that is still starting from
		// one that has answered.
		if (startingUp)
			throw new RemoteException("Starting...");
		if (startupError != null)
			return "Server is down: " + startupError;
		if (shutdownPending)
			return "Shutting down...";
		return "Running (" + getConnectionManager().numCurrentConnections() + " connections, up since " + startedTime
				+ (warningMessage != null ? "; " + warningMessage : "") + ")";
	}

	/** RMI shutdownServer: only a system administrator may stop the server */
	@Override
	protected void shutdown(ClientID clientID) {
		ClientConnection connection = getClientConnection(clientID.connectionID);
		// A connection ID that is not live, or a connection without a logged-in user, is refused
		// the same way as a non-administrator.
		if (connection == null || connection.currentUser == null || !connection.currentUser.isSystemAdmin())
			throw new RuntimeException("Only a system administrator can shut down the server");
		System.out.println("Shutdown requested by " + clientID);
		// Only sets the flag; the main loop notices it within about a second and calls stop.
		shutdownRequested = true;
	}

	@Override
	protected boolean isStartingUp() {
		return startingUp;
	}

	@Override
	protected boolean isShutdownPending() {
		return shutdownPending;
	}

	@Override
	protected Timestamp getServerStartedTime() {
		return startedTime;
	}

	@Override
	protected String getWarningMessage() {
		return warningMessage;
	}

	@Override
	protected String getStartupError() {
		return startupError;
	}

	@Override
	protected DbConnectionInfo getDbConnectionInfo() {
		return dbConnectionInfo;
	}

	@Override
	protected ServerDataContext getServerContext() {
		return serverContext;
	}

	@Override
	protected PluginFramework getPluginFramework() {
		return PluginFramework.getSharedInstance();
	}
}
