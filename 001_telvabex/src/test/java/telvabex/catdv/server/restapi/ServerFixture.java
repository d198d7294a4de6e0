/*
 * Builds on RestFixture in two modes. In process, server() starts the RestFixture server, then
 * makes the CatDVServer RMI object, binds it in a fresh registry on a free port and keeps the
 * looked-up stub for api(). connection() then registers a client connection directly in that
 * server's connection manager and returns the ClientID a client would hold, and encrypt() turns a
 * password into what such a client sends. Out of process, installFolder prepares a folder, launch
 * runs a server there with output in server.log, and remove stops it and deletes the folder; main
 * is the entry point such a process can run to leave a logged-on connection in connection.ser.
 */
package telvabex.catdv.server.restapi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.rmi.registry.LocateRegistry;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.crypto.Cipher;

import telvabex.catdv.controlpanel.data.SchemaInstaller;
import telvabex.catdv.plugin.example.ExamplePlugin;
import telvabex.catdv.plugin.example.ExampleServicePlugin;
import telvabex.catdv.server.CatDVServer;
import telvabex.catdv.server.data.DataContext;
import telvabex.catdv.server.data.PermissionsData;
import telvabex.catdv.server.data.ServerDataContext;
import telvabex.catdv.server.logic.ServerSettings;
import telvabex.catdv.server.plugin.PluginFramework;
import telvabex.catdv.server.rmiapi.ClientConnection;
import telvabex.catdv.server.rmiapi.ConnectionManager;
import telvabex.catdv.server.rmiapi.RmiRequestContext;
import telvabex.catdv.server.rmiapi.RmiService;
import telvabex.catdv.shared.ClientID;
import telvabex.catdv.shared.SConnection;
import telvabex.catdv.shared.ServerAPI;
import telvabex.common.data.DbConnectionInfo;
import telvabex.util.Encryption;

/**
 * Shared by the server, RMI and plug-in tests. In process: RestFixture's server (settings,
 * database, plug-ins from a plugins folder holding the example plug-in jar, web server) with the
 * RMI service object built as CatDVServer.main builds it and bound in a registry on a free port.
 * Out of process: an install folder laid out as mvn package lays it out, for a server process
 * started as launchServer starts it (or through main below, to hold a licensed-state connection).
 */
public final class ServerFixture {

	/**
	 * Both are set once under the lock in server(); api is the remote stub for server.
	 */
	private static CatDVServer server;
	private static ServerAPI api;

	/** The server's RMI service object. */
	public static synchronized CatDVServer server() throws Exception {
		if (server == null) {
			// Set before the registry and the server object exist, so exported stubs name the
			// loopback address.
			System.setProperty("java.rmi.server.hostname", "127.0.0.1");
			// Settings, database and plug-ins come first, because the static fields below are read
			// from them.
			RestFixture.server();
			// as CatDVServer.main sets them once the settings are loaded
			CatDVServer.useRoles = Boolean.getBoolean("catdv.useRoles");
			CatDVServer.dbConnectionInfo = ServerSettings.getDbConnectionInfo();
			server = new CatDVServer(0);
			int port = freePort();
			// rebind replaces any earlier binding. The lookup goes back through the registry, so
			// api is the remote stub and not the local object.
			LocateRegistry.createRegistry(port).rebind("CatDVServer", server);
			api = (ServerAPI)LocateRegistry.getRegistry("127.0.0.1", port).lookup("CatDVServer");
		}
		return server;
	}

	/** The RMI stub a client looks up for server(). */
	public static ServerAPI api() throws Exception {
		server();
		return api;
	}

	/** The server's own data context, logged in as the system user. */
	public static DataContext context() throws Exception {
		return RestFixture.server();
	}

	/**
	 * A connection in the state a licensed connect leaves: ConnectionManager.connect builds the
	 * ClientConnection so and registers it once validateClientConnection has passed.
	 */
	public static ClientID connection(String user) throws Exception {
		return connection(server(), user);
	}

	public static ClientID connection(CatDVServer server, String user) throws Exception {
		ClientConnection c = new ClientConnection();
		c.details = new SConnection(user, "tests", "Tests 1.0", 8 | 32 | 64);
		c.details.actualHost = "127.0.0.1";
		c.details.apiVersion = PluginFramework.API_VERSION;
		// One timestamp fills created, lastUsed and lastPinged, so the connection looks freshly
		// used.
		c.details.created = c.details.lastUsed = c.details.lastPinged = System.currentTimeMillis();
		c.clientVersion = c.details.appVer;
		c.context = new RmiRequestContext(c, ServerSettings.getDbConnectionInfo(), true, ServerSettings.getServerEdition());
		// Both members are looked up as declared on RestService and opened with setAccessible, so
		// they are reached whatever their access; server must be an RmiService for invoke and get
		// to succeed.
		Method connections = RmiService.class.getDeclaredMethod("getConnectionManager");
		Field keys = RmiService.class.getDeclaredField("rsaKeyPair");
		connections.setAccessible(true);
		keys.setAccessible(true);
		ConnectionManager manager = (ConnectionManager)connections.invoke(server);
		// Holding the manager's lock while the ID is chosen and the connection added keeps other
		// code that locks the manager from taking the same ID in between. IDs start at the current
		// count plus 1000 and step past any in use: with 3 connections and 1003 taken, the new one
		// gets 1004.
		synchronized (manager) {
			c.connectionID = manager.numCurrentConnections() + 1000;
			while (manager.getConnection(c.connectionID) != null) c.connectionID++;
			manager.getConnections().add(c);
		}
		// The ClientID carries the server's public key as text, which encrypt() later decodes.
		return new ClientID(user, c.getHostname(), c.connectionID, c.details.created, ((Encryption.RSAKeyPair)keys.get(server)).publicKey.toString());
	}

	/**
	 * A server process for plug-in tests: CatDVServer.main in the working directory, then, once it
	 * runs, a connection in the licensed state, logged on as the system user through a SAML token,
	 * whose ClientID is written to connection.ser for the test's RMI client.
	 */
	public static void main(String[] args) throws Exception {
		// The server runs on its own thread so this thread can wait for it. If main throws, the
		// process exits with status 1 instead of waiting forever.
		new Thread(() -> {
			try { CatDVServer.main(args); } catch (Exception e) { e.printStackTrace(); System.exit(1); }
		}, "CatDVServer").start();
		// Exceptions, such as there being no instance yet, are retried after 100 ms. The loop ends
		// only when checkStatus reports Running, with no time limit.
		for (;;) {
			try { if (CatDVServer.getInstance().checkStatus().startsWith("Running")) break; }
			catch (Exception e) { Thread.sleep(100); }
		}
		CatDVServer server = CatDVServer.getInstance();
		ClientID id = connection(server, "Plug-in Tests");
		ServerDataContext dc = new ServerDataContext(ServerSettings.getDbConnectionInfo(), "tests", "localhost", true, ServerSettings.getServerEdition());
		// Logs the connection on as the system user with a SAML token the server registered for
		// that user; the short-lived context serves only to fetch the user and is disposed after.
		server.logon(id, "System", server.registerSAMLLogin(PermissionsData.getSystemLoginUser(dc)));
		dc.dispose();
		// Written under a temporary name and moved once closed, so connection.ser appears only
		// when complete. The move fails if connection.ser already exists.
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream("connection.tmp"))) { out.writeObject(id); }
		Files.move(Paths.get("connection.tmp"), Paths.get("connection.ser"));
	}

	/** A password as a client sends it: RSA-encrypted with the connection's public key. */
	public static String encrypt(ClientID id, String password) throws Exception {
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		// id.publicKey must be the Base64 of an X.509-encoded RSA public key.
		rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(id.publicKey))));
		// The password is encoded as UTF-8 before encryption, and the result is Base64 text.
		return Base64.getEncoder().encodeToString(rsa.doFinal(password.getBytes("UTF-8")));
	}

	public static int freePort() throws Exception {
		// The port is free when the socket closes; the caller binds it afterwards.
		try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
	}

	/** dir/plugins holding the example plug-in jar: the 002_plugin example classes with the manifest of 002_plugin's pom. */
	public static File pluginsFolder(File dir) throws Exception {
		File plugins = new File(dir, "plugins");
		plugins.mkdirs();
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().putValue("CatDV-Plugin", ExamplePlugin.class.getName());
		manifest.getMainAttributes().putValue("CatDV-Service-Plugin", ExampleServicePlugin.class.getName());
		// The example classes come from a directory on the class path or from a jar, which is
		// opened as a zip file system so both are walked the same way.
		Path classes = Paths.get(ExamplePlugin.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		Path root = Files.isDirectory(classes) ? classes : FileSystems.newFileSystem(classes, (ClassLoader)null).getPath("/");
		String pkg = ExamplePlugin.class.getPackage().getName().replace('.', '/');
		// The jar is rewritten on every call.
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(plugins, "example-plugin.jar")), manifest);
				Stream<Path> files = Files.walk(root.resolve(pkg))) {
			// Only regular files under the example package are copied. Entry names are the package
			// path plus the file's path below it, with forward slashes.
			for (Path f : (Iterable<Path>)files.filter(Files::isRegularFile)::iterator) {
				jar.putNextEntry(new JarEntry(pkg + "/" + root.resolve(pkg).relativize(f).toString().replace('\\', '/')));
				jar.write(Files.readAllBytes(f));
			}
		}
		return plugins;
	}

	/**
	 * A temporary install folder: the shipped catdv.properties with free ports (and these
	 * "key=value" settings in place of the shipped ones), create_catdv.sql, the web apps and
	 * plugins/. Its H2 database, catdv.mv.db in the folder, is installed as the control panel does.
	 */
	public static File installFolder(String... settings) throws Exception {
		// The source install folder is the one holding the schema script; every regular file below
		// it is copied with its relative path.
		Path install = SchemaInstaller.scriptFile().getAbsoluteFile().getParentFile().toPath();
		Path home = Files.createTempDirectory("catdv-install");
		try (Stream<Path> files = Files.walk(install)) {
			for (Path f : (Iterable<Path>)files::iterator) {
				if (Files.isRegularFile(f)) {
					Files.createDirectories(home.resolve(install.relativize(f)).getParent());
					Files.copy(f, home.resolve(install.relativize(f)), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		Path props = home.resolve("catdv.properties");
		String text = Files.readString(props);
		List<String> all = new ArrayList<>(Arrays.asList(settings));
		// Free ports are appended after the caller's settings, so they override any catdv.rmiport
		// or web.port passed in.
		all.addAll(Arrays.asList("catdv.rmiport=" + freePort(), "web.port=" + freePort()));
		for (String setting : all)
			text = text.replaceAll("(?m)^" + Pattern.quote(setting.substring(0, setting.indexOf('=') + 1)) + ".*$", Matcher.quoteReplacement(setting));
		Files.writeString(props, text);
		pluginsFolder(home.toFile());
		// A "./" in the database setting is replaced by the folder path, so the database files
		// land inside the install folder.
		SchemaInstaller.install(new DbConnectionInfo(setting(home.toFile(), "catdv.database").replace("./", home + "/")));
		return home.toFile();
	}

	/** The install folder's setting. */
	public static String setting(File home, String key) throws Exception {
		Properties p = new Properties();
		try (FileReader r = new FileReader(new File(home, "catdv.properties"))) { p.load(r); }
		// Returns null for a key that is not in the file.
		return p.getProperty(key);
	}

	/** A server process started as launchServer starts it: java on this class path, in the install folder. */
	public static Process launch(File home, Class<?> main) throws Exception {
		// Uses the same java executable and class path as the tests. stderr is merged into stdout,
		// and both go to server.log in the folder.
		return new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"), main.getName())
				.directory(home).redirectErrorStream(true).redirectOutput(new File(home, "server.log")).start();
	}

	/** Stops the server process, if still running, and deletes its install folder. */
	public static void remove(Process process, File home) throws Exception {
		if (process != null && process.isAlive()) {
			process.destroy();
			// Waits at most 60 seconds for the process to end, then deletes anyway.
			process.waitFor(60, TimeUnit.SECONDS);
		}
		try (Stream<Path> files = Files.walk(home.toPath())) {
			// Reverse path order puts every file before its parent folder, so folders are empty
			// when their turn comes; failed deletes are ignored.
			files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
		}
	}

	public static String log(File home) {
		// Returns the exception text instead of throwing, so the result can go straight into an
		// assertion message.
		try { return Files.readString(new File(home, "server.log").toPath()); }
		catch (Exception e) { return e.toString(); }
	}
}
