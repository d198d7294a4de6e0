package telvabex.catdv.server.restapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static telvabex.catdv.server.restapi.RestFixture.*;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import telvabex.common.rest.serialization.JSONArray;
import telvabex.common.rest.serialization.JSONObject;

/** W13 settings, reports, web workspaces and themes; W14 smart folders. */
class SettingsTest {

	static final String REFUSED = "Not supported in 'Workgroup' edition";

	@Test
	void w13SettingsAndReports() throws Exception {
		Client c = new Client(systemUser());
		int message = id(c.post("settings/loginmessage", "{\"name\":\"Welcome\",\"value\":\"Hello ${username}\"}"));
		JSONObject stored = obj(c.get("settings/loginmessage/" + message));
		assertEquals("Hello ${username}", stored.get("value"));
		assertEquals("loginmessage", stored.get("type"));
		assertEquals(-1, id(stored.get("groupID")));
		int report = id(c.post("reports", "{\"name\":\"Catalog count\",\"query\":\"SELECT COUNT(*) AS n FROM catalog\"}"));
		JSONArray both = arr(c.get("settings/[loginmessage,report]"));
		assertTrue(both.stream().anyMatch(s -> "Welcome".equals(obj(s).get("name"))) && both.stream().anyMatch(s -> "Catalog count".equals(obj(s).get("name"))));
		assertTrue(arr(c.get("reports")).stream().anyMatch(r -> "Catalog count".equals(obj(r).get("name"))));
		JSONObject results = obj(c.get("reports/" + report + "/results"));
		assertEquals("Catalog count", results.get("name"));
		assertTrue(c.last.body().length > 0);
		assertEquals(400, c.send("GET", "settings/report/" + message, null).statusCode());
		// changing or deleting a stored setting needs an enterprise licence
		assertEquals(REFUSED, c.call("PUT", "settings/loginmessage/" + message, "{\"value\":\"Hi\"}").get("errorMessage"));
		assertEquals(REFUSED, c.call("DELETE", "reports/" + report, null).get("errorMessage"));
	}

	@Test
	void w13WorkspacesAndThemes() throws Exception {
		Client c = new Client(systemUser());
		assertTrue(arr(c.get("workspaces/schema")).size() > 0);
		int space = id(c.post("web-workspaces", "{\"name\":\"Editors\",\"settings\":{\"canViewHiddenClips\":false},\"visibility\":{\"groups\":[0]}}"));
		JSONObject ws = obj(c.get("workspaces/" + space));
		assertEquals("Editors", ws.get("name"));
		assertEquals(false, obj(ws.get("settings")).get("canViewHiddenClips"));
		c.put("workspaces/" + space, "{\"name\":\"Editors 2\"}");
		assertEquals("Editors 2", obj(c.get("workspaces/" + space)).get("name"));
		assertTrue(arr(c.get("workspaces")).stream().anyMatch(w -> id(obj(w).get("ID")) == space));
		c.delete("workspaces/" + space);
		assertTrue(arr(c.get("workspaces")).stream().noneMatch(w -> id(obj(w).get("ID")) == space));

		assertTrue(arr(c.get("themes/schema")).size() > 0);
		c.post("themes", "{\"name\":\"Sunny\",\"settings\":{\"brand-primary\":\"#123456\"}}");
		assertEquals("MODIFIED", c.call("POST", "themes", "{\"name\":\"Sunny\"}").get("status"));
		assertEquals("#123456", obj(obj(c.get("themes/Sunny")).get("settings")).get("brand-primary"));
		// theme files need no login
		Client anonymous = new Client();
		HttpResponse<byte[]> css = anonymous.send("GET", "themes/Sunny/css/theme.css", null);
		assertEquals(200, css.statusCode());
		assertEquals("a { color: rgba(18,52,86,1.0); background: rgba(229,229,229,1.0); }", new String(css.body()).trim());
		assertEquals("body { margin: 0; }\n", new String(anonymous.send("GET", "themes/default/css/main.css", null).body()));
		// a theme is a stored setting: changing or deleting it needs an enterprise licence
		assertEquals(REFUSED, c.call("PUT", "themes/Sunny", "{\"settings\":{\"brand-primary\":\"#654321\"}}").get("errorMessage"));
		assertEquals(REFUSED, c.call("DELETE", "themes/Sunny", null).get("errorMessage"));
	}

	@Test
	void w14SmartFoldersNeedAnEnterpriseLicence() throws Exception {
		Client c = new Client(systemUser());
		assertEquals(REFUSED, c.call("GET", "smartfolders", null).get("errorMessage"));
		assertEquals(REFUSED, c.call("POST", "smartfolders", "{\"name\":\"Recent\",\"query\":\"and((clip.name)startsWith(A))\"}").get("errorMessage"));
		assertEquals(REFUSED, c.call("GET", "clips?smartFolder=Recent", null).get("errorMessage"));
	}
}
