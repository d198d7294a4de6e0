package telvabex.catdv.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.rmi.Naming;
import java.rmi.RemoteException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;

import telvabex.catdv.server.restapi.ServerFixture;
import telvabex.catdv.shared.SConnection;
import telvabex.catdv.shared.ServerAPI;
import telvabex.common.rest.serialization.JSONDeserializer;
import telvabex.common.rest.serialization.JSONObject;

/**
 * S1 and W20 on a server process started as launchServer starts it: CatDVServer.main with the
 * install folder as working directory, on the shipped catdv.properties (free ports) without any
 * licence, and an H2 database installed through the control panel's path.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServerProcessTest {

	File home;
	int webPort;
	Process process;
	ServerAPI api;

	@BeforeAll
	void start() throws Exception {
		home = ServerFixture.installFolder();
		webPort = Integer.parseInt(ServerFixture.setting(home, "web.port"));
		// the control panel creates it before a launch, to stop an older server
		new File(home, "terminate_catdv").createNewFile();
		process = ServerFixture.launch(home, CatDVServer.class);
		for (int i = 0; !status().equals("Running"); i++) {
			assertTrue(process.isAlive() && i < 1200, () -> "status " + status() + ", log:\n" + log());
			Thread.sleep(100);
		}
		api = (ServerAPI)Naming.lookup("rmi://127.0.0.1:" + ServerFixture.setting(home, "catdv.rmiport") + "/CatDVServer");
	}

	@AfterAll
	void stop() throws Exception {
		if (home != null) ServerFixture.remove(process, home);
	}

	String status() {
		try { return Files.readAllLines(new File(home, "status.txt").toPath()).get(0); }
		catch (Exception e) { return e.toString(); }
	}

	String log() {
		return ServerFixture.log(home);
	}

	JSONObject get(String path) throws Exception {
		for (int i = 0; ; i++) {
			try {
				HttpResponse<String> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + webPort + path)).build(),
						HttpResponse.BodyHandlers.ofString());
				return (JSONObject)JSONDeserializer.deserialise(r.body());
			} catch (java.net.ConnectException e) {
				if (i > 300) throw e;
				Thread.sleep(100);
			}
		}
	}

	@Test
	@Order(1)
	void s1StatusWhileRunning() throws Exception {
		assertFalse(new File(home, "terminate_catdv").exists());
		String status = api.checkStatus();
		assertTrue(status.startsWith("Running (0 connections, up since "), status);
		// R1: without a licence the server refuses every connect
		IllegalStateException refused = assertThrows(IllegalStateException.class, () -> api.connect("", new SConnection("Tests", "tests", "1.0", 0)));
		assertEquals("Server is down: not registered", refused.getMessage());
		assertEquals("false", api.getProperty("isRegistered"));
		// the control panel's status details and housekeeping, without a connection
		String details = api.getStatus(null);
		assertTrue(details.startsWith("CatDV Server: "), details);
		assertTrue(details.contains("License: ") && details.contains("Up since: "), details);
		assertNotNull(api.performHousekeeping(null));
		// the example plug-in jar was discovered in the install's plugins folder
		String plugins = api.getProperty("pluginSummary");
		assertTrue(plugins.startsWith("Plugin Folder: " + new File(home, "plugins")), plugins);
		assertTrue(plugins.contains("\nName: Example Plugin\n") && plugins.contains("has not been certified"), plugins);
		// the web server answers; the service plug-in's endpoint is there, behind the web licence
		assertEquals("OK", get("/api/8/info").get("status"));
		JSONObject reply = get("/api/8/plugin.users");
		assertEquals("BUSY", reply.get("status"), reply::toString);
	}

	@Test
	@Order(2)
	void w20WebsocketNeedsALogin() throws Exception {
		// without a licence no REST login is possible, so the notification socket is closed as it opens
		CompletableFuture<Integer> closed = new CompletableFuture<>();
		HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create("ws://127.0.0.1:" + webPort + "/notifications"), new WebSocket.Listener() {
			@Override
			public CompletionStage<?> onClose(WebSocket w, int statusCode, String reason) {
				closed.complete(statusCode);
				return null;
			}
		}).get(20, TimeUnit.SECONDS);
		assertEquals(1008, closed.get(20, TimeUnit.SECONDS));
	}

	@Test
	@Order(3)
	void s1TerminationFileStopsIt() throws Exception {
		new File(home, "terminate_catdv").createNewFile();
		assertTrue(process.waitFor(60, TimeUnit.SECONDS), this::log);
		assertEquals(0, process.exitValue(), this::log);
		assertEquals("Stopped", status());
		assertFalse(new File(home, "terminate_catdv").exists());
		assertTrue(log().contains("Server stopped"), this::log);
		assertThrows(RemoteException.class, () -> api.checkStatus());
	}
}
