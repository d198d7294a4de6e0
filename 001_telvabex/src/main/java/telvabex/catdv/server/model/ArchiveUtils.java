package telvabex.catdv.server.model;

import java.util.ArrayList;
import java.util.List;

import telvabex.util.Timestamp;
import telvabex.util.Util;

/**
 * Methods to parse CatDV archive status strings
 */
public class ArchiveUtils
{
	
	/**
	 * Extract the tape name from the archive status (eg. "Copied to 'Tape Name' at 11/10/2017 02:44:20 (W-43807L5); online" -> "Tape Name")
	 */
	public static String parseArchiveTape(String archiveStatus, boolean firstOnly)
	{
		// With firstOnly, the first line decides the result, even when it holds no quoted name and
		// so gives null.
		if (archiveStatus == null)
			return null;
		
		String[] lines = Util.split(archiveStatus, '\n');
		List<String> tapes = firstOnly ? null : new ArrayList<String>();
		for (String line : lines) {
			String tape;
			int p = line.indexOf('\''); // first single quote
			int q = line.indexOf('\'', p + 1); // second single quote
			if (p >= 0 && q >= 0 && p != q)
				tape = line.substring(p + 1, q);
			else
				tape = null;
			if (firstOnly)
				return tape; // return first tape name
			else if (tape != null && ! tapes.contains(tape))
				tapes.add(tape); // store list
		}
		if (tapes.size() == 0)
			return null; // no tapes found
		else if (tapes.size() == 1)
			return tapes.get(0); // return sole tape name
		else
			// return up to two tape names and ellipsis
			return tapes.get(0) + "," + tapes.get(1) + (tapes.size() > 2? ",..." : "");
	}

	public static String parseArchiveSummary(String archiveStatus)
	{
		if (archiveStatus == null)
			return null;
		int p = archiveStatus.indexOf(" '");  // first single quote
		if (p < 0)
			return null;
		// E.g. "Copied to 'T1' at D (N); online" gives "Copied to 'T1'; online". The tape part may
		// itself be a list such as "A,B".
		String msg = archiveStatus.substring(0, p);
		String tape = parseArchiveTape(archiveStatus, false);
		if (tape != null)
			msg += " '" + tape + "'";  // tape name only, strip out date and tape number
		// The suffix is only used when the last semicolon comes after the quoted name.
		int q = archiveStatus.lastIndexOf(';');  // append everything from the last semicolon
		if (q > p)
			msg += archiveStatus.substring(q);
		return msg;
	}
	
	public static String consolidateArchiveStatus(List<Clip> clipList)
	{
		boolean allNull = true;
		boolean anyNull = false;
		boolean allArchived = true;
		boolean allCopiedOrArchived = true;
		String consolidatedOnline = null;
		boolean onlineVaries = false;
		String consolidatedTape = null;
		boolean tapeVaries = false;
		Timestamp consolidatedDate = null;
		boolean anyInvalidDates = false;

		for (int i = 0; i < clipList.size(); ++i) {
			Clip clip = clipList.get(i);
			String status = clip.getArchiveStatus();
			if (status == null) {
				anyNull = true;
			}
			else {
				boolean first = allNull;
				allNull = false;
				// Check for changing online status
				int p = status.lastIndexOf(';');
				String onlineStatus = (p < 0)? null : status.substring(p);
				// Online status and tape are compared against the values of the first clip with a status.
				if (first) {
					consolidatedOnline = onlineStatus;
				}
				else if (!Util.equals(onlineStatus, consolidatedOnline)) {
					onlineVaries = true;
				}
				// Check for changing tape name
				String tape = parseArchiveTape(status, false);
				if (first) {
					consolidatedTape = tape;
				}
				else if (!Util.equals(tape, consolidatedTape)) {
					tapeVaries = true;
				}
				// Find latest archive date
				String date = null;
				p = status.lastIndexOf(" at "); // last occurrence of " at "
				if (p >= 0) {
					// Extract text after " at "
					date = status.substring(p + 4);
					// Cut off everything after and including " ("
					p = date.indexOf(" (");
					if (p > 0)
						date = date.substring(0, p);
					// Cut off everything after and including ;
					p = date.indexOf(';');
					if (p > 0)
						date = date.substring(0, p);
				}
				// A status with no " at " passes a null date here. A missing or unparseable date
				// on any clip drops the date from the summary.
				try {
					Timestamp ts = Timestamp.parse(date);
					if (ts == null) {
						anyInvalidDates = true;
					}
					else if (consolidatedDate == null || ts.compareTo(consolidatedDate) > 0) {
						consolidatedDate = ts;
					}
				}
				catch (Exception ex) {
					anyInvalidDates = true;
				}
				// Check archive status message
				boolean archived = status.startsWith("Archived");
				boolean copiedOrArchived = archived || status.startsWith("Copied") || status.startsWith("Already copied");
				allArchived = allArchived && archived;
				allCopiedOrArchived = allCopiedOrArchived && copiedOrArchived;
			}
		}

		// An empty list also returns null.
		if (allNull)// nothing received
			return null;

		// Any clip with no status, or one not copied or archived, makes the summary "Partly
		// copied".
		String summary = (anyNull || !allCopiedOrArchived) ? "Partly copied" : (allArchived ? "Archived" : "Copied");
		summary += " to '";
		summary += tapeVaries ? "(Various Tapes)" : consolidatedTape;
		summary += "'";
		if (consolidatedDate != null && !anyInvalidDates)
			summary += " at " + consolidatedDate;
		if (onlineVaries)
			summary += "; status varies";
		else if (consolidatedOnline != null && !anyNull)
			summary += consolidatedOnline;
		return summary;
	}

	/**
	 * Extract the remote path from the archive status (eg. "Archived/Copied to 'Tape Name' (/path/on/tape)" -> "/path/on/tape")
	 */
	public static String parseArchivePath(String archiveStatus)
	{
		if (archiveStatus == null)
			return null;

		// Find first and second single quotes
		int p = archiveStatus.indexOf('\'');
		p = p < 0 ? -1 : archiveStatus.indexOf('\'', p+1);

		// Check for subsequent " ("
		if (p > 0 && archiveStatus.regionMatches(p+1, " (", 0, 2)) {
			// Skips the quote, space and opening paren. The path ends at the last ')' in the
			// string.
			p += 3; // point to first character after "("
			int q = archiveStatus.lastIndexOf(')');
			if (q > p)
				return archiveStatus.substring(p, q); // extract path between parens
		}
		return null; // path not found
	}

}
