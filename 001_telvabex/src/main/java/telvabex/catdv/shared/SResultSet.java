/*
 * Bundles the clips a query found with their related catalogs, media, thumbnails, import sources,
 * tapes, events, metaclip members and sequence items, each in its own array.
 */
package telvabex.catdv.shared;

import java.io.Serializable;

/** The clips a query found, with the rows they refer to. */
public class SResultSet implements Serializable {
	private static final long serialVersionUID = 1L;

	public SClip[] clips;
	public SCatalog[] catalogs;
	public SSourceMedia[] sourceMedias;
	public SThumbnail[] thumbnails;
	public SImportSource[] importSources;
	public STapeInfo[] tapeInfos;
	public SEvent[] events;
	public SMetaclipMember[] metaclipMembers;
	public SClipUsage[] clipUsages;
}
