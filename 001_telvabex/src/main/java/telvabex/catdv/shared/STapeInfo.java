/*
 * Holds one tape's descriptive details plus the clip count and clip date range that listings fill
 * in. copy casts copyObject's result, and isBlank tells whether anything beyond the name is
 * recorded.
 */
package telvabex.catdv.shared;

/** A row of the tapeInfo table, with the clip summary filled in for listings. */
public class STapeInfo extends ServerObject {
	private static final long serialVersionUID = 1L;

	public String tapeName;
	public int groupID;
	public String description;
	public String notes;
	public String location;
	public String format;
	public String history;
	public String reelNumber;
	public String videographer;
	public String project;
	public String status;
	public String subject;
	public String media;
	public long whenCreated;
	public long whenLogged;
	public long whenModified;

	public int numClips;
	public long minGMTDate;
	public long maxGMTDate;

	public STapeInfo(int ID) {
		super(ID);
	}

	public STapeInfo copy() {
		return (STapeInfo)copyObject();
	}

	/** True when nothing but the name is recorded. */
	public boolean isBlank() {
		// Only these eleven text fields are checked, so tapeName, groupID, the dates and numClips
		// never make a tape non-blank. Whitespace-only text counts as blank: notes "  " with all
		// else null gives true.
		for (String s : new String[] { description, notes, location, format, history, reelNumber, videographer, project, status, subject, media }) {
			if (s != null && s.trim().length() > 0) return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return tapeName;
	}
}
