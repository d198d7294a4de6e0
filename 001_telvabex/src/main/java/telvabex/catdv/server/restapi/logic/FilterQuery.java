/*
 * Decides whether a REST Clip matches the filter selections a client sends as JSON. The
 * constructor groups the selections by field name, and matches() reads each named field's values
 * from the clip by reflection or from its metadata fields. It then tests each value against that
 * field's selections, combining them with OR within a field and AND across fields. The only state
 * is the parsed selections and the API-version switch, both fixed at construction.
 */
package telvabex.catdv.server.restapi.logic;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import telvabex.catdv.server.restapi.CatDVRestRequestContext;
import telvabex.catdv.server.restapi.dto.assets.Clip;
import telvabex.catdv.server.restapi.dto.metadata.MetadataFields;
import telvabex.common.rest.serialization.JSONArray;
import telvabex.common.rest.serialization.JSONDeserializer;
import telvabex.common.rest.serialization.JSONObject;
import telvabex.util.DateTime;

/**
 * The filter values a user picked from FilterManager.getFilters, as a JSON array of selections
 * {"field","op","value"[,"value2"]}, for example
 * [{"field":"clip.rating","op":"eq","value":"3"},{"field":"clip.rating","op":"eq","value":"4"}].
 * A clip matches when, for every field named, it matches at least one selection for that field.
 */
public class FilterQuery
{
	private static class Selection
	{
		String op;
		String value;
		String value2;
	}

	private final boolean useLegacyUserFields;
	/**
	 * Insertion order keeps the fields in the order the client first named them, which is also the
	 * order they are tested in.
	 */
	private final Map<String, List<Selection>> selectionsByField = new LinkedHashMap<String, List<Selection>>();

	public FilterQuery(CatDVRestRequestContext context, String filters) throws Exception
	{
		// Clips carry user fields in userFields up to API version 7, in fields from then on
		useLegacyUserFields = context.getApiVersion() <= 7;
		JSONArray jsonSelections = (JSONArray)JSONDeserializer.deserialise(filters);
		for (int i = 0; i < jsonSelections.size(); i++)
		{
			JSONObject jsonSelection = jsonSelections.getJsonObject(i);
			Selection selection = new Selection();
			// A selection without "op" counts as "eq". A missing "field" makes the constructor
			// throw.
			selection.op = jsonSelection.getString("op", "eq");
			selection.value = jsonSelection.getString("value");
			selection.value2 = jsonSelection.getString("value2");
			String field = jsonSelection.getMandatoryString("field");
			selectionsByField.computeIfAbsent(field, f -> new ArrayList<Selection>()).add(selection);
		}
	}

	public boolean matches(Clip clip) throws Exception
	{
		for (Map.Entry<String, List<Selection>> entry : selectionsByField.entrySet())
		{
			// A clip with no value for a field cannot match any selection, so an empty list makes
			// the whole clip fail.
			List<Object> values = getValues(clip, entry.getKey());
			boolean matched = false;
			for (Selection selection : entry.getValue())
			{
				for (Object value : values)
					matched |= matches(selection, value);
			}
			if (!matched)
				return false;
		}
		return true;
	}

	private static boolean matches(Selection selection, Object value)
	{
		String text = value.toString();
		switch (selection.op)
		{
			case "isOneOf":
				// The list is split on commas without trimming: "3,4" matches "4", but "3, 4"
				// would need " 4".
				return Arrays.asList(selection.value.split(",")).contains(text);
			case "startsWith":
				return text.startsWith(selection.value);
			case "between":
				Double number = toNumber(value);
				// The range is half-open and an absent value2 leaves it open above. For example,
				// value "3" and value2 "5" match 3 and 4.5 but not 5.
				return number != null && number >= Double.parseDouble(selection.value)
						&& (selection.value2 == null || number < Double.parseDouble(selection.value2));
			default:	// "eq" and "includes" (one of the values of a multi-value field)
				return text.equals(selection.value);
		}
	}

	/**
	 * Numbers as they are, numeric text parsed, and ISO dates as epoch milliseconds.
	 */
	private static Double toNumber(Object value)
	{
		// A value that is neither numeric text nor an ISO date gives null, and "between" then
		// treats it as no match.
		if (value instanceof Number)
			return ((Number)value).doubleValue();
		try
		{
			return Double.parseDouble(value.toString());
		}
		catch (NumberFormatException e)
		{
			DateTime date = DateTime.parseISODateTime(value.toString());
			return date != null ? (double)date.getMilliseconds() : null;
		}
	}

	/**
	 * The values of a field: "clip[identifier]" reads a user field (all values of a multi-value
	 * one), "clip.x" the clip's field x, and "object.x" field x of the clip's object (media,
	 * importSource, catalog). Missing values give an empty list.
	 */
	private List<Object> getValues(Clip clip, String fieldSelector) throws Exception
	{
		List<Object> values = new ArrayList<Object>();
		Object value;
		if (fieldSelector.startsWith("clip[") && fieldSelector.endsWith("]"))
		{
			MetadataFields fields = useLegacyUserFields ? clip.userFields : clip.fields;
			// For example, "clip[rating]" looks up "rating": the substring drops the five
			// characters of "clip[" and the trailing "]".
			value = fields != null ? fields.get(fieldSelector.substring(5, fieldSelector.length() - 1)) : null;
		}
		else
		{
			int dot = fieldSelector.indexOf('.');
			Object object = clip;
			String fieldName = fieldSelector;
			if (dot != -1)
			{
				String objectName = fieldSelector.substring(0, dot);
				fieldName = fieldSelector.substring(dot + 1);
				// The object name must be a public field of Clip, read by reflection, and the
				// field name must be a public field of that object's runtime class. Unknown names
				// make getField throw NoSuchFieldException.
				if (!objectName.equals("clip"))
					object = Clip.class.getField(objectName).get(clip);
			}
			// A clip whose object field is null, for example one with no media, gives an empty
			// list instead of an exception.
			Field field = object != null ? object.getClass().getField(fieldName) : null;
			value = field != null ? field.get(object) : null;
		}
		// Array values, such as a multi-value user field returned as a String[], are spread out so
		// that each element is tested on its own.
		if (value instanceof Object[])
			values.addAll(Arrays.asList((Object[])value));
		else if (value != null)
			values.add(value);
		return values;
	}
}
