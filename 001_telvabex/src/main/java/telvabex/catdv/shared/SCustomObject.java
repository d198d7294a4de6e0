/*
 * Carries one custom object row with its field values and starts with ID -1. The fields array is
 * not marked @DbColumn, unlike the row's columns, and toString shows the name.
 */
package telvabex.catdv.shared;

import telvabex.catdv.shared.annotations.DbColumn;

/** A row of the customObject table: an object of a custom object class, with its fields. */
public class SCustomObject extends ServerObject {
	private static final long serialVersionUID = 1L;

	@DbColumn public int objectClassID;
	@DbColumn public String name;
	@DbColumn public long createdDate;
	@DbColumn public long lastModifiedDate;

	public SField[] fields;

	public SCustomObject() {
		super(-1);
	}

	@Override
	public String toString() {
		return name;
	}
}
