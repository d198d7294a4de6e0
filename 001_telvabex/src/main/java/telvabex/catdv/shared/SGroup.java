/*
 * Holds one group row with its default permission bits and packed rules. SYSTEM_GROUP is a single
 * shared instance built through the private name constructor, and its fields are public, so any
 * change to it is seen everywhere it is used.
 */
package telvabex.catdv.shared;

/** A row of the c_group table. */
public class SGroup extends ServerObject {
	private static final long serialVersionUID = 1L;

	/** The built-in group with ID 0, the only group of a workgroup server. */
	public static final SGroup SYSTEM_GROUP = new SGroup(0, "System");

	public String name;
	public String notes;
	public int defaultPerms;
	/** Packed access control list rules, or null. */
	public String acl;

	public SGroup(int ID) {
		super(ID);
	}

	private SGroup(int ID, String name) {
		super(ID);
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
