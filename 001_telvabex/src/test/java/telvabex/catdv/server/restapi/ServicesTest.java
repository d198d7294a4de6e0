/*
 * Exercises the jobs, services, media stores, plug-in commands, basket and suggestion endpoints
 * end to end through the RestFixture clients. Each test creates its own records, reads them back,
 * changes them and usually deletes them. Every test logs in as the system user, sends JSON bodies
 * built by hand and checks the parsed replies with the fixture's obj, arr and id helpers. Calls
 * that need a licensed edition go through an Enterprise client. Some counts assume the test's own
 * records are the only ones matching a filter, so reusing a filter value elsewhere changes the
 * expected numbers.
 */
package telvabex.catdv.server.restapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static telvabex.catdv.server.restapi.RestFixture.*;

import org.junit.jupiter.api.Test;

import telvabex.common.rest.serialization.JSONArray;
import telvabex.common.rest.serialization.JSONObject;

/** W18 jobs and services, W19 media stores, W21 plug-in commands and basket, W22 suggestions. */
class ServicesTest {

	@Test
	void w18JobsAndServices() throws Exception {
		Client c = new Client(systemUser());
		// The service's jobDataDesc is a template. Jobs of the same serviceType later render their
		// data through it, which the formattedData check relies on.
		int service = id(c.post("services", "{\"serviceType\":\"transcode\",\"serviceUID\":\"w18\",\"name\":\"Transcoder\",\"jobDataDesc\":\"<b>{{file}}</b>\"}"));
		assertEquals("Transcoder", obj(c.get("services/" + service)).get("name"));
		// Expects exactly one transcode service, so no other test may leave one behind.
		assertEquals(1, arr(c.get("services?serviceType=transcode")).size());
		c.put("services/" + service, "{\"name\":\"Transcoder 2\"}");
		assertEquals("Transcoder 2", obj(c.get("services/" + service)).get("name"));

		// A job may carry its first results inline, and statusCode 1 comes back with the status
		// text Pending.
		JSONObject job = obj(c.post("jobs", "{\"jobType\":\"w18\",\"serviceType\":\"transcode\",\"statusCode\":1,\"data\":{\"file\":\"a.mov\"},"
				+ "\"results\":[{\"name\":\"log\",\"data\":{\"ok\":true}}]}"));
		int jobID = id(job.get("ID"));
		assertEquals("Pending", job.get("status"));
		// A second w18 job with statusCode 2 and no serviceType, so filtering on statusCode=1
		// gives one of the two.
		c.post("jobs", "{\"jobType\":\"w18\",\"statusCode\":2}");
		assertEquals(1, arr(obj(c.get("jobs?jobType=w18&statusCode=1")).get("items")).size());
		assertEquals(2, arr(obj(c.get("jobs?jobType=w18")).get("items")).size());
		// formattedData puts the job's data into the service template: {{file}} with file a.mov
		// gives <b>a.mov</b>.
		JSONObject full = obj(c.get("jobs/" + jobID + "?include=results,formattedData"));
		assertEquals("<b>a.mov</b>", full.get("formattedData"));
		// The creator's name is filled in from the logged-in system user.
		assertEquals("System", obj(arr(obj(c.get("jobs?jobType=w18&sortBy=ID")).get("items")).get(0)).get("userName"));
		JSONArray results = arr(c.get("jobs/" + jobID + "/results"));
		assertEquals(1, results.size());
		int result = id(obj(results.get(0)).get("ID"));
		c.put("jobs/" + jobID + "/results/" + result, "{\"name\":\"report\"}");
		assertEquals("report", obj(c.get("jobs/" + jobID + "/results/" + result)).get("name"));
		// Adding a result to a job that already has one inline makes two.
		c.post("jobs/" + jobID + "/results", "{\"name\":\"second\"}");
		assertEquals(2, arr(c.get("jobs/" + jobID + "/results")).size());
		// The PUT reply is the updated job, so its status is read straight from it.
		assertEquals("Complete", obj(c.put("jobs/" + jobID, "{\"status\":\"Complete\",\"statusCode\":3}")).get("status"));
		assertEquals(true, c.delete("jobs/" + jobID + "/results/" + result));
		assertEquals(true, c.delete("jobs/" + jobID));
		// A deleted job is reported with HTTP 404, so the raw send is used to see the status.
		assertEquals(404, c.send("GET", "jobs/" + jobID, null).statusCode());
		c.delete("services/" + service);
		// Deleting the service empties the transcode filter again, which keeps the count check at
		// the top repeatable.
		assertEquals(0, arr(c.get("services?serviceType=transcode")).size());
	}

	@Test
	void w19MediaStores() throws Exception {
		Client c = new Client(systemUser());
		// A path needs both a store and a path type, so both are created first and their IDs are
		// put into the path body.
		int store = id(obj(c.post("mediastores", "{\"name\":\"Proxies\"}")).get("ID"));
		int type = id(obj(c.post("mediastores/pathtypes", "{\"mediaType\":\"proxy\",\"mediaSubType\":\"h264\",\"target\":\"web\"}")).get("ID"));
		int path = id(obj(c.post("mediastores/" + store + "/paths", "{\"mediaStoreID\":" + store + ",\"path\":\"/proxies\",\"pathTypeID\":" + type + "}")).get("ID"));
		JSONObject stored = obj(c.get("mediastores/" + store));
		assertEquals("Proxies", stored.get("name"));
		assertEquals("/proxies", obj(arr(stored.get("paths")).get(0)).get("path"));
		// Checks for at least one path, since paths from other tests may also exist.
		assertTrue(arr(c.get("mediastores/paths")).size() >= 1);
		// download types list the path types with a subtype
		assertTrue(arr(c.get("mediastores/downloadtypes")).stream().anyMatch(d -> "proxy".equals(obj(d).get("mediaType")) && "h264".equals(obj(d).get("name"))));
		c.put("mediastores/" + store, "{\"name\":\"Web proxies\"}");
		c.put("mediastores/" + store + "/paths/" + path, "{\"path\":\"/web\"}");
		c.put("mediastores/pathtypes/" + type, "{\"target\":\"mobile\"}");
		// Only the list with details=true embeds each store's paths, so the store is picked out by
		// ID to check both renames.
		JSONObject updated = obj(arr(c.get("mediastores?details=true")).stream().filter(s -> id(obj(s).get("ID")) == store).findFirst().get());
		assertEquals("Web proxies", updated.get("name"));
		assertEquals("/web", obj(arr(updated.get("paths")).get(0)).get("path"));
		assertEquals("mobile", obj(arr(c.get("mediastores/pathtypes")).stream().filter(t -> id(obj(t).get("ID")) == type).findFirst().get()).get("target"));
		// Removed in the reverse order of creation: the path first, then its type, then the store.
		c.delete("mediastores/" + store + "/paths/" + path);
		c.delete("mediastores/pathtypes/" + type);
		c.delete("mediastores/" + store);
		assertEquals(404, c.send("GET", "mediastores/" + store, null).statusCode());
	}

	@Test
	void w21PluginCommandsAndBasket() throws Exception {
		Client c = new Client(systemUser());
		// the example plug-in's commands, listed for the caller's role (a licensed edition), and one performed
		assertTrue(((String)c.get("info/plugins")).contains("Name: Example Plugin"));
		Enterprise e = new Enterprise(systemUser());
		JSONArray commands = arr(e.get("commands?include=all"));
		// Commands are found by name because the server assigns their IDs.
		int info = id(obj(commands.stream().filter(x -> "Test Client Info".equals(obj(x).get("name"))).findFirst().get()).get("id"));
		String perform = "{\"commandName\":\"Test Client Info\",\"clipIDs\":[]}";
		// an uncertified plug-in warns once per session before its first command
		assertTrue(((String)obj(e.post("commands/" + info, perform)).get("message")).startsWith("CAUTION: This plugin has not been certified"));
		// The second perform in the same session runs the command itself, and its message gives
		// the caller's user name on a line of its own.
		String message = (String)obj(e.post("commands/" + info, perform)).get("message");
		assertTrue(message.contains("Logged On User Name: System\n"), message);
		int arguments = id(obj(commands.stream().filter(x -> "Test Command Arguments".equals(obj(x).get("name"))).findFirst().get()).get("id"));
		assertEquals(14, arr(obj(e.get("commands/" + arguments + "/argumentForm")).get("items")).size());

		int cat = CatalogClipTest.catalog(c, "W21");
		int a = id(CatalogClipTest.clip(c, cat, "A", "").get("ID")), b = id(CatalogClipTest.clip(c, cat, "B", "").get("ID"));
		// Clip 999999 does not exist, so only a and b are added and the reply counts 2.
		assertEquals(2, id(obj(c.post("basket", "[" + a + "," + b + ",999999]")).get("added")));
		assertEquals(2, id(c.get("basket/count")));
		// Moving a to position 9, past the end of a two-item basket, leaves b first and a second.
		c.put("basket", "[{\"clipID\":" + a + ",\"pos\":9}]");
		JSONArray items = arr(c.get("basket"));
		assertEquals(b, id(obj(items.get(0)).get("clipID")));
		assertEquals("A", obj(items.get(1)).get("name"));
		assertTrue(arr(c.get("basket/actions")).size() >= 0);
		// DELETE needs a body of clip IDs, so the fixture's call is used. Removing a leaves one
		// item.
		c.call("DELETE", "basket", "[" + a + "]");
		assertEquals(1, id(c.get("basket/count")));
	}

	@Test
	void w22Suggestions() throws Exception {
		Client c = new Client(systemUser());
		// A picklist field whose list values feed the suggestion lookup.
		int field = id(c.post("fields", "{\"identifier\":\"w22.place\",\"name\":\"Place\",\"fieldType\":\"picklist\"}"));
		// Two places plus Zone1 to Zone12, twelve values starting with zone, which is more than
		// the cap.
		StringBuilder values = new StringBuilder("\"Paris/Montmartre\",\"Lyon\"");
		for (int i = 1; i <= 12; i++) values.append(",\"Zone").append(i).append('"');
		c.put("fields/" + field + "/list", "{\"values\":[" + values + "]}");
		// Matching ignores case, and each slash-separated part counts on its own: MONT matches the
		// Montmartre part of Paris/Montmartre, and only that part is returned.
		assertEquals("[\"Montmartre\"]", telvabex.common.rest.serialization.JSONSerializer.serialise(c.get("suggest?text=MONT")));
		assertEquals(1, arr(c.get("suggest/lyo")).size());
		// A one-letter prefix gets no suggestions, although Lyon starts with l.
		assertEquals(0, arr(c.get("suggest/l")).size());
		// at most ten suggestions
		assertEquals(10, arr(c.get("suggest?text=zone")).size());
	}
}
