/*
 * Tests the REST users, groups, roles, permissions and audit log endpoints by creating records and
 * reading them back. Both tests act as systemUser(): the first goes through an Enterprise fixture
 * and the second through a plain Client. Each test chains the IDs it gets back from earlier posts
 * into later requests.
 */
package telvabex.catdv.server.restapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static telvabex.catdv.server.restapi.RestFixture.*;

import org.junit.jupiter.api.Test;

import telvabex.common.rest.serialization.JSONObject;
import telvabex.common.rest.serialization.JSONSerializer;

/** W12 users, groups, roles and permissions; W17 audit log. */
class UsersTest {

	@Test
	void w12UsersGroupsAndRoles() throws Exception {
		Enterprise e = new Enterprise(systemUser());
		int role = id(e.post("roles", "{\"name\":\"Editor\",\"notes\":\"edits\"}"));
		int group = id(e.post("groups", "{\"name\":\"Team\",\"defaultPermissions\":[\"viewCatalogs\",\"addClips\"]}"));
		// The user's roleID is the role posted just above, so the listing below must report that
		// role's name as roleName.
		int user = id(e.post("users", "{\"name\":\"ann\",\"password\":\"pw\",\"realname\":\"Ann\",\"email\":\"ann@example.com\",\"roleID\":" + role + "}"));
		// the list is read from the database; a user by ID follows the server's own licence (the system user without one)
		JSONObject ann = obj(arr(e.get("users")).stream().filter(u -> id(obj(u).get("ID")) == user).findFirst().get());
		assertEquals("Ann", ann.get("realname"));
		assertEquals("ann@example.com", ann.get("email"));
		assertEquals("Editor", ann.get("roleName"));

		assertEquals("[\"viewCatalogs\",\"addClips\"]", JSONSerializer.serialise(obj(e.get("groups/" + group)).get("defaultPermissions")));
		// The role's permissions for this group become viewCatalogs and exportMedia, without
		// addClips. The group's own defaultPermissions, checked just before, are a separate list
		// that this call does not touch.
		e.put("roles/" + role + "/permissions", "[{\"groupID\":" + group + ",\"permissions\":[\"viewCatalogs\",\"exportMedia\"]}]");
		// The test takes the first role listed for the group and expects it to be Editor, the role
		// that was just given permissions on this group.
		JSONObject editor = obj(arr(e.get("groups/" + group + "/roles?allRoles=false")).get(0));
		assertEquals("Editor", editor.get("name"));
		assertEquals("[\"viewCatalogs\",\"exportMedia\"]", JSONSerializer.serialise(editor.get("permissions")));
		// A lookup by name returns a single object, not a list, so the notes can be read from it
		// directly.
		assertEquals("edits", obj(e.get("roles?name=Editor")).get("notes"));

		// The user refers to the role through roleID, so the user is deleted first, then the role,
		// then the group.
		e.delete("users/" + user);
		assertTrue(arr(e.get("users")).stream().noneMatch(u -> id(obj(u).get("ID")) == user));
		e.delete("roles/" + role);
		e.delete("groups/" + group);
	}

	@Test
	void w17AuditLog() throws Exception {
		Client c = new Client(systemUser());
		int cat = CatalogClipTest.catalog(c, "W17");
		int clip = id(CatalogClipTest.clip(c, cat, "Logged", "").get("ID"));
		c.post("auditlog", "{\"type\":\"Clip Update\",\"action\":\"Exported\",\"details\":\"to FCP\",\"objectID\":" + clip + ",\"data\":{\"dest\":\"fcp\"}}");
		// Other entries may match the same filter, so the entry is picked out by its action rather
		// than by its position in items.
		JSONObject entries = obj(c.get("auditlog?type=8&objectType=6&objectID=" + clip + "&refresh=true"));
		JSONObject entry = obj(arr(entries.get("items")).stream().filter(e -> "Exported".equals(obj(e).get("action"))).findFirst().get());
		assertEquals("Exported", entry.get("action"));
		assertEquals("to FCP", entry.get("details"));
		// the startup checks logged as the server
		assertTrue(arr(obj(c.get("auditlog?logUser=CatDV Server")).get("items")).size() > 0);
		// A posted entry of type System is refused with an ERROR reply and HTTP 400.
		assertEquals("ERROR", c.call("POST", "auditlog", "{\"type\":\"System\",\"action\":\"x\"}").get("status"));
		assertEquals(400, c.lastStatus);
		// A Clip Update entry without an objectID is refused in the same way.
		assertEquals("ERROR", c.call("POST", "auditlog", "{\"type\":\"Clip Update\",\"action\":\"x\"}").get("status"));
	}
}
