/*
 * Plain serializable bundle with public fields and no behaviour, grouped by kind of row; deletions
 * travel as arrays of IDs, while changed or new rows travel whole.
 */
package telvabex.catdv.shared;

import java.io.Serializable;

/**
 * Changes a client publishes in one go. New rows carry temporary negative IDs (-100 and below)
 * that other rows of the set may refer to; the server maps them to the IDs it gives out.
 */
public class SChangeSet implements Serializable {
	private static final long serialVersionUID = 1L;

	public SCatalog catalog;
	public SClip[] changedClips;
	public int[] deletedClips;
	public SSourceMedia[] changedMedias;
	public SThumbnail[] newThumbnails;
	public SClipUsage[] clipUsages;
	public SMetaclipMember[] metaclipMembers;
	public SImportSource[] newImportSources;
	public SEvent[] events;
	public int[] deletedEvents;
	public int[] clipIDs;
	public boolean canDeleteFromTrash;
}
