/*
 * Holds one role row with its notes and settings text. toString shows the name.
 */
package telvabex.catdv.shared;

/** A row of the c_role table. */
public class SRole extends ServerObject {
	private static final long serialVersionUID = 1L;

	public String name;
	public String notes;
	public String settings;

	public SRole(int ID) {
		super(ID);
	}

	@Override
	public String toString() {
		return name;
	}
}
