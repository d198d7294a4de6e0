/*
 * Drives the settings, reports, workspace, theme and smart-folder endpoints. Records are created
 * through the system user's client, read back in several shapes, then replaced and deleted.
 * Replacing or deleting a stored setting, and every smart-folder call, go through the Enterprise
 * client, because those routes answer only on a licensed edition. Themes are also fetched without
 * a login as generated stylesheets, whose colours are derived from the stored settings.
 */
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

	@Test
	void w13SettingsAndReports() throws Exception {
		Client c = new Client(systemUser());
		// The value is stored as given, and the ${username} placeholder is still there when it is
		// read back.
		int message = id(c.post("settings/loginmessage", "{\"name\":\"Welcome\",\"value\":\"Hello ${username}\"}"));
		JSONObject stored = obj(c.get("settings/loginmessage/" + message));
		assertEquals("Hello ${username}", stored.get("value"));
		assertEquals("loginmessage", stored.get("type"));
		// A setting posted without a group reads back with groupID -1.
		assertEquals(-1, id(stored.get("groupID")));
		int report = id(c.post("reports", "{\"name\":\"Catalog count\",\"query\":\"SELECT COUNT(*) AS n FROM catalog\"}"));
		// Several setting types can be read in one call by naming them in brackets.
		JSONArray both = arr(c.get("settings/[loginmessage,report]"));
		assertTrue(both.stream().anyMatch(s -> "Welcome".equals(obj(s).get("name"))) && both.stream().anyMatch(s -> "Catalog count".equals(obj(s).get("name"))));
		assertTrue(arr(c.get("reports")).stream().anyMatch(r -> "Catalog count".equals(obj(r).get("name"))));
		// The results reply names the report. The raw body is checked to be non-empty through the
		// fixture's last response.
		JSONObject results = obj(c.get("reports/" + report + "/results"));
		assertEquals("Catalog count", results.get("name"));
		assertTrue(c.last.body().length > 0);
		// The ID belongs to a loginmessage, so reading it as a report is a bad request (400), not
		// a 404.
		assertEquals(400, c.send("GET", "settings/report/" + message, null).statusCode());
		// a stored setting is replaced or deleted on a licensed edition
		Enterprise e = new Enterprise(systemUser());
		e.put("settings/loginmessage/" + message, "{\"value\":\"Hi\"}");
		assertEquals("Hi", obj(e.get("settings/loginmessage/" + message)).get("value"));
		e.delete("reports/" + report);
		assertTrue(arr(e.get("reports")).stream().noneMatch(r -> id(obj(r).get("ID")) == report));
	}

	@Test
	void w13WorkspacesAndThemes() throws Exception {
		Client c = new Client(systemUser());
		assertTrue(arr(c.get("workspaces/schema")).size() > 0);
		// Created at web-workspaces but read, changed and deleted at workspaces, so both paths
		// reach the same record.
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
		// Posting a theme under an existing name replies MODIFIED instead of making a second
		// theme. The first post's settings survive, since this post sends none.
		assertEquals("MODIFIED", c.call("POST", "themes", "{\"name\":\"Sunny\"}").get("status"));
		assertEquals("#123456", obj(obj(c.get("themes/Sunny")).get("settings")).get("brand-primary"));
		// theme files need no login
		Client anonymous = new Client();
		// Fetched with the raw send so that the HTTP status and the bytes can both be checked.
		HttpResponse<byte[]> css = anonymous.send("GET", "themes/Sunny/css/theme.css", null);
		assertEquals(200, css.statusCode());
		// from the template and built-in themes shipped in the main web root
		assertTrue(new String(css.body()).contains("background: rgba(18,52,86,1.0); border: 1px solid rgba(9,26,43,1.0);"), new String(css.body()));
		// Built-in themes are served by name too, with no stored setting behind them.
		assertTrue(new String(anonymous.send("GET", "themes/dark/css/theme.css", null).body()).startsWith("/* Built-in dark theme"));
		// a theme is a stored setting, replaced or deleted on a licensed edition
		Enterprise e = new Enterprise(systemUser());
		// Only the settings change here; the name in the path picks the theme.
		e.put("themes/Sunny", "{\"settings\":{\"brand-primary\":\"#654321\"}}");
		assertEquals("#654321", obj(obj(e.get("themes/Sunny")).get("settings")).get("brand-primary"));
		e.delete("themes/Sunny");
		assertTrue(arr(e.get("themes")).stream().noneMatch(t -> "Sunny".equals(obj(t).get("name"))));
	}

	@Test
	void w14SmartFolders() throws Exception {
		Client c = new Client(systemUser());
		int cat = CatalogClipTest.catalog(c, "W14");
		CatalogClipTest.clip(c, cat, "W14 Apple", "");
		CatalogClipTest.clip(c, cat, "W14 Avocado", "");
		CatalogClipTest.clip(c, cat, "W14 Banana", "");
		Enterprise e = new Enterprise(systemUser());
		// The query keeps clips whose name starts with W14 A, which is Apple and Avocado of the
		// three.
		JSONObject folder = obj(e.post("smartfolders", "{\"name\":\"Recent\",\"query\":\"and((clip.name)startsWith(W14 A))\"}"));
		int folderID = id(folder.get("ID"));
		assertEquals(true, folder.get("canEdit"));
		assertTrue(arr(e.get("smartfolders")).stream().anyMatch(f -> id(obj(f).get("ID")) == folderID));
		// Clips can be filtered by the smart folder's name, which here gives 2 items.
		assertEquals(2, id(obj(e.get("clips?smartFolder=Recent")).get("totalItems")));
		// The PUT reply is the renamed folder. Its new query picks only W14 Banana, which the
		// filter by ID then returns.
		assertEquals("Fresh", obj(e.put("smartfolders/" + folderID, "{\"name\":\"Fresh\",\"query\":\"and((clip.name)startsWith(W14 B))\"}")).get("name"));
		assertEquals("W14 Banana", obj(arr(obj(e.get("clips?smartfolderID=" + folderID)).get("items")).get(0)).get("name"));
		e.delete("smartfolders/" + folderID);
		assertTrue(arr(e.get("smartfolders")).stream().noneMatch(f -> id(obj(f).get("ID")) == folderID));
	}
}
