/*
 * Deploys the /catdv web app on a port of its own next to RestFixture's REST server, then checks
 * its servlets, JSP pages, custom pages and SAML login over plain HTTP. deploy runs once. It
 * appends media, preview and mail settings to the server's property file and reloads them, and
 * starts EmbeddedWebServer from system properties that it sets and then restores. It waits for the
 * app to answer, then builds the catalog, clips, poster thumbnail and preview file whose IDs and
 * bytes the tests compare through the static fields. web sends every request with the Client's
 * JSESSIONID cookie and keeps any new one, so a Client stands for one browser session. loggedIn
 * fills that session directly, and receiveMail plays the mail server on the port that mail.host
 * names.
 */
package telvabex.catdv.server.restapi;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static telvabex.catdv.server.restapi.RestFixture.*;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import telvabex.catdv.controlpanel.data.SchemaInstaller;
import telvabex.catdv.plugin.AuthPlugin;
import telvabex.catdv.server.EmbeddedWebServer;
import telvabex.catdv.server.data.ClipData;
import telvabex.catdv.server.data.DataContext;
import telvabex.catdv.server.data.ServerDataContext;
import telvabex.catdv.server.data.SettingsData;
import telvabex.catdv.server.logic.AuthenticationManager;
import telvabex.catdv.server.logic.ServerSettings;
import telvabex.catdv.server.plugin.PluginFramework;
import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SSettings;
import telvabex.common.rest.serialization.JSONObject;
import telvabex.stubs.SamlIdpStandIn;
import telvabex.util.ByRef;

/**
 * H1-H5: the /catdv web app of src/main/install, deployed by EmbeddedWebServer as a configured web
 * app (web.app.path1) on a port of its own, over RestFixture's server (settings, H2 database), on
 * the unlicensed server. Pages behind a login show the licence refusal, then begin behind the check
 * with the session in the state a licensed login leaves (see loggedIn). The SAML login runs against
 * the stand-in identity provider of stubs/, through StandInAuthPlugin.
 */
class WebAppTest {

	/**
	 * port is the web app's port. catalog, clipID and thumb are set by deploy and looked up in the
	 * pages' HTML.
	 */
	static int port, catalog, clipID, thumb;
	/**
	 * movie is both written as the media file and expected back from the media and download paths.
	 */
	static byte[] poster, movie = "movie bytes".getBytes();
	static File media, previews;
	static String preview;
	/**
	 * Bound to any free port by deploy, named in mail.host, accepted on by receiveMail and closed
	 * after all tests.
	 */
	static ServerSocket smtp;

	@BeforeAll
	static void deploy() throws Exception {
		// Starts the fixture's server first, so its settings file and database exist before they
		// are changed here.
		server();
		// the shipped catdv.properties' media and mail settings, with folders of this test; the server reloads its settings
		File home = Files.createTempDirectory("webapp").toFile();
		media = new File(home, "media");
		new File(media, "day1").mkdirs();
		Files.write(new File(media, "day1/take1.mov").toPath(), movie);
		previews = new File(home, "previews");
		smtp = new ServerSocket(0);
		// The leading newline starts the first added setting on a fresh line, and backslashes
		// become slashes because a properties file reads a backslash as an escape.
		Files.writeString(new File(ServerSettings.getPropertyFilePath()).toPath(), "\nmedia.dir=" + media.getPath().replace('\\', '/')
				+ "\nmedia.url=/catdv/media/\npreview.dir=" + previews.getPath().replace('\\', '/') + "\npreview.url=/catdv/preview/\nmail.host=localhost:" + smtp.getLocalPort() + "\nmail.fields=Name,Tape,Notes,URL\nmail.recipients=you@example.com\n",
				StandardOpenOption.APPEND);
		// The server does not see the appended settings until they are reloaded.
		ServerSettings.reload();

		// a served request: the fixture's Tomcat has started, so the two do not register their ROOT contexts at once
		Client c = new Client(systemUser());
		port = ServerFixture.freePort();
		// The web app folder is the "catdv" folder next to the schema script.
		System.setProperty("web.app.path1", new File(SchemaInstaller.scriptFile().getAbsoluteFile().getParentFile(), "catdv").getPath());
		System.setProperty("web.app.url1", "/catdv");
		// web.port is saved and put back after start, and the app properties are cleared, because
		// only this start should read them.
		String webPort = System.getProperty("web.port");
		System.setProperty("web.port", Integer.toString(port));
		new EmbeddedWebServer().start();
		System.setProperty("web.port", webPort);
		System.clearProperty("web.app.path1");
		System.clearProperty("web.app.url1");
		// the port opens before the web app has started
		for (int i = 0; ; i++) {
			try { if (web(c, "GET", "/catdv/index.html", null).statusCode() == 200) break; } catch (IOException e) { }
			if (i > 300) throw new IllegalStateException("/catdv did not start");
			Thread.sleep(100);
		}
		catalog = CatalogClipTest.catalog(c, "H Catalog");
		CatalogClipTest.clip(c, catalog, "Other clip", "");
		// The clip's media path points at the file written above. Its tape T1 and its notes beach
		// are what the HTML and mail checks look for.
		JSONObject clip = CatalogClipTest.clip(c, catalog, "Take one", ",\"tape\":\"T1\",\"notes\":\"beach\",\"in\":0,\"out\":250,\"media\":{\"filePath\":\""
				+ new File(media, "day1/take1.mov").getPath().replace('\\', '/') + "\"}");
		clipID = id(clip.get("ID"));
		// A 40×30 JPEG is uploaded in base64 as a thumbnail of the clip's source media and then
		// set as the clip's poster, so the thumbnail servlet must return exactly these bytes.
		poster = MediaTest.jpeg(40, 30);
		thumb = id(obj(c.post("sourcemedia/" + clip.get("sourceMediaID") + "/thumbnails", "{\"mediaFrame\":12,\"imageData\":\""
				+ Base64.getEncoder().encodeToString(poster) + "\"}")).get("ID"));
		c.put("clips/" + clipID, "{\"posterID\":" + thumb + "}");
		// a preview of the clip's tape, named by timecode format, in and out
		SClip s = ClipData.getClip(server(), clipID, true);
		preview = s.tcFmt + "," + s.inFrame + "," + s.outFrame + ".mov";
		new File(previews, "T1").mkdirs();
		Files.write(new File(previews, "T1/" + preview).toPath(), "preview bytes".getBytes());
	}

	@AfterAll
	static void close() throws Exception { smtp.close(); }

	static String text(HttpResponse<byte[]> r) {
		return new String(r.body(), UTF_8);
	}

	static String location(HttpResponse<byte[]> r) {
		return r.headers().firstValue("Location").orElse(null);
	}

	/** The redirect's target, resolved against the request's URL. */
	static String redirect(HttpResponse<byte[]> r) {
		// Resolving against the request URI turns a relative Location into the full form that the
		// tests compare.
		return r.request().uri().resolve(location(r)).toString();
	}

	/**
	 * Each key and value is URL-encoded, and the pairs are joined with & in the map's order, which
	 * a LinkedHashMap keeps.
	 */
	static String form(Map<String, String> fields) {
		StringBuilder sb = new StringBuilder();
		fields.forEach((k, v) -> sb.append(sb.length() > 0 ? "&" : "").append(URLEncoder.encode(k, UTF_8)).append('=').append(URLEncoder.encode(v, UTF_8)));
		return sb.toString();
	}

	@Test
	void h1LiveHtmlServlets() throws Exception {
		// A Client with no session: none of these servlets asks for a login.
		Client c = new Client();
		String list = text(web(c, "GET", "/catdv/listClips?catalog=" + catalog, null));
		assertTrue(list.contains("<h1>Catalog Details: H Catalog</h1>"), list);
		assertTrue(list.contains("<a href='clipDetails?id=" + clipID + "'><img src='getThumbnail?id=" + thumb + "'"), list);
		assertTrue(list.contains("Other clip") && list.contains("day1/take1.mov") && list.contains("<td>\nT1\n</td>"), list);
		// Without the catalog parameter the servlet answers with a plain message instead of a
		// list.
		assertEquals("Missing parameter, need to specify catalog", text(web(c, "GET", "/catdv/listClips", null)).trim());

		String details = text(web(c, "GET", "/catdv/clipDetails?id=" + clipID, null));
		assertTrue(details.contains("<h1>Clip Details: Take one</h1>") && details.contains("Notes: beach<BR>"), details);
		assertTrue(details.contains("Source Media: " + new File(media, "day1/take1.mov").getPath().replace('\\', '/')), details);
		// The preview name's commas appear as %2C in the URL that the page embeds.
		String previewURL = "/catdv/preview/T1/" + preview.replace(",", "%2C");
		assertTrue(details.contains("<embed src='" + previewURL + "'") && details.contains("listClips?catalog=" + catalog), details);
		// preview.url maps onto preview.dir, so the file written by deploy comes back unchanged.
		assertArrayEquals("preview bytes".getBytes(), web(c, "GET", previewURL, null).body());

		HttpResponse<byte[]> r = web(c, "GET", "/catdv/getThumbnail?id=" + thumb, null);
		assertEquals("image/jpeg", r.headers().firstValue("Content-Type").get());
		assertArrayEquals(poster, r.body());

		// media.url maps onto media.dir, and the .mov extension gives the video content type.
		r = web(c, "GET", "/catdv/media/day1/take1.mov", null);
		assertEquals(200, r.statusCode());
		assertEquals("video/quicktime", r.headers().firstValue("Content-Type").get());
		assertArrayEquals(movie, r.body());
		// The download path serves the same bytes as an attachment named after the file.
		r = web(c, "GET", "/catdv/download/day1/take1.mov", null);
		assertEquals("application/octet-stream", r.headers().firstValue("Content-Type").get());
		assertEquals("attachment; filename=\"take1.mov\"", r.headers().firstValue("Content-Disposition").get());
		assertArrayEquals(movie, r.body());
		assertEquals(404, web(c, "GET", "/catdv/media/day1/missing.mov", null).statusCode());
	}

	/** A request to the web app's port; the path starts with /catdv. */
	static HttpResponse<byte[]> web(Client c, String method, String path, String form) throws Exception {
		// Requests without a form send no body. The 60-second timeout covers slow first compiles
		// of pages.
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path)).timeout(Duration.ofSeconds(60))
				.method(method, form != null ? HttpRequest.BodyPublishers.ofString(form) : HttpRequest.BodyPublishers.noBody());
		if (form != null) b.header("Content-Type", "application/x-www-form-urlencoded");
		if (c.sessionCookie != null) b.header("Cookie", c.sessionCookie);
		HttpResponse<byte[]> r = c.http.send(b.build(), BodyHandlers.ofByteArray());
		// Only the name=value part before the first ';' is kept, dropping the cookie's attributes;
		// without a ';' the whole header is kept.
		for (String cookie : r.headers().allValues("Set-Cookie"))
			if (cookie.startsWith("JSESSIONID=")) c.sessionCookie = cookie.substring(0, cookie.indexOf(';') > 0 ? cookie.indexOf(';') : cookie.length());
		return r;
	}

	@Test
	void h2LiveHtmlTags() throws Exception {
		Client c = new Client();
		// Without parameters the page lists the catalogs and prints the media.dir setting.
		String home = text(web(c, "GET", "/catdv/examples/catalog.jsp", null));
		assertTrue(home.contains("<a href=\"catalog.jsp?catalog=" + catalog + "\">H Catalog</a>"), home);
		assertTrue(home.contains("media.dir: " + media.getPath().replace('\\', '/')), home);

		String one = text(web(c, "GET", "/catdv/examples/catalog.jsp?catalog=" + catalog, null));
		assertTrue(one.contains("<h2>H Catalog (2 clips)</h2>"), one);
		assertTrue(one.contains("<input type='checkbox' name='c_" + clipID + "'>") && one.contains("/catdv/clip.jsp?id=" + clipID + "'>Take one</a>"), one);
		assertTrue(one.contains("<img src='/catdv/getThumbnail?id=" + thumb + "' width='64'>"), one);

		// The upper-case BEACH matches the notes "beach" of Take one only, with ignore1 set. The
		// result also links the clip's catalog.
		String found = text(web(c, "GET", "/catdv/examples/catalog.jsp?attr1=NameNotes&op1=0&ignore1=on&val1=BEACH", null));
		assertTrue(found.contains("catalog.jsp?catalog=" + catalog + "\">H Catalog</a>") && found.contains("<h2>Matching clips (1)</h2>"), found);
		assertTrue(found.contains(">Take one</a>") && !found.contains("Other clip"), found);

		// the clip basket lives in the session, and is sent by e-mail with a link to each clip
		String basket = text(web(c, "POST", "/catdv/examples/catalog.jsp?basket=show", "c_" + clipID + "=on"));
		assertTrue(basket.contains("<h2>Clip basket (1 clips)</h2>") && basket.contains(">Take one</a>"), basket);
		// an address that mail.recipients does not list is refused, and nothing is sent
		String refused = text(web(c, "POST", "/catdv/examples/catalog.jsp", "email=me%40example.com&to=else%40example.com&submit=send"));
		assertTrue(refused.contains("You need to specify a valid recipient"), refused);
		// The sink accepts on its own thread while the page's send blocks on it.
		CompletableFuture<String> mail = CompletableFuture.supplyAsync(WebAppTest::receiveMail);
		String sent = text(web(c, "POST", "/catdv/examples/catalog.jsp", "email=me%40example.com&name=Me&to=you%40example.com&subject=Clips&message=Look&submit=send"));
		assertTrue(sent.contains("Email sent ok"), sent);
		String message = mail.get(30, TimeUnit.SECONDS);
		// The body lists the clip's Name, Tape and Notes lines, from mail.fields, followed by the
		// sender's message.
		assertTrue(message.contains("Subject: Clips") && message.contains("Take one\nT1\nbeach\n") && message.contains("Look"), message);
		// The first clip.jsp URL in the mail must point at the web app's own port.
		Matcher link = Pattern.compile("(http://\\S+/clip\\.jsp\\?\\S+)").matcher(message);
		assertTrue(link.find(), message);
		assertEquals("http://localhost:" + port + "/catdv/clip.jsp?id=" + clipID, link.group(1));
		// The link's host part is cut off so that the same session can follow the path.
		String clipPage = text(web(c, "GET", link.group(1).substring(("http://localhost:" + port).length()), null));
		assertTrue(clipPage.contains("<h1>Take one</h1>") && clipPage.contains("<img src=\"getThumbnail?id=" + thumb + "\" alt=\"poster\">"), clipPage);
		assertTrue(clipPage.contains("<a href=\"/catdv/media/day1/take1.mov\">Media file</a>"), clipPage);
	}

	/** A one-message SMTP sink on the mail.host port: the message's text. */
	static String receiveMail() {
		// ISO_8859_1 decodes every byte, so whatever the mail's encoding, reading never fails.
		try (Socket s = smtp.accept(); BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), ISO_8859_1));
				PrintWriter out = new PrintWriter(s.getOutputStream())) {
			out.print("220 sink\r\n");
			out.flush();
			StringBuilder data = new StringBuilder();
			// Every command line is answered 250 and flushed by the loop's update clause. QUIT
			// ends the loop.
			for (String line; (line = in.readLine()) != null && !line.toUpperCase().startsWith("QUIT"); out.flush()) {
				// After DATA the sink reads lines up to the lone "." terminator, keeping each one
				// with a \n ending.
				if (line.toUpperCase().startsWith("DATA")) {
					out.print("354 go on\r\n");
					out.flush();
					while (!(line = in.readLine()).equals("."))
						data.append(line).append('\n');
				}
				out.print("250 ok\r\n");
			}
			// The reply is flushed when the writer is closed at the end of the try.
			out.print("221 bye\r\n");
			return data.toString();
		} catch (Exception e) {
			// Wraps checked exceptions so that supplyAsync can run this method.
			throw new RuntimeException(e);
		}
	}

	@Test
	void h3WebClientTags() throws Exception {
		Client c = new Client();
		// without a web licence the page header's anonymous login is refused, and the page sends the browser to log in
		HttpResponse<byte[]> r = web(c, "GET", "/catdv/default.jsp", null);
		assertEquals(302, r.statusCode());
		// The redirect carries cause=BUSY and the original path, URL-encoded, in fwd.
		assertEquals("http://localhost:" + port + "/catdv/login.jsp?cause=BUSY&fwd=%2Fcatdv%2Fdefault.jsp", redirect(r));
		assertTrue(text(web(c, "GET", "/catdv/login.jsp?cause=BUSY&fwd=%2Fcatdv%2Fdefault.jsp", null)).contains("all web licences are in use"));

		loggedIn(c);
		r = web(c, "GET", "/catdv/default.jsp", null);
		String page = text(r);
		assertEquals(200, r.statusCode(), page);
		// The page header resolves the default theme's stylesheet, the API URL and the logged-in
		// user's name, and the body lists the catalog made by deploy.
		assertTrue(page.contains("<link rel=\"stylesheet\" type=\"text/css\" href=\"/catdv/themes/default/css/theme.css\">"), page);
		assertTrue(page.contains("catdv.API_URL='/catdv/api';") && page.contains("catdv.loggedInUser = \"System\";"), page);
		assertTrue(page.contains("<tr><td>H Catalog</td>"), page);
		assertEquals(200, web(c, "GET", "/catdv/themes/default/css/theme.css", null).statusCode());
	}

	/**
	 * Behind the licence check: the session in the state a licensed login leaves it, holding the
	 * user (as connectWithCredentials binds it) and the group it works in (as a Pegasus login sets
	 * it for a user of one group).
	 */
	static void loggedIn(Client c) throws Exception {
		// The user is bound first and the group second; h4CustomPages shows that the user alone is
		// not enough.
		c.sessionState().setCurrentUser(systemUser(), true);
		c.sessionState().setCurrentGroupID(0);
	}

	@Test
	void h4CustomPages() throws Exception {
		// The three settings hold a page definition and the script and stylesheet it imports by
		// name. The non-ASCII title and script check UTF-8 from end to end.
		DataContext dc = as(systemUser());
		setting(dc, 12, "h4page", "<page title=\"Überblick ✓\"><import><script name=\"h4script\"/><stylesheet name=\"h4css\"/></import>"
				+ "<models><model name=\"clips\" pageSize=\"20\"/></models><layout fullPage=\"true\"><field id=\"clip.name\"/><html><b>Hallo</b></html></layout></page>");
		setting(dc, 13, "h4script", "var h4 = 'é';");
		setting(dc, 14, "h4css", "body { color: red }");

		Client c = new Client();
		// Scripts and stylesheets are served without a login. Spaces are dropped before the
		// Content-Type is compared.
		HttpResponse<byte[]> r = web(c, "GET", "/catdv/page/script/h4script", null);
		assertEquals("application/javascript;charset=utf-8", r.headers().firstValue("Content-Type").get().replace(" ", ""));
		assertEquals("var h4 = 'é';", text(r));
		r = web(c, "GET", "/catdv/page/css/h4css", null);
		assertEquals("text/css;charset=utf-8", r.headers().firstValue("Content-Type").get().replace(" ", ""));
		assertEquals("body { color: red }", text(r));
		// A stylesheet name with no setting behind it gives 404.
		assertEquals(404, web(c, "GET", "/catdv/page/css/none", null).statusCode());

		// the page itself needs a login, refused without a web licence
		r = web(c, "GET", "/catdv/page/h4page", null);
		assertEquals(302, r.statusCode());
		assertEquals("http://localhost:" + port + "/catdv/login.jsp?cause=BUSY&fwd=%2Fcatdv%2Fpage%2Fh4page", redirect(r));
		// with the user alone, the page's web settings follow the user's groups, which need an Enterprise licence
		c.sessionState().setCurrentUser(systemUser(), true);
		assertTrue(text(web(c, "GET", "/catdv/page/h4page", null)).contains("Not supported in 'Workgroup' edition"));
		loggedIn(c);
		r = web(c, "GET", "/catdv/page/h4page", null);
		String page = text(r);
		assertEquals(200, r.statusCode(), page);
		// The charset may be written utf-8 or utf8 in any case, and the pattern accepts both.
		assertTrue(r.headers().firstValue("Content-Type").get().replace(" ", "").toLowerCase().matches("text/html;charset=utf-?8"));
		assertTrue(page.contains("<html class=\"fullPage\" lang=\"en\">") && page.contains("<title>Überblick ✓</title>"), page);
		assertTrue(page.contains("href=\"../themes/default/css/theme.css\"") && page.contains("<link rel=\"stylesheet\" type=\"text/css\" href=\"css/h4css\" />"), page);
		// The script URL carries a ?v= query after the name.
		assertTrue(page.contains("<script type=\"text/javascript\" src=\"script/h4script?v="), page);
		assertTrue(page.contains("catdv.loggedInUser = 'System';") && page.contains("new ui.CustomPage("), page);
		// The model's attributes appear in the page as JSON, and the html block is copied in as
		// markup.
		assertTrue(page.contains("\"name\":\"clips\"") && page.contains("\"pageSize\":20") && page.contains("<b>Hallo</b>"), page);
		assertEquals(404, web(c, "GET", "/catdv/page/none", null).statusCode());
	}

	/**
	 * Saves one settings entry whose value is the UTF-8 bytes of the text.
	 */
	static void setting(DataContext dc, int type, String name, String value) {
		SSettings s = new SSettings(-1);
		s.type = (short)type;
		s.name = name;
		s.value = value.getBytes(UTF_8);
		SettingsData.saveSettings(dc, s);
	}

	@Test
	void h5SamlLogin() throws Exception {
		SamlIdpStandIn idp = SamlIdpStandIn.start(0);
		// The user carries a groups attribute, which validateAssertion later returns as a list.
		idp.addUser("System", "secret", Map.of("groups", List.of("staff", "editors")));
		Map<String, String> props = new LinkedHashMap<>();
		props.put("saml.idpURL", "http://localhost:" + idp.getPort());
		props.put("saml.acsURL", "http://localhost:" + port + "/catdv/saml");
		props.put("catdv.useSAML", "true");
		props.put("catdv.pluginclass", StandInAuthPlugin.class.getName());
		// The plug-in folder is an empty temporary one, so only the class named in
		// catdv.pluginclass is loaded.
		props.put("catdv.plugins", Files.createTempDirectory("plugins").toString());
		Map<String, String> before = new HashMap<>();
		// setProperty returns the previous value, which is kept so that finally can restore or
		// clear each property.
		props.forEach((k, v) -> before.put(k, System.setProperty(k, v)));
		try {
			// the plug-in host loads the plug-in as it does at start-up, and refuses it: it has no activation code
			Constructor<PluginFramework> host = PluginFramework.class.getDeclaredConstructor(ServerDataContext.class);
			host.setAccessible(true);
			PluginFramework plugins = host.newInstance(new ServerDataContext(ServerSettings.getDbConnectionInfo(), "tests@console", "localhost", false, ServerSettings.getServerEdition()));
			assertTrue(plugins.getPlugins(AuthPlugin.class).isEmpty());
			assertTrue(plugins.getPluginSummary().contains("Name: SAML stand-in") && plugins.getPluginSummary().contains("has not been certified"), plugins.getPluginSummary());
			Client c = new Client();
			// With no plug-in held, the SAML servlet answers 400 and prints that the plug-in is
			// missing.
			assertTrue(acs(c, "GET", "/catdv/saml?fwd=%2Fcatdv%2Fdefault.jsp", null).contains("SAML Plugin not found"));

			// from the point after the check: AuthenticationManager holds the plug-in, as it does once the host returns it
			setAuthPlugin(StandInAuthPlugin.loaded);
			// Once a plug-in is held, the login page offers a sign-in button that begins at the
			// SAML servlet.
			assertTrue(text(web(c, "GET", "/catdv/login.jsp", null)).contains("<a class=\"btn-primary\" href=\"saml?fwd=default.jsp\">Sign in with the stand-in</a>"));
			HttpClient browser = HttpClient.newHttpClient();
			Map<String, String> answer = signIn(browser, c, idp, "System", "secret");
			assertEquals("/catdv/default.jsp", answer.get("RelayState"));
			// SAMLResponse is base64 XML and is checked directly by the plug-in.
			String xml = new String(Base64.getDecoder().decode(answer.get("SAMLResponse")), UTF_8);
			Map<String, Object> assertion = StandInAuthPlugin.loaded.validateAssertion(xml);
			assertEquals("System", assertion.get("userIdentifier"));
			assertEquals(List.of("staff", "editors"), assertion.get("groups"));

			// a changed assertion fails its signature check
			Map<String, String> forged = new LinkedHashMap<>(answer);
			// The user name in the XML is swapped and the XML re-encoded, so the signature no
			// longer matches the content.
			forged.put("SAMLResponse", Base64.getEncoder().encodeToString(xml.replace(">System<", ">mallory<").getBytes(UTF_8)));
			assertTrue(acs(c, "POST", "/catdv/saml", form(forged)).contains("Bad signature"));
			// the genuine one passes it; then finding the user's account needs an Enterprise licence
			String refused = acs(c, "POST", "/catdv/saml", form(answer));
			assertTrue(refused.contains("Not supported in 'Workgroup' edition") && refused.contains("SAMLServlet.logon"), refused);
			// The refused login leaves no user in the session.
			assertNull(c.sessionState().getCurrentUser());

			// behind the licence checks: the session holding the user, as the login leaves it, opens the page the login relays to
			loggedIn(c);
			String page = text(web(c, "GET", answer.get("RelayState"), null));
			assertTrue(page.contains("catdv.loggedInUser = \"System\";") && page.contains("catdv.authProvider = \"Stand-in IdP\";"), page);
			assertTrue(page.contains("<tr><td>H Catalog</td>"), page);
		} finally {
			// Clears the plug-in, restores the properties and stops the identity provider even
			// when an assertion fails.
			setAuthPlugin(null);
			before.forEach((k, v) -> { if (v == null) System.clearProperty(k); else System.setProperty(k, v); });
			idp.stop();
		}
	}

	/** The form the identity provider's answer posts to the assertion consumer, for a login begun at the SAML servlet. */
	static Map<String, String> signIn(HttpClient browser, Client c, SamlIdpStandIn idp, String user, String password) throws Exception {
		// The SAML servlet redirects to the identity provider's /sso with a SAMLRequest.
		HttpResponse<byte[]> r = web(c, "GET", "/catdv/saml?fwd=%2Fcatdv%2Fdefault.jsp", null);
		assertEquals(302, r.statusCode());
		assertTrue(location(r).startsWith("http://localhost:" + idp.getPort() + "/sso?SAMLRequest="), location(r));
		// A separate HttpClient plays the browser at the identity provider, so the web app's
		// cookie is not sent there.
		String form = new String(browser.send(HttpRequest.newBuilder(URI.create(location(r))).build(), BodyHandlers.ofByteArray()).body(), UTF_8);
		Map<String, String> fields = hiddenFields(form);
		fields.put("username", user);
		// A wrong password first must get 401. The right one then returns a page whose hidden
		// fields form the answer, including RelayState and SAMLResponse.
		fields.put("password", "wrong");
		assertEquals(401, idpPost(browser, idp, fields).statusCode());
		fields.put("password", password);
		return hiddenFields(new String(idpPost(browser, idp, fields).body(), UTF_8));
	}

	/** A request to the SAML servlet that it answers with 400: what it printed of the failure. */
	static String acs(Client c, String method, String path, String form) throws Exception {
		// System.err is captured during the request and afterwards restored and echoed, so the
		// returned text holds what the servlet printed of the failure.
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setErr(new PrintStream(printed, true));
		try {
			assertEquals(400, web(c, method, path, form).statusCode());
		} finally {
			System.setErr(err);
			err.print(printed);
		}
		return printed.toString();
	}

	static HttpResponse<byte[]> idpPost(HttpClient browser, SamlIdpStandIn idp, Map<String, String> fields) throws Exception {
		// Posts the form fields URL-encoded to the identity provider's /sso.
		return browser.send(HttpRequest.newBuilder(URI.create("http://localhost:" + idp.getPort() + "/sso")).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form(fields))).build(), BodyHandlers.ofByteArray());
	}

	static Map<String, String> hiddenFields(String html) {
		Map<String, String> fields = new LinkedHashMap<>();
		// Matches only inputs written with type first, then name, then value, in double quotes;
		// other forms of the tag are skipped.
		Matcher m = Pattern.compile("<input type=\"hidden\" name=\"([^\"]+)\" value=\"([^\"]*)\">").matcher(html);
		while (m.find())
			fields.put(m.group(1), m.group(2));
		return fields;
	}

	/** Sets AuthenticationManager's plug-in, as its first lookup leaves it; null makes it look again. */
	static void setAuthPlugin(AuthPlugin plugin) throws Exception {
		// refAuthPlugin is a private static field. A ByRef wrapper makes it hold the plug-in, and
		// null clears it.
		Field f = AuthenticationManager.class.getDeclaredField("refAuthPlugin");
		f.setAccessible(true);
		f.set(null, plugin != null ? new ByRef<AuthPlugin>(plugin) : null);
	}
}
