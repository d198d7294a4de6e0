/*
 * Clip list mapped with DbColumn that converts to and from SFolder. The two differ in userID: here
 * it is an Integer where null marks a shared list, while in SFolder it is an int where -1 does.
 * Both conversions pass the clipIDs and fields arrays by reference instead of copying them.
 */
package telvabex.catdv.shared;

import telvabex.catdv.shared.annotations.DbColumn;

/**
 * A row of the clipList table: a named list of clips, private to a user (userID) or shared in a
 * group (userID null). Desktop clients see clip lists as folders (SFolder).
 */
public class SClipList extends ServerObject {
	private static final long serialVersionUID = 1L;

	/** Hides ServerObject.seqNo so that it maps to the "seq" column: use it through SClipList. */
	@DbColumn(name="seq", seqNo=true) public int seqNo;
	@DbColumn public String name;
	@DbColumn public String notes;
	@DbColumn public Integer userID;
	@DbColumn public int groupID;
	@DbColumn public int catalogID = -1;

	public String groupName;
	public int[] clipIDs;
	public SField[] fields;

	public SClipList() {
		super(-1);
	}

	/** From a desktop folder; its fields are taken only from clients that send them. */
	public SClipList(SFolder folder, boolean withFields) {
		super(folder.ID);
		seqNo = folder.seqNo;
		name = folder.name;
		notes = folder.notes;
		// Any negative folder userID becomes null, and toSFolder turns null back into -1, so a
		// value such as -5 does not survive a round trip.
		userID = folder.userID >= 0 ? Integer.valueOf(folder.userID) : null;
		groupID = folder.groupID;
		catalogID = folder.catalogID;
		clipIDs = folder.clipIDs;
		// groupName is not taken from the folder and stays null.
		fields = withFields ? folder.fields : null;
	}

	public SFolder toSFolder() {
		SFolder folder = new SFolder(ID);
		folder.seqNo = seqNo;
		folder.name = name;
		folder.notes = notes;
		// A null userID, which marks a shared list, becomes -1.
		folder.userID = userID != null ? userID : -1;
		folder.groupID = groupID;
		folder.groupName = groupName;
		folder.catalogID = catalogID;
		folder.clipIDs = clipIDs;
		folder.fields = fields;
		return folder;
	}

	@Override
	public String toString() {
		return name;
	}
}
