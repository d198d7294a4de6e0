package telvabex.catdv.server.restapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static telvabex.catdv.server.restapi.RestFixture.*;

import org.junit.jupiter.api.Test;

import telvabex.common.rest.serialization.JSONObject;

/** W12 users, groups, roles and permissions; W17 audit log. */
class UsersTest {

	@Test
	void w12UsersGroupsAndRolesNeedAnEnterpriseLicence() throws Exception {
		Client c = new Client(systemUser());
		String[][] calls = { { "GET", "users" }, { "GET", "users/0" }, { "POST", "users", "{\"name\":\"ann\",\"password\":\"pw\"}" },
				{ "PUT", "users/0", "{\"realname\":\"Sys\"}" }, { "GET", "groups" }, { "GET", "groups/0" },
				{ "POST", "groups", "{\"name\":\"Team\",\"defaultPermissions\":[\"viewCatalogs\",\"addClips\"]}" }, { "GET", "groups/0/roles" },
				{ "GET", "roles" }, { "POST", "roles", "{\"name\":\"Editor\"}" } };
		for (String[] call : calls) {
			JSONObject reply = c.call(call[0], call[1], call.length > 2 ? call[2] : null);
			assertEquals("Not supported in 'Workgroup' edition", reply.get("errorMessage"), call[0] + " " + call[1]);
		}
	}

	@Test
	void w17AuditLog() throws Exception {
		Client c = new Client(systemUser());
		int cat = CatalogClipTest.catalog(c, "W17");
		int clip = id(CatalogClipTest.clip(c, cat, "Logged", "").get("ID"));
		c.post("auditlog", "{\"type\":\"Clip Update\",\"action\":\"Exported\",\"details\":\"to FCP\",\"objectID\":" + clip + ",\"data\":{\"dest\":\"fcp\"}}");
		JSONObject entries = obj(c.get("auditlog?type=8&objectType=6&objectID=" + clip + "&refresh=true"));
		JSONObject entry = obj(arr(entries.get("items")).stream().filter(e -> "Exported".equals(obj(e).get("action"))).findFirst().get());
		assertEquals("Exported", entry.get("action"));
		assertEquals("to FCP", entry.get("details"));
		// the startup checks logged as the server
		assertTrue(arr(obj(c.get("auditlog?logUser=CatDV Server")).get("items")).size() > 0);
		assertEquals("ERROR", c.call("POST", "auditlog", "{\"type\":\"System\",\"action\":\"x\"}").get("status"));
		assertEquals(400, c.lastStatus);
		assertEquals("ERROR", c.call("POST", "auditlog", "{\"type\":\"Clip Update\",\"action\":\"x\"}").get("status"));
	}
}
