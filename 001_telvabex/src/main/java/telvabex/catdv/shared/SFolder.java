/*
 * Carries one clip list with its member clip IDs and field values. groupName travels beside
 * groupID, and toString shows the name.
 */
package telvabex.catdv.shared;

/** A clip list as desktop clients see it; userID is -1 for a list shared in its group. */
public class SFolder extends ServerObject {
	private static final long serialVersionUID = 1L;

	public String name;
	public String notes;
	public int userID = -1;
	public int groupID;
	public String groupName;
	public int catalogID = -1;
	public int[] clipIDs;
	public SField[] fields;

	public SFolder(int ID) {
		super(ID);
	}

	@Override
	public String toString() {
		return name;
	}
}
