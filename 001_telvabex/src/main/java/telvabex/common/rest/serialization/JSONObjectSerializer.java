/*
 * Converts any object into the same value tree the JSON reader produces, recursing through Maps,
 * Collections, arrays and the values returned by JSONSerializable. Any other object is first
 * reduced by getMembers to a map of its public instance fields. JSONSerializer reuses asList and
 * getMembers, so text output and tree output agree on the fields.
 */
package telvabex.common.rest.serialization;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// Turns objects into a tree of JSONObject, JSONArray, String, Number, Boolean, JSONLiteral and null
public class JSONObjectSerializer {

	public static Object serialise(Object obj) {
		// The order of tests settles overlapping cases: a JSONSerializable that is also a Map or
		// Collection goes through serializeToJSON.
		if (obj == null || obj instanceof String || obj instanceof Number || obj instanceof Boolean || obj instanceof JSONLiteral) {
			return obj;
		} else if (obj instanceof Character || obj instanceof Enum) {
			return obj.toString();
		} else if (obj instanceof Date) {
			return ((Date) obj).getTime();
		} else if (obj instanceof JSONSerializable) {
			return serialise(((JSONSerializable) obj).serializeToJSON());
		} else if (obj instanceof Map) {
			JSONObject json = new JSONObject();
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) obj).entrySet()) {
				// Keys go through String.valueOf, so a null key becomes "null" and an Integer key
				// 5 becomes "5".
				json.put(String.valueOf(entry.getKey()), serialise(entry.getValue()));
			}
			return json;
		} else if (obj instanceof Collection || obj.getClass().isArray()) {
			JSONArray json = new JSONArray();
			for (Object item : asList(obj)) json.add(serialise(item));
			return json;
		} else {
			return serialise(getMembers(obj));
		}
	}

	public static JSONObject serialiseAsJSONObject(Object obj) {
		// A null object gives null. An object that serializes to anything but an object, such as a
		// String or a list, throws ClassCastException.
		return (JSONObject) serialise(obj);
	}

	// Collections and arrays (primitive ones included) as a list of their elements
	static List<?> asList(Object obj) {
		if (obj instanceof Collection) return new ArrayList<Object>((Collection<?>) obj);
		List<Object> list = new ArrayList<Object>();
		for (int i = 0; i < Array.getLength(obj); i++) list.add(Array.get(obj, i));
		return list;
	}

	// The public instance fields of an object, inherited ones first, less those the skip annotations exclude
	static Map<String, Object> getMembers(Object obj) {
		List<Class<?>> classes = new ArrayList<Class<?>>();
		// Inserting at index 0 puts superclasses first: for B extends A the list is [A, B]. A
		// field in B hiding one of A's name overwrites A's value but keeps A's position.
		for (Class<?> c = obj.getClass(); c != null && c != Object.class; c = c.getSuperclass()) classes.add(0, c);
		Map<String, Object> members = new LinkedHashMap<String, Object>();
		try {
			for (Class<?> c : classes) {
				for (Field field : c.getDeclaredFields()) {
					int modifiers = field.getModifiers();
					if (!Modifier.isPublic(modifiers) || Modifier.isStatic(modifiers) || field.isAnnotationPresent(DoNotSerialize.class)) continue;
					if (!field.canAccess(obj)) field.trySetAccessible();
					Object value = field.get(obj);
					if (value == null && field.isAnnotationPresent(DoNotSerializeIfNull.class)) continue;
					members.put(field.getName(), value);
				}
			}
		} catch (IllegalAccessException e) {
			throw new RuntimeException("Cannot serialize " + obj.getClass().getName() + ": " + e.getMessage(), e);
		}
		return members;
	}
}
