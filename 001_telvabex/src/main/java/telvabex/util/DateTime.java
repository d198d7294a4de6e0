/*
 * Holds one millisecond instant and a Calendar set to it in the default time zone. The date
 * getters read that Calendar, while comparison, equality and hashing use only the milliseconds.
 * Static helpers parse ISO text through DateUtils and turn a numeric format code into a
 * SimpleDateFormat pattern.
 */
package telvabex.util;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * A point in time (milliseconds since 1970) read in the local time zone. Months are 1 to 12; out
 * of range parts roll over, so hour 24 is midnight of the next day.
 */
public class DateTime implements Comparable<DateTime> {

	private static final String[] DATE_PATTERNS = { "dd/MM/yyyy", "MM/dd/yyyy", "yyyy/MM/dd", "MMM d, yyyy", "yyyy-MM-dd" };

	private final long ms;
	private final Calendar cal = Calendar.getInstance();

	public DateTime(long ms) {
		this.ms = ms;
		cal.setTimeInMillis(ms);
	}

	public DateTime(int year, int month, int day, int hour, int minute, int second) {
		// Clearing first zeroes the milliseconds, which Calendar.getInstance would otherwise take
		// from the current time. month - 1 suits Calendar's zero-based months.
		cal.clear();
		cal.set(year, month - 1, day, hour, minute, second);
		this.ms = cal.getTimeInMillis();
	}

	public static DateTime Now() {
		return new DateTime(System.currentTimeMillis());
	}

	/**
	 * @return null for null or blank text; see DateUtils.parseISODateTime
	 * @throws IllegalArgumentException when the text is not an ISO date
	 */
	public static DateTime parseISODateTime(String s) {
		try {
			Date date = DateUtils.parseISODateTime(s);
			return date == null ? null : new DateTime(date.getTime());
		} catch (java.text.ParseException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	/**
	 * The SimpleDateFormat pattern for a date/time format code: the low three bits pick the date
	 * order (0 day/month/year, 1 month/day/year, 2 year/month/day, 3 "Mon d, yyyy", 4 yyyy-MM-dd) and
	 * 16 selects the 24 hour clock.
	 */
	public static String getJavaFormatString(int format, boolean includeTime) {
		// Low-bit values above 4 fall back to the last pattern: code 17 gives MM/dd/yyyy HH:mm:ss,
		// and code 6 gives yyyy-MM-dd.
		String date = DATE_PATTERNS[Math.min(format & 7, DATE_PATTERNS.length - 1)];
		if (!includeTime)
			return date;
		return date + ((format & 16) != 0 ? " HH:mm:ss" : " h:mm:ss a");
	}

	public String format(String pattern) {
		// Formats in the default time zone, with a new formatter on each call.
		return new SimpleDateFormat(pattern).format(new Date(ms));
	}

	public int getYear() {
		return cal.get(Calendar.YEAR);
	}

	public int getMonth() {
		return cal.get(Calendar.MONTH) + 1;
	}

	public int getDay() {
		return cal.get(Calendar.DAY_OF_MONTH);
	}

	public String getMonthName() {
		// Names come from the default locale; the zero-based Calendar month matches the array
		// index.
		return new DateFormatSymbols().getMonths()[cal.get(Calendar.MONTH)];
	}

	public long getMilliseconds() {
		return ms;
	}

	@Override
	public int compareTo(DateTime other) {
		return Long.compare(ms, other.ms);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof DateTime && ((DateTime) o).ms == ms;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(ms);
	}

	@Override
	public String toString() {
		return DateUtils.isoDateTime(ms);
	}
}
