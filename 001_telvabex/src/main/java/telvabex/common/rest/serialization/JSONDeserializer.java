/*
 * Parses JSON text by recursive descent over one shared cursor, pos. readValue peeks at the next
 * non-space character to choose an object, array, string, number or literal, and the object and
 * array branches call readValue again for each member. skipSpace never consumes, so each reader
 * advances pos past exactly what it used. Every failure goes through error(), which reports the
 * cursor position.
 */
package telvabex.common.rest.serialization;

// Reads JSON text: objects become JSONObject, arrays JSONArray, whole numbers Long, other numbers Double
public class JSONDeserializer {
	private final String text;
	private int pos = 0;

	private JSONDeserializer(String text) {
		this.text = text;
	}

	// Blank text gives null; malformed text throws IllegalArgumentException
	public static Object deserialise(String json) {
		if (json == null || json.trim().length() == 0) return null;
		JSONDeserializer reader = new JSONDeserializer(json);
		Object value = reader.readValue();
		// Anything after the first value fails, so "1 2" or "{} x" throws instead of returning the
		// first value.
		if (reader.skipSpace() != 0) throw reader.error("Unexpected text");
		return value;
	}

	private Object readValue() {
		char c = skipSpace();
		switch (c) {
		case '{':
			pos++;
			JSONObject obj = new JSONObject();
			if (skipSpace() == '}') {
				pos++;
				return obj;
			}
			do {
				if (skipSpace() != '"') throw error("Expected member name");
				String name = readString();
				expect(':');
				// A repeated member name overwrites the earlier value but keeps the position of
				// its first appearance.
				obj.put(name, readValue());
			} while (next(',', '}'));
			return obj;
		case '[':
			pos++;
			JSONArray array = new JSONArray();
			if (skipSpace() == ']') {
				pos++;
				return array;
			}
			do {
				array.add(readValue());
			} while (next(',', ']'));
			return array;
		case '"':
			return readString();
		default:
			if (c == '-' || (c >= '0' && c <= '9')) return readNumber();
			// Literals are matched by prefix, so "trueX" reads true and leaves X for the caller,
			// which then fails on it.
			if (text.startsWith("true", pos)) return word(4, Boolean.TRUE);
			if (text.startsWith("false", pos)) return word(5, Boolean.FALSE);
			if (text.startsWith("null", pos)) return word(4, null);
			throw error("Unexpected character");
		}
	}

	// true after the separator, false after the closing bracket
	private boolean next(char separator, char close) {
		char c = skipSpace();
		pos++;
		if (c == separator) return true;
		if (c == close) return false;
		throw error("Expected '" + separator + "' or '" + close + "'");
	}

	private void expect(char c) {
		if (skipSpace() != c) throw error("Expected '" + c + "'");
		pos++;
	}

	private Object word(int length, Object value) {
		pos += length;
		return value;
	}

	private Object readNumber() {
		int start = pos;
		boolean whole = true;
		while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) {
			// Only digits and '-' keep a number whole: "-12" gives Long -12, while "1.5", "1e3"
			// and "1e+3" give Doubles.
			whole &= Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '-';
			pos++;
		}
		String number = text.substring(start, pos);
		try {
			return whole ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
		} catch (NumberFormatException e) {
			// Resetting pos makes the error point at the start of the number. Text such as "1-2"
			// lands here, as does a whole number beyond the Long range.
			pos = start;
			throw error("Bad number '" + number + "'");
		}
	}

	private String readString() {
		StringBuilder sb = new StringBuilder();
		pos++;
		while (true) {
			if (pos >= text.length()) throw error("Unterminated string");
			char c = text.charAt(pos++);
			if (c == '"') return sb.toString();
			if (c != '\\') {
				sb.append(c);
				continue;
			}
			if (pos >= text.length()) throw error("Unterminated string");
			char e = text.charAt(pos++);
			switch (e) {
			case 'n': sb.append('\n'); break;
			case 'r': sb.append('\r'); break;
			case 't': sb.append('\t'); break;
			case 'b': sb.append('\b'); break;
			case 'f': sb.append('\f'); break;
			case 'u':
				if (pos + 4 > text.length()) throw error("Bad unicode escape");
				sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
				pos += 4;
				break;
			default: sb.append(e);	// \" \\ \/
			}
		}
	}

	// the next non-space character (0 at the end), without consuming it
	private char skipSpace() {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
		return pos < text.length() ? text.charAt(pos) : 0;
	}

	private IllegalArgumentException error(String message) {
		return new IllegalArgumentException("JSON: " + message + " at position " + pos);
	}
}
