/*
 * Replaces the five HTML-special characters in one pass and leaves all other characters, including
 * non-ASCII ones, unchanged.
 */
package telvabex.util;

/**
 * Static HTML helpers.
 */
public class HtmlUtils {

	/** Escapes &, <, >, " and ' so the text can go into HTML content or attribute values. */
	public static String escapeHtml(String s) {
		if (s == null)
			return null;
		// The 16 spare chars leave room for a few entities before the builder has to grow.
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (char c : s.toCharArray()) {
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
