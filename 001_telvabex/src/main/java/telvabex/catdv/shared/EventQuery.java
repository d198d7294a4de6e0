/*
 * Plain serializable search criteria with public fields; a new instance has null text, dates of 0,
 * IDs of -1 and hasClips false.
 */
package telvabex.catdv.shared;

import java.io.Serializable;

/** Search for events: text parts are substrings, dates are epoch ms (0 for none), IDs -1 for any. */
public class EventQuery implements Serializable {
	private static final long serialVersionUID = 1L;

	public String name;
	public String notes;
	public String metadata;
	/** Matched against name, notes and metadata (and the clips' names and notes when hasClips). */
	public String anyText;
	public long dateMin;
	public long dateMax;
	public int groupID = -1;
	public int userID = -1;
	public int catalogID = -1;
	/** Only events that have clips. */
	public boolean hasClips;
}
