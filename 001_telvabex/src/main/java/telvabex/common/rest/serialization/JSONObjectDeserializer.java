/*
 * Copies JSON members into same-named public, non-static, non-final fields, found through
 * getFields and so including inherited ones. Numbers are converted to the field's numeric type,
 * and any value goes into a String field by toString. A null member leaves a primitive field
 * unchanged, and fields without a member keep their values.
 */
package telvabex.common.rest.serialization;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

// Fills the public fields of an object from the members of the same name in a JSONObject
public class JSONObjectDeserializer {

	public static <T> T deserialize(JSONObject json, T target) throws Exception {
		for (Field field : target.getClass().getFields()) {
			int modifiers = field.getModifiers();
			if (Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers) || !json.containsKey(field.getName())) continue;
			Object value = json.get(field.getName());
			Class<?> type = field.getType();
			if (value == null) {
				if (!type.isPrimitive()) field.set(target, null);
			} else if (value instanceof Number && type != String.class && !type.isInstance(value)) {
				Number n = (Number) value;
				// Narrowing follows Java's rules: Double 2.7 gives 2, and a Long beyond the int
				// range wraps. Other field types get the Number unchanged, which Field.set rejects
				// with IllegalArgumentException when the field cannot hold it.
				if (type == int.class || type == Integer.class) field.set(target, n.intValue());
				else if (type == long.class || type == Long.class) field.set(target, n.longValue());
				else if (type == short.class || type == Short.class) field.set(target, n.shortValue());
				else if (type == double.class || type == Double.class) field.set(target, n.doubleValue());
				else if (type == float.class || type == Float.class) field.set(target, n.floatValue());
				else field.set(target, value);
			} else if (type == String.class) {
				field.set(target, value.toString());
			} else {
				field.set(target, value);
			}
		}
		return target;
	}
}
