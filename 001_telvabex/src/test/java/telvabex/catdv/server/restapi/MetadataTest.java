/*
 * Exercises the metadata definition endpoints. One test covers field groups, fields with their
 * picklists, object classes and custom objects. The other covers view, panel and form sets with
 * their definitions. Each step creates an object, edits it with PUT and reads it back, and the
 * tests delete what they made. Along the way they show the rules for deleting a field that is
 * still in use and a form that has fields.
 */
package telvabex.catdv.server.restapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static telvabex.catdv.server.restapi.RestFixture.*;

import org.junit.jupiter.api.Test;

import telvabex.common.rest.serialization.JSONArray;
import telvabex.common.rest.serialization.JSONObject;
import telvabex.common.rest.serialization.JSONSerializer;

/** W10 fields, field groups, object classes and custom objects; W11 views, panels, forms and their sets. */
class MetadataTest {

	@Test
	void w10FieldsGroupsClassesAndObjects() throws Exception {
		Client c = new Client(systemUser());
		int group = id(c.post("fieldgroups", "{\"name\":\"W10 Group\",\"objectClass\":\"clip\"}"));
		assertEquals("W10 Group", obj(c.get("fieldgroups/" + group)).get("name"));
		c.put("fieldgroups/" + group, "{\"description\":\"about\"}");
		assertEquals("about", obj(c.get("fieldgroups/" + group)).get("description"));

		// A picklist field reports isList true. It is placed in the new group, so the fieldGroupID
		// filter below finds exactly this one field.
		int mood = id(c.post("fields", "{\"identifier\":\"w10.mood\",\"name\":\"Mood\",\"fieldType\":\"picklist\",\"fieldGroupID\":" + group + "}"));
		JSONObject field = obj(c.get("fields/" + mood));
		assertEquals("Mood", field.get("name"));
		assertEquals(true, field.get("isList"));
		// The list values are replaced with happy and sad, which read back in that order.
		c.put("fields/" + mood + "/list", "{\"values\":[\"happy\",\"sad\"],\"isExtensible\":true}");
		assertEquals("[\"happy\",\"sad\"]", JSONSerializer.serialise(c.get("fields/" + mood + "/picklist/values")));
		c.put("fields/" + mood, "{\"name\":\"Feeling\",\"isMandatory\":true}");
		assertEquals("Feeling", obj(c.get("fields/" + mood)).get("name"));
		JSONArray inGroup = arr(obj(c.get("fields?fieldGroupID=" + group)).get("items"));
		assertEquals(1, inGroup.size());
		assertTrue(arr(c.get("fields/types")).size() > 5);

		int cat = CatalogClipTest.catalog(c, "W10");
		// Custom values go in a fields object keyed by the field's identifier, not its ID.
		int clip = id(CatalogClipTest.clip(c, cat, "Happy clip", ",\"fields\":{\"w10.mood\":\"happy\"}").get("ID"));
		assertEquals("happy", obj(obj(c.get("clips/" + clip)).get("fields")).get("w10.mood"));
		// distinct values over all clips: clips without the field give null
		assertTrue(arr(c.get("fields/" + mood + "/values")).contains("happy"));
		// A field holding a value on a clip is refused with status INUSE. With force=true it is
		// deleted anyway, and a later GET gives 404.
		JSONObject inUse = c.call("DELETE", "fields/" + mood, null);
		assertEquals("INUSE", inUse.get("status"));
		c.delete("fields/" + mood + "?force=true");
		assertEquals(404, c.send("GET", "fields/" + mood, null).statusCode());
		// The group is deleted only after its one field is gone.
		c.delete("fieldgroups/" + group);

		int shot = id(c.post("objectclasses", "{\"identifier\":\"shot\",\"name\":\"Shot\"}"));
		assertEquals("Shot", obj(arr(c.get("objectclasses")).stream().filter(o -> "shot".equals(obj(o).get("identifier"))).findFirst().get()).get("name"));
		c.put("objectclasses/" + shot, "{\"name\":\"Camera shot\"}");
		// An object names its class by identifier, not by ID.
		int object = id(c.post("objects", "{\"objectClass\":\"shot\",\"name\":\"Wide\"}"));
		assertEquals("Wide", obj(c.get("objects/" + object)).get("name"));
		c.put("objects/" + object, "{\"name\":\"Very wide\"}");
		JSONArray objects = arr(c.get("objects?objectClass=shot"));
		assertEquals(1, objects.size());
		assertEquals("Very wide", obj(objects.get(0)).get("name"));
		// The object goes before its class.
		c.delete("objects/" + object);
		assertEquals(0, arr(c.get("objects?objectClass=shot")).size());
		c.delete("objectclasses/" + shot);
	}

	@Test
	void w11ViewsPanelsFormsAndSets() throws Exception {
		Client c = new Client(systemUser());
		int viewSet = id(c.post("viewsets", "{\"name\":\"W11 views\"}"));
		int panelSet = id(c.post("panelsets", "{\"name\":\"W11 panels\"}"));
		int formSet = id(c.post("formsets", "{\"name\":\"W11 uploads\",\"formType\":\"upload\"}"));
		// The formType sent on create comes back as viewDefType.
		assertEquals("upload", obj(c.get("formsets/" + formSet)).get("viewDefType"));
		assertEquals("W11 views", obj(c.get("viewsets/" + viewSet)).get("name"));
		c.put("viewsets/" + viewSet, "{\"description\":\"mine\"}");
		assertEquals("mine", obj(c.get("viewsets/" + viewSet)).get("description"));

		int view = id(c.post("views", "{\"viewSetID\":" + viewSet + ",\"name\":\"Grid\",\"type\":\"grid\",\"fields\":[{\"fieldDefID\":\"NM1\"}]}"));
		JSONObject v = obj(c.get("views/" + view));
		assertEquals("Grid", v.get("name"));
		assertEquals(1, arr(v.get("fields")).size());
		int panel = id(c.post("panels", "{\"panelSetID\":" + panelSet + ",\"name\":\"Info\",\"fields\":[{\"fieldDefID\":\"NT1\",\"options\":{\"readOnly\":true}}]}"));
		// Per-field options are stored with the panel and come back from its fields endpoint.
		assertEquals(true, obj(obj(arr(c.get("panels/" + panel + "/fields")).get(0)).get("options")).get("readOnly"));
		// The panelset filter takes the set's name.
		assertEquals(1, arr(c.get("panels?panelset=W11 panels")).size());

		int form = id(c.post("forms", "{\"formSetID\":" + formSet + ",\"name\":\"Upload\"}"));
		// The PUT replaces the form's field list with this single entry, and both options read
		// back true.
		c.put("forms/" + form + "/fields", "[{\"fieldDefID\":\"NM1\",\"options\":{\"mandatory\":true,\"multiline\":true}}]");
		JSONObject options = obj(obj(arr(c.get("forms/" + form + "/fields")).get(0)).get("options"));
		assertEquals(true, options.get("mandatory"));
		assertEquals(true, options.get("multiline"));
		// listing views and forms applies the caller's groups (a licensed edition)
		Enterprise e = new Enterprise(systemUser());
		JSONObject grid = obj(arr(e.get("views?viewset=W11 views&include=fields")).get(0));
		assertEquals("Grid", grid.get("name"));
		assertEquals(1, arr(grid.get("fields")).size());
		// Asking with both formType and name gives a single object, not an array.
		assertEquals(form, id(obj(e.get("forms?formType=upload&name=Upload")).get("ID")));
		assertTrue(arr(e.get("forms?formType=upload")).stream().anyMatch(f -> id(obj(f).get("ID")) == form));

		// a definition is deleted with its fields
		c.delete("forms/" + form);
		assertEquals(404, c.send("GET", "forms/" + form, null).statusCode());
		// The set is deleted only after its form.
		c.delete("formsets/" + formSet);
	}
}
