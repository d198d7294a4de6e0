/*
 * Gathers the criteria for findTapeInfos into one serializable object. Each set field narrows the
 * search, each min/max pair bounds one date, and a zero date means no bound.
 */
package telvabex.catdv.shared;

import java.io.Serializable;

/** Search for tapes: text parts are substrings, dates are epoch ms (0 for none), groupID -1 for any. */
public class TapeQuery implements Serializable {
	private static final long serialVersionUID = 1L;

	public String tapeName;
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
	public String clipName;
	public String clipNotes;
	/** Matched against the tape's texts (and the clips' names and notes). */
	public String anyText;
	/** Tapes whose main texts contain this are left out. */
	public String excludeText;
	public long createdMin;
	public long createdMax;
	public long loggedMin;
	public long loggedMax;
	public long modifiedMin;
	public long modifiedMax;
	/**
	 * Starts at -1, so a new query spans all groups unless a caller sets one.
	 */
	public int groupID = -1;
	/** Only tapes that have clips. */
	public boolean hasClips;
}
