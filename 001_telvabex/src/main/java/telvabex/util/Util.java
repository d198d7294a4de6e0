/*
 * Collects stateless static helpers that other code calls directly: null-tolerant comparison and
 * conversion, string splitting, joining and case changes, hex and URL encoding, and small file,
 * dialog and XML factory tasks. Most helpers treat a null argument as empty input rather than
 * throwing. The comma and token helpers build on split(String, char).
 */
package telvabex.util;

import java.awt.Component;
import java.awt.Dialog;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParserFactory;

/**
 * General purpose static helpers for strings, lists and files.
 */
public class Util {

	/**
	 * Group 1 is the text inside a pair of double quotes, group 2 any run of non-space characters;
	 * an unclosed quote falls to group 2 and keeps the quote mark.
	 */
	private static final Pattern WORD = Pattern.compile("\"([^\"]*)\"|(\\S+)");

	/** Null-safe equality: two nulls are equal. */
	public static boolean equals(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	/** Nulls sort first; strings may ignore case; numbers compare by value, other Comparables naturally, anything else by its text. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static int compare(Object a, Object b, boolean ignoreCase) {
		// Nulls are handled before any type test, so a null never reaches equals or compareTo.
		if (a == null || b == null)
			return a == null ? (b == null ? 0 : -1) : 1;
		if (a instanceof String && b instanceof String)
			return ignoreCase ? ((String) a).compareToIgnoreCase((String) b) : ((String) a).compareTo((String) b);
		// Mixed number types, such as an Integer and a Double, compare by value through double.
		if (a instanceof Number && b instanceof Number)
			return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
		// Taken only when b is of a's class or a subclass, so compareTo never meets a foreign
		// type; other pairs fall back to comparing their text.
		if (a instanceof Comparable && a.getClass().isInstance(b))
			return ((Comparable) a).compareTo(b);
		return ignoreCase ? a.toString().compareToIgnoreCase(b.toString()) : a.toString().compareTo(b.toString());
	}

	/** @return "" for null, otherwise the object's text */
	public static String toString(Object o) {
		return o == null ? "" : o.toString();
	}

	/** @return the value, or -1 for null */
	public static int toInt(Integer i) {
		return i == null ? -1 : i.intValue();
	}

	public static String createGUID() {
		return UUID.randomUUID().toString();
	}

	/** Splits on every occurrence of the separator, keeping empty items. Null gives an empty array. */
	public static String[] split(String s, char sep) {
		if (s == null)
			return new String[0];
		List<String> items = new ArrayList<String>();
		int start = 0;
		// Each separator ends an item, and the text after the last one always adds a final item.
		// So "a,,b" gives a, "" and b; "a," gives a and ""; and "" gives one empty item.
		for (int p = s.indexOf(sep); p >= 0; p = s.indexOf(sep, start)) {
			items.add(s.substring(start, p));
			start = p + 1;
		}
		items.add(s.substring(start));
		return items.toArray(new String[items.size()]);
	}

	/**
	 * Splits a comma separated list, trimming each item. Empty items are kept, so ",5" gives "" and
	 * "5" (open ended ranges rely on it). Null gives an empty array.
	 */
	public static String[] split(String s) {
		String[] items = split(s, ',');
		for (int i = 0; i < items.length; i++)
			items[i] = items[i].trim();
		return items;
	}

	/** Splits into lines on \n, \r\n or \r. */
	public static String[] splitLines(String s) {
		// The limit -1 keeps trailing empty lines, so "a\n" gives a and "", and \r\n is tried
		// before \r so a Windows line end counts once.
		return s == null ? new String[0] : s.split("\r\n|\r|\n", -1);
	}

	/** Splits on white space; a double-quoted phrase stays one word (without its quotes). */
	public static String[] splitWords(String s) {
		List<String> words = new ArrayList<String>();
		if (s != null) {
			Matcher m = WORD.matcher(s);
			while (m.find()) {
				String w = m.group(1) != null ? m.group(1) : m.group(2);
				// Drops the empty word an empty pair of quotes yields.
				if (w.length() > 0)
					words.add(w);
			}
		}
		return words.toArray(new String[words.size()]);
	}

	/** Turns a comma separated list into one item per line, each trimmed, leaving out empty items. */
	public static String commaSplit(String s) {
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder();
		for (String item : split(s)) {
			// Example: " a , ,b" gives "a\nb".
			if (item.length() > 0)
				sb.append(sb.length() > 0 ? "\n" : "").append(item);
		}
		return sb.toString();
	}

	public static int countChar(String s, char c) {
		int n = 0;
		for (int i = 0; s != null && i < s.length(); i++) {
			if (s.charAt(i) == c)
				n++;
		}
		return n;
	}

	/** Number of non-empty items between separators, as StringTokenizer counts them. */
	public static int countTokens(String s, char sep) {
		int n = 0;
		// split yields one empty item for "" and none for null, and both count as 0 here.
		for (String item : split(s, sep)) {
			if (item.length() > 0)
				n++;
		}
		return n;
	}

	public static String join(int[] values, String sep) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; values != null && i < values.length; i++) {
			if (i > 0)
				sb.append(sep);
			sb.append(values[i]);
		}
		return sb.toString();
	}

	public static String join(short[] values, String sep) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; values != null && i < values.length; i++) {
			if (i > 0)
				sb.append(sep);
			sb.append(values[i]);
		}
		return sb.toString();
	}

	public static String join(Object[] values, String sep) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; values != null && i < values.length; i++) {
			if (i > 0)
				sb.append(sep);
			sb.append(values[i]);
		}
		return sb.toString();
	}

	public static String join(Collection<?> values, String sep) {
		return values == null ? "" : join(values.toArray(), sep);
	}

	/** Cuts the text to at most n characters. */
	public static String truncate(String s, int n) {
		return s == null || s.length() <= n ? s : s.substring(0, n);
	}

	/** Replaces every occurrence of a with b (null b counts as ""). */
	public static String replace(String s, String a, String b) {
		return s == null ? null : s.replace(a, b == null ? "" : b);
	}

	/** Joins two texts on separate lines, leaving out nulls, blanks and a second text already contained in the first. */
	public static String mergeText(String a, String b) {
		if (a == null || a.length() == 0)
			return b;
		if (b == null || b.length() == 0 || a.contains(b))
			return a;
		return a + "\n" + b;
	}

	/** Upper-cases the first letter of each word and lower-cases the rest; '_' and '.' also separate words. */
	public static String mixCase(String s) {
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder(s.length());
		boolean start = true;
		for (char c : s.replace('_', ' ').toCharArray()) {
			sb.append(start ? Character.toUpperCase(c) : Character.toLowerCase(c));
			start = !Character.isLetterOrDigit(c);
		}
		return sb.toString();
	}

	/** Rounds to the given number of decimals. For example 25 gives "25.0" and 23.976 gives "23.98" with 2 places. */
	public static String format(double value, int decimals) {
		double scale = Math.pow(10, decimals);
		// Math.round rounds halves upward, so -2.5 with 0 places becomes -2 and prints as "-2.0".
		return Double.toString(Math.round(value * scale) / scale);
	}

	public static String toHexString(int value, int digits) {
		String hex = Integer.toHexString(value);
		// Longer results keep only the low digits, e.g. -1 with 4 digits gives "ffff"; shorter
		// ones get leading zeros. Letters stay lower case.
		if (hex.length() > digits)
			return hex.substring(hex.length() - digits);
		StringBuilder sb = new StringBuilder();
		for (int i = hex.length(); i < digits; i++)
			sb.append('0');
		return sb.append(hex).toString();
	}

	/** @return exactly eight hex digits */
	public static String toHexString8(int value) {
		return toHexString(value, 8);
	}

	public static String xmlEncode(String s, boolean strict) {
		return XMLUtils.xmlEncode(s, strict);
	}

	/**
	 * Percent-encodes the UTF-8 bytes of a path for use in a URL. Letters, digits, "-_.~" and the
	 * path characters '/' and ':' stay as they are; a space becomes %20.
	 */
	public static String utf8Encode(String s) {
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder();
		for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
			// Masks the signed byte to 0-255 so bytes of non-ASCII characters are encoded, not
			// misread. For example 'é' is C3 A9 in UTF-8 and becomes "%C3%A9". forDigit gives
			// lower-case hex, hence the upper-casing of each digit.
			int c = b & 0xff;
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-_.~/:".indexOf(c) >= 0)
				sb.append((char) c);
			else
				sb.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16))).append(Character.toUpperCase(Character.forDigit(c & 15, 16)));
		}
		return sb.toString();
	}

	/** Encodes a URL path (possibly several segments): '/' is kept and spaces become %20. */
	public static String urlEncode(String s) {
		return utf8Encode(s);
	}

	public static String urlDecode(String s) {
		// URLDecoder turns '+' into a space; encoding it as %2B first keeps a literal plus in a
		// path.
		return s == null ? null : URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
	}

	/** Guesses the separator of a path that may come from another platform: '/', '\' or the classic Mac ':'. */
	public static char guessSeparatorChar(String path) {
		if (path == null)
			return File.separatorChar;
		// Only backslashes means a Windows path; any forward slash wins over backslashes.
		if (path.indexOf('\\') >= 0 && path.indexOf('/') < 0)
			return '\\';
		if (path.indexOf('/') >= 0)
			return '/';
		// A colon past index 1 is taken as a classic Mac separator, so a drive letter colon as in
		// "C:" does not count.
		if (path.indexOf(':') > 1)
			return ':';
		return File.separatorChar;
	}

	public static SAXParserFactory getSaxParserFactory() {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// A new factory on each call, so a caller may change its settings without affecting
		// others.
		factory.setNamespaceAware(false);
		factory.setValidating(false);
		return factory;
	}

	/** Shows a (usually modal) dialog centred on its parent. */
	public static void showDialog(Component parent, Dialog dlg) {
		if (!(dlg instanceof java.awt.FileDialog))
			dlg.pack();
		dlg.setLocationRelativeTo(parent);
		dlg.setVisible(true);
	}

	/** Prints the system properties sorted by name. */
	public static void dumpProperties(PrintStream out) {
		// TreeSet sorts the names alphabetically.
		for (String name : new TreeSet<String>(System.getProperties().stringPropertyNames()))
			out.println(name + "=" + System.getProperty(name));
	}

	/** Keeps the modification time (an installed web app is current when it matches). @return true when the copy succeeded */
	public static boolean copyFile(File src, File dest) {
		try {
			// REPLACE_EXISTING overwrites an older copy, and COPY_ATTRIBUTES carries the
			// modification time across.
			Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
			return true;
		} catch (IOException e) {
			// Failures are reported on standard output and as false, never thrown.
			System.out.println("Failed to copy " + src + " to " + dest + ": " + e);
			return false;
		}
	}
}
