/*
 * Launches a server in a separate process from a fresh install folder and waits for it to write a
 * serialised client ID. The tests then drive the server over RMI as that client. With one test
 * instance per class, the fields set in start are shared by all tests. The Order annotations fix
 * the sequence: plug-in commands first, then the service endpoint, then shutdown, which must come
 * last because it stops the process. stop removes the process and folder whenever the folder was
 * created.
 */
package telvabex.catdv.server.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.rmi.Naming;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;

import telvabex.catdv.server.restapi.ServerFixture;
import telvabex.catdv.shared.ClientID;
import telvabex.catdv.shared.CommandParams;
import telvabex.catdv.shared.CommandResults;
import telvabex.catdv.shared.ServerAPI;
import telvabex.catdv.shared.ServerCommand;

/**
 * P1, P2 and R11 on a server process whose plug-in framework loads the example plug-in jar from the
 * install's plugins folder, through the RMI API of a desktop client connected in the state a
 * licensed connect leaves. The install keeps the control panel's default of no roles: without an
 * enterprise licence a role cannot be read, and the framework disables a plug-in whose client
 * context fails.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PluginJobsTest {

	File home;
	Process process;
	ServerAPI api;
	ClientID id;

	@BeforeAll
	void start() throws Exception {
		home = ServerFixture.installFolder("catdv.useRoles=false");
		process = ServerFixture.launch(home, ServerFixture.class);
		File connection = new File(home, "connection.ser");
		// Polls every 100 ms, up to 1200 times (about two minutes), and fails early if the process
		// exits. The server log is read only when the assertion fails.
		for (int i = 0; !connection.exists(); i++) {
			assertTrue(process.isAlive() && i < 1200, () -> ServerFixture.log(home));
			Thread.sleep(100);
		}
		// The file holds the ClientID that every API call below passes to identify this client
		// session.
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(connection))) { id = (ClientID)in.readObject(); }
		// The RMI port is read from the install's settings rather than fixed, so it matches
		// whatever the install folder configured.
		api = (ServerAPI)Naming.lookup("rmi://127.0.0.1:" + ServerFixture.setting(home, "catdv.rmiport") + "/CatDVServer");
	}

	@AfterAll
	void stop() throws Exception {
		if (home != null) ServerFixture.remove(process, home);
	}

	/**
	 * Finds a command by its exact name. If no command has that name, get() throws and the test
	 * fails.
	 */
	ServerCommand command(String name) throws Exception {
		return Arrays.stream(api.getServerCommands(id)).filter(c -> c.name.equals(name)).findFirst().get();
	}

	/**
	 * Flattens the form depth-first, with each item before its children. The order must match how
	 * the server reads the flat values array passed in the form calls.
	 */
	static List<String> names(ServerCommand.Argument[] items, List<String> names) {
		for (ServerCommand.Argument item : items) {
			names.add(item.name);
			if (item.children != null) names(item.children, names);
		}
		return names;
	}

	static CommandParams params(String event, String... arguments) {
		CommandParams params = new CommandParams();
		params.event = event;
		params.arguments = arguments;
		return params;
	}

	@Test
	@Order(1)
	void p1AndR11PluginCommands() throws Exception {
		String summary = api.getProperty("pluginSummary");
		assertTrue(summary.startsWith("Plugin Folder: " + new File(home, "plugins") + "\n\nName: Example Plugin\n"), summary);
		// The count covers every command the server lists for this client, including those from
		// the example plug-in.
		assertEquals(17, api.getServerCommands(id).length);

		// listed and performed; the plug-in is not certified, so a session's first command warns
		ServerCommand info = command("Test Client Info");
		CommandResults results = api.performCommand(id, info, new CommandParams());
		// A result mode of 1 carries the one-time caution. The same call repeated in this session
		// returns mode 0 with the real output.
		assertEquals(1, results.resultMode);
		assertTrue(results.message.startsWith("CAUTION: This plugin has not been certified"), results.message);
		results = api.performCommand(id, info, new CommandParams());
		assertEquals(0, results.resultMode);
		// The connected client acts as the System user, ID 0.
		assertTrue(results.message.contains("Logged On User Name: System\nLogged On User ID: 0\n"), results.message);
		assertTrue(results.message.endsWith("Plugin Path: " + new File(home, "plugins/example-plugin.jar") + "\n"), results.message);

		// an argument form, an event that updates it, and its submit button
		ServerCommand formCommand = command("Test Argument Form");
		ServerCommand.ArgumentForm form = api.getCommandArgumentForm(id, formCommand.id, formCommand.name);
		assertEquals("Plugin Form Test", form.title);
		List<String> names = names(form.items, new ArrayList<>());
		// One value per flattened item, all blank except the picklist. The index is found by name,
		// so the order of form items does not matter to the test.
		String[] values = new String[names.size()];
		Arrays.fill(values, "");
		values[names.indexOf("picklist2")] = "Paris";
		// Sending the picklist's name as the event returns only the items to update, here the
		// selection text set to the chosen value.
		ServerCommand.ArgumentForm updates = api.processCommandEvent(id, formCommand.id, formCommand.name, params("picklist2", values));
		assertEquals("txtSelection", updates.items[0].name);
		assertEquals("Paris", updates.items[0].initialValue);
		results = api.performCommand(id, formCommand, params("Print Arguments", values));
		assertTrue(results.message.contains("picklist2: Paris\n") && results.message.endsWith("event: Print Arguments"), results.message);

		// a chained action: the response names the next command, which the client runs as command -1
		results = api.performCommand(id, command("Test Chained Actions"), params(null, ""));
		// Mode 4 means the result carries a chained command. That command has ID -1, so its form
		// is fetched by -1 and its name.
		assertEquals(4, results.resultMode);
		ServerCommand chained = results.chainedCommand;
		assertEquals(-1, chained.id);
		assertEquals("Test Command Arguments", chained.name);
		assertEquals(14, api.getCommandArgumentForm(id, -1, chained.name).items.length);
		String[] answers = new String[14];
		Arrays.fill(answers, "");
		// Answer 1 is echoed back. Answer 13 picks the button: "Show Again" chains the same
		// command with answer 1 as the field's initial value, and "Print Arguments" finishes with
		// mode 0 and no further chain.
		answers[1] = "hello";
		answers[13] = "Show Again";
		results = api.performCommand(id, chained, params(null, answers));
		assertEquals(4, results.resultMode);
		assertEquals("hello", results.chainedCommand.arguments[1].initialValue);
		answers[13] = "Print Arguments";
		results = api.performCommand(id, results.chainedCommand, params(null, answers));
		assertEquals(0, results.resultMode);
		assertTrue(results.message.startsWith("0: \n1: hello\n"), results.message);
		assertNull(results.chainedCommand);
		// the chained command is used up
		assertThrows(RuntimeException.class, () -> api.performCommand(id, chained, params(null, answers)));
	}

	@Test
	@Order(2)
	void p2ServicePluginEndpoint() throws Exception {
		// the service plug-in registered /plugin.users at start; its handler asks the REST API for
		// the users, which it lists only on an enterprise server
		RuntimeException refused = assertThrows(RuntimeException.class, () -> api.callRESTAPI(id, "GET", "/plugin.users", null));
		assertEquals("Not supported in 'Workgroup' edition", refused.getMessage());
		// An endpoint path that no plug-in registered is rejected with a not-found message that
		// names it without the leading slash.
		assertEquals("Endpoint 'plugin.none' - not found", assertThrows(RuntimeException.class, () -> api.callRESTAPI(id, "GET", "/plugin.none", null)).getMessage());
	}

	@Test
	@Order(3)
	void s1ShutdownServerStopsIt() throws Exception {
		// The reply comes back before the process ends. The test then waits up to 60 seconds,
		// expects exit code 0, and checks that the log names the requester.
		assertEquals("Shutdown complete", api.shutdownServer(id));
		assertTrue(process.waitFor(60, TimeUnit.SECONDS), () -> ServerFixture.log(home));
		assertEquals(0, process.exitValue());
		assertTrue(ServerFixture.log(home).contains("Shutdown requested by Plug-in Tests@"), () -> ServerFixture.log(home));
	}
}
