/*
 * Converts between text and time. parseISODateTime normalises the text and picks a java.time
 * parser by its shape, and the formatters write local time or a compact duration.
 */
package telvabex.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.Date;

/**
 * Static helpers for ISO 8601 dates and for durations.
 */
public class DateUtils {

	/**
	 * Accepts a date ("2024-03-01"), or a date and time with 'T' or a space between, with optional
	 * seconds, fraction and zone offset or "Z". Times without a zone are local.
	 *
	 * @return null for null or blank text
	 * @throws ParseException when the text is not an ISO date
	 */
	public static Date parseISODateTime(String s) throws ParseException {
		if (s == null || s.trim().length() == 0)
			return null;
		// Trimming and turning a space into 'T' lets "2024-03-01 14:05" parse like
		// "2024-03-01T14:05".
		String t = s.trim().replace(' ', 'T');
		try {
			// Text of ten characters or fewer is taken as a date only and read as local midnight.
			if (t.length() <= 10)
				return Date.from(LocalDate.parse(t).atStartOfDay(ZoneId.systemDefault()).toInstant());
			// An offset written without a colon is rewritten first, because OffsetDateTime expects
			// +01:00: "2024-03-01T14:05+0100" becomes "2024-03-01T14:05+01:00".
			if (t.endsWith("Z") || t.matches(".*T.*[+-]\\d\\d:?\\d\\d$"))
				return Date.from(OffsetDateTime.parse(t.matches(".*[+-]\\d{4}$") ? t.substring(0, t.length() - 2) + ":" + t.substring(t.length() - 2) : t).toInstant());
			return Date.from(LocalDateTime.parse(t).atZone(ZoneId.systemDefault()).toInstant());
		} catch (DateTimeParseException e) {
			throw new ParseException("Invalid ISO date '" + s + "'", e.getErrorIndex());
		}
	}

	/** @return local time as "yyyy-MM-dd HH:mm:ss", or "" for null */
	public static String formatDateTime(Date date) {
		return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}

	/** @return ISO 8601 local time with zone offset, e.g. "2024-03-01T14:05:09.123+01:00" */
	public static String isoDateTime(long ms) {
		// XXX writes Z for a zero offset.
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").format(new Date(ms));
	}

	/** @return e.g. "1d 2h 3m 4s", "3m 4s" or "4s" */
	public static String formatInterval(long ms) {
		// E.g. 93784000 ms is 93784 s, giving 1 d, then 26 h mod 24 = 2 h, 1563 min mod 60 = 3
		// min, and 4 s. Once a larger unit appears, the smaller ones follow even when zero, so
		// 3600000 gives "1h 0m 0s" and -61000 gives "-1m 1s".
		long s = Math.abs(ms) / 1000;
		long d = s / 86400, h = s / 3600 % 24, m = s / 60 % 60;
		StringBuilder sb = new StringBuilder(ms < 0 ? "-" : "");
		if (d > 0)
			sb.append(d).append("d ");
		if (d > 0 || h > 0)
			sb.append(h).append("h ");
		if (d > 0 || h > 0 || m > 0)
			sb.append(m).append("m ");
		return sb.append(s % 60).append("s").toString();
	}
}
