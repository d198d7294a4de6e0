/*
 * Carries the result of publishing a change set back to the client, as plain arrays and a message.
 */
package telvabex.catdv.shared;

import java.io.Serializable;

/**
 * The outcome of publishing a change set: the rows that could not be saved (conflicting edits,
 * as they are now stored), a message, and the new IDs given to rows sent with temporary IDs
 * (oldIDs[i] became newIDs[i]).
 */
public class SFailedChanges implements Serializable {
	private static final long serialVersionUID = 1L;

	public SClip[] updatedClips;
	public int[] deletedClips;
	public SSourceMedia[] updatedMedias;
	public SEvent[] failedEvents;
	public String message;
	/**
	 * oldIDs and newIDs are read as parallel arrays, so they must have the same length and order.
	 */
	public int[] oldIDs;
	public int[] newIDs;
}
