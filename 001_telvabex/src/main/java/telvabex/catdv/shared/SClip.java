/*
 * Serializable clip record built on ServerObject; the ID passes through the constructor, copy
 * returns the result of copyObject cast to SClip, and toString returns the name alone. ID fields
 * default to -1, other numbers to 0, and the related-object fields stay null until they are
 * filled.
 */
package telvabex.catdv.shared;

import java.util.List;

/** A row of the clip table, with the related rows a query fetched along with it. */
public class SClip extends ServerObject {
	private static final long serialVersionUID = 1L;

	public int catalogID;
	/**
	 * userID, importSourceID, sourceMediaID, posterID and eventID start at -1. PosterManager
	 * treats a posterID of 0 or below as no poster and a sourceMediaID of 0 or below as no media.
	 */
	public int userID = -1;
	public int pos;
	public String clipref;
	public String name;
	public String tape;
	public String tapeInfo;
	public String bin;
	public int inFrame;
	public int outFrame;
	public int in2Frame;
	public int out2Frame;
	public short tcFmt;
	public int importSourceID = -1;
	public short typeID;
	public String type;
	public String seqNum;
	public String transition;
	public long modifyDate;
	public String notes;
	public long recDate;
	public String error;
	public String dvInfo;
	public long dvRecdate;
	public int dvtc;
	public int sourceMediaID = -1;
	public int posterID = -1;
	public boolean mark;
	public boolean hidden;
	public short orientation;
	public char good;
	public String clockAdjust;
	public long gmtDate;
	public String format;
	public String status;
	public String history;
	public String bigNotes;
	public int eventID = -1;
	public short rating;
	public int protection;
	public long createdDate;
	public long accessedDate;

	/** Legacy user field values by user field index. */
	public String[] userFields;
	public SField[] fields;
	/** Legacy packed form of the markers. */
	public String events;
	public SMarker[] markers;
	/** Access control permission bits, null when no access control list applies. */
	public Integer aclPermissions;

	public SCatalog sCatalog;
	public SSourceMedia sSourceMedia;
	public SImportSource sImportSource;
	public STapeInfo sTapeInfo;
	public SEvent sEvent;
	public List<SClip> sMetaclipMembers;
	public List<SClipUsage> sClipUsages;

	public SClip(int ID) {
		super(ID);
	}

	public SClip copy() {
		return (SClip)copyObject();
	}

	@Override
	public String toString() {
		return name;
	}
}
