/*
 * Checks the login, session and server-information endpoints against an unlicensed server, where
 * named logins and groups are refused. Anonymous clients show what is refused and how: the status
 * text, the error message and the HTTP status. A client created with systemUser() shows what an
 * identified session can read and change. The server-info test sets a JVM system property and then
 * changes it through the API, so it leaves catdv.webUploads set to true.
 */
package telvabex.catdv.server.restapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static telvabex.catdv.server.restapi.RestFixture.*;

import org.junit.jupiter.api.Test;

import telvabex.common.rest.serialization.JSONObject;

/** W1 session and W2 server info. */
class SessionAndInfoTest {

	@Test
	void w1LoginIsRefusedWithoutLicence() throws Exception {
		Client browser = new Client();
		// named users need an enterprise licence: the login is refused before the password is checked
		JSONObject reply = browser.call("POST", "session", "{\"username\":\"System\",\"password\":\"x\"}");
		assertEquals("ERROR", reply.get("status"));
		assertEquals("Not supported in 'Workgroup' edition", reply.get("errorMessage"));
		// The refusal arrives as an ERROR body with HTTP status 500, which the fixture records in
		// lastStatus.
		assertEquals(500, browser.lastStatus);
		// a call that needs an identity logs the system user in, which the web admin pool refuses
		reply = browser.call("GET", "catalogs", null);
		assertEquals("BUSY", reply.get("status"));
		assertEquals("Web License: No web licence", reply.get("errorMessage"));
		// After the refused automatic login the client holds no credentials, and the session reads
		// back with no user and no admin flag.
		assertFalse(browser.sessionState().hasValidCredentials());
		JSONObject session = obj(browser.get("session"));
		assertNull(session.get("user"));
		assertEquals(false, session.get("isAdmin"));
	}

	@Test
	void w1ClientKeyThatIsNoLicenceGetsNoSession() throws Exception {
		Client client = new Client();
		// a key that is not a licence makes a pool with no licences, which admits no session
		JSONObject reply = client.call("GET", "catalogs", null, "CatDV-Client-Key", "NOT-A-LICENCE");
		assertEquals("BUSY", reply.get("status"));
		// The message ends with the pool's maximum, which is 0 here. The reply is passed as the
		// failure message.
		assertTrue(((String)reply.get("errorMessage")).endsWith("session limit reached (Maximum:0)."), reply::toString);
		assertFalse(client.sessionState().hasValidCredentials());
	}

	@Test
	void w1SessionBehindLicenceCheck() throws Exception {
		Client browser = new Client(systemUser());
		JSONObject session = obj(browser.get("session"));
		assertEquals("System", session.get("user"));
		// The system user has ID 0 and no current group, so session/groupID reads back as null.
		assertEquals(0, id(session.get("userID")));
		assertEquals(true, session.get("isSystemAdmin"));
		assertNull(browser.get("session/groupID"));
		JSONObject key = obj(browser.get("session/key"));
		// The session key is longer than 50 characters, and its jsessionid matches the cookie the
		// client was given.
		assertTrue(((String)key.get("key")).length() > 50);
		assertEquals(browser.sessionCookie, "JSESSIONID=" + key.get("jsessionid"));
		// groups need an enterprise licence, and the current group a Pegasus one
		assertEquals("Not supported in 'Workgroup' edition", browser.call("GET", "session/groups", null).get("errorMessage"));
		// Setting the current group is refused with an ERROR body that names the licence it needs.
		JSONObject reply = browser.call("PUT", "session", "{\"groupID\":0}");
		assertEquals("ERROR", reply.get("status"));
		assertEquals("Setting current group requires Pegasus Server licence", reply.get("errorMessage"));
		// binding to an RMI connection is only needed where anonymous access is refused
		assertEquals("System", obj(browser.post("session", "{\"connectionID\":12}")).get("user"));

		// Deleting the session replies with the ID of the session it ended, and the next read has
		// no user.
		assertEquals(key.get("jsessionid"), obj(browser.delete("session")).get("jsessionid"));
		assertNull(obj(browser.get("session")).get("user"));
	}

	@Test
	void w2ServerInfo() throws Exception {
		Client anonymous = new Client();
		JSONObject info = obj(anonymous.get("info"));
		assertEquals(8, id(info.get("apiVersion")));
		assertEquals("unregistered", info.get("edition"));
		assertEquals("Web Services running", info.get("status"));
		assertEquals(true, obj(info.get("features")).get("chat"));
		// Set before the read so that the expected first value is known.
		System.setProperty("catdv.webUploads", "false");
		// Properties come back in the order named in the brackets. user.home is refused, so its
		// slot holds the text Access denied instead of a value.
		assertEquals("[\"false\",\"Access denied\"]", telvabex.common.rest.serialization.JSONSerializer.serialise(
				anonymous.get("info/properties/[catdv.webUploads,user.home]")));
		// Database details need an identity, so an anonymous call gets BUSY.
		assertEquals("BUSY", anonymous.call("GET", "info/database", null).get("status"));

		Client admin = new Client(systemUser());
		assertTrue(((String)admin.get("info/database")).length() > 0);
		assertTrue(obj(admin.get("info/sessions")).containsKey("Web Client"));
		assertTrue(arr(admin.get("info/logCategories")).size() > 0);
		// ABCD-1234 is not a valid licence, so the reply has valid false and carries an error.
		JSONObject licence = obj(admin.get("info/restApiLicence/ABCD-1234"));
		assertEquals(false, licence.get("valid"));
		assertTrue(licence.containsKey("error"));
		assertTrue(((String)obj(admin.get("info?details=true")).get("details")).contains("DB Schema: 4.54"));
		// Writing an allowed property through the API changes the JVM system property, while a
		// write to user.home is refused with an ERROR body.
		assertEquals(true, admin.put("info/properties", "{\"catdv.webUploads\":true}"));
		assertEquals("true", System.getProperty("catdv.webUploads"));
		assertEquals("ERROR", admin.call("PUT", "info/properties", "{\"user.home\":\"/\"}").get("status"));
		// The same route also answers a call made through okInProcess under the system user's
		// identity.
		assertTrue(okInProcess(as(systemUser()), "GET", "info/plugins", null) != null);
	}
}
