/*
 * Runs as one ordered scenario over shared state. start() prepares the install folder and launches
 * Main once, and the @Order values, not the method names, fix the sequence, because later tests
 * depend on earlier ones: C3's wizard installs the schema, C2 leaves the server stopped, and C8
 * sets the bare address that C5 uses. Helpers find components by type and text and read Swing
 * state on the event thread through edt. They start window actions with click so modal dialogs
 * cannot block the test, and poll with waitFor instead of fixed pauses. closeDialogs and stop()
 * clear leftover windows, server processes and the install folder.
 */
package telvabex.catdv.controlpanel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.Predicate;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.condition.EnabledIfEnvironmentVariable;

import telvabex.catdv.server.restapi.ServerFixture;
import telvabex.common.data.DbConnectionInfo;

/**
 * C1-C8: the control panel started as its users start it (Main on an install folder), each job
 * driven through the window's own actions, with its dialogs answered as a user would. The install
 * folder's launchServer runs the real server on this class path, on free ports and an H2 file
 * database that the setup wizard installs. Needs a display (Xvfb under CI).
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@EnabledIfEnvironmentVariable(named = "DISPLAY", matches = ".+")
class ControlFrameTest {

	/**
	 * Shared by all tests, which the per-class lifecycle allows: the install folder, its log file,
	 * the server's RMI port and the JDBC URL of its H2 database.
	 */
	File home, logfile;
	int rmiPort;
	String dbUrl;
	ControlFrame frame;
	ServerConfiguration config;

	@BeforeAll
	void start() throws Exception {
		// Points the file preference store at temporary folders unless a run already set them, so
		// the settings written below stay out of the account's own preferences.
		for (String root : new String[] { "java.util.prefs.userRoot", "java.util.prefs.systemRoot" }) {
			if (System.getProperty(root) == null) System.setProperty(root, Files.createTempDirectory("prefs").toString());
			// the folders the preferences keep their files and locks in (an earlier test may have removed them)
			new File(System.getProperty(root), root.endsWith("userRoot") ? ".java/.userPrefs" : ".systemPrefs").mkdirs();
		}
		// the install folder as shipped, before the setup wizard has installed its database
		home = ServerFixture.installFolder();
		// Removes H2 files from an earlier run, so C3 finds the database not installed.
		for (File f : home.listFiles((d, name) -> name.startsWith("catdv.") && name.endsWith(".db"))) f.delete();
		rmiPort = Integer.parseInt(ServerFixture.setting(home, "catdv.rmiport"));
		// the shipped setting names the built-in database relative to the install folder
		DbConnectionInfo db = new DbConnectionInfo(ServerFixture.setting(home, "catdv.database"));
		assertEquals("./catdv", db.Database);
		// Made absolute so the URL opens the same file as the server, which runs from the install
		// folder.
		db.Database = new File(home, "catdv").getPath();
		db.AutoCreate = false;
		dbUrl = db.getUrl();
		// A key no editor page shows; C4 checks that a save keeps it.
		Files.writeString(new File(home, "catdv.properties").toPath(), "webclient.title=Kept\n", java.nio.file.StandardOpenOption.APPEND);
		// the web app war that the build lays out before the tests
		Files.copy(new File("target/install/catdv.war").toPath(), new File(home, "catdv.war").toPath());
		// launchServer runs the server on this class path, and notes each process it starts
		File launch = new File(home, "launchServer");
		// Runs this JVM's java with the test class path in place of the shipped lib folder, quoted
		// for paths with spaces, and appends each started process id to server.pid for pids().
		Files.writeString(launch.toPath(), Files.readString(launch.toPath()).replace("java -cp \"lib/*\"", "'" + System.getProperty("java.home")
				+ "/bin/java' -cp '" + System.getProperty("java.class.path") + "'") + "echo $! >> server.pid\n");
		launch.setExecutable(true);
		new File(home, "lib").mkdirs();
		new File(home, "lib/server.jar").createNewFile();
		// Both preference roots get the RMI address on the configured port, the built-in web
		// server and no Tomcat path, flushed so Main reads them at start.
		for (Preferences p : new Preferences[] { Preferences.userRoot(), Preferences.systemRoot() }) {
			p = p.node("telvabex.catdv.server.controller");
			p.put("serverUrl", "rmi://127.0.0.1:" + rmiPort + "/CatDVServer");
			p.putInt("webServerType", ServerConfiguration.WEB_BUILT_IN);
			p.remove("tomcatPath");
			p.flush();
		}

		logfile = File.createTempFile("CatDVControlPanel", ".log");
		logfile.deleteOnExit();
		// Cleared so Main reads the install folder's settings, and put back afterwards.
		String propsFile = System.clearProperty("catdv.properties");
		PrintStream out = System.out, err = System.err;
		System.setProperty("catdv.redirect", logfile.getPath());
		// Main gets the redirect property naming the temporary log file; the saved streams are
		// restored afterwards so test output stays on the console. C8 later opens that log.
		try {
			Main.main(new String[] { home.getPath() });
		}
		finally {
			System.setOut(out);
			System.setErr(err);
			System.clearProperty("catdv.redirect");
			if (propsFile != null) System.setProperty("catdv.properties", propsFile);
		}
		// Main returns with its window up; the showing ControlFrame is the one under test.
		for (Frame f : Frame.getFrames())
			if (f instanceof ControlFrame && f.isShowing()) frame = (ControlFrame)f;
		assertNotNull(frame);
		config = ServerConfiguration.getInstance();
		// No server runs yet, so the status poll has to report a failed connection before the
		// tests begin.
		waitFor("server row", () -> row(2).startsWith("Server Connection Failed"), 30);
	}

	@AfterAll
	void stop() throws Exception {
		new File(home, "terminate_catdv").createNewFile();
		// The stop request file asks a running server to quit, and the loop gives it up to 30
		// seconds (300 polls of 100 ms) to report Stopped. After that, only processes whose
		// command line names CatDVServer are destroyed, so a recorded pid reused by another
		// process is left alone.
		for (int i = 0; i < 300 && !pids().isEmpty() && !"Stopped".equals(status()); i++) Thread.sleep(100);
		// any server still there after that is one of ours, still running
		for (long pid : pids())
			ProcessHandle.of(pid).filter(p -> p.info().commandLine().orElse("").contains("CatDVServer")).ifPresent(ProcessHandle::destroy);
		if (frame != null) SwingUtilities.invokeAndWait(frame::dispose);
		ServerFixture.remove(null, home);
	}

	@AfterEach
	void closeDialogs() throws Exception {
		// Disposes dialogs a failed test left open, so the next test's lookups by title cannot
		// find a stale one.
		edt(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof Dialog && w.isShowing()) w.dispose();
			return null;
		});
	}

	@Test
	@Order(1)
	void c3SetupWizard() throws Exception {
		// click does not wait, because the wizard's modal dialog would block an event thread task
		// until it closes.
		click(frame::showSetupWizard);
		SetupForm wizard = (SetupForm)waitFor("wizard", () -> window(SetupForm.class::isInstance), 20);
		// the licence page shows the refusal; setup may go on without a licence
		waitFor("licence refusal", () -> has(wizard, JLabel.class, l -> "Please Enter a valid registration code".equals(l.getText())), 20);
		press(wizard, "Next >");
		// The licence refusal is accepted with OK, and the wizard goes on.
		assertTrue(answer("License", "OK").contains("Continue setup without a valid license?"));
		// the database page finds the H2 database empty, and installs the schema
		waitFor("install offered", () -> has(wizard, AbstractButton.class, b -> b.getText().equals("Install Database") && b.isEnabled()), 30);
		assertTrue(has(wizard, JLabel.class, l -> "Database not installed".equals(l.getText())));
		press(wizard, "Next >");
		// The first box confirms the install; the second reports the result.
		answer("Install database schema", "OK");
		assertTrue(answer("Install/Update Schema", "OK").contains("Successfully updated database schema to version 4.54."));
		// the web server page: built-in server, not licensed for the web client
		waitFor("web page", () -> has(wizard, JLabel.class, l -> "No Web Client License".equals(l.getText()) && l.isShowing()), 30);
		press(wizard, "Finish");
		waitFor("wizard closed", () -> !wizard.isDisplayable(), 20);
		// Checked in the database itself, not just in the window.
		assertEquals("4.54", query(dbUrl, "SELECT version FROM version WHERE type='DB Schema'"));
		waitFor("database row", () -> row(1).equals("Database OK"), 30);
		assertEquals(ServerConfiguration.WEB_BUILT_IN, config.getWebServerType());
	}

	@Test
	@Order(2)
	void c2StartRestartAndStopServer() throws Exception {
		serverRunning();
		// One pid since the start: only the server this test launched.
		assertEquals(1, pids().size());
		// the server opened the database that the wizard installed in the install folder
		assertEquals("Running", status());
		// restart: the running server is asked to stop, and a new one started once it has
		press(frame, "Restart");
		// A second pid shows that Restart launched a new process rather than reusing the old one.
		waitFor("server restarted", () -> pids().size() == 2 && row(2).equals("CatDV Server OK"), 120);
		assertEquals("Running", status());

		press(frame, "Stop");
		waitFor("server stopped", () -> row(2).equals("Stopped"), 60);
		// The stop request file is gone once the server has stopped.
		assertFalse(new File(home, "terminate_catdv").exists());
		assertEquals("Stopped", status());
	}

	@Test
	@Order(3)
	void c1StatusRows() throws Exception {
		// C2 left the server stopped.
		serverRunning();
		waitFor("rows", () -> row(0).equals("Please Enter a valid registration code") && row(1).equals("Database OK")
				&& row(2).equals("CatDV Server OK") && row(3).equals("No Web Client License"), 30);
		// Red for the missing registration, orange for the web client, and the database and server
		// lights alike.
		assertEquals(Color.RED, frame.lights[0].getBackground());
		assertEquals(frame.lights[1].getBackground(), frame.lights[2].getBackground());
		assertEquals(Color.ORANGE, frame.lights[3].getBackground());
		assertEquals("Successfully connected to CatDV Server", edt(frame.details[2]::getText));
		// Start is disabled while the server runs, Stop enabled.
		assertFalse(edt(frame.btnStart::isEnabled));
		assertTrue(edt(frame.btnStop::isEnabled));
		// details: the server's own status, and the schema checks
		click(() -> frame.showDetails(2));
		String details = text(dialog("CatDV Server"));
		assertTrue(details.startsWith("CatDV Server OK") && details.contains("Up since: "), details);
		click(() -> frame.showDetails(1));
		String database = text(dialog("Database"));
		// The driver line appears once, so details are not listed twice.
		assertTrue(database.contains("Content summary: ") && database.indexOf("Driver: ") == database.lastIndexOf("Driver: "), database);
	}

	@Test
	@Order(4)
	void c8LogsPathAddressAndAbout() throws Exception {
		assertTrue(edt(frame.miLog::isEnabled));
		click(frame.miLog::doClick);
		// The log dialog is titled by the log file's name, and its text is the panel's own output
		// redirected in start().
		assertTrue(text(dialog(logfile.getName())).contains("CatDV Server Control Panel 7.4.3"));

		// Server Log: the data directory's logs, where launchServer writes the server's log
		click(frame::showServerLog);
		// The chooser's starting folder must already hold server.log.
		JFileChooser chooser = find(dialog("Open"), JFileChooser.class, c -> true);
		File serverLog = new File(edt(chooser::getCurrentDirectory), "server.log");
		assertTrue(serverLog.exists(), serverLog::getPath);
		// Selecting and approving run on the event thread, as a user's choice would.
		edt(() -> { chooser.setSelectedFile(serverLog); chooser.approveSelection(); return null; });
		assertTrue(text(dialog("server.log")).contains("Server running"));

		click(frame::editInstallPath);
		Dialog input = message("Input");
		assertEquals(home.getPath(), find(input, JTextField.class, f -> true).getText());
		// OK with the path unchanged must leave the install path as it was, checked below.
		press(input, "OK");
		click(frame::editServerAddress);
		input = message("Input");
		JTextField address = find(input, JTextField.class, f -> true);
		// A bare host and port, without a scheme or service name; C5 relies on the panel accepting
		// it.
		edt(() -> { address.setText("127.0.0.1:" + rmiPort); return null; });
		press(input, "OK");
		waitFor("address", () -> config.getServerURL().equals("127.0.0.1:" + rmiPort), 10);
		assertEquals(home.getPath(), config.getInstallPath());

		click(frame::showAbout);
		String about = text(dialog("About"));
		assertTrue(about.contains("Install path: " + home.getPath()) && about.contains("Server address: 127.0.0.1:" + rmiPort)
				&& about.contains("Version " + config.getVersion()), about);
		// Closing the window ends the program.
		assertEquals(javax.swing.JFrame.EXIT_ON_CLOSE, frame.getDefaultCloseOperation());
	}

	@Test
	@Order(5)
	void c5Housekeeping() throws Exception {
		// a server that could not open its database is down, with no data to run housekeeping on
		press(frame, "Stop");
		waitFor("server stopped", () -> row(2).equals("Stopped"), 60);
		File props = new File(home, "catdv.properties");
		String settings = Files.readString(props.toPath());
		// Multiline mode lets ^ and $ match the catdv.database line inside the file; the original
		// text is kept to write back.
		Files.writeString(props.toPath(), settings.replaceAll("(?m)^catdv.database=.*$", "catdv.database=type=1;database=./missing"));
		press(frame, "Start");
		waitFor("server down", () -> edt(frame.details[2]::getText).startsWith("Server is down: "), 120);
		// Housekeeping stays off while the server is down.
		assertFalse(edt(frame.btnHousekeeping::isEnabled));
		press(frame, "Stop");
		waitFor("server stopped", () -> row(2).equals("Stopped"), 60);
		Files.writeString(props.toPath(), settings);
		serverRunning();
		// the status poll and housekeeping both take the bare host address set in C8
		waitFor("server running", () -> row(2).equals("CatDV Server OK") && edt(frame.btnHousekeeping::isEnabled), 30);
		press(frame, "Housekeeping");
		// The box's text must equal the newest Housekeeping audit row.
		String result = answer("Housekeeping", "OK");
		// the server's own audit row of the run holds the result shown
		assertEquals(result, query(dbUrl, "SELECT details FROM auditLog WHERE action='Housekeeping' ORDER BY time DESC LIMIT 1"));
	}

	@Test
	@Order(6)
	void c4ServerConfigurationWithLdap() throws Exception {
		// COALESCE gives 0 when cache set 1 has no row yet, so the check after saving still
		// compares numbers.
		String cacheVersion = query(dbUrl, "SELECT COALESCE(MAX(version), 0) FROM cacheSet WHERE id=1");
		// A free port with nothing listening, so every LDAP connection attempt fails.
		int closedPort = ServerFixture.freePort();
		click(frame::editConfiguration);
		Dialog editor = dialog("Edit Server Config");
		JCheckBox recycle = find(editor, JCheckBox.class, c -> c.getText().equals("Use recycle bin"));
		LDAPConfigPanel ldap = find(editor, LDAPConfigPanel.class, p -> true);
		edt(() -> {
			// The LDAP tab is brought forward so its buttons are showing, which press requires.
			recycle.setSelected(false);
			((javax.swing.JTabbedPane)SwingUtilities.getAncestorOfClass(javax.swing.JTabbedPane.class, ldap)).setSelectedComponent(ldap);
			ldap.setLDAPUrl("ldap://127.0.0.1:" + closedPort);
			return null;
		});
		// LDAP: the connection test and the browse login report that no server answers
		press(editor, "Test");
		assertTrue(answer("Failed", "OK").startsWith("Failed to connect to LDAP server: "));
		press(editor, "Browse");
		Dialog login = dialog("LDAP Login");
		press(login, "Log In");
		answer("LDAP Login Failed", "OK");
		// Cancel closes the login box after the failure.
		press(login, "Cancel");
		// a group mapping
		press(editor, "+");
		Dialog mapping = dialog("LDAP Group Mapping");
		List<JTextField> fields = findAll(mapping, JTextField.class);
		// The first field is the group, the second the role; the group name with "&&" checks that
		// the text is saved as typed.
		edt(() -> { fields.get(0).setText("Editors && Staff"); fields.get(1).setText("Editor"); return null; });
		press(mapping, "OK");
		// The mapping list changes on the event thread, so it is read through edt.
		waitFor("mapping", () -> edt(() -> ldap.getGroupMapModel().size() == 1), 10);
		press(editor, "Save");
		waitFor("saved", () -> !editor.isShowing(), 20);

		java.util.Properties saved = new java.util.Properties();
		try (var in = Files.newInputStream(new File(home, "catdv.properties").toPath())) { saved.load(in); }
		assertEquals("false", saved.getProperty("catdv.useRecycleBin"));
		assertEquals("ldap://127.0.0.1:" + closedPort, saved.getProperty("ldap.url"));
		assertEquals("Editors && Staff", saved.getProperty("ldap.map.group"));
		assertEquals("Editor", saved.getProperty("ldap.map.catdvrole"));
		// keys it does not show, or shows under Other, are kept
		assertEquals("Kept", saved.getProperty("webclient.title"));
		assertEquals("/catdv/media/", saved.getProperty("media.url"));
		// Saving kept the previous file beside it as catdv.properties.old.
		assertTrue(new File(home, "catdv.properties.old").exists());
		// Saving also raises cache set 1's version by one.
		assertEquals(Integer.parseInt(cacheVersion) + 1, Integer.parseInt(query(dbUrl, "SELECT version FROM cacheSet WHERE id=1")));

		// opened again, it shows what was saved
		click(frame::editConfiguration);
		Dialog again = dialog("Edit Server Config");
		LDAPConfigPanel ldap2 = find(again, LDAPConfigPanel.class, p -> true);
		// A reopened editor reads back the saved values.
		assertEquals("ldap://127.0.0.1:" + closedPort, edt(ldap2::getLDAPUrl));
		assertEquals("Editor", edt(() -> ldap2.getGroupMapModel().get(0).catdvRole));
		assertFalse(edt(find(again, JCheckBox.class, c -> c.getText().equals("Use recycle bin"))::isSelected));
		press(again, "Cancel");
	}

	@Test
	@Order(7)
	void c7ExternalTomcat() throws Exception {
		// An empty Tomcat folder with only webapps and a catalina.out line for the log viewer.
		File tomcat = Files.createTempDirectory("tomcat").toFile(), webapps = new File(tomcat, "webapps"), war = new File(home, "catdv.war");
		webapps.mkdirs();
		new File(tomcat, "logs").mkdirs();
		Files.writeString(new File(tomcat, "logs/catalina.out").toPath(), "INFO: Server startup in 1234 ms\n");
		// The web menu is off while the built-in web server is chosen.
		assertFalse(edt(frame.webMenu::isEnabled));
		chooseWebServer("External Tomcat", tomcat.getPath());
		waitFor("web menu", () -> edt(frame.webMenu::isEnabled), 10);

		// no Tomcat there yet: start and stop say so
		click(frame::startTomcat);
		// No bin folder yet, so both scripts are missing.
		assertEquals("Unable to locate Tomcat startup script", answer("Error", "OK"));
		click(frame::stopTomcat);
		assertEquals("Unable to locate Tomcat shutdown script", answer("Error", "OK"));

		click(frame::installWebApp);
		answer("Install CatDV Web Applications", "Yes");
		assertEquals("Successfully installed CatDV Web Applications", answer("Install CatDV Web Application", "OK"));
		File installed = new File(webapps, "catdv.war");
		// The war is copied byte for byte and keeps its modification time.
		assertTrue(java.util.Arrays.equals(Files.readAllBytes(war.toPath()), Files.readAllBytes(installed.toPath())));
		assertEquals(war.lastModified(), installed.lastModified());
		// Tomcat expanded it; an update replaces the war and moves the expanded copy aside
		new File(webapps, "catdv").mkdir();
		// With webapps/catdv present, this install counts as an update.
		click(frame::installWebApp);
		answer("Update CatDV Web Applications", "Yes");
		assertEquals("Successfully updated CatDV Web Applications", answer("Update CatDV Web Application", "OK"));
		assertTrue(new File(webapps, "catdvold").isDirectory() && !new File(webapps, "catdv").exists());

		new File(tomcat, "bin").mkdirs();
		File startup = new File(tomcat, "bin/startup.sh");
		// The script touches a file named started in the Tomcat folder, which proves the panel ran
		// it.
		Files.writeString(startup.toPath(), "#!/bin/sh\ntouch \"$(dirname \"$0\")/../started\"\n");
		startup.setExecutable(true);
		click(frame::startTomcat);
		waitFor("tomcat started", () -> new File(tomcat, "started").exists(), 20);

		click(frame::showTomcatLogs);
		assertTrue(text(dialog("catalina.out")).contains("Server startup in 1234 ms"));
		// Back to the built-in server so later tests see the web menu off again.
		chooseWebServer("Built-in Web Server", null);
		waitFor("web menu", () -> !edt(frame.webMenu::isEnabled), 10);
	}

	@Test
	@Order(8)
	void c6DatabaseTools() throws Exception {
		// built-in database: backup through H2's SCRIPT
		File backup = new File(Files.createTempDirectory("backup").toFile(), "h2-backup.sql");
		click(frame::backupDatabase);
		// The file dialog is answered with the backup path.
		chooseFile("Choose backup file", backup);
		assertTrue(answer("Export Database", "OK").startsWith("Backup completed"));
		// H2's SCRIPT output includes its table definitions.
		assertTrue(Files.readString(backup.toPath()).contains("CREATE CACHED TABLE"));
		// The audit row's details hold the backup path.
		assertEquals(backup.getPath(), query(dbUrl, "SELECT details FROM auditLog WHERE action='Backup performed'"));

		// MariaDB: the server must be stopped for the schema install and the restore
		String adminUrl = System.getenv("CATDV_TEST_MARIADB");
		// Without an admin URL the rest of this test is skipped.
		assumeTrue(adminUrl != null && !adminUrl.isEmpty(), "CATDV_TEST_MARIADB is not set");
		DbConnectionInfo admin = new DbConnectionInfo(adminUrl), info = new DbConnectionInfo(admin);
		// The timestamp makes the database name unique per run.
		info.Database = "catdv_cp_" + System.currentTimeMillis();
		info.Username = info.Password = "catdv_test";
		press(frame, "Stop");
		waitFor("server stopped", () -> row(2).equals("Stopped"), 60);
		config.setDbConnectionInfo(info);
		// mysqldump is needed for the MariaDB backup below.
		config.setMySQLDump(config.locateMySQLDump());
		try {
			waitFor("install offered", () -> edt(frame.miSchema::isEnabled), 30);
			click(frame::installOrUpdateSchema);
			adminLogin("Update Schema", admin);
			assertTrue(answer("Install/Update Schema", "OK").contains("Successfully updated database schema to version 4.54."));
			waitFor("database row", () -> row(1).equals("Database OK"), 30);
			// One clip in catalog 0, which the recycle bin step below then deletes as its only
			// clip.
			query(admin.getUrl(), "INSERT INTO " + info.Database + ".clip (id, seq, catalogID, name) VALUES (5001, 0, 0, 'Deleted clip')");

			backup = new File(backup.getParentFile(), "mariadb-backup.sql");
			click(frame::backupDatabase);
			// Backup asks for the admin login under the same title as the schema update.
			adminLogin("Update Schema", admin);
			chooseFile("Choose backup file", backup);
			assertTrue(answer("Export Database", "OK").startsWith("Backup completed"));
			assertTrue(Files.readString(backup.toPath()).contains("'Deleted clip'"));
			assertEquals(backup.getPath(), query(info.getUrl(), "SELECT details FROM auditLog WHERE action='Backup performed'"));

			click(frame::emptyRecycleBin);
			answer("Empty Recycle Bin", "OK");
			// The first box confirms, the second gives the count.
			assertEquals("Delete 1 clips from the recycle bin", answer("Empty Recycle Bin", "OK"));
			assertEquals("0", query(info.getUrl(), "SELECT COUNT(*) FROM clip"));

			click(frame::restoreDatabase);
			answer("Import Database", "OK");
			chooseFile("Choose backup file", backup);
			adminLogin("Import Database", admin);
			// Restore asks for confirmation, the file and the admin login, in that order.
			assertEquals("Database restored", answer("Import Database", "OK"));
			assertEquals("Deleted clip", query(info.getUrl(), "SELECT name FROM clip WHERE catalogID=0"));
			// The database replaced by the restore is kept under the name plus Old, and holds no
			// clips since the recycle bin was emptied before.
			assertEquals("0", query(admin.getUrl(), "SELECT COUNT(*) FROM " + info.Database + "Old.clip"));

			// starting and stopping the database server is not available on Linux
			assertFalse(edt(frame.miStartDb::isEnabled) || edt(frame.miStopDb::isEnabled));
			click(frame::startDatabaseServer);
			assertEquals("Function not available", answer("Error", "OK"));
			click(frame::stopDatabaseServer);
			assertEquals("Function not available", answer("Error", "OK"));
		}
		finally {
			// Both databases are dropped whether the steps passed or failed.
			query(admin.getUrl(), "DROP DATABASE IF EXISTS " + info.Database);
			query(admin.getUrl(), "DROP DATABASE IF EXISTS " + info.Database + "Old");
		}
	}

	// ----- helpers: what a user sees and does

	/** Chooses the web server on the setup wizard's last page, leaving the running server as it is. */
	void chooseWebServer(String choice, String tomcatPath) throws Exception {
		// Walks the wizard from the start, as the web server choice is on its last page.
		click(frame::showSetupWizard);
		SetupForm wizard = (SetupForm)waitFor("wizard", () -> window(SetupForm.class::isInstance), 20);
		press(wizard, "Next >");
		answer("License", "OK");
		waitFor("database page", () -> has(wizard, JLabel.class, l -> "Database OK".equals(l.getText()) && l.isShowing()), 30);
		press(wizard, "Next >");
		// waitFor returns the button itself once a showing one whose text starts with the choice
		// appears.
		JRadioButton radio = waitFor(choice, () -> edt(() -> find(wizard, JRadioButton.class, b -> b.getText().startsWith(choice) && b.isShowing())), 30);
		edt(() -> {
			radio.doClick();
			if (tomcatPath != null) {
				JLabel label = find(wizard, JLabel.class, l -> "Install Path:".equals(l.getText()));
				// The Tomcat path field is the component right after its label in the same
				// container.
				List<Component> row = List.of(label.getParent().getComponents());
				((JTextField)row.get(row.indexOf(label) + 1)).setText(tomcatPath);
			}
			return null;
		});
		press(wizard, "Finish");
		// No keeps the running server as it is.
		answer("Restart Required", "No");
		waitFor("wizard closed", () -> !wizard.isDisplayable(), 20);
	}

	/** Starts the server with the Start button unless it is running. */
	void serverRunning() throws Exception {
		// Waits until the status has settled either way: Start enabled or the server reported up.
		waitFor("server status", () -> edt(frame.btnStart::isEnabled) || row(2).equals("CatDV Server OK"), 30);
		if (edt(frame.btnStart::isEnabled)) press(frame, "Start");
		waitFor("server running", () -> row(2).equals("CatDV Server OK"), 120);
	}

	String row(int i) throws Exception {
		// Swing state is read on the event thread.
		return edt(frame.messages[i]::getText);
	}

	String status() throws Exception {
		File f = new File(home, "status.txt");
		// The first line of status.txt, or null before the server has written one.
		return f.exists() ? Files.readAllLines(f.toPath()).get(0) : null;
	}

	List<Long> pids() throws Exception {
		File f = new File(home, "server.pid");
		// One pid per line, as launchServer appends them.
		return f.exists() ? Files.readAllLines(f.toPath()).stream().map(Long::valueOf).toList() : List.of();
	}

	/** Runs an action of the window on the event thread without waiting for it, as a click does. */
	static void click(Runnable action) {
		SwingUtilities.invokeLater(action);
	}

	static void press(Container c, String label) throws Exception {
		// Waits for a showing button whose trimmed text matches the label, then clicks it without
		// waiting.
		AbstractButton b = waitFor(label, () -> find(c, AbstractButton.class, x -> label.equals(x.getText().trim()) && x.isShowing()), 20);
		click(b::doClick);
	}

	/** Waits for a message box, presses one of its buttons and returns its text. */
	static String answer(String title, String button) throws Exception {
		Dialog d = message(title);
		// Read before pressing, since the box is gone afterwards.
		String text = text(d);
		press(d, button);
		waitFor("closed " + title, () -> !d.isShowing(), 20);
		return text;
	}

	static Dialog message(String title) throws Exception {
		// Only dialogs holding an option pane count, so an editor with the same title is not taken
		// for a message.
		return (Dialog)waitFor(title, () -> edt(() -> window(w -> w instanceof Dialog && title.equals(((Dialog)w).getTitle())
				&& find((Dialog)w, JOptionPane.class, p -> true) != null)), 120);
	}

	static Dialog dialog(String title) throws Exception {
		return (Dialog)waitFor(title, () -> window(w -> w instanceof Dialog && title.equals(((Dialog)w).getTitle())), 60);
	}

	/** Answers a MySQL 'root' login box with the admin login. */
	static void adminLogin(String title, DbConnectionInfo admin) throws Exception {
		Dialog d = message(title);
		edt(() -> {
			// JPasswordField is also a JTextField, so it is left out when finding the user name
			// field.
			find(d, JTextField.class, f -> !(f instanceof JPasswordField)).setText(admin.Username);
			find(d, JPasswordField.class, f -> true).setText(admin.Password);
			return null;
		});
		press(d, "OK");
	}

	static void chooseFile(String title, File file) throws Exception {
		FileDialog d = (FileDialog)waitFor(title, () -> window(w -> w instanceof FileDialog && title.equals(((FileDialog)w).getTitle())), 60);
		edt(() -> {
			// Hiding the file dialog lets the panel's waiting call return; directory and file are
			// set in the same event thread task, so the panel reads the chosen file.
			d.setVisible(false);
			d.setDirectory(file.getParent());
			d.setFile(file.getName());
			return null;
		});
	}

	static Window window(Predicate<Window> p) {
		// The first showing window that matches, in Window.getWindows order; null if none.
		for (Window w : Window.getWindows())
			if (w.isShowing() && p.test(w)) return w;
		return null;
	}

	/** The labels and text shown in a window. */
	static String text(Component c) throws Exception {
		return edt(() -> {
			StringBuilder sb = new StringBuilder();
			// Collects label and text area text depth first, joining non-empty parts with
			// newlines.
			if (c instanceof JLabel && ((JLabel)c).getText() != null) sb.append(((JLabel)c).getText());
			if (c instanceof JTextArea) sb.append(((JTextComponent)c).getText());
			if (c instanceof Container)
				for (Component child : ((Container)c).getComponents()) {
					String t = text(child);
					if (t.length() > 0) sb.append(sb.length() > 0 ? "\n" : "").append(t);
				}
			return sb.toString();
		});
	}

	static <T extends Component> boolean has(Container c, Class<T> type, Predicate<T> p) throws Exception {
		return edt(() -> find(c, type, p)) != null;
	}

	static <T extends Component> T find(Container c, Class<T> type, Predicate<T> p) {
		List<T> all = findAll(c, type);
		return all.stream().filter(p).findFirst().orElse(null);
	}

	static <T extends Component> List<T> findAll(Container c, Class<T> type) {
		List<T> found = new java.util.ArrayList<>();
		for (Component child : c.getComponents()) {
			// Each child is listed before its own descendants, so find returns the first match in
			// that order.
			if (type.isInstance(child)) found.add(type.cast(child));
			if (child instanceof Container) found.addAll(findAll((Container)child, type));
		}
		return found;
	}

	static <T> T edt(Callable<T> call) throws Exception {
		// invokeAndWait may not be called on the event thread, so there the call runs directly.
		if (SwingUtilities.isEventDispatchThread()) return call.call();
		FutureTask<T> task = new FutureTask<>(call);
		SwingUtilities.invokeAndWait(task);
		// An exception from the call comes back wrapped by FutureTask.get.
		return task.get();
	}

	/** Polls until the value is true or non-null; fails after the given seconds. */
	@SuppressWarnings("unchecked")
	static <T> T waitFor(String what, Callable<T> value, int seconds) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		for (;;) {
			T v = value.call();
			// Any non-null value other than false ends the wait, so a found component or true both
			// count.
			if (v != null && !Boolean.FALSE.equals(v)) return v;
			// The value is always checked once before the deadline matters; e.g. 20 seconds allows
			// about 200 polls.
			assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
			Thread.sleep(100);
		}
	}

	/** The first column of the first row, or null; statements without rows are executed. */
	static String query(String url, String sql) throws Exception {
		// A fresh connection per call, closed with its statement.
		try (Connection conn = DriverManager.getConnection(url); Statement stmt = conn.createStatement()) {
			// execute returns false for updates and DDL, which give null.
			if (!stmt.execute(sql)) return null;
			ResultSet rs = stmt.getResultSet();
			return rs.next() ? rs.getString(1) : null;
		}
	}
}
