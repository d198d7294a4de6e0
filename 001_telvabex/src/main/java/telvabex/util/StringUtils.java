/*
 * Null-tolerant string helpers, plus two builders of regular expressions that match text
 * literally, one of which turns '*' and '?' into wildcards.
 */
package telvabex.util;

import java.nio.charset.StandardCharsets;
import java.util.Collection;

/**
 * Static string helpers.
 */
public class StringUtils {

	/**
	 * Each of these gets a backslash before it. java.util.regex allows a backslash before any
	 * non-letter, so over-escaping, as with '<' or '=', does no harm.
	 */
	private static final String REGEX_SPECIALS = "\\.[]{}()<>*+-=!?^$|";

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static String join(Object[] values, String sep) {
		return Util.join(values, sep);
	}

	public static String join(Collection<?> values, String sep) {
		return Util.join(values, sep);
	}

	/** @return true only for text that Integer.parseInt accepts */
	public static boolean isNumber(String s) {
		if (isNullOrEmpty(s))
			return false;
		try {
			// Accepts a leading '+' or '-' and only values within int range, so "3000000000" gives
			// false.
			Integer.parseInt(s);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/** Cuts the text to at most n characters, the last of which are the suffix when it is cut. */
	public static String truncate(String s, int n, String suffix) {
		if (s == null || s.length() <= n)
			return s;
		// Example: truncate("abcdefgh", 5, "...") keeps 5 - 3 = 2 characters and gives "ab...". A
		// suffix longer than n is returned whole.
		return s.substring(0, Math.max(0, n - suffix.length())) + suffix;
	}

	/** Escapes every regular expression metacharacter, so the text matches literally. */
	public static String escapeRegExpLiteral(String s) {
		StringBuilder sb = new StringBuilder(s.length() + 8);
		for (char c : s.toCharArray()) {
			if (REGEX_SPECIALS.indexOf(c) >= 0)
				sb.append('\\');
			sb.append(c);
		}
		return sb.toString();
	}

	/** As escapeRegExpLiteral, except that '*' matches any run of characters and '?' any one character. */
	public static String escapeRegExpLiteralWithWildcards(String s) {
		StringBuilder sb = new StringBuilder();
		int start = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '*' || c == '?') {
				// Example: "a.b*" gives "a\.b.*". Literal runs are escaped separately, so the
				// inserted ".*" or "." stays a wildcard.
				sb.append(escapeRegExpLiteral(s.substring(start, i))).append(c == '*' ? ".*" : ".");
				start = i + 1;
			}
		}
		return sb.append(escapeRegExpLiteral(s.substring(start))).toString();
	}

	public static byte[] getUTF8Bytes(String s) {
		return s == null ? null : s.getBytes(StandardCharsets.UTF_8);
	}
}
