/*
 * Wraps a millisecond time as an immutable value that orders, compares and hashes by that number
 * alone, while its text form follows one format setting shared by every instance. Text comes in
 * through parse, which tries the current format before fixed ISO patterns. It goes out through
 * toString, toShortString or toSimpleString. Each call builds its own SimpleDateFormat, since that
 * class is not thread-safe.
 */
package telvabex.util;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.io.Serializable;

/**
 * A date and time, shown in the format chosen with setFormat (see DateTime.getJavaFormatString).
 */
public class Timestamp implements Comparable<Timestamp>, Serializable {

	private static final long serialVersionUID = 1L;

	private static final String SIMPLE_PATTERN = "yyyy-MM-dd HH:mm:ss";
	private static final String[] PARSE_PATTERNS = { SIMPLE_PATTERN, "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd" };

	/**
	 * Shared by all instances and threads; a setFormat call changes how every existing timestamp
	 * prints and which text parse tries first.
	 */
	private static int format = 18;

	private final long time;

	public Timestamp(long ms) {
		time = ms;
	}

	/**
	 * A packed date (midnight local time): bits 9 and up are years since 2000, bits 5-8 the month
	 * (0 = January) and bits 0-4 the day.
	 */
	public Timestamp(int packedDate) {
		time = unpack(packedDate);
	}

	private static long unpack(int packed) {
		Calendar cal = Calendar.getInstance();
		// Clears all fields first so the result is exactly midnight, with no hours or milliseconds
		// left from the current time. Example: packed 12367 is (24 << 9) | (2 << 5) | 15, giving
		// 15 March 2024.
		cal.clear();
		cal.set(2000 + (packed >> 9), (packed >> 5) & 15, packed & 31);
		return cal.getTimeInMillis();
	}

	public static Timestamp now() {
		return new Timestamp(System.currentTimeMillis());
	}

	public static void setFormat(int fmt) {
		format = fmt;
	}

	/** The pattern that toString uses, for the web client to show dates the same way. */
	public static String getJavaScriptFormatString() {
		return DateTime.getJavaFormatString(format, true);
	}

	/**
	 * Reads text in the current format (with or without the time) or as an ISO style
	 * "yyyy-MM-dd[ HH:mm[:ss]]".
	 *
	 * @return null for null or blank text
	 * @throws IllegalArgumentException when no format fits
	 */
	public static Timestamp parse(String s) {
		if (s == null || s.trim().length() == 0)
			return null;
		// Order matters: the current format with time, then without time, then the ISO patterns,
		// and the first one that reads the whole text wins.
		String[] patterns = new String[PARSE_PATTERNS.length + 2];
		patterns[0] = DateTime.getJavaFormatString(format, true);
		patterns[1] = DateTime.getJavaFormatString(format, false);
		System.arraycopy(PARSE_PATTERNS, 0, patterns, 2, PARSE_PATTERNS.length);
		for (String pattern : patterns) {
			try {
				SimpleDateFormat sdf = new SimpleDateFormat(pattern);
				// Strict parsing rejects values such as month 13 instead of rolling them into the
				// next year.
				sdf.setLenient(false);
				ParsePosition pos = new ParsePosition(0);
				Date d = sdf.parse(s.trim(), pos);
				// A partial match counts as a failure, so a later pattern gets its turn. For
				// example "yyyy-MM-dd" reads 10 of the 11 characters of "2024-03-15x" and is
				// rejected.
				if (d == null || pos.getIndex() != s.trim().length())
					throw new ParseException(s, pos.getErrorIndex());
				return new Timestamp(d.getTime());
			} catch (ParseException e) {
				// try the next pattern
			}
		}
		throw new IllegalArgumentException("Invalid date '" + s + "'");
	}

	/** @return milliseconds since 1970 */
	public long getTime() {
		return time;
	}

	@Override
	public int compareTo(Timestamp other) {
		// Ordering uses the same millisecond value as equals, so sorted sets and maps agree with
		// it.
		return Long.compare(time, other.time);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Timestamp && ((Timestamp) o).time == time;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(time);
	}

	/** @return the date alone, in the current format */
	public String toShortString() {
		return new SimpleDateFormat(DateTime.getJavaFormatString(format, false)).format(new Date(time));
	}

	/** @return "yyyy-MM-dd HH:mm:ss" whatever the current format */
	public String toSimpleString() {
		return new SimpleDateFormat(SIMPLE_PATTERN).format(new Date(time));
	}

	@Override
	public String toString() {
		return new SimpleDateFormat(DateTime.getJavaFormatString(format, true)).format(new Date(time));
	}
}
