/*
 * Holds one saved query row, owned by a user and a group that are both -1 by default. groupName
 * travels beside groupID, and toString shows the name.
 */
package telvabex.catdv.shared;

/** A row of the smartFolder table: a saved query. */
public class SSmartFolder extends ServerObject {
	private static final long serialVersionUID = 1L;

	public String name;
	public String notes;
	public int userID = -1;
	public int groupID = -1;
	public long modified;
	/** The query as XML. */
	public String query;

	public String groupName;

	public SSmartFolder(int ID) {
		super(ID);
	}

	@Override
	public String toString() {
		return name;
	}
}
