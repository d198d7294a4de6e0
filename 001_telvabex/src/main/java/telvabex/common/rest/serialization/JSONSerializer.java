/*
 * Writes JSON text into one StringBuilder. write recurses over the same cases as
 * JSONObjectSerializer and borrows its asList and getMembers, so plain objects appear as their
 * public fields. The omitNulls flag is passed down every level, so it applies to nested objects
 * too.
 */
package telvabex.common.rest.serialization;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

// Writes objects as JSON text: Maps and plain objects (their public fields) as objects, Collections and arrays as arrays
public class JSONSerializer {

	public static String serialise(Object obj) {
		return serialise(obj, false);
	}

	// omitNulls leaves out object members whose value is null
	public static String serialise(Object obj, boolean omitNulls) {
		StringBuilder sb = new StringBuilder();
		write(sb, obj, omitNulls);
		return sb.toString();
	}

	private static void write(StringBuilder sb, Object obj, boolean omitNulls) {
		if (obj == null) {
			sb.append("null");
		} else if (obj instanceof JSONLiteral) {
			// A JSONLiteral's text is copied without checks, and a literal holding null text
			// writes null.
			sb.append(obj.toString() != null ? obj.toString() : "null");
		} else if (obj instanceof String || obj instanceof Character || obj instanceof Enum) {
			quote(sb, obj.toString());
		} else if (obj instanceof Double || obj instanceof Float) {
			double d = ((Number) obj).doubleValue();
			// NaN and the infinities have no JSON form and are written as null.
			sb.append(Double.isNaN(d) || Double.isInfinite(d) ? "null" : obj.toString());
		} else if (obj instanceof Number || obj instanceof Boolean) {
			sb.append(obj.toString());
		} else if (obj instanceof Date) {
			sb.append(((Date) obj).getTime());
		} else if (obj instanceof JSONSerializable) {
			write(sb, ((JSONSerializable) obj).serializeToJSON(), omitNulls);
		} else if (obj instanceof Map) {
			sb.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) obj).entrySet()) {
				// Skipped entries leave first alone, so no stray comma appears: {a:null, b:1} with
				// omitNulls writes {"b":1}.
				if (omitNulls && entry.getValue() == null) continue;
				if (!first) sb.append(',');
				first = false;
				quote(sb, String.valueOf(entry.getKey()));
				sb.append(':');
				write(sb, entry.getValue(), omitNulls);
			}
			sb.append('}');
		} else if (obj instanceof Collection || obj.getClass().isArray()) {
			sb.append('[');
			boolean first = true;
			for (Object item : JSONObjectSerializer.asList(obj)) {
				if (!first) sb.append(',');
				first = false;
				write(sb, item, omitNulls);
			}
			sb.append(']');
		} else {
			write(sb, JSONObjectSerializer.getMembers(obj), omitNulls);
		}
	}

	private static void quote(StringBuilder sb, String s) {
		sb.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"': sb.append("\\\""); break;
			case '\\': sb.append("\\\\"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			case '\b': sb.append("\\b"); break;
			case '\f': sb.append("\\f"); break;
			default:
				if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
				else sb.append(c);
			}
		}
		sb.append('"');
	}
}
