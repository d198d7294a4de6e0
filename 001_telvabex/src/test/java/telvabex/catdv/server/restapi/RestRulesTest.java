/*
 * Checks the REST layer's rule code in two ways: directly on objects built in memory, and through
 * RestFixture's running server. The new and legacy query parsers are fed filter strings, and their
 * QueryDefinition trees or flat term lists are compared term by term. FilterManager, ClipSorter,
 * ObjectSorter and ResultSorter act on lists built by the clip and context helpers.
 * PermissionManager is checked both ways between bitmaps, name sets and JSON arrays. The envelope
 * and plug-in tests use an HTTP Client and inProcess, and match status codes and error messages.
 */
package telvabex.catdv.server.restapi;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static telvabex.catdv.server.restapi.RestFixture.*;

import java.io.FileNotFoundException;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import telvabex.catdv.server.plugin.PluginRequestHandler;
import telvabex.catdv.server.restapi.dto.assets.Clip;
import telvabex.catdv.server.restapi.dto.metadata.MetadataFields;
import telvabex.catdv.server.restapi.logic.ClipSorter;
import telvabex.catdv.server.restapi.logic.FilterManager;
import telvabex.catdv.server.restapi.logic.LegacyQueryParser;
import telvabex.catdv.server.restapi.logic.ObjectSorter;
import telvabex.catdv.server.restapi.logic.PermissionManager;
import telvabex.catdv.server.restapi.logic.QueryParser;
import telvabex.catdv.shared.QueryDefinition;
import telvabex.catdv.shared.QueryTerm;
import telvabex.catdv.shared.SCatalog;
import telvabex.catdv.shared.SClip;
import telvabex.common.rest.PostData;
import telvabex.common.rest.ResultSorter;
import telvabex.common.rest.serialization.JSONArray;
import telvabex.common.rest.serialization.JSONObject;

/**
 * The rules the endpoints rest on: both query syntaxes, clip filters, permission bitmaps,
 * sorting, and the reply envelope with its error statuses as CatDVRestService answers them.
 */
class RestRulesTest {

	/**
	 * Builds a request context on the fixture's server for the path "clips", with an empty
	 * query-parameter map and the given API version; clipFilters and sorting both ask for version
	 * 8.
	 */
	static CatDVRestRequestContext context(int apiVersion) throws Exception {
		return new CatDVRestRequestContext(server(), 1, apiVersion, new String[] { "clips" }, new HashMap<String, String[]>(), "tests", null);
	}

	/**
	 * Compares one leaf term field by field; `not` is checked against logicalNOT, which the new
	 * syntax sets when the operator carries a '!' prefix.
	 */
	static void assertTerm(QueryTerm t, int attributeID, int op, String params, boolean not) {
		assertEquals(attributeID, t.attributeID);
		assertEquals(op, t.op);
		assertEquals(params, t.params);
		assertEquals(not, t.logicalNOT);
	}

	@Test
	void querySyntax() throws Exception {
		// Each term is a parenthesised field followed by a parenthesised operator and value, and
		// terms are joined by and/or; the result is a tree under rootTerm.
		QueryDefinition q = QueryParser.parse(server(), "((clip.name)like(abc))and((notes)!has(x~29y))or((clip.marked)EQ(true))", null);
		assertNull(q.terms);
		assertFalse(q.fetchRelated);
		// pairs chain to the left: (name and notes) or marked
		assertEquals(QueryTerm.OP_OR, q.rootTerm.op);
		assertEquals(QueryTerm.OP_AND, q.rootTerm.lhs.op);
		assertTerm(q.rootTerm.lhs.lhs, 1, 9, "abc", false);
		// The '!' before has sets the NOT flag. The ~29 in the value comes back as ')', so a value
		// can hold a closing parenthesis without ending the term.
		assertTerm(q.rootTerm.lhs.rhs, 3, 0, "x)y", true);
		// On the marked field, EQ(true) gives a different op code from eq on a text field (compare
		// op 1 for clip.bin further down) and leaves params empty. The upper-case operator name is
		// accepted too.
		assertTerm(q.rootTerm.rhs, 19, 48, "", false);
		assertTerm(QueryParser.parse(server(), "((clip.rating)ge(3))", null).rootTerm, 35, 56, "3", false);
		// newer(7) stores its count after a leading comma, giving the params ",7".
		assertTerm(QueryParser.parse(server(), "((clip.createdDate)newer(7))", null).rootTerm, 37, 23, ",7", false);
		// The second argument lists related-clip options. similarDate(30) stores 30, and
		// sameFields turns each named field into its attribute ID, in the order given.
		QueryDefinition related = QueryParser.parse(server(), "((clip.name)eq(a))", "sameTape,similarDate(30),sameFields(clip.bin,clip.notes)");
		assertTrue(related.fetchRelated && related.sameTape && !related.sameCatalog);
		assertEquals(30, related.similarDate);
		assertArrayEquals(new int[] { 10, 3 }, related.sameAttributes);
		// An unknown field name fails, and the message quotes the name.
		assertEquals("Unknown query field 'clip.nosuch'", assertThrows(Exception.class, () -> QueryParser.parse(server(), "((clip.nosuch)eq(1))", null)).getMessage());
		// An operator that the field does not allow is refused, and the message quotes it in upper
		// case.
		assertTrue(assertThrows(Exception.class, () -> QueryParser.parse(server(), "((clip.rating)like(3))", null)).getMessage().startsWith("Invalid query operation 'LIKE'"));
		// A term with no closing parenthesis fails as an unterminated string.
		assertTrue(assertThrows(Exception.class, () -> QueryParser.parse(server(), "((clip.name)eq(abc", null)).getMessage().startsWith("unterminated string"));
	}

	@Test
	void legacyQuerySyntax() throws Exception {
		// In the legacy syntax every term starts with and/or. Parsed alone, this query becomes the
		// base that the next call extends.
		QueryDefinition base = LegacyQueryParser.parse(server(), "and((cliplist.id)eq(7))", null);
		// When a base is passed, its terms come first and this query's two terms follow, giving
		// three. The legacy parser fills terms and leaves rootTerm null.
		QueryDefinition q = LegacyQueryParser.parse(server(), "and((clip.name)like(abc))or((clip.notes)like(abc))", "sameCatalog", base);
		assertNull(q.rootTerm);
		assertEquals(3, q.terms.length);
		assertEquals("7", q.terms[0].params);
		assertTerm(q.terms[1], 1, 9, "abc", false);
		// Each legacy term records its own connective: the name term came after "and", the notes
		// term after "or".
		assertFalse(q.terms[1].logicalOR);
		assertTrue(q.terms[2].logicalOR);
		assertTrue(q.fetchRelated && q.sameCatalog);
		// A blank query gives an empty terms array rather than null.
		assertEquals(0, LegacyQueryParser.parse(server(), "  ", null).terms.length);
		// The error gives the character offset where parsing stopped, here the very start.
		assertEquals("expected 'and' or 'or' at 0", assertThrows(Exception.class, () -> LegacyQueryParser.parse(server(), "nand((clip.name)eq(a))", null)).getMessage());

		// new syntax on a legacy base: the base terms are ANDed, their ORs grouped, before the query
		QueryDefinition both = QueryParser.parse(server(), "((clip.bin)eq(B))", null, q);
		assertEquals(QueryTerm.OP_AND, both.rootTerm.op);
		assertTerm(both.rootTerm.rhs, 10, 1, "B", false);
		// The combined tree nests to the left: the base terms fill the root's lhs, whose right
		// branch is the last legacy term, and the new query's term is the root's rhs.
		QueryTerm lhs = both.rootTerm.lhs;
		assertEquals(QueryTerm.OP_AND, lhs.op);
		assertEquals(QueryTerm.OP_AND, lhs.lhs.op);
		assertTerm(lhs.rhs, 3, 9, "abc", false);
	}

	/**
	 * Wraps a bare SClip that has only name, rating and hidden set in an API Clip with an empty
	 * MetadataFields map. A null mood leaves the user field absent, which the last check in
	 * clipFilters relies on.
	 */
	static Clip clip(CatDVRestRequestContext ctx, int id, String name, int rating, boolean hidden, String mood) {
		SClip s = new SClip(id);
		s.name = name;
		s.rating = (short)rating;
		s.hidden = hidden;
		Clip clip = new Clip(ctx, s, 0, null);
		clip.fields = new MetadataFields();
		if (mood != null) clip.fields.put("mood", mood);
		return clip;
	}

	/**
	 * Joins the clip names with commas in list order, so one string comparison checks both which
	 * clips are present and their order.
	 */
	static String names(List<Clip> clips) {
		return clips.stream().map(c -> c.name).collect(Collectors.joining(","));
	}

	@Test
	void clipFilters() throws Exception {
		CatDVRestRequestContext ctx = context(8);
		List<Clip> clips = Arrays.asList(clip(ctx, 1, "Alpha", 2, false, "happy"), clip(ctx, 2, "Beta", 4, true, "sad"),
				clip(ctx, 3, "Gamma", 5, false, null), clip(ctx, 4, "Alps", 3, false, "happy"));
		// Beta is the only hidden clip, so it drops out and the other clips keep their order.
		assertEquals("Alpha,Gamma,Alps", names(FilterManager.filterHiddenClips(clips)));
		// selections of one field are ORed, different fields ANDed
		String f = "[{\"field\":\"clip.rating\",\"value\":\"2\"},{\"field\":\"clip.rating\",\"value\":\"3\"},{\"field\":\"clip[mood]\",\"value\":\"happy\"}]";
		// Worked through: rating 2 or 3 picks Alpha (2) and Alps (3), and both have mood happy.
		// Beta (4) and Gamma (5) fail the rating selection.
		assertEquals("Alpha,Alps", names(FilterManager.filter(ctx, f, clips)));
		// Beta's rating of 4 matches between 4 and 6, so the lower bound counts as inside the
		// range. A bare field name without the clip. prefix is accepted.
		assertEquals("Beta,Gamma", names(FilterManager.filter(ctx, "[{\"field\":\"rating\",\"op\":\"between\",\"value\":\"4\",\"value2\":\"6\"}]", clips)));
		assertEquals("Alpha,Alps", names(FilterManager.filter(ctx, "[{\"field\":\"name\",\"op\":\"startsWith\",\"value\":\"Al\"}]", clips)));
		// The isOneOf value is split at commas. The result follows the input list's order, not the
		// order of the values.
		assertEquals("Beta,Gamma", names(FilterManager.filter(ctx, "[{\"field\":\"clip.name\",\"op\":\"isOneOf\",\"value\":\"Gamma,Beta\"}]", clips)));
		// a clip without the field matches no selection of it
		assertEquals(3, FilterManager.filter(ctx, "[{\"field\":\"clip[mood]\",\"op\":\"isOneOf\",\"value\":\"happy,sad\"}]", clips).size());
	}

	@Test
	void permissionBitmaps() {
		// 0x104 gives exactly these two names. Set equality ignores order, so only membership is
		// checked.
		assertEquals(new LinkedHashSet<String>(Arrays.asList("editOwnCatalogs", "groupAdmin")), PermissionManager.convertBitmapToPermissionSet(0x104));
		assertNull(PermissionManager.convertBitmapToPermissionSet(null));
		// 0xfff gives twelve names and 0x1000 none, so names exist only for the low twelve bits.
		assertEquals(12, PermissionManager.convertBitmapToPermissionSet(0xfff).size());
		assertTrue(PermissionManager.convertBitmapToPermissionSet(0x1000).isEmpty());
		assertEquals(0x241, PermissionManager.convertPermissionSetToBitmap(new LinkedHashSet<String>(Arrays.asList("viewCatalogs", "addClips", "exportMedia"))));
		// Steps of 0x123 from 0 while below 0x1000 visit 15 values (0, 0x123, … 0xfea). Each one
		// must survive a trip through the name set and back.
		for (int bits = 0; bits < 0x1000; bits += 0x123)
			assertEquals(bits, PermissionManager.convertPermissionSetToBitmap(PermissionManager.convertBitmapToPermissionSet(bits)));
		// A JSON array of names converts straight to a bitmap, and a null array gives 0.
		assertEquals(0x30, PermissionManager.convertJsonPermissionsToToBitmap(new JSONArray(new Object[] { "deleteCatalogs", "deleteClips" })));
		assertEquals(0, PermissionManager.convertJsonPermissionsToToBitmap(null));
		// A name that no bit carries is refused with IllegalArgumentException rather than ignored.
		assertThrows(IllegalArgumentException.class, () -> PermissionManager.convertPermissionSetToBitmap(new LinkedHashSet<String>(Arrays.asList("fly"))));
	}

	@Test
	void sorting() throws Exception {
		CatDVRestRequestContext ctx = context(8);
		List<Clip> clips = new ArrayList<Clip>(Arrays.asList(clip(ctx, 1, "beta", 3, false, null), clip(ctx, 2, "Alpha", 3, false, null),
				clip(ctx, 3, "gamma", 5, false, null)));
		ClipSorter.sortClips(ctx, clips, "clip.name", "asc");
		assertEquals("Alpha,beta,gamma", names(clips));
		// Keys and directions are comma lists paired by position. Rating desc puts gamma (5)
		// first, then the tie at 3 is broken by name desc, so beta comes before Alpha.
		ClipSorter.sortClips(ctx, clips, "clip.rating,clip.name", "desc,desc");
		assertEquals("gamma,beta,Alpha", names(clips));
		ClipSorter.sortClips(ctx, clips, "clip", "desc");
		assertEquals("Alpha,beta,gamma", names(clips));
		// The positions are set on the order left by the previous sort: Alpha 2, beta 0, gamma 1.
		// Sorting ascending on clipListPos therefore gives beta, gamma, Alpha.
		clips.get(0).clipListPos = 2; clips.get(1).clipListPos = 0; clips.get(2).clipListPos = 1;
		ClipSorter.sortClips(ctx, clips, "clipListPos", "asc");
		assertEquals("beta,gamma,Alpha", names(clips));

		// The catalogs get IDs 0, 1 and 2 and whenCreated 100, 99 and 98, so creation order runs
		// opposite to list order.
		List<SCatalog> catalogs = new ArrayList<SCatalog>();
		for (String name : new String[] { "b", "C", "a" }) {
			SCatalog c = new SCatalog(catalogs.size());
			c.name = name;
			c.whenCreated = 100 - catalogs.size();
			catalogs.add(c);
		}
		// Descending by name gives C, b, a, which only a case-insensitive comparison yields; a
		// case-sensitive one would put C last.
		ObjectSorter.sort(ctx, 1, catalogs, "catalog.name", "desc");
		assertEquals("C,b,a", catalogs.stream().map(c -> c.name).collect(Collectors.joining(",")));
		// A null direction sorts ascending: a (98), C (99), b (100).
		ObjectSorter.sort(ctx, 1, catalogs, "catalog.whenCreated", null);
		assertEquals("a,C,b", catalogs.stream().map(c -> c.name).collect(Collectors.joining(",")));

		// ResultSorter takes a bare property name rather than a prefixed field. A null key leaves
		// the order unchanged, and an unknown name throws.
		ResultSorter.sort(clips, "name", "desc");
		assertEquals("gamma,beta,Alpha", names(clips));
		ResultSorter.sort(clips, null, "asc");
		assertEquals("gamma,beta,Alpha", names(clips));
		assertThrows(IllegalArgumentException.class, () -> ResultSorter.sort(clips, "nosuch", "asc"));
	}

	@Test
	void replyEnvelopeAndErrorStatuses() throws Exception {
		// send returns the raw HTTP response, while call parses the JSON reply and records the
		// HTTP code in lastStatus.
		Client c = new Client(systemUser());
		HttpResponse<byte[]> r = c.send("GET", "CATALOGS", null);
		assertEquals(200, r.statusCode());
		assertTrue(new String(r.body(), "UTF-8").startsWith("{\"status\":\"OK\",\"data\":["));
		assertTrue(r.headers().firstValue("Cache-Control").get().contains("no-cache"));
		assertEquals("application/json;charset=UTF-8", r.headers().firstValue("Content-Type").get());

		JSONObject reply = c.call("GET", "nosuch", null);
		assertEquals("ERROR", reply.get("status"));
		assertNull(reply.get("data"));
		assertEquals("Not found: /nosuch", reply.get("errorMessage"));
		assertEquals(404, c.lastStatus);
		// A POST with no body is refused with 400 before any catalog logic runs.
		assertEquals("Missing POST data", c.call("POST", "catalogs", null).get("errorMessage"));
		assertEquals(400, c.lastStatus);
		// the control panel asks for the server info without an API version
		assertEquals("OK", c.call("GET", "/api/info", null).get("status"));
		assertEquals(200, c.lastStatus);
		// A method the endpoint does not handle gets 501.
		assertEquals("DELETE not supported", c.call("DELETE", "info/properties", null).get("errorMessage"));
		assertEquals(501, c.lastStatus);
		// A non-numeric ID in the path gives 400.
		c.call("GET", "clips/notanumber", null);
		assertEquals(400, c.lastStatus);
		// The edition refusal surfaces as an ERROR reply with HTTP 500.
		assertEquals("Not supported in 'Workgroup' edition", c.call("GET", "users", null).get("errorMessage"));
		assertEquals(500, c.lastStatus);
		// a ServiceException keeps its own status, and HTTP 200
		c.post("themes", "{\"name\":\"Twice\"}");
		reply = c.call("POST", "themes", "{\"name\":\"Twice\"}");
		assertEquals("MODIFIED", reply.get("status"));
		assertEquals("A theme named 'Twice' already exists", reply.get("errorMessage"));
		assertEquals(200, c.lastStatus);
		// CORS preflight is answered by the filter in front of the service
		r = c.send("OPTIONS", "catalogs", null, "Origin", "http://elsewhere.example");
		assertEquals(200, r.statusCode());
		assertEquals("*", r.headers().firstValue("Access-Control-Allow-Origin").get());
		// For an origin the server does not list, the preflight allows any origin but does not
		// allow credentials.
		assertFalse(r.headers().firstValue("Access-Control-Allow-Credentials").isPresent());
		assertTrue(r.headers().firstValue("Access-Control-Allow-Headers").get().contains("CatDV-Client-Key"));
		// only a listed origin may send the session cookie
		r = c.send("OPTIONS", "catalogs", null, "Origin", "http://trusted.example");
		assertEquals("http://trusted.example", r.headers().firstValue("Access-Control-Allow-Origin").get());
		assertEquals("true", r.headers().firstValue("Access-Control-Allow-Credentials").get());

		// in process the same envelope comes back as text; not-found and other failures are thrown
		assertEquals("OK", inProcess(as(systemUser()), "GET", "/catalogs?take=1", null).get("status"));
		assertEquals("MODIFIED", inProcess(as(systemUser()), "POST", "themes", "{\"name\":\"Twice\"}").get("status"));
		// A missing object surfaces in process as FileNotFoundException; an unknown endpoint
		// surfaces as a RuntimeException carrying the endpoint's name.
		assertThrows(FileNotFoundException.class, () -> inProcess(as(systemUser()), "GET", "catalogs/999999", null));
		assertEquals("Endpoint 'nosuch' - not found", assertThrows(RuntimeException.class, () -> inProcess(as(systemUser()), "GET", "nosuch", null)).getMessage());
	}

	@Test
	void pluginEndpoints() throws Exception {
		// The handler echoes the request method and the posted JSON, so each call below can check
		// how it was routed.
		CatDVRestService.registerEndpoint("Tests.Echo", new PluginRequestHandler() {
			@Override
			protected Object processRequest(CatDVRestRequestContext context, PostData postData) throws Exception {
				JSONObject echo = new JSONObject();
				echo.put("method", context.getRequestMethod());
				echo.put("body", postData != null ? postData.getJSONObject() : null);
				return echo;
			}
		});
		// Registering the same name again in a different case throws, so endpoint names are
		// compared regardless of case.
		assertThrows(RuntimeException.class, () -> CatDVRestService.registerEndpoint("tests.echo", null));
		// registered with capitals, reached in any case; POST, PUT and DELETE work in process too
		Client c = new Client(systemUser());
		// The method is echoed as a number, and the asserted values tell POST, PUT and DELETE
		// apart.
		assertEquals(2, id(obj(c.post("tests.echo", "{\"a\":1}")).get("method")));
		assertEquals(3, id(obj(okInProcess(as(systemUser()), "PUT", "Tests.Echo", "{\"a\":1}")).get("method")));
		// A subpath after the endpoint name still reaches the handler, and the posted body comes
		// back under "body".
		assertEquals(1, id(obj(obj(okInProcess(as(systemUser()), "POST", "tests.echo/x", "{\"a\":1}")).get("body")).get("a")));
		assertEquals(4, id(obj(okInProcess(as(systemUser()), "DELETE", "TESTS.ECHO", null)).get("method")));
	}
}
