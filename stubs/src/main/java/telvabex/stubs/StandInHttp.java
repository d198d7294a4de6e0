/*
 * Shared parts of the stand-in servers in this package (stand-ins for outside servers, for tests
 * and local runs): JSON reading and writing, request bodies and replies.
 */
package telvabex.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;

final class StandInHttp {

	private final String s;
	private int i;

	private StandInHttp(String s) {
		this.s = s;
	}

	/** Parses JSON text into maps, lists, strings, numbers (Long or Double), booleans and nulls. */
	static Object parse(String text) {
		StandInHttp p = new StandInHttp(text);
		Object value = p.value();
		p.ws();
		if (p.i < text.length())
			throw new IllegalArgumentException("Unexpected text after JSON at " + p.i);
		return value;
	}

	private Object value() {
		ws();
		if (i >= s.length())
			throw new IllegalArgumentException("Unexpected end of JSON");
		char c = s.charAt(i);
		if (c == '{') {
			Map<String, Object> map = new LinkedHashMap<>();
			i++;
			if (!next('}')) {
				do {
					ws();
					String key = string();
					if (!next(':'))
						throw new IllegalArgumentException("Expected ':' at " + i);
					map.put(key, value());
				} while (next(','));
				if (!next('}'))
					throw new IllegalArgumentException("Expected '}' at " + i);
			}
			return map;
		}
		if (c == '[') {
			List<Object> list = new ArrayList<>();
			i++;
			if (!next(']')) {
				do {
					list.add(value());
				} while (next(','));
				if (!next(']'))
					throw new IllegalArgumentException("Expected ']' at " + i);
			}
			return list;
		}
		if (c == '"')
			return string();
		for (String word : new String[] { "true", "false", "null" }) {
			if (s.startsWith(word, i)) {
				i += word.length();
				return word.equals("null") ? null : Boolean.valueOf(word);
			}
		}
		int start = i;
		// Numbers are cut at the first character outside this set and left to Long.valueOf or
		// Double.valueOf, so forms JSON forbids, such as "01", "+1" or ".5", are taken here.
		while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0)
			i++;
		String number = s.substring(start, i);
		if (number.isEmpty())
			throw new IllegalArgumentException("Unexpected '" + c + "' at " + start);
		return number.matches("-?\\d+") ? (Object)Long.valueOf(number) : (Object)Double.valueOf(number);
	}

	/** Skips white space, then takes c if it comes next. */
	private boolean next(char c) {
		ws();
		if (i < s.length() && s.charAt(i) == c) {
			i++;
			return true;
		}
		return false;
	}

	private void ws() {
		while (i < s.length() && Character.isWhitespace(s.charAt(i)))
			i++;
	}

	private String string() {
		if (i >= s.length() || s.charAt(i) != '"')
			throw new IllegalArgumentException("Expected a string at " + i);
		StringBuilder sb = new StringBuilder();
		for (i++; s.charAt(i) != '"'; i++) {
			char c = s.charAt(i);
			if (c == '\\') {
				c = s.charAt(++i);
				switch (c) {
				case 'n': c = '\n'; break;
				case 'r': c = '\r'; break;
				case 't': c = '\t'; break;
				case 'b': c = '\b'; break;
				case 'f': c = '\f'; break;
				// An escape letter not listed here is kept as that letter instead of being refused
				// as JSON requires.
				case 'u': c = (char)Integer.parseInt(s.substring(i + 1, i + 5), 16); i += 4; break;
				}
			}
			sb.append(c);
		}
		i++;
		return sb.toString();
	}

	/** Writes maps, lists, strings, numbers, booleans and nulls as JSON text. */
	static String write(Object o) {
		StringBuilder sb = new StringBuilder();
		write(o, sb);
		return sb.toString();
	}

	private static void write(Object o, StringBuilder sb) {
		if (o instanceof Map) {
			sb.append('{');
			for (Map.Entry<?, ?> e : ((Map<?, ?>)o).entrySet()) {
				if (sb.charAt(sb.length() - 1) != '{')
					sb.append(',');
				write(String.valueOf(e.getKey()), sb);
				sb.append(':');
				write(e.getValue(), sb);
			}
			sb.append('}');
		} else if (o instanceof List) {
			sb.append('[');
			for (Object item : (List<?>)o) {
				if (sb.charAt(sb.length() - 1) != '[')
					sb.append(',');
				write(item, sb);
			}
			sb.append(']');
		} else if (o instanceof String) {
			sb.append('"');
			for (char c : ((String)o).toCharArray()) {
				if (c == '"' || c == '\\')
					sb.append('\\').append(c);
				else if (c < 0x20)
					sb.append(String.format("\\u%04x", (int)c));
				else
					sb.append(c);
			}
			sb.append('"');
		} else {
			// Any other value is written with its toString, so a Double NaN or Infinity comes out
			// bare, which JSON has no form for.
			sb.append(o);
		}
	}

	/** A map of the given keys and values, in order. */
	static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (int k = 0; k < keysAndValues.length; k += 2)
			map.put((String)keysAndValues[k], keysAndValues[k + 1]);
		return map;
	}

	static String readBody(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toString(StandardCharsets.UTF_8);
	}

	/** Sends the value as a JSON reply with the status code. */
	static void reply(HttpExchange exchange, int status, Object json) throws IOException {
		byte[] bytes = write(json).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
