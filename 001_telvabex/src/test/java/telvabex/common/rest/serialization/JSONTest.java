package telvabex.common.rest.serialization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

public class JSONTest {

	public static class Base {
		public int ID = 7;
		public static String ignoredStatic = "static";
		@SuppressWarnings("unused")
		private String ignoredPrivate = "private";
	}

	public static class Item extends Base {
		public String name;
		public Long size;
		public int[] counts;
		@DoNotSerialize
		public String secret = "hidden";
		@DoNotSerializeIfNull
		public String note;
		public JSONLiteral raw;
		public Object custom;

		public String getIgnored() {
			return "getter";
		}
	}

	private static Object roundTrip(Object obj) {
		return JSONDeserializer.deserialise(JSONSerializer.serialise(obj));
	}

	@Test
	public void nestedObjectsAndArrays() {
		JSONObject inner = new JSONObject();
		inner.put("flag", true);
		inner.put("list", new JSONArray(new Object[] { 1L, "two", new JSONArray(), new JSONObject() }));
		JSONObject outer = new JSONObject();
		outer.put("inner", inner);
		outer.put("matrix", new String[][] { { "a" }, { "b", "c" } });

		JSONObject read = (JSONObject) roundTrip(outer);
		assertEquals(inner, read.getJSONObject("inner"));
		assertEquals(Arrays.asList(Arrays.asList("a"), Arrays.asList("b", "c")), read.getJSONArray("matrix"));
		assertEquals("{\"inner\":{\"flag\":true,\"list\":[1,\"two\",[],{}]},\"matrix\":[[\"a\"],[\"b\",\"c\"]]}", JSONSerializer.serialise(outer));
		assertEquals("two", read.getJSONObject("inner").getJSONArray("list").toStringArray()[1]);
	}

	@Test
	public void stringsWithEscapes() {
		String text = "quote\" backslash\\ slash/ newline\n tab\t ctrl\u0001 unicode \u00e9\u4e2d";
		assertEquals(text, roundTrip(text));
		assertEquals("\"a\\\"b\\\\c\\nd\\u0001\"", JSONSerializer.serialise("a\"b\\c\nd\u0001"));
		assertEquals("/\u00e9\r\b\f", JSONDeserializer.deserialise("\"\\/\\u00E9\\r\\b\\f\""));
	}

	@Test
	public void numbers() {
		JSONObject json = (JSONObject) JSONDeserializer.deserialise("{\"i\": 42, \"n\": -7, \"big\": 12345678901, \"d\": 1.5, \"e\": 1e3}");
		assertEquals(42L, json.get("i"));
		assertEquals(-7L, json.get("n"));
		assertEquals(12345678901L, json.get("big"));
		assertEquals(1.5, json.get("d"));
		assertEquals(1000.0, json.get("e"));
		assertEquals(42, json.getInteger("i"));
		assertEquals("42", json.getString("i"));
		assertEquals(Arrays.asList(3L, 2.5, -1L), roundTrip(Arrays.asList(3, 2.5f, (short) -1)));
		assertEquals("null", JSONSerializer.serialise(Double.NaN));
	}

	@Test
	public void nulls() {
		JSONObject json = new JSONObject();
		json.put("a", null);
		json.put("b", 1);
		assertEquals("{\"a\":null,\"b\":1}", JSONSerializer.serialise(json));
		assertEquals("{\"b\":1}", JSONSerializer.serialise(json, true));
		JSONObject read = (JSONObject) roundTrip(json);
		assertTrue(read.containsKey("a"));
		assertNull(read.get("a"));
		assertNull(JSONDeserializer.deserialise("null"));
		assertNull(JSONDeserializer.deserialise("  "));
		assertEquals(Arrays.asList(null, null), JSONDeserializer.deserialise("[null, null]"));
	}

	@Test
	public void objectFields() throws Exception {
		Item item = new Item();
		item.name = "clip";
		item.counts = new int[] { 1, 2 };
		item.raw = new JSONLiteral("{\"x\":[1]}");
		item.custom = (JSONSerializable) () -> Arrays.asList("s");

		String text = JSONSerializer.serialise(item);
		assertEquals("{\"ID\":7,\"name\":\"clip\",\"size\":null,\"counts\":[1,2],\"raw\":{\"x\":[1]},\"custom\":[\"s\"]}", text);
		JSONObject read = (JSONObject) JSONDeserializer.deserialise(text);
		assertFalse(read.containsKey("secret") || read.containsKey("note") || read.containsKey("ignoredStatic") || read.containsKey("ignored"));

		item.note = "set";
		JSONObject tree = JSONObjectSerializer.serialiseAsJSONObject(item);
		assertEquals("set", tree.getString("note"));
		assertEquals("{\"x\":[1]}", tree.get("raw").toString());
		assertEquals(Arrays.asList(1L), item.raw.asJSONObject().get("x"));

		JSONObject scalars = (JSONObject) JSONDeserializer.deserialise("{\"ID\":9,\"name\":\"copy\",\"size\":5,\"note\":null}");
		Item copy = JSONObjectDeserializer.deserialize(scalars, new Item());
		assertEquals(9, copy.ID);
		assertEquals("copy", copy.name);
		assertEquals(5L, copy.size);
		assertNull(copy.note);
		assertEquals("hidden", copy.secret);
	}

	@Test
	public void malformed() {
		for (String bad : new String[] { "{", "[1,]", "{\"a\" 1}", "\"open", "tru", "[1] x", "{a:1}" }) {
			assertThrows(IllegalArgumentException.class, () -> JSONDeserializer.deserialise(bad), bad);
		}
	}
}
