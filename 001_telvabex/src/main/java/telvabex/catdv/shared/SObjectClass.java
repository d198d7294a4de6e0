/*
 * Holds one object class row with an identifier and a display name. isBuiltIn tells built-in
 * classes from custom ones.
 */
package telvabex.catdv.shared;

import telvabex.catdv.shared.annotations.DbColumn;

/** A row of the objectClass table: a kind of object fields can belong to (clip, catalog, ... or custom). */
public class SObjectClass extends ServerObject {
	private static final long serialVersionUID = 1L;

	@DbColumn public String identifier;
	@DbColumn public String name;
	@DbColumn public boolean isBuiltIn;

	public SObjectClass() {
		super(-1);
	}

	@Override
	public String toString() {
		return name;
	}
}
