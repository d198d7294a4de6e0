/*
 * Renders a mustache-like template in a single left-to-right scan. Text between tags is copied,
 * and plain tags are replaced by looked-up values. For a section tag, the body up to its close tag
 * is cut out and rendered recursively with a new current item. Names resolve against the current
 * item first and then against the root map, so inside a list loop an element's fields shadow
 * top-level ones.
 */
package telvabex.util;

import java.util.Collection;
import java.util.Map;

/**
 * Fills an HTML template from JSON data. "{{name}}" is replaced by a value ("{{a.b}}" looks
 * inside objects, "{{.}}" is the current item); "{{#name}}...{{/name}}" is repeated for each item
 * of a list, or shown once for any other value that is set and not false or empty, and
 * "{{^name}}...{{/name}}" is shown only when it is not.
 */
public class HtmlTemplateProcessor {

	private final String template;
	private final boolean keepUnknown;
	private final boolean rawValues;

	/**
	 * @param keepUnknown leave placeholders with no value as written, instead of removing them
	 * @param rawValues insert values as they are, instead of HTML-escaped
	 */
	public HtmlTemplateProcessor(String template, boolean keepUnknown, boolean rawValues) {
		this.template = template;
		this.keepUnknown = keepUnknown;
		this.rawValues = rawValues;
	}

	/** @return the filled template, or null when there is no template */
	public String apply(Map<String, ?> data) {
		return template == null ? null : apply(template, data, data);
	}

	private String apply(String text, Object item, Map<String, ?> root) {
		StringBuilder sb = new StringBuilder();
		int pos = 0;
		for (int open = text.indexOf("{{"); open >= 0; open = text.indexOf("{{", pos)) {
			int close = text.indexOf("}}", open);
			// A "{{" with no "}}" ends tag processing; the final append copies the rest, including
			// that "{{", as it is.
			if (close < 0)
				break;
			sb.append(text, pos, open);
			String tag = text.substring(open + 2, close).trim();
			pos = close + 2;
			if (tag.startsWith("#") || tag.startsWith("^")) {
				String name = tag.substring(1).trim();
				// The first matching close tag is taken, so a section cannot nest inside one of
				// the same name. A missing close tag makes the body run to the end.
				int end = text.indexOf("{{/" + name + "}}", pos);
				if (end < 0)
					end = text.length();
				String body = text.substring(pos, end);
				// Skips the close tag, which is name.length() + 5 characters long: for
				// "{{/items}}" that is 5 + 5 = 10. The min covers a missing close tag.
				pos = Math.min(text.length(), end + name.length() + 5);
				Object value = lookup(name, item, root);
				boolean set = value != null && !Boolean.FALSE.equals(value) && !"".equals(value)
					&& !(value instanceof Collection && ((Collection<?>) value).isEmpty());
				// For a true section, a map value becomes the current item, so
				// {{#user}}{{name}}{{/user}} reads user.name; any other value keeps the outer
				// item.
				if (tag.startsWith("^"))
					sb.append(set ? "" : apply(body, item, root));
				else if (value instanceof Collection)
					for (Object element : (Collection<?>) value)
						sb.append(apply(body, element, root));
				else if (set)
					sb.append(apply(body, value instanceof Map ? value : item, root));
			} else {
				// An unknown name either disappears or, with keepUnknown, is copied back from open
				// to just past "}}".
				Object value = lookup(tag, item, root);
				if (value != null)
					sb.append(rawValues ? value.toString() : HtmlUtils.escapeHtml(value.toString()));
				else if (keepUnknown)
					sb.append(text, open, pos);
			}
		}
		return sb.append(text.substring(pos)).toString();
	}

	/** Looks the dotted name up in the current item, then in the whole data. */
	private static Object lookup(String name, Object item, Map<String, ?> root) {
		if (name.equals("."))
			return item;
		Object value = lookupPath(name, item);
		// item == root means the scan is at top level, where a second lookup would only repeat the
		// first.
		return value != null || item == root ? value : lookupPath(name, root);
	}

	private static Object lookupPath(String name, Object value) {
		for (String part : name.split("\\.")) {
			// Walking stops with null as soon as a step is not a map, for example "a.b" where a is
			// a string.
			if (!(value instanceof Map))
				return null;
			value = ((Map<?, ?>) value).get(part);
		}
		return value;
	}
}
