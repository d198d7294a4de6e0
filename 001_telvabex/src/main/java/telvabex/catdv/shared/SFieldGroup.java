/*
 * Holds one field group row. The visibility column stays packed and becomes an SVisibilityRules
 * object only when asked for.
 */
package telvabex.catdv.shared;

import telvabex.catdv.shared.annotations.DbColumn;

/** A row of the fieldGroup table: a named group of field definitions of one object class. */
public class SFieldGroup extends ServerObject {
	private static final long serialVersionUID = 1L;

	@DbColumn public String name;
	@DbColumn public String description;
	@DbColumn public int objectClassID;
	@DbColumn public String identifierPrefix;
	@DbColumn public int originType;
	@DbColumn public String originInfo;
	/** Packed visibility rules, or null for visible to all. */
	@DbColumn public String visibility;

	public SFieldGroup() {
		super(-1);
	}

	public SFieldGroup(int ID) {
		super(ID);
	}

	/** Never null: no stored rules give rules that let everyone see. */
	public SVisibilityRules getVisibilityRules() {
		// Each call parses a new object, so changes made to it reach visibility only after its
		// toPackedString() is assigned back.
		return new SVisibilityRules(visibility);
	}

	@Override
	public String toString() {
		return name;
	}
}
