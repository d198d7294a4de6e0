/*
 * Holds one stored settings blob, typed by a short code and tied to a user and a group, with
 * groupID at -1 by default. It also keeps its modification time and packed visibility rules.
 */
package telvabex.catdv.shared;

/** A row of the settings table: a named blob of settings of some type. */
public class SSettings extends ServerObject {
	private static final long serialVersionUID = 1L;

	public short type;
	public String name;
	public byte[] value;
	public int userID;
	public int groupID = -1;
	public long modified;
	/** Packed visibility rules (see SVisibilityRules), or null. */
	public String visibility;

	public SSettings(int ID) {
		super(ID);
	}

	@Override
	public String toString() {
		return name;
	}
}
