package telvabex.catdv.server.restapi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import telvabex.catdv.controlpanel.data.SchemaInstaller;
import telvabex.catdv.server.EmbeddedWebServer;
import telvabex.catdv.server.data.DataContext;
import telvabex.catdv.server.data.PermissionsData;
import telvabex.catdv.server.data.ServerDataContext;
import telvabex.catdv.server.data.SystemData;
import telvabex.catdv.server.logic.CacheManager;
import telvabex.catdv.server.logic.ServerSettings;
import telvabex.catdv.server.model.LoginUser;
import telvabex.catdv.server.plugin.PluginFramework;
import telvabex.catdv.server.restapi.logic.SessionManager;
import telvabex.catdv.server.restapi.logic.SessionState;
import telvabex.common.rest.serialization.JSONArray;
import telvabex.common.rest.serialization.JSONDeserializer;
import telvabex.common.rest.serialization.JSONObject;
import telvabex.util.caching.CacheRegister;

/**
 * One server for all REST tests, started the way CatDVServer starts it, on a catdv.properties
 * without any licence, an H2 database in memory holding create_catdv.sql as the control panel
 * installs it, and the REST service mounted by EmbeddedWebServer in Tomcat on the web root ROOT
 * of the install folder that the build lays out. Jobs behind a login begin behind the licence
 * check: an HTTP session's SessionState is given the LoginUser that a licensed login binds to it,
 * or the call goes in process with a DataContext holding the user.
 */
final class RestFixture {

	static final String DB = "jdbc:h2:mem:resttests;DB_CLOSE_DELAY=-1";
	private static ServerDataContext server;
	private static int port;

	/** The server's own data context, logged in as the system user. */
	static synchronized DataContext server() throws Exception {
		if (server != null) return server;
		File home = Files.createTempDirectory("resttests").toFile();
		if (System.getProperty("catdv.sqlscripts") == null && !SchemaInstaller.scriptFile().exists())
			System.setProperty("catdv.sqlscripts", "001_telvabex/src/main/install");
		try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
		File props = new File(home, "catdv.properties");
		try (FileWriter w = new FileWriter(props)) {
			w.write("catdv.database=" + DB + "\ntimestamp.format=20\ncatdv.useRoles=true\nweb.port=" + port
					+ "\nweb.documentroot=" + SchemaInstaller.scriptFile().getAbsoluteFile().toPath().resolve("../../../../target/install/ROOT").normalize().toString().replace('\\', '/') + "\nweb.workingdir=" + new File(home, "work").getPath().replace('\\', '/')
					+ "\nweb.uploadPath=" + new File(home, "uploads").getPath().replace('\\', '/') + "\ncatdv.web.debug.mode=true\ncatdv.webDownloadOriginals=true\ncatdv.webDownloadProxies=true\ncatdv.corsOrigins=http://trusted.example\n");
		}
		System.setProperty("catdv.properties", props.getPath());
		System.setProperty("java.awt.headless", "true");
		ServerSettings.load();
		SchemaInstaller.install(ServerSettings.getDbConnectionInfo());
		ServerDataContext dc = new ServerDataContext(ServerSettings.getDbConnectionInfo(), "CatDV Server", "localhost", true, ServerSettings.getServerEdition());
		SystemData.startupChecks(dc);
		CacheManager.checkCaches(dc);
		System.setProperty("catdv.plugins", ServerFixture.pluginsFolder(home).getPath());
		PluginFramework.getSharedInstance();
		new EmbeddedWebServer().start();
		for (int i = 0; ; i++) {
			try (Socket s = new Socket("localhost", port)) { break; }
			catch (Exception e) { if (i > 300) throw e; Thread.sleep(100); }
		}
		return server = dc;
	}

	static String url(String scheme, String path) {
		return scheme + "://localhost:" + port + path;
	}

	static LoginUser systemUser() throws Exception {
		return PermissionsData.getSystemLoginUser(server());
	}

	/** A data context holding the given user, as a plug-in's context does. */
	static DataContext as(LoginUser user) throws Exception {
		ServerDataContext dc = new ServerDataContext(server(), true, ServerSettings.getServerEdition());
		dc.setCurrentUser(user, false);
		return dc;
	}

	/**
	 * The state a licensed enterprise login leaves, on the in-process path: a data context holding
	 * the user, whose repository is opened with the enterprise edition, as CatDVServer and
	 * CatDVRestRequestContext open it from ServerSettings.getServerEdition() once a licence is read.
	 */
	static class Enterprise {
		final ServerDataContext dc;

		Enterprise(LoginUser user) throws Exception {
			server();
			dc = new ServerDataContext(ServerSettings.getDbConnectionInfo(), "REST API [" + user.getName() + "]", "localhost", true, ServerSettings.SERVER_EDITION_ENTERPRISE);
			dc.setCurrentUser(user, true);
		}

		/** The data of an OK reply, called in process with the context's session key, as plug-ins call it. */
		Object call(String method, String path, String body) throws Exception {
			try {
				return ok((JSONObject)JSONDeserializer.deserialise(CatDVRestService.callInProcess(dc, CatDVRestService.API_VERSION, method, path, body, "tests", dc.getSessionKey())));
			} finally {
				forget();
			}
		}

		/** The server-wide security caches (groups, users) keep nothing a licensed lookup filled for the unlicensed server of the other tests. */
		static void forget() {
			CacheRegister.invalidateCaches(CacheManager.CACHE_SET_SECURITY);
		}

		Object get(String path) throws Exception { return call("GET", path, null); }
		Object post(String path, String body) throws Exception { return call("POST", path, body); }
		Object put(String path, String body) throws Exception { return call("PUT", path, body); }
		Object delete(String path) throws Exception { return call("DELETE", path, null); }

		/**
		 * A GET whose handler writes its reply to the servlet response (media, zips), run on this
		 * state the way callInProcess runs the others: the request stand-in carries the query
		 * parameters and the browser's cookies, the response stand-in keeps the bytes.
		 */
		byte[] download(String path, Cookie... cookies) throws Exception {
			String[] pq = path.split("\\?", 2);
			Map<String, String[]> params = new HashMap<String, String[]>();
			if (pq.length > 1)
				for (String p : pq[1].split("&")) params.put(p.split("=")[0], new String[] { p.split("=")[1] });
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ServletOutputStream out = new ServletOutputStream() { @Override public void write(int b) { bytes.write(b); } };
			HttpServletRequest request = standIn(HttpServletRequest.class, (m, a) -> m.equals("getMethod") ? "GET" : m.equals("getCookies") ? cookies
					: m.equals("getParameter") && params.containsKey(a[0]) ? params.get(a[0])[0] : null);
			HttpServletResponse response = standIn(HttpServletResponse.class, (m, a) -> m.equals("getOutputStream") ? out : null);
			String[] elements = pq[0].split("/");
			CatDVRestRequestContext context = new CatDVRestRequestContext(dc, 1, CatDVRestService.API_VERSION, elements, params, "tests", dc.getSessionKey()) {
				@Override public HttpServletRequest getRequest() { return request; }
				@Override public HttpServletResponse getResponse() { return response; }
			};
			try {
				CatDVRestService.getRequestHandler(elements[0]).processRequest(context);
			} finally {
				forget();
			}
			return bytes.toByteArray();
		}
	}

	@SuppressWarnings("unchecked")
	static <T> T standIn(Class<T> type, BiFunction<String, Object[], Object> answer) {
		return (T)Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, m, a) -> {
			Object r = answer.apply(m.getName(), a);
			return r != null || !m.getReturnType().isPrimitive() || m.getReturnType() == void.class ? r : Array.get(Array.newInstance(m.getReturnType(), 1), 0);
		});
	}

	/** The in-process path plug-ins use: the reply envelope parsed from callInProcess. */
	static JSONObject inProcess(DataContext dc, String method, String path, String body) throws Exception {
		return (JSONObject)JSONDeserializer.deserialise(CatDVRestService.callInProcess(dc, CatDVRestService.API_VERSION, method, path, body, "tests", null));
	}

	static Object okInProcess(DataContext dc, String method, String path, String body) throws Exception {
		return ok(inProcess(dc, method, path, body));
	}

	/** The data of an envelope whose status is OK. */
	static Object ok(JSONObject reply) {
		assertEquals("OK", reply.get("status"), () -> "reply " + reply);
		return reply.get("data");
	}

	static JSONObject obj(Object o) { return (JSONObject)o; }
	static JSONArray arr(Object o) { return (JSONArray)o; }
	static int id(Object o) { return ((Number)o).intValue(); }

	/** One browser: an HTTP session with the server's REST service at /api/{version}/. */
	static class Client {
		final HttpClient http = HttpClient.newHttpClient();
		String sessionCookie;
		int lastStatus;
		HttpResponse<byte[]> last;

		/** A session with no user: it holds only what a request before login gives. */
		Client() throws Exception {
			server();
		}

		/**
		 * A session in the state a licensed login leaves: its SessionState holds the LoginUser, as
		 * SessionManager.connectWithCredentials binds it once the licence pool has admitted it.
		 */
		Client(LoginUser user) throws Exception {
			this();
			ok(call("GET", "session/key", null));
			sessionState().setCurrentUser(user, true);
		}

		SessionState sessionState() {
			String id = sessionCookie.substring("JSESSIONID=".length());
			for (Object pool : SessionManager.getSessionInfo().values()) {
				if (!(pool instanceof Map)) continue;
				for (Object s : (JSONArray)((Map<?, ?>)pool).get("connections"))
					if (((SessionState)s).getSessionID().equals(id)) return (SessionState)s;
			}
			throw new IllegalStateException("no session " + id);
		}

		HttpResponse<byte[]> send(String method, String path, String body, String... headers) throws Exception {
			path = path.replace("[", "%5B").replace("]", "%5D").replace(" ", "%20").replace("\"", "%22");
			HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://localhost:" + port + (path.startsWith("/") ? path : "/api/8/" + path)))
					.method(method, body != null ? HttpRequest.BodyPublishers.ofString(body) : HttpRequest.BodyPublishers.noBody());
			if (sessionCookie != null) b.header("Cookie", sessionCookie);
			if (body != null && (headers.length == 0 || !headers[0].equals("Content-Type"))) b.header("Content-Type", "application/json");
			for (int i = 0; i < headers.length; i += 2) b.header(headers[i], headers[i + 1]);
			last = http.send(b.build(), HttpResponse.BodyHandlers.ofByteArray());
			lastStatus = last.statusCode();
			for (String c : last.headers().allValues("Set-Cookie"))
				if (c.startsWith("JSESSIONID=")) sessionCookie = c.substring(0, c.indexOf(';') > 0 ? c.indexOf(';') : c.length());
			return last;
		}

		/** The parsed reply envelope. */
		JSONObject call(String method, String path, String body, String... headers) throws Exception {
			HttpResponse<byte[]> r = send(method, path, body, headers);
			return (JSONObject)JSONDeserializer.deserialise(new String(r.body(), "UTF-8"));
		}

		Object get(String path) throws Exception { return ok(call("GET", path, null)); }
		Object post(String path, String body) throws Exception { return ok(call("POST", path, body)); }
		Object put(String path, String body) throws Exception { return ok(call("PUT", path, body)); }
		Object delete(String path) throws Exception { return ok(call("DELETE", path, null)); }
	}
}
