/*
 * Serializable catalog record built on ServerObject. The ID passes through to the ServerObject
 * constructor, copy returns the result of copyObject cast to SCatalog, and toString returns the
 * name alone.
 */
package telvabex.catdv.shared;

/** A row of the catalog table, with the summary details filled in for listings. */
public class SCatalog extends ServerObject {
	private static final long serialVersionUID = 1L;

	/**
	 * userID and groupID start at -1, while every other number starts at 0.
	 */
	public int userID = -1;
	public int groupID = -1;
	public String name;
	public String whoCreated;
	public String whoSaved;
	public String owner;
	public String comment;
	public long whenCreated;
	public long whenExtended;
	public long whenSaved;
	public long whenPublished;
	public boolean readOnly;
	public boolean readProtected;
	public int password;
	public String version;

	public SField[] fields;
	public String userName;
	public String groupName;
	public String info;
	public int numClips;
	public long minGMTDate;
	public long maxGMTDate;
	public long minFileDate;
	public long maxFileDate;
	public String clipTypes;
	public String tapes;

	public SCatalog(int ID) {
		super(ID);
	}

	public SCatalog copy() {
		return (SCatalog)copyObject();
	}

	@Override
	public String toString() {
		return name;
	}
}
