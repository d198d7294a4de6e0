/*
 * Drives the REST catalog and clip endpoints over HTTP through a Client whose session holds the
 * system user; the clip list query, its facets and clip lists go through the in-process Enterprise
 * context instead. Every test makes its own catalog under a distinct name, so counts and name
 * searches see only its own rows in the shared database. The helpers catalog and clip splice names
 * and extra fields into the JSON body unescaped, so a name must hold no quote or backslash.
 */
package telvabex.catdv.server.restapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static telvabex.catdv.server.restapi.RestFixture.*;

import org.junit.jupiter.api.Test;

import telvabex.common.rest.serialization.JSONArray;
import telvabex.common.rest.serialization.JSONObject;
import telvabex.common.rest.serialization.JSONSerializer;

/** W3 catalogs, W4 clip search, W5 clip editing, W6 clip lists, W7 source media and thumbnails. */
class CatalogClipTest {

	/**
	 * Posts a catalog in group 0; the OK reply's data is the new ID, read as a Number by id.
	 */
	static int catalog(Client c, String name) throws Exception {
		return id(c.post("catalogs", "{\"groupID\":0,\"name\":\"" + name + "\"}"));
	}

	/**
	 * The extra text goes inside the object after the name, so it must be empty or begin with a
	 * comma, e.g. ",\"status\":\"Bad\"".
	 */
	static JSONObject clip(Client c, int catalogID, String name, String more) throws Exception {
		return obj(c.post("clips", "{\"catalogID\":" + catalogID + ",\"name\":\"" + name + "\"" + more + "}"));
	}

	@Test
	void w3Catalogs() throws Exception {
		Client c = new Client(systemUser());
		// Beta is made first, so Alpha coming first below shows an order by name, not by creation.
		int b = catalog(c, "W3 Beta"), a = catalog(c, "W3 Alpha");
		assertEquals("W3 Alpha", obj(c.get("catalogs/" + a)).get("name"));
		c.put("catalogs/" + a, "{\"comment\":\"first\"}");
		assertEquals("first", obj(c.get("catalogs/" + a)).get("comment"));
		// The trailing space in "W3 " keeps other tests' catalogs out of the match.
		JSONArray found = arr(c.get("catalogs?query=((catalog.name)startsWith(W3 ))&refresh=true"));
		assertEquals(2, found.size());
		assertEquals("W3 Alpha", obj(found.get(0)).get("name"));
		// Descending by name with take=1 leaves only W3 Beta; with paging the reply is an object
		// holding items, not a bare array.
		JSONObject page = obj(c.get("catalogs?query=((catalog.name)startsWith(W3 ))&sortBy=catalog.name&sortDir=desc&skip=0&take=1&refresh=true"));
		assertEquals(1, arr(page.get("items")).size());
		assertEquals("W3 Beta", obj(arr(page.get("items")).get(0)).get("name"));
		assertEquals(true, c.delete("catalogs/" + b) != null);
		// call rather than get, because get asserts an OK status; the missing catalog gives an
		// ERROR envelope and HTTP 404.
		JSONObject gone = c.call("GET", "catalogs/" + b, null);
		assertEquals("ERROR", gone.get("status"));
		assertEquals(404, c.lastStatus);
	}

	@Test
	void w4ClipSearch() throws Exception {
		Client c = new Client(systemUser());
		int cat = catalog(c, "W4");
		int one = id(clip(c, cat, "Sunset beach", ",\"notes\":\"gold\",\"status\":\"Good\"").get("ID"));
		clip(c, cat, "Sunrise hill", ",\"status\":\"Bad\"");
		clip(c, cat, "Night city", ",\"status\":\"Good\"");

		String inCatalog = "((catalog.ID)eq(" + cat + "))";
		// Three clips in the catalog; two names start with Sun (Sunset, Sunrise); two have status
		// Good (Sunset, Night city).
		assertEquals(3, id(c.get("clips/count?query=" + inCatalog)));
		assertEquals(2, id(c.get("clips/count?query=(" + inCatalog + ")and((clip.name)startsWith(Sun))")));
		assertEquals(2, arr(c.get("clips/ids?filter=and(" + inCatalog + ")and((clip.status)eq(Good))")).size());
		assertEquals(3, arr(c.get("clips/ids?catalogID=" + cat)).size());
		assertEquals("gold", obj(c.get("clips/" + one)).get("notes"));

		// the clip list query, its filters and facets apply the hidden-clip rule of the caller's groups (a licensed edition)
		Enterprise e = new Enterprise(systemUser());
		// Sorted by name, the two Good clips come back as Night city then Sunset beach, so the
		// second of the IDs added by include=IDs is the first clip made.
		JSONObject good = obj(e.get("clips?query=" + inCatalog + "&filters=[{\"field\":\"clip.status\",\"value\":\"Good\"}]&sortBy=clip.name&include=IDs"));
		assertEquals(2, id(good.get("totalItems")));
		assertEquals("Night city", obj(arr(good.get("items")).get(0)).get("name"));
		assertEquals(one, id(arr(good.get("IDs")).get(1)));
		// The status facet lists two distinct values, Good and Bad.
		JSONObject status = obj(arr(e.get("clips/filters?query=" + inCatalog)).stream().filter(f -> "clip.status".equals(obj(f).get("field"))).findFirst().get());
		assertEquals("Status", status.get("name"));
		assertEquals(2, arr(status.get("values")).size());
	}

	@Test
	void w5ClipEditing() throws Exception {
		Client c = new Client(systemUser());
		int cat = catalog(c, "W5");
		// Giving a media object with the clip creates its source media, hence a positive
		// sourceMediaID.
		JSONObject a = clip(c, cat, "A", ",\"in\":0,\"out\":250,\"media\":{\"filePath\":\"/media/a.mov\",\"start\":0,\"end\":250}");
		int aID = id(a.get("ID"));
		assertTrue(id(a.get("sourceMediaID")) > 0);
		int bID = id(clip(c, cat, "B", ",\"in\":0,\"out\":100").get("ID"));

		JSONObject updated = obj(c.put("clips/" + aID, "{\"notes\":\"edited\",\"rating\":3}"));
		assertEquals("edited", updated.get("notes"));
		// An array body updates each clip by its own ID; an ID array with one set of fields
		// applies those fields to all listed clips. Both replies are the count, 2.
		assertEquals(2, id(c.put("clips", "[{\"ID\":" + aID + ",\"status\":\"Good\"},{\"ID\":" + bID + ",\"status\":\"Good\"}]")));
		assertEquals(2, id(c.put("clips", "{\"ID\":[" + aID + "," + bID + "],\"bin\":\"Bin 9\"}")));
		JSONObject b = obj(c.get("clips/" + bID));
		assertEquals("Good", b.get("status"));
		assertEquals("Bin 9", b.get("bin"));

		// Each item takes srcIn to srcOut of a source clip and places it at destIn: A's 10 to 60
		// at 0, B's 0 to 50 at 50.
		JSONObject seq = clip(c, cat, "Seq", ",\"type\":\"seq\",\"seqItems\":[{\"clipID\":" + aID + ",\"srcIn\":10,\"srcOut\":60,\"destIn\":0},"
				+ "{\"clipID\":" + bID + ",\"srcIn\":0,\"srcOut\":50,\"destIn\":50}]");
		assertEquals("seq", seq.get("type"));
		// Sequence items come back only with include=seqitems, in the order given, so B is second.
		JSONArray items = arr(obj(c.get("clips/" + seq.get("ID") + "?include=seqitems")).get("seqItems"));
		assertEquals(2, items.size());
		assertEquals(bID, id(obj(items.get(1)).get("clipID")));

		int meta = id(clip(c, cat, "Meta", ",\"type\":\"metaclip\"").get("ID"));
		clip(c, cat, "Member", ",\"parentID\":" + meta);
		// The member joins the metaclip through parentID and is listed only with include=members.
		assertEquals(1, arr(obj(c.get("clips/" + meta + "?include=members")).get("members")).size());

		// deleting moves the clip to the recycle bin, catalog 0
		assertEquals(true, c.delete("clips/" + bID));
		// The deleted clip can still be read; it now sits in catalog 0.
		assertEquals(0, id(obj(c.get("clips/" + bID)).get("catalogID")));
	}

	@Test
	void w6ClipLists() throws Exception {
		Client c = new Client(systemUser());
		int cat = catalog(c, "W6");
		int a = id(clip(c, cat, "A", "").get("ID")), b = id(clip(c, cat, "B", "").get("ID")), d = id(clip(c, cat, "D", "").get("ID"));
		Enterprise e = new Enterprise(systemUser());
		// The list starts with B; the later post of D, A, B keeps B first without a second copy
		// and appends D and A in the order given, giving B, D, A.
		int list = id(e.post("cliplists", "{\"name\":\"Picks\",\"groupID\":0,\"clipIDs\":[" + b + "]}"));
		e.post("cliplists/" + list, "[" + d + "," + a + "," + b + "]");
		assertEquals("[" + b + "," + d + "," + a + "]", JSONSerializer.serialise(obj(e.get("cliplists/" + list)).get("clipIDs")));
		assertTrue(arr(e.get("cliplists")).stream().anyMatch(l -> "Picks".equals(obj(l).get("name"))));
		// the list's clips, in list order
		JSONArray clips = arr(obj(e.get("clips?clipList=Picks")).get("items"));
		// clipList selects the list by name, and its clips come back in list order.
		assertEquals("B,D,A", clips.stream().map(x -> (String)obj(x).get("name")).collect(java.util.stream.Collectors.joining(",")));
		e.put("cliplists/" + list, "{\"notes\":\"best\"}");
		// A DELETE with an ID array as body removes just D, leaving B, A.
		e.call("DELETE", "cliplists/" + list + "/clips", "[" + d + "]");
		JSONObject picks = obj(e.get("cliplists/" + list));
		assertEquals("best", picks.get("notes"));
		assertEquals("[" + b + "," + a + "]", JSONSerializer.serialise(picks.get("clipIDs")));
		e.delete("cliplists/" + list);
		assertTrue(arr(e.get("cliplists")).stream().noneMatch(l -> id(obj(l).get("ID")) == list));
	}

	@Test
	void w7SourceMediaAndThumbnails() throws Exception {
		Client c = new Client(systemUser());
		int cat = catalog(c, "W7");
		int mediaID = id(clip(c, cat, "M", ",\"media\":{\"filePath\":\"/vol/old/m.mov\",\"videoFormat\":\"H.264\"}").get("sourceMediaID"));
		JSONObject media = obj(c.get("sourcemedia/" + mediaID));
		assertEquals("/vol/old/m.mov", media.get("filePath"));
		JSONObject put = obj(c.put("sourcemedia/" + mediaID, "{\"archiveStatus\":\"Archived\"}"));
		assertEquals("Archived", put.get("archiveStatus"));
		assertEquals(mediaID, id(put.get("ID")));
		// Moves every path under the old folder prefix: /vol/old/m.mov becomes /vol/new/m.mov.
		c.put("sourcemedia", "{\"fromDirectory\":\"/vol/old/\",\"toDirectory\":\"/vol/new/\"}");
		assertEquals("/vol/new/m.mov", obj(c.get("sourcemedia/" + mediaID)).get("filePath"));

		// The thumbnail bytes go in base64, as imageData takes them, and are only compared back as
		// text.
		String jpeg = java.util.Base64.getEncoder().encodeToString(new byte[] { (byte)0xFF, (byte)0xD8, 1, 2, 3 });
		int thumb = id(obj(c.post("sourcemedia/" + mediaID + "/thumbnails", "{\"mediaFrame\":12,\"imageData\":\"" + jpeg + "\"}")).get("ID"));
		JSONArray thumbs = arr(c.get("sourcemedia/" + mediaID + "/thumbnails"));
		assertEquals(1, thumbs.size());
		// The image bytes are returned only with include=imageData.
		assertEquals(jpeg, obj(c.get("sourcemedia/" + mediaID + "/thumbnails/" + thumb + "?include=imageData")).get("imageData"));
		// under another media the thumbnail is not found, and is neither changed nor deleted
		int otherID = id(clip(c, cat, "N", ",\"media\":{\"filePath\":\"/vol/old/n.mov\"}").get("sourceMediaID"));
		// send is used so the status can be read without the OK assertion; the DELETE path gives
		// IDs in brackets.
		assertEquals(404, c.send("PUT", "sourcemedia/" + otherID + "/thumbnails/" + thumb, "{\"mediaFrame\":1}").statusCode());
		assertEquals(404, c.send("DELETE", "sourcemedia/" + otherID + "/thumbnails/[" + thumb + "]", null).statusCode());
		// The frame is still 12, so the PUT under the other media changed nothing.
		assertEquals(12, id(obj(c.get("sourcemedia/" + mediaID + "/thumbnails/" + thumb)).get("mediaFrame")));
		c.delete("sourcemedia/" + mediaID + "/thumbnails/" + thumb);
		assertEquals(0, arr(c.get("sourcemedia/" + mediaID + "/thumbnails")).size());
	}
}
